/*
 * Builds, as a JUnit rule, the surroundings each download test needs. before() creates a temporary
 * folder, starts LocalServer on it, points the probe and httpdns system properties at its port,
 * and starts the engine on a Wi-Fi network. after() clears the properties, stops the server and
 * deletes the folder. restart() waits for queued database writes, then drops the engine's
 * singletons and cached state by reflection, so the next getInstance sees only what was saved.
 * Tests drive callbacks through await, which idles the main looper between checks.
 */
package com.download;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import app.service.ServiceLocator;

import com.download.database.DownloadDatabase;
import com.framework.config.ConfigManager;
import com.framework.config.PreferenceCache;
import com.framework.manager.network.NetworkStatusManager;
import com.framework.utils.AppContext;

import framework.cache.db.BaseDatabaseProvider;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubs.server.LocalServer;

/**
 * The engine's surroundings in a test: LocalServer on 127.0.0.1 serving the files made here, the
 * reachability probe pointed at it, a Wi-Fi network, and a wait that runs the main looper.
 */
public class EngineFixture extends ExternalResource {

    /**
     * Holds the task target files at its root and the served files in its served folder.
     */
    public final TemporaryFolder folder = new TemporaryFolder();
    public LocalServer server;
    public File served;

    @Override
    protected void before() throws Throwable {
        folder.create();
        served = folder.newFolder("served");
        server = LocalServer.start(served);
        // The port is whatever follows the last colon of the server url, for example 8080 for a
        // url ending in :8080.
        String port = server.url().substring(server.url().lastIndexOf(':') + 1);
        System.setProperty("download.probe.host", "127.0.0.1");
        System.setProperty("download.probe.port", port);
        System.setProperty("download.httpdns.server", "127.0.0.1:" + port);
        // The Robolectric application is registered before restart() creates the manager.
        AppContext.setApplication(RuntimeEnvironment.getApplication());
        restart();
        // Wi-Fi is the default; tests switch networks with network().
        network(ConnectivityManager.TYPE_WIFI);
    }

    /** A new process as far as the engine goes: its registry, database and settings are made again. */
    public static DownloadManager restart() throws ReflectiveOperationException, InterruptedException {
        // This must run before the instances are cleared, because it reads the current
        // DownloadDatabase instance.
        awaitDatabaseWrites();
        clear(DownloadManager.class, "instance");
        clear(DownloadDatabase.class, "instance");
        // Besides the three singletons, the preference cache, the cached config service and the
        // old manager's network listeners are dropped. Nothing of the previous manager can then
        // answer or react after the restart.
        clear(ConfigManager.class, "instance");
        ((Map<?, ?>) field(PreferenceCache.class, "cache").get(null)).clear();
        ((Map<?, ?>) field(ServiceLocator.class, "services").get(null)).remove(ServiceLocator.CONFIG_SERVICE);
        ((List<?>) field(NetworkStatusManager.class, "listeners").get(null))
                .removeIf(listener -> listener.getClass().getEnclosingClass() == DownloadManager.class);
        // The first getInstance after the clearing builds a new manager, which finds its tasks in
        // the database.
        return DownloadManager.getInstance();
    }

    /** The database writes already queued land, then the database closes, before the process "ends". */
    private static void awaitDatabaseWrites() throws ReflectiveOperationException, InterruptedException {
        Object database = field(DownloadDatabase.class, "instance").get(null);
        // The instance is null on the first start, before any database was opened, and nothing is
        // queued then.
        if (database == null) {
            return;
        }
        Map<?, ?> pools = (Map<?, ?>) field(BaseDatabaseProvider.class, "threadPools").get(database);
        // Each pool gets up to 5 seconds of its own, so several busy pools add up. A pool still
        // busy at its deadline is left as it is.
        for (Object pool : pools == null ? java.util.Collections.emptyList() : pools.values()) {
            ThreadPoolExecutor executor = (ThreadPoolExecutor) pool;
            long end = System.currentTimeMillis() + 5000;
            // A pool counts as idle only when no worker is active and its queue is empty. Checking
            // one alone could miss a task just taken from the queue.
            while ((executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
        }
        SQLiteOpenHelper helper = (SQLiteOpenHelper) field(BaseDatabaseProvider.class, "mOpenHelper").get(database);
        if (helper != null) {
            // Closing the helper lets the next DownloadDatabase open the file afresh.
            helper.close();
        }
    }

    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        // Sets a static field to null; a null target works only for static fields.
        field(type, name).set(null, null);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        // setAccessible lets the fixture reach the engine's private static fields.
        field.setAccessible(true);
        return field;
    }

    @Override
    protected void after() {
        // Clears the three properties that before() set and those that tests set, such as who.url,
        // so no setting leaks into the next test.
        for (String setting : new String[]{"probe.host", "probe.port", "httpdns.server", "who.url", "plugin.url"}) {
            System.clearProperty("download." + setting);
        }
        server.stop();
        folder.delete();
    }

    /** Makes the given network type the active one (-1: none) and tells NetworkStatusManager. */
    public void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type leaves no active network; any other value becomes a connected network of
        // that type.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        // The shadow only changes what ConnectivityManager reports; this call is what tells the
        // engine.
        NetworkStatusManager.onNetworkChanged();
    }

    /** A served file of random bytes. */
    public File serve(String name, int size) throws IOException {
        byte[] data = new byte[size];
        // The seed is the size, so two files of equal size get the same bytes.
        new Random(size).nextBytes(data);
        File file = new File(served, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    public String url(File file) {
        // Served files are reached under LocalServer.FILES_PATH followed by the bare file name.
        return server.url() + LocalServer.FILES_PATH + file.getName();
    }

    /** A task as the app's DownloadUtils.downLoadFile makes one: its own path, md5 and url, one thread. */
    public DownloadTask task(String packageName, File servedFile) throws IOException {
        DownloadTask task = new DownloadTask();
        // The target lies in the temporary folder and is named after the package, so after()
        // removes it.
        task.setFileName(new File(folder.getRoot(), packageName + ".apk").getAbsolutePath());
        task.setDownloadMd5(md5(servedFile));
        task.putExtra("download.concurrent.download.thread", 1);
        task.putExtra("download.task.reset.file.name.if.need", false);
        task.putExtra("download.task.change.host.dns", false);
        task.setPackageName(packageName);
        task.setDownloadUrl(url(servedFile));
        task.setAutoInstall(false);
        task.setPriority(1);
        task.setVisibility(2);
        // The task starts at status -1 before the manager takes it.
        task.setStatus(-1, false);
        return task;
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    public boolean await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // Idling the main looper runs posted callbacks, such as listeners, before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The short sleep gives the engine's worker threads time. The deadline is checked only
            // between rounds, so a slow condition may overrun it slightly.
            Thread.sleep(20);
        }
        return false;
    }

    /** Runs the main looper until the task has the status (and its request is over), or fails. */
    public void awaitStatus(DownloadTask task, int status, long timeoutMillis) throws InterruptedException {
        // Also waiting for a null request keeps the check from passing while a request is still
        // attached to the task.
        if (!await(() -> task.getStatus() == status && task.getRequest() == null, timeoutMillis)) {
            throw new AssertionError("status " + task.getStatus() + ", expected " + status);
        }
    }

    public static String md5(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(java.nio.file.Files.readAllBytes(file.toPath()));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each digest byte becomes two lowercase hex digits, for example 10 becomes 0a, so
                // an MD5 gives 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            // MD5 is a required algorithm on the Java platform. The checked exception is rewrapped
            // to fit the IOException signature.
            throw new IOException(e);
        }
    }
}
