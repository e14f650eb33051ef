/*
 * On each broadcast it schedules the next survey notification and then posts the current one. Each
 * alarm therefore sets up its successor before the user sees the survey prompt.
 */
package org.solredor.breathewell.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.solredor.breathewell.NotificationHelper;
import org.solredor.breathewell.SurveyHelper;

public class NotificationAlarmReceiver extends BroadcastReceiver {
    private final static String LOG_TAG = NotificationAlarmReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        SurveyHelper surveyHelper = new SurveyHelper(context);
        surveyHelper.scheduleNotification();
        NotificationHelper.sendSurveyNotification(context);
    }
}
