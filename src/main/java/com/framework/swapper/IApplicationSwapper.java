package com.framework.swapper;

import com.framework.swapper.interfaces.IHttpUserAgent;
import com.framework.swapper.interfaces.IServerHostManager;
import com.framework.swapper.interfaces.IStartupConfig;
import com.framework.swapper.interfaces.IStatEvent;
import com.framework.swapper.interfaces.IStorage;

/**
 * What the host application hands to the framework: HTTP agent, hosts, startup config, statistics
 * and storage.
 */
public interface IApplicationSwapper {

    /**
     * Source of the User-Agent and common headers for HTTP requests.
     */
    IHttpUserAgent getHttpAgent();

    /** Name of the app's directory on a storage volume. */
    String getRootPath();

    IServerHostManager getServerHostManager();

    IStartupConfig getStartupConfig();

    IStatEvent getStatEvent();

    IStorage getStorage();
}
