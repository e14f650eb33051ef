/*
 * Sends stored breathing sessions that are still unsent to the phone over the Courier link.
 * enqueueWork hands an intent to JobIntentService under JOB_ID. onHandleWork ignores the intent's
 * contents and reads every unsent session. For each one it delivers the session, then flags it
 * sent, using one writable database opened before the loop and closed after it.
 */
package org.solredor.breathewell;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import java.util.List;

import me.brasanor.courier.Courier;

import org.solredor.breathewell.lib.database.SessionDatabaseHelper;
import org.solredor.breathewell.lib.model.BreatheSession;

/**
 * Sends each unsent session to the phone as "/newsession" and marks it sent. The work runs on the
 * JobIntentService's background thread; the message itself is handed over at once.
 */
public class SessionService extends JobIntentService {
    private static final String LOG_TAG = SessionService.class.getSimpleName();

    /** Unique among the app's jobs. */
    static final int JOB_ID = 1000;

    public static void enqueueWork(Context context, Intent work) {
        // Every intent enqueued under this JOB_ID goes into the same queue for this service class.
        enqueueWork(context, SessionService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        SessionDatabaseHelper helper = new SessionDatabaseHelper(this);
        // The list is read once before the loop, so a session added while the job runs waits for a
        // later job.
        List<BreatheSession> unsent = helper.getUnsentSessions();

        SQLiteDatabase db = helper.getWritableDatabase();
        for (BreatheSession s : unsent) {
            Log.i(LOG_TAG, "Sending session " + s.sessionTime);
            Courier.deliverMessage(this, "/newsession", s);
            // The flag is written right after the hand-over; the same db instance is reused so
            // each update does not open its own connection.
            helper.updateSessionSent(s, db);
        }
        db.close();
    }
}
