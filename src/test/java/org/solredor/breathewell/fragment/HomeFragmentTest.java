/*
 * Puts HomeFragment into MainActivity's frame_container and checks which onboarding steps are
 * visible for a given sign-in and survey state, then taps its buttons. In the first test, sign-in
 * goes through the real button and is answered by TestSupport.answerSignIn. The other tests write
 * the account first, so the fragment starts signed in. Results are read from AccountManager, the
 * requested sync flags, the alarm manager and SurveyHelper's flags.
 */
package org.solredor.breathewell.fragment;

import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.solredor.breathewell.MainActivity;
import org.solredor.breathewell.R;
import org.solredor.breathewell.SurveyHelper;
import org.solredor.breathewell.TestSupport;
import org.solredor.breathewell.lib.database.SurveyDatabaseHelper;
import org.solredor.breathewell.lib.model.Survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The onboarding screen of the older version, put into MainActivity's container. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    /**
     * Runs before and after each test because the sign-in store is process-wide.
     */
    @Before
    @After
    public void clearSignIn() {
        TestSupport.signOut(context);
    }

    /**
     * commitNow finishes the transaction before returning, so getView is already non-null here.
     */
    private View show() {
        TestSupport.startLibraryProviders();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        HomeFragment home = new HomeFragment();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, home).commitNow();
        return home.getView();
    }

    private static boolean shown(View home, int id) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden. An unknown id
        // gives null and throws.
        return home.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void signedOutShowsStepOneAndSignInMovesToStepTwo() throws Exception {
        View home = show();

        assertTrue(shown(home, R.id.step1));
        assertFalse(shown(home, R.id.step2));
        ((ViewGroup) home.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        TestSupport.answerSignIn(activity, "Ann");

        assertEquals("Hi Ann", ((TextView) home.findViewById(R.id.loggedinname)).getText().toString());
        assertTrue(shown(home, R.id.step2));
        // Signing in adds exactly one account of the app's type and requests a sync with flags 15.
        assertEquals(1, AccountManager.get(context).getAccountsByType("org.solredor.breathewell").length);
        assertEquals(15, TestSupport.lastSyncFlags());
    }

    @Test
    public void signedInSkipSchedulesTheReminderThenGetStartedIsRecorded() throws Exception {
        TestSupport.signIn(context, "Ann");
        View home = show();
        SurveyHelper surveys = new SurveyHelper(context);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

        assertEquals("Hi Ann", ((TextView) home.findViewById(R.id.loggedinname)).getText().toString());
        assertFalse(shown(home, R.id.step1));
        assertTrue(shown(home, R.id.step2));
        assertFalse(shown(home, R.id.step3));
        // No reminder exists before the user makes a choice.
        assertNull(alarms.getNextScheduledAlarm());

        home.findViewById(R.id.skipSurveyButton).performClick();
        // Skipping schedules a reminder one day ahead; the 60_000 ms delta allows up to a minute
        // between scheduling and this check.
        long day = 24L * 3600 * 1000;
        assertEquals(System.currentTimeMillis() + day, alarms.getNextScheduledAlarm().getTriggerAtMs(), 60_000);
        // Skipping is also recorded, and the steps advance: step2 hides while step2complete and
        // step3 show.
        assertTrue(surveys.surveySkipped());
        assertFalse(shown(home, R.id.step2));
        assertTrue(shown(home, R.id.step2complete));
        assertTrue(shown(home, R.id.step3));

        assertFalse(surveys.introAcknowledged());
        // Get started records that the intro was acknowledged.
        home.findViewById(R.id.btnGetStarted).performClick();
        assertTrue(surveys.introAcknowledged());
    }

    @Test
    public void surveyAlreadyTakenShowsStepThreeAtOnce() throws Exception {
        TestSupport.signIn(context, "Ann");
        // Any stored survey counts as taken, so step three shows at once.
        new SurveyDatabaseHelper(context).addSurvey(Survey.getRandom());
        View home = show();

        assertFalse(shown(home, R.id.step2));
        assertTrue(shown(home, R.id.step3));
    }

    @Test
    public void takeSurveyOpensTheSurvey() throws Exception {
        TestSupport.signIn(context, "Ann");
        show().findViewById(R.id.takeSurveyButton).performClick();
        // Idling runs the fragment swap that the button triggers.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof SurveyFragment);
    }
}
