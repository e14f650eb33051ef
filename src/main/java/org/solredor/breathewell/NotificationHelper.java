/*
 * Builds and posts the app's three notifications: a setup prompt, a weekly survey reminder and an
 * ongoing breathing-session notice. Every sender first calls setupChannels, which registers the
 * general, survey and breathing channels on Android 8.0 and later. Each kind posts under a fixed
 * id, so a later post replaces the earlier one and cancel finds it. The setup and survey
 * notifications open MainActivity in a fresh task; the survey one adds the "menu" extra so the
 * survey entry opens. The survey reminder is skipped when the wellness_reminders preference is
 * off, and each one sent is counted through SurveyHelper.
 */
package org.solredor.breathewell;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

public class NotificationHelper {

    /**
     * Fixed notification ids, one per kind: posting again with the same id replaces the shown
     * notification, and cancel removes it by that id.
     */
    static int notify_setup = 1;
    static int notify_survey = 2;
    static int notify_breathing = 3;

    /**
     * Channel ids used both when registering channels and when building notifications.
     */
    static String CHANNEL_GENERAL = "general";
    static String CHANNEL_SURVEY = "survey";
    static String CHANNEL_BREATHING = "breathing";


    // Setup Channels
    private static void setupChannels(Context context) {
        // Channels exist only from API 26 on; on older versions nothing is registered and
        // NotificationCompat ignores the channel ids given to the builders.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence nameGeneral = context.getString(R.string.channel_general_name);
            String descriptionGeneral = context.getString(R.string.channel_general_description);

            CharSequence nameSurvey = context.getString(R.string.channel_survey_name);
            String descriptionSurvey = context.getString(R.string.channel_survey_description);

            CharSequence nameBreathing = context.getString(R.string.channel_breathing_name);
            String descriptionBreathing = context.getString(R.string.channel_breathing_description);

            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel generalChannel = new NotificationChannel(CHANNEL_GENERAL, nameGeneral, importance);
            generalChannel.setDescription(descriptionGeneral);

            NotificationChannel surveyChannel = new NotificationChannel(CHANNEL_SURVEY, nameSurvey, importance);
            surveyChannel.setDescription(descriptionSurvey);

            // The breathing channel gets low importance, the other two default importance.
            NotificationChannel breathingChannel = new NotificationChannel(CHANNEL_BREATHING, nameBreathing, NotificationManager.IMPORTANCE_LOW);
            breathingChannel.setDescription(descriptionBreathing);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(generalChannel);
            notificationManager.createNotificationChannel(surveyChannel);
            notificationManager.createNotificationChannel(breathingChannel);
        }
    }

    public static void cancelSetupNotification(Context context) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Called from MainActivity.onSignIn, so the setup prompt disappears once an account is
        // signed in.
        notificationManager.cancel(notify_setup);
    }

    public static void sendSetupNotification(Context context) {

        setupChannels(context);

        Intent intent = new Intent(context, MainActivity.class);
        // Clearing the task makes a tap start MainActivity afresh through onCreate.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The request code is the current time in seconds cast to int, e.g. 5,000 ms gives 5, so
        // PendingIntents made in different seconds stay distinct instead of matching one another.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int)(System.currentTimeMillis()/1000), intent, 0);

        Notification notification = new NotificationCompat.Builder(context, CHANNEL_GENERAL)
                .setSmallIcon(R.drawable.ic_notify)
                .setColor(ContextCompat.getColor(context, R.color.accent))
                .setContentTitle(context.getString(R.string.notification_setup_account_title))
                .setContentText(context.getString(R.string.notification_setup_account))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setLocalOnly(true)
                .setChannelId(CHANNEL_GENERAL)
                .build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(notify_setup, notification);
    }

    public static void sendSurveyNotification(Context context) {
        setupChannels(context);
        // Check if Wellness Reminders is not turned off by the student
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // An absent preference counts as on, so reminders are sent until the user turns them off.
        if(sp.getBoolean("wellness_reminders", true)) {
            // Increase Counter when showing notification
            new SurveyHelper(context).increaseNotificationSentThisWeek();

            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // MainActivity.onCreate reads this extra and selects the survey drawer entry.
            intent.putExtra("menu", MainActivity.MENU_SURVEY);
            // FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take these extras
            // instead of keeping its old ones.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) (System.currentTimeMillis() / 1000), intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new NotificationCompat.Builder(context, CHANNEL_GENERAL)
                    .setSmallIcon(R.drawable.ic_notify)
                    .setColor(ContextCompat.getColor(context, R.color.accent))
                    .setContentTitle(context.getString(R.string.notification_survey_title))
                    .setContentText(context.getString(R.string.notification_survey))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setLocalOnly(true)
                    .setChannelId(CHANNEL_SURVEY)
                    .build();

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(notify_survey, notification);
        }
    }

    public static void toggleBreatheNotification(Context c, boolean isOn) {
        setupChannels(c);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(c);
        if(isOn) {
            Notification notification = new NotificationCompat.Builder(c, CHANNEL_BREATHING)
                    .setContentTitle(c.getString(R.string.app_name))
                    .setContentText(c.getString(R.string.breathesession))
                    .setSmallIcon(R.drawable.white_breathe)
                    .setOngoing(true)
                    .build();
            notificationManager.notify(notify_breathing, notification);
        } else {
            notificationManager.cancel(notify_breathing);
        }
    }
}
