/*
 * Base for database entities: subclasses define clear and isEmpty and may override parseCursor,
 * and the helpers read one column of the cursor's current row by name.
 */
package com.framework.models;

import android.database.Cursor;

/**
 * 所有数据库实体的基类，提供默认的数据库操作方法
 */
public abstract class DbModel {

    public abstract void clear();
    public abstract boolean isEmpty();

    /**
     * Does nothing by default; subclasses that load from a cursor override it.
     */
    public void parseCursor(Cursor cursor){};

    public boolean getBoolean(Cursor cursor, String key) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the column is missing, so a
        // misspelled key fails at once rather than reading the wrong column.
        int i = cursor.getInt(cursor.getColumnIndexOrThrow(key));
        // Only exactly 1 counts as true; 0, 2 or -1 all give false.
        return i == 1;
    }
    public int getInt(Cursor cursor, String key) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(key));
    }
    public long getLong(Cursor cursor, String key) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(key));
    }
    public String getString(Cursor cursor, String key) {
        return cursor.getString(cursor.getColumnIndexOrThrow(key));
    }
}
