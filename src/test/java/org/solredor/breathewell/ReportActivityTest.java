/*
 * Robolectric tests for ReportActivity's four tabs and their charts. Before each test, three
 * sessions and one survey dated 20 days back are written, and AsyncTask work is made to run
 * inline, so charts are filled by the time the looper is idled. open builds the activity on a
 * requested tab and advances the looper 200 ms; page finds a tab's fragment among those the
 * fragment manager holds; sum adds up the Y values of a bar set. Tests check tab titles, data set
 * labels and sums, the day/week toggle, teardown while loads are pending, and the survey chart's
 * reference line.
 */
package org.solredor.breathewell;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.solredor.breathewell.fragment.ReportSessionFragment;
import org.solredor.breathewell.fragment.ReportStressFragment;
import org.solredor.breathewell.fragment.ReportSurveyFragment;
import org.solredor.breathewell.lib.database.SessionDatabaseHelper;
import org.solredor.breathewell.lib.database.SurveyDatabaseHelper;
import org.solredor.breathewell.lib.model.Survey;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The report tabs and their day/week/month charts. */
@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void data() {
        // Every AsyncTask runs at once on the submitting thread instead of on a background
        // executor, so loaded data is in place before the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SessionDatabaseHelper sessions = new SessionDatabaseHelper(context);
        sessions.addSession(TestSupport.session(1, 5, 3, 80, 75));
        sessions.addSession(TestSupport.session(3, 4, 4, 70, 72));
        sessions.addSession(TestSupport.session(20, 6, 2, 75, 70));
        Survey first = Survey.getRandom();
        // Moves the survey back 20 × 86,400,000 = 1,728,000,000 ms, so it becomes the earliest one
        // on record.
        first.time -= 20L * 24 * 3600 * 1000;
        new SurveyDatabaseHelper(context).addSurvey(first);
    }

    private ReportActivity open(int tab) {
        ReportActivity activity = Robolectric.buildActivity(ReportActivity.class,
                new Intent(context, ReportActivity.class).putExtra("startTab", tab)).setup().get();
        // 200 ms of looper time lets the pager attach its pages and apply their chart updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return activity;
    }

    private static <T extends Fragment> T page(ReportActivity activity, Class<T> type) {
        // Searches every fragment the manager holds, which covers the shown page and its
        // neighbours; it throws AssertionError if none has the requested type.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type + " not shown");
    }

    private static float sum(BarDataSet set) {
        // Adds the Y values of all entries; an empty set sums to 0.
        float total = 0;
        for (BarEntry e : set.getValues()) {
            total += e.getY();
        }
        return total;
    }

    @Test
    public void opensOnTheRequestedTabWithStressBeforeAndAfter() {
        ReportActivity activity = open(1);

        // startTab 1 selects the second page, titled "Stress".
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.container)).getCurrentItem());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Stress", tabs.getTabAt(1).getText());

        View stressView = page(activity, ReportStressFragment.class).getView();
        BarChart day = stressView.findViewById(R.id.daychart);
        BarDataSet before = (BarDataSet) day.getData().getDataSetByIndex(0);
        BarDataSet after = (BarDataSet) day.getData().getDataSetByIndex(1);
        assertEquals("Stress before", before.getLabel());
        assertEquals("Stress after", after.getLabel());
        // Ratings 0..5 are drawn as 1..6.
        assertEquals(18f, sum(before), 0);
        assertEquals(12f, sum(after), 0);
    }

    @Test
    public void dayWeekMonthButtonsSwitchTheSessionCharts() {
        ReportActivity activity = open(0);
        View sessionsView = page(activity, ReportSessionFragment.class).getView();
        BarChart day = sessionsView.findViewById(R.id.daychart);
        BarChart week = sessionsView.findViewById(R.id.weekchart);
        assertEquals(3f, sum((BarDataSet) day.getData().getDataSetByIndex(0)), 0);

        // The week button hides the day chart and shows the week chart; the chart references
        // fetched before the click still point at the same views.
        sessionsView.findViewById(R.id.rbWeek).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, day.getVisibility());
        assertEquals(View.VISIBLE, week.getVisibility());
        assertEquals(3f, sum((BarDataSet) week.getData().getDataSetByIndex(0)), 0);
    }

    @Test
    public void leavingWhileTheChartsLoadIsHarmless() {
        List<Runnable> loads = new ArrayList<>();
        // Loads are collected instead of run, so they are still pending when the activity is torn
        // down.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<ReportActivity> controller = Robolectric.buildActivity(ReportActivity.class,
                new Intent(context, ReportActivity.class).putExtra("startTab", 2)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // A full teardown happens before any load runs.
        controller.pause().stop().destroy();

        // Three pages were created, so three loads were queued.
        assertEquals(3, loads.size()); // stress, heart and survey: the shown tab and its neighbours
        // Running the pending loads after destroy, then idling, must not throw; nothing beyond
        // that is asserted.
        for (Runnable load : loads) {
            load.run();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void surveyTabShowsScoresWithTheInitialLine() {
        ReportActivity activity = open(3);
        CombinedChart chart = page(activity, ReportSurveyFragment.class).getView().findViewById(R.id.chart);

        assertEquals(View.VISIBLE, chart.getVisibility());
        Survey first = new SurveyDatabaseHelper(context).getFirstSurvey();
        // The first survey's total is the first limit line on the left axis, and the bar sum must
        // be at least that total.
        assertEquals(first.total, chart.getAxisLeft().getLimitLines().get(0).getLimit(), 0);
        assertTrue(sum((BarDataSet) chart.getData().getBarData().getDataSetByIndex(0)) >= first.total);
    }
}
