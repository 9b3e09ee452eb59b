/*
 * Fallback statistics sink that the registry holds until a real IStatEvent is registered: every
 * event, page and activity lifecycle callback takes its arguments and discards them, so nothing is
 * recorded.
 */
package com.framework.swapper.interfaces.defaults;

import android.app.Activity;

import com.framework.swapper.interfaces.IStatEvent;

import java.util.Map;

public class DefaultStatEvent implements IStatEvent {


    @Override
    public void onEvent(String event) {

    }

    @Override
    public void onEvent(String event, Map<String, String> params) {

    }

    /**
     * Java picks fixed-arity overloads first, so onEvent("a") and onEvent("a", "b") go to the one-
     * and two-string methods; only three or more strings, or an explicit array, reach this one.
     */
    @Override
    public void onEvent(String event, String... appendage) {

    }

    @Override
    public void onEvent(String event, String label, Map<String, String> params) {

    }

    @Override
    public void onEvent(String event, String label) {

    }

    @Override
    public void onEventLog(String event, Map<String, Object> params, boolean realtime) {

    }

    @Override
    public void onPageStart(String activityName) {

    }

    @Override
    public void onPageEnd(String activityName) {

    }

    @Override
    public void onPause(Activity ctx) {
    }

    @Override
    public void onResume(Activity ctx) {
    }
}
