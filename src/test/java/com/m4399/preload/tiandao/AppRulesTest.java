/*
 * Checks the rules behind MainActivity's flows, on a 1 MiB served package. These cover the
 * phone-number check and the server refusing a second subscription, and the toasts when the vendor
 * SDK cannot reach its package list. They also cover how the download button, progress text and
 * GameHelper reports follow each task status, the storage margin in checkStorageSpace, and what
 * handleDownloadTask and resumeDownload do by status. Several tests start from failedTask, whose
 * task ends failed with no request running; they then set statuses directly and idle the looper to
 * see the screen react.
 */
package com.m4399.preload.tiandao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.download.DownloadManager;
import com.download.DownloadTask;
import com.framework.config.ConfigHelper;
import com.framework.swapper.SwapperManager;
import com.m4399.preload.shwx.R;
import com.m4399.preload.tiandao.utils.PhoneNumKt;
import com.tencent.tgpa.vendorpd.GameHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import stubs.server.LocalServer;

/** The rules the app's jobs rest on: phone numbers, the download button, storage, task handling, reports. */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Rebuilt in setUp for every test; its constructor resets the engine, the config keys and the
     * reports.
     */
    private AppHost host;
    /**
     * Set by launch, open or failedTask; submit reads its views.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // 1048576 bytes, one MiB.
        host = new AppHost(folder.newFolder("served"), 1048576);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void subscriptionTakesElevenDigitsFromOneAndShowsTheServersRefusal() throws Exception {
        // The rejected inputs are a wrong first digit, ten digits, twelve digits, spaces and a
        // country prefix.
        assertTrue(PhoneNumKt.isPhoneNum("13800138000"));
        for (String wrong : new String[]{"23800138000", "1380013800", "138001380001", "138 0013 800", "+8613800138000"}) {
            assertFalse(wrong, PhoneNumKt.isPhoneNum(wrong));
        }
        activity = host.launch();
        activity.findViewById(R.id.allert_title_open_layout).performClick();
        // Ten digits fail the local check with a toast, before anything reaches the server.
        submit("1380013800");
        assertEquals("请输入正确手机号", ShadowToast.getTextOfLatestToast());

        // Posting straight to the subscribe path registers the number first, so the app's submit
        // meets a server that already has it.
        post(host.server.url() + LocalServer.SUBSCRIBE_PATH, "phone=13800138000&game=shanhai");
        submit("13800138000");
        // The server's refusal message is toasted as sent, the count stays at one, and
        // IS_SUBSCRIBE_GAME stays false.
        assertTrue(AppHost.await(() -> LocalServer.MESSAGE_ALREADY_SUBSCRIBED.equals(ShadowToast.getTextOfLatestToast()), 30000));
        assertEquals(1, host.server.subscriptions().size());
        assertFalse((Boolean) ConfigHelper.getValue(PreloadConfigKey.IS_SUBSCRIBE_GAME));
    }

    @Test
    public void packageListErrorsAreToastedAndNothingDownloads() throws Exception {
        // The app's hosts stay on the local server; the vendor SDK loses it
        SwapperManager.getInstance().getServerHostManager();
        // With the property removed, the vendor SDK has no package-list server, so opening the
        // screen toasts a request failure with code 1.
        System.clearProperty(GameHelper.SERVER_PROPERTY);
        activity = host.open();
        assertTrue(AppHost.await(() -> "请求失败(1)".equals(ShadowToast.getTextOfLatestToast()), 30000));

        // Points the SDK at port 1 on this machine; the tap must toast both the
        // unsupported-package message and 网络无法访问.
        System.setProperty(GameHelper.SERVER_PROPERTY, "http://127.0.0.1:1");
        AppHost.userPause(activity);
        activity.findViewById(R.id.download_progress_bar_layout).performClick();
        assertTrue(AppHost.await(() -> "资源包暂不支持下载".equals(ShadowToast.getTextOfLatestToast()), 30000));
        assertTrue(ShadowToast.showedToast("网络无法访问"));
        // Without package info the name has no size suffix and DOWN_LOAD_MD5 stays empty, so no
        // task exists.
        assertEquals("示例游戏", ((TextView) activity.findViewById(R.id.game_name)).getText().toString());
        assertEquals("", ConfigHelper.getValue(PreloadConfigKey.DOWN_LOAD_MD5));
    }

    @Test
    public void downloadButtonFollowsTheTaskStatusAndReportsFailures() throws Exception {
        // failedTask leaves one report with code 102 from the first failure, and the button shows
        // 失败重试.
        DownloadTask task = failedTask();
        TextView button = activity.findViewById(R.id.start_download);
        assertEquals("失败重试", button.getText().toString());
        assertEquals("102", GameHelper.getReportedInfo().get(0).get("error_code"));
        // Each row gives a status, its expected label, and either gone or an error code. For gone,
        // the label is on the progress bar, the button is hidden and no report is made. Otherwise
        // the button is visible with the label and one failure report (status 1) carries that
        // code; for example, status 9 shows 空间不足 with 104.
        String[][] table = {{"1", "等待中", "gone"}, {"3", "继续", "gone"}, {"8", "失败重试", "102"},
                {"9", "空间不足", "104"}, {"12", "等待网络", "gone"}, {"7", "失败重试", "102"}};
        for (String[] row : table) {
            // Cleared on every row, so size 0 and index 0 refer only to this status change.
            GameHelper.getReportedInfo().clear();
            task.setStatus(Integer.parseInt(row[0]));
            // Runs the pending main-looper work, so the screen reflects the new status before the
            // checks.
            AppHost.idle();
            if (row[2].equals("gone")) {
                assertEquals(row[0], row[1], AppHost.progressText(activity));
                assertEquals(row[0], View.GONE, button.getVisibility());
                assertEquals(row[0], 0, GameHelper.getReportedInfo().size());
            } else {
                assertEquals(row[0], row[1], button.getText().toString());
                assertEquals(row[0], View.VISIBLE, button.getVisibility());
                assertEquals(row[0], row[2], GameHelper.getReportedInfo().get(0).get("error_code"));
                assertEquals(row[0], "1", GameHelper.getReportedInfo().get(0).get("status"));
            }
        }
        // Status 0 hides the button again.
        task.setStatus(0);
        AppHost.idle();
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void storageCheckNeedsTenKilobytesMoreThanAsked() throws Exception {
        activity = host.launch();
        // This directory does not exist yet; checkStorageSpace must create it.
        File dir = new File(folder.getRoot(), "volume/new");
        // Ten blocks, all free; at ShadowStatFs's 4096-byte blocks that is 40960 bytes.
        ShadowStatFs.registerStats(dir, 10, 10, 10);
        long free = 10 * 4096L;
        // Asking 40960 − 10240 − 1 = 30719 passes, since 30719 + 10240 = 40959. Asking 30720
        // reaches exactly 40960 and fails, so the request plus 10 KiB must stay strictly below the
        // free space.
        assertTrue(activity.checkStorageSpace(new File(dir, "a.pak").getPath(), free - 10 * 1024 - 1));
        assertTrue(dir.isDirectory());
        assertFalse(activity.checkStorageSpace(new File(dir, "a.pak").getPath(), free - 10 * 1024));
        // The toast is posted, not shown at once, so the looper runs before it is read.
        AppHost.idle();
        assertEquals("手机存储空间不足", ShadowToast.getTextOfLatestToast());
        try {
            // An empty path has no parent directory, and the test expects NullPointerException.
            activity.checkStorageSpace("", 1);
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void tapOnATaskActsByItsStatus() throws Exception {
        DownloadTask task = failedTask();
        task.setStatus(1, false);
        // Status 1: the handler returns false and leaves the status unchanged.
        assertFalse(activity.handleDownloadTask(activity, task));
        assertEquals(1, task.getStatus());

        task.setStatus(3, false);
        // The parent directory gets 10 blocks with 1 free, 4096 bytes, below the 1 MiB package, so
        // resuming the paused task is refused and status 3 stays.
        ShadowStatFs.registerStats(new File(task.getFileName()).getParentFile(), 10, 1, 1);
        assertFalse(activity.handleDownloadTask(activity, task));
        assertEquals(3, task.getStatus());

        task.setStatus(6, false);
        // Status 6: the handler returns true and the task is removed, so the lookup by package
        // name finds nothing.
        assertTrue(activity.handleDownloadTask(activity, task));
        assertEquals(null, DownloadManager.getInstance().getDownloadInfo(task.getPackageName()));
    }

    @Test
    public void resumeResetsTheFailCountAndDropsABrokenFile() throws Exception {
        DownloadTask task = failedTask();
        task.putExtra("extra.download.fail.count", 1);
        // A fail count of 1 is left as is. The restart fails again because the served file is
        // gone, so the test waits for status 7 with no request.
        activity.resumeDownload(task);
        assertEquals(1, (int) task.getExtra("extra.download.fail.count"));
        assertTrue(AppHost.await(() -> task.getStatus() == 7 && task.getRequest() == null, 30000));

        task.putExtra("extra.download.fail.count", 2);
        activity.resumeDownload(task);
        // A count of 2 is reset to 0 on resume.
        assertEquals(0, (int) task.getExtra("extra.download.fail.count"));
        assertTrue(AppHost.await(() -> task.getStatus() == 7 && task.getRequest() == null, 30000));

        task.setStatus(0, false);
        task.putExtra("extra.download.fail.count", 2);
        activity.resumeDownload(task);
        // From status 0 the count is reset as well.
        assertEquals(0, (int) task.getExtra("extra.download.fail.count"));

        task.setStatus(8, false);
        java.nio.file.Files.write(new File(task.getFileName()).toPath(), new byte[]{1});
        // Resuming from status 8 deletes the partial file that was written just before.
        activity.resumeDownload(task);
        assertFalse(new File(task.getFileName()).exists());
    }

    /** The app's task after a tap when the server has lost the package: failed (7), nothing runs. */
    private DownloadTask failedTask() throws Exception {
        activity = host.launch();
        // With the served file deleted, the task the tap creates cannot get the package.
        assertTrue(host.packageFile.delete());
        activity.findViewById(R.id.download_progress_bar_layout).performClick();
        assertTrue(AppHost.await(() -> shadowOf(activity).getLastRequestedPermission() != null, 30000));
        host.allowStorage(true);
        // The failure must come within 10 s: status 7 and no request left running.
        assertTrue(AppHost.await(() -> host.task() != null && host.task().getStatus() == 7
                && host.task().getRequest() == null, 10000));
        return host.task();
    }

    private void submit(String phone) {
        ((EditText) activity.findViewById(R.id.et_phoneNum)).setText(phone);
        activity.findViewById(R.id.tv_submitBtn).performClick();
        // Runs the looper so a toast from the local check is already readable when submit returns.
        AppHost.idle();
    }


    private static void post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        // Reading and closing the response makes the server finish the request before the test
        // goes on.
        connection.getInputStream().close();
    }
}
