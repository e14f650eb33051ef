/*
 * Robolectric tests of MainActivity's About menu: the version and summary texts, the hidden debug
 * panel opened by tapping the logo, the panel's buttons, and the development toggle. Each test
 * starts signed out, with the library providers running and two stored sessions, one left unsynced
 * and one marked synced. It then opens the About menu and drains the main looper. Helpers read and
 * click views by id and drive the most recent dialog. The After hook turns debug mode off on the
 * shared App, so the next test does not start with the panel enabled.
 */
package org.solredor.breathewell;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.solredor.breathewell.lib.database.SessionDatabaseHelper;
import org.solredor.breathewell.lib.database.SurveyDatabaseHelper;
import org.solredor.breathewell.lib.model.BreatheSession;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** About, its summaries and the debug panel. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void openAbout() {
        TestSupport.signOut(context);
        TestSupport.startLibraryProviders();
        SessionDatabaseHelper sessions = new SessionDatabaseHelper(context);
        sessions.addSession(TestSupport.session(2, 3, 2, 70, 68));
        BreatheSession sent = TestSupport.session(5, 3, 2, 70, 68);
        // Clearing isDirty before adding makes this session count as synced, so the summary reads
        // 2 sessions with 1 not synced.
        sent.isDirty = false;
        sessions.addSession(sent);
        // The menu extra makes MainActivity open straight on About; setup runs it up to resumed
        // and visible.
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("menu", MainActivity.MENU_ABOUT)).setup().get();
        // Lets any work MainActivity posted to the main looper finish before the test reads views.
        idle();
    }

    @After
    public void leaveDebug() {
        ((App) context).setDebug(false);
    }

    private static void idle() {
        // Runs every main-looper task that is already due, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void pickDate(int daysAgo) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -daysAgo);
        // Assumes the button just clicked opened a DatePickerDialog; any other latest dialog would
        // fail the cast.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are 0-based like Calendar.MONTH, so the values pass straight
        // through.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void summariesAndElevenLogoTapsOpenTheDebugPanel() {
        assertTrue(text(R.id.about_breathewell).endsWith("v1.0"));
        assertTrue(text(R.id.tvSessionSummary).startsWith("Sessions: 2 (1 not synced), last "));
        assertEquals("Surveys: 0 (0 not synced), last Never", text(R.id.tvSurveySummary));
        assertTrue(text(R.id.tvSurveyNotification).startsWith("Next survey reminder: "));

        // Ten taps still leave the panel hidden and the eleventh shows it, so the threshold is
        // exactly eleven.
        for (int tap = 0; tap < 10; tap++) {
            click(R.id.logo);
        }
        assertEquals(View.GONE, activity.findViewById(R.id.debug).getVisibility());
        click(R.id.logo);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.debug).getVisibility());
    }

    @Test
    public void debugButtonsDoTheirWork() {
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        click(R.id.btnScheduleNotification);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        new SurveyHelper(context).resetNotifications();

        click(R.id.btnSendAccountNotification);
        // The account and survey notifications are expected under ids 1 and 2 of the
        // NotificationManager.
        assertNotNull(shadowOf(notifications).getNotification(1));
        click(R.id.btnSendSurveyNotification);
        assertNotNull(shadowOf(notifications).getNotification(2));
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        click(R.id.btnCreateSession);
        pickDate(3);
        List<BreatheSession> sessions = new SessionDatabaseHelper(context).getAllSessions();
        // Three rows: the two from setup plus the created one, which the test reads at index 1.
        assertEquals(3, sessions.size());
        Calendar added = Calendar.getInstance();
        added.setTimeInMillis(sessions.get(1).sessionTime);
        Calendar threeDaysAgo = Calendar.getInstance();
        threeDaysAgo.add(Calendar.DATE, -3);
        // Only the calendar day is compared; the time of day stored with the session is not
        // checked.
        assertEquals(threeDaysAgo.get(Calendar.DAY_OF_YEAR), added.get(Calendar.DAY_OF_YEAR));
        // The created session counts as not synced, so the unsynced count rises from 1 to 2.
        assertTrue(text(R.id.tvSessionSummary).startsWith("Sessions: 3 (2 not synced)"));

        click(R.id.btnCreateSurvey);
        pickDate(1);
        assertEquals(1, new SurveyDatabaseHelper(context).getAllSurveys().size());
        assertTrue(text(R.id.tvSurveySummary).startsWith("Surveys: 1 (1 not synced)"));

        click(R.id.btnSync);
        // Checks the exact flags value sent with the last sync request.
        assertEquals(15, TestSupport.lastSyncFlags());

        click(R.id.btnWipe);
        // Wipe asks for confirmation first. Only after confirming are both tables emptied and the
        // survey summary reset to Never.
        confirm();
        assertEquals(0, new SessionDatabaseHelper(context).getAllSessions().size());
        assertEquals(0, new SurveyDatabaseHelper(context).getAllSurveys().size());
        assertEquals("Surveys: 0 (0 not synced), last Never", text(R.id.tvSurveySummary));
    }

    @Test
    public void developmentToggleSwitchesTheEnvironment() {
        ToggleButton toggle = activity.findViewById(R.id.toggleDevelopment);
        toggle.performClick();
        // Switching the toggle on stores development = true.
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(context).getBoolean("development", false));

        toggle.performClick();
        // Switching it off removes the key instead of storing false.
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(context).contains("development"));
    }
}
