package com.framework.utils;

import android.app.Application;

/**
 * Holds the running Application for code that has no Context of its own.
 */
public class AppContext {

    /**
     * volatile, so a value set on one thread is seen on others. Null until setApplication runs.
     */
    private static volatile Application application;

    public static Application getApplication() {
        return application;
    }

    public static void setApplication(Application app) {
        application = app;
    }
}
