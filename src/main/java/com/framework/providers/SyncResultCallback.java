/*
 * Receives the list returned by AsyncParseCallable, passes it to syncResponseData, then clears the
 * dataLoading flag ApiResponseHandler raised before the async parse and notifies the listener.
 */
package com.framework.providers;

import com.framework.utils.TaskUtil;

import java.util.List;

class SyncResultCallback implements TaskUtil.Task<List> {

    final ApiResponseHandler handler;
    SyncResultCallback(ApiResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run(List result) {
        handler.provider.syncResponseData(result);
        handler.provider.dataLoading = false;
        if (handler.listener != null)
            handler.listener.onSuccess();
    }
}
