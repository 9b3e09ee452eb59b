package framework.cache.db.table;

import android.database.sqlite.SQLiteDatabase;

/**
 * API requests that failed to reach the server, kept to be sent again (FailureApiManager).
 */
public class HttpFailureTable extends BaseTable {

    @Override
    public String getTableName() {
        return "http_failure";
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        // One row per failed request. method and api_type hold the integer codes given to
        // setMethod and setApiType.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, params TEXT, method INTEGER, api_type INTEGER)");
    }
}
