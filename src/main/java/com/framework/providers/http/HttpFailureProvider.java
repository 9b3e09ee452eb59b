/*
 * Stores failed HTTP requests in the cache database's failure table and reads them back into an
 * in-memory list. Each public operation first overwrites all four inherited query fields and then
 * calls the base insert, delete or load, so no field carries over from an earlier operation.
 */
package com.framework.providers.http;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.framework.models.DbModel;
import com.framework.models.request.RequestRecord;
import com.framework.net.ILoadPageEventListener;
import com.framework.providers.DatabasePageProvider;

import java.util.ArrayList;

import framework.cache.db.BaseDatabaseProvider;
import framework.cache.db.CacheDatabase;

/**
 * Http请求失败记录提供者
 *
 */
public class HttpFailureProvider extends DatabasePageProvider {
    /**
     * http请求失败记录
     */
    private ArrayList<RequestRecord> failureRequests = new ArrayList<RequestRecord>();

    @Override
    protected ContentValues buildContentValues(DbModel item) {
        // The cast requires every saved item to be a RequestRecord; any other DbModel throws
        // ClassCastException.
        RequestRecord requestReocrd = (RequestRecord) item;
        ContentValues values = new ContentValues();
        values.put("url", requestReocrd.getUrl());
        values.put("params", requestReocrd.getParams());
        values.put("method", requestReocrd.getMethod());
        values.put("api_type", requestReocrd.getApiType());
        return values;
    }

    @Override
    protected void clearAllData() {
        failureRequests.clear();
    }

    /**
     * 删除http请求失败的记录数据
     */
    public void deleteHttpFailureData(int reocrdID) {
        Uri uri = CacheDatabase.getInstance().HTTP_FAILURE_CONTENT_URI;
        this.projection = null;
        // Matches rows whose _id equals the given id; with no callback passed, the deleted count
        // is only logged by the base class.
        this.selection = "_id = ?";
        this.selectionArgs = new String[]{String.valueOf(reocrdID)};
        this.sortOrder = null;
        delete(uri, null);
    }

    @Override
    protected BaseDatabaseProvider getDatabaseAccess() {
        return CacheDatabase.getInstance();
    }

    public ArrayList<RequestRecord> getFailureRequests() {
        return failureRequests;
    }

    @Override
    public boolean isEmpty() {
        return failureRequests.isEmpty();
    }

    @Override
    public void loadData(ILoadPageEventListener listener) {
        Uri uri = CacheDatabase.getInstance().HTTP_FAILURE_CONTENT_URI;
        // With the selection cleared, one query loads every row of the table.
        this.projection = null;
        this.selection = null;
        this.selectionArgs = null;
        this.sortOrder = null;
        super.loadData(uri, listener);
    }

    @Override
    protected void parseCursorData(Cursor cursor) {
        // Rows are appended without clearing the list first, so a second plain loadData adds the
        // same rows again; reloadData clears the list first.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // 添加到request数据队列中
            RequestRecord item = new RequestRecord();
            item.parseCursor(cursor);
            failureRequests.add(item);
            cursor.moveToNext();
        }
    }

    /**
     * 持久化http请求的数据
     */
    public void saveHttpFailureData(RequestRecord requestReocrd) {
        Uri uri = CacheDatabase.getInstance().HTTP_FAILURE_CONTENT_URI;
        this.projection = null;
        // Insert does not read these fields, but clearing them keeps later calls from inheriting
        // an old selection.
        this.selection = null;
        this.selectionArgs = null;
        this.sortOrder = null;
        insert(uri, requestReocrd, null);
    }

}
