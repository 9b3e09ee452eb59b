/*
 * Forwards analytics calls (custom events, named page starts and ends, activity pause and resume)
 * to an IStatEvent held by the shared SwapperManager. Each method first checks a switch on the
 * manager's startup config. It then looks up the stat implementation again on every call and does
 * nothing when it is null, so calls made before one is available are dropped without error. Only
 * some methods log through Logger2, and those log before the switch is checked.
 */
package com.framework.utils;

import android.app.Activity;
import android.text.TextUtils;

import common.log.Logger2;
import com.framework.swapper.SwapperManager;
import com.framework.swapper.interfaces.IStatEvent;

import java.util.Map;

public class AnalyticsEvents {

	/**
	 * Resolved once, when the class is first initialized; every method reads the config and stat
	 * implementation through this instance.
	 */
	static SwapperManager manager = SwapperManager.getInstance();

	/**
	 * Logs the id even when analytics is switched off.
	 */
	public static void onEvent(String id) {
		Logger2.d(id);
		if(manager.getStartupConfig().isOpenUmeng()){
			// Fetched per call rather than cached, so an implementation that becomes available
			// later starts receiving events at once.
			IStatEvent stat = manager.getStatEvent();
			if (stat != null) {
				stat.onEvent(id);
			}
		}
	}

	public static void onPageEnd(String pageName) {
		// Null or empty page names return before logging or forwarding, so an unnamed page never
		// reaches the stat implementation.
		if(TextUtils.isEmpty(pageName)){
			return;
		}
		Logger2.d("onPageEnd:string===" + pageName);
		if (manager.getStartupConfig().isOpenUmeng()) {
			IStatEvent stat = manager.getStatEvent();
			if (stat != null) {
				stat.onPageEnd(pageName);
			}
		}
	}

	public static void onPageStart(String pageName) {
		if(TextUtils.isEmpty(pageName)){
			return;
		}
		Logger2.d("onPageStart:string===" + pageName);
		if(manager.getStartupConfig().isOpenUmeng()){
			IStatEvent stat = manager.getStatEvent();
			if (stat != null) {
				stat.onPageStart(pageName);
			}
		}
	}

	/**
	 * The activity is logged and forwarded unchecked; a null activity is passed through as is.
	 */
	public static void onPause(Activity activity) {
		Logger2.d("onPause:activity===" + activity);
		if(manager.getStartupConfig().isOpenUmeng()){
			IStatEvent stat = manager.getStatEvent();
			if (stat != null) {
				stat.onPause(activity);
			}
		}
	}

	public static void onResume(Activity activity) {
		Logger2.d("onResume:activity===" + activity);
		if(manager.getStartupConfig().isOpenUmeng()){
			IStatEvent stat = manager.getStatEvent();
			if (stat != null) {
				stat.onResume(activity);
			}
		}
	}

	/**
	 * Unlike the single-id overload, this one writes no log line.
	 */
	public static void onEvent(String id, String label) {
		if(manager.getStartupConfig().isOpenUmeng()){
			IStatEvent stat = manager.getStatEvent();
			if (stat != null) {
				stat.onEvent(id, label);
			}
		}
	}

	/**
	 * Java resolves onEvent(id) and onEvent(id, "x") to the fixed-arity overloads, so this varargs
	 * form is reached only with two or more strings or an explicit array.
	 */
	public static void onEvent(String id, String... string) {
		if(manager.getStartupConfig().isOpenUmeng()){
			IStatEvent stat = manager.getStatEvent();
			if (stat != null) {
				stat.onEvent(id, string);
			}
		}
	}

	public static void onEvent(String id, Map<String, String> var) {
		if(manager.getStartupConfig().isOpenUmeng()){
			IStatEvent stat = manager.getStatEvent();
			if (stat != null) {
				stat.onEvent(id, var);
			}
		}
	}

	/**
	 * Combines label and attribute map in one call; no logging here either.
	 */
	public static void onEvent(String id, String label, Map<String, String> var) {
		if(manager.getStartupConfig().isOpenUmeng()){
			IStatEvent stat = manager.getStatEvent();
			if (stat != null) {
				stat.onEvent(id, label, var);
			}
		}
	}

}
