/*
 * Holds the paging flags that every page provider shares: whether a load is running, has finished,
 * may have more pages, or is a reload. The constructor resets them through init. reloadData sets
 * dataReloading and then calls the subclass loadData, which checks that flag to decide whether to
 * clear old data.
 */
package com.framework.providers;

import com.framework.net.ILoadPageEventListener;

/**
 * 分页数据提供者基类
 *
 */
public abstract class PageDataProvider implements IPageDataProvider {
    /**
     * 获取本地数据
     */
    public static final int LOCAL = 0;
    /**
     * 从网络获取数据
     */
    public static final int HTTP = 1;
    /**
     * 从本地数据库获取数据
     */
    public static final int DATABASE = 2;

    /**
     * 数据正在加载中
     */
    protected boolean dataLoading;
    /**
     * 数据是否已经加载完成
     */
    protected boolean dataLoaded;
    /**
     * 有更多的数据可供加载
     */
    protected boolean haveMore;
    /**
     * 数据正在刷新重载
     */
    protected boolean dataReloading;
    /**
     * 数据来源方式
     */
    protected int dataSourceMethod;

    /**
     * init runs inside the constructor, so an override runs before any subclass field
     * initializers.
     */
    public PageDataProvider() {
        init();
    }

    /**
     * 清除所有数据
     */
    protected abstract void clearAllData();

    /**
     * 没有数据
     */
    public abstract boolean isEmpty();

    /**
     * 加载数据
     */
    public abstract void loadData(ILoadPageEventListener listener);

    public boolean haveMore() {
        return haveMore;
    }

    /**
     * 重置为初始状态
     */
    public void init() {
        // A fresh provider reports that more data may be loaded and that nothing is loading or
        // loaded yet.
        haveMore = true;
        dataLoading = false;
        dataReloading = false;
        dataLoaded = false;
    }

    public boolean isDataLoaded() {
        return dataLoaded;
    }

    public boolean isDataLoading() {
        return dataLoading;
    }

    /**
     * 通知开始重新加载数据
     */
    protected void notifyBeginReloading() {
        dataReloading = true;
    }

    public void reloadData(ILoadPageEventListener listener) {
        notifyBeginReloading();
        loadData(listener);
    }

    /**
     * 设置数据加载完成
     */
    public void setDataLoaded() {
        dataLoaded = true;
    }

    public void setHaveMore(boolean haveMore) {
        this.haveMore = haveMore;
    }

}
