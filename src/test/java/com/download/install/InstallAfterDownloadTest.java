/*
 * Follows auto-install downloads past the finished file. Setup registers an activity that handles
 * apk view intents; the manager downloads the file and starts that activity, and the test takes
 * the started intent. The test then fakes the system install through the shadow package manager,
 * with or without the package-added broadcast, and reads the result from InstallManager's records
 * and the task's status. Other cases remove the installer, serve a bsdiff patch against an
 * installed copy, or serve a ppk zip holding an apk and an obb file.
 */
package com.download.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.download.DownloadChangedKind;
import com.download.DownloadManager;
import com.download.DownloadTask;
import com.download.EngineFixture;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import io.sigpipe.jbsdiff.Diff;

/** A finished download is handed to the system installer, and the install is recorded. */
@RunWith(RobolectricTestRunner.class)
public class InstallAfterDownloadTest {

    @Rule
    public EngineFixture engine = new EngineFixture();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void deviceHasAnInstaller() {
        // Only an activity registered with the shadow package manager can receive the view intent;
        // without it the started activity would not resolve.
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Both the file and content schemes are accepted, so the filter matches however the engine
        // builds the apk uri.
        filter.addDataScheme("file");
        filter.addDataScheme("content");
        try {
            filter.addDataType("application/vnd.android.package-archive");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The mime type is a literal, so this branch only satisfies the checked exception.
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, filter);
    }

    @Test
    public void installsTheDownloadAndRecordsTheInstalledPackage() throws Exception {
        DownloadTask task = installingTask(engine.serve("game.apk", 200000));
        List<DownloadChangedKind> kinds = new CopyOnWriteArrayList<>();
        // A copy-on-write list lets the await condition read the kinds while the listener adds to
        // them.
        DownloadManager.getInstance().addDownloadTaskChangeListener((kind, t) -> kinds.add(kind));

        DownloadManager.getInstance().addDownloadTask(task);

        File apk = new File(task.getFileName());
        // The installer gets a file uri of the downloaded apk itself.
        assertEquals(Uri.fromFile(apk), installIntent().getData());
        // announced after the installer starts and the task is saved
        assertTrue(engine.await(() -> kinds.contains(DownloadChangedKind.Installing), 30000));

        // Registering the package and sending ACTION_PACKAGE_ADDED act as the system install. The
        // engine then must move the task to status 5 and record a success.
        installPackage("com.example.game", apk);
        assertTrue(engine.await(() -> task.getStatus() == 5, 30000));
        // The record is checked with its own timeout, since it may be written after the status
        // change.
        assertTrue(engine.await(() -> lastInstallRecord().type == InstallManager.TYPE_INSTALL_SUCCESS, 5000));
    }

    @Test
    public void anInstallIsCheckedWhenTheUserComesBackFromTheInstaller() throws Exception {
        DownloadTask task = installingTask(engine.serve("game.apk", 200000));
        DownloadManager.getInstance().addDownloadTask(task);
        // The intent's path gives the apk the installer was asked to open.
        File apk = new File(installIntent().getData().getPath());
        // The test waits for a newest record of type -1 before the package appears.
        assertTrue(engine.await(() -> lastInstallRecord().type == -1, 30000));

        // No broadcast is sent, so only checkAllInstalled below can notice the package.
        installSilently("com.example.game", apk);
        // as a resumed activity does after the installer (the callback belongs to the first test's application)
        InstallManager.getInstance().checkAllInstalled();
        assertTrue(engine.await(() -> lastInstallRecord().type == InstallManager.TYPE_INSTALL_SUCCESS, 5000));
    }

    @Test
    public void withoutAnInstallerTheDownloadStillEndsInTheInstallingState() throws Exception {
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart"));
        // With checkActivities on, starting an activity that nothing resolves throws, as on a
        // device with no installer.
        shadowOf(app).checkActivities(true);
        DownloadTask task = installingTask(engine.serve("game.apk", 200000));
        List<DownloadChangedKind> kinds = new CopyOnWriteArrayList<>();
        DownloadManager.getInstance().addDownloadTaskChangeListener((kind, t) -> kinds.add(kind));

        DownloadManager.getInstance().addDownloadTask(task);

        // The Installing change is still announced although the installer could not start.
        assertTrue(engine.await(() -> kinds.contains(DownloadChangedKind.Installing), 30000));
    }

