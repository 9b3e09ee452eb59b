/*
 * Reports a trace event: the action given at construction and a fixed game key go out as
 * parameters, and nothing from the reply is stored.
 */
package com.m4399.preload.tiandao.game

import com.framework.net.ILoadPageEventListener
import org.json.JSONObject

class TraceLoader(val mAction: String) : SafeLoadProvider() {

    override fun getApiType(): Int = 4

    override fun buildRequestParams(url: String?, map: MutableMap<Any?, Any?>?) {
        // When map is null, no parameters are added.
        map?.set("action", mAction);
        map?.set("game", "shanhai");
    }

    override fun loadData(listener: ILoadPageEventListener?) {
        loadData("android/box/game/v1.0/tianYa-trace.html", 1, listener)
    }

    override fun parseResponseData(jsonObject: JSONObject?) {

    }

    override fun isEmpty(): Boolean {
        return true
    }

    override fun clearAllData() {

    }
}
