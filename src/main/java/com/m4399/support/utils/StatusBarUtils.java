package com.m4399.support.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;

/**
 * 状态栏工具类: the page content is laid out under a transparent status bar, and a toolbar at
 * the top is padded by the status bar's height so it stays below it.
 */
public class StatusBarUtils {

    public static void expandLayoutContentToStatusBar(Activity activity) {
        Window window = activity.getWindow();
        View decorView = window.getDecorView();
        // The new flags are ORed into the current ones, so flags already set stay. LAYOUT_STABLE
        // keeps insets steady when bars show or hide.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // The status bar colour takes effect only while the window draws the system bar
        // backgrounds.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * @param dark true gives dark status bar icons, for light page backgrounds
     */
    public static void setStatusBarDarkStyle(Activity activity, boolean dark) {
        View decorView = activity.getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility();
        if (dark) {
            // LIGHT_STATUS_BAR gives dark icons. Only this bit changes; other visibility flags are
            // kept.
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }

    /**
     * 适配虚拟导航栏: the content ends above the navigation bar rather than under it.
     */
    public static void fitsNavigationBar(Activity activity) {
        // Clearing a flag that is not set changes nothing.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }

    /**
     * Pads the toolbar by the status bar's height; a null toolbar is ignored.
     */
    public static void fitsToolbarOnBackgroundImage(Toolbar toolbar) {
        if (toolbar == null) {
            return;
        }
        // This replaces the top padding rather than adding to it. Repeated calls do not stack, but
        // top padding set in the layout is lost.
        toolbar.setPadding(toolbar.getPaddingLeft(), getStatusBarHeight(toolbar),
                toolbar.getPaddingRight(), toolbar.getPaddingBottom());
    }

    private static int getStatusBarHeight(View view) {
        int id = view.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Without the system dimen, the padding becomes 0.
        return id == 0 ? 0 : view.getResources().getDimensionPixelSize(id);
    }
}
