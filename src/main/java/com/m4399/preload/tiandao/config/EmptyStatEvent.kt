/*
 * Implements the statistics interface with no-op methods, so event, page and lifecycle calls are
 * accepted and dropped without recording anything.
 */
package com.m4399.preload.tiandao.config

import android.app.Activity
import com.framework.swapper.interfaces.IStatEvent

/**
 * Every method ignores its arguments, so null IDs, values or maps are accepted.
 */
class EmptyStatEvent : IStatEvent {
    override fun onEvent(eventID: String?, vararg keysvalues: String) {}

    override fun onEvent(eventID: String?, value: String?) {}

    override fun onEvent(eventID: String?, value: String?, params: Map<String, String>?) {}

    override fun onEventLog(eventID: String?, params: Map<String, Any>?, repeatable: Boolean) {}

    override fun onEvent(eventID: String?, params: Map<String, String>?) {}

    override fun onEvent(eventID: String?) {}

    override fun onPageStart(name: String?) {}

    override fun onPageEnd(name: String?) {}

    override fun onResume(context: Activity?) {}

    override fun onPause(context: Activity?) {}
}
