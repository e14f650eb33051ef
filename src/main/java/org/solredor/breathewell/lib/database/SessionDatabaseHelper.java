/*
 * Stores breathing sessions in a SQLite table keyed by session time and converts rows to and from
 * BreatheSession objects. Writers build ContentValues from a session; readers query the twelve
 * columns in allColumns order and pass each row to getSessionFromCursor, which reads them by
 * position. A dirty flag marks rows not yet sent: new rows default to 1, getUnsentSessions selects
 * the flagged rows, and updateSessionSent clears the flag for one session. Most public methods
 * open their own connection and close it before returning, and each write notifies the sessions
 * content URI.
 */
package org.solredor.breathewell.lib.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.solredor.breathewell.lib.contract.BreatheSessionContract;
import org.solredor.breathewell.lib.model.BreatheSession;

public class SessionDatabaseHelper extends SQLiteOpenHelper
{
    /**
     * Time serves as both the primary key and the row id, so the table holds one row per distinct
     * time value and a second insert with the same time fails.
     */
    public static final String COL_SESSION_TIME = "time";
    public static final String COL_SESSION_COMPLETED = "completed";
    public static final String COL_SESSION_DURATION = "duraction";
    public static final String COL_SESSION_FROMREMINDER = "fromreminder";
    public static final String COL_SESSION_STRESSBEFORE = "stressbefore";
    public static final String COL_SESSION_STRESSAFTER = "stressafter";
    public static final String COL_SESSION_HEARTINITIAL = "heartinitial";
    public static final String COL_SESSION_HEARTCOMPLETED = "heartcompleted";
    public static final String COL_SESSION_COMPLETEDCYCLES = "completedcycles";
    public static final String COL_SESSION_INHALETIME = "inhaletime";
    public static final String COL_SESSION_EXHALETIME = "exhaletime";
    public static final String COL_SESSION_ISDIRTY = "isdirty";

    /**
     * Order matters: getSessionFromCursor reads indexes 0 to 11 in exactly this order, so adding
     * or moving a column here must be matched there.
     */
    private static String[] allColumns = {COL_SESSION_TIME, COL_SESSION_COMPLETED, COL_SESSION_DURATION, COL_SESSION_FROMREMINDER, COL_SESSION_STRESSBEFORE, COL_SESSION_STRESSAFTER, COL_SESSION_HEARTINITIAL, COL_SESSION_HEARTCOMPLETED, COL_SESSION_COMPLETEDCYCLES, COL_SESSION_INHALETIME, COL_SESSION_EXHALETIME, COL_SESSION_ISDIRTY};

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "Sessions";
    /**
     * Only time, completed, duration and fromreminder are NOT NULL. The stress and heart columns
     * may be NULL, and isdirty defaults to 1, so a row inserted without it counts as unsent.
     */
    private static final String DATABASE_CREATE =
            "create table " + BreatheSessionContract.SESSION_TABLE + "( "
                    + COL_SESSION_TIME + " INTEGER primary key,"
                    + COL_SESSION_COMPLETED + " INTEGER not null,"
                    + COL_SESSION_DURATION + " INTEGER not null,"
                    + COL_SESSION_FROMREMINDER + " INTEGER not null,"
                    + COL_SESSION_STRESSBEFORE + " INTEGER,"
                    + COL_SESSION_STRESSAFTER + " INTEGER,"
                    + COL_SESSION_HEARTINITIAL + " INTEGER,"
                    + COL_SESSION_HEARTCOMPLETED + " INTEGER,"
                    + COL_SESSION_COMPLETEDCYCLES + " INTEGER,"
                    + COL_SESSION_INHALETIME + " REAL,"
                    + COL_SESSION_EXHALETIME + " REAL,"
                    + COL_SESSION_ISDIRTY + " INTEGER DEFAULT 1);";

    /**
     * This equals SESSION_TABLE ("Sessions"), so addSession writes to the same table that the
     * queries read.
     */
    private static final String TABLE = DATABASE_NAME;

    /**
     * Held for the content resolver that every notifyChange call in this class uses.
     */
    private Context context;

