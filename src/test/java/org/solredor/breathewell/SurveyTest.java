/*
 * Opens MainActivity straight onto its survey screen through the "menu" extra and answers
 * questions by clicking radio buttons, finding each question by its generated q1..q8 id. The tests
 * then check what a submission leaves behind: the stored survey row, the requested sync flags, the
 * reminder alarm, the drawer icon and the fragment shown. The process-wide sign-in store is reset
 * around every test.
 */
package org.solredor.breathewell;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.solredor.breathewell.fragment.ProgressFragment;
import org.solredor.breathewell.lib.database.SurveyDatabaseHelper;
import org.solredor.breathewell.lib.model.Survey;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wellness survey. */
@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Running before and after each test keeps one test's signed-in account out of the next.
     * Providers are started again because each test gets a fresh application.
     */
    @Before
    @After
    public void clearSignIn() {
        TestSupport.signOut(context);
        TestSupport.startLibraryProviders();
    }

    /**
     * The "menu" extra selects the survey at launch. Idling the main looper lets the fragment
     * transaction and posted view work finish before callers look up views.
     */
    private static MainActivity openSurvey() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("menu", MainActivity.MENU_SURVEY)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static View question(MainActivity activity, int number) {
        // Questions have ids q1, q2 and so on, resolved by name at run time. getIdentifier returns
        // 0 for an unknown name, so findViewById gives null and the caller throws.
        return activity.findViewById(activity.getResources().getIdentifier("q" + number, "id", activity.getPackageName()));
    }

    /** Picks the answer at the given 1-based position, as a tap on its radio button does. */
    private static void answer(MainActivity activity, int number, int position) {
        // position is 1-based: position 3 clicks the child at index 2.
        RadioGroup group = question(activity, number).findViewById(R.id.survey_radiogroup);
        group.getChildAt(position - 1).performClick();
    }

    private static GoogleMaterial.Icon surveyIcon(MainActivity activity) {
        // Unwraps the drawer item's icon to the GoogleMaterial constant it was built from, so
        // tests compare icons as enum values rather than drawables.
        return (GoogleMaterial.Icon) ((IconicsDrawable) activity.drawerSurvey.getIcon().getIcon()).getIcon();
    }

    @Test
    public void submittingAllAnswersStoresTheSurveySyncsAndGoesHome() throws Exception {
        TestSupport.signIn(context, "Ann");
        MainActivity activity = openSurvey();
        assertEquals(GoogleMaterial.Icon.gmd_assignment_late, surveyIcon(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.layoutSurveyTaken).getVisibility());
        assertEquals(context.getString(R.string.survey_q3),
                ((TextView) question(activity, 3).findViewById(R.id.survey_question)).getText().toString());

        Button submit = activity.findViewById(R.id.btnSubmit);
        // Submit is checked to be disabled before every answer, so it must stay off until all
        // eight are given. Questions 1 to 7 get position 3 and question 8 gets position 7.
        for (int q = 1; q <= 8; q++) {
            assertFalse(submit.isEnabled());
            answer(activity, q, q == 8 ? 7 : 3);
        }
        assertEquals("Strongly agree", ((TextView) question(activity, 8).findViewById(R.id.survey_answer)).getText().toString());
        assertTrue(submit.isEnabled());

        submit.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Survey stored = new SurveyDatabaseHelper(context).getLastSurvey();
        // 7 * 3 + 7 = 28: seven answers at position 3 plus one at position 7, so the expectation
        // is that each answer scores its 1-based position.
        assertEquals(7 * 3 + 7, stored.total);
        assertTrue(stored.isDirty);
        // 6 is the SYNC_FLAGS value the submit put in its sync request.
        assertEquals(6, TestSupport.lastSyncFlags());
        // Taken this week: the reminder moves to next week.
        ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The next alarm must be more than six days from now.
        assertTrue(alarms.getNextScheduledAlarm().triggerAtTime > System.currentTimeMillis() + 6L * 24 * 3600 * 1000);
        assertEquals(GoogleMaterial.Icon.gmd_assessment, surveyIcon(activity));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ProgressFragment);
    }

    @Test
    public void missingAnswerShowsSnackbarAndStoresNothing() {
        MainActivity activity = openSurvey();
        for (int q = 1; q <= 7; q++) {
            answer(activity, q, 4);
        }

        activity.findViewById(R.id.btnSubmit).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(TestSupport.texts(activity.getWindow().getDecorView()).contains("Please complete all questions"));
        assertNull(new SurveyDatabaseHelper(context).getLastSurvey());
        // -1 means no sync was requested at all.
        assertEquals(-1, TestSupport.lastSyncFlags());
    }

    @Test
    public void surveyTakenThisWeekShowsNoticeAndNormalIcon() {
        Survey today = Survey.getRandom();
        // Stamped with the current time so it counts as taken this week, whatever time getRandom
        // set.
        today.time = Calendar.getInstance().getTimeInMillis();
        new SurveyDatabaseHelper(context).addSurvey(today);

        MainActivity activity = openSurvey();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutSurveyTaken).getVisibility());
        assertEquals(GoogleMaterial.Icon.gmd_assessment, surveyIcon(activity));
    }
}
