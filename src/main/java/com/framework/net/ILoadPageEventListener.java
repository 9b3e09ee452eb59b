/*
 * Listener with before, failure and success hooks; failure carries the status, message, error code
 * and JSON result.
 */
package com.framework.net;

import org.json.JSONObject;

public interface ILoadPageEventListener {
	void onBefore();

	void onFailure(Throwable throwable, int statusCode, String message, int errorCode, JSONObject result);

	void onSuccess();
}
