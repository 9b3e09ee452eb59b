/*
 * Serves as the application base, recording itself as a static instance and in AppContext once a
 * base context is attached. In onCreate it captures the startup Resources, registers lifecycle
 * callbacks and registers with SwapperManager. The lifecycle callbacks keep three pieces of shared
 * state: a list of created but not yet destroyed activities, the most recently resumed activity,
 * and a count of started minus stopped activities, which isForeground reads. A network listener
 * replays failed API requests whenever a network becomes available. The login-invalid and
 * service-launch subjects are created on first access, and storage requests are forwarded to
 * getRootPath.
 */
package com.m4399.framework;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import com.framework.manager.network.NetworkStatus;
import com.framework.manager.network.NetworkStatusManager;
import com.framework.swapper.IApplicationSwapper;
import com.framework.swapper.SwapperManager;
import com.framework.swapper.interfaces.IStorage;
import com.framework.utils.ActivityUtils;
import com.framework.utils.AppContext;
import com.framework.utils.AppInitHelper;

import java.util.ArrayList;

import app.retry.FailureApiManager;

import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

public abstract class BaseApplication extends Application implements IApplicationSwapper{

    /**
     * Set in both attachBaseContext and onCreate, so it is already available before onCreate runs
     * and is null only before attachBaseContext.
     */
    private static BaseApplication instance;
    @Deprecated
    public static BaseApplication getApplication() {
        return instance;
    }

    private ArrayList<Activity> cacheActivities = new ArrayList<>();

    private Activity curActivity;
    @Deprecated
    public Activity getCurActivity() {
        // A stored activity that ActivityUtils.isDestroy reports as destroyed is hidden, and null
        // is returned instead.
        return ActivityUtils.isDestroy(curActivity) ? null : curActivity;
    }


    /**
     * Goes up on each start and down on each stop, so it stays above zero while any activity is
     * between start and stop; e.g. A started, B started, A stopped leaves 1.
     */
    private int startedActivityCount = 0;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Assigned before onCreate, so code that runs during early initialization can already
        // reach the application.
        instance = this;
        AppContext.setApplication(this);
    }

    @Deprecated
    public Activity getCurrentActivity(){
        return AppInitHelper.getActivity();
    }

    private Resources originalResources;

    /** Resources captured in onCreate; falls back to the current ones when not yet set. */
    public Resources getOriginalResources() {
        // Both paths read super.getResources(), so a subclass override of getResources never
        // affects this result.
        return originalResources == null? super.getResources() : originalResources;
    }

    @Deprecated
    public Object excHostFunc(String hostFilterName, Object... args)  {
        return null;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public boolean isForeground() {
        // The counter changes only through callbacks registered on API 14 and later, so on older
        // releases it stays 0 and this returns false.
        return startedActivityCount > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Read through super so that a subclass override of getResources does not change the
        // stored value.
        originalResources = super.getResources();

        instance = this;

        registerActivityTracker();

        SwapperManager.getInstance().register(this);

        // API requests saved after failing to reach the server are sent again once a network is up.
        NetworkStatusManager.addNetworkChangeListener(new NetworkStatusManager.NetworkChange() {
            @Override
            public void change(NetworkStatus status) {
                if (status.networkAvalible()) {
                    FailureApiManager.getInstance().retryFailureApis();
                }
            }
        });
    }

    private void registerActivityTracker(){
        // Below this API level no callbacks are registered, so the activity list stays empty,
        // curActivity stays null and the started count stays 0.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    if (cacheActivities == null) {
                        cacheActivities = new ArrayList<>();
                    }
                    // The contains check keeps each activity in the list at most once.
                    if(activity != null && !cacheActivities.contains(activity)) {
                        cacheActivities.add(activity);
                    }
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    // Cleared only when the destroyed activity is the current one, so destroying a
                    // background activity leaves the resumed one in place.
                    if (curActivity == activity) {
                        curActivity = null;
                    }
                    if (cacheActivities == null) {
                        cacheActivities = new ArrayList<>();
                    }
                    if(activity != null && cacheActivities.contains(activity)) {
                        cacheActivities.remove(activity);
                    }
                }

                @Override public void onActivityStarted(Activity activity) {
                    startedActivityCount++;
                }

                @Override public void onActivityResumed(Activity activity) {
                    // Set on resume but not cleared on pause, so it holds the last resumed
                    // activity until that activity is destroyed.
                    curActivity = activity;
                }

                @Override public void onActivityPaused(Activity activity) {}

                @Override public void onActivityStopped(Activity activity) {
                    startedActivityCount--;
                }

                @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            });
        }
    }

    public ArrayList<Activity> getCacheActivities() {
        // Returns the live list itself, so callers see later changes, and any change they make
        // alters the tracker's state.
        return this.cacheActivities;
    }

    /**
     * observer for login invalid events
     */
    private PublishSubject<String> loginInvalidObserver;

    public PublishSubject<String> getLoginInvalidObserver() {
        // Created on the first call and reused afterwards, so every subscriber shares the same
        // subject.
        if (loginInvalidObserver == null) {
            loginInvalidObserver = PublishSubject.create();
        }
        return loginInvalidObserver;
    }

    private BehaviorSubject<String> serviceLauncher;

    @Deprecated
    public BehaviorSubject<String> getServiceLauncher() {
        if (serviceLauncher == null) {
            // A BehaviorSubject replays its latest value to new subscribers, unlike the
            // PublishSubject above.
            serviceLauncher = BehaviorSubject.create();
        }
        return serviceLauncher;
    }

    @Override
    public IStorage getStorage(){
        // Each call returns a new IStorage, whose root path is read from this application's
        // getRootPath at the moment it is asked.
        return new IStorage() {
            @Override
            public String getRootPath() {
                return BaseApplication.this.getRootPath();
            }
        };
    }
}
