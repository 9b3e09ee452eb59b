/*
 * Turns a failed request's status code, optional throwable and optional server message into a
 * user-facing tip string from string resources. It returns empty text when the context is null or
 * destroyed, or when a code is meant to show no tip. A null error uses the server-code table, in
 * which a non-empty message takes priority. A non-null error uses the HTTP and network table.
 */
package com.m4399.support.utils;

import android.content.Context;
import android.text.TextUtils;

import com.framework.utils.ActivityUtils;
import com.m4399.support.R;

public class ErrorTips {
	public static String getFailureTip(Context context, Throwable error, int statusCode, String msg) {
		if (context == null)
			return "";
		if(ActivityUtils.isDestroy(context)){
			return "";
		}
		String tip = "";
		if (error == null) {
			// 返回的错误提示信息不为空.否则显示默认的错误提示语.
			if (!TextUtils.isEmpty(msg))
				return msg;
			switch (statusCode) {
			case -2:
				tip = context.getString(R.string.server_error_code_negative_2);
				break;
			// Code -3 leaves the tip empty, so the caller gets "".
			case -3:
				break;
			case 799:
				tip = context.getString(R.string.server_error_code_799);
				break;
			case 795:
				// 不做任何提示.
				break;
			default:
				// 500601 ...
				if (statusCode >= 500601 && statusCode <= 500605) {
				} else
					tip = context.getString(R.string.server_error_unknown_message, statusCode);
				break;
			}
		} else {
			switch (statusCode) {
			case 404:
				tip = context.getString(R.string.http_status_code_404, statusCode);
				break;
			case 503:
				tip = context.getString(R.string.http_status_code_503, statusCode);
				break;
			case 200:
				tip = context.getString(R.string.http_status_code_200, statusCode);
				break;
			case -101:
				tip = context.getString(R.string.http_status_code_unverified, statusCode);
				break;
			case 0:
				tip = context.getString(R.string.network_error);
				break;
			case -103:
				// Only -103 appends the code in brackets after the plain network-error text; code
				// 0 shows the text alone.
				tip = context.getString(R.string.network_error) + "(" + statusCode + ")";
				break;
			case 795:
				// 不做任何提示.
				break;
			default:
				// 500601 ...
				if (statusCode >= 500601 && statusCode <= 500605) {
				} else
					tip = context.getString(R.string.http_status_code_unknown, statusCode);
				break;
			}
		}
		return tip;
	}
}
