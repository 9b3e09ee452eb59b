/*
 * Robolectric tests of CacheDatabase's callback API. Each asynchronous insert, query, update or
 * delete hands its result to a callback that puts it into a blocking queue. The test thread waits
 * on that queue with a timeout. setUp binds the application context, takes the shared instance and
 * empties the caches table before each test. syncQuery is used to read the table back directly on
 * the test thread.
 */
package framework.cache.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.framework.utils.AppContext;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The framework database, written on its per-table write pools and read on the read pool. */
@RunWith(RobolectricTestRunner.class)
public class CacheDatabaseTest {

    /**
     * Callbacks run on the database's pool threads. This queue passes each result to the test
     * thread in order, without further locking.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private CacheDatabase db;
    private Uri caches;

    @Before
    public void setUp() {
        // Set before getInstance, so the database is created with the Robolectric application in
        // place.
        AppContext.setApplication(RuntimeEnvironment.getApplication());
        db = CacheDatabase.getInstance();
        caches = db.CACHES_CONTENT_URI;
        // Deletes every row directly on the write database, so each test starts from an empty
        // caches table whatever an earlier test left.
        db.getWriteDb().delete("caches", null, null);
    }

    private Object next() throws InterruptedException {
        // poll gives null after 5 s. Turning that into an AssertionError makes a callback that
        // never fires (or that threw on its thread) fail the test instead of hanging it.
        Object result = results.poll(5, TimeUnit.SECONDS);
        if (result == null) {
            throw new AssertionError("no result");
        }
        return result;
    }

    private static ContentValues cache(String key, String content) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("content", content);
        // The current time fills the date column; the tests never read it back.
        values.put("date", System.currentTimeMillis());
        return values;
    }

    @Test
    public void rowsAreInsertedQueriedAndDeleted() throws Exception {
        db.insert(caches, cache("home", "{\"a\":1}"), results::add);
        // The insert callback is expected to give the new row id as a Long.
        assertTrue((Long) next() > 0);

        // If no row matched, getString would throw on the pool thread, nothing would be queued,
        // and next would fail with "no result".
        db.query(caches, new String[]{"content"}, "key = ?", new String[]{"home"}, null, cursor -> {
            cursor.moveToFirst();
            results.add(cursor.getString(0));
        });
        assertEquals("{\"a\":1}", next());

        db.delete(caches, "key = ?", new String[]{"home"}, results::add);
        // The count is compared to a boxed Integer 1, so the delete callback must give an Integer,
        // not a Long.
        assertEquals(1, next());
        Cursor cursor = db.syncQuery(caches, null, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
    }

    @Test
    public void anUpdateThatMatchesNoRowInsertsItAndAMatchingOneReportsZero() throws Exception {
        // The update acts as an upsert: with no row matching "home", it inserts one and reports
        // the new id as a Long.
        db.update(caches, cache("home", "v1"), "key = ?", new String[]{"home"}, results::add);
        long inserted = (Long) next();
        assertTrue(inserted > 0);

        db.update(caches, cache("home", "v2"), "key = ?", new String[]{"home"}, results::add);
        // A matching update reports 0L, not the number of rows changed.
        assertEquals(0L, next());

        // buidTableUri("caches") must address the same table as CACHES_CONTENT_URI. One row with
        // the first id and v2 shows the second update changed that row in place.
        Cursor cursor = db.syncQuery(db.buidTableUri("caches"), new String[]{"_id", "content"}, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(inserted, cursor.getLong(0));
        assertEquals("v2", cursor.getString(1));
        cursor.close();
    }

    /**
     * Any table name the database does not know must be refused with IllegalArgumentException.
     */
    @Test(expected = IllegalArgumentException.class)
    public void aQueryOfAnUnknownTableIsRefused() {
        db.syncQuery(db.buidTableUri("unknown"), null, null, null, null);
    }
}
