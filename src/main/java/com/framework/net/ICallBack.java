/*
 * Receives a request outcome: onPreResponse decides whether the body is read, then onSuccess or
 * onFailure, then onFinish.
 */
package com.framework.net;

import java.util.Map;

public interface ICallBack {
    void onFailure(int status, Map<String, String> headers, Throwable error);

	public boolean onPreResponse(int status, Map<String, String> headers, long contentLength);

    void onSuccess(int status, Map<String, String> headers, String response);

	void onFinish();
	void onProgress(long progress, long max);
}
