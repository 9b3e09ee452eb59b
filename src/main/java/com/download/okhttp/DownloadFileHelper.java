/*
 * Prepares the on-disk target of a download and checks the finished file. Before transfer,
 * checkStartDownloadFile decides whether an existing file may stay, then retryCreateDestFile
 * repeatedly runs createParentFile (falling back to createParentByMkdir) and createDestFile to
 * preallocate the file at full length. After transfer, doFileValid runs checkDownloadFileMD5 and
 * either renames the file through downloadRename, or resets the task's progress, ETag and piece
 * state so the next attempt starts over on HTTPS. All methods are static and act only on the task,
 * request or File passed in.
 */
package com.download.okhttp;

import android.os.Build;
import android.text.TextUtils;

import com.download.DownloadConfigKey;
import com.download.DownloadImplType;
import com.download.DownloadTask;
import com.download.exception.FileCreateFailureException;
import com.download.exception.PermissionDenyException;
import com.download.log.DownloadLogger;
import com.download.okhttp.handler.file.FileSystemErrorHandler;
import com.download.okhttp.kidnaps.KidnapHelper;
import com.download.okhttp.request.HeadRequest;
import com.download.patch.DownloadUtils;
import com.download.stream.FileDownloadOutputStream;
import com.framework.config.ConfigHelper;
import com.framework.config.SysConfigKey;
import com.framework.helpers.AppNativeHelper;
import com.framework.helpers.DeviceInfoHelper;
import com.framework.swapper.SwapperManager;
import com.framework.utils.AnalyticsEvents;
import com.framework.utils.FileUtils;
import com.framework.utils.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class DownloadFileHelper {

    /**
     * An interrupt only ends the wait early; it is not passed on.
     */
    private static void sleepOneSecond() {
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Hashes in stages because the file may still be settling: a Java hash, a native hash, a Java
     * hash after one second, then up to six more one-second retries. A file that never matches
     * therefore costs about seven seconds of sleeping before false is returned.
     */
    public static boolean checkDownloadFileMD5(HeadRequest request, DownloadTask model) {
        // In release mode 2 on the "online" or "ot" environment with KIDNAP_DO_KIND 3, a task
        // whose "url_try_count" extra is below 1 fails without any hashing.
        if (SwapperManager.getInstance().getStartupConfig().getReleaseMode() == 2) {
            String environment = (String) ConfigHelper.getValue(SysConfigKey.HTTP_ENVIRONMENT);
            //当前是正式环境(online或者ot)
            if (("online".equals(environment)
                    || "ot".equals(environment))
                    && ((int) ConfigHelper.getValue(DownloadConfigKey.KIDNAP_DO_KIND)) == 3
                    && JsonUtils.getInt("url_try_count", model.getExtras()) < 1) {
                return false;
            }
        }

        DownloadLogger log = request.getLog();

        String signMd5 = model.getDownloadMd5();
        //没MD5不进行校验
        if (TextUtils.isEmpty(signMd5) || "undefined".equals(signMd5.toLowerCase())) {
            log.write("当前下载任务没有MD5, 不进行校验:" + signMd5);
            return true;
        }

        File file = new File(model.getFileName());
        if (!file.exists()) {
            log.write("下载的文件被删除, 校验失败");
            return false;
        }
        String fileMd5 = DownloadUtils.getFileMd5(file);
        log.write("java md5 {}", fileMd5);
        if (signMd5.equalsIgnoreCase(fileMd5)) {
            return true;
        }

        String nativeMd5 = AppNativeHelper.getFileMd5(file);
        log.write("native md5 {}", nativeMd5);

        if (signMd5.equalsIgnoreCase(nativeMd5)) {
            return true;
        }

        // nativeMd5 为 null 或 "" 时进行记录
        if (TextUtils.isEmpty(nativeMd5)) {
            AnalyticsEvents.onEvent("dev_download_success_md5_JNI_empty");
        }

        sleepOneSecond();
        fileMd5 = DownloadUtils.getFileMd5(file);
        log.write("等待一秒后的 java md5 {}", fileMd5);

        if (signMd5.equalsIgnoreCase(fileMd5)) {
            Map<String, String> map = new HashMap<>();
            map.put("cpu", DeviceInfoHelper.analyze());
            map.put("model", (String) ConfigHelper.getValue(SysConfigKey.DEVICE_NAME));
            map.put("os_v", Build.VERSION.RELEASE);
            // A match that appears only after waiting is reported with CPU, device name and OS
            // version, separately from first-try matches.
            AnalyticsEvents.onEvent("download_success_md5_check_not_equals2", map);
            return true;
        }

        //最多循环读取6次
        int count = 6;
        // count is decremented in the test, so the body runs six times and 6 - count logs attempts
        // 1 through 6.
        while (count-- > 0) {
            sleepOneSecond();
            fileMd5 = DownloadUtils.getFileMd5(file);
            log.write("等待一秒后的 java md:{}， time:{}", fileMd5, 6 - count);

            if (fileMd5.equalsIgnoreCase(signMd5)) {
                return true;
            }
        }

        log.writeMd5(model, fileMd5, request);
        return false;
    }

    /**
     * 检测下载到的文件存在大小是否合法
     * 如果改文件存在且文件大小小于 total 说明文件已经删除、或者未下完。
     * 需要删除文件后，重新进行下载
     * <p>
     * 创建下载文件
     */
    public static void checkStartDownloadFile(long total, DownloadTask model) throws IOException {
        final File file = new File(model.getFileName());
        // For source -1, an existing file shorter than total is deleted, and a longer one is kept
        // but still reopened and resized below. For any other source an existing file is kept and
        // nothing is created.
        if (file.exists()) {
            if (model.getSource() == -1) {
                //如果文件已存在且文件大小小于 total，下载错误，需要重新创建下载
                if (file.length() < total) {
                    DownloadLogger.writeLog("已存在文件大小为:{}, 当前CDN返回大小:{} , 删除文件重新下载",
                            file.length(), total);
                    file.delete();
                }
            } else {
                return;
            }
        }

        DownloadLogger.writeLogWithName(
                "createFile.",
                "开始创建下载文件");
        long start = System.currentTimeMillis();
        //创建下载文件(重试3次)
        retryCreateDestFile(total, file, 3);
        DownloadLogger.writeLogWithName(
                "createFile.",
                "创建文件成功, 耗时{}ms", System.currentTimeMillis() - start);

        //删除之前多线程下载的值
        JSONArray downloadInfos = (JSONArray) model.getExtra("download.tasks.key");
        if (downloadInfos != null) {
            model.putExtra("download.tasks.key", null);
        }
    }

    /**
     * Setting the full length up front lets pieces be written at any offset; the stream is synced
     * before closing and closed in finally even when setLength or the sync throws.
     */
    public static void createDestFile(long length, File file) throws IOException {
        FileDownloadOutputStream fileOutput = null;
        try {
            fileOutput = new FileDownloadOutputStream(file);
            fileOutput.setLength(length);
            fileOutput.flushAndSync();
        } finally {
            if (fileOutput != null) {
                fileOutput.close();
            }
        }
    }

    /**
     * 通过MkDir的方法来检测目录创建
     * 并且删除父目录中存在的文件
     */
    public static void createParentByMkdir(File dir) {
        // Inserting at index 0 keeps the list root-first: for /a/b/c it holds /, /a, /a/b, /a/b/c.
        // A plain file standing where a directory must go is deleted before mkdir, whose result is
        // only logged.
        ArrayList<File> dirList = new ArrayList<>();
        File parentDir = dir;
        while (parentDir != null) {
            dirList.add(0, parentDir);
            parentDir = parentDir.getParentFile();
        }
        for (File parent_Dir : dirList) {
            if (parent_Dir.isDirectory()) {
                continue;
            }
            if (parent_Dir.isFile()) {
                DownloadLogger.writeLog("父目录 {} 类型为文件, 删除文件", parent_Dir);
                parent_Dir.delete();
            }
            boolean mkdirSuccess = parent_Dir.mkdir();
            DownloadLogger.writeLog("通过mkdir()创建目录 {}, 结果: {}", parent_Dir, mkdirSuccess);
        }
    }

    public static void createParentFile(File file) {
        File parentFile = file.getParentFile();
        if (parentFile == null) {
            DownloadLogger.writeLogWithName("createFile.",
                    "{} 的父级目录不存在, 通过路径来创建", file);
            //如果 parentFile 为空， 需要自己生成目录出来
            String filePath = file.getAbsolutePath();
            int index = filePath.lastIndexOf('/');
            if (index == -1 || index == 0) {
                DownloadLogger.writeLogWithName("createFile.",
                        "路径不包含'/'无法创建 或者 路径非法");
                return;
            }
            String parentPath = filePath.substring(0, index);
            parentFile = new File(parentPath);
        }

        if (parentFile.exists() && parentFile.isDirectory()) {
            DownloadLogger.writeLogWithName("createFile.", "父目录已存在且合法");
            return;
        }
        boolean mkdirResult = parentFile.mkdirs();
        DownloadLogger.writeLogWithName("createFile.",
                "通过mkdirs()创建目录, 结果:{}", mkdirResult);

        // mkdirs can fail when some level of the path is a plain file, which the per-level
        // fallback removes.
        if (parentFile.exists() && parentFile.isDirectory()) {
            DownloadLogger.writeLogWithName("createFile.", "目录创建成功");
            return;
        }

        //用mkdir创建逐个创建父目录, 并且删除父目录'文件'类型
        createParentByMkdir(parentFile);
    }

    /**
     * 校验下载完成的文件, 通过则重命名, 失败则重置任务并切换成HTTPS域名
     */
    public static boolean doFileValid(HeadRequest request) {
        if (request == null) {
            return false;
        }
        DownloadTask model = request.getDownloadModel();
        if (model == null) {
            return false;
        }
        long start = System.currentTimeMillis();
        boolean md5Valid = checkDownloadFileMD5(request, model);
        DownloadLogger log = request.getLog();
        log.write("checkDownloadFileMD5 is {}, time:{}", md5Valid,
                System.currentTimeMillis() - start);
        if (md5Valid) {
            downloadRename(model);
            request.changeDownloadStatus(4, false);
            return true;
        }
        // Failure sets a global MD5-error flag, then clears the ETag, byte count and piece
        // progress so the next attempt downloads everything again, forced to OKHttpPiece on an
        // HTTPS host.
        ConfigHelper.setValue(DownloadConfigKey.DOWNLOAD_FILE_MD5_ERROR, Boolean.valueOf(true));
        request.changeDownloadStatus(8, true);
        model.setHeaderETag("");
        model.setCurrentBytes(0L);
        model.putExtra("download.tasks.key", null);
        model.setDownloadImplType(DownloadImplType.OKHttpPiece);
        KidnapHelper.kidnapFromHttps(model);
        log.write("md5校验失败, 切换成HTTPS域名, 下载类型改为 {}", DownloadImplType.OKHttpPiece);
        return false;
    }

    /**
     * 尝试重新新建下载的文件 3 次
     * 如果不行就抛出异常,提醒用户储存空间不足或者没权限
     *
     * @param total 写入文件的总大小
     * @param file  创建文件
     */
    public static void retryCreateDestFile(long total, File file)
            throws IOException {
        retryCreateDestFile(total, file, 3);
    }

    /**
     * 尝试重新新建下载的文件
     * 如果不行就抛出异常,提醒用户储存空间不足或者没权限
     *
     * @param total 写入文件的总大小
     * @param file  创建文件
     * @param retry 重试次数
     */
    public static void retryCreateDestFile(long total, File file, int retry)
            throws IOException {
        // A count of 0 or less skips the loop and also returns without error.
        if (retry > 3) {
            return;
        }
        int count = 0;
        IOException ioException = null;
        while (count < retry) {
            try {
                // Parents are recreated on every attempt, so a directory removed between attempts
                // is restored; the first success clears the stored exception.
                createParentFile(file);
                createDestFile(total, file);
                ioException = null;
                break;
            } catch (IOException e) {
                ioException = e;
                DownloadLogger.writeLogWithName("createFile.",
                        "文件创建 第{}次, 失败 {}", count, ioException);
                count++;
            }
        }

        //循环创建都失败
        if (ioException != null) {
            // The thrown type tells a missing external-storage permission apart from other
            // creation failures.
            if (FileSystemErrorHandler.hasExternalPermission()) {
                throw new FileCreateFailureException(ioException);
            } else {
                throw new PermissionDenyException(ioException);
            }
        }
    }

    /**
     * 下载文件进行重命名
     */
    public static void downloadRename(DownloadTask model) {
        // Example: a patch task from source 4 gets its package name plus "-patch" as base name;
        // other sources use the app name.
        String fileExtension = model.getSource() == 4
                ? model.getPackageName()
                : model.getAppName();
        if (model.isPatch()) {
            fileExtension = fileExtension + "-patch";
        }

        String extension = DownloadUtils.paseFileExtension(model.getMimeType());
        String oldFile = model.getFileName();
        // For source -1 only files still carrying the "download" suffix that HeadResponseParser
        // gives new files are renamed.
        if (model.getSource() == -1 && !oldFile.endsWith("download")) {
            return;
        }

        boolean renameTaskFileName =
                model.getExtra("download.task.reset.file.name.if.need", true);
        if (!renameTaskFileName) {
            return;
        }

        // The MIME-derived extension is kept only if the URL ends with it, else "apk" is used;
        // source 2 always gets "jar".
        if (!model.getDownloadUrl().endsWith(extension)) {
            extension = "apk";
        }

        if (model.getSource() == 2) {
            extension = "jar";
        }

        final File file = new File(oldFile);
        String parentPath = file.getParent();

        String newFileName = DownloadUtils.bulidFileNameAndCheckExist(
                parentPath, fileExtension, extension);

        // If the rename fails the task keeps its old name, so it still points at the existing
        // file.
        if (FileUtils.renameTo(file.getAbsolutePath(), newFileName)) {
            model.setFileName(newFileName);
        }
    }
}
