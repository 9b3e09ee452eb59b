package framework.cache.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.framework.manager.threadpool.ThreadCallback;
import com.framework.manager.threadpool.TaskScheduler;
import com.framework.utils.AppContext;
import common.log.Logger2;

import framework.cache.db.table.DbTable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 数据库 Provider 的基类，提供数据库操作的基本方法。<br>
 * 为了方便操作数据库 Provider 操作上被设计成了单例模式，如需自定义数据库请扩展此类<br>
 * 如需复杂数据表结构，请在 table 包下建对应的表结构，参考 {@link DbTable}
 */
public abstract class BaseDatabaseProvider {
    /**
     * Map from table name, or the default key, to that table's write pool; poolFor creates it
     * lazily and clear sets it back to null.
     */
    private ConcurrentHashMap<String, WritePool> threadPools;
    /**
     * Writes use the helper's writable database, while syncQuery uses the separate read-only
     * connection cached by DatabaseHelper.getReadableDatabase.
     */
    protected SQLiteOpenHelper mOpenHelper = null;
    /**
     * 数据库表集合
     */
    protected ArrayList<DbTable> mTables = new ArrayList<DbTable>();
    /**
     * uri匹配器
     */
    protected UriMatcher mUriMatcher;

    /**
     * 表结构初始化，请在该方法内部初始化表结构，即 {@link BaseDatabaseProvider#mTables}
     */
    protected abstract void initTables();

    /**
     * 异常log的打印，需要的请扩展此方法
     *
     * @param exception 需要打印的异常
     */
    protected void logException(Throwable exception) {
    }

    /**
     * The order matters: buildUriMatcher reads mTables, so initTables must run first. mTables
     * already exists at this point because field initializers run before this body. initTables,
     * getDatabaseName and getDatabaseVersion run before any subclass field initializer or
     * constructor body, so their overrides must not rely on state set there.
     */
    protected BaseDatabaseProvider() {
		initTables();
		mUriMatcher = buildUriMatcher();
		// The file name is the subclass database name plus .db, which gives framework.db for
		// CacheDatabase.
		mOpenHelper = new DatabaseHelper(AppContext.getApplication(), getDatabaseName() + ".db");
    }

    /**
     * 每个表使用一个单线程写入线程池，无表名的 URI 使用默认线程池
     */
    private synchronized WritePool poolFor(Uri uri){
		// A null or empty URI, such as the Uri.EMPTY that sqlQuery passes, shares one pool under
		// this key; any other URI is keyed by its first path segment.
		String tableName = "defaultKey";
		if (uri != null && !uri.equals(Uri.EMPTY)) {
			tableName = getTableNameFromUri(uri);
		}
		WritePool result = null;
		if (threadPools == null) {
			threadPools = new ConcurrentHashMap<String, WritePool>();
		} else {
			result = threadPools.get(tableName);
		}
		// The method is synchronized on the provider, so two callers cannot create separate pools
		// for the same table, and every write to one table lands on the same pool.
		if (result == null) {
			// A WritePool is built with one core thread and one maximum thread, so tasks for one
			// table never overlap, while different tables can write in parallel.
			result = new WritePool();
			threadPools.put(tableName, result);
		}
		return result;
    }

    /**
     * 根据表名获取该表的URI
     *
     * @param tableName 表名
     * @return 该表的URI
     */
    public Uri buidTableUri(String tableName) {
        // Produces the same authority and single-segment path that buildUriMatcher registers, so
        // URIs built here match with code 0.
        return Uri.parse("content://" + getAuthority() + "/" + tableName);
    }

    /**
     * 清理数据，清理 sqlite 打开状态，关闭 sqlite,清理之后无法制程使用该类的方法。
     */
    public void clear() {
        // After this, mUriMatcher and mOpenHelper are null, so a later query, update or write that
        // reaches them fails. Clearing mTables empties only the in-memory list; the tables stay in
        // the database file.
        mUriMatcher = null;

        if (mTables != null) {
            mTables.clear();
        }
        if (threadPools != null) {
        	// Each table's pool is stopped with shutdownNow before the helper is closed. Resetting
        	// threadPools lets a later poolFor call build a fresh map.
        	for (WritePool pool : threadPools.values()) {
				if (pool != null) {
					pool.shutdownNow();
				}
			}
        	threadPools = null;
        }

        // DatabaseHelper.close also closes the cached read-only connection.
        if (mOpenHelper != null) {
            mOpenHelper.close();
            mOpenHelper = null;
        }
    }

