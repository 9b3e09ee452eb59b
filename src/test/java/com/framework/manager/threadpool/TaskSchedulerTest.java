/*
 * Checks TaskScheduler pool behaviour through a PoolTask subclass and TaskUtil's async-then-main
 * chain. Task ties every instance to one pool built with BoundedThreadPool(1, 1, 5000, 1). Each
 * task blocks on its latch for up to five seconds, then records its thread. The first test fills
 * that pool and expects the overflow task to run on the calling thread. The second expects a
 * Callable to run off the main looper's thread and its result to arrive on it. Both tests wait
 * with TestSupport.await, which idles the main looper between checks.
 */
package com.framework.manager.threadpool;

import static com.framework.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import com.framework.utils.TaskUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Background work through TaskScheduler's bounded pools and TaskUtil. */
@RunWith(RobolectricTestRunner.class)
public class TaskSchedulerTest {

    /** A task of the "test" pool: one thread, room for one waiting task. */
    static class Task extends PoolTask {
        final CountDownLatch gate;
        final List<Thread> ranOn;

        Task(CountDownLatch gate, List<Thread> ranOn) {
            this.gate = gate;
            this.ranOn = ranOn;
        }

        @Override
        public void run() {
            try {
                // The five-second bound keeps a task from hanging the run if the latch is never
                // counted down.
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            ranOn.add(Thread.currentThread());
        }

        @Override
        protected BoundedThreadPool buildThreadPool() {
            return new BoundedThreadPool(1, 1, 5000, 1) {
            };
        }

        @Override
        protected String getThreadPoolKey() {
            // Every Task returns the same key, so all instances share the one pool built above.
            return "test";
        }
    }

    @Test
    public void tasksOfOneKeyShareAPoolAndAFullPoolRunsTheTaskOnTheCaller() {
        CountDownLatch gate = new CountDownLatch(1);
        List<Thread> ranOn = new CopyOnWriteArrayList<>();
        // The first task takes the pool's only thread and blocks on the gate, and the second fills
        // the single queue slot.
        new Task(gate, ranOn).start();
        new Task(gate, ranOn).start();
        // With the pool full, this third task, whose latch is already open, runs at once on the
        // caller.
        new Task(new CountDownLatch(0), ranOn).start();

        // Only the third task has finished so far, and it ran on the test thread.
        assertEquals(1, ranOn.size());
        assertSame(Thread.currentThread(), ranOn.get(0));
        gate.countDown();
        // Opening the gate lets the first two tasks finish on the pool's one thread, not the
        // caller's.
        await(() -> ranOn.size() == 3);
        assertNotSame(Thread.currentThread(), ranOn.get(1));
        assertSame(ranOn.get(1), ranOn.get(2));
    }

    @Test
    public void aCallableRunsInTheBackgroundAndItsResultReachesTheMainThread() {
        AtomicReference<Thread> worker = new AtomicReference<>();
        AtomicReference<Object> result = new AtomicReference<>();
        AtomicReference<Thread> deliveredOn = new AtomicReference<>();
        TaskUtil.onAsync(() -> {
            worker.set(Thread.currentThread());
            return "parsed";
        }).onMain((TaskUtil.Task<Object>) value -> {
            result.set(value);
            deliveredOn.set(Thread.currentThread());
        });

        // await idles the main looper, which lets the onMain callback run.
        await(() -> result.get() != null);
        assertEquals("parsed", result.get());
        assertNotSame(Looper.getMainLooper().getThread(), worker.get());
        assertSame(Looper.getMainLooper().getThread(), deliveredOn.get());
    }
}
