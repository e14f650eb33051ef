/*
 * Robolectric tests for the app's content provider, reached only through the application's
 * ContentResolver using BreatheSessionContract's URIs and MIME types. The same steps run on the
 * sessions and surveys tables: two inserts, an update and a delete by "time=?", then queries of
 * the whole table and of single rows by id. No query runs before the writes, so the writes must
 * work on a provider that has not yet been read. The test then checks change notifications and
 * getType. The second test checks that unknown paths, and row URIs used for writes, throw
 * IllegalArgumentException and write nothing.
 */
package org.solredor.breathewell.lib;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.solredor.breathewell.lib.contract.BreatheSessionContract.*;

/** Sessions and surveys through a ContentResolver, as the sync adapter reaches them. */
@RunWith(RobolectricTestRunner.class)
public class BreatheWellProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static ContentValues row(Uri table, long time) {
        ContentValues values = new ContentValues();
        values.put("time", time);
        values.put("completed", 1);
        // The identity check works because the contract constant itself is passed in. Session rows
        // also need the "duraction" and "fromreminder" columns, spelled as given; survey rows take
        // only time and completed.
        if (table == SESSIONS_CONTENT_URI) {
            values.put("duraction", 60);
            values.put("fromreminder", 0);
        }
        return values;
    }

    private int count(Uri uri) {
        // A null projection, selection and order return every column and row. The cursor is closed
        // before the count is returned.
        Cursor cursor = resolver.query(uri, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void insertUpdateDeleteWorkBeforeAnyQueryAndQueriesFindTheRows() {
        for (Uri table : new Uri[] {SESSIONS_CONTENT_URI, SURVEYS_CONTENT_URI}) {
            // The returned URI's id equals the inserted time, 1000. The later lookups by ids 1000
            // and 2000 match rows by that same value.
            assertEquals(ContentUris.withAppendedId(table, 1000), resolver.insert(table, row(table, 1000)));
            resolver.insert(table, row(table, 2000));
            ContentValues sent = new ContentValues();
            sent.put("isdirty", 0);
            // update and delete return how many rows they changed: exactly one each, matched by
            // time.
            assertEquals(1, resolver.update(table, sent, "time=?", new String[] {"1000"}));
            assertEquals(1, resolver.delete(table, "time=?", new String[] {"2000"}));

            assertEquals(1, count(table));
            Cursor one = resolver.query(ContentUris.withAppendedId(table, 1000), new String[] {"isdirty"}, null, null, null);
            assertTrue(one.moveToFirst());
            // isdirty reads 0, the value set by the update, on the row found by its id.
            assertEquals(0, one.getInt(0));
            one.close();
            assertEquals(0, count(ContentUris.withAppendedId(table, 2000)));
        }
        boolean notified = false;
        for (ShadowContentResolver.NotifiedUri change : shadowOf(resolver).getNotifiedUris()) {
            // The loop ORs over every notification the resolver recorded. Only a notification for
            // the surveys table URI is required.
            notified |= change.uri.equals(SURVEYS_CONTENT_URI);
        }
        assertTrue(notified);

        assertEquals(SESSIONS_CONTENT_TYPE, resolver.getType(SESSIONS_CONTENT_URI));
        assertEquals(SESSIONS_CONTENT_ITEM_TYPE, resolver.getType(ContentUris.withAppendedId(SESSIONS_CONTENT_URI, 1000)));
        assertEquals(SURVEYS_CONTENT_TYPE, resolver.getType(SURVEYS_CONTENT_URI));
        assertEquals(SURVEYS_CONTENT_ITEM_TYPE, resolver.getType(ContentUris.withAppendedId(SURVEYS_CONTENT_URI, 1000)));
    }

    @Test
    public void unknownUrisAndRowUrisForWritesAreRefused() {
        // "sessions/today" matches no provider path, so both query and getType refuse it.
        final Uri unknown = Uri.parse("content://" + CONTENT_AUTHORITY + "/sessions/today");
        final Uri oneRow = ContentUris.withAppendedId(SURVEYS_CONTENT_URI, 1000);
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(unknown));
        // A row URI is accepted by query and getType (first test) but refused by insert, update
        // and delete.
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(oneRow, row(SURVEYS_CONTENT_URI, 1000)));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(oneRow, row(SURVEYS_CONTENT_URI, 1000), null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(oneRow, null, null));
        // The table is still empty, so the refused insert wrote nothing.
        assertEquals(0, count(SURVEYS_CONTENT_URI));
    }
}
