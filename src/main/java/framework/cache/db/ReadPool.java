/*
 * Read pool built with 3 core threads and at most 50, so several queries can run at once.
 */
package framework.cache.db;

import com.framework.manager.threadpool.BoundedThreadPool;

public class ReadPool extends BoundedThreadPool {
	private static final int CORE_POOL_SIZE = 3;
	private static final int MAXIMUM_POOL_SIZE = 50;
	public ReadPool() {
		super(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 5L, 1000);
	}

}
