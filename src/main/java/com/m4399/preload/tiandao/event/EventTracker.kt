/*
 * Sends a tracking event by passing its id to a new TraceLoader and calling loadData with null.
 */
package com.m4399.preload.tiandao.event

import com.m4399.preload.tiandao.game.TraceLoader

object EventTracker {

    const val EVENTID_DOWNLOADCLICK = "downloadClick"
    const val EVENTID_SOWNLOADSUCCESS = "downloadSuccess"
    const val EVENTID_STARTUP = "startup"

    fun onEvent(eventId: String) {
        TraceLoader(eventId).loadData(null)
    }
}
