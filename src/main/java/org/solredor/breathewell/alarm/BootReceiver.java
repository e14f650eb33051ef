/*
 * Reschedules the survey notification through SurveyHelper on any broadcast it receives, using the
 * receiving context; the intent's action is not checked.
 */
package org.solredor.breathewell.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.solredor.breathewell.SurveyHelper;

public class BootReceiver extends BroadcastReceiver {
    private final static String LOG_TAG = BootReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        new SurveyHelper(context).scheduleNotification();
    }
}
