/*
 * Builds a settings and diagnostics screen with version and intro text, summaries of local
 * sessions, surveys and the next survey notification, and buttons that send notifications,
 * generate test records, sync, and wipe local or cloud data. Most buttons sit in a debug panel
 * that appears after repeated logo taps, or at once when the App object already has debug set.
 * calculateSummaries rebuilds the summary lines from the databases and SurveyHelper. It runs when
 * the view is created, after a manual survey notification, and from SyncObserver while onStart and
 * onStop keep that observer registered. Cloud deletion runs in an AsyncTask.
 */
package org.solredor.breathewell.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;
import org.solredor.breathewell.APIHelper;
import org.solredor.breathewell.App;
import org.solredor.breathewell.NotificationHelper;
import org.solredor.breathewell.R;
import org.solredor.breathewell.SurveyHelper;
import org.solredor.breathewell.lib.contract.BreatheSessionContract;
import org.solredor.breathewell.lib.database.SessionDatabaseHelper;
import org.solredor.breathewell.lib.database.SurveyDatabaseHelper;
import org.solredor.breathewell.lib.model.BreatheSession;
import org.solredor.breathewell.lib.model.Survey;
import org.solredor.breathewell.sync.SyncAdapter;

public class AboutFragment extends Fragment {
    private static final String TAG = AboutFragment.class.getSimpleName();
    /**
     * Created in onCreateView and registered for both content URIs in onStart, so that one
     * instance is registered and later unregistered.
     */
    SyncObserver syncObserver;

    /**
     * Logo taps counted toward unlocking debug mode; it is reset to 0 each time debug is enabled.
     */
    int clickCount = 0;
    /**
     * The tap count must exceed this value, so with 10 the eleventh tap enables debug.
     */
    int debugClicks = 10;
    TextView tvSessionSummary;
    TextView tvSurveySummary;
    TextView tvSurveyNotification;
    LinearLayout llDebug;

