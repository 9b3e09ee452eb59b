/*
 * Refresh layout that keeps its own copy of the refresh listener so code can start a refresh. An
 * optional PtrSwipeRefreshHandler can replace the check for whether the content can scroll up.
 */
package com.m4399.support.widget;

import android.content.Context;
import android.util.AttributeSet;

public class PtrSwipeRefreshLayout extends MySwipeRefreshLayout {

    /**
     * 下拉刷新自定义处理参数
     */
    private PtrSwipeRefreshHandler refreshHandler;

    /**
     * 刷新事件的监听器
     */
    private OnRefreshListener refreshListener;

    public PtrSwipeRefreshLayout(Context context) {
        super(context);
    }

    public PtrSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * 让视图进入刷新状态，并触发刷新事件监听器
     */
    public void autoRefresh() {
        // The listener is called directly here, in the same call, after the refreshing state is
        // set.
        setRefreshing(true);
        if (null != refreshListener) {
            refreshListener.onRefresh();
        }
    }

    /**
     * 停止刷新
     */
    public void refreshComplete() {
        setRefreshing(false);
    }

    /**
     * 设置下拉刷新自定义处理器
     */
    public void setPtrSwipeRefreshHandler(PtrSwipeRefreshHandler handler) {
        refreshHandler = handler;
    }

    public PtrSwipeRefreshHandler getPtrSwipeRefreshHandler() {
        return refreshHandler;
    }

    /**
     * 设置刷新监听器
     *
     * @param listener the callback to run.
     */
    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        super.setOnRefreshListener(listener);
        // Kept so autoRefresh can call the listener; the parent class also receives it.
        refreshListener = listener;
    }

    /**
     * 检查列表是否在顶部
     */
    @Override
    public boolean canChildScrollUp() {
        // While a handler is set, its result replaces the default check entirely; setting null
        // restores the default.
        if (null != refreshHandler) {
            return refreshHandler.checkCanDoRefresh();
        } else {
            return super.canChildScrollUp();
        }
    }
}
