/*
 * Task handed to TaskUtil.onAsync that runs asyncParseResponseData on the stored responseContent
 * and returns its list for SyncResultCallback.
 */
package com.framework.providers;

import java.util.List;
import java.util.concurrent.Callable;

class AsyncParseCallable implements Callable<List> {

    final ApiResponseHandler handler;

    AsyncParseCallable(ApiResponseHandler handler) {
        this.handler = handler;
    }

    public List call() {
        return handler.provider.asyncParseResponseData(handler.provider.responseContent);
    }

}
