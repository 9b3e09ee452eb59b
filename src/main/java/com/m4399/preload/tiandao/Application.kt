/*
 * Sets up the app process and supplies the framework with its collaborators. onCreate registers
 * the application with SwapperManager and stores it in a static reference before running base
 * initialization. After that it starts crash handling and registers a connectivity receiver.
 * Startup config, host manager, HTTP user agent and stat event objects are each created on first
 * request and then reused.
 */
package com.m4399.preload.tiandao

import android.content.IntentFilter
import com.framework.swapper.SwapperManager
import com.framework.swapper.interfaces.IHttpUserAgent
import com.framework.swapper.interfaces.IServerHostManager
import com.framework.swapper.interfaces.IStartupConfig
import com.framework.swapper.interfaces.IStatEvent
import com.m4399.framework.BaseApplication
import com.m4399.preload.tiandao.config.ApiServerHostManager
import com.m4399.preload.tiandao.config.DefaultHttpUserAgent
import com.m4399.preload.tiandao.config.DefaultStartupConfig
import com.m4399.preload.tiandao.config.EmptyStatEvent
import com.m4399.preload.tiandao.receiver.GameCenterReceiver

class Application : BaseApplication() {
    companion object {
        /**
         * Assigned only in onCreate, so reading it before onCreate has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var mApp: Application
    }

    /**
     * Kotlin's default lazy is synchronized, so every getter below returns one shared instance,
     * even if called from several threads.
     */
    private val lazyConfig by lazy { DefaultStartupConfig() }
    private val lazyStatEvent by lazy { EmptyStatEvent() }
    private val lazyHttpAgent by lazy { DefaultHttpUserAgent() }
    private val lazyHostManager by lazy { ApiServerHostManager() }

    override fun getRootPath(): String {
        return "predownload"
    }

    override fun onCreate() {
        // Registration and the static reference are done before super.onCreate; crash handling and
        // the receiver are set up only after the base class returns.
        SwapperManager.getInstance().register(this)
        mApp = this
        super.onCreate()
        CrashInitializer.init()
        registerConnectivityReceiver()
    }

    private fun registerConnectivityReceiver() {
        val connectReceiver = GameCenterReceiver()
        val ifilter = IntentFilter()
        ifilter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        try {
            // If registration throws SecurityException, the trace is logged and startup continues
            // without the receiver.
            registerReceiver(connectReceiver, ifilter)
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }

    override fun getStartupConfig(): IStartupConfig {
        return lazyConfig
    }

    override fun getServerHostManager(): IServerHostManager {
        return lazyHostManager
    }

    override fun getHttpAgent(): IHttpUserAgent {
        return lazyHttpAgent
    }

    override fun getStatEvent(): IStatEvent {
        return lazyStatEvent
    }

}
