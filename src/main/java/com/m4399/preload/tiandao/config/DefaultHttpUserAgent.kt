/*
 * Builds the identification sent with HTTP and download requests. The user-agent string is made
 * from the app version, device name, OS release, screen size, network type, version code and
 * channel. The header map carries the device id and, in release mode 2, the default environment.
 * Download requests reuse the HTTP user agent.
 */
package com.m4399.preload.tiandao.config

import android.os.Build
import android.text.TextUtils
import com.framework.config.ConfigHelper
import com.framework.config.SysConfigKey
import com.framework.manager.network.NetworkStatusManager
import com.framework.swapper.SwapperManager
import com.framework.swapper.interfaces.IHttpUserAgent
import com.framework.utils.DeviceUtils
import com.m4399.preload.tiandao.Application
import com.m4399.preload.tiandao.utils.UdidProvider
import java.net.URLEncoder

class DefaultHttpUserAgent : IHttpUserAgent {
    override fun getDownloadRequestAgent(): String = getHttpRequestAgent()

    override fun getHttpRequestAgent(): String {
        val version = SwapperManager.getInstance().startupConfig.versionName
        var userAgent = ConfigHelper.getValue(SysConfigKey.DEVICE_NAME) as String
        // A device name with characters outside letters, digits, hyphen, space, dot and underscore
        // is URL-encoded, so characters such as ; or ) cannot break the delimited fields below.
        if (!Regex("[a-zA-Z0-9- ._]*").matches(userAgent)) {
            userAgent = URLEncoder.encode(userAgent)
        }
        val sysVer = Build.VERSION.RELEASE
        val width = DeviceUtils.getDeviceWidthPixels(Application.mApp)
        val height = DeviceUtils.getDeviceHeightPixels(Application.mApp)
        val resolution = width.toString() + "x" + height
        val versionCode = SwapperManager.getInstance().startupConfig.versionCode
        val channel = SwapperManager.getInstance().startupConfig.channel
        val netType = NetworkStatusManager.getCurrentNetwork().networkTypeName
        // For version 1.0 on a 1080x2400 screen this yields
        // ExampleClient/1.0(android;<name>;<os>;1080x2400;<net>;<code>;<channel>).
        return "ExampleClient/" + version + "(android;" + userAgent + ";" +
                sysVer + ";" + resolution + ";" + netType + ";" +
                versionCode + ";" + channel + ")"
    }

    override fun getHttpRequestHeader(): Map<String, String> {
        val header = HashMap<String, String>()
        val udid = UdidProvider.getUdid()
        // The mudid header is left out when the id is null or empty.
        if (!TextUtils.isEmpty(udid)) {
            header["mudid"] = URLEncoder.encode(udid)
        }
        if (SwapperManager.getInstance().startupConfig.releaseMode == 2) {
            header["current-env"] = "com.m4399.gamecenter/" + SwapperManager.getInstance().startupConfig.defaultEnv
        }
        return header
    }

}
