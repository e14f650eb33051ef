/*
 * Robolectric tests for the watch's BreatheActivity. They cover the optional stress ratings, phase
 * timing with and without holds, swipe changes saved to settings, quitting through
 * DelayedConfirmationActivity, the heart-rate permission lock, sound on the watch or the phone,
 * and ambient mode. Setup signs out, records every MediaPlayer created, and empties
 * JobIntentService's static queue map. start stores settings and builds the activity, and touch
 * sends a short gesture whose displacement makes it a tap or a swipe. idle advances the main
 * looper clock so the phase timers fire. When a phone is needed, WearListenerService runs in the
 * same process and shares its database.
 */
package org.solredor.breathewell;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import me.brasanor.courier.Packager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.solredor.breathewell.activities.BreatheActivity;
import org.solredor.breathewell.activities.DelayedConfirmationActivity;
import org.solredor.breathewell.activities.RateStressActivity;
import org.solredor.breathewell.lib.database.SessionDatabaseHelper;
import org.solredor.breathewell.lib.model.BreatheSession;
import org.solredor.breathewell.lib.model.BreatheSession$$DataMapPackager;
import org.solredor.breathewell.views.CircleTimerView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STOPPED;

/** The watch's guided breathing session, saved and sent to the phone. */
@RunWith(RobolectricTestRunner.class)
public class BreatheActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private List<ShadowMediaPlayer> players;
    private ActivityController<BreatheActivity> controller;
    private ServiceController<WearListenerService> phone;

    @Before
    public void recordPlayers() throws Exception {
        TestSupport.signOut(context);
        // Kept in a field so the sound test can read the players in the order they were created,
        // and clear them.
        players = TestSupport.recordMediaPlayers();
        // JobIntentService keeps each service's job queue (with the JobScheduler of the app it
        // first saw) in a static map that outlives Robolectric's per-test reset: a new process here.
        Field queues = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        queues.setAccessible(true);
        ((Map<?, ?>) queues.get(null)).clear();
    }

    @After
    public void stopPhone() {
        // phone is built only by tests that need a listener, and it is destroyed after each of
        // them.
        if (phone != null) {
            phone.destroy();
        }
    }

    /** Stores the watch settings (key, value pairs) and opens the session screen. */
    private BreatheActivity start(boolean rateStress, String... settings) {
        // rate_stress is stored as a boolean and decides whether the activity first asks for a
        // rating; every other setting is stored as a string.
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("rate_stress", rateStress);
        // Settings come in key/value pairs, so ("cycles", "3") stores cycles = "3". An odd count
        // would run past the end of the array.
        for (int i = 0; i < settings.length; i += 2) {
            prefs.putString(settings[i], settings[i + 1]);
        }
        // commit writes synchronously, so the values are in place before setup runs onCreate.
        prefs.commit();
        // setup takes the activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(BreatheActivity.class).setup();
        return controller.get();
    }

    private static String setting(String key) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
    }

    /** Answers the rating screen the activity asked for by tapping one of its buttons. */
    private static void rate(BreatheActivity breathe, int button) {
        // Takes the next pending startActivityForResult call and checks that it targets
        // RateStressActivity.
        ShadowActivity.IntentForResult asked = shadowOf(breathe).getNextStartedActivityForResult();
        assertEquals(RateStressActivity.class.getName(), asked.intent.getComponent().getClassName());
        // Runs the rating screen on the very intent the activity sent. Its result code and intent
        // are then handed back the way onActivityResult receives them.
        RateStressActivity rating = Robolectric.buildActivity(RateStressActivity.class, asked.intent).setup().get();
        rating.findViewById(button).performClick();
        assertTrue(rating.isFinishing());
        shadowOf(breathe).receiveResult(asked.intent, shadowOf(rating).getResultCode(), shadowOf(rating).getResultIntent());
    }

    /** A finger down at (x0, y0), moved and lifted at (x1, y1) within 20 ms. */
    private static void touch(Activity activity, float x0, float y0, float x1, float y1) {
        // Events are stamped from uptimeMillis, the clock the activity's timers use, so the
        // gesture happens at the current test time.
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    private static void tap(Activity activity) {
        // Zero displacement, so the gesture counts as a tap, not a swipe.
        touch(activity, 150, 150, 150, 150);
    }

    private static void swipe(Activity activity, float dx, float dy, int times) {
        for (int i = 0; i < times; i++) {
            // Each repetition is a separate gesture starting at (150, 150); swipe(-150, 0, 3) is
            // three left swipes.
            touch(activity, 150, 150, 150 + dx, 150 + dy);
        }
    }

    private static void idle(long ms) {
        // idleFor moves the looper clock forward and runs each delayed task as its time arrives,
        // including the phase timer's ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertPhase(String label, String cycle, long... buzz) {
        assertEquals(label, text(controller.get(), R.id.breatheLabel));
        assertEquals(cycle, text(controller.get(), R.id.cycleLabel));
        // getPattern returns the last vibration pattern. Here 0, 20 is the inhale cue and 0, 10,
        // 80, 10 the exhale cue.
        assertArrayEquals(buzz, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
    }

    private void assertHold(String count) {
        assertEquals("HOLD", text(controller.get(), R.id.tvTapToStart));
        assertEquals(count, text(controller.get(), R.id.breatheLabel));
        assertArrayEquals(new long[]{0, 30, 30, 20, 30, 10},
                shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
    }

    @Test
    public void ratedSessionIsSavedAndSentToThePhone() {
        BreatheActivity breathe = start(true);
        // stress4 is reported as 4 and saved as stressBefore.
        rate(breathe, R.id.stress4);
        assertEquals("tap to start", text(breathe, R.id.tvTapToStart));

        tap(breathe);
        assertEquals("Inhale 5.0 seconds", text(breathe, R.id.breatheLabel));
        assertEquals("Cycle 1 of 6", text(breathe, R.id.cycleLabel));
        // The defaults give 6 cycles of 5 s inhale plus 6 s exhale, 66 s in all. 70 s is enough to
        // finish and reach the closing rating.
        idle(70000);
        rate(breathe, R.id.stress1);

        assertTrue(breathe.isFinishing());
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The finished session is queued for SessionService under JOB_ID rather than sent
        // directly.
        assertEquals(SessionService.JOB_ID, jobs.getAllPendingJobs().get(0).getId());
        SessionDatabaseHelper sessions = new SessionDatabaseHelper(context);
        BreatheSession saved = sessions.getUnsentSessions().get(0);
        assertEquals(4, saved.stressBefore);
        assertEquals(1, saved.stressAfter);
        assertTrue(saved.didComplete);
        assertEquals(6, saved.completedCycles);
        // The default phase lengths of 5.0 s and 6.0 s are saved with the session.
        assertEquals(5.0, saved.inhaleTime, 0);
        assertEquals(6.0, saved.exhaleTime, 0);

        // Android runs the queued job while the phone listens on the watch link.
        phone = Robolectric.buildService(WearListenerService.class).create();
        // onHandleWork is called directly because the queued job does not run by itself here; the
        // intent it receives is not read.
        Robolectric.buildService(SessionService.class).create().get().onHandleWork(new Intent());
        // Sending flags the row as sent, so nothing is left unsent.
        assertTrue(sessions.getUnsentSessions().isEmpty());
        sessions.wipe(); // the phone's copy goes into the same database of this one process
        // Draining the looper delivers the message to the phone listener, which writes the
        // received copy into the table that was just wiped.
        shadowOf(Looper.getMainLooper()).idle();

        List<BreatheSession> onPhone = sessions.getAllSessions();
        assertEquals(1, onPhone.size());
        // The matching sessionTime, ratings and cycles show the fields survived the trip over the
        // link.
        assertEquals(saved.sessionTime, onPhone.get(0).sessionTime);
        assertEquals(4, onPhone.get(0).stressBefore);
        assertEquals(1, onPhone.get(0).stressAfter);
        assertEquals(6, onPhone.get(0).completedCycles);
    }

    @Test
    public void backingOutOfTheFirstRatingLeavesTheSession() {
        BreatheActivity breathe = start(true);
        ShadowActivity.IntentForResult asked = shadowOf(breathe).getNextStartedActivityForResult();
        // A cancelled first rating, such as pressing back on the rating screen, ends the activity
        // before any session starts.
        shadowOf(breathe).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);

        assertTrue(breathe.isFinishing());
    }

    @Test
    public void phasesFollowTheSettingsWithAndWithoutHolds() {
        tap(start(false));
        // Defaults: 5 s inhale, 6 s exhale, 6 cycles, no holds.
        assertPhase("Inhale 5.0 seconds", "Cycle 1 of 6", 0, 20);
        idle(4900);
        // At 4.9 s it is still inhaling. By 5.1 s exhale has begun with its own vibration cue.
        assertPhase("Inhale 5.0 seconds", "Cycle 1 of 6", 0, 20);
        idle(200);
        assertPhase("Exhale 6.0 seconds", "Cycle 1 of 6", 0, 10, 80, 10);
        idle(6000);
        // 4.9 + 0.2 + 6 = 11.1 s is past one full 11 s cycle, so cycle 2 has started.
        assertPhase("Inhale 5.0 seconds", "Cycle 2 of 6", 0, 20);
        // The first activity is torn down before the second start, so only one session runs.
        controller.pause().stop().destroy();

        // Holds last 2 s after inhale and 1 s after exhale, and the label counts them in whole
        // seconds.
        tap(start(false, "pauseincycle", "2", "pauseoutcycle", "1", "cycles", "3"));
        assertPhase("Inhale 5.0 seconds", "Cycle 1 of 3", 0, 20);
        // Trace: inhale ends at 5 s; the hold shows 1 at 5.1 s and 2 at 6.1 s; exhale runs from 7
        // s; the 1 s hold covers 13 to 14 s; cycle 2 is inhaling by 14.1 s.
        idle(5100);
        assertHold("1");
        idle(1000);
        assertHold("2");
        idle(1000);
        assertPhase("Exhale 6.0 seconds", "Cycle 1 of 3", 0, 10, 80, 10);
        idle(6000);
        assertHold("1");
        idle(1000);
        assertPhase("Inhale 5.0 seconds", "Cycle 2 of 3", 0, 20);
    }

    @Test
    public void swipesChangeThePhaseAndCyclesWithinLimitsAndAreSaved() {
        BreatheActivity breathe = start(false);
        CircleTimerView circle = breathe.findViewById(R.id.timer_time);
        tap(breathe);

        // Three left swipes from 5.0 stop at 4.0, the lower bound, and one right swipe then adds
        // 0.5.
        swipe(breathe, -150, 0, 3);
        assertEquals("Inhale 4.0 seconds", text(breathe, R.id.breatheLabel));
        assertEquals("4.0", setting("inhale_cycle_s"));
        swipe(breathe, 150, 0, 1);
        assertEquals("Inhale 4.5 seconds", text(breathe, R.id.breatheLabel));
        // The circle's interval follows at once: 4.5 s is 4500 ms.
        assertEquals(4500, circle.getIntervalTime());
        assertEquals("4.5", setting("inhale_cycle_s"));

        // 4.6 s is past the 4.5 s inhale, so the next swipe lengthens exhale and leaves the saved
        // inhale as it was.
        idle(4600);
        swipe(breathe, 150, 0, 1);
        assertEquals("Exhale 6.5 seconds", text(breathe, R.id.breatheLabel));
        assertEquals("6.5", setting("exhale_cycle_s"));
        assertEquals("4.5", setting("inhale_cycle_s"));

        // 6.6 s more is past the 6.5 s exhale, so cycle 2 is running when the cycle count changes.
        idle(6600);
        // Vertical swipes change the cycle count. Twelve upward swipes from 6 stop at 16, and
        // twenty downward swipes stop at 2, so both directions hit a limit.
        swipe(breathe, 0, -150, 12);
        assertEquals("Cycle 2 of 16", text(breathe, R.id.cycleLabel));
        assertEquals("16", setting("cycles"));
        swipe(breathe, 0, 150, 20);
        assertEquals("Cycle 2 of 2", text(breathe, R.id.cycleLabel));
        assertEquals("2", setting("cycles"));

        // About 0.2 s of cycle 2 has passed. 11.1 s more covers the rest of its 4.5 + 6.5 s, and
        // with rate_stress off the session then ends directly.
        idle(11100);
        assertTrue(breathe.isFinishing());
        BreatheSession saved = new SessionDatabaseHelper(context).getAllSessions().get(0);
        // The saved session keeps the phase lengths as they were changed by swiping.
        assertEquals(4.5, saved.inhaleTime, 0);
        assertEquals(6.5, saved.exhaleTime, 0);
    }

    @Test
    public void sessionPackedForTheLinkUnpacksUnchanged() throws Exception {
        BreatheSession session = TestSupport.session(2, 5, 3, -1, 70);
        session.fromReminder = true;
        session.inhaleTime = 4.5;
        session.email = "ann@example.com";

        // Packs the session with its DataMap packager, as the link does, and then unpacks the
        // bytes through Packager.
        byte[] sent = new BreatheSession$$DataMapPackager<BreatheSession>().pack(session).toByteArray();
        BreatheSession received = Packager.unpack(context, sent, BreatheSession.class);

        // Every public field is compared by name, so a public field added to BreatheSession is
        // checked without changing this test.
        for (Field field : BreatheSession.class.getFields()) {
            assertEquals(field.getName(), field.get(session), field.get(received));
        }
    }

    @Test
    public void tapWhileRunningAsksToQuitAndOnlyAConfirmedQuitEndsTheSession() {
        BreatheActivity breathe = start(false);
        tap(breathe);
        // 12 s is past the 11 s of cycle 1, so one cycle is complete.
        idle(12000);

        // A tap during a running session asks for confirmation through
        // DelayedConfirmationActivity.
        tap(breathe);
        ShadowActivity.IntentForResult asked = shadowOf(breathe).getNextStartedActivityForResult();
        // Pausing matches the session screen going to the background while the confirmation is
        // shown.
        controller.pause();
        DelayedConfirmationActivity confirm = Robolectric.buildActivity(DelayedConfirmationActivity.class, asked.intent).setup().get();
        assertEquals("Exiting", text(confirm, R.id.display));
        // Tapping the layout cancels, so the result is RESULT_CANCELED and the session carries on.
        confirm.findViewById(R.id.confirmationLayout).performClick();
        shadowOf(breathe).receiveResult(asked.intent, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        controller.resume();
        // After resuming, time runs again and the session stays in cycle 2.
        idle(1000);
        assertFalse(breathe.isFinishing());
        assertEquals("Cycle 2 of 6", text(breathe, R.id.cycleLabel));

        tap(breathe);
        asked = shadowOf(breathe).getNextStartedActivityForResult();
        controller.pause();
        confirm = Robolectric.buildActivity(DelayedConfirmationActivity.class, asked.intent).setup().get();
        // 3 s lets COUNTDOWN_S run out, so the confirmation finishes with RESULT_OK.
        idle(3000);
        assertTrue(confirm.isFinishing());
        shadowOf(breathe).receiveResult(asked.intent, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());

        assertTrue(breathe.isFinishing());
        BreatheSession saved = new SessionDatabaseHelper(context).getAllSessions().get(0);
        assertFalse(saved.didComplete);
        // A quit in the middle of a session is saved as not completed, keeping the one cycle
        // finished before quitting.
        assertEquals(1, saved.completedCycles);
    }

    @Test
    public void heartRateShowsALockUntilTheSensorIsPermitted() {
        // The heart-rate feature is reported before start, because the test expects start to
        // request BODY_SENSORS.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_HEART_RATE, true);
        BreatheActivity breathe = start(false);
        Sensor heart = ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE);
        SensorManager sensors = (SensorManager) breathe.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(heart);
        ShadowActivity.PermissionsRequest asked = shadowOf(breathe).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.BODY_SENSORS}, asked.requestedPermissions);
        // Denying the permission keeps heart rate off and leaves the lock visible once the session
        // starts.
        breathe.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

        tap(breathe);
        View lock = breathe.findViewById(R.id.lockImageView);
        assertEquals(View.VISIBLE, lock.getVisibility());
        // Tapping the lock asks for the permission again, and the request is a new object.
        lock.performClick();
        ShadowActivity.PermissionsRequest again = shadowOf(breathe).getLastRequestedPermission();
        assertNotSame(asked, again);
        // The permission is granted in the shadow first, so it is held when the result handler
        // runs.
        shadowOf((Application) context).grantPermissions(Manifest.permission.BODY_SENSORS);
        breathe.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals(View.GONE, lock.getVisibility());
        // A reading of 72 is shown as 72bpm.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(heart).setValues(new float[]{72}).build());
        assertEquals("72bpm", text(breathe, R.id.tvHeartRate));
    }

    @Test
    public void soundPlaysOnTheWatchOrGoesToThePhone() throws Exception {
        // The rain track is addressed by its raw resource id inside the app's package.
        DataSource rain = DataSource.toDataSource("android.resource://org.solredor.breathewell/" + R.raw.rain);
        // With sound set to wear, both sounds play on the watch: player 0 is the rain music and
        // player 1 the first voice clip of the m set.
        tap(start(false, "sound", "wear", "background_music", "Rain", "voiceoption", "m"));
        ShadowMediaPlayer music = players.get(0);
        assertEquals(rain, music.getDataSource());
        assertEquals(STARTED, music.getState());
        // The music plays at left volume 0.1 under the voice.
        assertEquals(0.1f, music.getLeftVolume(), 0);
        assertEquals(TestSupport.rawClip(context, R.raw.m1a), players.get(1).getDataSource());
        assertEquals(STARTED, players.get(1).getState());
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle(); // no phone is listening yet: these messages are dropped
        // The first run's players are dropped so that the indexes below refer only to the second
        // run.
        players.clear();

        // With a listener running, sound set to phone moves playback to the phone side, whose
        // music player is the App's shared one.
        phone = Robolectric.buildService(WearListenerService.class).create();
        tap(start(false, "sound", "phone", "background_music", "Rain", "voiceoption", "m"));
        idle(100);
        assertEquals(STOPPED, players.get(0).getState()); // the watch's own voice player stays silent
        assertEquals(rain, shadowOf(((App) context).getMediaPlayer()).getDataSource());
        assertEquals(STARTED, shadowOf(((App) context).getMediaPlayer()).getState());
        // The phone's voice player is the most recently created one.
        ShadowMediaPlayer phoneVoice = players.get(players.size() - 1);
        assertEquals(TestSupport.rawClip(context, R.raw.m1a), phoneVoice.getDataSource());
        assertEquals(STARTED, phoneVoice.getState());
    }

    @Test
    public void ambientModeTurnsTheBackgroundBlack() {
        BreatheActivity breathe = start(false);
        // enterAmbient is called directly with an empty bundle, and the background is expected to
        // become a black ColorDrawable.
        breathe.enterAmbient(new Bundle());
        assertEquals(Color.BLACK, ((ColorDrawable) breathe.findViewById(R.id.layout).getBackground()).getColor());
        breathe.exitAmbient();
        // Leaving ambient clears the background rather than restoring a colour.
        assertNull(breathe.findViewById(R.id.layout).getBackground());
    }
}
