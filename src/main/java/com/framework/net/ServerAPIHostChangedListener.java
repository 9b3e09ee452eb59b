package com.framework.net;

public interface ServerAPIHostChangedListener {
	/**
	 * Called when the API host changes, given originHost.
	 */
	void notifyAPIHostChanged(String originHost);
}
