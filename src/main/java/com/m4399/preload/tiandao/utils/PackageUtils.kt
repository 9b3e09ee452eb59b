/*
 * Helpers for checking installed packages and launching other apps by intent. This app's own
 * PackageInfo is looked up once and kept for later calls. Install checks ask the PackageManager.
 * openGameDetail builds a router JSON and hands it to openGameBoxRouter, which turns it into an
 * action intent with extras, starts it and logs any failure.
 */
package com.m4399.preload.tiandao.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.text.TextUtils
import common.log.Logger2
import com.framework.utils.JsonUtils as JSONUtils
import com.m4399.preload.tiandao.Application
import org.json.JSONObject

object PackageUtils {

    private var cachedPackageInfo: PackageInfo? = null

    /**
     * 获取 PackageInfo
     *
     * @return PackageInfo 对象，如果没找到则返回 null
     */
    val packageInfo: PackageInfo?
        get() {
            // After the first successful lookup the cached object is returned without asking the
            // PackageManager again; a failed lookup leaves the cache null, so the next call
            // retries.
            if (cachedPackageInfo != null) {
                return cachedPackageInfo
            }

            var pi: PackageInfo? = null
            try {
                val app = Application.mApp
                val pm = app.packageManager
                pi = pm.getPackageInfo(app.packageName, 0)
                cachedPackageInfo = pi
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            return pi
        }

    //判断app是否安装
    fun isInstallApp(context: Context, packagename: String): Boolean {

        //判断是否安装
        if (TextUtils.isEmpty(packagename))
            return false

        val pm = context.packageManager

        try {
            val packageInfo = pm.getPackageInfo(packagename, 0)
            // A missing package throws NameNotFoundException, so the catch below is the
            // not-installed path.
            return packageInfo != null
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }

    }

    //是否安装游戏盒
    fun isInstallGameBox(context: Context): Boolean {
        return isInstallApp(context, "com.m4399.gamecenter")
    }

    //打开游戏盒并路由到某个页面
    fun openGameBoxRouter(context: Context, jump: JSONObject) {
        try {
            val intent = Intent("com.m4399.gamecenter.action.ROUTER")
            intent.putExtra("routerUrl", JSONUtils.getString("router", jump))
            val params = JSONUtils.getJSONObject("params", jump)
            // Each param is copied as an extra under its own key, but only String, Int, Float,
            // Boolean and Long values; any other type, such as a nested object or a Double, is
            // skipped.
            val it=params.keys()
            while (it.hasNext()) {
                val key=it.next()
                when(val v =params.get(key)){
                    is String->{ intent.putExtra(key, v as String?)}
                    is Int->{ intent.putExtra(key, v as Int)}
                    is Float->{intent.putExtra(key, v)}
                    is Boolean->{intent.putExtra(key, v)}
                    is Long->{intent.putExtra(key, v)}
                }
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Logger2.e(e)
        }
    }

    //跳转游戏详情
    fun openGameDetail(context: Context, gameId: Int) {
        // The id goes in under two extra keys, e.g. gameId 5 gives both intent.extra.game.id=5 and
        // game_id=5, each parsed as an Int extra.
        openGameBoxRouter(context, JSONObject(("{\n" +
                "  \"router\": \"gamedetail/activity\",\n" +
                "  \"params\": {\n" +
                "    \"intent.extra.game.id\": $gameId,\n" +
                "    \"game_id\": $gameId\n" +
                "  }\n" +
                "}")))
    }

    fun openWebView(context: Context,url:String){
        val intent = Intent()
        intent.action = "android.intent.action.VIEW"
        val content_url = Uri.parse(url)
        intent.data = content_url
        // The chooser wrapper asks the user to pick a browser each time instead of opening a
        // default one.
        context.startActivity(Intent.createChooser(intent, "请选择浏览器"))
    }

}
