/*
 * Checks that starting TestApplication under Robolectric registers it as the app context and
 * passes its root path and host manager to SwapperManager. It also checks that the app tracks the
 * current activity and the foreground state as a screen goes through its lifecycle.
 */
package com.m4399.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.framework.swapper.SwapperManager;
import com.framework.utils.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The framework's part of the app's start: the start hands its parts to the framework and tracks its screens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class BaseApplicationTest {

    @Test
    public void startHandsTheAppsPartsToTheFrameworkAndTracksTheResumedScreen() {
        TestApplication app = (TestApplication) RuntimeEnvironment.getApplication();
        assertSame(app, AppContext.getApplication());
        assertEquals("predownload", SwapperManager.getInstance().getRootPath());
        assertSame(TestApplication.HOSTS, SwapperManager.getInstance().getServerHostManager());

        // setup() runs create, start and resume, so this resumed screen must become the current
        // activity and the app must count as foreground.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        assertSame(screen.get(), app.getCurActivity());
        assertTrue(app.isForeground());
        // Pausing, stopping and destroying the only screen must clear the current activity and
        // drop the foreground flag.
        screen.pause().stop().destroy();
        assertNull(app.getCurActivity());
        assertTrue(!app.isForeground());
    }
}
