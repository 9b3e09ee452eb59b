package com.framework.providers;

import com.framework.net.ILoadPageEventListener;

/**
 * 分页数据提供者接口
 *
 */
public interface IPageDataProvider {
	/**
	 * 是有更多的数据可供加载
	 */
	boolean haveMore();
	
	/**
	 * 没有数据
	 */
	boolean isEmpty();
	
	/**
	 * 数据正在加载中
	 */
	boolean isDataLoading();
	
	/**
	 * 数据是否已经加载完成
	 */
	boolean isDataLoaded();
	
	/**
	 * 加载服务器数据
	 *
	 * @param listener
	 */
	void loadData(ILoadPageEventListener listener);

	/**
	 * 重载数据
	 *
	 * @param listener
	 */
	void reloadData(ILoadPageEventListener listener);
}
