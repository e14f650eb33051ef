/*
 * Runs the real SyncAdapter against the local backend from BackendStandIn on fixed ports, with two
 * sessions and one survey seeded before each test. The tests check what reaches the backend and
 * which local rows end up marked sent. sync plays the platform's sync thread: it runs
 * onPerformSync on a worker thread while pumping the main looper. Covered are push, a pull into
 * wiped local data, the signed-out case, the development switch, a stopped server, and the About
 * screen's cloud wipe surviving an activity recreate.
 */
package org.solredor.breathewell;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;

import com.amazonaws.regions.RegionUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.solredor.breathewell.lib.database.SessionDatabaseHelper;
import org.solredor.breathewell.lib.database.SurveyDatabaseHelper;
import org.solredor.breathewell.lib.model.BreatheSession;
import org.solredor.breathewell.lib.model.Survey;
import org.solredor.breathewell.sync.AccountGeneral;
import org.solredor.breathewell.sync.SyncAdapter;

import java.util.List;

import backend.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cloud sync against the backend stand-in, and About's cloud wipe. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;
    /**
     * The seeded rows are kept to compare against what a later pull restores.
     */
    private BreatheSession first;
    private BreatheSession second;
    private Survey survey;

    @Before
    public void startBackendAndMakeData() throws Exception {
        // Sign-in state persists across tests, so each test starts signed out.
        TestSupport.signOut(context);
        TestSupport.startLibraryProviders();
        // Ports as R.string.base_url and the region override name them.
        backend = BackendStandIn.start(18443, 18080);
        // Region metadata is loaded before any sync uses the AWS client.
        RegionUtils.init();
        // first is 1 day and 1 minute ago and second is 3 days and 3 minutes ago, so first is the
        // newer of the two.
        first = TestSupport.session(1, 4, 2, 80, 74);
        second = TestSupport.session(3, 3, 3, 70, 71);
        new SessionDatabaseHelper(context).addSession(first);
        new SessionDatabaseHelper(context).addSession(second);
        // The only survey row; its time and total are compared after the pull.
        survey = Survey.getRandom();
        new SurveyDatabaseHelper(context).addSurvey(survey);
    }

    @After
    public void stopBackend() {
        backend.stop();
        TestSupport.signOut(context);
    }

    /** Host's part: Android's sync thread runs the adapter. */
    private SyncResult sync(int flags) throws Exception {
        final Bundle extras = new Bundle();
        extras.putInt(SyncAdapter.SYNC_FLAGS, flags);
        final SyncResult result = new SyncResult();
        final SyncAdapter adapter = new SyncAdapter(context, false);
        // Uses the app's account and the same authority that TestSupport.lastSyncFlags queries;
        // the provider client is null.
        Thread syncThread = new Thread(() ->
                adapter.onPerformSync(AccountGeneral.getAccount(), extras, "org.solredor.breathewell", null, result));
        syncThread.start();
        // join(50) returns after at most 50 ms and the main looper is then idled. Anything the
        // adapter posts to the main thread therefore still runs while the worker is alive, which a
        // plain join would block.
        while (syncThread.isAlive()) {
            syncThread.join(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The adapter fills result; stats.numInserts counts the rows a pull added.
        return result;
    }

    @Test
    public void signedInSyncUploadsAndMarksSentThenPullRestoresAWipedApp() throws Exception {
        TestSupport.signIn(context, "Ann");

        // A push sends the profile with the given name, both sessions and the survey to prod, then
        // clears their unsent marks locally.
        sync(SyncAdapter.SYNC_PUSH);

        assertEquals(1, backend.items("prod", "profile").size());
        assertTrue(backend.items("prod", "profile").get(0).contains("\"firstName\":\"Ann\""));
        assertEquals(2, backend.items("prod", "sessions").size());
        assertEquals(1, backend.items("prod", "surveys").size());
        assertEquals(0, new SessionDatabaseHelper(context).getUnsentSessions().size());
        assertEquals(0, new SurveyDatabaseHelper(context).getUnsentSurveys().size());

        // A pull into a wiped app brings the cloud's data back, already sent.
        new SessionDatabaseHelper(context).wipe();
        new SurveyHelper(context).wipeLocalData();
        // 3 inserts = 2 sessions + 1 survey pulled back into the empty tables.
        SyncResult result = sync(SyncAdapter.SYNC_ALL);

        assertEquals(3, result.stats.numInserts);
        List<BreatheSession> sessions = new SessionDatabaseHelper(context).getAllSessions();
        // The expectation is that getAllSessions lists first, the newer session, before second.
        assertEquals(first.sessionTime, sessions.get(0).sessionTime);
        assertEquals(first.stressAfter, sessions.get(0).stressAfter);
        assertEquals(second.completedHeart, sessions.get(1).completedHeart);
        assertEquals(0, new SessionDatabaseHelper(context).getUnsentSessions().size());
        Survey pulled = new SurveyDatabaseHelper(context).getLastSurvey();
        assertEquals(survey.time, pulled.time);
        assertEquals(survey.getTotal(), pulled.total);
        // The pulled survey counts for this week: the reminder moved to next week.
        long nextAlarm = shadowOf((android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().triggerAtTime;
        assertTrue(nextAlarm > System.currentTimeMillis() + 6L * 24 * 3600 * 1000);

        // A second pull inserts nothing that is stored already.
        assertEquals(0, sync(SyncAdapter.SYNC_ALL).stats.numInserts);
    }

    @Test
    public void signedOutSyncSendsNothing() throws Exception {
        // Signed out: nothing reaches the backend, and both seeded sessions stay unsent.
        sync(SyncAdapter.SYNC_ALL);

        assertTrue(backend.items("prod", "profile").isEmpty());
        assertTrue(backend.items("prod", "sessions").isEmpty());
        assertEquals(2, new SessionDatabaseHelper(context).getUnsentSessions().size());
    }

    @Test
    public void developmentEnvironmentSendsToDev() throws Exception {
        TestSupport.signIn(context, "Ann");
        // commit writes synchronously, so the "development" flag is set before the sync reads it;
        // the same two sessions then land under dev and none under prod.
        android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean("development", true).commit();

        sync(SyncAdapter.SYNC_SESSIONS);

        assertEquals(2, backend.items("dev", "sessions").size());
        assertTrue(backend.items("prod", "sessions").isEmpty());
    }

    @Test
    public void serverDownLeavesRowsUnsent() throws Exception {
        TestSupport.signIn(context, "Ann");
        // With the server stopped every request fails, and all rows keep their unsent mark: 2
        // sessions and 1 survey.
        backend.stop();

        sync(SyncAdapter.SYNC_PUSH);

        assertEquals(2, new SessionDatabaseHelper(context).getUnsentSessions().size());
        assertEquals(1, new SurveyDatabaseHelper(context).getUnsentSurveys().size());
    }

    @Test
    public void aboutWipeCloudEmptiesTheUsersDataThoughTheScreenTurns() throws Exception {
        TestSupport.signIn(context, "Ann");
        sync(SyncAdapter.SYNC_PUSH);
        ((App) context).setDebug(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("menu", MainActivity.MENU_ABOUT)).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // Tapping wipe and confirming starts the remote delete. recreate then destroys and
        // rebuilds the activity while that delete runs.
        controller.get().findViewById(R.id.btnWipeRemote).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        // Polls up to 200 × 50 ms = 10 s for the toast, idling the looper each round so the result
        // posted to the main thread is handled.
        for (int wait = 0; wait < 200 && ShadowToast.getTextOfLatestToast() == null; wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ((App) context).setDebug(false);

        assertEquals("Cloud data cleared.", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.items("prod", "sessions").isEmpty());
        assertTrue(backend.items("prod", "surveys").isEmpty());
        // The wipe clears only the cloud copy: both local sessions remain.
        assertEquals(2, new SessionDatabaseHelper(context).getAllSessions().size());
    }
}
