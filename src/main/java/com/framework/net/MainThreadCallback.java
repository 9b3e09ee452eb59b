/*
 * Captures the looper of whichever thread constructs the callback. runOnMainThread posts a
 * runnable to that looper, or runs it inline when already on that looper or when the constructing
 * thread had none.
 */
package com.framework.net;

import android.os.Handler;
import android.os.Looper;

abstract class MainThreadCallback implements ICallBack {
	private Handler handler = null;
	
	MainThreadCallback() {
		Looper looper = Looper.myLooper();
		if (looper != null) {
			handler = new Handler(looper);
		}
	}
	
	void runOnMainThread(Runnable r) {
		if (handler != null && Looper.myLooper() != handler.getLooper()) {
			handler.post(r);
		} else {
			r.run();
		}
	}
}
