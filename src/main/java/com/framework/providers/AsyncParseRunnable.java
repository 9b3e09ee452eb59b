/*
 * Task handed to TaskUtil.onAsync on the result-object path; it calls asyncParseResponseData on
 * the stored responseContent, and SyncParseRunnable follows it.
 */
package com.framework.providers;

class AsyncParseRunnable implements Runnable {

    final ApiResponseHandler handler;

    AsyncParseRunnable(ApiResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.provider.asyncParseResponseData(handler.provider.responseContent);
    }
}
