/*
 * Draws a bar chart of average stress ratings before and after breathing sessions, by day, week or
 * month. onStart and each radio-button change start a PopulateChartTask. Its onPostExecute calls
 * loadChart on the main thread. loadChart picks one of three charts into the shared chart field
 * and calls a calculate method, which reads sessions from SessionDatabaseHelper in ascending order
 * and buckets them through the getSessionsFor methods into bar entries and axis labels. The
 * hasData and dataPoints fields carry the result from loadChart to onPostExecute, which scrolls
 * the chart and shows only the selected one.
 */
package org.solredor.breathewell.fragment;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.solredor.breathewell.ChartHelper;
import org.solredor.breathewell.R;
import org.solredor.breathewell.lib.database.SessionDatabaseHelper;
import org.solredor.breathewell.lib.model.BreatheSession;
import org.solredor.breathewell.model.ReportSession;

public class ReportStressFragment extends Fragment {

    /**
     * The chart being built. loadChart points it at chartDay, chartWeek or chartMonth before
     * setupLegend and setupAxis read it.
     */
    BarChart chart;
    BarChart chartDay;
    BarChart chartMonth;
    BarChart chartWeek;


    /**
     * Raised by the three getSessionsFor methods to the highest raw before or after rating they
     * meet; it keeps its value across loads.
     */
    int maxYvalue = 0;
    /**
     * Set by loadChart to the number of bars, so onPostExecute can scroll to the last one; 90
     * matches the day view's 90 days.
     */
    int dataPoints = 90;
    /**
     * True once a calculate method has fetched at least one session; it gates chart setup in
     * loadChart and scrolling in onPostExecute.
     */
    boolean hasData = false;

    /**
     * One of the three SELECTED_ constants. Set by the radio listener and kept across onStart
     * calls, so a restart redraws the last chosen view.
     */
    int selectedTimeframe = SELECTED_DAY;
    private static final int SELECTED_DAY = 0;
    private static final int SELECTED_WEEK = 1;
    private static final int SELECTED_MONTH = 2;

    /**
     * Default-locale formats for day labels (day of month, short weekday) and month labels.
     */
    SimpleDateFormat dayNumFormat = new SimpleDateFormat("d");
    SimpleDateFormat dayFormat = new SimpleDateFormat("E");
    SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");


    /**
     * Redraws the chart each time the fragment starts. Clearing hasData first keeps onPostExecute
     * from scrolling a chart this load did not fill.
     */
    public void onStart() {
        super.onStart();
        hasData = false;
        PopulateChartTask pChart = new PopulateChartTask();
        pChart.execute("");
    }

