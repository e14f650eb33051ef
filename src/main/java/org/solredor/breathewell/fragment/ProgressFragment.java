/*
 * Shows the Progress screen, which swaps between a sign-in card and summary cards depending on
 * whether a Google account has signed in. When signed in, it fills a weekly-goal arc, 28-day
 * breathing, stress and heart-rate percentages, and a survey bar chart, all read from the session
 * and survey databases. onCreateView binds views and listeners, then onResume calls
 * determineSteps, displayGreeting and, after a short delay, populateCharts, which calls
 * calculateSurveyChart once any survey exists. A SyncObserver registered from onStart to onStop
 * reruns populateCharts when session or survey content changes. The weekly goal and the
 * initial-survey toggle live in default shared preferences, read and written by several methods.
 */
package org.solredor.breathewell.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.formatter.LargeValueFormatter;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.solredor.breathewell.APIHelper;
import org.solredor.breathewell.App;
import org.solredor.breathewell.ChartHelper;
import org.solredor.breathewell.MainActivity;
import org.solredor.breathewell.R;
import org.solredor.breathewell.ReportActivity;
import org.solredor.breathewell.SurveyHelper;
import org.solredor.breathewell.lib.contract.BreatheSessionContract;
import org.solredor.breathewell.lib.database.SessionDatabaseHelper;
import org.solredor.breathewell.lib.database.SurveyDatabaseHelper;
import org.solredor.breathewell.lib.model.BreatheSession;
import org.solredor.breathewell.lib.model.Survey;
import org.solredor.breathewell.model.ReportSession;
import org.solredor.breathewell.ui.ProgressBarAnimation;
import org.solredor.breathewell.ui.SurveyAxisValueFormatter;

/**
 * A fragment for the main Progress screen
 */
public class ProgressFragment extends Fragment {
    private static final String TAG = ProgressFragment.class.getSimpleName();

    /**
     * Request code passed to startActivityForResult in startSignIn and matched in
     * onActivityResult, so only the sign-in result reaches handleSignInResult.
     */
    private static final int RC_SIGN_IN = 1;
    /**
     * Rebuilt in every onCreateView; registered in onStart and unregistered in onStop, so chart
     * refreshes from content changes happen only while the fragment is started.
     */
    SyncObserver syncObserver;
    private AppCompatButton testApiButton;
    SignInButton signInButton;

    /**
     * determineSteps switches between cardLogin and the summary cards; cardProgress is shown or
     * hidden separately by populateCharts, based on whether any session exists in the last 28
     * days.
     */
    CardView cardLogin, cardProgress, cardBreathingSummary, cardSurveys;

    Button btnSurveyButton;
    CombinedChart surveychart;
    LinearLayout llSurveyChart;
    TextView tvPerformanceGreeting;
    TextView tvBreathingPerDay;
    TextView tvLastSession;
    TextView tvStressChange;
    TextView tvStressMoreLess;
    AppCompatCheckBox cbWeeklyGoal, cbSurveyTaken;
    ProgressBar progressBreathing, progressStress, progressHeartRate;
    Toolbar tbTitle;
    Toolbar tbBreathing;
    Toolbar tbSurvey;
    TextView tvPrivacyPolicy;
    TextView tvWellnessSurveyIntro;
    TextView tvHeartChange;
    TextView tvHeartMoreLess;
    RelativeLayout layoutStress;
    RelativeLayout layoutHeart;
    RelativeLayout layoutBreathing;
    ArcProgress arcProgress;
    PieChart topSummaryPieChart;
    CombinedChart chart;

    public ProgressFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment ProgressFragment.
     */
    public static ProgressFragment newInstance() {
        return new ProgressFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new observer is made each time the view is built, and onStart registers whichever
        // instance is current at that point.
        syncObserver = new SyncObserver();

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_progress, container, false);