    /**
     * 创建表，在 sqlite 初始化时，会回调此方法，默认实现是创建 {@link BaseDatabaseProvider#mTables} 中包含的所有表。
     * 如想自定义表创建过程请重写此方法。<br>
     * 在大多数情况下并不需要重写，不推荐重写，有特殊情况时可以参考父类的实现。
     *
     * @param db {@link SQLiteDatabase} 对象。
     */
    protected void createTables(SQLiteDatabase db) {
        // Called from DatabaseHelper.onCreate when the file has no schema yet; tables are created
        // in the order initTables added them.
        ArrayList<DbTable> tables = getTables();
        for (DbTable table : tables) {
            table.createTable(db);
        }
    }

    /**
     * 删除符合条件的记录，该方法在写线程中异步执行。
     *
     * @param uri           需要删除的表URI
     * @param whereClause   该表的删除条件
     * @param whereArgs     该表的删除参数
     * @param listener  当前方法的结果监听器
     */
    public void delete(final Uri uri, final String whereClause, final String[] whereArgs,
                                          final ThreadCallback<Integer> listener) {
        // A null uri is only logged; the task still goes to the default-key pool.
        if (uri == null) {
        	Logger2.i("uri==null,delete");
        }
        WriteDbThread writeThread=new WriteDbThread() {
			
			@Override
			public void run() {
		        // The table name and the WHERE clause are built on the write thread. For example,
		        // .../table/7 with whereClause "a = ?" and args [x] yields "(a = ?) AND (_id = ?)"
		        // with parameters [x, 7].
		        String tableName = getTableNameFromUri(uri);
		        int result = 0;
		        WhereClause where = buildSelection(uri, whereClause, whereArgs);
		        try {
		            result = mOpenHelper.getWritableDatabase().delete(tableName, where.getSelection(),
		                    where.getParameters());
		            // The listener receives the number of deleted rows; if any exception is thrown
		            // it is not called at all.
		            if(listener!=null){
		            	listener.onCompleted(result);
		            }
		        } catch (Throwable exception) {
		        	Logger2.d(exception, "");
		            logException(exception);
		        }
				
			}
		};
		// Deletes share the per-table pool with inserts and updates, so they never overlap with
		// other writes to the same table.
		poolFor(uri).execute(writeThread);
    }

    /**
     * 执行升级数据库操作，如修改了旧数据库的表结构，需要在该更新该表结构。
     * 默认实现了 {@link BaseDatabaseProvider#mTables} 中所有表结构的升级方法 {@link DbTable#upgradeTable(SQLiteDatabase, int)}
     * 如想自定义升级过程请重写此方法。<br>
     * 在大多数情况下并不需要重写，不推荐重写，有特殊情况时可以参考父类的实现。
     *
     * @param db         {@link SQLiteDatabase} 对象。
     * @param oldVersion 旧版本号
     */
    protected void doUpgrade(SQLiteDatabase db, int oldVersion) {
        // Passes the old version to every listed table and lets each DbTable decide what to
        // change.
        ArrayList<DbTable> tables = getTables();
        for (DbTable table : tables) {
            table.upgradeTable(db, oldVersion);
        }
    }

    /**
     * 删除该数据库中的所有表。如果想删除整个数据库，直接删除 db 文件即可。
     * 在大多数情况下并不需要重写，不推荐重写。
     *
     * @param db {@link SQLiteDatabase} 对象。
     */
    protected void dropTables(SQLiteDatabase db) {
        // Drops each listed table; the database file itself stays in place.
        ArrayList<DbTable> tables = getTables();
        for (DbTable table : tables) {
            table.dropTable(db);
        }
    }

    /**
     * 执行自定义SQL语句。
     *
     * @param uri 需要执行自定义SQL语句的 table uri
     * @param sql 要执行的SQL语句
     */
    public void execRawSQL(final Uri uri, final String sql) {
        // A missing uri or an empty sql returns without queuing anything. The uri only chooses
        // which table's pool runs the statement; the SQL itself may touch any table.
        if (uri == null || TextUtils.isEmpty(sql)) {
            return;
        }
        WriteDbThread writeThread=new WriteDbThread() {
			@Override
			public void run() {
		        // Only SQLException is caught here; other runtime exceptions propagate out of
		        // run().
		        try {
		            mOpenHelper.getWritableDatabase().execSQL(sql);
		        } catch (SQLException e) {
		        	Logger2.d(e, "");
		            logException(e);
		        }
			}
		};
		poolFor(uri).execute(writeThread);
    }

