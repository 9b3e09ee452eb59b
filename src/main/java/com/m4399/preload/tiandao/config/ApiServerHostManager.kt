/*
 * Picks and swaps the base hosts used for requests: one CDN redirect host and one dynamic API
 * host. Each is resolved from the startup release mode and, in release mode 2, from the configured
 * HTTP environment and the HTTPS toggle. The constructor stores both in mutable current-host
 * fields. changeApiHost flips either field between its online and standby value and rewrites a URL
 * to match, setting a flag that isApiChanged reports. resetApiServerHost resolves both hosts again
 * from config, and the methods that touch shared state are synchronized on the instance.
 */
package com.m4399.preload.tiandao.config

import com.framework.config.ConfigHelper
import com.framework.config.SysConfigKey
import com.framework.swapper.SwapperManager
import com.framework.swapper.interfaces.IServerHostManager

class ApiServerHostManager : IServerHostManager {


    private val REDIRECT_T2_HOST = "https://staging.example/redirect/cdn.example/t2"
    private val REDIRECT_TEST_HOST = "https://staging.example/redirect/cdn.example/test"
    private val REDIRECT_OT_HOST = "https://staging.example/redirect/cdn.example/ot"
    /**
     * Both online hosts take the preload.server system property when it is set, so the CDN and the
     * API then share one host.
     */
    private val REDIRECT_ONLINE_HOST = System.getProperty("preload.server") ?: "https://cdn.example"
    private val REDIRECT_STANDBY_HOST = "http://cdn-standby.example"
    /**
     * Set in init and by resetApiServerHost; changeApiHost toggles it between the online and
     * standby CDN hosts.
     */
    private var currentCdnHost = ""


    private val API_T2_URL = "https://staging.example/redirect/wap.example/t2/"
    private val API_TEST_URL = "https://staging.example/redirect/wap.example/test/"
    private val API_OT_URL = "https://staging.example/redirect/wap.example/ot/"
    private val API_ONLINE_URL = "https://wap.example/"
    private val MOBI_T2_HOST = "http://mobi.example"
    private val MOBI_TEST_HOST = "http://mobi.example"
    private val MOBI_OT_HOST = "http://mobi.example"
    private val HTTPS_T2_HOST = "https://staging.example"
    private val HTTPS_TEST_HOST = "https://staging.example"
    private val HTTPS_OT_HOST = "https://staging.example"
    private val API_ONLINE_HOST = System.getProperty("preload.server") ?: "https://api.example"
    private val API_STANDBY_HOST = "http://api-standby.example"
    private var currentApiHost = ""
    /**
     * True after the CDN host was moved to standby and false after it was moved back; isApiChanged
     * reads it for host type 1.
     */
    private var mainHostSwitched = false
    private var dynamicHostSwitched = false

    /**
     * Any release mode other than 2 yields the online API host. In mode 2, a false HTTPS toggle
     * picks the https staging hosts and a true one picks the http mobi hosts. Unknown environments
     * fall back to the online host.
     */
    @Synchronized
    private fun resolveDynamicApiHost(): String {
        var resolved = API_ONLINE_HOST
        when (SwapperManager.getInstance().startupConfig.releaseMode) {
            1 -> resolved = API_ONLINE_HOST
            2 -> {
                // The cast throws if the stored value is null or not a String.
                val env = ConfigHelper.getValue(SysConfigKey.HTTP_ENVIRONMENT) as String
                val useMobi = ConfigHelper.getValue(SysConfigKey.SETTING_HTTPS_TOGGLE) as Boolean
                resolved = if (!useMobi) {
                    when (env) {
                        "t2" -> HTTPS_T2_HOST
                        "test" -> HTTPS_TEST_HOST
                        "ot" -> HTTPS_OT_HOST
                        "online" -> API_ONLINE_HOST
                        else -> API_ONLINE_HOST
                    }
                } else {
                    when (env) {
                        "t2" -> MOBI_T2_HOST
                        "test" -> MOBI_TEST_HOST
                        "ot" -> MOBI_OT_HOST
                        "online" -> {
                            // result not used: the online host keeps its scheme
                            applyHttpToggle(API_ONLINE_HOST)
                            API_ONLINE_HOST
                        }
                        else -> {
                            applyHttpToggle(API_ONLINE_HOST)
                            API_ONLINE_HOST
                        }
                    }
                }
            }
        }
        return resolved
    }

    @Synchronized
    private fun resolveCdnHost(): String {
        var resolved = REDIRECT_ONLINE_HOST
        when (SwapperManager.getInstance().startupConfig.releaseMode) {
            1 -> resolved = REDIRECT_ONLINE_HOST
            2 -> {
                val env = ConfigHelper.getValue(SysConfigKey.HTTP_ENVIRONMENT) as String
                resolved = when (env) {
                    "t2" -> REDIRECT_T2_HOST
                    "test" -> REDIRECT_TEST_HOST
                    "ot" -> REDIRECT_OT_HOST
                    "online" -> REDIRECT_ONLINE_HOST
                    else -> resolved
                }
                resolved = applyHttpToggle(resolved)
            }
        }
        return resolved
    }

