/*
 * Robolectric tests for the signed-in home screen, ProgressFragment inside MainActivity. setUp
 * signs in as "Ann" and writes four sessions and two completed surveys through the database
 * helpers at fixed day offsets. Only then does it build the activity, and the tests read the
 * fragment's views directly. The asserted counts and percentages rest on those offsets: sessions
 * 1, 2, 10 and 40 days back, surveys 20 and 9 days back. The tests cover the derived numbers,
 * refresh after later inserts, the weekly-goal dialog, the menu that toggles the initial survey
 * line, and which report tab a tap opens.
 */
package org.solredor.breathewell.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.solredor.breathewell.MainActivity;
import org.solredor.breathewell.R;
import org.solredor.breathewell.ReportActivity;
import org.solredor.breathewell.TestSupport;
import org.solredor.breathewell.lib.database.SessionDatabaseHelper;
import org.solredor.breathewell.lib.database.SurveyDatabaseHelper;
import org.solredor.breathewell.lib.model.Survey;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home signed in: its summaries, the weekly goal, the initial survey line and the report taps. */
@RunWith(RobolectricTestRunner.class)
public class ProgressFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private ProgressFragment home;

    @Before
    public void signedInHomeWithData() throws Exception {
        TestSupport.signOut(context);
        TestSupport.startLibraryProviders();
        TestSupport.signIn(context, "Ann");
        SessionDatabaseHelper sessions = new SessionDatabaseHelper(context);
        sessions.addSession(TestSupport.session(1, 5, 3, 80, 75));
        sessions.addSession(TestSupport.session(2, 4, 4, 70, 72));
        sessions.addSession(TestSupport.session(10, 6, 2, -1, -1));
        sessions.addSession(TestSupport.session(40, 5, 1, 90, 60));
        addSurvey(20, 5);
        addSurvey(9, 6);

        // The activity is built only after the data is written, so the fragment's first load
        // already sees it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        home = (ProgressFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    @After
    public void signOut() {
        TestSupport.signOut(context);
    }

    /**
     * Backdates by whole calendar days from now, keeping the current time of day. All eight
     * answers get the same value, so a survey's total is 8 × answer.
     */
    private void addSurvey(int daysAgo, int answer) {
        Survey survey = new Survey();
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DATE, -daysAgo);
        survey.time = time.getTimeInMillis();
        survey.q1 = survey.q2 = survey.q3 = survey.q4 = survey.q5 = survey.q6 = survey.q7 = survey.q8 = answer;
        survey.completed = true;
        new SurveyDatabaseHelper(context).addSurvey(survey);
    }

    /**
     * Advances the clock 100 ms rather than only running due tasks, so work posted with a short
     * delay also runs. Every step here waits this long after a change before reading the views.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void showsGoalPercentagesAndSurveyChartFromTheData() {
        assertEquals("Progress", activity.getSupportActionBar().getTitle());
        // Only the ending is asserted, so whatever text precedes the user's name is left free.
        assertTrue(home.tbTitle.getSubtitle().toString().endsWith(", Ann"));
        // The expected title is formatted the same way here from today's date, so the assert holds
        // on any day and in the default locale.
        assertEquals(new SimpleDateFormat("EEEE, MMMM d").format(Calendar.getInstance().getTime()), home.tbTitle.getTitle());

        // 2 sessions in the last 7 days against the default goal of 7.
        assertEquals("2", home.arcProgress.getCenterText());
        // 200f / 7 is 2 of 7 as a percentage, about 28.57; the 0.01 delta absorbs float error.
        assertEquals(200f / 7, home.arcProgress.getProgress(), 0.01);
        assertEquals("Weekly goal: 7 sessions", home.cbWeeklyGoal.getText().toString());
        // The box is unchecked because 2 sessions fall short of the goal of 7.
        // editGoalStoresNumbersAndIgnoresOtherInput shows it becoming checked once a goal of 2 is
        // met.
        assertFalse(home.cbWeeklyGoal.isChecked());
        // No survey falls in the last 7 days (they are 9 and 20 days back), so the survey box
        // stays unchecked and the survey button stays visible.
        assertFalse(home.cbSurveyTaken.isChecked());

        // 3 sessions in 28 days: 3 of 28 per day, 2 of 3 with less stress, 1 of 2 with a lower heart rate.
        assertEquals(View.VISIBLE, home.cardProgress.getVisibility());
        // The percentages are truncated, not rounded. 3 of 28 is 10.7% and shows as 10%. Stress
        // falls in 5→3 and 6→2 but not 4→4, so 2 of 3 is 66.7% and shows as 66%. Heart rate falls
        // only in 80→75; 70→72 rises and the -1 pair has no reading, so 1 of 2 is 50%.
        assertEquals("10%", home.tvBreathingPerDay.getText().toString());
        assertEquals("66%", home.tvStressChange.getText().toString());
        assertEquals("50%", home.tvHeartChange.getText().toString());

        // Survey chart with the first survey's total (8 x 5) as the initial line; no survey this week.
        assertEquals(View.VISIBLE, home.llSurveyChart.getVisibility());
        // The limit line sits at 40, the total of the survey 20 days back (8 × 5). The later
        // survey's total of 48 (8 × 6) does not replace it.
        assertEquals(40f, home.surveychart.getAxisLeft().getLimitLines().get(0).getLimit(), 0);
        assertEquals(View.VISIBLE, home.btnSurveyButton.getVisibility());
    }

    @Test
    public void refreshesWhenASessionArrives() {
        // The session is added through a new helper with no call into the fragment. The count
        // going from 2 to 3 after idle() shows that the screen reloads by itself when session data
        // changes.
        new SessionDatabaseHelper(context).addSession(TestSupport.session(0, 3, 2, 70, 65));
        idle();

        assertEquals("3", home.arcProgress.getCenterText());
    }

    @Test
    public void rowsHiddenWithoutReadingsComeBackWhenReadingsArrive() {
        SessionDatabaseHelper sessions = new SessionDatabaseHelper(context);
        // wipe() clears all sessions, so the following steps start from a single session with no
        // readings.
        sessions.wipe();
        // With every reading at -1, both the stress row and the heart row are hidden rather than
        // showing 0%.
        sessions.addSession(TestSupport.session(1, -1, -1, -1, -1));
        idle();
        assertEquals(View.GONE, home.layoutStress.getVisibility());
        assertEquals(View.GONE, home.layoutHeart.getVisibility());

        // This session has a stress pair (5→3) but no heart readings, so only the stress row
        // returns. It shows 100% because it is the only session with stress readings and its
        // stress fell.
        sessions.addSession(TestSupport.session(1, 5, 3, -1, -1));
        idle();
        assertEquals(View.VISIBLE, home.layoutStress.getVisibility());
        assertEquals("100%", home.tvStressChange.getText().toString());
        assertEquals(View.GONE, home.layoutHeart.getVisibility());

        // The heart row returns once one session has both heart readings.
        sessions.addSession(TestSupport.session(0, 4, 2, 80, 75));
        idle();
        assertEquals(View.VISIBLE, home.layoutHeart.getVisibility());
    }

    /**
     * Opens the goal dialog through the toolbar item R.id.editgoal, types into the first EditText
     * found in the dialog's view tree, and confirms with the positive button. idle() then lets the
     * screen redraw.
     */
    private void typeGoal(String text) {
        home.tbTitle.getMenu().performIdentifierAction(R.id.editgoal, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = findEditText(dialog.getWindow().getDecorView());
        input.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first search in child order. It returns the first EditText it meets, or null when the
     * tree has none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void editGoalStoresNumbersAndIgnoresOtherInput() {
        // A goal of 2 is met by the two sessions of the last 7 days, so the box becomes checked.
        typeGoal("2");
        assertEquals("Weekly goal: 2 sessions", home.cbWeeklyGoal.getText().toString());
        assertTrue(home.cbWeeklyGoal.isChecked());

        // Empty text and a non-number are both ignored. The stored "weekly_goal" stays 2 rather
        // than falling back to the default of 7 passed to getInt below.
        typeGoal("");
        typeGoal("two");
        assertEquals(2, android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context).getInt("weekly_goal", 7));
        assertEquals("Weekly goal: 2 sessions", home.cbWeeklyGoal.getText().toString());
    }

    @Test
    public void initialScoreLineHidesAndShowsAgain() {
        // Only one of the two menu items exists at a time: hide while the line shows, show while
        // it is hidden.
        assertNotNull(home.tbSurvey.getMenu().findItem(R.id.hideinitialsurvey));
        assertNull(home.tbSurvey.getMenu().findItem(R.id.showinitialsurvey));

        home.tbSurvey.getMenu().performIdentifierAction(R.id.hideinitialsurvey, 0);
        // Hiding removes the limit line from the axis, leaving the list empty, and swaps in the
        // show item.
        assertTrue(home.surveychart.getAxisLeft().getLimitLines().isEmpty());
        assertNotNull(home.tbSurvey.getMenu().findItem(R.id.showinitialsurvey));
        assertNull(home.tbSurvey.getMenu().findItem(R.id.hideinitialsurvey));

        home.tbSurvey.getMenu().performIdentifierAction(R.id.showinitialsurvey, 0);
        // Showing again adds back exactly one line, not a duplicate.
        assertEquals(1, home.surveychart.getAxisLeft().getLimitLines().size());
    }

    @Test
    public void tappingASectionOpensItsReportTab() {
        // The stress row opens ReportActivity on tab 1, passed as the int extra "startTab". The
        // default of -1 tells a missing extra apart from any real tab.
        home.layoutStress.performClick();
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(1, report.getIntExtra("startTab", -1));

        home.llSurveyChart.performClick();
        // getNextStartedActivity consumed the first intent, so this one is the chart's, which
        // opens tab 3.
        assertEquals(3, shadowOf(activity).getNextStartedActivity().getIntExtra("startTab", -1));
    }
}
