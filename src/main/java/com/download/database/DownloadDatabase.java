/*
 * Provides the download SQLite database as a lazily created singleton. The file name is read once
 * from application meta-data, first under a key built from the current process name and then under
 * a shared key, and falls back to "downloads". initTables registers the single download table and
 * publishes its content URI. Schema upgrades walk one version at a time so each table can apply
 * its step for every version passed through.
 */
package com.download.database;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import common.log.Logger2;

import com.download.database.table.DownloadTable;
import framework.cache.db.BaseDatabaseProvider;
import com.framework.utils.AppContext;
import com.framework.utils.AppUtils;

/**
 * db:
 *    1: download 存放下载信息
 */
public class DownloadDatabase extends BaseDatabaseProvider {

    /**
     * Created on the first getInstance call and then shared by all callers.
     */
    private static DownloadDatabase instance;

    /**
     * Once non-empty, this is returned without reading meta-data again; setDatabaseName overwrites
     * it directly.
     */
    private String databaseName;

    /**
     * 注意： 新加字段需要配置 更新，请参考 {@link DownloadTable#upgradeTable(SQLiteDatabase, int)}
     */
    public static final int VERSION_NAME_1 = 1;
    /**
     * Each of these values is an "old version" that the table's upgrade step receives;
     * getDatabaseVersion reports the highest one.
     */
    public static final int VERSION_NAME_2 = 2;
    public static final int VERSION_NAME_3 = 3;

    public static DownloadDatabase getInstance() {
        // The null check and the creation both happen under the class lock, so concurrent first
        // callers still get a single instance.
        synchronized (DownloadDatabase.class) {
            if (instance == null) {
                instance = new DownloadDatabase();
            }
        }
        return instance;
    }

    @Override
    public String getDatabaseName() {
        if (TextUtils.isEmpty(databaseName)) {
            Context context = AppContext.getApplication();
            try {
                ApplicationInfo appInfo = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                // Per-process key: a process named "com.app:remote" looks up
                // "com.app:remote.DOWNLOAD_DATABASE", which lets separate processes use separate
                // files.
                String curProcessName = AppUtils.getCurProcessName(context);
                if (appInfo.metaData != null && !TextUtils.isEmpty(curProcessName)) {
                    databaseName = (String) appInfo.metaData.get(curProcessName + ".DOWNLOAD_DATABASE");
                }
                // Used only when the per-process key is absent or empty.
                if (appInfo.metaData != null && TextUtils.isEmpty(databaseName))
                    databaseName = (String) appInfo.metaData.get("DOWNLOAD_DATABASE");
            } catch (PackageManager.NameNotFoundException e) {
                // If the lookup fails, the name stays empty and the default below is applied.
                Logger2.e(e);
            }
        }

        if (TextUtils.isEmpty(databaseName)) {
            databaseName = "downloads";
        }

        return databaseName;
    }

    @Override
    protected void initTables() {
        DownloadTable te = new DownloadTable();
        // The URI is static and is only assigned here, so it stays null until the tables have been
        // initialised.
        DOWNLOAD_CONTENT_URI = buidTableUri(te.getTableName());
        mTables.add(te);

    }

    public static Uri DOWNLOAD_CONTENT_URI;

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    @Override
    public int getDatabaseVersion() {
        return VERSION_NAME_3;
    }

    @Override
    protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // With an old version of 1 and a new version of 3, this runs doUpgrade for 1 and then for
        // 2, in that order.
        for (int version = oldVersion; version < newVersion; ++version) {
            doUpgrade(db, version);
        }
    }

}
