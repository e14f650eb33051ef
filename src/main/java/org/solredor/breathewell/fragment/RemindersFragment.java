/*
 * Shows two reminder times as preferences and lets the user change them with a time picker.
 * onCreate loads the screen, puts each stored time into its summary and wires clicks to
 * showTimePicker. The picker's callback runs changeTime, which saves the time in default
 * SharedPreferences under "firstAlarm" or "secondAlarm", refreshes both summaries and sends the
 * time with Courier. preferenceChanged refreshes one summary for a changed key and needs onCreate
 * to have set the static fields first.
 */
package org.solredor.breathewell.fragment;

import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import me.brasanor.courier.Courier;

import org.solredor.breathewell.R;

public class RemindersFragment extends PreferenceFragment {
    /**
     * Twelve-hour summary format, for example "7:30 PM"; getTime shows 0 as "None" instead.
     */
    SimpleDateFormat format = new SimpleDateFormat("h:mm a");
    private PreferenceManager mPreferenceManager;

    /**
     * Static, so these hold the preferences of the most recently created instance; changeTime and
     * preferenceChanged write their summaries through them.
     */
    static Preference firstReminder;
    static Preference secondReminder;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.reminders);

        firstReminder = findPreference("firstAlarm");
        secondReminder = findPreference("secondAlarm");

        // The click listeners read prefs on every click, so the picker opens at the latest saved
        // time rather than the one read here.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        firstReminder.setSummary(getTime(prefs.getLong("firstAlarm", 0L)));
        secondReminder.setSummary(getTime(prefs.getLong("secondAlarm", 0L)));

        firstReminder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showTimePicker(1, prefs.getLong("firstAlarm", 0L));
                return false;
            }
        });

        secondReminder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showTimePicker(2, prefs.getLong("secondAlarm", 0L));
                return false;
            }
        });
    }

    private void changeTime(int reminderNumber, int hourOfDay, int minute) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Today's date with the chosen hour and minute; seconds and milliseconds keep their
        // current values, so choosing 7:30 stores the millis of 7:30 today.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);

        long alarm = cal.getTimeInMillis();

        SharedPreferences.Editor editor = prefs.edit();
        // Any reminder number other than 1 is saved as the second reminder.
        editor.putLong(reminderNumber == 1 ? "firstAlarm" : "secondAlarm", alarm);
        editor.commit();

        firstReminder.setSummary(getTime(prefs.getLong("firstAlarm", 0L)));
        secondReminder.setSummary(getTime(prefs.getLong("secondAlarm", 0L)));

        // The message path carries the number and the stored millis, for example "/setalarm/2/"
        // followed by the millis, with an empty payload.
        Courier.deliverMessage(getActivity(), "/setalarm/" + reminderNumber + "/" + alarm, "");
    }

    private void showTimePicker(final int alarmNumber, long alarm) {
        Calendar cal = Calendar.getInstance();
        // A stored 0 means no time was saved, so the picker starts at the current time.
        if (alarm > 0)
            cal.setTimeInMillis(alarm);
        int hours = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);
        // The false argument opens the picker in 12-hour mode, matching the summary format.
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                changeTime(alarmNumber, hourOfDay, minute);
            }
        }, hours, minutes, false);

        timePickerDialog.setTitle("Select Time");
        timePickerDialog.show();
    }

    private String getTime(long alarm) {
        if (alarm == 0) return "None";
        return format.format(new Date(alarm));
    }

    public void preferenceChanged(String key) {
        // Returns early once the fragment has left its activity and for keys without "alarm" in
        // any letter case; any matching key other than "firstAlarm" updates the second summary.
        if(getActivity() == null || !key.toLowerCase().contains("alarm"))
            return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(key.equals("firstAlarm"))
            firstReminder.setSummary(getTime(prefs.getLong(key, 0L)));
        else
            secondReminder.setSummary(getTime(prefs.getLong(key, 0L)));


    }
}
