/*
 * Built with one core thread and one maximum thread, so the tasks given to one instance never
 * overlap.
 */
package framework.cache.db;

import com.framework.manager.threadpool.BoundedThreadPool;

public class WritePool extends BoundedThreadPool {
	private static final int CORE_POOL_SIZE = 1;
	private static final int MAXIMUM_POOL_SIZE = 1;
	public WritePool() {
		super(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 5L, 1000);
	}

}
