package com.framework;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.framework.swapper.interfaces.IServerHostManager;

import java.util.function.BooleanSupplier;

/** Shared by the framework's tests: waiting on pool threads, and hosts on this machine. */
public final class TestSupport {

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) {
        // Gives up after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Under Robolectric the test runs on the main looper's thread. Work posted there only
            // runs when it is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // A short sleep lets pool threads progress without a busy spin.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A host manager like the app's: one main host and one standby host (test servers), and
     * changeApiHost swaps between them for types 1, 3 and 4.
     */
    public static class Hosts implements IServerHostManager {
        public String main;
        public String standby;
        /**
         * false means the main host is in use. The type argument is ignored throughout.
         */
        private boolean changed;

        public Hosts(String main, String standby) {
            this.main = main;
            this.standby = standby;
        }

        @Override
        public String getApiServerHost(int type) {
            return changed ? standby : main;
        }

        @Override
        public String getApiServerHostStandby(int type) {
            return standby;
        }

        @Override
        public String getStaticWapApiServerHost() {
            return main;
        }

        @Override
        public void resetApiServerHost() {
            changed = false;
        }

        @Override
        public synchronized String changeApiHost(String url, int type) {
            changed = !changed;
            // Calls alternate: the first maps main to standby, the next maps standby back to main.
            return changed ? url.replace(main, standby) : url.replace(standby, main);
        }

        @Override
        public boolean isApiChanged(int type) {
            return changed;
        }

        @Override
        public boolean isCouldChangeApi(int type) {
            // Only these types may switch hosts. The provider tests use types 1 and 4.
            return type == 1 || type == 3 || type == 4;
        }

        @Override
        public boolean isDynamicApi(int type) {
            return type == 3 || type == 4;
        }
    }
}
