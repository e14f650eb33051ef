/*
 * Schedules the weekly survey reminder alarm and keeps its bookkeeping in private shared
 * preferences: a count of reminders sent this week, the time of the last scheduled alarm, and the
 * intro and survey skip flags. scheduleNotification asks getNextSurveyTime for a time, sets an
 * exact wake-up alarm for it, and stores that time so that later calls reuse a pending alarm
 * instead of moving it. getNextSurveyTime reads the newest survey from SurveyDatabaseHelper and
 * the weekly count. It chooses either one day from now or the survey's weekday and time in the
 * coming week. Whenever it chooses the weekly time, it resets the count, the stored time and the
 * alarm.
 */
package org.solredor.breathewell;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;

import org.solredor.breathewell.alarm.NotificationAlarmReceiver;
import org.solredor.breathewell.lib.database.SurveyDatabaseHelper;
import org.solredor.breathewell.lib.model.Survey;

public class SurveyHelper {

    private static final String LOG_TAG = SurveyHelper.class.getName();
    /**
     * Holds how many reminders were sent this week; only increaseNotificationSentThisWeek raises
     * it, and resetNotifications sets it back to 0.
     */
    private static String PREF_NOTIFICATION_COUNT = "notify_count";
    private static String PREF_NOTIFICATION_TIMESTAMP = "notify_timestampp";
    private static String PREF_NOTIFICATION_DAY_OF_WEEK = "notify_dow";
    /**
     * Calendar field used with add(…, 1) for a follow-up reminder, so a follow-up lands one day
     * after the current time.
     */
    private static int NOTIFICATION_INTERVAL = Calendar.DATE;

    private static String PREF_INTRO_SKIPPED = "introskipped";
    private static String PREF_SURVEY_SKIPPED = "surveyskipped";

    Context context;
    SharedPreferences sharedPref;

    /**
     * Reminders allowed per week; once the count reaches 2, getNextSurveyTime moves to next week's
     * time.
     */
    private static int SURVEY_MAX = 2;

    public SurveyHelper(Context context) {
        this.context = context;
        sharedPref = context.getSharedPreferences(
            context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    public void scheduleNotification()
    {
        Calendar nextSurveyTime = getNextSurveyTime();
        if (nextSurveyTime != null) {
            PendingIntent pendingIntent = getAlarmIntent();

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);

            Log.i(LOG_TAG, "Scheduling alarm for " + nextSurveyTime.toString());
            // Because getAlarmIntent always builds an equal PendingIntent, this alarm replaces any
            // earlier one rather than adding a second.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextSurveyTime.getTimeInMillis(),
                pendingIntent);
            // Stored so a later getNextSurveyTime call finds this future time and returns it
            // unchanged.
            setLastNotificationTime(nextSurveyTime.getTimeInMillis());
        }
    }

    private PendingIntent getAlarmIntent() {
        Intent alarmIntent = new Intent(context, NotificationAlarmReceiver.class);
        // Request code 1 and the same receiver intent give resetNotifications an equal
        // PendingIntent, which its cancel call needs in order to match this alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context, 1, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    public void resetNotifications() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancels the pending alarm before zeroing the count and timestamp. A zero timestamp makes
        // getNextSurveyTime skip its reuse check and compute a fresh time.
        alarmManager.cancel(getAlarmIntent());

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(PREF_NOTIFICATION_COUNT, 0);
        editor.putLong(PREF_NOTIFICATION_TIMESTAMP, 0);
        editor.commit();
    }

    private int getNotificationDayOfWeek() {
        // store today's day of week if none is stored yet
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_WEEK);

        // -1 is the not-yet-stored marker: the first call saves today's weekday and later calls
        // return that saved day.
        int notificationDOW = sharedPref.getInt(PREF_NOTIFICATION_DAY_OF_WEEK, -1);
        if (notificationDOW == -1) {
            setNotificationDayOfWeek(today);
        } else {
            today = notificationDOW;
        }

