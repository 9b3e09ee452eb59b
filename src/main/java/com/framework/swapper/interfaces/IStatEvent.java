package com.framework.swapper.interfaces;

import android.app.Activity;

import java.util.Map;

/**
 * 事件统计
 */
public abstract interface IStatEvent {
    /**
     * 事件统计
     *
     * @param event 事件
     */
    abstract void onEvent(String event);

    /**
     * 事件统计
     *
     * @param event  事件
     * @param params 参数
     */
    abstract void onEvent(String event, Map<String, String> params);

    /**
     * 事件统计
     *
     * @param event     事件
     * @param appendage 参数
     */
    abstract void onEvent(String event, String... appendage);

    /**
     * 事件统计
     *
     * @param event    事件
     * @param label    标签
     * @param params   参数
     */
    abstract void onEvent(String event, String label, Map<String, String> params);

    /**
     * 事件统计
     *
     * @param event    事件
     * @param label    标签
     */
    abstract void onEvent(String event, String label);

    /**
     * 计数统计
     *
     * @param event    事件
     * @param params   参数
     * @param realtime 是否立即传递
     */
    abstract void onEventLog(String event, Map<String, Object> params,
                             boolean realtime);

    /**
     * 页面开始
     *
     * @param activityName 页面名
     */
    abstract void onPageStart(String activityName);

    /**
     * 页面结束
     *
     * @param activityName 页面名
     */
    abstract void onPageEnd(String activityName);

    /**
     * Activity 暂停
     *
     * @param ctx Activity
     */
    abstract void onPause(Activity ctx);

    /**
     * Activity 恢复
     *
     * @param ctx Activity
     */
    abstract void onResume(Activity ctx);
}
