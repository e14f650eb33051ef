/*
 * Robolectric tests for RemindersFragment, a framework (android.app) preference fragment hosted in
 * a bare Activity. A Watch service is created in setUp so that it can record the message a pick
 * sends. Each test picks a time through the TimePickerDialog the row opens and checks three
 * results: the millisecond time stored under the row's key, the preference summary, and the path
 * the Watch received. tearDown destroys the Watch.
 */
package org.solredor.breathewell.fragment;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The reminders screen of the older version, in an activity's container. */
@RunWith(RobolectricTestRunner.class)
public class RemindersFragmentTest {

    /** The watch's end of the link: records the paths it receives. */
    public static class Watch extends WearableListenerService {
        /**
         * Filled by onMessageReceived. The tests expect exactly one path per pick.
         */
        final List<String> paths = new ArrayList<>();

        @Override
        public void onMessageReceived(MessageEvent messageEvent) {
            paths.add(messageEvent.getPath());
        }
    }

    private ServiceController<Watch> watch;
    private Activity activity;
    private RemindersFragment reminders;

    @Before
    public void showReminders() {
        watch = Robolectric.buildService(Watch.class).create();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        reminders = new RemindersFragment();
        // The fragment goes through getFragmentManager, the framework manager that matches
        // RemindersFragment's type, into the activity's root view android.R.id.content.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, reminders).commit();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void closeLink() {
        watch.destroy();
    }

    private String summary(String key) {
        return reminders.findPreference(key).getSummary().toString();
    }

    /** The user taps the reminder's row; returns the time dialog it opens. */
    private TimePickerDialog tap(int row) {
        // In a unit test the list has no size until it is measured and laid out. Without that,
        // getChildAt finds no row view to click.
        ListView list = reminders.getView().findViewById(android.R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // The click passes the row view, its position and its id, and the preference screen
        // answers it by opening the time dialog.
        list.performItemClick(list.getChildAt(row), row, row);
        return (TimePickerDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Sets the dialog's time and presses the positive button; the asserts show this stores the
     * time, updates the summary and messages the watch. idle() then runs anything posted.
     */
    private void pick(int row, int hour, int minute) {
        TimePickerDialog dialog = tap(row);
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * 0 means a key that was never written. secondReminderIsKeptApartAndReopensOnItsTime relies on
     * this to show the first reminder untouched.
     */
    private long stored(String key) {
        return PreferenceManager.getDefaultSharedPreferences(activity).getLong(key, 0);
    }

    @Test
    public void pickedTimeIsStoredShownAndSentToTheWatch() {
        assertEquals("None", summary("firstAlarm"));
        assertEquals("None", summary("secondAlarm"));

        pick(0, 7, 30);

        Calendar alarm = Calendar.getInstance();
        alarm.setTimeInMillis(stored("firstAlarm"));
        Calendar today = Calendar.getInstance();
        // Only year, day of year, hour and minute are compared: the stored instant must be today
        // at 7:30, with seconds left free.
        assertEquals(Arrays.asList(today.get(Calendar.YEAR), today.get(Calendar.DAY_OF_YEAR), 7, 30),
                Arrays.asList(alarm.get(Calendar.YEAR), alarm.get(Calendar.DAY_OF_YEAR), alarm.get(Calendar.HOUR_OF_DAY), alarm.get(Calendar.MINUTE)));
        // The summary is expected in 12-hour form, so 7:30 shows as "7:30 AM" and 21:05 below as
        // "9:05 PM".
        assertEquals("7:30 AM", summary("firstAlarm"));
        assertEquals("None", summary("secondAlarm"));
        // The path carries the reminder number (1 or 2) and the stored milliseconds, so the watch
        // receives the same instant the phone stored.
        assertEquals(Arrays.asList("/setalarm/1/" + stored("firstAlarm")), watch.get().paths);
    }

    @Test
    public void secondReminderIsKeptApartAndReopensOnItsTime() {
        pick(1, 21, 5);

        assertEquals(0, stored("firstAlarm"));
        assertEquals("9:05 PM", summary("secondAlarm"));
        assertEquals(Arrays.asList("/setalarm/2/" + stored("secondAlarm")), watch.get().paths);
        // Reopening the row starts the dialog at the stored 21:05 rather than at the current time.
        TimePickerDialog again = tap(1);
        assertEquals(21, shadowOf(again).getHourOfDay());
        assertEquals(5, shadowOf(again).getMinute());
    }
}