    /**
     * Sets the application-wide debug flag as well as showing the panel, so onCreateView can show
     * the panel again whenever the fragment is rebuilt while that flag holds.
     */
    private void enableDebug() {
        Toast.makeText(getContext(), "Debug mode enabled", Toast.LENGTH_LONG).show();
        clickCount = 0;
        App app = (App)getActivity().getApplication();
        app.setDebug(true);
        llDebug.setVisibility(View.VISIBLE);
    }
    /**
     * Returns a newline, then "v", then the package versionName, ready to append under the about
     * title; any failed lookup yields an empty string and leaves the title unchanged.
     */
    @NonNull
    private String getVersion() {
        String version = "";
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            version = "\nv" + pInfo.versionName;
        } catch (Exception e) {
        }
        return version;
    }

    /**
     * Reads every survey and session to count total and dirty rows, formats the first list entry's
     * timestamp as a relative phrase with PrettyTime, and builds the next-notification line. An
     * empty list leaves "Never" as the date and 0 as the dirty count. It writes the three summary
     * TextViews, so it needs the views bound in onCreateView and must run on the main thread.
     */
    private void calculateSummaries() {
        String lastSessionDate = "Never";
        String lastSurveyDate = "Never";
        int numDirtySessions = 0;
        // Survey Summary
        String surveyNotification;
        PrettyTime p = new PrettyTime();

        SurveyDatabaseHelper surveyDb = new SurveyDatabaseHelper(getContext());
        List<Survey> surveys = surveyDb.getAllSurveys();
        int numDirtySurveys = 0;

        // The size check keeps get(0) below from running on an empty list.
        if (surveys.size() > 0) {
            for(Survey s : surveys) {
                if (s.isDirty) {
                    numDirtySurveys++;
                }
            }
            Calendar surveyTime = Calendar.getInstance();
            // The first entry of the returned list supplies the "last survey" time shown.
            surveyTime.setTimeInMillis(surveys.get(0).time);
            lastSurveyDate = p.format(surveyTime);
        }

        // Session Summary
        SessionDatabaseHelper sessionDb = new SessionDatabaseHelper(getContext());
        List<BreatheSession> sessions = sessionDb.getAllSessions();
        if (sessions.size() > 0) {
            for (BreatheSession s : sessions) {
                if (s.isDirty) {
                    numDirtySessions++;
                }
            }
            Calendar sessionTime = Calendar.getInstance();
            sessionTime.setTimeInMillis(sessions.get(0).sessionTime);
            lastSessionDate = p.format(sessionTime);
        }

        // Survey notifications
        SurveyHelper surveyHelper = new SurveyHelper(getContext());

        // A null result means nothing is scheduled, and the line then reads "Never".
        Calendar nextSurveyTime = surveyHelper.getNextSurveyTime();

        if (nextSurveyTime != null) {
            // The quoted literals give a suffix of the form " (MM/dd/yyyy at HH:mm:ss zone)" that
            // follows the relative phrase, for example a phrase like "in 3 hours" followed by the
            // exact time in parentheses.
            SimpleDateFormat plainText = new SimpleDateFormat("' ('MM/dd/yyyy 'at' HH:mm:ss z')'");
            // Formats in the calendar's own zone so the printed clock time and zone name agree
            // with the scheduled instant.
            plainText.setTimeZone(nextSurveyTime.getTimeZone());
            PrettyTime prettyTime = new PrettyTime();

            surveyNotification = String.format(getString(R.string.survey_notify), prettyTime.format(nextSurveyTime) + plainText.format(nextSurveyTime.getTime()));
        } else {
            surveyNotification = String.format(getString(R.string.survey_notify), "Never");
        }


        // The summary strings take the total count, the dirty count and the last date, in that
        // order.
        tvSessionSummary.setText(String.format(getString(R.string.sessionsummary), sessions.size(), numDirtySessions, lastSessionDate));
        tvSurveySummary.setText(String.format(getString(R.string.surveysummary), surveys.size(), numDirtySurveys, lastSurveyDate));
        tvSurveyNotification.setText(surveyNotification);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.syncObserver = new SyncObserver();

        View view = inflater.inflate(R.layout.fragment_about, container, false);
        llDebug = view.findViewById(R.id.debug);
        tvSessionSummary = view.findViewById(R.id.tvSessionSummary);
        tvSurveySummary = view.findViewById(R.id.tvSurveySummary);
        tvSurveyNotification = view.findViewById(R.id.tvSurveyNotification);

        TextView aboutText = view.findViewById(R.id.about_breathewell);
        // Appends the version to whatever text the layout gives this view.
        aboutText.setText(aboutText.getText() + getVersion());
        TextView tv = view.findViewById(R.id.tvAbout);
        // The intro resource is HTML; LinkMovementMethod makes its links tappable.
        Spanned intro = Html.fromHtml(view.getContext().getString(R.string.about_intro));
        tv.setText(intro);
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        ImageView logo = view.findViewById(R.id.logo);
        logo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clickCount++;
                // The count keeps rising until enableDebug resets it to 0, so each unlock takes
                // eleven more taps.
                if (clickCount > debugClicks) {
                    enableDebug();
                }
            }
        });

        ToggleButton devButton = view.findViewById(R.id.toggleDevelopment);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The toggle is set before its listener is attached, so restoring the saved state neither
        // writes preferences nor shows the toast.
        if (sharedPrefs.getBoolean("development", false)) {
            devButton.setChecked(true);
        }

        devButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences sharedPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = sharedPrefs.edit();
                // Unchecking removes the key rather than storing false; readers that call
                // getBoolean with a false default get the same result.
                if (isChecked) {
                    editor.putBoolean("development", true);
                } else {
                    editor.remove("development");
                }
                // commit writes synchronously, so the value is stored before the toast appears.
                editor.commit();
                Toast.makeText(getContext(), "Environment switched. You should wipe local data and re-sync.", Toast.LENGTH_LONG).show();
            }
        });

        Button btnSendAccountNotification = (Button) view.findViewById(R.id.btnSendAccountNotification);
        btnSendAccountNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NotificationHelper.sendSetupNotification(getContext());
            }
        });

        Button btnSendSurveyNotification = (Button) view.findViewById(R.id.btnSendSurveyNotification);
        btnSendSurveyNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends a notification now, schedules the next one, then refreshes the summary so
                // the next-time line shows the new schedule.
                NotificationHelper.sendSurveyNotification(getContext());
                new SurveyHelper(getContext()).scheduleNotification();
                calculateSummaries();
            }
        });

        Button btnCreateSession = (Button) view.findViewById(R.id.btnCreateSession);
        btnCreateSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on today's date.
                Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(),
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {

                                // Only the date fields are replaced, so the session keeps the
                                // current time of day. DatePicker months are zero-based like
                                // Calendar.MONTH, so March arrives as 2 and passes straight
                                // through.
                                Calendar c = Calendar.getInstance();
                                c.set(Calendar.YEAR, year);
                                c.set(Calendar.MONTH, monthOfYear);
                                c.set(Calendar.DATE, dayOfMonth);
                                insertSession(c);
                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });
        Button btnCreateSurvey = (Button) view.findViewById(R.id.btnCreateSurvey);
        btnCreateSurvey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                Calendar c = Calendar.getInstance();
                                c.set(Calendar.YEAR, year);
                                c.set(Calendar.MONTH, monthOfYear);
                                c.set(Calendar.DATE, dayOfMonth);

                                // add a minute to the calendar time
                                c.add(Calendar.MINUTE, 1);
                                insertSurvey(c);
                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });

        Button btnSync = (Button) view.findViewById(R.id.btnSync);
        btnSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requests a sync of all data types; the toast only reports that the request was
                // made.
                SyncAdapter.performSync(SyncAdapter.SYNC_ALL);
                Toast.makeText(getContext(), "Syncing data", Toast.LENGTH_SHORT).show();
            }
        });

        Button btnScheduleNotification = (Button) view.findViewById(R.id.btnScheduleNotification);
        btnScheduleNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SurveyHelper(getContext()).scheduleNotification();
            }
        });

        Button btnWipeLocal = (Button) view.findViewById(R.id.btnWipe);
        btnWipeLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(getContext())
                        .setTitle("Clear data?")
                        .setMessage("Clear local sessions and surveys? (sync w/cloud will bring them back)")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Sessions are wiped through their database helper, while surveys
                                // are wiped through SurveyHelper.
                                SessionDatabaseHelper sessionDb = new SessionDatabaseHelper(getContext());
                                sessionDb.wipe();
                                new SurveyHelper(getContext()).wipeLocalData();
                                Toast.makeText(getContext(), "Local data cleared", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show();
            }
        });

        Button btnWipeRemote = (Button) view.findViewById(R.id.btnWipeRemote);
        btnWipeRemote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(getContext())
                        .setTitle("Are you sure?")
                        .setMessage("Clear cloud sessions and surveys?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Runs only after the user confirms; the deletion itself is
                                // asynchronous.
                                deleteCloudData();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show();
            }
        });

        calculateSummaries();

        App app = (App)getActivity().getApplication();
        if (app.isDebug()) {
            enableDebug();
        }

        return view;
    }

    /**
     * Shows a non-cancelable spinner, deletes cloud sessions and then surveys on a background
     * thread, and reports success with a toast. An exception from either call is logged and
     * returns false. If session deletion throws, surveys are not attempted and no success toast
     * appears.
     */
    private void deleteCloudData() {

        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        // The task may outlive this fragment's activity (a rotation), so it keeps the app's context.
        final Context context = getActivity().getApplicationContext();

        AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.setMessage("Deleting...This could take awhile...");
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected Boolean doInBackground(final String... args) {

                try {
                    APIHelper.deleteSessions(context);
                    APIHelper.deleteSurveys(context);
                    return true;
                }
                catch (Exception e) {
                    Log.e(TAG, String.format("dynamo error: %s ]", e.toString()));
                    return false;
                }
            }
            protected void onPostExecute(Boolean result) {
                // Once the fragment is gone, the dialog went with its activity.
                if (isAdded()) {
                    progressDialog.dismiss();
                }
                // A false result shows nothing beyond the log entry written in the background.
                if (result) {
                    Toast.makeText(context, "Cloud data cleared.", Toast.LENGTH_SHORT).show();
                }
            }
        };
        // doInBackground ignores the argument string.
        task.execute("");
    }

    /**
     * Stores a randomly generated session stamped with the chosen time.
     */
    private void insertSession(Calendar c) {
        BreatheSession generated = BreatheSession.getRandom();
        generated.sessionTime = c.getTimeInMillis();

        SessionDatabaseHelper sessionDb = new SessionDatabaseHelper(getContext());
        sessionDb.addSession(generated);
        Toast.makeText(getContext(), "Session added", Toast.LENGTH_SHORT).show();
    }

    /**
     * Stores a random survey at the chosen time, then clears and rebuilds the notification
     * schedule so the schedule takes the new survey into account.
     */
    private void insertSurvey(Calendar c) {
        Survey generated = Survey.getRandom();
        generated.time = c.getTimeInMillis();

        SurveyDatabaseHelper surveyDb = new SurveyDatabaseHelper(getContext());
        surveyDb.addSurvey(generated);

        // reschedule the surveys.
        SurveyHelper surveyHelper = new SurveyHelper(getContext());
        surveyHelper.resetNotifications();
        surveyHelper.scheduleNotification();

        Toast.makeText(getContext(), "Survey added", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered with descendant notification on, so changes under either URI refresh the
        // summaries while the fragment is started.
        getActivity().getContentResolver().registerContentObserver(BreatheSessionContract.SESSIONS_CONTENT_URI, true, this.syncObserver);
        getActivity().getContentResolver().registerContentObserver(BreatheSessionContract.SURVEYS_CONTENT_URI, true, this.syncObserver);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so summary refreshes stop while the fragment is
        // stopped.
        if (this.syncObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(syncObserver);
        }
    }

    /**
     * Forwards every content change to calculateSummaries.
     */
    private final class SyncObserver extends ContentObserver {

        private SyncObserver() {
            // Bound to the main looper so that onChange, and with it the TextView updates, runs on
            // the UI thread.
            super(new Handler(Looper.getMainLooper()));
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            calculateSummaries();
        }
    }
}
