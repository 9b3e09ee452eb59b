/*
 * Defines the download table: the column-name constants other code uses to read and write rows,
 * the CREATE statement for a fresh database, and per-version ALTER steps for existing ones. A new
 * install gets every column from createTable. A database at version 1 gains auto_install, and then
 * wifi_download when its step for version 2 runs. DownloadDatabase.onUpgrade calls upgradeTable
 * once per version step. Any column added to createTable therefore also needs a matching ALTER
 * branch here and a higher version in DownloadDatabase.
 */
package com.download.database.table;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import common.log.Logger2;

import com.download.database.DownloadDatabase;
import com.framework.utils.ThrowableUtils;
import framework.cache.db.table.BaseTable;

public class DownloadTable extends BaseTable {

    /**
     * Returned by getTableName, so it names both the content URI path and the table used in the
     * ALTER statements.
     */
    public static final String TABLE_NAME = "download";

    public static final String COLUMN_PACKAGE_NAME = "packagename";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_FILE_PATH = "path";
    public static final String COLUMN_MIME_TYPE = "mimetype";
    public static final String COLUMN_VISIBILITY = "visibility";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_LAST_MODIFICATION = "lastmod";
    public static final String COLUMN_TOTAL_BYTES = "total_bytes";
    public static final String COLUMN_CURRENT_BYTES = "current_bytes";
    public static final String COLUMN_ETAG = "etag";
    public static final String COLUMN_MD5 = "md5";
    public static final String COLUMN_ICON_URL = "iconUrl";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_IS_PATCH = "patch";
    public static final String COLUMN_SOURCE = "source";
    public static final String COLUMN_CREATE_DATE = "createdate";
    public static final String COLUMN_STAT_SOURCE = "stat_source";
    public static final String COLUMN_STAT_FLAG = "stat_flag";
    public static final String COLUMN_EXTRA = "extra";
    public static final String COLUMN_DOWNLOAD_HOST = "host";
    public static final String COLUMN_STORAGE = "storage";
    public static final String COLUMN_PRIORITY = "priority";
    public static final String COLUMN_AUTO_INSTALL = "auto_install";
    public static final String COLUMN_DOWN_IN_WIFI = "wifi_download";

    @Override
    public void createTable(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();
        // The statement is built with the inherited tableName field, while upgradeTable uses
        // TABLE_NAME directly. IF NOT EXISTS makes a repeat call leave an existing table and its
        // rows alone. Rows inserted without size values start with total_bytes -1 and
        // current_bytes 0. Rows inserted without these values also start with priority 0, storage
        // 1 and wifi_download 0.
        builder.append("CREATE TABLE IF NOT EXISTS ").append(tableName).append("(")
                .append(BaseColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append(COLUMN_PACKAGE_NAME).append(" TEXT, ")
                .append(COLUMN_URL).append(" TEXT, ")
                .append(COLUMN_FILE_PATH).append(" TEXT, ")
                .append(COLUMN_MIME_TYPE).append(" TEXT, ")
                .append(COLUMN_VISIBILITY).append(" INTEGER, ")
                .append(COLUMN_STATUS).append(" INTEGER, ")
                .append(COLUMN_LAST_MODIFICATION).append(" BIGINT, ")
                .append(COLUMN_TOTAL_BYTES).append(" INTEGER DEFAULT -1, ")
                .append(COLUMN_CURRENT_BYTES).append(" INTEGER DEFAULT 0, ")
                .append(COLUMN_ETAG).append(" TEXT, ")
                .append(COLUMN_MD5).append(" TEXT, ")
                .append(COLUMN_ICON_URL).append(" TEXT, ")
                .append(COLUMN_TITLE).append(" TEXT, ")
                .append(COLUMN_DESCRIPTION).append(" TEXT, ")
                .append(COLUMN_IS_PATCH).append(" INTEGER, ")
                .append(COLUMN_SOURCE).append(" INTEGER, ")
                .append(COLUMN_CREATE_DATE).append(" BIGINT, ")
                .append(COLUMN_STAT_SOURCE).append(" INTEGER,")
                .append(COLUMN_STAT_FLAG).append(" TEXT,")
                .append(COLUMN_EXTRA).append(" TEXT,")
                .append(COLUMN_DOWNLOAD_HOST).append(" TEXT,")
                .append(COLUMN_PRIORITY).append(" INTEGER DEFAULT 0,")
                .append(COLUMN_STORAGE).append(" INTEGER DEFAULT 1,")
                .append(COLUMN_AUTO_INSTALL).append(" INTEGER ,")
                .append(COLUMN_DOWN_IN_WIFI).append(" INTEGER DEFAULT 0")
                .append(");");
        try {
            // On failure, the error is logged with the table name and then handed to
            // ThrowableUtils.throwActualException instead of being swallowed.
            db.execSQL(builder.toString());
        } catch (SQLException e) {
            Logger2.e("couldn't create table " + tableName);
            ThrowableUtils.throwActualException(e);
        }
    }

    @Override
    public void upgradeTable(SQLiteDatabase db, int version) {
        // The base class step runs first, for every version, before this table's own branch.
        super.upgradeTable(db, version);
        // version is the version being upgraded from. At 1, auto_install is added with no default,
        // so existing rows read NULL for it.
        if (version == DownloadDatabase.VERSION_NAME_1) {
            db.beginTransaction();
            try {
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_AUTO_INSTALL + " INTEGER ");
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Logger2.e(e);
            } finally {
                db.endTransaction();
            }
        } else if (version == DownloadDatabase.VERSION_NAME_2) {
            db.beginTransaction();
            try {
                // At 2, wifi_download is added with DEFAULT 0, so existing rows read 0, which
                // matches the default for new rows.
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_DOWN_IN_WIFI + " INTEGER DEFAULT 0 ");
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Logger2.e(e);
            } finally {
                db.endTransaction();
            }
        }
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