        return today;
    }

    private long getLastNotificationTime() {
        return sharedPref.getLong(PREF_NOTIFICATION_TIMESTAMP, 0);
    }

    private void setLastNotificationTime(long timestamp) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(PREF_NOTIFICATION_TIMESTAMP, timestamp);
        editor.commit();
    }

    private void setNotificationDayOfWeek(int dayOfWeek) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(PREF_NOTIFICATION_DAY_OF_WEEK, dayOfWeek);
        editor.commit();
    }

    public boolean introAcknowledged() {
        return sharedPref.getBoolean(PREF_INTRO_SKIPPED, false);
    }

    public void setIntroAcknowledged(boolean acknowledged) {
        SharedPreferences.Editor editor = sharedPref.edit();
        if (acknowledged) {
            editor.putBoolean(PREF_INTRO_SKIPPED, acknowledged);
        } else {
            // Removing the key rather than writing false lets getBoolean fall back to its false
            // default.
            editor.remove(PREF_INTRO_SKIPPED);
        }
        editor.commit();
    }

    public boolean surveySkipped() {
        return sharedPref.getBoolean(PREF_SURVEY_SKIPPED, false);
    }

    public void setSurveySkipped(boolean skipped) {
        SharedPreferences.Editor editor = sharedPref.edit();
        if (skipped) {
            editor.putBoolean(PREF_SURVEY_SKIPPED, skipped);
        } else {
            // Same as setIntroAcknowledged: clearing removes the key instead of storing false.
            editor.remove(PREF_SURVEY_SKIPPED);
        }
        editor.commit();
    }

    public boolean hasUserTakenSurvey() {
        return (new SurveyDatabaseHelper(context).getLastSurvey() != null);
    }

    private Calendar getSurveyNextWeek(Calendar surveyDate) {
        // calculate day of week difference to today
        int surveyDOW = surveyDate.get(Calendar.DAY_OF_WEEK);
        Calendar today = Calendar.getInstance();
        int todayDOW = today.get(Calendar.DAY_OF_WEEK);
        // Calendar weekdays run from 1 (Sunday) to 7. Example: the survey was on Tuesday (3) and
        // today is Friday (6), so offset is -3. The alarm steps back to this Tuesday and the check
        // below adds 7, giving next Tuesday.
        int offset = surveyDOW - todayDOW;
        // A survey on today's weekday would give offset 0, so it is moved a full week ahead
        // instead of being scheduled for today.
        if (offset == 0) offset = 7;

        Calendar alarmTime = (Calendar) today.clone();
        // Adding to DAY_OF_WEEK moves the date by that many days. A positive offset, such as a
        // Friday survey seen on a Tuesday (+3), lands later in the current week.
        alarmTime.add(Calendar.DAY_OF_WEEK, offset);

        if (offset < 0) {
            alarmTime.add(Calendar.DATE, 7);
        }

        // Only the hour and minute come from the survey; the rest keeps the current time's values.
        alarmTime.set(Calendar.HOUR_OF_DAY, surveyDate.get(Calendar.HOUR_OF_DAY));
        alarmTime.set(Calendar.MINUTE, surveyDate.get(Calendar.MINUTE));
        return alarmTime;
    }

    public Calendar getNextSurveyTime() {
        Calendar nextAlarmTime = Calendar.getInstance();
        long lastNotificationTime = getLastNotificationTime();

        // if the last alarm was set to run in the future, then use that time again
        if (lastNotificationTime > 0
            && nextAlarmTime.getTimeInMillis() + 1 < lastNotificationTime) {
            nextAlarmTime.setTimeInMillis(lastNotificationTime);
            return nextAlarmTime;
        }

        SurveyDatabaseHelper surveyDB = new SurveyDatabaseHelper(context);
        Survey lastSurvey = surveyDB.getLastSurvey();
        int notificationsThisWeek = getNotificationsSentThisWeek();
        if (lastSurvey != null) {
            // user has taken at least one survey
            Calendar surveyTime = Calendar.getInstance();
            surveyTime.setTimeInMillis(lastSurvey.time);

            Calendar surveyNextWeek = getSurveyNextWeek(surveyTime);
            // A survey this week, or two reminders already sent, both lead to a reset and next
            // week's slot at the last survey's weekday and time.
            if (hasUserTakenSurveyThisWeek(lastSurvey)) {
                resetNotifications();
                return surveyNextWeek;
            }
            if (notificationsThisWeek >= SURVEY_MAX) {
                // out of notifications this week, so schedule next week's notification
                resetNotifications();
                return surveyNextWeek;
            }
            if (notificationsThisWeek < SURVEY_MAX) {
                // Fewer than 2 reminders so far: try again one day from now.
                nextAlarmTime.add(NOTIFICATION_INTERVAL, 1);
                return nextAlarmTime;
            } else {
                resetNotifications();
                return surveyNextWeek;
            }
        } else {
            // user has never taken a survey
            if (notificationsThisWeek >= SURVEY_MAX) {
                // out of notifications, so schedule it for next week
                resetNotifications();
                // With no survey, getSurveyNextWeek compares today with today, so offset 0 becomes
                // 7 and the reminder lands exactly one week ahead at the current hour and minute.
                nextAlarmTime = getSurveyNextWeek(nextAlarmTime);
            } else {
                nextAlarmTime.add(NOTIFICATION_INTERVAL, 1);
            }

            return nextAlarmTime;
        }
    }

    public boolean hasUserTakenSurveyThisWeek() {
        SurveyDatabaseHelper surveyDB = new SurveyDatabaseHelper(context);
        Survey lastSurvey = surveyDB.getLastSurvey();
        return hasUserTakenSurveyThisWeek(lastSurvey);
    }

    /**
     * A survey counts for this week only if it is strictly later than the Sunday on or before
     * today, with hour and minute set to 0. A null survey returns false.
     */
    public boolean hasUserTakenSurveyThisWeek(Survey lastSurvey) {
        if (lastSurvey != null) {
            Calendar surveyTime = Calendar.getInstance();
            surveyTime.setTimeInMillis(lastSurvey.time);
            // was the survey taken after the start of this week?
            Calendar surveyWeek = Calendar.getInstance();
            // Calendar.SUNDAY is 1, so this moves back (weekday − 1) days. Example: a Wednesday
            // (4) moves back 3 days to Sunday, then midnight is applied by the next two lines.
            surveyWeek.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - surveyWeek.get(Calendar.DAY_OF_WEEK));
            surveyWeek.set(Calendar.HOUR_OF_DAY, 0);
            surveyWeek.set(Calendar.MINUTE, 0);
            if (surveyWeek.getTimeInMillis() < surveyTime.getTimeInMillis()) {
                return true;
            }
            else {
                return false;
            }
        }
        return false;
    }

    public int getNotificationsSentThisWeek(){
        return sharedPref.getInt(PREF_NOTIFICATION_COUNT, 0);
    }

    public void increaseNotificationSentThisWeek() {
        int tmpCount = getNotificationsSentThisWeek();

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(PREF_NOTIFICATION_COUNT, ++tmpCount);
        editor.commit();
    }

    /**
     * A reminder is due only while the newest stored survey falls before this week's Sunday start.
     */
    public boolean shouldSendNotification()
    {
        return !hasUserTakenSurveyThisWeek();
    }

    public void wipeLocalData() {
        // delete local survey data
        SurveyDatabaseHelper surveyDatabaseHelper = new SurveyDatabaseHelper(context);
        // Runs before the preference resets so the rescheduling below sees no stored survey.
        surveyDatabaseHelper.wipe();

        // reset common prefs
        setSurveySkipped(false);
        setIntroAcknowledged(false);

        resetNotifications();
        // With no survey, a zero count and no stored time, this schedules a reminder one day from
        // now.
        scheduleNotification();
    }
}