    /**
     * Fills chart with two fixed sample series at x 1980 to 1984 and groups them in pairs.
     */
    private void TestChart() {
        chart.setDrawBarShadow(false);
        chart.setDrawValueAboveBar(true);

        chart.setMaxVisibleValueCount(50);

        // scaling can now only be done on x- and y-axis separately
        chart.setPinchZoom(false);

        chart.setDrawGridBackground(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setGranularity(1.0f);
        xAxis.setCenterAxisLabels(true);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        leftAxis.setSpaceTop(30f);
        leftAxis.setAxisMinValue(0f);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);


        List<BarEntry> yValues1 = new ArrayList<>();
        List<BarEntry> yValues2 = new ArrayList<>();

        for (int i = 1980; i < 1985; i++) {
            yValues1.add(new BarEntry(i, (float) (0.4)));
        }

        for (int i = 1980; i < 1985; i++) {
            yValues2.add(new BarEntry(i, (float) (0.7)));
        }

        BarDataSet set1, set2;

        // When the chart already holds data, the first two data sets are refilled in place and the
        // chart is told its data changed; otherwise two new sets are built.
        if (chart.getData() != null &&
                chart.getData().getDataSetCount() > 0) {
            set1 = (BarDataSet)chart.getData().getDataSetByIndex(0);
            set2 = (BarDataSet)chart.getData().getDataSetByIndex(1);
            set1.setValues(yValues1);
            set2.setValues(yValues2);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {
            // create 2 DataSets
            set1 = new BarDataSet(yValues1, "Company A");
            set1.setColor(Color.rgb(104, 241, 175));
            set2 = new BarDataSet(yValues2, "Company B");
            set2.setColor(Color.rgb(164, 228, 251));

            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            dataSets.add(set1);
            dataSets.add(set2);

            BarData data = new BarData(dataSets);
            chart.setData(data);
        }
        // Group width is 2 × (0.46 + 0.02) + 0.04 = 1.0, so each pair of bars fills exactly one x
        // unit, matching the axis granularity of 1.
        chart.getBarData().setBarWidth(0.46f);
        float groupSpace = 0.04f;
        float barSpace = 0.02f;
        //This next part is needed in order to group the values otherwise it will append bars one by one on the x axis
        XAxis xAxis2 = chart.getXAxis();
        xAxis2.setAxisMinValue(1980);
        chart.groupBars(1980, groupSpace, barSpace);




        chart.invalidate();

    }

    /**
     * Totals the sessions that ChartHelper.sameDay places on the same day as date. The loop
     * rescans breatheList from its start on each call and relies on the list's ascending order to
     * stop early.
     */
    private ReportSession getSessionsForDate(List<BreatheSession> breatheList, Calendar date) {
        ReportSession session = new ReportSession();
        session.day = (Calendar) date.clone();
        for(BreatheSession s: breatheList) {
            Calendar dt = Calendar.getInstance();
            dt.setTimeInMillis(s.sessionTime);
            if(ChartHelper.sameDay(dt, date)) {
                // A stressBefore of -1 excludes a session. Ratings are stored plus one, so a
                // rating of 0 becomes 1 and the bar for an average never sits at the axis floor.
                if(s.stressBefore>-1) {
                    session.sessions++;
                    session.stressinitial += s.stressBefore + 1;
                    session.stressfinal += s.stressAfter + 1;
                    if (s.stressBefore > maxYvalue)
                        maxYvalue = s.stressBefore;
                    if (s.stressAfter > maxYvalue)
                        maxYvalue = s.stressAfter;
                }
            }
            // Stops once a session is more than a day after date, since later ones in an ascending
            // list can't match. For example, a 08:00 session two days on, minus 24 hours, is past
            // date's time of day.
            if(dt.getTimeInMillis()-86400000 > date.getTimeInMillis())
                break;
        }

        return session;
    }

    /**
     * Totals the sessions in the seven days from firstSunday at 00:00:00 to six days later at
     * 23:59:59, as judged by ChartHelper.eventDuringThisTime.
     */
    private ReportSession getSessionsForWeek(List<BreatheSession> breatheList, Calendar firstSunday) {
        ReportSession session = new ReportSession();
        session.day = (Calendar) firstSunday.clone();

        Calendar startDate = (Calendar) firstSunday.clone();
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);

        Calendar endDate = (Calendar) firstSunday.clone();
        endDate.add(Calendar.DATE, 6);
        endDate.set(Calendar.HOUR_OF_DAY, 23);
        endDate.set(Calendar.MINUTE, 59);
        endDate.set(Calendar.SECOND, 59);

        for(BreatheSession s: breatheList) {
            Calendar dt = Calendar.getInstance();
            dt.setTimeInMillis(s.sessionTime);
            if(ChartHelper.eventDuringThisTime(dt, startDate, endDate)) {
                if(s.stressBefore>-1) {
                    session.sessions++;
                    session.stressinitial += s.stressBefore + 1;
                    session.stressfinal += s.stressAfter + 1;
                    if (s.stressBefore > maxYvalue)
                        maxYvalue = s.stressBefore;
                    if (s.stressAfter > maxYvalue)
                        maxYvalue = s.stressAfter;
                }
            }
            // With the list ascending, the first session past the window ends the scan.
            if(dt.getTimeInMillis() > endDate.getTimeInMillis())
                break;
        }

        return session;
    }

    /**
     * Totals the sessions from firstDay at 00:00:00 through the end of that calendar month, using
     * the same rules as the week version.
     */
    private ReportSession getSessionsForMonth(List<BreatheSession> breatheList, Calendar firstDay) {
        ReportSession session = new ReportSession();
        session.day = (Calendar) firstDay.clone();

        Calendar startDate = (Calendar) firstDay.clone();
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);

