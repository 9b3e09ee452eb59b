/*
 * Gives the framework's BaseApplication a new default implementation of each interface it asks
 * for, and "example" as its root path. The tests that set this class as their application
 * therefore run with the framework's stock user agent, host manager, startup config and stat
 * events.
 */
package com.m4399.support.example;

import com.framework.swapper.interfaces.IHttpUserAgent;
import com.framework.swapper.interfaces.IServerHostManager;
import com.framework.swapper.interfaces.IStartupConfig;
import com.framework.swapper.interfaces.IStatEvent;
import com.framework.swapper.interfaces.defaults.DefaultHttpUserAgent;
import com.framework.swapper.interfaces.defaults.DefaultServerHostManager;
import com.framework.swapper.interfaces.defaults.DefaultStartupConfig;
import com.framework.swapper.interfaces.defaults.DefaultStatEvent;
import com.m4399.framework.BaseApplication;

/**
 * The example's application: the framework's application with its default parts.
 */
public class ExampleApplication extends BaseApplication {

    @Override
    public IHttpUserAgent getHttpAgent() {
        // Each call builds a new instance; nothing is cached, so two calls never return the same
        // object.
        return new DefaultHttpUserAgent();
    }

    @Override
    public String getRootPath() {
        return "example";
    }

    @Override
    public IServerHostManager getServerHostManager() {
        return new DefaultServerHostManager();
    }

    @Override
    public IStartupConfig getStartupConfig() {
        return new DefaultStartupConfig();
    }

    @Override
    public IStatEvent getStatEvent() {
        return new DefaultStatEvent();
    }
}
