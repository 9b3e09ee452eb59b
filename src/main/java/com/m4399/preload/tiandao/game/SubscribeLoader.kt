/*
 * Sends a subscribe request with the phone number and a fixed game key; the reply is not kept, so
 * isEmpty reports true.
 */
package com.m4399.preload.tiandao.game

import com.framework.net.ILoadPageEventListener
import org.json.JSONObject

class SubscribeLoader : SafeLoadProvider() {

    /**
     * Read by buildRequestParams, so set it before calling loadData.
     */
    var mPhoneNum: String = ""

    override fun getApiType(): Int = 4

    override fun buildRequestParams(url: String?, map: MutableMap<Any?, Any?>?) {
        map?.set("phone", mPhoneNum);
        map?.set("game", "shanhai");
    }

    override fun loadData(listener: ILoadPageEventListener?) {
        loadData("android/box/game/v1.0/tianYa-subscribe.html", 2, listener)
    }

    override fun parseResponseData(jsonObject: JSONObject?) {

    }

    override fun isEmpty(): Boolean {
        return true
    }

    override fun clearAllData() {

    }
}
