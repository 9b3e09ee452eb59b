/*
 * Maps download tasks to and from rows of the download table held by the DownloadDatabase
 * singleton, and builds new tasks and their target directories. Rows become tasks in
 * createTaskFromCursor, which loadDatabaseDownloads calls for every row. Tasks become rows through
 * insertDownloadInfo, and later changes reach the row through either updateInfo overload,
 * addressed by the task's own URI. saveOldDownldInfo copies one row from another cursor into the
 * table and returns a task with the same values. Each path that reads or writes wifi_download
 * stores it inverted: 0 means only Wi-Fi, 1 means any network.
 */
package com.download;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Environment;
import android.text.TextUtils;

import com.download.database.DownloadDatabase;
import com.framework.config.ConfigHelper;
import com.framework.manager.threadpool.ThreadCallback;
import com.framework.utils.AppContext;
import com.framework.utils.FileUtils;
import com.framework.utils.StringHelper;
import app.storage.StorageVolumeRegistry;
import common.log.Logger2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Has only static helpers and keeps no state of its own; the synchronized ones all lock the class
 * object, so they run one at a time against each other.
 */
public class DownloadDbUtils {

    /**
     * Reads the cursor's current row without moving it, so the caller must position it first. Each
     * column is found with getColumnIndexOrThrow, so a table missing any listed column throws
     * IllegalArgumentException instead of leaving a field at its default. All setters run between
     * beginInitial and endInitial, which brackets the whole load of one task.
     */
    static synchronized DownloadTask createTaskFromCursor(Cursor cursor) {
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.beginInitial();
        downloadTask.setId(getLongFromCursor(cursor, "_id"));
        downloadTask.setDownloadUrl(getStringFromCursor(cursor, downloadTask.getDownloadUrl(), "url"));
        downloadTask.setAutoInstall((getBooleanFromCursor(cursor, "auto_install")));
        downloadTask.setFileName(getStringFromCursor(cursor, downloadTask.getFileName(), "path"));
        downloadTask.setMimeType(getStringFromCursor(cursor, downloadTask.getMimeType(), "mimetype"));
        downloadTask.setVisibility(getIntFromCursor(cursor, "visibility"));
        int status = getIntFromCursor(cursor, "status");
        downloadTask.setStatus(status, false);
        // A stored status of 15 is restored as 14
        if (downloadTask.getStatus() == 15) {
            downloadTask.setStatus(14, false);
        }
        downloadTask.setStatSource(getIntFromCursor(cursor, "stat_source"));
        downloadTask.setStatFlag(getStringFromCursor(cursor, downloadTask.getStatFlag(), "stat_flag"));
        downloadTask.setExtras(getStringFromCursor(cursor, "", "extra"));
        int sourceKind = getIntFromCursor(cursor, "source");
        downloadTask.setIsPatch(getBooleanFromCursor(cursor, "patch"));
        downloadTask.setDownloadMd5(getStringFromCursor(cursor, downloadTask.getPackageName(), "md5"));
        downloadTask.setIconUrl(getStringFromCursor(cursor, downloadTask.getIconUrl(), "iconUrl"));
        downloadTask.setLastMod(getLongFromCursor(cursor, "lastmod"));
        downloadTask.setTotalBytes(getLongFromCursor(cursor, "total_bytes"));
        downloadTask.setCurrentBytes(getLongFromCursor(cursor, "current_bytes"));
        downloadTask.setAppName(getStringFromCursor(cursor, downloadTask.getAppName(), "title"));
        downloadTask.setDescription(getStringFromCursor(cursor, downloadTask.getDescription(), "description"));
        downloadTask.setSource((sourceKind));
        downloadTask.setPackageName(getStringFromCursor(cursor, downloadTask.getPackageName(), "packagename"));
        downloadTask.setHeaderETag(getStringFromCursor(cursor, downloadTask.getHeaderETag(), "etag"));
        downloadTask.setCreateDate(getLongFromCursor(cursor, "createdate"));
        downloadTask.setPriority(getIntFromCursor(cursor, "priority"));
        downloadTask.setStorageType(getIntFromCursor(cursor, "storage"));
        downloadTask.setHost(getStringFromCursor(cursor, downloadTask.getHost(), "host"));
        // Inverted flag: a stored 0 gives onlyWifi true and a stored 1 gives false, matching the
        // writes in insertDownloadInfo and updateInfo.
        downloadTask.setOnlyWifi((getIntFromCursor(cursor, "wifi_download") == 0));
        downloadTask.endInitial();
        return downloadTask;
    }

