/*
 * Downloads a PPK game, made of one main package plus OBB files, as one request split into
 * sub-tasks. buildDownloadTasks builds a JSON task list, or reuses the one saved in the task
 * extras. The list has one single-thread entry for the main package and planner-sized entries for
 * each OBB, whose files are created on external storage through createObbFile and createObbDir.
 * Unfinished sub-tasks run on a bounded pool sized to the task count. When processing ends,
 * onPostProcessResponse compares byte totals, checks MD5s of the main file and each OBB through
 * checkFileValid, and then removes other files from the OBB folder.
 */
package com.download.okhttp.request;

import android.os.Environment;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.download.DownloadDbUtils;
import com.download.DownloadTask;
import com.download.PPKModel;
import com.download.exception.ObbNotMountedException;
import com.download.log.DownloadLogger;
import com.download.okhttp.DownloadFileHelper;
import com.download.okhttp.DownloadTaskFactory;
import com.download.okhttp.ThreadPlanner;
import com.download.okhttp.kidnaps.KidnapHelper;
import com.download.patch.DownloadUtils;
import com.framework.helpers.ShellUtils;
import com.framework.manager.threadpool.BoundedThreadPool;
import com.framework.swapper.SwapperManager;
import com.framework.swapper.interfaces.IStatEvent;
import com.framework.utils.FileUtils;
import com.framework.utils.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import okhttp3.Response;

import org.json.JSONArray;

/**
 * <p/>
 * OBB游戏的head request 走这里
 */

public class ObbDownloadRequest extends HeadRequest {

    public ObbDownloadRequest(DownloadTask downloadModel) {
        super(downloadModel);
    }

    private String guessFileNameFromUrl(String url) {
        return URLUtil.guessFileName(url, null, null);
    }

    @Override
    protected int buildDownloadTasks() throws IOException {
        mCurrentSize = mDownloadModel.getCurrentBytes();

        mJsonTasks = (JSONArray) mDownloadModel.getExtra("download.tasks.key");

        // A saved list, as on a resumed download, is reused as it is, so OBB files are not created
        // again. Only a missing or empty list builds new entries, and that list is saved back to
        // the extras at the end of this block.
        if (null == mJsonTasks || 0 == mJsonTasks.length()) {
            //只有主包类型,或这是第一次下载,数据库中取不到
            mJsonTasks = DownloadTaskFactory.createJsonTaskInfo(
                    mDownloadModel.getDownloadUrl(),
                    1, //默认主包只有一个线程.
                    mHeadResponse.getTotal(),
                    mDownloadModel.getFileName(),
                    0, mDownloadModel.getDownloadMd5());

            PPKModel ppkModel = mDownloadModel.getPPKModel();

            // Each OBB gets a thread count from ThreadPlanner based on its size, and its file is
            // created at that size. Its path is stored on the model so checkFileValid can hash it
            // later. Its entries are appended after the main-package entry and pass 1 where the
            // main entry passes 0; deleteStaleObbFiles later filters on that task type.
            for (PPKModel.ObbModel obbModel : ppkModel.getObbs()) {
                int threadCount = ThreadPlanner.planThreadForRequest(obbModel.getDownloadSize());

                String obbFilePath = createObbFile(guessFileNameFromUrl(obbModel.getDownloadUrl()), obbModel.getDownloadSize());
                obbModel.setFilePath(obbFilePath);
                JSONArray obbTasks = DownloadTaskFactory.createJsonTaskInfo(
                        obbModel.getDownloadUrl(),
                        threadCount,
                        obbModel.getDownloadSize(),
                        obbFilePath,
                        1, obbModel.getDownloadMd5());
                for (int i = 0; i < obbTasks.length(); i++) {
                    mJsonTasks.put(JsonUtils.getJSONObject(i, obbTasks));
                }
            }
            mDownloadModel.putExtra("download.tasks.key", mJsonTasks, true);
        }

        mDownloadTasks = DownloadTaskFactory.createDownloadTask(this, mJsonTasks);
        reviseCurrentByte();


        // One pool thread per sub-task, and the OkHttp per-host limit is twice that. For example,
        // 1 main plus 3 OBB sub-tasks gives a pool of 4 and a limit of 8 requests per host.
        int count = mDownloadTasks.size();
        mOkHttpClient.dispatcher().setMaxRequestsPerHost(count * 2);
        mDownloadService = new BoundedThreadPool(count, count, 60000L, 1000) {
        };
        int actualCount = 0;
        // A sub-task is skipped when position minus start offset already equals its total; for
        // example, start 0, position 1000 and total 1000 counts as done. Only submitted tasks are
        // counted, so a resume with everything finished returns 0.
        for (com.download.okhttp.request.DownloadTask task : getDownloadTasks()) {
            long length = task.getPosition() - task.getStartOffset();
            if (length != task.getTotal()) {
                mDownloadService.submit(task);
                DownloadLogger.writeLog("submit task {} ", task);
                actualCount++;
            }
        }
        return actualCount;
    }

