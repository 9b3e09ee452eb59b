/*
 * Follow-up step to AsyncParseRunnable that parses responseContent with parseResponseData, clears
 * the dataLoading flag ApiResponseHandler raised before going async, then reports success.
 */
package com.framework.providers;

class SyncParseRunnable implements Runnable {

    final ApiResponseHandler handler;

    SyncParseRunnable(ApiResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.provider.parseResponseData(handler.provider.responseContent);
        handler.provider.dataLoading = false;
        if (handler.listener != null) {
            handler.listener.onSuccess();
        }
    }
}
