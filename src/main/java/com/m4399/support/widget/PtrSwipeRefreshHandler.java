package com.m4399.support.widget;

/**
 * 下拉刷新自定义处理器
 */
public interface PtrSwipeRefreshHandler {

    /**
     * @return true while the content can still scroll up, so a pull must not start a refresh
     */
    boolean checkCanDoRefresh();
}
