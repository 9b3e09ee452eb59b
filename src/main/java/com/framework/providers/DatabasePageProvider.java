/*
 * Loads rows from a database access object that the subclass supplies, and wraps its delete,
 * insert and update calls in logging callbacks. Every query uses the shared projection, selection,
 * selectionArgs and sortOrder fields, so a subclass sets them just before each call. loadData
 * takes the async path (results come back through a callback) or the sync path. Both hand the
 * cursor to parseCursorData, mark loading finished with no more pages, notify the listener and
 * close the cursor.
 */
package com.framework.providers;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.framework.manager.threadpool.ThreadCallback;
import com.framework.models.DbModel;
import com.framework.net.ILoadPageEventListener;

import framework.cache.db.BaseDatabaseProvider;
import common.log.Logger2;

/**
 * 数据库数据分页提供者
 *
 */
public abstract class DatabasePageProvider extends PageDataProvider {
    /**
     * These query arguments are shared by every query, delete and update here and keep whatever
     * the last caller set, so each operation should set all four first.
     */
    protected String[] projection = null;
    protected String selection = null;
    protected String[] selectionArgs = null;
    protected String sortOrder = null;

    public DatabasePageProvider() {
        super();
        dataSourceMethod = DATABASE;
    }

    /**
     * 删除数据
     * @param optCallback 可null
     */
    protected void delete(Uri uri, final ThreadCallback<Integer> optCallback) {
        // Logs only when at least one row was removed, then passes the count to the optional
        // callback.
        ThreadCallback<Integer> onDeleteCallback = new ThreadCallback<Integer>() {
            @Override
            public void onCompleted(Integer result) {
                if (result > 0) {
                    Logger2.d("删除记录数：%d", result);
                }
                if (optCallback != null) {
                    optCallback.onCompleted(result);
                }
            }
        };
        getDatabaseAccess().delete(uri, selection, selectionArgs, onDeleteCallback);
    }

    /**
     * 插入一条数据到数据库
     * @param optCallback 可null
     */
    protected void insert(Uri uri, DbModel item, final ThreadCallback<Long> optCallback) {
        // Nothing is written, and the callback is never called, when the item is null or
        // buildContentValues returns null, which the base version always does.
        if (item == null) {
            return;
        }
        ContentValues cv = buildContentValues(item);
        if (cv == null) {
            return;
        }
        ThreadCallback<Long> onInsertCallback = new ThreadCallback<Long>() {
            @Override
            public void onCompleted(Long rowId) {
                Logger2.d("保存成功：%s", rowId);
                if (optCallback != null) {
                    optCallback.onCompleted(rowId);
                }
            }
        };
        getDatabaseAccess().insert(uri, cv, onInsertCallback);
    }

    /**
     * 插入或更新一条数据到数据库
     * @param optCallback 可null
     */
    protected void insertOrUpdate(Uri uri, DbModel item, final ThreadCallback<Long> optCallback) {
        if (item == null) {
            return;
        }
        ContentValues cv = buildContentValues(item);
        if (cv == null) {
            return;
        }
        ThreadCallback<Long> onInsertOrReplaceCallback = new ThreadCallback<Long>() {
            @Override
            public void onCompleted(Long rowId) {
                Logger2.d("保存成功：%s", rowId);
                if (optCallback != null) {
                    optCallback.onCompleted(rowId);
                }
            }
        };
        // Passes the values to the access object's update with the shared selection and
        // selectionArgs, so the rows affected are the ones that selection matches.
        getDatabaseAccess().update(uri, cv, selection, selectionArgs, onInsertOrReplaceCallback);
    }

    /**
     * 加载数据
     *
     * @param uri uri不为空调用Query方法，为空则调用SqlQuery方法
     */
    protected void loadData(Uri uri, ILoadPageEventListener listener) {
        // A second call while a load is running returns at once without notifying the listener;
        // dataLoading is set here and cleared only by finishLoading.
        if (dataLoading) {
            return;
        }
        dataLoading = true;
        if (isAsync()) {
            loadDataAsync(uri, listener);
        } else {
            loadDataSync(uri, listener);
        }
    }

    /**
     * 将一条数据转换为数据库的值
     */
    protected ContentValues buildContentValues(DbModel item) {
        // Returning null makes insert and insertOrUpdate skip the write, so a subclass that saves
        // rows must override this.
        return null;
    }

    /**
     * 获取数据库数据访问提供者
     */
    protected abstract BaseDatabaseProvider getDatabaseAccess();

    /**
     * 是否为异步加载
     */
    protected boolean isAsync() {
        return true;
    }

    /**
     * 同步查询
     */
    protected Cursor syncQuery(Uri uri) {
        return getDatabaseAccess().syncQuery(uri, projection, selection, selectionArgs, sortOrder);
    }

    protected abstract void parseCursorData(Cursor cursor);

    // ----------------------------------------private methods START-----------------------------------------------------------
    private void finishLoading() {
        // All rows come from a single query, so haveMore is turned off and the reload flag is
        // cleared when any load ends, whether it succeeded or got no cursor.
        haveMore = false;
        dataLoading = false;
        dataLoaded = true;
        dataReloading = false;
    }

    private void loadDataAsync(Uri uri, final ILoadPageEventListener listener) {
        if (listener != null) {
            listener.onBefore();
        }
        ThreadCallback<Cursor> onQueryCallback = new ThreadCallback<Cursor>() {
            @Override
            public void onCompleted(Cursor cursor) {
                try {
                    // A null cursor is reported as a failure with code -200 after the flags are
                    // reset, so a later load can start again.
                    if (cursor == null) {
                        finishLoading();
                        if (listener != null) {
                            listener.onFailure(new NullPointerException("获取了空游标"), -200, null, -1, null);
                        }
                        return;
                    }
                    // Old data is cleared only after a cursor has arrived, so an async reload that
                    // gets no cursor keeps the previous rows.
                    if (dataReloading) {
                        clearAllData();
                    }
                    parseCursorData(cursor);
                    finishLoading();
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        };
        // Without a uri the query goes through sqlQuery, which receives only selection and
        // selectionArgs; projection and sortOrder are not used.
        if (uri != null) {
            getDatabaseAccess().query(uri, projection, selection, selectionArgs, sortOrder, onQueryCallback);
        } else {
            getDatabaseAccess().sqlQuery(selection, selectionArgs, onQueryCallback);
        }
    }

    private void loadDataSync(Uri uri, ILoadPageEventListener listener) {
        if (listener != null) {
            listener.onBefore();
        }
        // On this path data is cleared before the query runs, so a reload that gets a null cursor
        // leaves the provider empty.
        if (dataReloading) {
            clearAllData();
        }
        Cursor cursor = null;
        try {
            cursor = uri != null ? getDatabaseAccess().syncQuery(uri, projection, selection, selectionArgs, sortOrder) : getDatabaseAccess().syncSqlQuery(selection, selectionArgs);
            if (cursor == null) {
                finishLoading();
                if (listener != null) {
                    listener.onFailure(new NullPointerException("获取了空游标"), -200, null, -1, null);
                }
                return;
            }
            parseCursorData(cursor);
            finishLoading();
            if (listener != null) {
                listener.onSuccess();
            }
        } finally {
            // The finally block closes the cursor on success, on the early return and when
            // parseCursorData throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    // ----------------------------------------private methods END-----------------------------------------------------------
}
