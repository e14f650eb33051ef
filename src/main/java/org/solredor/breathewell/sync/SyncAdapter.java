/*
 * Synchronizes breathing sessions and surveys between the local content provider and a remote API
 * in the background. onPerformSync reads a bit mask of flags from the extras and stops if no
 * Google ID token can be obtained. It then sends the profile and, for each selected kind, uploads
 * unsent rows and, when pulling, downloads server rows and inserts as one batch those whose time
 * value is missing locally. Server and local rows are matched only by time, and the batch holds
 * inserts only. performSync is the static entry point for requesting an expedited manual sync with
 * chosen flags.
 */
package org.solredor.breathewell.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.solredor.breathewell.APIHelper;
import org.solredor.breathewell.SurveyHelper;
import org.solredor.breathewell.lib.Parser;
import org.solredor.breathewell.lib.contract.BreatheSessionContract;
import org.solredor.breathewell.lib.database.SessionDatabaseHelper;
import org.solredor.breathewell.lib.database.SurveyDatabaseHelper;
import org.solredor.breathewell.lib.model.BreatheSession;
import org.solredor.breathewell.lib.model.Survey;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = "SyncAdapter";

    /**
     * Each kind has its own bit, so flags can be OR-ed together and tested with a mask.
     */
    public static final int SYNC_SESSIONS = 1 << 0;
    public static final int SYNC_SURVEYS  = 1 << 1;
    public static final int SYNC_PROFILE  = 1 << 2;
    /**
     * SYNC_PUSH equals 7, covering the sessions, surveys and profile bits, while SYNC_PULL is 8.
     */
    public static final int SYNC_PUSH     = 1 << 0 | 1 << 1 | 1 << 2;
    public static final int SYNC_PULL     = 1 << 3;

    /**
     * Bundle key under which performSync stores the flag mask and onPerformSync reads it back.
     */
    public static String SYNC_FLAGS = "SYNC_FLAGS";
    /**
     * Equals 15 (7 | 8): upload every kind and also download server rows.
     */
    public static final int SYNC_ALL = SYNC_PUSH | SYNC_PULL;

    /**
     * Used to query the local provider and to apply the batched inserts.
     */
    private final ContentResolver resolver;

    public SyncAdapter(Context context, boolean autoInitialize)
    {
        // Delegates with parallel syncs turned off.
        this(context, autoInitialize, false);
    }

    public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs)
    {
        super(context, autoInitialize, allowParallelSyncs);
        resolver = context.getContentResolver();
    }


    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        Log.w(TAG, "Starting synchronization...");

        // A missing key defaults to SYNC_PUSH (7), so a sync started without this extra, such as
        // the periodic one created with an empty Bundle, uploads but never pulls.
        int syncFlags = extras.getInt(SYNC_FLAGS, SYNC_PUSH);
        // True only when bit 8 is set: flags 15 give true, flags 7 give false.
        boolean shouldPull = ((syncFlags & SYNC_PULL) == SYNC_PULL);

        // If we aren't signed in, stop the sync
        if (getGoogleToken() == null) {
            // Returning here leaves syncResult unchanged, so no error is reported to the
            // framework.
            return;
        }

        // The profile is sent on every signed-in sync regardless of flags; a failure is counted as
        // an auth exception and the steps below still run.
        try {
            APIHelper.sendProfile(getContext());
        } catch (Exception e) {
            Log.e(TAG, "Error synchronizing!", e);
            syncResult.stats.numAuthExceptions++;
        }

        // Sessions and surveys are handled independently, so an exception in this step is tallied
        // by type in syncResult and the survey step still runs.
        if ((syncFlags & SYNC_SESSIONS) == SYNC_SESSIONS) {
            try {
                syncSessions(shouldPull, syncResult);
            } catch (final IOException e) {
                Log.e(TAG, "Error synchronizing!", e);
                syncResult.stats.numIoExceptions++;
            } catch (final JSONException e) {
                Log.e(TAG, "Error synchronizing!", e);
                syncResult.stats.numParseExceptions++;
            } catch (final RemoteException | OperationApplicationException e) {
                Log.e(TAG, "Error synchronizing!", e);
                // These come from the provider call in applyBatch and are counted as auth
                // exceptions.
                syncResult.stats.numAuthExceptions++;
            }
        }

        if ((syncFlags & SYNC_SURVEYS) == SYNC_SURVEYS) {
            try {
                syncSurveys(shouldPull, syncResult);
            } catch (final IOException e) {
                Log.e(TAG, "Error synchronizing!", e);
                syncResult.stats.numIoExceptions++;
            } catch (final JSONException e) {
                Log.e(TAG, "Error synchronizing!", e);
                syncResult.stats.numParseExceptions++;
            } catch (final RemoteException | OperationApplicationException e) {
                Log.e(TAG, "Error synchronizing!", e);
                syncResult.stats.numAuthExceptions++;
            }
        }

        Log.w(TAG, "Finished synchronization!");
    }

    /**
     * Obtains a fresh ID token by silently signing in the last signed-in Google account and
     * blocking on Tasks.await, which must not run on the main thread; the sync adapter's own
     * worker thread meets that.
     */
    private String getGoogleToken() {
        GoogleSignInAccount acc = GoogleSignIn.getLastSignedInAccount(getContext());

        // If we should not sign in, return null
        if (acc == null) {
            // Null here means nobody has signed in.
            return null;
        }

        GoogleSignInClient signInClient = APIHelper.getGoogleSignIn(getContext());

        try {
            Task<GoogleSignInAccount> task = signInClient.silentSignIn();
            GoogleSignInAccount newAcc = Tasks.await(task);
            return newAcc.getIdToken();
        } catch (Exception e) {
            Log.e(TAG, "getGoogleToken error", e);
            // Any failure, including an interrupted wait or a rejected silent sign-in, yields
            // null, which onPerformSync treats as not signed in.
            return null;
        }
    }

    /**
     * Uploads unsent sessions and, when pulling, inserts server sessions whose time is absent
     * locally. Example: the server returns times A, B and C and the provider holds A; the map
     * starts as {A, B, C}, the cursor loop removes A, and the batch inserts B and C.
     */
    private void syncSessions(boolean shouldPull, SyncResult syncResult) throws IOException, JSONException, RemoteException, OperationApplicationException {
        Log.i(TAG, "Sending new sessions...");

        SessionDatabaseHelper helper = new SessionDatabaseHelper(getContext());

        List<BreatheSession> unsent = helper.getUnsentSessions();

        if (unsent.size() > 0) {
            sendBreatheSessions(unsent);
        }

        Log.i(TAG, "Fetching server entries...");

        // Keyed by sessionTime, so if the server returns two sessions with the same time, the
        // later one replaces the earlier.
        Map<Long, BreatheSession> sessionMap = new HashMap<Long, BreatheSession>();

        // Without a pull the map stays empty, so the loop below only counts local rows and an
        // empty batch is applied.
        if (shouldPull) {
            final JSONArray breatheSessions = APIHelper.getSessions(getContext());

            if (breatheSessions != null) {
                for (int i = 0; i < breatheSessions.length(); i++) {
                    BreatheSession session = Parser.parseBreatheSession(breatheSessions.optJSONObject(i));

                    sessionMap.put(session.sessionTime, session);
                }
            }
        }

        // Define an array of operations to be passed to the ContentResolver
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        Log.i(TAG, "Fetching local entries...");

        // Get cursor on local records
        Cursor cursor = resolver.query(
                BreatheSessionContract.SESSIONS_CONTENT_URI,
                null,
                null,
                null,
                null,
                null
        );

        // The loop is bounded by getCount, so each local row is visited exactly once after
        // positioning on the first.
        cursor.moveToFirst();

        for (int i = 0; i < cursor.getCount(); i++) {
            // Counts every local row, whether or not it matched a server session.
            syncResult.stats.numEntries++;

            Long dateTime = cursor.getLong(cursor.getColumnIndex("time"));

            BreatheSession entry = sessionMap.get(dateTime);

            // A matched time means the session already exists locally; dropping it from the map is
            // what prevents a duplicate insert.
            if (entry != null) {
                // Entry already exists, remove session from sessionMap
                sessionMap.remove(dateTime);
            }

            cursor.moveToNext();
        }
        cursor.close();

        // Find sessions that were not in the cursor and add them
        for (BreatheSession e : sessionMap.values()) {
            Log.i(TAG, "Scheduling insert: " + e.sessionTime);
            operations.add(ContentProviderOperation.newInsert(BreatheSessionContract.SESSIONS_CONTENT_URI)
                    .withValue("time", e.sessionTime)
                    .withValue("completed", e.didComplete)
                    .withValue("duraction", e.duration)
                    .withValue("fromreminder", e.fromReminder)
                    .withValue("stressbefore", e.stressBefore)
                    .withValue("stressafter", e.stressAfter)
                    .withValue("heartinitial", e.initialHeart)
                    .withValue("heartcompleted", e.completedHeart)
                    .withValue("completedcycles", e.completedCycles)
                    .withValue("inhaletime", e.inhaleTime)
                    .withValue("exhaletime", e.exhaleTime)
                    .withValue("isdirty", false)
                    .build());

            syncResult.stats.numInserts++;
        }

        Log.i(TAG, "Merge solution ready, applying batch update...");

        // All inserts go through in one applyBatch call; when nothing is missing, the list is
        // empty.
        resolver.applyBatch(BreatheSessionContract.CONTENT_AUTHORITY, operations);

        // If we added any sessions, notify
        if (sessionMap.size() > 0) {
            // Runs only when inserts were scheduled, since the map then still holds server
            // sessions.
            resolver.notifyChange(
                    BreatheSessionContract.SESSIONS_CONTENT_URI,
                    null,                     // No local observer
                    false);                   // IMPORTANT: Do not sync to network
        }
    }

    /**
     * Uses the same algorithm as syncSessions, keyed by the survey time; the stored total is
     * computed by getTotal at insert time.
     */
    private void syncSurveys(boolean shouldPull, SyncResult syncResult) throws IOException, JSONException, RemoteException, OperationApplicationException {
        Log.i(TAG, "Sending new surveys..." + "pull is " + shouldPull );

        SurveyDatabaseHelper helper = new SurveyDatabaseHelper(getContext());

        List<Survey> unsent = helper.getUnsentSurveys();

        if (unsent.size() > 0) {
            sendSurveys(unsent);
        }

        Log.i(TAG, "Fetching server entries...");

        Map<Long, Survey> surveyMap = new HashMap<Long, Survey>();

        if (shouldPull) {
            final JSONArray surveys = APIHelper.getSurveys(getContext());

            if (surveys != null) {
                for (int i = 0; i < surveys.length(); i++) {
                    Survey survey = Parser.parseSurvey(surveys.optJSONObject(i));

                    // A later survey with the same time overwrites an earlier one in the map.
                    surveyMap.put(survey.time, survey);
                }
            }
        }

        // Define an array of operations to be passed to the ContentResolver
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        Log.i(TAG, "Fetching local entries...");

        // Get cursor on local records
        Cursor cursor = resolver.query(
                BreatheSessionContract.SURVEYS_CONTENT_URI,
                null,
                null,
                null,
                null,
                null
        );

        cursor.moveToFirst();

        for (int i = 0; i < cursor.getCount(); i++) {
            syncResult.stats.numEntries++;

            Long dateTime = cursor.getLong(cursor.getColumnIndex("time"));

            Survey entry = surveyMap.get(dateTime);

            // A matched time means the survey already exists locally, so it is not inserted again.
            if (entry != null) {
                // Entry already exists, remove survey from surveyMap
                surveyMap.remove(dateTime);
            }

            cursor.moveToNext();
        }
        cursor.close();

        // Find surveys that were not in the cursor and add them
        for (Survey e : surveyMap.values()) {
            Log.i(TAG, "Scheduling insert: " + e.time);
            operations.add(ContentProviderOperation.newInsert(BreatheSessionContract.SURVEYS_CONTENT_URI)
                    .withValue("time", e.time)
                    .withValue("q1", e.q1)
                    .withValue("q2", e.q2)
                    .withValue("q3", e.q3)
                    .withValue("q4", e.q4)
                    .withValue("q5", e.q5)
                    .withValue("q6", e.q6)
                    .withValue("q7", e.q7)
                    .withValue("q8", e.q8)
                    .withValue("completed", e.completed)
                    .withValue("total", e.getTotal())
                    .withValue("isdirty", false)
                    .build());

            syncResult.stats.numInserts++;
        }

        Log.i(TAG, "Merge solution ready, applying batch update...");

        resolver.applyBatch(BreatheSessionContract.CONTENT_AUTHORITY, operations);

        // If we added any surveys, notify
        if (surveyMap.size() > 0) {
            // When server surveys were added, survey notifications are reset and scheduled again
            // before observers hear of the change.
            SurveyHelper surveyHelper = new SurveyHelper(getContext());
            surveyHelper.resetNotifications();
            surveyHelper.scheduleNotification();

            resolver.notifyChange(
                    BreatheSessionContract.SURVEYS_CONTENT_URI,
                    null,                     // No local observer
                    false);                   // IMPORTANT: Do not sync to network
        }
    }

    /**
     * Posts each survey separately while holding one writable database; a survey is marked sent
     * only when the response array has exactly one element, so a null or differently sized
     * response leaves it unmarked.
     */
    private void sendSurveys(List<Survey> surveys) {
        SurveyDatabaseHelper helper = new SurveyDatabaseHelper(getContext());

        SQLiteDatabase db = helper.getWritableDatabase();
        for (Survey s : surveys) {
            JSONArray result = APIHelper.sendSurvey(getContext(), s);

            if (result != null && result.length() == 1) {
                helper.updateSurveySent(s, db);
            }
        }
        db.close();
    }

    /**
     * Same per-item send-and-mark loop as sendSurveys, for sessions.
     */
    private void sendBreatheSessions(List<BreatheSession> sessions) {
        SessionDatabaseHelper helper = new SessionDatabaseHelper(getContext());

        SQLiteDatabase db = helper.getWritableDatabase();
        for (BreatheSession s : sessions) {
            JSONArray result = APIHelper.sendSession(getContext(), s);

            if (result != null && result.length() == 1) {
                helper.updateSessionSent(s, db);
            }
        }
        db.close();
    }

    /**
     * Requests a sync of the shared account with the given flags. The manual and expedited extras
     * make the framework run it promptly and ignore backoff and the automatic-sync setting.
     * Example: performSync(SYNC_SURVEYS) gives flags 2, which pushes surveys without pulling,
     * while the profile is still sent.
     */
    public static void performSync(int syncFlags) {
        Bundle b = new Bundle();
        b.putInt(SyncAdapter.SYNC_FLAGS, syncFlags);

        b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

        ContentResolver.requestSync(
                AccountGeneral.getAccount(),
                BreatheSessionContract.CONTENT_AUTHORITY,
                b);
    }
}
