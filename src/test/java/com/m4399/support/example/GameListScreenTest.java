/*
 * Runs GameListActivity against a fresh GameListServer in each test, setting the server's answer
 * and hold before the screen opens. waitFor polls a condition while advancing the paused main
 * looper, then prints the texts currently shown. find, rows and row read the activity's view tree,
 * so they only see views that are attached to its window.
 */
package com.m4399.support.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.m4399.support.R;
import com.m4399.support.widget.EmptyView;
import com.m4399.support.widget.LoadingView;
import com.m4399.support.widget.PtrSwipeRefreshLayout;
import com.m4399.support.widget.RequestErrorBarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The example screen (base screens) against its server: loading, list, more, refresh, empty
 * and error. It prints what the screen shows at each step.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class GameListScreenTest {
    private GameListServer server;
    private GameListActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new GameListServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameListActivity.class)
                .putExtra(GameListFragment.KEY_URL, server.url());
        activity = Robolectric.buildActivity(GameListActivity.class, intent).setup().get();
    }

    private void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each round, so a condition that is already true returns
        // at once; otherwise it tries at most 500 rounds. Each round sleeps 10 ms of real time, so
        // the server and network threads can answer, and then moves the looper 10 ms ahead so
        // their posted results are delivered.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // The condition is checked once more after the loop, so a timeout fails with the step's
        // name as its message.
        assertTrue(what, done.getAsBoolean());
        System.out.println(what + ": " + shownTexts(activity.getWindow().getDecorView()));
    }

    private static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        // Because && binds tighter than ||, a view is skipped, with its whole subtree, when it is
        // not VISIBLE, or when it is laid out with a height of 0; views not yet laid out are still
        // read.
        if (view.getVisibility() != View.VISIBLE || view.isLaidOut() && view.getHeight() == 0) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // The instanceof test sits in the loop condition, so a view that is not a group runs the
        // loop zero times.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private <T extends View> T find(Class<T> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

    /**
     * A depth-first search that checks the view itself before its children and returns the first
     * match, or null when none is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private int rows() {
        RecyclerView list = find(RecyclerView.class);
        return list.getAdapter().getItemCount() - 1; // less the "no more" footer
    }

    private String row(int position) {
        RecyclerView list = find(RecyclerView.class);
        // findViewHolderForAdapterPosition returns null for rows that are not attached, so only
        // positions on screen can be read, such as row 0 before scrolling.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView).getText().toString();
    }

    @Test
    public void loadsTheListThenMoreAndRefreshes() throws Exception {
        // The latch is set before opening, so the first request blocks on the server and the
        // loading view stays up until the countDown below.
        server.hold = new CountDownLatch(1);
        open();
        waitFor("loading", () -> find(LoadingView.class) != null);
        assertEquals(activity.getString(R.string.loading), ((TextView) find(LoadingView.class).findViewById(R.id.tv_load_tip)).getText().toString());
        server.hold.countDown();
        waitFor("list", () -> find(LoadingView.class) == null && rows() == 20);
        assertEquals("Game 1", row(0));

        // Scrolling far past the end reaches the last row, which makes the list request the next
        // page; the 20 rows become 40.
        find(RecyclerView.class).scrollBy(0, 100000);
        waitFor("more", () -> rows() == 40);
        GameListFragment fragment = (GameListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The server answers page 1 with more set to 0, so the list ends here and the no-more
        // footer is checked at its wrap_content height.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, fragment.getNoMoreView().getLayoutParams().height);

        // The request count is taken first, so the refresh wait needs exactly one new request, and
        // the rows fall back to 20 because the provider clears before reloading.
        int requests = server.requests;
        find(PtrSwipeRefreshLayout.class).autoRefresh();
        waitFor("refreshed", () -> server.requests == requests + 1 && !find(PtrSwipeRefreshLayout.class).isRefreshing() && rows() == 20);
    }

    @Test
    public void showsTheEmptyView() throws Exception {
        // EMPTY still answers code 100 with status 200, but with an empty list.
        server.answer = GameListServer.EMPTY;
        open();
        waitFor("empty", () -> find(EmptyView.class) != null && find(LoadingView.class) == null);
    }

    @Test
    public void showsErrorsAndRetries() throws Exception {
        server.answer = GameListServer.ERROR;
        open();
        waitFor("error", () -> find(LoadingView.class) != null && find(LoadingView.class).findViewById(R.id.btn_result_execute).getVisibility() == View.VISIBLE);
        // The expected tip is the http_status_code_503 string formatted with 503, matching the
        // status the server sends for ERROR.
        assertEquals(activity.getString(R.string.http_status_code_503, 503), ((TextView) find(LoadingView.class).findViewById(R.id.tv_load_tip)).getText().toString());

        server.answer = GameListServer.LIST;
        // The answer is switched back to LIST before the retry is clicked, so the retry gets a
        // normal first page.
        find(LoadingView.class).findViewById(R.id.btn_result_execute).performClick();
        waitFor("retried", () -> find(LoadingView.class) == null && rows() == 20);

        server.answer = GameListServer.ERROR;
        find(PtrSwipeRefreshLayout.class).autoRefresh();
        // A failed refresh keeps the 20 rows already shown and adds the error bar instead of a
        // loading view.
        waitFor("refresh failed", () -> find(RequestErrorBarView.class) != null && rows() == 20);
    }
}
