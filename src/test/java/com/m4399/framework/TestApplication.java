package com.m4399.framework;

import com.framework.TestSupport;
import com.framework.swapper.interfaces.IHttpUserAgent;
import com.framework.swapper.interfaces.IServerHostManager;
import com.framework.swapper.interfaces.IStartupConfig;
import com.framework.swapper.interfaces.IStatEvent;
import com.framework.swapper.interfaces.defaults.DefaultHttpUserAgent;
import com.framework.swapper.interfaces.defaults.DefaultStartupConfig;
import com.framework.swapper.interfaces.defaults.DefaultStatEvent;

/**
 * An app on the framework, as the real one (tiandao Application) is built: it names its storage
 * directory and hands its hosts (here test servers) to SwapperManager through BaseApplication.
 */
public class TestApplication extends BaseApplication {

    /**
     * One shared instance, so tests can check by identity that SwapperManager holds what the app
     * returned.
     */
    public static final TestSupport.Hosts HOSTS = new TestSupport.Hosts("", "");

    @Override
    public String getRootPath() {
        // BaseApplicationTest expects this value back from SwapperManager.getRootPath().
        return "predownload";
    }

    @Override
    public IServerHostManager getServerHostManager() {
        return HOSTS;
    }

    @Override
    public IHttpUserAgent getHttpAgent() {
        // A new default object on each call; only the host manager is shared.
        return new DefaultHttpUserAgent();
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
