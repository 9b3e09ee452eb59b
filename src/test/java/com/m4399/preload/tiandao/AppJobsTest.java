/*
 * Drives MainActivity end to end through AppHost. Each test gets a fresh local server serving a
 * generated package, launches the screen as the launcher would, then taps views, answers
 * permission requests or switches the network. AppHost.await runs the main looper until the
 * screen, the download task, the server's traces and subscriptions or GameHelper's reports reach
 * the expected state. A tap that follows earlier work goes through AppHost.userPause, because the
 * screen ignores download-bar taps while a previous job still runs. The download helper holds the
 * shared tap, allow and wait sequence.
 */
package com.m4399.preload.tiandao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.download.DownloadManager;
import com.download.DownloadTask;
import com.download.EngineFixture;
import com.framework.config.ConfigHelper;
import com.framework.swapper.SwapperManager;
import com.m4399.preload.shwx.R;
import com.m4399.preload.tiandao.config.ApiServerHostManager;
import com.m4399.preload.tiandao.receiver.GameCenterReceiver;
import com.tencent.tgpa.vendorpd.GameHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The app's jobs, each from the program's start as the user or the system acts. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /**
     * Gives each test its own directory, deleted afterwards, from which the local server serves
     * the package.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Rebuilt for every test, because AppHost's constructor also resets the download engine, the
     * config keys and the reports that all tests in the JVM share.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // 24 × 1048576 + 4321 = 25170145 bytes, filled from a Random seeded with the size, so the
        // content is the same on every run. The name label and the mobile-data dialog are expected
        // to show this as 24M.
        host = new AppHost(folder.newFolder("served"), 24 * 1048576 + 4321);
    }

    @After
    public void tearDown() {
        // Stops the server and clears the system properties that point the vendor SDK and the
        // download probe at it.
        host.stop();
    }

    @Test
    public void a1StartupWiresTheApplication() throws Exception {
        // launch() returns only once the game name ends with ")", that is, after the package info
        // has arrived, so start-up wiring is complete by then.
        host.launch();
        Application app = (Application) RuntimeEnvironment.getApplication();
        assertTrue(SwapperManager.getInstance().getServerHostManager() instanceof ApiServerHostManager);
        // The API host for key 1 must be the local server's URL, the same one AppHost published
        // through GameHelper.SERVER_PROPERTY.
        assertEquals(host.server.url(), SwapperManager.getInstance().getServerHostManager().getApiServerHost(1));
        // The JVM-wide default crash handler must come from the bugly package, which the app
        // installs at start.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith("com.tencent.bugly"));
        boolean receiver = false;
        // The |= keeps the flag true once any registered receiver is a GameCenterReceiver that
        // listens for CONNECTIVITY_ACTION, whatever order the receivers were registered in.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            receiver |= wrapper.broadcastReceiver instanceof GameCenterReceiver
                    && wrapper.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }
        assertTrue(receiver);
    }

    @Test
    public void a2HomeScreenShowsTheServersData() throws Exception {
        MainActivity activity = host.launch();
        // The label joins the game name with the package size: 25170145 bytes shows as (24M).
        assertEquals("示例游戏(24M)", text(activity, R.id.game_name));
        assertTrue(text(activity, R.id.game_desc).startsWith("示例游戏：资源包可提前下载"));
        assertTrue(text(activity, R.id.down_instruction).startsWith("下载说明"));
        assertEquals("开启上线通知", text(activity, R.id.allert_title));
        assertEquals("预下载", text(activity, R.id.start_download));
        // Child 1 of the guide container holds the detail entry; child 0 is the one a9 taps.
        TextView guide = (TextView) ((ViewGroup) activity.findViewById(R.id.guide_container)).getChildAt(1);
        assertEquals("游戏详情", guide.getText().toString());
        // The images arrive asynchronously, so the test waits until both views hold a
        // BitmapDrawable instead of checking once.
        assertTrue(AppHost.await(() -> AppHost.imagesShown(activity), 30000));
        // Launching sends exactly one trace, a startup action for the game shanhai, before any
        // tap.
        assertTrue(AppHost.await(() -> host.server.traces().size() == 1, 30000));
        assertEquals("startup", host.server.traces().get(0).get("action"));
        assertEquals("shanhai", host.server.traces().get(0).get("game"));
    }

    @Test
    public void a3PackageInfoReplacesAnOldPackagesTask() throws Exception {
        // Runs the first package to its finished state, then tears the activity down so the next
        // launch starts a new screen.
        DownloadTask old = download(host.launch());
        host.controller.pause().stop().destroy();
        // Overwriting the served file with three bytes changes the package's content, its md5 and
        // its size as the server reports them.
        Files.write(host.packageFile.toPath(), new byte[]{1, 2, 3});

        MainActivity activity = host.launch();
        // On relaunch the app must drop the old task. The test waits until that task's status
        // leaves 4 and its file is gone, then checks that the manager no longer knows its md5.
        assertTrue(AppHost.await(() -> old.getStatus() != 4 && !new File(old.getFileName()).exists(), 30000));
        assertEquals(null, DownloadManager.getInstance().getDownloadInfo(old.getDownloadMd5()));
        // A size under a megabyte is shown in bytes: 3 bytes reads (3B).
        assertEquals("示例游戏(3B)", text(activity, R.id.game_name));
    }

    @Test
    public void a4TapDownloadsThePackage() throws Exception {
        // Written before launch, so the app finds a .udid file holding udid-1 when it starts.
        Files.write(new File(Environment.getExternalStorageDirectory(), ".udid").toPath(), "udid-1".getBytes());
        MainActivity activity = host.launch();
        DownloadTask task = download(activity);

        // The downloaded file must match the served package byte for byte, compared by md5.
        assertEquals(EngineFixture.md5(host.packageFile), EngineFixture.md5(new File(task.getFileName())));
        // The progress text must be a percentage with one decimal, then a space and a
        // parenthesised part; the message shows the actual text if this fails.
        assertTrue(AppHost.progressText(activity), AppHost.progressText(activity).matches("\\d+\\.\\d% \\(.*\\)"));
        // downLoadFile sends "startup" again for a new task
        assertTrue(AppHost.await(() -> actions().equals("[startup, downloadClick, startup, downloadSuccess]"), 30000));
        // The first report is the success: status 0 and error_code 0. Its download_path and
        // file_name, joined with "/", must give the task's file path.
        Map<String, String> report = GameHelper.getReportedInfo().get(0);
        assertEquals("0", report.get("status"));
        assertEquals("0", report.get("error_code"));
        assertEquals(task.getFileName(), report.get("download_path") + "/" + report.get("file_name"));
        // A finished download opens the notice dialog. It also sets IS_SHOW_DOWNLOAD_DIALOG and
        // shows the subscription layout.
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals("下载须知", ((TextView) notice.findViewById(R.id.tv_dialog_title)).getText().toString());
        assertTrue((Boolean) ConfigHelper.getValue(PreloadConfigKey.IS_SHOW_DOWNLOAD_DIALOG));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.game_allert_layout).getVisibility());
    }

    @Test
    public void a5TapsPauseAndResume() throws Exception {
        MainActivity activity = host.launch();
        // The same bar view takes all three taps: start, pause and resume.
        View bar = activity.findViewById(R.id.download_progress_bar_layout);
        // The first tap only asks for storage permission; the task appears once allowStorage(true)
        // answers the request.
        bar.performClick();
        assertTrue(AppHost.await(() -> shadowOf(activity).getLastRequestedPermission() != null, 30000));
        host.allowStorage(true);
        // The test waits for a task with status 0 before the second tap.
        assertTrue(AppHost.await(() -> host.task() != null && host.task().getStatus() == 0, 30000));
        // Without this wait the second tap would be ignored while the first tap's job still runs.
        AppHost.userPause(activity);
        bar.performClick();
        // The second tap gives status 3 and the text 继续 on the bar, while start_download is
        // hidden.
        assertTrue(AppHost.await(() -> host.task().getStatus() == 3 && "继续".equals(AppHost.progressText(activity)), 30000));
        assertEquals(View.GONE, activity.findViewById(R.id.start_download).getVisibility());

        AppHost.userPause(activity);
        // The third tap must run the download through to status 4 and the finished label on
        // start_download.
        bar.performClick();
        assertTrue(AppHost.await(() -> host.task().getStatus() == 4 && "已下载".equals(text(activity, R.id.start_download)), 30000));
    }

    @Test
    public void a6MobileNetworkAsksFirst() throws Exception {
        // Set before launch, so the app sees a mobile connection from its first check. network()
        // also broadcasts CONNECTIVITY_ACTION and idles the looper.
        host.network(ConnectivityManager.TYPE_MOBILE);
        MainActivity activity = host.launch();
        activity.findViewById(R.id.download_progress_bar_layout).performClick();
        // On mobile the tap first shows a confirmation dialog, before any permission request.
        assertTrue(AppHost.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 30000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog title gives the package size in megabytes, the same 24M the name label shows.
        assertEquals("正在使用手机流量，下载将使用24M流量", ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
        AppHost.userPause(activity);
        // The right-hand button confirms; the flow then goes on to the permission request, as it
        // does on Wi-Fi.
        dialog.findViewById(R.id.btn_dialog_horizontal_right).performClick();
        assertTrue(AppHost.await(() -> shadowOf(activity).getLastRequestedPermission() != null, 30000));
        host.allowStorage(true);
        assertTrue(AppHost.await(() -> host.task() != null && host.task().getStatus() == 4, 30000));
        // A download confirmed on mobile data is not limited to Wi-Fi; a11 shows a Wi-Fi-only task
        // being paused on mobile.
        assertFalse(host.task().isOnlyWifi());
    }

    @Test
    public void a7DeletedPackageIsReportedAndDownloadedAgain() throws Exception {
        MainActivity activity = host.launch();
        // delete() must succeed, so the finished task's file is really gone before the tap.
        DownloadTask first = download(activity);
        assertTrue(new File(first.getFileName()).delete());

        // This time the tap is on start_download, which shows the finished label, not on the
        // progress bar.
        activity.findViewById(R.id.start_download).performClick();
        // The != checks that a different task object has replaced first, and that this new task
        // finishes.
        assertTrue(AppHost.await(() -> host.task() != first && host.task() != null && host.task().getStatus() == 4
                && "已下载".equals(text(activity, R.id.start_download)), 20000));
        // A deleted package is reported by a toast and by a second report with error_code 101,
        // after first's success report at index 0; the old task ends with status 6.
        assertEquals(activity.getString(R.string.resource_del_tip), ShadowToast.getTextOfLatestToast());
        assertEquals("101", GameHelper.getReportedInfo().get(1).get("error_code"));
        assertEquals(6, first.getStatus());
        // The replacement task's file must exist on disk.
        assertTrue(new File(host.task().getFileName()).exists());
    }

    @Test
    public void a8PhoneNumberSubscribes() throws Exception {
        MainActivity activity = host.launch();
        // Tapping the subscription entry opens the phone form.
        activity.findViewById(R.id.allert_title_open_layout).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.game_allert_layout).getVisibility());
        ((EditText) activity.findViewById(R.id.et_phoneNum)).setText("13800138000");
        activity.findViewById(R.id.tv_submitBtn).performClick();

        // The toast comes only after the server answers. The server must then hold exactly one
        // subscription, with this phone number and game shanhai.
        assertTrue(AppHost.await(() -> "已开启游戏上线提醒".equals(ShadowToast.getTextOfLatestToast()), 30000));
        assertEquals(1, host.server.subscriptions().size());
        assertEquals("13800138000", host.server.subscriptions().get(0).get("phone"));
        assertEquals("shanhai", host.server.subscriptions().get(0).get("game"));
        // A successful subscription sets the config flag, switches the entry's label and hides the
        // form again.
        assertTrue((Boolean) ConfigHelper.getValue(PreloadConfigKey.IS_SUBSCRIBE_GAME));
        assertEquals("已开启上线通知", text(activity, R.id.allert_title_open));
        assertEquals(View.GONE, activity.findViewById(R.id.game_allert_layout).getVisibility());
    }

    @Test
    public void a9GuideEntriesOpenTheGameBoxOrABrowser() throws Exception {
        MainActivity activity = host.launch();
        ViewGroup guides = activity.findViewById(R.id.guide_container);
        // With no game box installed, the guide entry opens a chooser that wraps an intent for the
        // server's /web/guide-1.html.
        guides.getChildAt(0).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent browser = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(host.server.url() + "/web/guide-1.html", browser.getDataString());

        // Installing a package under the game box's name turns the same entry into a router intent
        // carrying routerUrl, id 123 and tab guide.
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        shadowOf(activity.getPackageManager()).installPackage(box);
        guides.getChildAt(0).performClick();
        Intent router = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.m4399.gamecenter.action.ROUTER", router.getAction());
        assertEquals("gamedetail/activity", router.getStringExtra("routerUrl"));
        assertEquals(123, router.getIntExtra("id", 0));
        assertEquals("guide", router.getStringExtra("tab"));

        // The detail button starts an intent that carries game id 123 under intent.extra.game.id.
        activity.findViewById(R.id.open_gamedetail).performClick();
        assertEquals(123, shadowOf(activity).getNextStartedActivity().getIntExtra("intent.extra.game.id", 0));
    }

    @Test
    public void a10RefusedStorageIsReported() throws Exception {
        MainActivity activity = host.launch();
        // Taken before the tap, so the report_time must be at or after this moment.
        long before = System.currentTimeMillis();
        activity.findViewById(R.id.download_progress_bar_layout).performClick();
        assertTrue(AppHost.await(() -> shadowOf(activity).getLastRequestedPermission() != null, 30000));
        // Refusing grants nothing but still answers the pending request with code 100, so the app
        // learns of the refusal.
        host.allowStorage(false);

        // Exactly one report is expected: a failure with status 1 and error_code 106. It carries
        // the package's name and md5, the channel, and the external files directory joined with
        // the game's package name.
        assertTrue(AppHost.await(() -> GameHelper.getReportedInfo().size() == 1, 30000));
        Map<String, String> report = GameHelper.getReportedInfo().get(0);
        assertEquals("1", report.get("status"));
        assertEquals("106", report.get("error_code"));
        assertTrue(Long.parseLong(report.get("report_time")) >= before);
        assertEquals(AppHost.GAME, report.get("game_name"));
        assertEquals("gamebox", report.get("channel"));
        assertEquals(host.packageFile.getName(), report.get("file_name"));
        assertEquals(EngineFixture.md5(host.packageFile), report.get("file_md5"));
        assertEquals(new File(activity.getExternalFilesDir(null), AppHost.GAME).getPath(), report.get("download_path"));
        // A refusal leaves no task.
        assertEquals(null, host.task());
    }

    @Test
    public void a11ConnectivityChangesReachTheDownload() throws Exception {
        // -1 clears the active network before launch.
        host.network(-1);
        MainActivity activity = host.launch();
        activity.findViewById(R.id.download_progress_bar_layout).performClick();
        assertTrue(AppHost.await(() -> shadowOf(activity).getLastRequestedPermission() != null, 30000));
        host.allowStorage(true);
        // With no network the new task waits at status 12, and the bar shows 等待网络.
        assertTrue(AppHost.await(() -> host.task() != null && host.task().getStatus() == 12
                && "等待网络".equals(AppHost.progressText(activity)), 20000));

        // The waiting task goes on as the network comes back, and being Wi-Fi-only it is paused on mobile
        host.network(ConnectivityManager.TYPE_MOBILE);
        // The task pauses at status 3. The dialog title gives a megabyte figure that may carry
        // decimals, as the [0-9.]+ allows.
        assertTrue(AppHost.await(() -> host.task().getStatus() == 3 && "继续".equals(AppHost.progressText(activity)), 30000));
        String title = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_title)).getText().toString();
        assertTrue(title, title.matches("正在使用手机流量，下载将使用[0-9.]+M流量"));
    }

    /** Taps the progress bar, allows storage, and runs the download until the screen shows its end. */
    private DownloadTask download(MainActivity activity) throws Exception {
        activity.findViewById(R.id.download_progress_bar_layout).performClick();
        assertTrue(AppHost.await(() -> shadowOf(activity).getLastRequestedPermission() != null, 30000));
        host.allowStorage(true);
        // The 20 s limit covers the whole download, from the first task until the finished label.
        assertTrue(AppHost.await(() -> host.task() != null && host.task().getStatus() == 4
                && "已下载".equals(text(activity, R.id.start_download)), 20000));
        return host.task();
    }

    /**
     * Collects the trace actions in the order the server holds them and returns List.toString,
     * such as "[startup, downloadClick]", so a whole sequence is compared as one string.
     */
    private String actions() {
        List<String> actions = new ArrayList<>();
        for (Map<String, String> trace : host.server.traces()) {
            actions.add(trace.get("action"));
        }
        return actions.toString();
    }


    /**
     * Reads a view's text; it throws ClassCastException if the id is not a TextView.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
