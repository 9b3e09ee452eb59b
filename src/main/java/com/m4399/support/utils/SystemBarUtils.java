/*
 * Measures system bars and keeps an Activity's content laid out inside the visible window area.
 * resolveHeightOnKeyboardShow installs a global layout listener on the first child of the content
 * frame. Each time the visible frame height changes, the listener sets that child's height to the
 * visible height minus an offset worked out once at the start. The caller receives the listener so
 * it can remove it later.
 */
package com.m4399.support.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * 系统栏工具类
 */
public class SystemBarUtils {
    /**
     * Get view height
     */
    private static int getViewHeight(View v) {
        return v.getHeight();
    }

    /**
     * Get visible frame height
     */
    private static int getVisibleFrameHeight(View v) {
        Rect r = new Rect();
        v.getWindowVisibleDisplayFrame(r);
        // The part of the window not covered by system UI such as the soft keyboard.
        return r.bottom - r.top;
    }

    /**
     * Get navigation bar height
     */
    public static int getNavigationBarHeight(Activity activity) {
        Resources res = activity.getResources();
        // getIdentifier returns 0 when the platform has no dimen with this name, so the result
        // depends on that resource existing.
        int result = res.getDimensionPixelSize(
                res.getIdentifier(
                        "navigation_bar_height", "dimen", "android"));
        return result;
    }

    /**
     * Resolve measured height when keyboard shown
     */
    public static ViewTreeObserver.OnGlobalLayoutListener resolveHeightOnKeyboardShow(final Activity activity) {
        final FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        // Returns null when the content frame has no child yet, for example if called before
        // setContentView.
        final View frame = content.getChildAt(0);
        if(frame == null) {
            return null;
        }
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            // Difference between the visible height and the laid-out height, fixed at the first
            // callback where they differ; for example 1800 visible against 1860 measured gives
            // -60, so a later visible height of 1000 becomes 1060.
            int offset;
            int lastVisibleHeight;

            // Null until the first handled callback, so the comparison of the two heights happens
            // only once.
            Boolean sizesDiffer;

            @Override
            public void onGlobalLayout() {

                // views that fit system windows are left alone
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // getFitsSystemWindows needs API 16, hence the version check.
                    if (frame.getFitsSystemWindows()) {
                        return;
                    }
                }

                int visibleFrameHeight = getVisibleFrameHeight(frame);

                // ignore if same height
                if (visibleFrameHeight == lastVisibleHeight) {
                    // Stops the requestLayout below from triggering an endless chain of layout
                    // callbacks with an unchanged height.
                    return;
                }

                // refresh last visible height
                lastVisibleHeight = visibleFrameHeight;

                int measuredHeight = getViewHeight(frame);

                if (sizesDiffer == null) {
                    sizesDiffer = visibleFrameHeight != measuredHeight;
                }

                // resolve height offset once
                if (measuredHeight != 0
                        && sizesDiffer
                        && offset == 0) {
                    // Computed only while offset is still 0, so later keyboard changes reuse the
                    // first value.
                    offset = visibleFrameHeight - measuredHeight;
                }

                ViewGroup.LayoutParams layoutParams = frame.getLayoutParams();
                layoutParams.height = visibleFrameHeight - offset;
                frame.requestLayout();
            }
        };
        frame.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        return layoutListener;
    }
}