    /**
     * Reads the named column as an int and boxes it; an absent column throws rather than returning
     * a default.
     */
    private static Integer getIntFromCursor(Cursor cursor, String columnName) {
        return (cursor.getInt(cursor.getColumnIndexOrThrow(columnName)));
    }

    /**
     * Returns the download directory for a task, or null for a null task. The root is chosen from
     * the task's storage type and a subfolder is added from its source kind.
     */
    public static File buildDownloadPath(DownloadTask task) {
        if (task == null) {
            return null;
        }

        // Starts from the cache path, so a storage type matched by no case below keeps the cache
        // root.
        String rootPath = StorageVolumeRegistry.getAppCachePath();
        String livestrongPath = null;

        // Storage type 0 uses the app cache directory; -1, 1 and 2 use the app path or external files dir
        int storageType = task.getStorageType();
        switch (storageType) {
            case -1:
            case 1:
            case 2:
                // The external files dir is used only when external storage is mounted and the
                // task's "download.file.permission.deny" extra is true; otherwise the app path is
                // used.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                        && task.getExtra("download.file.permission.deny", false)) {
                    try {
                        // If getExternalFilesDir returns null, getAbsolutePath throws, and the
                        // catch falls back to the app path.
                        File file = AppContext.getApplication().getExternalFilesDir(null);
                        rootPath = file.getAbsolutePath();
                    } catch (Exception e) {
                        rootPath = StorageVolumeRegistry.getAppPath();
                    }
                } else {
                    rootPath = StorageVolumeRegistry.getAppPath();
                }
                break;
            case 0:
                rootPath = StorageVolumeRegistry.getAppCachePath();
                break;
        }
        int dir = 0;
        // The source kind picks the subfolder name, so tasks from different sources land in
        // different directories under the same root.
        String kind = DownloadSourceKind.getPathBySourcekind(task.getSource());
        livestrongPath = StorageVolumeRegistry.createLivestrongPath(rootPath, kind, dir);
        File file = new File(livestrongPath);
        // Only an explicit storage type 0 gets the cache-file permission change. A type such as 5
        // also resolves to the cache root but is not passed to chmodAppCacheFile.
        if (storageType == 0) {
            FileUtils.chmodAppCacheFile(file);
        }
        return file;
    }

    /**
     * Same lookup as getIntFromCursor but for 64-bit columns such as byte counts and timestamps.
     */
    private static Long getLongFromCursor(Cursor cursor, String columnName) {
        Long data = (cursor.getLong(cursor.getColumnIndexOrThrow(columnName)));
        return data;
    }

    /**
     * Builds a "current/total" progress text, with the current size formatted by the two-scale
     * formatter. A total of 0 returns an empty string whatever the current count, for example
     * (512, 0) gives "".
     */
    public static String calculateRemainBytes(long currentBytes, long totalBytes) {
        String totalSize = StringHelper.formatByteSize(totalBytes);
        String currentSize = StringHelper.formatByteSizeWithTowScale(currentBytes);
        if (totalBytes != 0) {
            return currentSize + "/" + totalSize;
        } else return "";
    }

    /**
     * Returns null when either argument is null. Otherwise it copies the base download fields from
     * the model and the settings from the adapter. Each optional model interface the model
     * implements then adds its own fields, and a model may implement several.
     */
    public static DownloadTask createDownloadTask(IDownloadModel model, DownloadCheckAdapter checkAdapter) {
        if (model == null || checkAdapter == null) {
            return null;
        }
        DownloadTask task = new DownloadTask();
        task.setTotalBytes(model.getDownloadSize());
        task.setPackageName(model.getPackageName());
        if (!TextUtils.isEmpty(model.getAppName())) {
            // Removes the characters : * ? \ < / from the app name, so "My:App/Pro" becomes
            // "MyAppPro"; an empty or null name leaves the task's default.
            String appName = model.getAppName().replaceAll("[:*?\\\\</]", "");
            task.setAppName(appName);
        }
        task.setIconUrl(model.getIconUrl());
        task.setStorageType(checkAdapter.getStorageType());
        // Creation time is the current wall clock in milliseconds.
        task.setCreateDate(System.currentTimeMillis());
        task.setPriority(checkAdapter.getDownloadPriority());
        task.setDownloadUrl(model.getDownloadUrl());
        task.setDownloadMd5(model.getDownloadMd5());
        task.setOnlyWifi(checkAdapter.isOnlyWifi());
        task.setAutoInstall(checkAdapter.isAutoInstall());
        if (model instanceof IAppDownloadModel) {
            IAppDownloadModel appDownloadModel = (IAppDownloadModel) model;
            task.setStatFlag(appDownloadModel.getStatFlag());
        }
        if (model instanceof IDownloadPatchModel) {
            IDownloadPatchModel p2 = (IDownloadPatchModel) model;
            task.setIsPatch((p2.isPatch()));
        }
        if (model instanceof IUpgradeDownloadModel) {
            task.setIsUpgrade(true);
        }
        if (model instanceof IVisibleDownloadModel) {
            IVisibleDownloadModel visibleDownloadModel = (IVisibleDownloadModel) model;
            task.setVisibility(visibleDownloadModel.getVisible());
        }
        if (model instanceof ISourceDownloadModel) {
            ISourceDownloadModel sm = (ISourceDownloadModel) model;
            task.setSource(sm.getDownloadSource());
        }
        if (model instanceof IPPKDownload) {
            IPPKDownload d = (IPPKDownload) model;
            PPKModel ppkModel = d.getPPKModel();
            if (ppkModel != null) {
                task.putExtra("download.ppk.json.key", ppkModel.getObbJson());
            }
        }
        if (model instanceof IDownloadTypeModel) {
            IDownloadTypeModel lm = (IDownloadTypeModel) model;
            // The torrent id is stored as an extra even when it is empty.
            task.putExtra("download.tr.id", lm.getTorrentId());
            if (!TextUtils.isEmpty(lm.getTorrentId())) {
                // A non-empty torrent id takes the implementation type from the DOWNLOAD_TYPE
                // config value.
                Integer downloadType = (Integer) ConfigHelper.getValue(DownloadConfigKey.DOWNLOAD_TYPE);
                task.setDownloadImplType((DownloadImplType.valueOf(downloadType)));
            }
            // A model type above 1 wins over the config value because it is applied last; for
            // example config 1 and model 3 leave type 3.
            if (lm.getDownloadImplType() > 1) {
                task.setDownloadImplType(DownloadImplType.valueOf(Integer.valueOf(lm.getDownloadImplType())));
            }
        }
        return task;
    }

    /**
     * Returns -1 for a null task and throws for an empty URL; otherwise returns the row id from
     * DownloadDatabase.insert, which this method does not store on the task. The path, host and
     * extra columns are not written here; updateInfo(task) writes them.
     */
    public static synchronized long insertDownloadInfo(DownloadTask downloadTask) {
        if (downloadTask == null) {
            return -1;
        }

        if (TextUtils.isEmpty(downloadTask.getDownloadUrl())) {
            throw new IllegalArgumentException("URL should not be empty");
        }

        ContentValues values = new ContentValues();
        values.put("url", downloadTask.getDownloadUrl());
        values.put("mimetype", downloadTask.getMimeType());
        values.put("source", downloadTask.getSource());
        values.put("visibility", downloadTask.getVisibility());
        values.put("title", downloadTask.getAppName());
        values.put("packagename", downloadTask.getPackageName());
        values.put("md5", downloadTask.getDownloadMd5());
        values.put("iconUrl", downloadTask.getIconUrl());
        values.put("patch", downloadTask.isPatch());
        values.put("description", downloadTask.getDescription());
        values.put("stat_source", downloadTask.getStatSource());
        values.put("stat_flag", downloadTask.getStatFlag());
        values.put("status", downloadTask.getStatus());
        values.put("current_bytes", downloadTask.getCurrentBytes());
        values.put("total_bytes", downloadTask.getTotalBytes());
        values.put("lastmod", downloadTask.getLastMod());
        values.put("visibility", downloadTask.getVisibility());
        values.put("etag", downloadTask.getHeaderETag());
        values.put("createdate", downloadTask.getCreateDate());
        values.put("priority", downloadTask.getPriority());
        values.put("storage", downloadTask.getStorageType());
        values.put("auto_install", downloadTask.getAutoInstall());
        // Stored inverted, as in every other wifi_download write.
        values.put("wifi_download", downloadTask.isOnlyWifi() ? 0 : 1);
        long newRowId = DownloadDatabase.getInstance().insert(DownloadDatabase.DOWNLOAD_CONTENT_URI, values);
        return newRowId;
    }

    /**
     * Reads every row with no selection or projection and converts each one. A null cursor gives
     * an empty list. An empty cursor also does, since isAfterLast is true at once.
     */
    public static List<DownloadTask> loadDatabaseDownloads() {
        List<DownloadTask> downloads = new ArrayList<DownloadTask>();
        DownloadDatabase database = DownloadDatabase.getInstance();
        Cursor cursor = database.syncQuery(DownloadDatabase.DOWNLOAD_CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    DownloadTask task = createTaskFromCursor(cursor);
                    downloads.add(task);
                    cursor.moveToNext();
                }
            } finally {
                // Closes the cursor even if createTaskFromCursor throws on a missing column.
                cursor.close();
            }
        }
        return downloads;
    }

    /**
     * Copies the cursor's current row into the download table and returns a matching task, or null
     * if the row is skipped. Columns are located with getColumnIndex rather than
     * getColumnIndexOrThrow. omitPkgName must be non-null unless the status or URL test already
     * rejects the row.
     */
    public static DownloadTask saveOldDownldInfo(
            Cursor cursor, String omitPkgName, ThreadCallback callback) {
        if (cursor == null) {
            return null;
        }
        String packageName1 = cursor.getString(cursor.getColumnIndex("packagename"));

        int status = cursor.getInt(cursor.getColumnIndex("status"));
        String url = cursor.getString(cursor.getColumnIndex("url"));
        String path = cursor.getString(cursor.getColumnIndex("path"));
        // Skips rows whose status is 6, whose URL or packagename is empty, or whose packagename
        // equals omitPkgName.
        if (status == 6
                || (TextUtils.isEmpty(url))
                || (omitPkgName.equals(packageName1)
                || TextUtils.isEmpty(packageName1))) {
            return null;
        }

        String mineType = cursor.getString(cursor.getColumnIndex("mimetype"));
        int type = cursor.getInt(cursor.getColumnIndex("source"));
        int visibility = cursor.getInt(cursor.getColumnIndex("visibility"));
        // The title column feeds the app name both in the new row and in the returned task.
        String packageName = cursor.getString(cursor.getColumnIndex("title"));
        String md5 = cursor.getString(cursor.getColumnIndex("md5"));
        String iconUrl = cursor.getString(cursor.getColumnIndex("iconUrl"));
        // Only a stored 1 counts as a patch here, whereas getBooleanFromCursor accepts any
        // positive value.
        boolean isPatch = cursor.getInt(cursor.getColumnIndex("patch")) == 1 ? true : false;
        String desc = cursor.getString(cursor.getColumnIndex("description"));
        int statSource = cursor.getInt(cursor.getColumnIndex("stat_source"));
        String statFlag = cursor.getString(cursor.getColumnIndex("stat_flag"));
        long currentBytes = cursor.getLong(cursor.getColumnIndex("current_bytes"));
        long totalBytes = cursor.getLong(cursor.getColumnIndex("total_bytes"));
        long lastMod = cursor.getLong(cursor.getColumnIndex("lastmod"));
        String etag = cursor.getString(cursor.getColumnIndex("etag"));
        long createDate = cursor.getLong(cursor.getColumnIndex("createdate"));
        String host = cursor.getString(cursor.getColumnIndex("host"));
        int priority = cursor.getInt(cursor.getColumnIndex("priority"));
        String fileName = path;

        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("mimetype", mineType);
        values.put("source", type);
        values.put("visibility", visibility);
        values.put("title", packageName);
        values.put("packagename", packageName1);
        values.put("md5", md5);
        values.put("iconUrl", iconUrl);
        values.put("patch", isPatch);
        values.put("description", desc);
        values.put("stat_source", statSource);
        values.put("stat_flag", statFlag);
        values.put("status", status);
        values.put("current_bytes", currentBytes);
        values.put("total_bytes", totalBytes);
        values.put("lastmod", lastMod);
        values.put("etag", etag);
        values.put("createdate", createDate);
        values.put("host", host);
        values.put("priority", priority);
        // Storage is forced to 1 and auto-install to true whatever the source row held;
        // wifi_download and extra are not copied, so those columns get whatever the table
        // supplies.
        values.put("storage", 1);
        values.put("auto_install", true);
        values.put("path", fileName);

        // Uses the insert overload that takes the callback. The task below is built without the
        // insert's result, so its id is left unset.
        DownloadDatabase.getInstance().insert(DownloadDatabase.DOWNLOAD_CONTENT_URI, values, callback);
        DownloadTask task = new DownloadTask();
        task.beginInitial();
        task.setDownloadUrl(url);
        task.setMimeType(mineType);
        task.setSource(type);
        task.setVisibility(visibility);
        task.setAppName(packageName);
        task.setPackageName(packageName1);
        task.setDownloadMd5(md5);
        task.setIconUrl(iconUrl);
        task.setIsPatch(isPatch);
        task.setDescription(desc);
        task.setStatSource(statSource);
        task.setStatFlag(statFlag);
        task.setStatus(status, false);
        task.setCurrentBytes(currentBytes);
        task.setTotalBytes(totalBytes);
        task.setLastMod(lastMod);
        task.setHeaderETag(etag);
        task.setCreateDate(createDate);
        task.setPriority(priority);
        task.setStorageType(1);
        task.setAutoInstall(true);
        task.setFileName(fileName);
        task.endInitial();
        return task;
    }

    /**
     * Rewrites every mutable column of the task's row, addressed only by getDownloadsUri with no
     * selection. Source, title, packagename, md5, iconUrl, patch, description, stat columns and
     * createdate are never changed here. So those keep the values written at insert.
     */
    public static synchronized void updateInfo(DownloadTask downloadTask) {
        if (downloadTask == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("path", downloadTask.getFileName());
        values.put("etag", downloadTask.getHeaderETag());
        values.put("mimetype", downloadTask.getMimeType());
        values.put("status", downloadTask.getStatus());
        values.put("current_bytes", downloadTask.getCurrentBytes());
        values.put("total_bytes", downloadTask.getTotalBytes());
        values.put("lastmod", downloadTask.getLastMod());
        values.put("visibility", downloadTask.getVisibility());
        values.put("host", downloadTask.getHost());
        values.put("url", downloadTask.getDownloadUrl());
        values.put("priority", downloadTask.getPriority());
        values.put("storage", downloadTask.getStorageType());
        // Extras are stored as JSON text. Null extras leave the extra column untouched, and a
        // toString failure is logged and the column is skipped rather than aborting the update.
        JSONObject extra = downloadTask.getExtras();
        if (extra != null) {
            try {
                values.put("extra", extra.toString());
            } catch (Exception e) {
                Logger2.e(e.toString());
            }
        }
        values.put("auto_install", downloadTask.getAutoInstall());
        values.put("auto_install", downloadTask.getAutoInstall());
        // Stored inverted: onlyWifi true writes 0.
        values.put("wifi_download", downloadTask.isOnlyWifi() ? 0 : 1);
        DownloadDatabase.getInstance().update(downloadTask.getDownloadsUri(), values, null,
                null, null);
    }

    /**
     * Writes only the named columns, for example updateInfo(task, "status", "current_bytes") sends
     * just those two values. Names matching no case are ignored, so a list with only unknown names
     * still issues an update with empty values. A null entry in columns throws from the string
     * switch.
     */
    public static synchronized void updateInfo(DownloadTask downloadTask, String... columns) {
        if (downloadTask == null || columns == null || columns.length == 0) {
            return;
        }
        ContentValues values = new ContentValues();
        for (String col : columns) {
            switch (col) {
                case "path":
                    values.put(col, downloadTask.getFileName());
                    break;
                case "etag":
                    values.put(col, downloadTask.getHeaderETag());
                    break;
                case "mimetype":
                    values.put(col, downloadTask.getMimeType());
                    break;
                case "status":
                    values.put(col, downloadTask.getStatus());
                    break;
                case "current_bytes":
                    values.put(col, downloadTask.getCurrentBytes());
                    break;
                case "total_bytes":
                    values.put(col, downloadTask.getTotalBytes());
                    break;
                case "lastmod":
                    values.put(col, downloadTask.getLastMod());
                    break;
                case "visibility":
                    values.put(col, downloadTask.getVisibility());
                    break;
                case "host":
                    values.put(col, downloadTask.getHost());
                    break;
                case "url":
                    values.put(col, downloadTask.getDownloadUrl());
                    break;
                case "priority":
                    values.put(col, downloadTask.getPriority());
                    break;
                case "storage":
                    values.put(col, downloadTask.getStorageType());
                    break;
                // Same rule as the full update: null extras or a failed toString leave the column
                // out.
                case "extra":
                    JSONObject extra = downloadTask.getExtras();
                    if (extra != null) {
                        try {
                            values.put(col, extra.toString());
                        } catch (Exception e) {
                            Logger2.e(e.toString());
                        }
                    }
                    break;
                case "auto_install":
                    values.put(col, downloadTask.getAutoInstall());
                    break;
                case "wifi_download":
                    values.put(col, downloadTask.isOnlyWifi() ? 0 : 1);
                    break;
            }
        }
        DownloadDatabase.getInstance().update(downloadTask.getDownloadsUri(), values, null, null, null);
    }

    /**
     * Returns the named column as a string, throwing if the column does not exist.
     */
    private static synchronized String getStringFromCursor(Cursor cursor, String defaultValue,
                                                           String stringFieldId) {
        return cursor.getString(cursor.getColumnIndexOrThrow(stringFieldId));
    }

    /**
     * Any positive stored value counts as true, for example 1 or 2; 0 and negative values give
     * false.
     */
    private static boolean getBooleanFromCursor(Cursor cursor, String name) {
        Short i = Short.valueOf(cursor.getShort(cursor.getColumnIndexOrThrow(name)));
        return i > 0;
    }
}
