/*
 * Robolectric tests for the weekly survey reminder. SurveyHelper schedules an alarm, the test
 * fires it through the shadow alarm manager, and the resulting broadcast posts notifications that
 * are checked by id and channel. Each test starts and ends signed out with library providers
 * restarted. Alarm times are read as offsets from now with a one-minute tolerance, since the real
 * clock moves between scheduling and reading. The tests also cover the settings switch that
 * silences reminders, rescheduling after boot, and the setup and breathing notifications.
 */
package org.solredor.breathewell;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.SwitchPreferenceCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.solredor.breathewell.alarm.BootReceiver;
import org.solredor.breathewell.fragment.SettingsFragment;
import org.solredor.breathewell.fragment.SurveyFragment;
import org.solredor.breathewell.lib.database.SurveyDatabaseHelper;
import org.solredor.breathewell.lib.model.Survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reminders switch, survey reminders and the notifications. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shadows of the system services are taken once per test instance; JUnit makes a new instance
     * for each test, so they are never shared between tests.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

    @Before
    @After
    public void clearSignIn() {
        TestSupport.signOut(context);
        TestSupport.startLibraryProviders();
    }

    private long nextAlarmIn() {
        // Time left until the earliest scheduled alarm; it throws a NullPointerException when no
        // alarm is scheduled.
        return alarms.getNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
    }

    /** Host's part: the alarm fires and Android delivers its broadcast. */
    private void fireAlarm() throws Exception {
        // Sends the alarm's PendingIntent directly, then drains the main looper so the receiver
        // has run before any assertion. It needs an alarm to be scheduled first.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reminderTimeFollowsTheWeeksRules() {
        SurveyHelper helper = new SurveyHelper(context);
        // From a fresh state, the first reminder lands one day ahead.
        helper.scheduleNotification();
        assertEquals(DAY, nextAlarmIn(), 60_000);

        // An alarm still ahead keeps its time.
        helper.scheduleNotification();
        assertEquals(DAY, nextAlarmIn(), 60_000);

        // Two reminders sent this week: no more daily retries, one week from now, count reset.
        helper.resetNotifications();
        // Sent directly rather than through an alarm; with two sent this week, scheduling jumps to
        // seven days and clears the count.
        NotificationHelper.sendSurveyNotification(context);
        NotificationHelper.sendSurveyNotification(context);
        helper.scheduleNotification();
        assertEquals(7 * DAY, nextAlarmIn(), 60_000);
        assertEquals(0, helper.getNotificationsSentThisWeek());

        // A survey taken this week: one week after its weekday and time.
        helper.resetNotifications();
        Survey survey = Survey.getRandom();
        // The survey is timestamped one minute ago, so one week after it is 604,800,000 − 60,000 =
        // 604,740,000 ms from now.
        survey.time = System.currentTimeMillis() - 60_000;
        new SurveyDatabaseHelper(context).addSurvey(survey);
        helper.scheduleNotification();
        assertEquals(7 * DAY - 60_000, nextAlarmIn(), 60_000);
    }

    @Test
    public void firedAlarmReschedulesAndPostsTheSurveyNotification() throws Exception {
        // Scheduling first gives fireAlarm an alarm to send.
        new SurveyHelper(context).scheduleNotification();

        fireAlarm();

        // The survey notification is looked up under id 2; setup uses 1 and breathing 3, as the
        // last test shows.
        Notification survey = notifications.getNotification(2);
        assertEquals("survey", survey.getChannelId());
        assertEquals("Wellness survey", survey.extras.getString(Notification.EXTRA_TITLE));
        // Firing also reschedules, so a next alarm exists and one reminder is counted for this
        // week.
        assertNotNull(alarms.getNextScheduledAlarm());
        assertEquals(1, new SurveyHelper(context).getNotificationsSentThisWeek());

        // The survey notification opens the survey.
        Intent opened = shadowOf(survey.contentIntent).getSavedIntent();
        // Starting MainActivity with the notification's saved content intent lands on
        // SurveyFragment.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof SurveyFragment);
    }

    @Test
    public void reminderSwitchOffInSettingsSilencesTheAlarm() throws Exception {
        // The menu extra opens Settings directly.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("menu", MainActivity.MENU_SETTINGS)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        SwitchPreferenceCompat reminders = (SwitchPreferenceCompat) settings.findPreference("wellness_reminders");
        // In a fresh test, reminders are on.
        assertTrue(reminders.isChecked());
        reminders.performClick();
        assertFalse(reminders.isChecked());

        new SurveyHelper(context).scheduleNotification();
        // The alarm still fires after the switch is turned off: no survey notification is posted,
        // but a next alarm stays scheduled.
        fireAlarm();

        assertNull(notifications.getNotification(2));
        assertNotNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void bootReschedulesTheReminder() {
        // No alarm exists before the boot broadcast, so the one found afterwards comes from
        // BootReceiver.
        assertNull(alarms.getNextScheduledAlarm());

        // An explicit intent delivers straight to BootReceiver; the idle runs its onReceive.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(context, BootReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(DAY, nextAlarmIn(), 60_000);
    }

    @Test
    public void setupAndBreathingNotificationsOnTheirChannels() {
        NotificationHelper.sendSetupNotification(context);
        // Setup notification: id 1 on the "general" channel, opening MainActivity.
        Notification setup = notifications.getNotification(1);
        assertEquals("general", setup.getChannelId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(setup.contentIntent).getSavedIntent().getComponent().getClassName());

        NotificationHelper.toggleBreatheNotification(context, true);
        // Turned on, breathing posts id 3 on the "breathing" channel; the flag test checks the
        // ongoing bit, and the channel has low importance.
        Notification breathing = notifications.getNotification(3);
        assertEquals("breathing", breathing.getChannelId());
        assertTrue((breathing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("breathing").getImportance());

        // Turning it off cancels id 3.
        NotificationHelper.toggleBreatheNotification(context, false);
        assertNull(notifications.getNotification(3));
    }
}
