package com.m4399.preload.tiandao;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.download.DownloadManager;
import com.download.DownloadTask;
import com.download.EngineFixture;
import com.framework.config.ConfigHelper;
import com.m4399.preload.shwx.R;
import com.tencent.tgpa.vendorpd.GameHelper;

import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.Job;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.function.BooleanSupplier;

import stubs.server.LocalServer;

/**
 * The host's part of the program's start (README), shared by the start and the app's tests: the
 * local stand-in server serving a package file for the game, the setting that points the app at it,
 * a device on Wi-Fi, MainActivity launched as the launcher does, and the main looper run while the
 * work goes on. Robolectric has already made the real Application from the manifest.
 */
public final class AppHost {

    public static final String GAME = "com.tencent.tmgp.djsy";

    public final LocalServer server;
    public final File packageFile;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    public AppHost(File filesDir, int packageSize) throws Exception {
        packageFile = new File(filesDir, GAME + ".pak");
        byte[] data = new byte[packageSize];
        // Seeded with the size, so the same size gives the same bytes in every run and md5 checks
        // repeat.
        new Random(packageSize).nextBytes(data);
        try (FileOutputStream out = new FileOutputStream(packageFile)) {
            out.write(data);
        }
        // The server serves filesDir, which holds the package file written above.
        server = LocalServer.start(filesDir);
        // The app takes its server address from this property.
        System.setProperty(GameHelper.SERVER_PROPERTY, server.url());
        // The download engine's reachability probe: this machine instead of its fixed host
        System.setProperty("download.probe.host", "127.0.0.1");
        System.setProperty("download.probe.port", server.url().substring(server.url().lastIndexOf(':') + 1));
        // One JVM runs the tests one after another: the engine, config and reports start afresh
        EngineFixture.restart();
        // Every key goes back to its default, so a md5 or flag saved by an earlier test is not
        // seen.
        for (PreloadConfigKey key : PreloadConfigKey.values()) {
            ConfigHelper.setValue(key, key.getDefaultValue());
        }
        GameHelper.getReportedInfo().clear();
        // 1 << 20 = 1048576 blocks in all, half of them (1 << 19) free and available, for the
        // external files directory.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 1 << 20, 1 << 19, 1 << 19);
        // setNetwork rather than network(): no broadcast is sent before the app has started.
        setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    /** Launches MainActivity as the launcher does and runs the main looper until the screen is filled. */
    public MainActivity launch() throws Exception {
        open();
        // The name gains its size suffix, as in "(24M)", once the server's data is shown.
        await(() -> ((TextView) activity.findViewById(R.id.game_name)).getText().toString().endsWith(")"), 30000);
        // Taps made before the start-up job ends would be ignored.
        userPause(activity);
        return activity;
    }

    /** Launches MainActivity as the launcher does. */
    public MainActivity open() {
        Context app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        activity = controller.get();
        return activity;
    }

    /** Makes the given network type the active one and sends CONNECTIVITY_CHANGE, as the system does. */
    public void network(int type) {
        setNetwork(type);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the main looper so receivers have handled the broadcast before this returns.
        idle();
    }

    /** -1: no network */
    private static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the device shows no connection.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Grants the storage permissions and answers the pending request, as the system does when the user allows. */
    public void allowStorage(boolean allow) {
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        // Empty arrays whether allowing or not, so the grant above is the only thing that differs.
        activity.onRequestPermissionsResult(100, new String[0], new int[0]);
    }

    /** The task the app downloads the package with, once there is one. */
    public DownloadTask task() {
        // Looked up by the md5 kept in config. null when there is no task for it.
        return DownloadManager.getInstance().getDownloadInfo((String) ConfigHelper.getValue(PreloadConfigKey.DOWN_LOAD_MD5));
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // The condition is checked after each idle. The 20 ms sleep lets other threads progress
        // between checks.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * A user's next tap comes after the last one's work has ended: MainActivity ignores taps on the
     * download bar while the start-up fetch or an earlier tap's work still runs (the job that its
     * onCreate shares with the bar's listener).
     */
    public static void userPause(MainActivity activity) throws Exception {
        Object listener = shadowOf((View) activity.findViewById(R.id.download_progress_bar_layout)).getOnClickListener();
        // The listener holds the job it shares with onCreate in a Ref.ObjectRef field named
        // "$job", read here by reflection.
        Field shared = listener.getClass().getDeclaredField("$job");
        shared.setAccessible(true);
        Ref.ObjectRef<?> job = (Ref.ObjectRef<?>) shared.get(listener);
        // null means no work has started yet. Otherwise the wait lasts until that job has
        // completed.
        await(() -> job.element == null || ((Job) job.element).isCompleted(), 30000);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text the progress bar draws over itself (TextProgressBar keeps it to itself). */
    public static String progressText(MainActivity activity) {
        try {
            // The field is private to TextProgressBar, so it is read by reflection.
            Field field = TextProgressBar.class.getDeclaredField("progressText");
            field.setAccessible(true);
            return (String) field.get(activity.mProgressBar);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether the background and the game icon show images (the server's, loaded by Glide). */
    public static boolean imagesShown(MainActivity activity) {
        // True only when both views show a bitmap.
        return ((ImageView) activity.findViewById(R.id.bg_cover)).getDrawable() instanceof BitmapDrawable
                && ((ImageView) activity.findViewById(R.id.game_icon)).getDrawable() instanceof BitmapDrawable;
    }

    public void stop() {
        server.stop();
        // Clears the three properties set in the constructor, so the next test starts without
        // them.
        for (String setting : new String[]{GameHelper.SERVER_PROPERTY, "download.probe.host", "download.probe.port"}) {
            System.clearProperty(setting);
        }
    }
}
