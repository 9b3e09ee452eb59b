/*
 * Holds one stored request row (row id, url, params text, method and api type), filled from a
 * database cursor by parseCursor and reset to zeros and nulls by clear.
 */
package com.framework.models.request;

import android.database.Cursor;

import com.framework.models.DbModel;

public class RequestRecord extends DbModel {
    private int rowId;
    private String url;
    private String params;
    private int method;
    private int apiType;

    @Override
    public void clear() {
        this.rowId = 0;
        this.url = null;
        this.params = null;
        this.method = 0;
        this.apiType = 0;
    }

    public int getApiType() {
        return this.apiType;
    }

    public int getId() {
        return this.rowId;
    }

    public int getMethod() {
        return this.method;
    }

    public String getParams() {
        return this.params;
    }

    public String getUrl() {
        return this.url;
    }

    /**
     * A record counts as empty while its row id is 0. clear sets it to 0 and no setter here
     * changes it, so only parseCursor can make a record non-empty.
     */
    @Override
    public boolean isEmpty() {
        return getId() == 0;
    }

    @Override
    public void parseCursor(Cursor cursor) {
        // The column names must match the stored table's columns, including "_id" for the row id.
        this.rowId = getInt(cursor, "_id");
        this.url = getString(cursor, "url");
        this.params = getString(cursor, "params");
        this.method = getInt(cursor, "method");
        this.apiType = getInt(cursor, "api_type");
    }

    public void setApiType(int apiType) {
        this.apiType = apiType;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
