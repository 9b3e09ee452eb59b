/*
 * Empty task base for asynchronous queries; subclasses put the read in run(), and the task names a
 * shared pool key with a ReadPool factory.
 */
package framework.cache.db;

import com.framework.manager.threadpool.BoundedThreadPool;
import com.framework.manager.threadpool.PoolTask;

public class ReadDbThread extends PoolTask {
	@Override
	public void run() {
	}

	@Override
	protected BoundedThreadPool buildThreadPool() {
		return new ReadPool();
	}

	@Override
	protected String getThreadPoolKey() {
		return "ReadDbThreadPool";
	}
}
