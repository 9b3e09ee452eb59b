/*
 * Lets a caller cancel an issued request and query its state.
 */
package com.framework.net;

public interface IHandle {
	public void cancel();
	public boolean cancel(boolean interrupt);
	public boolean isCancelled();
	public boolean isFinished();
}
