/*
 * Lazily created singleton cache database in framework.db at version 1, holding the caches and
 * HTTP failure tables. It publishes their URIs for use with the base provider's methods and
 * defines no upgrade steps.
 */
package framework.cache.db;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import framework.cache.db.table.CachesTable;
import framework.cache.db.table.HttpFailureTable;

/**
 * 自定义缓存数据库
 */
public class CacheDatabase extends BaseDatabaseProvider {

	private static CacheDatabase instance = null;

	public static CacheDatabase getInstance() {

		synchronized (CacheDatabase.class) {
			if (instance == null) {
				instance = new CacheDatabase();
			}
		}
		return instance;
	}

	@Override
	protected void initTables() {

		CachesTable table = new CachesTable();
		CACHES_CONTENT_URI = buidTableUri(table.getTableName());
		mTables.add(table);

		HttpFailureTable httpFailureTable = new HttpFailureTable();
		HTTP_FAILURE_CONTENT_URI = buidTableUri(httpFailureTable.getTableName());
		mTables.add(httpFailureTable);
	}

	@Override
	public String getDatabaseName() {
		return "framework";
	}

	@Override
	public int getDatabaseVersion() {
		return 1;
	}

	/** 所有的Caches,包含所有的请求方式 */
	public Uri CACHES_CONTENT_URI;
	/**
	 * Set during the base constructor; because these fields have no initializer, Java does not
	 * reset them afterwards.
	 */
	public Uri HTTP_FAILURE_CONTENT_URI;
	
	@Override
	protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
