/*
 * Carries one activity lifecycle notification: BaseActivity builds it and posts it on RxBus under
 * one of the four tag strings below, and subscribers read back the activity plus whatever extra
 * that callback supplied.
 */
package com.m4399.support.controllers;

import android.content.Intent;
import android.os.Bundle;

/**
 * activity生命周期事件消息
 */
public class ActivityEvent {

    private BaseActivity context;
    private Intent newIntent;
    private Bundle savedInstanceState;

    /**
     * activity的onPause方法被调用
     */
    public static final String ON_ACTIVITY_PAUSE = "onActivityPause";

    /**
     * activity的onResume方法被调用
     */
    public static final String ON_ACTIVITY_RESUME = "onActivityResume";

    /**
     * activity的onCreate方法被调用
     */
    public static final String ON_ACTIVITY_CREATE = "onActivityCreate";

    /**
     * activity的onNewIntent方法被调用
     */
    public static final String ON_ACTIVITY_NEWINTENT = "onActivityNewIntent";

    public ActivityEvent(BaseActivity context) {
        this.context = context;
    }

    /**
     * Used for the new-intent event, so savedInstanceState stays null.
     */
    public ActivityEvent(BaseActivity context, Intent newIntent) {
        this.context = context;
        this.newIntent = newIntent;
    }

    /**
     * Used for the create event; savedInstanceState is null on a fresh launch, and newIntent stays
     * null.
     */
    public ActivityEvent(BaseActivity context, Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;
        this.context = context;
    }

    public BaseActivity getContext() {
        return context;
    }

    public Intent getNewIntent() {
        return newIntent;
    }

    public Bundle getSavedInstanceState() {
        return savedInstanceState;
    }

}