    /**
     * 获取某一指定表，如果不存在该表则返回null
     *
     * @param tabIndex 被查询的表名
     * @return 该表对应的 {@link DbTable}
     */
    public DbTable getTable(int tabIndex) {
        // The first match in mTables order wins; if nothing matches, the method returns null.
        for (DbTable table : mTables) {
            // Compares the table name with the decimal text of tabIndex.
            if (table.getTableName().equals(String.valueOf(tabIndex))) {
                return table;
            }
        }
        return null;
    }

    /**
     * 获取该数据库的表集合
     *
     * @return 表集合
     */
    public ArrayList<DbTable> getTables() {
        // Returns the live list, not a copy, so changes made by callers affect table creation,
        // upgrade and drop.
        return mTables;
    }

    /**
     * 获取该数据库可写状态下的版本
     *
     * @return 可写状态下的版本
     */
    public SQLiteDatabase getWriteDb() {
        // Goes through DatabaseHelper.getWritableDatabase, which runs beforeOpenDatabase first and
        // may trigger onCreate or onUpgrade on the first open.
        return mOpenHelper.getWritableDatabase();
    }

    /**
     * 插入某一行数据,仅支持一条数据的插入，请不要尝试一个循环插入多条数据。<br>
     * 如果需要插入多条数据，请参考 {@link #insert(Uri, List)} 方法
     *
     * @param uri             需要插入的目标表 URI
     * @param contentValues 需要插入的数据
     * @param listener    当前方法的结果监听器
     */
    public void insert(final Uri uri, final ContentValues contentValues, final ThreadCallback<Long> listener) {
        // A null uri is only logged, as in delete, and the task goes to the default-key pool.
        if (uri == null) {
        	Logger2.i("uri==null,insert");
        }

        WriteDbThread writeThread=new WriteDbThread() {
			
			@Override
			public void run() {
				SQLiteDatabase db = null;
		        long rowId = 0;
		        try {
		            // The listener receives the new row id, or -1 when SQLiteDatabase.insert
		            // rejects the row. If an exception is thrown before or during the insert, the
		            // listener is skipped.
		            db = mOpenHelper.getWritableDatabase();
		            String tableName = getTableNameFromUri(uri);
		            rowId = db.insert(tableName, null, contentValues);
		            if(listener!=null){
		            	listener.onCompleted(rowId);
		            }
		        } catch (Exception e) {
		        	Logger2.d(e, "");
		            logException(e);
		        }
			}
		};
	 	poolFor(uri).execute(writeThread);
    }

