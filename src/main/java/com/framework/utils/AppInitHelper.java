package com.framework.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Tracks the activity in the foreground. The first call registers the tracker on the application,
 * so it should come as early as the process starts (InitProvider, BaseApplication).
 */
public class AppInitHelper {

    private static volatile boolean registered;
    /**
     * Weak, so holding an activity here never keeps it from being garbage collected.
     */
    private static WeakReference<Activity> resumed = new WeakReference<>(null);

    /**
     * @return the last resumed activity that is not paused yet, or null
     */
    public static Activity getActivity() {
        // Registration happens lazily, so an activity resumed before the first call is seen only
        // after it resumes again.
        register();
        return resumed.get();
    }

    private static synchronized void register() {
        Application application = AppContext.getApplication();
        // Without an application, nothing is registered and registered stays false, so a later
        // call tries again.
        if (registered || application == null) {
            return;
        }
        registered = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                resumed = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Clears only when the paused activity is the one held, so a later activity that
                // resumed first is not lost.
                if (resumed.get() == activity) {
                    resumed = new WeakReference<>(null);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
