package com.framework.rxbus.thread;

import android.os.Looper;

import com.framework.rxbus.EventBus;

/**
 * Checks that events reach the {@link EventBus} on a particular thread.
 */
public interface ThreadEnforcer {

    /**
     * Check that {@code bus} is called on the correct thread, throwing an exception if necessary.
     */
    void enforce(EventBus bus);

    /**
     * An {@link ThreadEnforcer} which allows access from any thread.
     */
    ThreadEnforcer ANY = new ThreadEnforcer() {
        // Performs no check, so calls from any thread are accepted.
        @Override
        public void enforce(EventBus bus) {
        }
    };

    /**
     * An {@link ThreadEnforcer} which enforces that it is called on the main thread.
     */
    ThreadEnforcer MAIN = new ThreadEnforcer() {
        @Override
        public void enforce(EventBus bus) {
            // myLooper is null on a thread without a Looper; that also differs from the main
            // looper and throws.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalStateException(
                        "Event bus " + bus + " accessed from non-main thread " + Looper.myLooper());
            }
        }
    };
}
