package framework.cache.db.table;

import android.database.sqlite.SQLiteDatabase;

/**
 * Cached responses by key, with the time they were stored (epoch ms) in date.
 */
public class CachesTable extends BaseTable {

    @Override
    public String getTableName() {
        return "caches";
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        // key is not unique, so one key can hold several rows. date is in epoch milliseconds.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, content TEXT, date INTEGER)");
    }
}
