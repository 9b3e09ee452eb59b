/*
 * Registers annotated objects on the RxBus singleton and posts events to check routing by tag and
 * type, the delivery thread, unregistering and producers. Screen has one String subscriber on the
 * IO thread for two tags and one untagged subscriber. It records each event and the thread it
 * arrived on. LastPage produces a String for one tag. Deliveries arrive asynchronously, so the
 * tests wait with TestSupport.await. AppContext is given the application before each test.
 */
package com.framework.rxbus;

import static com.framework.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.framework.rxbus.annotation.Produce;
import com.framework.rxbus.annotation.Subscribe;
import com.framework.rxbus.annotation.Tag;
import com.framework.rxbus.thread.EventThread;
import com.framework.utils.AppContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Events posted on RxBus reach the subscribers of their tag and type, on their threads. */
@RunWith(RobolectricTestRunner.class)
public class RxBusTest {

    public static class Screen {
        /**
         * Copy-on-write lists are used because subscribers write from bus threads while the test
         * thread reads them.
         */
        final List<String> resumed = new CopyOnWriteArrayList<>();
        final List<Thread> threads = new CopyOnWriteArrayList<>();
        final List<String> untagged = new CopyOnWriteArrayList<>();

        @Subscribe(thread = EventThread.IO, tags = {@Tag("onActivityResume"), @Tag("onAppReEnter")})
        public void onResume(String event) {
            resumed.add(event);
            threads.add(Thread.currentThread());
        }

        @Subscribe
        public void onDefault(String event) {
            untagged.add(event);
            threads.add(Thread.currentThread());
        }
    }

    public static class LastPage {
        @Produce(tags = @Tag("onActivityResume"))
        public String current() {
            return "home";
        }
    }

    @Before
    public void setUp() {
        AppContext.setApplication(RuntimeEnvironment.getApplication());
    }

    @Test
    public void eventsReachTheSubscribersOfTheirTagOnTheirThread() throws Exception {
        Screen screen = new Screen();
        RxBus.get().register(screen);

        RxBus.get().post("onAppReEnter", "on app reEnter");
        await(() -> screen.resumed.size() == 1);
        assertEquals("on app reEnter", screen.resumed.get(0));
        // An IO subscriber receives the event off the main looper's thread.
        assertNotSame(Looper.getMainLooper().getThread(), screen.threads.get(0));
        // A tagged post does not reach the subscriber declared without tags.
        assertTrue(screen.untagged.isEmpty());

        // A post without a tag reaches the untagged subscriber on the main thread and leaves the
        // tagged one alone.
        RxBus.get().post("untagged");
        await(() -> screen.untagged.size() == 1);
        assertSame(Looper.getMainLooper().getThread(), screen.threads.get(1));
        assertEquals(1, screen.resumed.size());

        RxBus.get().unregister(screen);
        RxBus.get().post("onActivityResume", "after");
        RxBus.get().post("after");
        // Nothing should arrive after unregister, so there is no condition to wait on; the sleep
        // gives any stray delivery time to land before the counts are checked.
        Thread.sleep(100);
        await(() -> true);
        assertEquals(1, screen.resumed.size());
        assertEquals(1, screen.untagged.size());
    }

    @Test
    public void aProducerHandsItsValueToEachSubscriberThatRegisters() {
        LastPage producer = new LastPage();
        // The producer is registered first, so registering the screen afterwards hands it the
        // produced value for onActivityResume with no post at all.
        RxBus.get().register(producer);
        Screen screen = new Screen();
        RxBus.get().register(screen);

        await(() -> screen.resumed.size() == 1);
        assertEquals("home", screen.resumed.get(0));
        // The produced value goes only to the subscriber of the matching tag.
        assertTrue(screen.untagged.isEmpty());

        try {
            // A second producer for the same tag and type must be rejected with
            // IllegalArgumentException.
            RxBus.get().register(new LastPage());
            throw new AssertionError("a second producer of the same tag and type was accepted");
        } catch (IllegalArgumentException expected) {
        } finally {
            // Unregistering in finally keeps these objects off the shared singleton bus even when
            // the check fails.
            RxBus.get().unregister(screen);
            RxBus.get().unregister(producer);
        }
    }
}