    /**
     * 异步查询某一表结果,仅支持单表查询，请不要尝试使用多表查询。<br>
     *
     * @param uri              需要查询的目标表
     * @param projection       需要查询的列，如查询多列时请使用英文逗号分隔，如 {col1,col2,col3} ，无需查询全部字段时请传递 null
     * @param selection        查询条件
     * @param selectionArgs    查询参数
     * @param sortOrder        排序的列
     * @param listener     当前方法的结果监听器
     */
    public void query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs,
                             final String sortOrder, final ThreadCallback<Cursor> listener) {
        // A null uri returns quietly. Without a listener nothing is queried, since the cursor
        // would have nowhere to go.
        ReadDbThread readDbThread=new ReadDbThread() {
			@Override
			public void run() {
		        if (uri == null) {
		            return;
		        }
		
		        if (listener != null) {
		            Cursor cursor = null;
		            try {
		                // An unknown URI makes syncQuery throw IllegalArgumentException, which is
		                // caught and logged here, so the listener is not called. If the database
		                // query itself fails, syncQuery returns null and the listener receives
		                // null.
		                cursor = syncQuery(uri, projection, selection, selectionArgs, sortOrder);
		                listener.onCompleted(cursor);
		            } catch (Exception exception) {
		            	Logger2.d(exception, "");
		                logException(exception);
		            } finally {
		                // The cursor is closed as soon as onCompleted returns, so listeners must
		                // read it inside the callback and must not keep it.
		                if (cursor != null && !cursor.isClosed()) {
		                    cursor.close();
		                }
		            }
		        }
			}
		};
		// Reads bypass the per-table write pools and go to the shared scheduler, so a query can
		// run while a write to the same table is still queued.
		TaskScheduler.getInstance().addTask(readDbThread);
    }

    /**
     * 以异步的方式执行某一SQL方法，不推荐使用该方法。
     *
     * @param sql      需要执行的SQL参数，不需要传递 ? 的参数
     * @param param    需要替换的参数
     * @param listener 当前方法的结果监听器
     */
    public void sqlQuery(final String sql, final String[] param, final ThreadCallback<Cursor> listener) {
       // Runs on the default-key write pool (Uri.EMPTY) through the writable connection, so raw
       // queries are serialized with other writes that have no table, not run on the read pool.
       WriteDbThread writeDbThread=new WriteDbThread() {
		
		@Override
		public void run() {
	        Cursor cursor = null;
	        try {
	            // If rawQuery throws, cursor stays null and the listener still receives null,
	            // unlike query, where the listener is skipped.
	            cursor = mOpenHelper.getWritableDatabase().rawQuery(sql, param);
	
	        } catch (Exception e) {
	            Logger2.d(e, "");
	            logException(e);
	        }
	        if (listener != null) {
	            try {
	                listener.onCompleted(cursor);
	            } catch (Exception e) {
	            	Logger2.d(e, "");
	                logException(e);
	            }finally {
	                // As in query, the cursor is closed once the callback returns.
	                if (cursor != null && !cursor.isClosed()) {
	                    cursor.close();
	                }
	            }
	        }else{
	            if (cursor != null) {
	                cursor.close();
	            }
	        }
		}
	};
	poolFor(Uri.EMPTY).execute(writeDbThread);
    }

    /**
     * 同步的方式查询某一表数据，请不要尝试同时查询多张表。该方法会同步查询目标表。
     *
     * @param uri           需要查询的目标表 URI
     * @param projection    需要查询的列
     * @param selection     查询条件
     * @param selectionArgs 查询参数
     * @param sortOrder     排序的列
     * @return 查找出的结果 Cursor
     * @throws IllegalArgumentException 传递非法 URI 时抛出此异常
     */
    public Cursor syncQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri == null) {
        	Logger2.i("uri==null,syncQuery");
        }

        int match = mUriMatcher.match(uri);
        if (match == -1) {
        	Logger2.d("querying unknown URI: %s", uri);
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        Cursor result = null;
        WhereClause where = buildSelection(uri, selection, selectionArgs);
        String tableName = getTableNameFromUri(uri);

        // Uses the cached read-only connection; a failure is logged and null is returned. The
        // caller owns the returned cursor and must close it.
        try {
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            result = db.query(tableName, projection, where.getSelection(), where.getParameters(),
                    null, null, sortOrder);
        } catch (Exception e) {
        	Logger2.d(e, "");
            logException(e);
        }

        return result;
    }

    /**
     * 使用sql语句同步查询
     *
     * @param sql       需要执行的sql语句，不需要传递 ? 的参数
     * @param arge    查询的替换参数
     * @return cursor
     */
    public Cursor syncSqlQuery(final String sql, final String[] arge) {
   	 	Cursor cursor=null;
        try {
            // Runs on the caller's thread through the writable connection; it returns null on
            // failure, and the caller must close the cursor.
            cursor = mOpenHelper.getWritableDatabase().rawQuery(sql, arge);
        } catch (Exception e) {
            Logger2.d(e, "");
            logException(e);
        }
        return cursor;
    }

    /**
     * 更新某一行的值
     *
     * @param uri           需要更新的目标表
     * @param values        新的值
     * @param whereClause   更新条件
     * @param whereArgs     更新条件参数
     * @param listener  当前方法的结果监听器
     */
    public void update(final Uri uri, final ContentValues values, final String whereClause, final String[] whereArgs,
                                        final ThreadCallback<Long> listener) {
        if (uri == null) {
        	Logger2.i("uri==null,update");
        }
        
        WriteDbThread writeDbThread=new WriteDbThread() {
			@Override
			public void run() {
		        String tableName = getTableNameFromUri(uri);
		        SQLiteDatabase db = null;
		        WhereClause where = new WhereClause();
		        where.appendClause(whereClause, whereArgs);
		        long rowId = -1;
		
		        // An unmatched URI is not rejected here. For example, .../table/9 adds (_id = 9)
		        // to the caller's condition; if whereClause is empty, that id condition is the
		        // whole WHERE.
		        int match = mUriMatcher.match(uri);
		        if (match == -1) {
		            String rowIdText = getRowIdFromUri(uri);
		            where.appendClause("_id = ?", rowIdText);
		        }
		
		        try {
		            db = mOpenHelper.getWritableDatabase();
		            // db.update returns the number of changed rows. An exception leaves rowId at
		            // -1, which skips the insert branch below.
		            rowId = db.update(tableName, values, where.getSelection(), where.getParameters());
		        } catch (Exception exception) {
		            Logger2.d(exception, "");
		            logException(exception);
		        }
		
		        // Upsert mapping: when no row changed, the values are inserted as a new row and
		        // its id is reported, for example 42, while a failed insert reports -1. Any
		        // positive count, for example 3 rows updated, is reported as 0. The WHERE
		        // condition is not applied to the inserted row.
		        if (rowId == 0 && db != null) {
		            // 没有更新到任何行，执行插入操作
		            long insert = db.insert(tableName, null, values);
		            // A failed insert returns -1, which is reported as -1.
		            if (insert > 0) {
		                rowId = insert;
		            } else {
		                rowId = -1;
		            }
		        } else if (rowId > 0) {
		            rowId = 0;
		        }
		
		        // The listener receives the mapped value, including -1 when the update threw.
		        if (listener != null) {
		            listener.onCompleted(rowId);
		        }
		    	
			}
		};
		poolFor(uri).execute(writeDbThread);
    }

    /**
     * 根据表集合生成 URI 匹配器 {@link UriMatcher}等同于 new UriMatcher(UriMatcher.NO_MATCH);
     */
    private UriMatcher buildUriMatcher() {
        // With NO_MATCH, match() returns -1 for anything not registered. Each table is registered
        // under authority/tableName with the shared code 0.
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        ArrayList<DbTable> tables = getTables();
        for (DbTable table : tables) {
            String tableName = table.getTableName();
            matcher.addURI(getAuthority(), tableName, 0);
        }
        return matcher;
    }

    /**
     * @return 返回数据库名
     */
    public abstract String getDatabaseName();

    /**
     * @return 返回数据库版本
     */
    public abstract int getDatabaseVersion();

    /**
     * @return 返回 URI AUTHORITY
     */
    private String getAuthority() {
        // The authority is a fixed prefix followed by getDatabaseName(), so subclasses with
        // different database names get different URIs.
        return "acme" + getDatabaseName();
    }

    /**
     * 从 URI 中获取 rowId
     *
     * @param uri 需要获取 rowId 的 URI
     * @return 获取到的 rowId
     */
    private String getRowIdFromUri(Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        String result = "";
        if (pathSegments != null && pathSegments.size() > 1) {
            result = uri.getPathSegments().get(1);
        }
        return result;
    }

    /**
     * 插入多行数据
     *
     * @param uri            需要插入的目标表
     * @param contentValues 需要插入的数据
     * @param listener   当前方法的结果监听器
     */
    public void insert(final Uri uri, final List<ContentValues> contentValues, final ThreadCallback<long[]> listener) {
	   	 WriteDbThread writeDbThread=new WriteDbThread() {
			@Override
			public void run() {
	        // Runs the synchronous batch insert on the table's write pool. The listener receives
	        // the per-row ids, or null when the uri is null, the list is empty or the transaction
	        // failed.
	        long[] result = insert(uri, contentValues);
	        if (listener != null) {
	            listener.onCompleted(result);
	        }
			}
		};
		poolFor(uri).execute(writeDbThread);
    }

    /**
     * 支持group by,having异步查询某一表结果。<br>
     *
     * @param uri              查询的表URI
     * @param projection       查询的输出字段，查询多个字段时请使用英文逗号分隔，如 {col1,col2,col3} ，无需查询全部字段时请传递 null
     * @param selection        查询的条件
     * @param selectionArgs    查询的参数
     * @param groupby          将结果根据某一字段分组
     * @param having           根据分组的字段对分组结果进行筛选
     * @param sortOrder        排序的列，相同字段需使用英文逗号分隔，如 {col1,col2,col3} ，无需查询全部字段时请传递 null
     * @param listener         当前方法的结果监听器
     */
    
    public void query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs,
                             final String groupby, final String having, final String sortOrder,
                             final ThreadCallback<Cursor> listener) {
        ReadDbThread readDbThread=new ReadDbThread() {
			@Override
			public void run() {
		        // Same flow as the five-argument query, including closing the cursor once the
		        // callback returns, with GROUP BY and HAVING passed through.
		        if (uri == null) {
		            return;
		        }
		
		        if (listener != null) {
		            Cursor cursor = null;
		            try {
		                cursor = syncQuery(uri, projection, selection, selectionArgs, groupby, having, sortOrder);
		                listener.onCompleted(cursor);
		            } catch (Exception exception) {
		            	Logger2.d(exception, "");
		                logException(exception);
		            } finally {
		                if (cursor != null && !cursor.isClosed()) {
		                    cursor.close();
		                }
		            }
		        }
			}
		};
		TaskScheduler.getInstance().addTask(readDbThread);
    }

    /**
     * 插入多行数据
     *
     * @param uri             需要插入的目标表
     * @param contentValues 需要插入的数据
     * @return 插入结果 -1为未插入 >0 为插入的行
     */
    public long[] insert(Uri uri, List<ContentValues> contentValues) {
        // A null uri or an empty list returns null before any database work.
        if (uri == null) {
        	Logger2.i("uri==null,insert");
            return null;
        }
        if (contentValues == null || contentValues.size() == 0) {
        	Logger2.i("values is empty");
            return null;
        }
        long[] result = new long[contentValues.size()];
        try {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            String tableName = getTableNameFromUri(uri);
            // All rows go in one transaction, which commits only if the loop finishes; an
            // exception rolls everything back and null is returned. A row that
            // SQLiteDatabase.insert rejects gets -1 in its slot while the other rows still commit,
            // for example [5, -1, 6].
            db.beginTransaction();
            try {
                for (int i = 0; i < contentValues.size(); i++) {
                    result[i] = -1;
                    result[i] = db.insert(tableName, null, contentValues.get(i));
                }
                db.setTransactionSuccessful();
            } finally {
                // Ends the transaction on every path, including when an exception is thrown.
                db.endTransaction();
            }
        } catch (Exception e) {
        	Logger2.e(e);
            logException(e);
            return null;
        }
        return result;
    }

    /**
     * Combines the caller's selection with an _id condition taken from the URI's second segment.
     * With no selection and no id the result is an empty string, which SQLiteDatabase query and
     * delete treat as no WHERE clause.
     */
    private WhereClause buildSelection(Uri uri, String selection, String[] selectionArgs) {
        WhereClause where = new WhereClause();
        where.appendClause(selection, selectionArgs);
        String rowId = getRowIdFromUri(uri);
        if (!TextUtils.isEmpty(rowId)) {
            where.appendClause("_id = ?", rowId);
        }
        return where;
    }

    /**
     * 根据 URI 获取该URL的表名
     *
     * @param uri 需要获取表名的URL
     * @return 该URI的表名
     */
    private String getTableNameFromUri(Uri uri) {
        String result = "";
        if (uri != null) {
        	Logger2.i("uri=" + uri.toString());
            List<String> segments = uri.getPathSegments();
            if (segments != null) {
                result = segments.get(0);
            }
        } else
        	Logger2.i("uri=null" + this.toString());

        return result;
    }

    /**
     * 支持group by,having的同步查询方法
     *
     * @param uri           主查询表
     * @param projection    输出字段
     * @param selection     查询条件字段
     * @param selectionArgs 查询条件字段参数
     * @param groupBy       查询结果分组字段，支持多个，使用逗号分隔，如 col1,col2,col3
     * @param having        对group by的结果进行过滤，如count(a.id)>3，且必须要带 group by 字段才有效
     * @param sortOrder     查询后的结果排序字段，如col1,col2,col3
     * @return 查找出的结果 Cursor
     */
    public Cursor syncQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String groupBy,
                                 String having, String sortOrder) {
        if (uri == null) {
        	Logger2.i("uri==null,syncQuery");
        }

        // Uses the same URI check and read-only connection as the five-argument syncQuery. groupBy
        // and having go straight to SQLiteDatabase.query, and having has an effect only when
        // groupBy is set.
        int match = mUriMatcher.match(uri);
        if (match == -1) {
        	Logger2.d("querying unknown URI: %s", uri);
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        Cursor result = null;
        WhereClause where = buildSelection(uri, selection, selectionArgs);
        String tableName = getTableNameFromUri(uri);

        try {
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            result = db.query(tableName, projection, where.getSelection(), where.getParameters(),
                    groupBy, having, sortOrder);
        } catch (Exception e) {
        	Logger2.d(e, "");
            logException(e);
        }

        return result;
    }

    /**
     * 某一行的值,仅支持单行数据的插入,除了需要重写的逻辑其它默认与直接写入数据库操作相同。
     *
     * @param uri            需要更新到目标表
     * @param contentValues 更新到的值
     * @return 已经插入的行rowID或者 0
     */
    public long insert(Uri uri, ContentValues contentValues) {
        if (uri == null) {
        	Logger2.i("uri==null,insert");
        }

        // Runs on the caller's thread, outside any write pool, so it is not ordered with queued
        // writes for the table. It returns the new row id, -1 if SQLite rejects the row, or 0 if
        // an exception is thrown.
        String tableName = getTableNameFromUri(uri);
        long rowId = 0;
        try {
            rowId = mOpenHelper.getWritableDatabase().insert(tableName, null, contentValues);
        } catch (Exception e) {
        	Logger2.d(e, "");
            logException(e);
        }

        return rowId;
    }

    /**
     * Hook run before every open, including each getReadableDatabase call that returns the cached
     * connection.
     */
    protected void beforeOpenDatabase() {
    }

    /**
     * Called by DatabaseHelper.onUpgrade, which delegates here rather than to doUpgrade.
     */
    protected abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * Adds a second, read-only connection kept in readDb to SQLiteOpenHelper; opening and closing
     * are synchronized on the helper.
     */
    protected class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Opened lazily and reused until close.
         */
        private SQLiteDatabase readDb;
        private String databaseName;

        public DatabaseHelper(Context context, String databaseName) {
            // getDatabaseVersion is read once here, and this is the version the helper creates or
            // upgrades to.
            super(context, databaseName, null, getDatabaseVersion());
            this.databaseName = databaseName;
        }

        @Override
        public synchronized void close() {
            // Closes the writable connection first, then the cached read-only one, and clears
            // readDb so the next read reopens it.
            super.close();
            if (readDb != null && readDb.isOpen()) {
                readDb.close();
            }
            readDb = null;
        }

        @Override
        public synchronized SQLiteDatabase getReadableDatabase() {
            beforeOpenDatabase();
            if (readDb != null) {
                return readDb;
            }

            try {
                // Opening for write first lets SQLiteOpenHelper create the file or run onCreate or
                // onUpgrade, so the read-only open below sees the current schema. If that open
                // fails, it is logged and the read-only open is still tried.
                getWritableDatabase();
            } catch (SQLiteException e) {
                Logger2.w(e,
                        "DatabaseHelper Couldn't open " + databaseName + " for writing (will try read-only):");
            }

            String path = AppContext.getApplication().getDatabasePath(databaseName).getPath();

            readDb = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
            // A read-only connection cannot be upgraded, so a version mismatch, for example a file
            // at 1 while getDatabaseVersion returns 2, throws.
            if (readDb.getVersion() != getDatabaseVersion()) {
                throw new SQLiteException("Can't upgrade read-only database from version "
                        + readDb.getVersion() + " to " + getDatabaseVersion() + ": " + path);
            }
            // onOpen is called by hand because this connection was not opened through
            // SQLiteOpenHelper.
            onOpen(readDb);
            return readDb;
        }

        @Override
        public synchronized SQLiteDatabase getWritableDatabase() {
            beforeOpenDatabase();
            return super.getWritableDatabase();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	Logger2.d("create the new database...");
            // Runs only when the database has no schema yet.
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	Logger2.d("update the database...oldVersion=%d,newVersion=%d", oldVersion,
                    newVersion);
            BaseDatabaseProvider.this.onUpgrade(db, oldVersion, newVersion);
        }
    }
}
