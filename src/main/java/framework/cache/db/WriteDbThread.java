/*
 * Empty task base for writes; subclasses fill run(). The provider hands these directly to a
 * per-table WritePool, although the task also names its own pool.
 */
package framework.cache.db;

import com.framework.manager.threadpool.BoundedThreadPool;
import com.framework.manager.threadpool.PoolTask;

public class WriteDbThread extends PoolTask {
	@Override
	public void run() {
	}

	@Override
	protected BoundedThreadPool buildThreadPool() {
		return new WritePool();
	}

	@Override
	protected String getThreadPoolKey() {
		return "WriteDbThreadPool";
	}
}