        // The button starts the sign-in flow, and setAccount later enables or disables it
        // depending on whether an account is present.
        signInButton = (SignInButton) view.findViewById(R.id.sign_in_button);
        signInButton.setSize(SignInButton.SIZE_STANDARD);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSignIn();
            }
        });

        llSurveyChart = (LinearLayout) view.findViewById(R.id.llSurveyChart);

        arcProgress = (ArcProgress) view.findViewById(R.id.arcProgress);

        tbBreathing = (Toolbar) view.findViewById(R.id.tbBreathing);

        tbTitle = (Toolbar) view.findViewById(R.id.tbTitle);
        tbSurvey = (Toolbar) view.findViewById(R.id.tbSurvey);
        // Only the title toolbar gets a menu here; the survey toolbar's menu is cleared and
        // re-inflated on every calculateSurveyChart call.
        tbTitle.inflateMenu(R.menu.editgoal);
        // One listener serves both toolbars. Both the hide and show items go to the same toggle,
        // because calculateSurveyChart leaves only the item that fits the current preference.
        Toolbar.OnMenuItemClickListener itemClickListener = new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.editgoal:
                        editGoal();
                        return true;
                    case R.id.hideinitialsurvey:
                    case R.id.showinitialsurvey:
                        toggleShowHideInitialSurvey();
                        return true;
                }

                // Returning false for any other item id reports the click as unhandled.
                return false;
            }
        };
        tbTitle.setOnMenuItemClickListener(itemClickListener);

        tbSurvey.setOnMenuItemClickListener(itemClickListener);

        // Navigation goes through mListener, which onAttach sets. populateCharts hides this button
        // once a survey has been taken this week.
        btnSurveyButton = (Button) view.findViewById(R.id.btnSurveyButton);
        btnSurveyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trigger navigation
                mListener.navigate(MainActivity.MENU_SURVEY);
            }
        });

        progressBreathing = (ProgressBar) view.findViewById(R.id.progressBreathing);
        progressStress = (ProgressBar) view.findViewById(R.id.progressStress);
        progressHeartRate = (ProgressBar) view.findViewById(R.id.progressHeartRate);

        cbWeeklyGoal = (AppCompatCheckBox) view.findViewById(R.id.cbWeeklyGoal);
        cbSurveyTaken = (AppCompatCheckBox) view.findViewById(R.id.cbSurveyTaken);

        tvPerformanceGreeting = (TextView) view.findViewById(R.id.tvPerformanceGreeting);
        tvLastSession = (TextView) view.findViewById(R.id.tvLastSession);
        tvBreathingPerDay = (TextView) view.findViewById(R.id.tvBreathingPerDay);
        tvStressChange = (TextView) view.findViewById(R.id.tvStressChange);
        tvStressMoreLess = (TextView) view.findViewById(R.id.tvStressMoreLess);
        tvHeartMoreLess = (TextView) view.findViewById(R.id.tvHeartMoreLess);
        tvHeartChange = (TextView) view.findViewById(R.id.tvHeartChange);
        tvWellnessSurveyIntro = (TextView) view.findViewById(R.id.tvWellnessSurveyIntro);

        tvPrivacyPolicy = (TextView) view.findViewById(R.id.tvPrivacyPolicy);
        String htmlLink = view.getContext().getString(R.string.signin_privacy_policy);
        // Html.fromHtml turns the markup in the string resource into spans, and the movement
        // method on the next line makes the link inside it respond to taps.
        tvPrivacyPolicy.setText(Html.fromHtml(htmlLink));
        tvPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance()); // Allow the link to be clicked

        // Each summary area opens the report on its own tab. The numbers passed here are 1-based:
        // breathing 1, stress 2, heart 3, survey chart 4.
        layoutStress = view.findViewById(R.id.layoutStress);
        layoutStress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReport(2);
            }
        });
        layoutHeart = view.findViewById(R.id.layoutHeart);
        layoutHeart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReport(3);
            }
        });
        layoutBreathing = view.findViewById(R.id.layoutBreathing);
        layoutBreathing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReport(1);
            }
        });
        llSurveyChart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReport(4);
            }
        });

        cardLogin = (CardView) view.findViewById(R.id.cardLogin);
        cardProgress = (CardView) view.findViewById(R.id.cardProgress);
        cardBreathingSummary = (CardView) view.findViewById(R.id.cardBreathingSummary);
        cardSurveys = (CardView) view.findViewById(R.id.cardSurveys);
        surveychart = view.findViewById(R.id.surveychart);
        chart = view.findViewById(R.id.chart);

        return view;
    }

    /**
     * Opens ReportActivity with the extra "startTab" set to tab minus one, so tab 1 becomes 0 and
     * tab 4 becomes 3.
     */
    private void showReport(int tab) {
        Intent reportIntent = new Intent(getContext(), ReportActivity.class);
        reportIntent.putExtra("startTab", tab-1);
        startActivity(reportIntent);
    }

    /**
     * Both content URIs are registered with notifyForDescendants true, so a change at any child
     * URI under them also triggers onChange. The same observer serves both, and one unregister
     * call in onStop removes both registrations.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Register a sync observer to listen for changes to sessions and surveys
        getActivity().getContentResolver()
                .registerContentObserver(BreatheSessionContract.SESSIONS_CONTENT_URI, true,
                        syncObserver);
        getActivity().getContentResolver()
                .registerContentObserver(BreatheSessionContract.SURVEYS_CONTENT_URI, true,
                        syncObserver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // determineSteps sets card visibility and the greeting subtitle first; displayGreeting
        // then puts today's date in the title.
        determineSteps();
        displayGreeting();

        // The Handler is created in onResume on the main thread, so populateCharts runs there 50
        // ms after onResume returns, with its database reads on that thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                populateCharts(true);
            }
        }, 50);

    }

    @Override
    public void onStop() {
        super.onStop();

        // One call removes the observer from both URIs it was registered for in onStart.
        if (syncObserver != null)
            getActivity().getContentResolver().unregisterContentObserver(syncObserver);

    }

    /**
     * Figures out what should be displayed based on whether the user has signed in.
     */
    private void determineSteps() {

        // Get the signed in account.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getContext());

        // getLastSignedInAccount gives null when no account has signed in, and then only the login
        // card is shown and the action bar title becomes the setup string.
        if (account == null) {

            // Show login if a user has not logged in yet.
            cardLogin.setVisibility(View.VISIBLE);
            // All content cards are hidden, including cardProgress, which populateCharts may turn
            // back on later during the same onResume.
            cardProgress.setVisibility(View.GONE);
            cardBreathingSummary.setVisibility(View.GONE);
            cardSurveys.setVisibility(View.GONE);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.setup);
        } else {

            // Otherwise, show the summary and survey cards:
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.progress);
            // cardProgress is left as is here; populateCharts decides its visibility from the
            // 28-day session count.
            cardLogin.setVisibility(View.GONE);
            cardBreathingSummary.setVisibility(View.VISIBLE);
            cardSurveys.setVisibility(View.VISIBLE);
            // The greeting chosen by getGreeting for the current hour is used as the format
            // string, with the account's given name as its argument.
            tbTitle.setSubtitle(String.format(getGreeting(), account.getGivenName()));

        }
    }

    /**
     * Opens a numeric dialog prefilled with the stored goal. OK parses the text, commits it under
     * PREF_GOAL and redraws the charts, while Cancel or unparseable text leaves the preference
     * unchanged.
     */
    private void editGoal() {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The default must match the default read in populateCharts.
        final int weekly_goal = sharedPreferences.getInt(App.PREF_GOAL, App.INITIAL_GOAL);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.edit_goal_title);