        Calendar endDate = (Calendar) startDate.clone();
        endDate.add(Calendar.MONTH, 1);
        // A month later minus one millisecond ends the window at the close of the month's last
        // day. For example, a start of Mar 1 00:00 ends at Mar 31 23:59:59.
        endDate.add(Calendar.MILLISECOND, -1);

        for(BreatheSession s: breatheList) {
            Calendar dt = Calendar.getInstance();
            dt.setTimeInMillis(s.sessionTime);
            if(ChartHelper.eventDuringThisTime(dt, startDate, endDate)) {
                if(s.stressBefore>-1) {
                    session.sessions++;
                    session.stressinitial += s.stressBefore + 1;
                    session.stressfinal += s.stressAfter + 1;
                    if (s.stressBefore > maxYvalue)
                        maxYvalue = s.stressBefore;
                    if (s.stressAfter > maxYvalue)
                        maxYvalue = s.stressAfter;
                }
            }
            if(dt.getTimeInMillis() > endDate.getTimeInMillis())
                break;
        }

        return session;
    }

    /**
     * Builds one ReportSession per day, from daysBeforeNowToStartAt days from now up to today.
     * With -89 that is 90 entries.
     */
    private List<ReportSession> getData(List<BreatheSession> breatheList, int daysBeforeNowToStartAt) {
        Calendar dayCurrent = Calendar.getInstance();
        Calendar dayTomorrow = Calendar.getInstance();

        dayTomorrow.add(Calendar.DATE, 1);

        dayCurrent.add(Calendar.DATE, daysBeforeNowToStartAt);

        List<ReportSession> clist = new ArrayList<ReportSession>();
        // Comparing only the day of the year works across a new year because dayCurrent moves one
        // day at a time. The loop stops on the first day that matches tomorrow.
        while (dayTomorrow.get(Calendar.DAY_OF_YEAR) != dayCurrent.get(Calendar.DAY_OF_YEAR)) {
            ReportSession session = getSessionsForDate(breatheList, dayCurrent);
            clist.add(session);

            dayCurrent.add(Calendar.DATE, 1);
        }
        return clist;

    }

    /**
     * Builds one ReportSession per seven-day window. It starts daysBeforeNowToStartAt days before
     * the date ChartHelper.getSundayOfDate gives for now.
     */
    public List<ReportSession> getWeeklySessionData(List<BreatheSession> breatheList, int daysBeforeNowToStartAt) {

        Calendar today = ChartHelper.getSundayOfDate(Calendar.getInstance());
        Calendar addDate = (Calendar) today.clone();
        addDate.add(Calendar.DATE, daysBeforeNowToStartAt);

        List<ReportSession> clist = new ArrayList<ReportSession>();
        // The +1 makes the test addDate <= today. With -365 = -(52 × 7 + 1), addDate steps through
        // 53 starts, the last being today minus one day.
        while (today.getTimeInMillis() + 1 > addDate.getTimeInMillis()) {
            ReportSession session = getSessionsForWeek(breatheList, addDate);
            clist.add(session);

            addDate.add(Calendar.DATE, 7);
        }
        return clist;
    }

    /**
     * Builds one ReportSession per calendar-month window. It starts at the 1st of the current
     * month, moved daysBeforeNowToStartAt days, and runs up to now.
     */
    public List<ReportSession> getMonthlySessionData(List<BreatheSession> breatheList, int daysBeforeNowToStartAt) {

        Calendar today = Calendar.getInstance();
        Calendar addDate = (Calendar) today.clone();
        // The move is by days, not months. With -365, the 1st goes back roughly a year, so about
        // 13 monthly windows result, the current month included.
        addDate.set(Calendar.DAY_OF_MONTH, 1);
        addDate.add(Calendar.DATE, daysBeforeNowToStartAt);

        List<ReportSession> clist = new ArrayList<ReportSession>();
        while (today.getTimeInMillis() + 1 > addDate.getTimeInMillis()) {
            ReportSession session = getSessionsForMonth(breatheList, addDate);
            clist.add(session);

            addDate.add(Calendar.MONTH, 1);
        }
        return clist;
    }

    /**
     * Fills the month view: one bar pair per month window over the last 365 days, labelled with
     * short month names.
     */
    private void calculateMonths(List<BarEntry> beforeValues, List<BarEntry> afterValues, List<String> labels) {
        int month = -365;
        SessionDatabaseHelper dbHelper = new SessionDatabaseHelper(getContext());

        Calendar today = Calendar.getInstance();
        today.add(Calendar.DATE, month);

        // The sessions come back in ascending order, which the getSessionsFor methods rely on for
        // their early break.
        List<BreatheSession> breatheList = dbHelper.getSessionsAfterDate(today, "ASC");

        if(breatheList.size()>0) {
            List<ReportSession> clist = getMonthlySessionData(breatheList, month);

            // The empty label at index 0 makes label index count line up with each entry's x
            // value, which starts at 1. The empty label at the end pads past the last bar.
            labels.add("");

            int count = 0;
            for (ReportSession session : clist) {
                count++;

                Calendar cd = session.day;

                // Set for every bucket, so it becomes true whenever the query returned any
                // session, even if every session has a stressBefore of -1.
                hasData = true;

                // A bucket with no rated sessions gets a height of 0, which avoids dividing by
                // zero. Otherwise the height is the average shifted rating.
                beforeValues.add(new BarEntry(count, session.sessions == 0 ? 0 : (session.stressinitial / session.sessions)));
                afterValues.add(new BarEntry(count, session.sessions == 0 ? 0 : (session.stressfinal / session.sessions)));

                labels.add(monthFormat.format(cd.getTime()));

            }
            labels.add("");
        }
    }

    /**
     * Fills the week view in the same way as calculateMonths, with 53 weekly windows labelled by
     * their start date.
     */
    private void calculateWeeks(List<BarEntry> beforeValues, List<BarEntry> afterValues, List<String> labels) {
        int week = -365;
        SessionDatabaseHelper dbHelper = new SessionDatabaseHelper(getContext());

        Calendar today = Calendar.getInstance();
        today.add(Calendar.DATE, week);

        List<BreatheSession> breatheList = dbHelper.getSessionsAfterDate(today, "ASC");

        // Week labels show the window's start as month/day.
        SimpleDateFormat sm = new SimpleDateFormat("MM/dd");
        if(breatheList.size()>0) {
            List<ReportSession> clist = getWeeklySessionData(breatheList, week);

            labels.add("");

            int count = 0;
            for (ReportSession session : clist) {
                count++;

                Calendar cd = session.day;

                hasData = true;

                beforeValues.add(new BarEntry(count, session.sessions == 0 ? 0 : (session.stressinitial / session.sessions)));
                afterValues.add(new BarEntry(count, session.sessions == 0 ? 0 : (session.stressfinal / session.sessions)));

                labels.add(sm.format(cd.getTime()));

            }
            labels.add("");
        }
    }

    /**
     * Fills the day view: 90 daily bars from 89 days ago through today.
     */
    private void calculateDays(List<BarEntry> beforeValues, List<BarEntry> afterValues, List<String> labels) {
        int day = -89;
        SessionDatabaseHelper dbHelper = new SessionDatabaseHelper(getContext());

        Calendar today = Calendar.getInstance();
        today.add(Calendar.DATE, day);

        List<BreatheSession> breatheList = dbHelper.getSessionsAfterDate(today, "ASC");

        if(breatheList.size()>0) {
            List<ReportSession> clist = getData(breatheList, day);

            // Index 0 holds the month of the first day, not an empty string as in the other views.
            labels.add(monthFormat.format(today.getTime()));

            int count = 0;
            for (ReportSession session : clist) {
                count++;

                Calendar cd = session.day;

                hasData = true;

                beforeValues.add(new BarEntry(count, session.sessions == 0 ? 0 : (session.stressinitial / session.sessions)));
                afterValues.add(new BarEntry(count, session.sessions == 0 ? 0 : (session.stressfinal / session.sessions)));

                // Each label is the weekday's first letter, then a line break, then the day
                // number. On the first bar and on each 1st of a month, the month is added before
                // the day number. setupAxis turns on multi-line labels for this view only.
                if(cd.get(Calendar.DAY_OF_MONTH)==1 || count==1) {
                    labels.add(dayFormat.format(cd.getTime()).substring(0, 1) + "\n" + monthFormat.format(cd.getTime()) + " " + dayNumFormat.format(cd.getTime()));
                } else {
                    labels.add(dayFormat.format(cd.getTime()).substring(0, 1) + "\n" + dayNumFormat.format(cd.getTime()));
                }

            }
            labels.add("");
        }
    }


    /**
     * Runs on the main thread from onPostExecute, so the database reads in the calculate methods
     * happen there too. If no session was fetched, the selected chart is left as it was.
     */
    private  void loadChart() {
        // Cleared so a timeframe without sessions is not set up on an earlier load's result.
        hasData = false;
        final List<BarEntry> beforeValues = new ArrayList<BarEntry>();
        final ArrayList<BarEntry> afterValues = new ArrayList<BarEntry>();

        final ArrayList<String> labels = new ArrayList<String>();

        // chart must be switched before the calculate call and before setupLegend and setupAxis,
        // which all act on the chart field.
        switch(selectedTimeframe) {
            case SELECTED_DAY:
                chart = chartDay;
                calculateDays(beforeValues, afterValues, labels);
                break;
            case SELECTED_WEEK:
                chart = chartWeek;
                calculateWeeks(beforeValues, afterValues, labels);
                break;
            case SELECTED_MONTH:
                chart = chartMonth;
                calculateMonths(beforeValues, afterValues, labels);
                break;
        }
        // Both value lists always have the same length, so either size gives the bar count.
        dataPoints = beforeValues.size();
        if(hasData) {
            BarDataSet set1 = new BarDataSet(beforeValues, getString(R.string.stress_before));
            BarDataSet set2 = new BarDataSet(afterValues, getString(R.string.stress_after));

            int[] CS = {getResources().getColor(R.color.stress)};
            set1.setColors(CS);
            int[] CA = {getResources().getColor(R.color.stressafter)};
            set2.setColors(CA);

            // The axis is set up before setData, and its x range is based on the bar count.
            setupLegend();
            setupAxis(labels, beforeValues.size());



            chart.getDescription().setEnabled(false);

            chart.setExtraBottomOffset(20f);

            chart.setDrawGridBackground(false);
            set1.setDrawValues(false);
            set2.setDrawValues(false);

            BarData data = new BarData(set1, set2);

            chart.setData(data);


            // Group width is 2 × (0.25 + 0.05) + 0.4 = 1.0. Starting at x = 1, group k spans k + 1
            // to k + 2 along the axis.
            chart.getBarData().setBarWidth(0.25f);
            float groupSpace = 0.4f;
            float barSpace = 0.05f;
            //This next part is needed in order to group the values o/w it will append bars one by one on the x axis
            chart.groupBars(1f, groupSpace, barSpace);

        }


    }

    /**
     * Puts a square-swatch legend for the two data sets below the chart area.
     */
    private void setupLegend() {
        Legend l = chart.getLegend();
        l.setDrawInside(false);
        l.setForm(Legend.LegendForm.SQUARE);
        l.setTextSize(15.0f);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setFormSize(20.0f);
    }

    /**
     * Fits the x axis to size bar groups and maps both axes to text labels. XAxisValues is
     * expected to hold one label more than size, plus padding.
     */
    private void setupAxis(final List<String> XAxisValues, final int size) {
        XAxis xAxis = chart.getXAxis();
        xAxis.setEnabled(true);
        xAxis.setDrawLabels(true);
        xAxis.setDrawGridLines(false);
        xAxis.setMultiLineLabel(selectedTimeframe == SELECTED_DAY);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisMinimum(0.5f);
        // For 90 days, groupBars places groups from 1 to 91, and size + 1 = 91 ends the axis at
        // the last group's edge. The 0.5 minimum leaves a half unit before the first group.
        xAxis.setAxisMaximum(size+1); //Put scale to ensure there is space for the last value.
        xAxis.setCenterAxisLabels(true);
        xAxis.setTextSize(15.0f);
        xAxis.setGranularity(1f);

        // Labels are looked up by axis value, which is why each calculate method puts a leading
        // entry at index 0.
        xAxis.setValueFormatter(new IndexAxisValueFormatter(XAxisValues.toArray(new String[0])));

        YAxis yLeft = chart.getAxisLeft();
        yLeft.setEnabled(true);
        yLeft.setTextSize(18.0f);
        yLeft.setDrawLabels(true);
        yLeft.setDrawGridLines(true);
        yLeft.setAxisMinimum(1f);
        // The top at 6.1 leaves room above a bar of height 6. Seven labels are spread over the 1
        // to 6.1 range; a rating of 0 is drawn at 1 and one of 5 at 6.
        yLeft.setAxisMaximum(6.1f); //Put scale to ensure there is space for the last value.
        yLeft.setLabelCount(7);
        // Index 1 ("Relaxed") sits at the axis minimum, where a stored rating of 0 lands after the
        // +1 shift. Index 6 ("Stressed") sits where a rating of 5 lands.
        String[] yLabels = {"","Relaxed","","","","","Stressed",""};
        // IndexAxisValueFormatter turns each axis value into an index into yLabels, so only
        // entries whose index falls in the axis range are drawn.
        yLeft.setValueFormatter(new IndexAxisValueFormatter(yLabels));

        yLeft.setDrawLabels(true);

        chart.getAxisRight().setEnabled(false);
    }

    /**
     * Inflates the layout, keeps the three charts and wires the timeframe radio group. The first
     * drawing happens in onStart, not here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_report_stress, container, false);

        chartDay = (BarChart) view.findViewById(R.id.daychart);
        chartMonth = (BarChart) view.findViewById(R.id.monthchart);
        chartWeek = (BarChart) view.findViewById(R.id.weekchart);

        // Radio ids are mapped to the SELECTED_ constants. An id that matches none keeps the
        // current timeframe but still reloads the chart.
        RadioGroup rg = (RadioGroup) view.findViewById(R.id.rbReportTime);

        //Handle when a different frequency is selected.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)         {
                // This will get the radiobutton that has changed in its check state
                RadioButton checkedRadioButton = (RadioButton)group.findViewById(checkedId);
                // If a radiobutton is now checked...
                if (checkedRadioButton != null)
                {
                    switch(checkedId) {
                        case R.id.rbDay:
                            selectedTimeframe = SELECTED_DAY;
                            break;
                        case R.id.rbWeek:
                            selectedTimeframe = SELECTED_WEEK;
                            break;
                        case R.id.rbMonth:
                            selectedTimeframe = SELECTED_MONTH;
                    }
                    // A new task is started for each change, because an AsyncTask instance can be
                    // executed only once.
                    PopulateChartTask pChart = new PopulateChartTask();
                    pChart.execute("");
                }
            }
        });
        return view;


    }

    /**
     * Takes no input and does nothing in the background. It exists only to run loadChart and the
     * scrolling afterwards in onPostExecute.
     */
    private class PopulateChartTask extends AsyncTask<String, Integer, Long> {

        /**
         * The String argument is not read. The task only leads to onPostExecute, which calls
         * loadChart on the main thread that draws the charts.
         */
        protected Long doInBackground(String... service) {


            return 0L;

        }

        protected void onPostExecute(Long result) {

            // Nothing is built once the fragment has left its activity.
            if (!isAdded()) {
                return;
            }
            // loadChart needs the fragment attached, for getContext, getString and getResources,
            // which is why the isAdded check comes first.
            loadChart();

            // This runs on the UI thread. It shows between 5 and 12 x units at once, then scrolls
            // and zooms 5x horizontally toward the last bar.
            if(hasData) {
                chart.setVisibleXRangeMinimum(5f);
                chart.setVisibleXRangeMaximum(12f);
                chart.moveViewToX(dataPoints-1);
                chart.zoom(5, 1, dataPoints-1, 1);
                chart.invalidate();
            }
            // Exactly one of the three charts is visible, the one matching selectedTimeframe. This
            // holds even when no data was found and that chart was left untouched.
            chartDay.setVisibility(selectedTimeframe==SELECTED_DAY?View.VISIBLE:View.GONE);
            chartWeek.setVisibility(selectedTimeframe==SELECTED_WEEK?View.VISIBLE:View.GONE);
            chartMonth.setVisibility(selectedTimeframe==SELECTED_MONTH?View.VISIBLE:View.GONE);
        }
    }
}