    /**
     * Resolves both hosts once, so getApiServerHost has a value before any swap.
     */
    init {
        this.currentCdnHost = resolveCdnHost()
        this.currentApiHost = resolveDynamicApiHost()
    }

    @Synchronized
    override fun changeApiHost(urlString: String, hostType: Int): String {
        var updatedUrl = urlString
        if (hostType == 1) {
            if (currentCdnHost == REDIRECT_ONLINE_HOST) {
                currentCdnHost = REDIRECT_STANDBY_HOST
                // Only the old host text is replaced, so a URL without it is returned as is while
                // the current host still switches.
                updatedUrl = updatedUrl.replace(REDIRECT_ONLINE_HOST, currentCdnHost)
                mainHostSwitched = true
            } else if (currentCdnHost == REDIRECT_STANDBY_HOST) {
                currentCdnHost = REDIRECT_ONLINE_HOST
                updatedUrl = updatedUrl.replace(REDIRECT_STANDBY_HOST, currentCdnHost)
                mainHostSwitched = false
            }
        } else if (hostType == 4 || hostType == 3) {
            if (currentApiHost == API_ONLINE_HOST) {
                currentApiHost = API_STANDBY_HOST
                updatedUrl = updatedUrl.replace(API_ONLINE_HOST, currentApiHost)
                dynamicHostSwitched = true
            } else if (currentApiHost == API_STANDBY_HOST) {
                currentApiHost = API_ONLINE_HOST
                updatedUrl = updatedUrl.replace(API_STANDBY_HOST, currentApiHost)
                dynamicHostSwitched = false
            }
        }
        return updatedUrl
    }

    /**
     * Lists the same host types that changeApiHost handles.
     */
    override fun isCouldChangeApi(hostType: Int): Boolean {
        when (hostType) {
            1, 3, 4 -> {
                return true
            }

            else -> {
                return false
            }
        }
    }

    /**
     * Type 5 gives an empty string, and types not listed fall back to the current CDN host.
     */
    @Synchronized
    override fun getApiServerHost(hostType: Int): String {
        var res = currentCdnHost
        when (hostType) {
            1 -> {
                res = currentCdnHost
            }

            3, 4 -> {
                res = currentApiHost
            }

            5 -> res = ""
        }
        return res
    }

    /**
     * Returns the fixed standby host whatever the current state is, with the same fallback rules
     * as getApiServerHost.
     */
    @Synchronized
    override fun getApiServerHostStandby(hostType: Int): String {
        var res = REDIRECT_STANDBY_HOST
        when (hostType) {
            1 -> {
                res = REDIRECT_STANDBY_HOST
            }

            3, 4 -> {
                res = API_STANDBY_HOST
            }

            5 -> res = ""
        }
        return res
    }

    override fun isDynamicApi(hostType: Int): Boolean {
        if (hostType == 3 || hostType == 4) {
            return true
        }
        return false
    }

    /**
     * Unlike the other resolvers, this returns an empty string for release modes other than 1 and
     * 2, and its URLs end with a slash.
     */
    @Synchronized
    override fun getStaticWapApiServerHost(): String {
        var url = ""
        when (SwapperManager.getInstance().startupConfig.releaseMode) {
            1 -> url = API_ONLINE_URL
            2 -> {
                val env = ConfigHelper.getValue(SysConfigKey.HTTP_ENVIRONMENT) as String
                url = when (env) {
                    "t2" -> API_T2_URL
                    "test" -> API_TEST_URL
                    "ot" -> API_OT_URL
                    "online" -> API_ONLINE_URL
                    else -> API_ONLINE_URL
                }
                url = applyHttpToggle(url)
            }
        }
        return url
    }

    override fun isApiChanged(hostType: Int): Boolean {
        if (hostType == 1) {
            return this.mainHostSwitched
        }
        if (hostType == 3 || hostType == 4) {
            return this.dynamicHostSwitched
        }
        return false
    }

    /**
     * Reads the release mode and config again, discarding any standby swap; the switched flags
     * keep their values.
     */
    override fun resetApiServerHost() {
        this.currentCdnHost = resolveCdnHost()
        this.currentApiHost = resolveDynamicApiHost()
    }

    /**
     * Replaces every https: in the URL with http: when the HTTPS toggle value is true; otherwise
     * it returns the URL as given.
     */
    private fun applyHttpToggle(url: String): String {
        val isMobi = ConfigHelper.getValue(SysConfigKey.SETTING_HTTPS_TOGGLE) as Boolean
        if (isMobi) {
            return url.replace("https:", "http:")
        }
        return url
    }
}