    @Override
    protected boolean checkFileValid() {

        boolean check = super.checkFileValid();

        if (!check) {
            return false;
        }

        long start;

        // OBBs with no MD5 are skipped, and if none has one the result of the base check stands.
        // At the first mismatch the status changes, the bad OBB is deleted, the kidnap helper is
        // called and the loop stops, so later OBBs are not hashed.
        for (PPKModel.ObbModel obbModel : mDownloadModel.getPPKModel().getObbs()) {
            String md5 = obbModel.getDownloadMd5();
            if (TextUtils.isEmpty(md5)) {
                continue;
            }
            File file = new File(obbModel.getFilePath());

            start = System.currentTimeMillis();
            check = md5.equalsIgnoreCase(DownloadUtils.getFileMd5(file));
            DownloadLogger.writeLog("obb file {} md5 check result {},time: {}ms",
                    obbModel.getFilePath(), check, System.currentTimeMillis() - start);

            if (!check) {
                changeDownloadStatus(8, true);
                FileUtils.deleteFile(obbModel.getFilePath());
                KidnapHelper.kidnapFromHttps(this.mDownloadModel);
                break;
            }
        }
        return check;
    }

    /**
     * Resolves Android/obb/<package> under external storage and returns at once if it exists or
     * mkdirs succeeds. Otherwise it logs ls -l output for each ancestor and creates the missing
     * levels one at a time. The directory is returned even if it could not be created.
     */
    public File createObbDir() {
        String packageName = mDownloadModel.getPackageName();
        final File obbDir = new File(Environment.getExternalStorageDirectory(), "/Android/obb/" + packageName);
        if (obbDir.exists()) {
            DownloadLogger.writeLogWithName("createObb.", "目录已存在无需创建 {},", obbDir);
            return obbDir;
        }
        if (obbDir.mkdirs()) {
            DownloadLogger.writeLogWithName("createObb.", "目录创建成功 {}, exists:{}", obbDir, obbDir.exists());
            return obbDir;
        }

        File dirParent = obbDir.getParentFile();
        ArrayList<File> dirs = new ArrayList<>();
        ShellUtils.CommandResult shellRet;
        // Each parent is inserted at the front, so the list runs from the top of the tree down to
        // the nearest parent; the cap of 10 bounds the walk.
        while (dirParent != null && dirs.size() < 10) {
            dirs.add(0, dirParent);
            shellRet = ShellUtils.execCommand(new String[]{"ls -l " + dirParent.getAbsolutePath()}, false, true);
            DownloadLogger.writeLogWithName("createObb.", "目录{}, 是否存在:{}, ls 权限信息:{}", dirParent, dirParent.exists(), shellRet.successMsg + "," + shellRet.errorMsg);
            dirParent = dirParent.getParentFile();
        }
        DownloadLogger.writeLogWithName("createObb.", "执行mkdirs() 创建文件夹失败, 逐级创建目录");
        // obbDir is added last so it is made after its parents. mkdir creates a single level, so
        // this top-down order is required.
        dirs.add(obbDir);
        for (File dir : dirs) {
            if (!dir.exists()) {
                DownloadLogger.writeLogWithName("createObb.", "执行mkdir() 创建文件夹:{} {}", dir, dir.mkdir());
            }
        }
        return obbDir;
    }


    /**
     * Throws ObbNotMountedException when external storage is not mounted. Candidate folders are
     * tried in order: the one from createObbDir, then any from
     * DownloadUtils.createObbDirFromContext, skipping nulls. The first folder where
     * retryCreateDestFile succeeds gives the absolute path returned.
     */
    public String createObbFile(String obbFileName, long fileSize) throws IOException {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new ObbNotMountedException();
        }
        IStatEvent statEvent = SwapperManager.getInstance().getStatEvent();

