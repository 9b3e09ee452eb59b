package framework.cache.db.table;

import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the tables: keeps the table name, drops the table, and upgrades nothing.
 */
public abstract class BaseTable implements DbTable {

    protected String tableName;

    public BaseTable() {
        // getTableName runs from this constructor, before subclass fields are set. It must return
        // a constant that depends on no subclass field.
        tableName = getTableName();
    }

    @Override
    public void upgradeTable(SQLiteDatabase db, int oldVersion) {
    }

    @Override
    public void dropTable(SQLiteDatabase db) {
        // IF EXISTS makes dropping a table that was never created a no-op.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
    }
}
