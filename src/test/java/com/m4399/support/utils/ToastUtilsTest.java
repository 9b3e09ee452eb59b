/*
 * Checks which kind of toast ToastUtils produces. With the old style, the result is a system toast
 * whose HTML tags are stripped. With the new style, it is a TextView window of TYPE_APPLICATION
 * that is removed after 2000 ms of looper time. With notifications off, it is an overlay window
 * when overlays are allowed, otherwise an in-page window, and never a system toast. The window
 * lists come from the shadow window manager, so counts and the last entry follow the windows
 * added.
 */
package com.m4399.support.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.framework.config.ConfigHelper;
import com.m4399.support.config.SupportConfigKey;
import com.m4399.support.example.ExampleApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/**
 * Toast variants: the system toast, and the window toast in the page or as an overlay.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ToastUtilsTest {

    @Before
    public void oldStyle() {
        // Set before each test, so every case starts from the old style unless it turns the new
        // one on itself.
        ConfigHelper.setValue(SupportConfigKey.IS_SHOW_NEW_STYLE_TOAST, false);
    }

    private static List<View> windows(Activity activity) {
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
    }

    private static View lastWindow(Activity activity) {
        List<View> views = windows(activity);
        // The last view added is taken as the toast; an empty list throws here.
        return views.get(views.size() - 1);
    }

    @Test
    public void aPageShowsItsMessageAsASystemToast() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ToastUtils.showToast(activity, "<b>已保存</b>");
        // Idling runs the posted work, so the toast exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The bold tags are stripped, so only the plain text reaches the toast.
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theNewStyleShowsAWindowToastInThePageForTwoSeconds() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The count is taken before the toast, so returning to it after 2000 ms shows the window
        // was removed.
        int windowsBefore = windows(activity).size();
        ConfigHelper.setValue(SupportConfigKey.IS_SHOW_NEW_STYLE_TOAST, true);
        ToastUtils.showToast(activity, "已保存");
        shadowOf(Looper.getMainLooper()).idle();
        View toast = lastWindow(activity);
        assertEquals("已保存", ((TextView) toast).getText().toString());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION, ((WindowManager.LayoutParams) toast.getLayoutParams()).type);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(windowsBefore, windows(activity).size());
    }

    @Test
    public void withoutNotificationsTheWindowToastIsAnOverlayWhenAllowed() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Notifications are turned off while the old style from the @Before is still set, yet a
        // window toast is expected.
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        ShadowSettings.setCanDrawOverlays(true);
        ToastUtils.showToast(activity, "overlay");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) lastWindow(activity).getLayoutParams()).type);

        ShadowSettings.setCanDrawOverlays(false);
        ToastUtils.showToast(activity, "in page");
        shadowOf(Looper.getMainLooper()).idle();
        View toast = lastWindow(activity);
        assertEquals("in page", ((TextView) toast).getText().toString());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION, ((WindowManager.LayoutParams) toast.getLayoutParams()).type);
        // Neither message went to a system toast; both were shown as windows.
        assertTrue(ShadowToast.shownToastCount() == 0);
    }
}
