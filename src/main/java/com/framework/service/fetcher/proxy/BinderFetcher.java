/*
 * Binds to an Android service from an Intent and turns the returned IBinder into a typed interface
 * by calling the static asInterface method of the given stub class. getProxy is the entry point:
 * it reuses a cached proxy, otherwise binds synchronously and waits up to four seconds for
 * onServiceConnected, which stores the binder and wakes the waiting thread through a lock
 * condition. So that a caller blocked on the main thread still gets the callback, Android Q and
 * later deliver it on a separate executor, while older versions run pending connection callbacks
 * straight from the main looper's queue. A disconnect or error clears the binder and proxy so the
 * next getProxy binds again.
 */
package com.framework.service.fetcher.proxy;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.util.Log;

import com.framework.utils.ReflectUtils;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings("unchecked")
public class BinderFetcher<T> implements ProxyFetcher<T> {

    Context context;
    Intent intent;
    /**
     * Must declare a public static asInterface(IBinder); its Method is looked up once and cached
     * in asInterfaceMethod.
     */
    Class stubClass;
    Method asInterfaceMethod;

    /**
     * Written on the connection callback's thread and read by callers, hence volatile; null means
     * not yet connected or unbound.
     */
    volatile IBinder binder;
    volatile T proxy;
    /**
     * lock and lockCondition let a fetching thread sleep until onServiceConnected signals or the
     * timeout ends.
     */
    Lock lock;
    Condition lockCondition;
    volatile boolean connected;
    /**
     * Replaced by a new connection on every bindService call; unbindService uses the latest one.
     */
    ServiceConnection connection = null;
    HandlerThread callbackThread;
    ExecutorService executor;

    public BinderFetcher(Context context, Intent intent, Class stubClass) {
        this.context = context;
        this.intent = intent;
        this.stubClass = stubClass;
        lock = new ReentrantLock();
        lockCondition = lock.newCondition();
        executor = Executors.newFixedThreadPool(1);
    }

    /**
     * signalAll requires the lock to be held, so it is taken here; every thread waiting in
     * waitForBinder wakes.
     */
    private void notifyWaiters() {
        try {
            lock.lock();
            lockCondition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * State is cleared before unbinding so isConnected turns false at once and getProxy will
     * rebind; exceptions from unbinding, such as for a connection no longer registered, are
     * ignored.
     */
    private void unbindService() {
        Log.w("gamecenter", "unbindService conn:" + (connection ) + ", remote:" + binder);
        connected = false;
        binder = null;
        proxy = null;
        ServiceConnection connection = this.connection;
        if (null != connection) {
            try {
                context.unbindService(connection);
            }catch (Exception e){

            }
        }
    }

    /**
     * sync true comes from fetchBinder, whose caller then waits; false is used to rebind in the
     * background after a disconnect.
     */
    public void bindService(final Context context, boolean sync) {
        // 1, bind service
        Log.i("gamecenter", "start bind service , sync:" + sync
                + ", intent:" + intent
                + " , type:" + intent.getType());

        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                Log.i("gamecenter", "onServiceConnected success threadName:" + Thread.currentThread().getName() + ", remote:" + binder + ", type:" + intent.getType());
                // The binder is stored before waiters are woken, since fetchBinder checks it right
                // after its wait returns.
                BinderFetcher.this.binder = binder;
                notifyWaiters();
                connected = true;
                executor.shutdownNow();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i("gamecenter", "remote service onServiceDisconnected, set isAlive false , conn: " + this + ", type:" + intent.getType());
                // Drops the dead binder and proxy, then starts a new asynchronous bind so a later
                // getProxy may find the service connected.
                unbindService();

                bindService(context, false);
            }
        };

        Log.i("gamecenter", "call bindService ");

        if (sync) {
            // From Android Q the bindService overload taking an Executor delivers callbacks on
            // that pool's thread instead of the main thread, so a main-thread caller waiting in
            // waitForBinder does not block its own callback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                context.bindService(intent, Context.BIND_AUTO_CREATE, Executors.newFixedThreadPool(1), connection);
            } else {
                context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
                // Older versions lack that overload; the framework's record for this connection is
                // altered instead, and waitForBinder runs queued connection callbacks itself.
                hookSyncBind(context, connection);
            }
        } else {
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void error(Throwable throwable) {
        unbindService();
    }

    @Override
    public T getProxy() {
        // The cached proxy is returned without checking that its binder is alive; error or a
        // disconnect clears it.
        if (null != proxy) {
            return proxy;
        }
        proxy = toProxy(fetchBinder());
        return proxy;
    }

    @Override
    public String toString() {
        return "BinderFetcher{" +
                "context=" + context +
                ", intent=" + intent +
                ", binderStubClass=" + stubClass +
                ", type=" + intent.getType() +
                '}';
    }

    private IBinder fetchBinder() {
        if (isConnected()) {
            Log.i("gamecenter", "binder is alive, return remote:" + binder);
            return binder;
        } else {
            bindService(context, true);

            // Waits at most 4000 ms; a binder still null afterwards counts as a failed bind and
            // throws IllegalStateException.
            waitForBinder(4000);
            Log.i("gamecenter", "after sync bindService remote: " + binder);
            if (null == binder) {
                throw new IllegalStateException("Bind service error, can not get binder stub from remote service.");
            }
            return binder;
        }
    }

    private boolean isConnected() {
        // isBinderAlive also catches a remote process that died before onServiceDisconnected ran.
        return connected && null != binder && binder.isBinderAlive();
    }

    private void waitForBinder(long timeout) {
        try {
            Looper looper = Looper.getMainLooper();
            MessageQueue messageQueue = null;
            // Looper.getQueue exists from Android M; older versions read the looper's mQueue field
            // by reflection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                messageQueue = looper.getQueue();
            } else {
                messageQueue = (MessageQueue) ReflectUtils.getFieldValue(looper, "mQueue");
            }
            Log.i("gamecenter", "call Message from Lopper.mMessages");
            // mMessages is the head of the queue's pending messages, each linked to the next
            // through its next field.
            Message msg = (Message) ReflectUtils.getFieldValue(messageQueue, "mMessages");
            Message preMessage = null;
            while (null != msg) {
                Runnable runnable = msg.getCallback();
                // instanceof LoadedApk$ServiceDispatcher$RunConnection
                if (null != runnable) {
                    // Only runnables whose text contains RunConnection are run, on the current
                    // thread, so a connection callback queued behind a blocked main thread still
                    // fires.
                    if(runnable.toString().contains("RunConnection")) {
                        // 1, mock CallbackRunnable running in looper queue
                        runnable.run();
                        Log.i("gamecenter", "call callback from " + msg);
                    }
                }
                preMessage = msg;
                msg = (Message) ReflectUtils.getFieldValue(msg, "next");
                // Stops when next points back to the same message, so a self-linked node cannot
                // loop forever.
                if (preMessage == msg) {
                    msg = null;
                }
            }

            // Skips waiting when a callback just run has connected; otherwise awaits a signal or
            // the timeout, whichever comes first, and returns either way.
            if (isConnected()) {
                return;
            } else { // 2, sync wait result
                try {
                    Log.i("gamecenter", "start lock and wait");
                    lock.lock();
                    lockCondition.await(timeout, TimeUnit.MILLISECONDS);
                } finally {
                    lock.unlock();
                }
            }
        } catch (InterruptedException e) {
        } catch (Exception e) {
            // An interrupt ends the wait silently; other failures are only printed, and
            // fetchBinder then finds the binder null and throws.
            e.printStackTrace();
        }
    }

