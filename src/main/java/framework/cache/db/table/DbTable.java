package framework.cache.db.table;

import android.database.sqlite.SQLiteDatabase;

/**
 * One table of a {@link framework.cache.db.BaseDatabaseProvider}: its name and how it is created,
 * upgraded and dropped.
 */
public interface DbTable {

    /**
     * Called from BaseTable's constructor, before the implementing class's own fields are
     * initialised.
     */
    String getTableName();

    /**
     * The tables shown use IF NOT EXISTS, so this can run on an existing database.
     */
    void createTable(SQLiteDatabase db);

    /** @param oldVersion the database version being upgraded from */
    void upgradeTable(SQLiteDatabase db, int oldVersion);

    void dropTable(SQLiteDatabase db);
}