    @Test
    public void aPatchIsMergedWithTheInstalledAppBeforeTheInstall() throws Exception {
        byte[] oldApk = new byte[150000];
        new Random(1).nextBytes(oldApk);
        byte[] newApk = oldApk.clone();
        new Random(2).nextBytes(newApk);
        // The new apk keeps the old first 100000 bytes and has different random bytes after them,
        // so the patch holds a real diff.
        System.arraycopy(oldApk, 0, newApk, 0, 100000);
        File installed = new File(engine.folder.getRoot(), "installed.apk");
        Files.write(installed.toPath(), oldApk);
        // The old apk is installed with sourceDir pointing at it, which gives the engine the base
        // file to merge against.
        installPackage("com.example.game", installed);
        File patch = new File(engine.served, "game.patch");
        try (FileOutputStream out = new FileOutputStream(patch)) {
            // Diff.diff writes a bsdiff patch that turns oldApk into newApk.
            Diff.diff(oldApk, newApk, out);
        }
        DownloadTask task = installingTask(patch);
        task.setIsPatch(true);

        DownloadManager.getInstance().addDownloadTask(task);

        File merged = new File(installIntent().getData().getPath());
        // After the merge, the task's file name points at the merged apk and isPatch is cleared.
        assertEquals(merged.getPath(), task.getFileName());
        assertTrue(Arrays.equals(newApk, Files.readAllBytes(merged.toPath())));
        assertFalse(task.isPatch());
    }

    @Test
    public void aPpkIsUnpackedIntoItsApkAndObbFiles() throws Exception {
        File ppk = new File(engine.served, "game.ppk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ppk))) {
            zip.putNextEntry(new ZipEntry("game.apk"));
            // The entry contents need not be a real apk or obb; only the names and placement are
            // checked.
            zip.write(new byte[]{'P', 'K'});
            zip.putNextEntry(new ZipEntry("main.1.com.example.game.obb"));
            zip.write(new byte[]{'O', 'B', 'B'});
        }
        DownloadTask task = installingTask(ppk);
        // This mime type marks the download as a ppk to be unpacked.
        task.setMimeType("application/ppk");

        DownloadManager.getInstance().addDownloadTask(task);

        File apk = new File(installIntent().getData().getPath());
        // The installer gets the apk entry, named as in the zip.
        assertEquals("game.apk", apk.getName());
        // The obb goes under Android/obb/<package>/ on external storage, keeping its entry name.
        assertTrue(new File(android.os.Environment.getExternalStorageDirectory(),
                "Android/obb/com.example.game/main.1.com.example.game.obb").exists());
    }

    private DownloadTask installingTask(File served) throws Exception {
        DownloadTask task = engine.task("com.example.game", served);
        task.setAutoInstall(true);
        task.setVisibility(1);
        return task;
    }

    /** The intent that the next started activity, the installer, got. */
    private Intent installIntent() throws InterruptedException {
        Intent[] started = new Intent[1];
        // getNextStartedActivity takes each intent off the shadow's list, so a later call returns
        // the next one. The array lets the lambda hand back the intent it found.
        assertTrue(engine.await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, 30000));
        return started[0];
    }

    private static InstallTask lastInstallRecord() {
        List<InstallTask> records = InstallManager.getInstance().getInstallRecords();
        // The newest record is last. An empty list makes get(-1) throw, and await does not catch
        // that.
        return records.get(records.size() - 1);
    }

    /** The system installs the package and tells the apps. */
    private void installPackage(String packageName, File apk) {
        installSilently(packageName, apk);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
    }

    /** The system installs the package without telling the apps. */
    private void installSilently(String packageName, File apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Every fake install gets versionCode 2, with sourceDir set to the given apk path.
        info.versionCode = 2;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