    /**
     * Walks down ContextWrapper layers to the base context, then by reflection reaches the
     * framework's per-context map of service connections and sets mActivityThread to null on the
     * record matching connect; when this context has no entry, every context's map is searched.
     * Errors are logged, not thrown.
     */
    private void hookSyncBind(Context context, ServiceConnection connect) {
        try {
            Log.i("gamecenter", "start hookForSyncBindService");
            callbackThread = new HandlerThread("ServiceConnected");
            callbackThread.start();
            // 取出最底层的ContextImpl，再通过mPackageInfo拿到mServices
            Context baseContext = context;
            while (baseContext instanceof ContextWrapper) {
                baseContext = ((ContextWrapper) baseContext).getBaseContext();
            }
            Object mPackageInfo = ReflectUtils.getFieldValue(baseContext, "mPackageInfo");
            Map mServices = (Map) ReflectUtils.getFieldValue(mPackageInfo, "mServices");
            Map contextServiceConnections = (Map) mServices.get(context);
            // 将该连接对应对象的mActivityThread置空
            if (null != contextServiceConnections) {
                Object connection = contextServiceConnections.get(connect);
                ReflectUtils.setFieldValue(connection, "mActivityThread", null);
            } else {
                Map[] values = (Map[]) mServices.values().toArray(new Map[0]);
                for (Map map : values) {
                    Object connection = map.get(connect);
                    if (null != connection) {
                        ReflectUtils.setFieldValue(connection, "mActivityThread", null);
                    }
                }
            }

            Log.i("gamecenter", "start hookForSyncBindService finish, result ");
        } catch (Exception e) {
            Log.e("BinderFetcher", "hookForSyncBindService error", e);
        }
    }

    /**
     * Calls the stub class's static asInterface(IBinder), the usual entry of AIDL-generated stubs;
     * any reflective failure becomes IllegalStateException naming the binder.
     */
    T toProxy(IBinder binder) {
        try {
            if (asInterfaceMethod == null) {
                asInterfaceMethod = stubClass.getMethod("asInterface", new Class[]{IBinder.class});
            }
            T proxy = (T) asInterfaceMethod.invoke(null, new Object[]{binder});
            return proxy;
        } catch (Exception e) {
            throw new IllegalStateException("call asInterface error " + binder, e);
        }
    }
}