    public SessionDatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // Kept to notify the content URI after database changes
        this.context = context;
    }

    /**
     * Booleans are stored as 1 or 0. Stress and heart values of -1 are left out, so those columns
     * stay NULL; for example, stressBefore -1 with stressAfter 3 stores NULL and 3. On a duplicate
     * time the insert returns -1 without throwing, so the caller gets no signal.
     */
    public void addSession(BreatheSession session)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(COL_SESSION_TIME, session.sessionTime);
        values.put(COL_SESSION_COMPLETED, session.didComplete ? 1 : 0);
        values.put(COL_SESSION_DURATION, session.duration);
        values.put(COL_SESSION_FROMREMINDER, session.fromReminder ? 1 : 0);
        if (session.stressBefore != -1)
        {
            values.put(COL_SESSION_STRESSBEFORE, session.stressBefore);
        }
        if (session.stressAfter != -1)
        {
            values.put(COL_SESSION_STRESSAFTER, session.stressAfter);
        }
        if (session.initialHeart != -1)
        {
            values.put(COL_SESSION_HEARTINITIAL, session.initialHeart);
        }
        if (session.completedHeart != -1)
        {
            values.put(COL_SESSION_HEARTCOMPLETED, session.completedHeart);
        }
        values.put(COL_SESSION_COMPLETEDCYCLES, session.completedCycles);
        values.put(COL_SESSION_INHALETIME, session.inhaleTime);
        values.put(COL_SESSION_EXHALETIME, session.exhaleTime);
        values.put(COL_SESSION_ISDIRTY, session.isDirty ? 1 : 0);

        db.insert(TABLE, null, values);

        db.close();
        // The notification is sent after the connection closes, with syncToNetwork false, so
        // cursors registered on the sessions URI, such as those from the provider, requery.
        context.getContentResolver().notifyChange(BreatheSessionContract.SESSIONS_CONTENT_URI, null, false);
    }

    /**
     * Reads columns by position, so the cursor must come from a query over allColumns. A NULL
     * stress or heart column leaves that field at whatever value a new BreatheSession already
     * holds.
     */
    private BreatheSession getSessionFromCursor(Cursor cursor)
    {
        BreatheSession session = new BreatheSession();

        session.sessionTime = cursor.getLong(0);
        session.didComplete = (cursor.getInt(1) == 1);
        session.duration = cursor.getInt(2);
        session.fromReminder = (cursor.getInt(3) == 1);
        //These values are nullable
        if (!cursor.isNull(4))
        {
            session.stressBefore = cursor.getInt(4);
        }
        if (!cursor.isNull(5))
        {
            session.stressAfter = cursor.getInt(5);
        }
        if (!cursor.isNull(6))
        {
            session.initialHeart = cursor.getInt(6);
        }
        if (!cursor.isNull(7))
        {
            session.completedHeart = cursor.getInt(7);
        }
        session.completedCycles = cursor.getInt(8);
        session.inhaleTime = cursor.getDouble(9);
        session.exhaleTime = cursor.getDouble(10);
        session.isDirty = (cursor.getInt(11) == 1);

        return session;
    }

    /**
     * Clears the dirty flag on the row whose time equals this session's time, using the caller's
     * connection, which it does not close; the caller owns opening and closing db. The
     * notification is sent even when no row matched.
     */
    public void updateSessionSent(BreatheSession session, SQLiteDatabase db)
    {
        ContentValues values = new ContentValues();
        values.put(COL_SESSION_ISDIRTY, 0);

        String[] args = new String[1];
        args[0] = String.valueOf(session.sessionTime);
        db.update(BreatheSessionContract.SESSION_TABLE, values, COL_SESSION_TIME + " = ?", args);

        context.getContentResolver().notifyChange(BreatheSessionContract.SESSIONS_CONTENT_URI, null, false);
    }

    public BreatheSession getLastSession()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // Ordering by time descending with a limit of 1 returns the newest session; if the table
        // is empty, the method returns null.
        Cursor cursor = db.query(BreatheSessionContract.SESSION_TABLE, allColumns, null, null, null, null, COL_SESSION_TIME + " DESC", "1");
        BreatheSession session = null;

        if (cursor != null && cursor.moveToFirst())
        {
            session = getSessionFromCursor(cursor);
        }
        cursor.close();
        db.close();

        return session;
    }

    public List<BreatheSession> getSessionsAfterDate(Calendar date)
    {
        // Defaults to newest first.
        return getSessionsAfterDate(date, "DESC");
    }

    public List<BreatheSession> getSessionsAfterDate(Calendar date, String order)
    {
        List<BreatheSession> sessions = new ArrayList<BreatheSession>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Selects sessions strictly after the calendar's instant in milliseconds: a date at 1000
        // ms includes time 1001 but not 1000. The order argument is appended to ORDER BY as given,
        // so it must be a valid direction such as ASC or DESC. At most 10000 rows are returned.
        Cursor cursor = db.query(BreatheSessionContract.SESSION_TABLE, allColumns,COL_SESSION_TIME+">?",new String[] {String.valueOf(date.getTimeInMillis())}, null, null, COL_SESSION_TIME + " " + order, "10000");

        if (cursor != null && cursor.moveToFirst())
        {
            do
            {
                BreatheSession session = getSessionFromCursor(cursor);
                sessions.add(session);

            }while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return sessions;
    }

    public List<BreatheSession> getAllSessions()
    {
        List<BreatheSession> sessions = new ArrayList<BreatheSession>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Newest first, capped at 10000 rows; an empty table gives an empty list, not null.
        Cursor cursor = db.query(BreatheSessionContract.SESSION_TABLE, allColumns, null, null, null, null, COL_SESSION_TIME + " DESC", "10000");

        if (cursor != null && cursor.moveToFirst())
        {
            do
            {
                BreatheSession session = getSessionFromCursor(cursor);
                sessions.add(session);

            }while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return sessions;
    }

    public List<BreatheSession> getUnsentSessions()
    {
        List<BreatheSession> sessions = new ArrayList<BreatheSession>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Unlike the other list queries, this one has no row limit, so it returns every row whose
        // isdirty is 1.
        Cursor cursor = db.query(BreatheSessionContract.SESSION_TABLE, allColumns, COL_SESSION_ISDIRTY+"=?", new String[] {"1"}, null, null, COL_SESSION_TIME + " DESC");

        if (cursor != null && cursor.moveToFirst())
        {
            do
            {
                BreatheSession session = getSessionFromCursor(cursor);
                sessions.add(session);

            }while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return sessions;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    public void wipe()
    {
        SQLiteDatabase db = this.getWritableDatabase();

        // Dropping and then recreating the table through onCreate deletes every session while
        // keeping the schema usable for later calls.
        db.execSQL("DROP TABLE IF EXISTS " + BreatheSessionContract.SESSION_TABLE);
        onCreate(db);

        db.close();

        context.getContentResolver().notifyChange(BreatheSessionContract.SESSIONS_CONTENT_URI, null, false);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs the old and new version numbers.
        Log.w(SessionDatabaseHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
    }

}
