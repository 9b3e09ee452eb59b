/*
 * Builds a breadcrumb string for one activity from several parts: the trace passed in its intent,
 * the source named in a deep link, the page title, and the fragment and extra parts. The result is
 * mirrored into a static buffer shared by all instances. Setters rebuild the string when their
 * value changes, and refreshTrace writes the buffer only while the activity is running.
 * onActivityResume rewrites the buffer so it holds the resumed page's trace, and
 * onActivityStartActivity forwards the current trace to the next activity, which reads it in
 * onActivityCreate.
 */
package com.m4399.support.controllers;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import common.log.Logger2;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageTrace {
    public static final String INTENT_EXTRA_ACTIVITY_TRACE = "intent.extra.activity.trace";

    /**
     * Static, so the last running activity to refresh or resume overwrites what the others wrote.
     */
    public static final StringBuilder GLOBE_PAGE_TRACE = new StringBuilder();
    private BaseActivity activity;

    private String lastTrace = "";
    private String activityTrace = "";
    private String fragmentTrace = "";
    private String extTrace = "";

    private String fromSource = "";
    private String traceTitle = "";
    private String activityTitle = "";

    private Map<String, String> pageParams = new HashMap<>();

    public PageTrace(BaseActivity activity) {
        this.activity = activity;
    }

    private void refreshTrace() {
        // Example: activityTrace "A", fromSource "push", no trace title, activityTitle "Game" and
        // fragmentTrace "Tab1" give "A-push-Game<P>Tab1". The fragment part follows "<P>" with no
        // dash, and a trace missing from the intent is null and is skipped like an empty one.
        String trace = "";
        if (!TextUtils.isEmpty(activityTrace)) {
            trace += activityTrace;
        }
        if (!TextUtils.isEmpty(fromSource)) {
            trace += "-" + fromSource;
        }
        if (!TextUtils.isEmpty(traceTitle)) {
            trace += "-" + traceTitle + "<P>";
        } else if (!TextUtils.isEmpty(activityTitle)) {
            trace += "-" + activityTitle + "<P>";
        }

        if (!TextUtils.isEmpty(fragmentTrace)) {
            trace += fragmentTrace;
        }
        if (!TextUtils.isEmpty(extTrace)) {
            trace += "-" + extTrace;
        }

        // An unchanged string stops here, so neither the buffer nor the log is touched.
        if (trace.equals(this.lastTrace)) {
            return;
        }
        this.lastTrace = trace;

        if (activity.isRunning()) {
            GLOBE_PAGE_TRACE.delete(0, GLOBE_PAGE_TRACE.length());
            GLOBE_PAGE_TRACE.append(lastTrace);
        }
        Logger2.tag(activity.getClass().getSimpleName()).i("<><><>pageTrace<><><>" + lastTrace);
    }

    public String getActivityPageTitle() {
        // Precedence is the trace title, then the activity title, then the fragment trace.
        if (!TextUtils.isEmpty(traceTitle)) {
            return traceTitle;
        }
        if (!TextUtils.isEmpty(activityTitle)) {
            return activityTitle;
        }

        return fragmentTrace;
    }

    public String getFullTrace() {
        refreshTrace();
        return lastTrace;
    }

    public boolean isConfigTitle() {
        return !TextUtils.isEmpty(activityTitle)
                || !TextUtils.isEmpty(traceTitle);
    }

    public void onActivityCreate(Bundle savedInstanceState) {
        Intent intent = activity.getIntent();
        // Null when the launching intent carried no trace.
        activityTrace = intent.getStringExtra(INTENT_EXTRA_ACTIVITY_TRACE);

        if (intent.getData() != null
                && intent.getData().getScheme() != null) {
            String schemeUrl = intent.getData().toString();
            String regex = "[?&]+from+=([^&]*)(&?)";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(schemeUrl);
            if(matcher.find()) {
                fromSource = matcher.group(1);
            } else {
                fromSource = "unknowScheme";
            }
        }
    }

    public void onActivityResume() {
        if(!GLOBE_PAGE_TRACE.toString().equals(lastTrace)) {
            GLOBE_PAGE_TRACE.delete(0, GLOBE_PAGE_TRACE.length());
            GLOBE_PAGE_TRACE.append(lastTrace);
        }
    }

    public void onActivityStartActivity(Intent intent) {
        // The full trace is rebuilt before it is copied, so any pending change is included.
        intent.putExtra(PageTrace.INTENT_EXTRA_ACTIVITY_TRACE, getFullTrace());

        try {
            // If the outgoing intent wraps another Intent under this key, that inner intent gets
            // the same trace; errors while reading it are printed and ignored.
            Intent realIntent = intent.getParcelableExtra("extra.m4399.intent");
            if (realIntent != null) {
                realIntent.putExtra(INTENT_EXTRA_ACTIVITY_TRACE, getFullTrace());
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    public void onSetActivityTitle(String title) {
        if (!title.equals(this.activityTitle)) {
            this.activityTitle = title;
            refreshTrace();
        }
    }

    /**
     * Does not rebuild the trace; the new value appears at the next refresh, such as getFullTrace.
     */
    public void setExtTrace(String extTrace) {
        this.extTrace = extTrace;
    }

    public void setFragmentTrace(String fragmentTrace) {
        if (!this.fragmentTrace.equals(fragmentTrace)) {
            this.fragmentTrace = fragmentTrace;
            refreshTrace();
        }
    }

    public void setPageParam(String key, String value) {
        this.pageParams.put(key, value);
    }

    public void setTraceTitle(String traceTitle) {
        if (!this.traceTitle.equals(traceTitle)) {
            this.traceTitle = traceTitle;
            refreshTrace();
        }
    }
}
