/*
 * Reloads page data when a subclass opts in and the fragment becomes visible after the data has
 * gone stale. A timestamp is set at construction and on each successful load. The user-visibility
 * callback compares the elapsed time against configReloadTimeInterval and calls onReloadData once
 * the interval is exceeded. Success and failure both end any pull-to-refresh animation.
 */
package com.m4399.support.controllers;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * 数据过期时可自动重新加载数据的Fragment
 */
public abstract class AutoReloadFragment extends PageLoadFragment {

    /** 自动加载数据的时间间隔，默认为2个小时(7200 * 1000 ms) */
    protected static final long RELOAD_TIME_INTERVAL_DEFAULT = 7200 * 1000;

    /**
     * Milliseconds since epoch of construction or of the last successful load; only onSuccess and
     * onSuperSuccess move it forward.
     */
    protected long lastReloadDataTime;

    public AutoReloadFragment() {
        // Stamping at construction means a first stale reload can only happen a full interval
        // after creation, even if nothing has loaded yet.
        lastReloadDataTime = System.currentTimeMillis();
    }

    /**
     * 设置配置自动加载数据的时间间隔
     */
    protected long configReloadTimeInterval() {
        return RELOAD_TIME_INTERVAL_DEFAULT;
    }

    /**
     * Reloads only when opted in and strictly more than the interval has passed. With the default,
     * exactly 7,200,000 ms elapsed returns early, while 7,200,001 ms reloads.
     */
    private void isParentFragmentVisible() {
        if (!isNeedReloadWhenOutOfData()) {
            return;
        }
        if (System.currentTimeMillis() - lastReloadDataTime <= configReloadTimeInterval()) {
            return;
        }
        // getPullMode returns PULL_MODE_DISABLED here unless a subclass overrides it, so by
        // default no spinner is shown and only the reload runs.
        if(getPullMode() != PULL_MODE_DISABLED ){
            if (mPtrFrameLayout != null) {
                mPtrFrameLayout.autoRefresh();
            }
        }
        // The timestamp is not updated until onSuccess, so becoming visible again before the
        // request succeeds triggers another reload.
        onReloadData();
    }

    @Override
    public void onBefore() {
        super.onBefore();
    }

    @Override
    public void onFailure(Throwable e, int errorCode, String errorMessage, int errorInfoType, JSONObject jsonData) {
        // Stops the refresh indicator after the parent shows the error, so the spinner does not
        // stay up.
        super.onFailure(e, errorCode, errorMessage, errorInfoType, jsonData);
        if (getPtrFrameLayout() != null) {
            getPtrFrameLayout().refreshComplete();
        }
    }

    @Override
    protected void onPageReload() {
        // With data already loaded this reloads through the parent. Otherwise it only shows the
        // loading view for 500 ms on the main thread and dismisses it, without issuing a request.
        if (getPageDataProvider() != null && getPageDataProvider().isDataLoaded()) {
            super.onPageReload();
        } else {
            onAttachLoadingView(true);
            Observable.timer(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long aLong) {
                            onDetachLoadingView();
                        }
                    });
        }
    }

    /**
     * 判断是否需要在数据过期时重新加载数据，如果重载 返回true，否则返回false
     */
    protected boolean isNeedReloadWhenOutOfData() {
        return false;
    }

    @Override
    public void onSuccess() {
        super.onSuccess();
        // The time is stamped after the parent's UI work has been posted.
        lastReloadDataTime = System.currentTimeMillis();
        if (getPtrFrameLayout() != null) {
            getPtrFrameLayout().refreshComplete();
        }
    }

    /**
     * 请求成功后，刷新lastReloadDataTime
     */
    public final void onSuperSuccess() {
        // Runs the parent's success handling and stamps the time, but leaves the pull-to-refresh
        // indicator alone. Being final, this path cannot be overridden.
        super.onSuccess();
        lastReloadDataTime = System.currentTimeMillis();
    }

    @Override
    protected void onUserVisible(boolean isUserVisible) {
        super.onUserVisible(isUserVisible);
        // The staleness check runs only on becoming visible, not on hiding.
        if (isUserVisible) {
            isParentFragmentVisible();
        }
    }
    
    @Override
    protected int getPullMode() {
        // Overrides the parent's refresh default, so initParentView finds the refresh layout but
        // disables it.
        return PULL_MODE_DISABLED;
    }
}
