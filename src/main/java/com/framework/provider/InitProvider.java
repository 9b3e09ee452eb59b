/*
 * Runs when the process starts, because Android creates content providers then, and stores the
 * Application in AppContext if nothing else has. It then calls AppInitHelper.getActivity(). It
 * serves no data: every query and write method is a stub that returns null or 0.
 */
package com.framework.provider;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.framework.utils.AppContext;
import com.framework.utils.AppInitHelper;

public class InitProvider extends ContentProvider {
    public InitProvider() {
    }

    @Override
    public boolean onCreate() {
        Context context = getContext().getApplicationContext();
        // The Application is set only when AppContext has none, so a value set by another entry
        // point is kept; the instanceof check skips any context that is not an Application.
        if (AppContext.getApplication() == null && context instanceof Application) {// 当其它入口没有初始化时，获取Application
            AppContext.setApplication((Application) context);
        }
        AppInitHelper.getActivity();
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
