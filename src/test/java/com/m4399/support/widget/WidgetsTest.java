/*
 * Robolectric tests that build three support widgets in a stock Activity and check what they show
 * and report. The loading view test feeds setErrorStyle one input after another and checks the tip
 * text, which buttons show, and the codes that reach the click listener. The error bar test
 * inserts a bar into a page and expects a network change to remove it. The carousel test loads
 * real images over HTTP from LocalServer and drives page turns by advancing Robolectric's main
 * looper. The carousel test also resets Glide and ConfigHelper, which are shared across the whole
 * process.
 */
package com.m4399.support.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.framework.config.ConfigHelper;
import com.framework.config.SysConfigKey;
import com.framework.manager.network.NetworkStatusManager;
import com.m4399.support.R;
import com.m4399.support.example.ExampleApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.server.LocalServer;

/**
 * The loading view's states, the error bar, and the carousel with its images and indicator.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class WidgetsTest {

    /**
     * Casts the view with that id to TextView. A missing id makes getText throw
     * NullPointerException, and a view that is not a TextView throws ClassCastException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Takes one LoadingView through three error inputs and back to loading, on the same instance,
     * so each step also checks that the previous state is cleared.
     */
    @Test
    public void theLoadingViewShowsEachErrorWithItsButton() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        LoadingView view = new LoadingView(activity);
        List<Integer> clicks = new ArrayList<>();
        // The listener is given one Integer code per click, and clicks keeps them in arrival order
        // for the list comparison below.
        view.onViewClickListener(clicks::add);
        View execute = view.findViewById(R.id.btn_result_execute);
        View refresh = view.findViewById(R.id.btn_result_refresh);

        // The IOException alone is expected to pick the network-error text and the check_network
        // button: code 0 does not matter, and "ignored" must not appear.
        view.setErrorStyle(new IOException(), 0, "ignored");
        assertEquals(activity.getString(R.string.network_error_page_loading), text(view, R.id.tv_load_tip));
        assertEquals(activity.getString(R.string.check_network), text(view, R.id.btn_result_execute));
        execute.performClick();
        view.findViewById(R.id.layout_loading).performClick();
        // The execute button reports NET_ERROR and the loading layout reports RELOAD, in the order
        // they were clicked.
        assertEquals(List.of(LoadingView.NET_ERROR, LoadingView.RELOAD), clicks);

        // With no cause, code 799 and the four-argument overload given false, the expected tip is
        // the unlogin string.
        view.setErrorStyle(null, 799, "ignored", false);
        assertEquals(activity.getString(R.string.unlogin), text(view, R.id.tv_load_tip));
        assertEquals(View.VISIBLE, execute.getVisibility());
        view.findViewById(R.id.layout_loading).performClick();
        // The layout tap in this state must report nothing, so the count stays at the 2 codes from
        // the first step.
        assertEquals(2, clicks.size());

        // For code 403007 the given message is shown as is, and the refresh button replaces
        // execute.
        view.setErrorStyle(null, 403007, "维护中");
        assertEquals("维护中", text(view, R.id.tv_load_tip));
        assertEquals(View.GONE, execute.getVisibility());
        assertEquals(View.VISIBLE, refresh.getVisibility());

        view.setLoadingStyle();
        assertEquals(activity.getString(R.string.loading), text(view, R.id.tv_load_tip));
        // setLoadingStyle must hide refresh again after the 403007 step showed it.
        assertEquals(View.GONE, refresh.getVisibility());
    }

    /**
     * The bar must land right after the toolbar, at index 1 of the page. A margin set on the page
     * after show still adds to the bar's own offset.
     */
    @Test
    public void theErrorBarShowsBelowTheToolbarUntilTheNetworkIsBack() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        SupportTipsLinearLayout page = new SupportTipsLinearLayout(activity);
        View toolbar = new View(activity);
        page.addView(toolbar);
        page.addView(new View(activity));
        RequestErrorBarView bar = new RequestErrorBarView(activity);
        bar.setMessage("网络异常");
        bar.show(page, toolbar, 6);
        page.setErrorBarTopMargin(10);
        assertSame(bar, page.getChildAt(1));
        // 6 given to show plus 10 set on the page gives 16.
        assertEquals(16, ((LinearLayout.LayoutParams) bar.getLayoutParams()).topMargin);

        // A static call with no page argument, yet it is expected to detach this bar and leave
        // only the two views added above.
        NetworkStatusManager.onNetworkChanged();
        assertNull(bar.getParent());
        assertEquals(2, page.getChildCount());
    }

    /**
     * The carousel must load its pictures from a live local server, and one 100 ms autoplay tick
     * must advance the pager by one page. A tap must then report the item's data position.
     */
    @Test
    public void theCarouselShowsItsImagesTurnsPagesAndReportsTaps() throws Exception {
        Glide.tearDown(); // Glide and the config are process-wide; other tests may have set them
        ConfigHelper.setValue(SysConfigKey.IS_WIFI_LOAD_IMAGE, false);
        // The empty temp directory is only the server's files folder; the /img/ pictures come from
        // the server's own resources.
        LocalServer server = LocalServer.start(Files.createTempDirectory("files").toFile());
        try {
            Activity activity = Robolectric.setupActivity(Activity.class);
            CarouseView carouse = new CarouseView(activity);
            activity.setContentView(carouse);
            // Position 0 maps to bg.png, and every other position maps to icon.png.
            carouse.setCarouseGetDataDelegate(position -> server.url() + (position == 0 ? "/img/bg.png" : "/img/icon.png"));
            List<Integer> taps = new ArrayList<>();
            carouse.setCarouseItemClickListener(taps::add);
            carouse.updateDataSetCount(2);
            // Runs the main-looper work queued by updateDataSetCount, after which the indicator
            // must hold one child per item (2).
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, carouse.getIndicator().getChildCount());

            MyViewPager pager = activity.findViewById(R.id.pager_head_poster);
            ImageView picture = carouse.getAdapter().mItemViews.get(pager.getCurrentItem()).findViewById(R.id.iv_picture);
            // Glide decodes off the main thread, so the loop sleeps in real time and idles the
            // looper to deliver the result. It waits at most 500 × 10 ms ≈ 5 s and stops as soon
            // as a bitmap is shown.
            for (int i = 0; i < 500 && !(picture.getDrawable() instanceof BitmapDrawable); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(picture.getDrawable() instanceof BitmapDrawable);

            int first = pager.getCurrentItem();
            carouse.setIntervalTime(100);
            carouse.setAutoPlay(true);
            // Advancing the paused looper clock by exactly one interval (100 ms) must run one page
            // turn, no more.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(first + 1, pager.getCurrentItem());
            // The pager position can run past the item count and maps to an item modulo 2. For
            // example, from pager item 1 the next page is 2, which is indicator child 0.
            assertTrue(carouse.getIndicator().getChildAt((first + 1) % 2).isSelected());
            carouse.getAdapter().mItemViews.get(pager.getCurrentItem()).performClick();
            // The tap reports the data position ((first + 1) % 2), not the pager position.
            assertEquals(List.of((first + 1) % 2), taps);
        } finally {
            // Stopped in finally so the server's threads and port are released even when an
            // assertion fails.
            server.stop();
        }
    }
}