// Set up the input
        final EditText input = new EditText(getActivity());
// Only numbers are expected
        input.setText(String.valueOf(weekly_goal));
        // The number input type restricts the keyboard, but the text is still parsed, and values
        // past the int range still fail to parse.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(input);

// Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = input.getText().toString();
                int newGoal;
                // parseInt throws on empty text or values beyond the int range, such as
                // "3000000000". The handler then returns and the dialog closes without saving. A
                // goal of 0 is accepted and stored.
                try {
                    newGoal = Integer.parseInt(text);
                } catch (NumberFormatException e) {
                    // Ignore empty or invalid input
                    return;
                }

                SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
                preferencesEditor.putInt(App.PREF_GOAL, newGoal);
                // commit writes synchronously, so the populateCharts call right after already
                // reads the new goal.
                preferencesEditor.commit();

                populateCharts(true);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
        // Posted so it runs after show has attached the dialog: it focuses the field, puts the
        // cursor after the existing digits and asks the input method to show the keyboard.
        input.post(new Runnable() {
            @Override
            public void run() {
                input.requestFocus();
                input.setSelection(input.getText().length());
                InputMethodManager mgr = (InputMethodManager) input.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (mgr != null) {
                    mgr.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    /**
     * Puts today's date in the title toolbar as the full weekday, full month name and day of
     * month, using the default locale and the calendar's time zone.
     */
    private void displayGreeting() {

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMMM d");
        sdf.setTimeZone(cal.getTimeZone());
        tbTitle.setTitle(sdf.format(cal.getTime()));

    }


    /**
     * APIHelper.getGoogleSignIn supplies the client. Since the fragment itself starts the
     * activity, the result comes back to this fragment's onActivityResult under RC_SIGN_IN.
     */
    public void startSignIn() {
        GoogleSignInClient signInClient = APIHelper.getGoogleSignIn(getActivity());
        Intent intent = signInClient.getSignInIntent();
        startActivityForResult(intent, RC_SIGN_IN);
    }

    /**
     * Picks a greeting by hour of day: 0–11 morning, 12–15 afternoon, 16–22 evening, 23 night.
     * Hour 15 gives afternoon and 16 gives evening. These ranges cover all 24 values of
     * HOUR_OF_DAY, so the empty string at the end is not reached.
     */
    public String getGreeting() {

        Calendar c = Calendar.getInstance();
        int timeOfDay = c.get(Calendar.HOUR_OF_DAY);

        if(timeOfDay >= 0 && timeOfDay < 12){
            return getString(R.string.good_morning);
        }else if(timeOfDay >= 12 && timeOfDay < 16){
            return getString(R.string.good_afternoon);
        }else if(timeOfDay >= 16 && timeOfDay < 23){
            return getString(R.string.good_evening);
        }else if(timeOfDay >= 23 && timeOfDay < 24){
            return getString(R.string.good_night);
        }
        return "";
    }

    /**
     * Recomputes every summary from preferences and databases: the weekly goal arc and check
     * boxes, the 28-day breathing, stress and heart percentages, then the survey section.
     */
    private void populateCharts(boolean animate) {

        // Read the weekly goal:
        Context context = ProgressFragment.this.getContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int weekly_goal = sharedPreferences.getInt(App.PREF_GOAL, App.INITIAL_GOAL);

        // Setup day 7 days ago:
        SessionDatabaseHelper helper = new SessionDatabaseHelper(getContext());
        Calendar dayAsOf = Calendar.getInstance();
        // The window is 7 times 24 hours back from the current moment, not a calendar week, and
        // getSessionsAfterDate supplies the sessions after it.
        dayAsOf.add(Calendar.DATE, -7);
        SurveyHelper surveyHelper = new SurveyHelper(getContext());

        // This weekly survey flag drives both the survey check box and the visibility of the
        // survey button at the end of this method.
        boolean surveyTaken = surveyHelper.hasUserTakenSurveyThisWeek();

        // Get data from the last week:

        List<BreatheSession> progressData = helper.getSessionsAfterDate(dayAsOf);

        // Weekly Goal Section:

        float percent = 0;
        if (progressData.size() > 0) {
            // Worked example: 3 sessions with goal 5 gives 60. 7 sessions with goal 5 gives 140,
            // which the next line caps at 100. With a goal of 0, the float division yields
            // Infinity, which the cap also turns into 100.
            percent = ((float) progressData.size() / (float) weekly_goal) * 100;
        }

        if (percent > 100) percent = 100; // Max value.

        // The centre shows the raw session count even when the arc percentage is capped, so 7
        // sessions show "7" on a full arc.
        arcProgress.setCenterText(String.valueOf(progressData.size()));
        arcProgress.setProgress(percent);
        cbWeeklyGoal.setText(String.format(getString(R.string.weekly_goal), weekly_goal));
        // The goal counts as met when the 7-day count is at least the goal, so 5 of 5 checks the
        // box.
        cbWeeklyGoal.setChecked(progressData.size() >= weekly_goal);
        cbSurveyTaken.setChecked(surveyTaken);

        // The greeting threshold is a fixed 4 sessions in the last 7 days and does not depend on
        // the weekly goal.
        if (progressData.size() >= 4) {
            tvPerformanceGreeting.setText(R.string.performance_greeting_over4);
        } else {
            tvPerformanceGreeting.setText(R.string.performance_greeting_under4);
        }

        // Breathing Per Day Section
        Calendar dayAsOf4Weeks = Calendar.getInstance();

        // Get data from the last 4 weeks:
        dayAsOf4Weeks.add(Calendar.DATE, -28);
        // A second query over a 28-day window feeds the breathing, stress and heart sections.
        List<BreatheSession> progressData4Weeks = helper.getSessionsAfterDate(dayAsOf4Weeks);

        if (progressData4Weeks.size() > 0) {

            cardProgress.setVisibility(View.VISIBLE);  // Show progress card.

            // Stress and Heart Rate Improvement Sections

            int stressEndSum = 0;
            // These counters pair up: an improved count over a base count gives each percentage
            // below.
            int positiveStressImprovedCount = 0;
            int positiveStressCount = 0;
            int heartImprovedCount = 0;
            int heartImprovedBaseCount = 0;

            float percentageImproved = 0;
            float percentageStressImproved;

            // A heart reading counts only when both values are positive, and improves when the
            // completed rate is lower. Stress counts when stressBefore is 0 or more, and improves
            // when stressAfter is lower.
            for (BreatheSession b : progressData4Weeks
                    ) {
                stressEndSum += b.stressAfter;

                if (b.initialHeart > 0 && b.completedHeart > 0) {
                    heartImprovedBaseCount++;
                    if (b.completedHeart < b.initialHeart) {
                        heartImprovedCount++;
                    }
                }

                if (b.stressBefore > -1) {
                    positiveStressCount++;
                    if(b.stressAfter < b.stressBefore) {
                        positiveStressImprovedCount++;
                    }
                }
            }
            //====================
            // Breathing Per Day Section

            if (progressData4Weeks.size() > 0) {
                // The 4-week target is four times the weekly goal. Goal 5 gives 20, so 12 sessions
                // give 60 percent and 25 sessions give 125, capped to 100.
                float maxSessions = weekly_goal * 4;
                float percentBestDay = (float) progressData4Weeks.size() / maxSessions;

                percentageImproved = percentBestDay * 100;
                if (percentageImproved > 100) {
                    percentageImproved = 100;
                }
            }

            String format = "%d";
            // The int cast truncates, so 59.9 shows as "59%", and the same truncated value drives
            // the progress bar animation.
            int percentBreathing = (int) percentageImproved;
            tvBreathingPerDay.setText(String.format(format, percentBreathing) + "%");

            // Percentage progress bar animation
            ProgressBarAnimation breathingAnim = new ProgressBarAnimation(progressBreathing, 0, percentBreathing);
            breathingAnim.setDuration(1000);
            progressBreathing.startAnimation(breathingAnim);

            // The stress layout is hidden only when the sum of stressAfter is negative. Otherwise
            // the value is improved sessions over counted sessions, so 3 of 4 gives 75.
            if(stressEndSum < 0){
                layoutStress.setVisibility(View.GONE);
            }else {
                layoutStress.setVisibility(View.VISIBLE);
                percentageStressImproved = ((float) positiveStressImprovedCount / positiveStressCount) * 100;

                // The "%d" format receives the truncated int, so 66.7 shows as "66%".
                tvStressChange.setText(String.format(format, (int) percentageStressImproved) + "%");
                // Percentage progress bar animation
                ProgressBarAnimation stressAnim = new ProgressBarAnimation(progressStress, 0, percentageStressImproved);
                stressAnim.setDuration(1000);
                progressStress.startAnimation(stressAnim);
            }

            // The heart layout is hidden when no session in 28 days had both heart readings. 2
            // improved out of 5 gives 40.
            if(heartImprovedBaseCount == 0) {
                layoutHeart.setVisibility(View.GONE);
            }else {
                layoutHeart.setVisibility(View.VISIBLE);
                // The format changes to "%.0f" because a float is formatted here, which rounds
                // rather than truncates: 66.7 shows as "67%".
                format = "%.0f";
                float percentageHeartImproved = ((float) heartImprovedCount / heartImprovedBaseCount) * 100;

                tvHeartChange.setText(String.format(format, percentageHeartImproved) + "%");
                // Percentage progress bar animation
                ProgressBarAnimation heartAnim = new ProgressBarAnimation(progressHeartRate, 0, percentageHeartImproved);
                heartAnim.setDuration(1000);
                progressHeartRate.startAnimation(heartAnim);
            }

        }else{
            // With no sessions in 28 days the whole progress card is hidden, and its layouts keep
            // whatever visibility they had before.
            cardProgress.setVisibility(View.GONE);
        }

        // Survey section:

        boolean hasUserTakenSurvey = surveyHelper.hasUserTakenSurvey();

        // Subtitle and intro are reset to their defaults on every call, so a redraw after the
        // first survey replaces the first-survey prompt.
        tbSurvey.setSubtitle(R.string.last30days);
        tvWellnessSurveyIntro.setVisibility(View.GONE);

        if (!hasUserTakenSurvey) {
            tvWellnessSurveyIntro.setVisibility(View.VISIBLE);
            tbSurvey.setSubtitle(R.string.take_first_survey);
            llSurveyChart.setVisibility(View.GONE);
        } else {
            llSurveyChart.setVisibility(View.VISIBLE);
            // The chart is only built when at least one survey exists, which calculateSurveyChart
            // relies on for getFirstSurvey.
            calculateSurveyChart(true);
        }

        // Show a button for the Wellness Survey only if the user hasn't taken it this week.
        btnSurveyButton.setVisibility(surveyTaken ? View.GONE : View.VISIBLE);

    }

    /**
     * Flips PREF_SHOW_INITIAL_SURVEY, whose default is true, commits it, then rebuilds the chart.
     * The rebuild also re-creates the survey toolbar menu, so the opposite hide or show item
     * appears.
     */
    private void toggleShowHideInitialSurvey() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean show_initial_survey = sharedPreferences.getBoolean(App.PREF_SHOW_INITIAL_SURVEY, true);

        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
        preferencesEditor.putBoolean(App.PREF_SHOW_INITIAL_SURVEY, !show_initial_survey);
        preferencesEditor.commit();

        calculateSurveyChart(false);

    }

    /**
     * Builds the survey chart from surveys after one month ago in ascending order.
     * ChartHelper.getSurveyData groups them into per-day ReportSession entries, each day with at
     * least one survey becomes a bar of its average score, and each day gets a date label. The
     * initial-score line and the toolbar menu item follow the stored preference.
     */
    private void calculateSurveyChart(boolean animate) {
        boolean show_initial_survey = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(App.PREF_SHOW_INITIAL_SURVEY, true);

        // Passed as is to ChartHelper.getSurveyData, which decides how it shapes the day range.
        int daysVisible = -21;

        SurveyDatabaseHelper surveyDatabaseHelper = new SurveyDatabaseHelper(getContext());

        Calendar dayAsOf = Calendar.getInstance();
        dayAsOf.add(Calendar.MONTH, -1);
        // The first survey's total sets the height of the dashed initial-score line below.
        Survey initialSurvey = surveyDatabaseHelper.getFirstSurvey();
        List<Survey> surveys = surveyDatabaseHelper.getSurveysAfterDate(dayAsOf, "ASC");
        List<ReportSession> surveyData = ChartHelper.getSurveyData(surveys, daysVisible);

        // Populate items
        int index = 0;
        List<BarEntry> entries = new ArrayList<>();
        int localMax = 0;
        int localMin = 100;
        dayAsOf = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");

        // List that holds the x axis labels.
        List<String> xValues = new ArrayList<String>();
        // A blank label sits at index 0 because bars start at x = 1. With n days there are n + 2
        // labels, and IndexAxisValueFormatter maps x = k to xValues[k], so day k shows its own
        // date.
        xValues.add("");
        for (ReportSession b : surveyData
                ) {
            index++;
            Calendar expDate = b.day;
            // Days without surveys get a label but no bar, which leaves a gap. The average uses
            // integer division: score 45 over 2 surveys gives 22.
            if (b.sessions > 0) {
                int avg = b.sessions == 0 ? 0 : (b.score / b.sessions);
                entries.add(new BarEntry(index, avg));
                if (avg < localMin)
                    localMin = avg;
                if (avg > localMax)
                    localMax = avg;
            }
            xValues.add(sdf.format(expDate.getTime()));

        }
        xValues.add("");

        // A single purple data set with value text turned off. A bar width of 0.8 on 1-unit
        // spacing leaves a gap of 0.2 between neighbouring bars.
        BarDataSet barDataSet = new BarDataSet(entries, "Current");
        barDataSet.setColors(new int[]{Color.rgb( 117, 65, 143)});
        BarData data = new BarData(barDataSet);
        data.setValueFormatter(new LargeValueFormatter());
        data.setDrawValues(false);
        data.setBarWidth(0.8f);
        data.setValueTextSize(14);
        new SurveyAxisValueFormatter(surveychart, surveys);
        XAxis x = surveychart.getXAxis();
        x.setEnabled(true);
        x.setDrawLabels(true);
        x.setDrawGridLines(false);
        x.setPosition(XAxis.XAxisPosition.BOTTOM);
        // The axis runs from 0.5 to n + 0.5, so bars at 1 through n are fully visible and the two
        // blank padding labels stay outside the range.
        x.setAxisMinimum(0.5f);
        x.setAxisMaximum(index + 0.5f);
        x.setGranularity(1f);

        x.setValueFormatter(new IndexAxisValueFormatter(xValues.toArray(new String[0])));

        Legend legend = surveychart.getLegend();
        legend.setDrawInside(false);
        legend.setForm(Legend.LegendForm.SQUARE);
        legend.setFormSize(19f);

        legend.setTextSize(15f);

        surveychart.setDrawBorders(true);
        surveychart.setDrawGridBackground(false);
        surveychart.setTouchEnabled(false);

        Description description = surveychart.getDescription();
        description.setEnabled(false);

        // Dashed grey line at the first survey's total. It is added to the left axis only when the
        // preference to show it is on.
        LimitLine initialScore = new LimitLine(initialSurvey.total);
        initialScore.setLineWidth(3f);
        initialScore.enableDashedLine(10f, 10f, 0f);
        initialScore.setLineColor(Color.rgb( 160, 160, 160));

        CombinedData combinedData = new CombinedData();

        // Clearing and re-inflating, then removing one item, leaves exactly one toggle: "hide"
        // while the line is shown and "show" while it is hidden.
        tbSurvey.getMenu().clear();
        tbSurvey.inflateMenu((R.menu.showhideinitialsurvey));

        List<LegendEntry> legendEntries = new ArrayList<>();
        // A custom legend is set later, so these entries replace the automatic one built from the
        // "Current" data set label.
        legendEntries.add(new LegendEntry("Total Score", Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, Color.rgb( 117, 65, 143)));


        combinedData.setData(data);

        if(show_initial_survey) {
            legendEntries.add(new LegendEntry("Initial Score", Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, Color.rgb( 160, 160, 160)));
            surveychart.getAxisLeft().addLimitLine(initialScore);
            tbSurvey.getMenu().removeItem(R.id.showinitialsurvey);
        }else{
            surveychart.getAxisLeft().removeAllLimitLines();
            tbSurvey.getMenu().removeItem(R.id.hideinitialsurvey);
        }

        legend.setCustom(legendEntries);
        surveychart.setData(combinedData);

        YAxis left = surveychart.getAxisLeft();
        left.setGranularity(1f);


        left.setEnabled(true);
        // The y range is fixed at 0 to 56. With 5 labels forced, they fall at 0, 14, 28, 42 and 56
        // regardless of the data.
        left.setAxisMaximum(56);
        left.setAxisMinimum(0);
        left.setLabelCount(5, true);
        left.setDrawLabels(true);
        left.setValueFormatter(new LargeValueFormatter());
        left.setDrawGridLines(false);


        surveychart.getAxisRight().setEnabled(false);


        // Forces a redraw so changes to data, axes and limit lines show immediately.
        surveychart.invalidate();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RC_SIGN_IN results are turned into a sign-in task; any other request code just goes
        // to the superclass.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * getResult throws ApiException when sign-in failed. On success the cards are redrawn first,
     * then the host gets the account; on failure the status code is logged and the host gets null.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            determineSteps();  // Redraw the UI.

            mListener.onSignIn(account);

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
            mListener.onSignIn(null);
        }
    }

    /**
     * The sign-in button stays enabled only while no account is given, so a signed-in state
     * disables it.
     */
    public void setAccount(GoogleSignInAccount account) {
        if (account == null) {
            signInButton.setEnabled(true);
        } else {
            signInButton.setEnabled(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ProgressFragmentListener, or attaching throws a
        // RuntimeException naming that context.
        if (context instanceof ProgressFragmentListener) {
            mListener = (ProgressFragmentListener)context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ProgressFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment holds no reference to its former host.
        mListener = null;
    }

    /**
     * Observer that refreshes the charts when sessions or surveys change
     */
    private final class SyncObserver extends ContentObserver {

        /**
         * A main-looper Handler makes onChange run on the main thread, where populateCharts
         * updates views.
         */
        private SyncObserver() {
            super(new Handler(Looper.getMainLooper()));
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Called for every change under either registered URI, with animate false.
            populateCharts(false);
        }
    }

    /**
     * Host callbacks: onSignIn receives the account or null after a sign-in attempt, and navigate
     * receives a menu id such as MainActivity.MENU_SURVEY.
     */
    public interface ProgressFragmentListener {
        public void onSignIn(GoogleSignInAccount account);
        public void openDrawer();
        public void navigate(int menu);

    }


    /**
     * Set in onAttach and cleared in onDetach; every listener call in this fragment goes through
     * it.
     */
    private ProgressFragmentListener mListener;



    /**
     * Background task to build the survey chart
     */
    private class PopulateChartTask extends AsyncTask<Boolean, Integer, Boolean> {

        /**
         * Runs calculateSurveyChart with the first argument and passes that same flag on to
         * onPostExecute.
         */
        @Override
        protected Boolean doInBackground(Boolean... progress) {
            calculateSurveyChart(progress[0]);
            return progress[0];
        }

        @Override
        protected void onPostExecute(Boolean animate) {
            // Redraws the chart, animates the y axis over 1000 ms when the flag is true, and then
            // makes the chart visible.
            surveychart.invalidate();
            if (animate)
                surveychart.animateY(1000);
            surveychart.setVisibility(View.VISIBLE);
        }
    }

}