        ArrayList<File> paths = new ArrayList<>();
        File defaultDir = createObbDir();
        if (statEvent != null && defaultDir != null) {
            // Reports whether the default folder exists and is readable and writable, before any
            // file is tried in it.
            statEvent.onEvent("dev_error_common_count", "app_obb_dir", "exists:" + defaultDir.exists()+", read:" + defaultDir.canRead() + ", write:" + defaultDir.canWrite() + " " + defaultDir.getPath());
        }

        paths.add(defaultDir);
        File[] defaultDir2 = DownloadUtils.createObbDirFromContext(mDownloadModel.getPackageName());
        if (defaultDir2 != null) {
            for (File file : defaultDir2) {
                if (file != null) {
                    DownloadLogger.writeLogWithName("createObb.", "通过context创建OBB文件夹 {} {}", file, file.exists());
                }
            }
            if (statEvent != null) {
                for (File file : defaultDir2) {
                    if (file != null) {
                        statEvent.onEvent("dev_error_common_count", "context_obb_dir", "exists:" + file.exists()+", read:" + file.canRead() + ", write:" + file.canWrite() + " " + file.getPath());
                    }
                }
            }
            paths.addAll(Arrays.asList(defaultDir2));
        }


        IOException exception = null;
        for (File dir : paths) {
            if (dir == null) {
                continue;
            }
            File obbFile = new File(dir, obbFileName);
            try {
                DownloadLogger.writeLogWithName("createObb.", "游戏obb目录信息 exists: {}, read: {}, write:{}, path:{}", dir.exists(), dir.canRead(), dir.canWrite(), dir);
                DownloadLogger.writeLogWithName("createObb.", "尝试创建OBB文件 {}", obbFile);
                DownloadFileHelper.retryCreateDestFile(fileSize, obbFile);
                DownloadLogger.writeLogWithName("createObb.", "创建OBB文件成功 ");
                return obbFile.getAbsolutePath();
            } catch (IOException e) {
                exception = e;
                final String errMsg = exception.getMessage();

                DownloadLogger.writeLogWithName("createObb.", "创建OBB文件失败 {}", errMsg);
                // An error whose message contains "permission", in any case, moves on to the next
                // folder; any other IOException is thrown at once. If every folder fails with a
                // permission error, the last one is thrown after the loop.
                if (errMsg.toLowerCase().contains("permission")) {
                    continue;
                }
                throw exception;
            }
        }
        throw exception;
    }

    @Override
    protected void onPostProcessResponse(Response response) {
        reviseCurrentByte();
        DownloadLogger.writeLog("下载任务完成，已下载:{}，总大小：{}", mCurrentSize, mDownloadModel.getDownloadSize());
        if (mCurrentSize != mDownloadModel.getDownloadSize()) {
            Throwable throwable = null;
            for (com.download.okhttp.request.DownloadTask task : getDownloadTasks()) {
                if (task.getExecutionCount() > 0) {
                    throwable = task.getThrowable();
                    break;
                }
            }
            onFailure(mCall, response, throwable);
        } else {
            if (checkFileValid()) {
                onSuccess(response);
                deleteStaleObbFiles();
            }
        }

        DownloadDbUtils.updateInfo(mDownloadModel);
    }

    /**
     * Collects the paths of sub-tasks with task type 1 and takes the folder of the first one.
     * Every file in that folder whose absolute path is not in the set is deleted. Matching works
     * on absolute paths, which is the form createObbFile returns.
     */
    private void deleteStaleObbFiles() {
        if (null == mDownloadTasks) {
            return;
        }
        File parentDir = null;
        Set<String> newObbFileNames = new HashSet<>();
        for (com.download.okhttp.request.DownloadTask task : getDownloadTasks()) {
            if (1 != task.getTaskType()) {
                continue;
            }
            String filePath = task.getFilePath();
            if (null == parentDir) {
                parentDir = new File(filePath).getParentFile();
            }
            newObbFileNames.add(filePath);
        }

        if (null == parentDir) {
            return;
        }
        File[] files = parentDir.listFiles();
        if (null == files) {
            return;
        }
        for (File file : files) {
            DownloadLogger.writeLog("已存在obb文件 {}", file);
            String md5FileName = file.getAbsolutePath();
            if (!newObbFileNames.contains(md5FileName)) {
                //删除旧版obb文件
                boolean result = file.delete();
                DownloadLogger.writeLog("删除旧版obb文件 {}, ", file, result);
            }
        }
    }
}
