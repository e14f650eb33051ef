/*
 * Draws bar charts of heart readings, pairing the average initial and completed heart of the
 * sessions in each bucket: one bucket per day over 90 days, or per week or per month over 365
 * days. onStart and every radio change start a PopulateChartTask, whose onPostExecute calls
 * loadChart. loadChart picks the chart for selectedTimeframe and calls a calculate method, which
 * reads sessions in ascending order from SessionDatabaseHelper and splits them with getData,
 * getWeeklySessionData or getMonthlySessionData. Those methods fill one ReportSession per bucket
 * through the getSessionsFor methods and share hasData, chart and maxYvalue.
 */
package org.solredor.breathewell.fragment;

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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.solredor.breathewell.ChartHelper;
import org.solredor.breathewell.R;
import org.solredor.breathewell.lib.database.SessionDatabaseHelper;
import org.solredor.breathewell.lib.model.BreatheSession;
import org.solredor.breathewell.model.ReportSession;

public class ReportHeartFragment extends Fragment {

    /**
     * chart points at whichever of the three views loadChart chose; setupLegend, setupAxis and
     * onPostExecute all act on it.
     */
    BarChart chart, chartDay, chartMonth, chartWeek;
    /**
     * Raised by every bucket method whenever a counted session's initial or completed heart is
     * higher.
     */
    int maxYvalue = 0;
    /**
     * X position the view scrolls to and zooms around; 90 equals the number of daily bars.
     */
    int dataPoints = 90;
    /**
     * Set true by the calculate methods once a bucket becomes a bar entry; loadChart and
     * onPostExecute only configure the chart when it is true.
     */
    boolean hasData = false;
    private static final int SELECTED_DAY = 0;
    private static final int SELECTED_WEEK = 1;
    private static final int SELECTED_MONTH = 2;
    int selectedTimeframe = SELECTED_DAY;

    /**
     * "d" gives the day number, "E" the short weekday name (only its first letter is used) and
     * "MMM" the short month name.
     */
    SimpleDateFormat dayNumFormat = new SimpleDateFormat("d");
    SimpleDateFormat dayFormat = new SimpleDateFormat("E");
    SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");

    @Override
    public void onStart() {
        super.onStart();
        // Reset before the task starts, so a rebuild on every start begins without an earlier
        // load's flag.
        hasData = false;
        new PopulateChartTask().execute("");
    }

    /**
     * Sums a seven-day window from startDay 00:00:00 through startDay+6 at 23:59:59; a start of
     * Mar 3 covers Mar 3 to Mar 9. Sessions with initialHeart of 0 or below are skipped, and the
     * break only works because the list is ascending.
     */
    private ReportSession getSessionsForWeek(List<BreatheSession> graphList, Calendar startDay) {
        ReportSession dayData = new ReportSession();
        dayData.day = (Calendar) startDay.clone();
        Calendar beginTimeCal = (Calendar) startDay.clone();
        beginTimeCal.set(Calendar.HOUR_OF_DAY, 0);
        beginTimeCal.set(Calendar.MINUTE, 0);
        beginTimeCal.set(Calendar.SECOND, 0);

        Calendar endTimeCal = (Calendar) startDay.clone();
        endTimeCal.add(Calendar.DATE, 6);
        endTimeCal.set(Calendar.HOUR_OF_DAY, 23);
        endTimeCal.set(Calendar.MINUTE, 59);
        endTimeCal.set(Calendar.SECOND, 59);

        for (BreatheSession gd : graphList) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(gd.sessionTime);

            if(ChartHelper.eventDuringThisTime(cal, beginTimeCal, endTimeCal)) {
                if (gd.initialHeart > 0) {
                    dayData.sessions++;
                    dayData.heartinitial += gd.initialHeart;
                    dayData.heartfinal += gd.completedHeart;
                    if(gd.initialHeart > maxYvalue)
                        maxYvalue = gd.initialHeart;
                    if(gd.completedHeart > maxYvalue)
                        maxYvalue = gd.completedHeart;
                }
            }
            // Stop if we are newer than the day we're looking for
            if (cal.getTimeInMillis() > endTimeCal.getTimeInMillis())
                break;
        }

        return dayData;
    }
    /**
     * The window runs from startDay 00:00:00 to one month later minus a millisecond, for example
     * Mar 1 00:00 to Mar 31 23:59:59. Like the weekly sum, it needs ascending input for the break.
     */
    private ReportSession getSessionsForMonth(List<BreatheSession> graphList, Calendar startDay) {
        ReportSession dayData = new ReportSession();
        dayData.day = (Calendar) startDay.clone();
        Calendar beginTimeCal = (Calendar) startDay.clone();
        beginTimeCal.set(Calendar.HOUR_OF_DAY, 0);
        beginTimeCal.set(Calendar.MINUTE, 0);
        beginTimeCal.set(Calendar.SECOND, 0);

        Calendar endTimeCal = (Calendar) beginTimeCal.clone();
        endTimeCal.add(Calendar.MONTH, 1);
        endTimeCal.add(Calendar.MILLISECOND, -1);

        for (BreatheSession gd : graphList) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(gd.sessionTime);

            if(ChartHelper.eventDuringThisTime(cal, beginTimeCal, endTimeCal)) {
                if (gd.initialHeart > 0) {
                    dayData.sessions++;
                    dayData.heartinitial += gd.initialHeart;
                    dayData.heartfinal += gd.completedHeart;
                    if(gd.initialHeart > maxYvalue)
                        maxYvalue = gd.initialHeart;
                    if(gd.completedHeart > maxYvalue)
                        maxYvalue = gd.completedHeart;
                }
            }
            // Stop if we are newer than the day we're looking for
            if (cal.getTimeInMillis() > endTimeCal.getTimeInMillis())
                break;
        }

        return dayData;
    }



    /**
     * Windows start daysago days before the date ChartHelper.getSundayOfDate returns for now and
     * step 7 days while the start is not after that date. With -365 this gives 53 windows, since
     * 7k < 366 holds for k = 0 to 52, and the last one starts one day before that date.
     */
    public List<ReportSession> getWeeklySessionData(List<BreatheSession> graphList, int daysago) {
        Calendar endTime = Calendar.getInstance();
        Calendar weekDay = ChartHelper.getSundayOfDate(endTime);
        Calendar cutOff = (Calendar) weekDay.clone();
        cutOff.add(weekDay.DATE, daysago);

        List<ReportSession> sessions = new ArrayList<>();
        // The +1 lets a start equal to weekDay still pass the check.
        while(weekDay.getTimeInMillis()+1 > cutOff.getTimeInMillis()) {
            ReportSession newSession = getSessionsForWeek(graphList, cutOff);
            sessions.add(newSession);
            cutOff.add(cutOff.DATE, 7);
        }

        return sessions;
    }
    /**
     * Buckets start daysago days before the 1st of the current month and step one month while the
     * start is not after now. Today Jun 15 with -365 and no Feb 29 in between gives starts from
     * Jun 1 last year to Jun 1 this year, which is 13 months.
     */
    public List<ReportSession> getMonthlySessionData(List<BreatheSession> graphList, int daysago) {
        Calendar endTime = Calendar.getInstance();
        Calendar monthDay = (Calendar) endTime.clone();
        monthDay.set(Calendar.DAY_OF_MONTH, 1);
        Calendar cutOff = (Calendar) monthDay.clone();
        cutOff.add(monthDay.DATE, daysago);

        List<ReportSession> sessions = new ArrayList<>();
        while(endTime.getTimeInMillis()+1 > cutOff.getTimeInMillis()) {
            ReportSession newSession = getSessionsForMonth(graphList, cutOff);
            sessions.add(newSession);
            cutOff.add(cutOff.MONTH, 1);
        }

        return sessions;
    }

    /**
     * Counts sessions on the same calendar day as day, as ChartHelper.sameDay decides. The break
     * fires at the first session more than 24 hours after day's own time of day, so the list must
     * be ascending.
     */
    private ReportSession getSessionsForDate(List<BreatheSession> graphList, Calendar day) {
        ReportSession data = new ReportSession();
        data.day = (Calendar) day.clone();
        for (BreatheSession gd : graphList) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(gd.sessionTime);

            if(ChartHelper.sameDay(cal, day)) {
                if (gd.initialHeart > 0) {
                    data.sessions++;
                    data.heartinitial += gd.initialHeart;
                    data.heartfinal += gd.completedHeart;
                    if(gd.initialHeart > maxYvalue)
                        maxYvalue = gd.initialHeart;
                    if(gd.completedHeart > maxYvalue)
                        maxYvalue = gd.completedHeart;
                }
            }
            // Stop if we are newer than the day we're looking for
            if (cal.getTimeInMillis() - (1000*60*60*24) > day.getTimeInMillis())
                break;
        }

        return data;
    }
    /**
     * Walks from daysago days back up to today, one bucket per day, stopping when the day of year
     * matches tomorrow's. With -89 the buckets run from 89 days ago through today, which is 90
     * bars.
     */
    private List<ReportSession> getData(List<BreatheSession> graphList, int daysago) {
        Calendar currentDay = Calendar.getInstance();
        currentDay.add(Calendar.DATE, 1);               // This makes it act like getTomorrow -- so today is included
        Calendar backTime = Calendar.getInstance();
        backTime.add(Calendar.DATE, daysago);

        List<ReportSession> sessions = new ArrayList<>();
        while(currentDay.get(Calendar.DAY_OF_YEAR) != backTime.get(Calendar.DAY_OF_YEAR)) {
            ReportSession newSession = getSessionsForDate(graphList, backTime);
            sessions.add(newSession);
            backTime.add(Calendar.DATE, 1);
        }

        return sessions;
    }


    /**
     * Daily chart: reads sessions from 89 days ago in ascending order and makes one bar pair per
     * day. Bars start at x = 1, so label index 0 holds the start month and a trailing "" pads the
     * end.
     */
    private void calculateDays(List<BarEntry> initialData, List<BarEntry> completedData, List<String> labels) {
        SessionDatabaseHelper database = new SessionDatabaseHelper(getContext());
        Calendar startTime = Calendar.getInstance();
        startTime.add(Calendar.DAY_OF_MONTH, -90+1);
        List<BreatheSession> sessions = database.getSessionsAfterDate(startTime, "ASC");
        if(sessions.size() > 0) {
            List<ReportSession> data = getData(sessions, -90+1);
            labels.add(monthFormat.format(startTime.getTime()));
            int position = 0;
            for (ReportSession day : data) {
                position++;
                Calendar currDate = day.day;

                hasData = true;
                // The averages divide by the session count, and days without sessions get 0f so
                // the count is never a divisor of zero.
                initialData.add(new BarEntry(position, day.sessions == 0 ? 0f : day.heartinitial / day.sessions));
                completedData.add(new BarEntry(position, day.sessions == 0 ? 0f : day.heartfinal / day.sessions));
                // The first bar and each 1st of the month also show the month, for example "F\nMar
                // 1"; other days look like "S\n2". The line break only shows because setupAxis
                // turns on multi-line labels for the daily view.
                if (currDate.get(Calendar.DAY_OF_MONTH) == 1 || position == 1)
                    labels.add("" + dayFormat.format(currDate.getTime()).substring(0, 1) + "\n" + monthFormat.format(currDate.getTime()) + " " + dayNumFormat.format(currDate.getTime()));
                else
                    labels.add("" + dayFormat.format(currDate.getTime()).substring(0, 1) + "\n" + dayNumFormat.format(currDate.getTime()));
            }

            labels.add("");
        }

    }
    /**
     * Weekly chart over the last 365 days, with one bar pair per seven-day window labelled by its
     * start as "MM/dd" and a "" label at each end.
     */
    private void calculateWeeks(List<BarEntry> initialData, List<BarEntry> completedData, List<String> labels) {
        SessionDatabaseHelper database = new SessionDatabaseHelper(getContext());
        Calendar startTime = Calendar.getInstance();
        startTime.add(Calendar.DAY_OF_MONTH, -365);
        List<BreatheSession> sessions = database.getSessionsAfterDate(startTime, "ASC");
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
        if(sessions.size() > 0) {
            List<ReportSession> data = getWeeklySessionData(sessions, -365);
            labels.add("");
            int position = 0;
            for (ReportSession day : data) {
                position++;
                Calendar currDate = day.day;

                hasData = true;
                initialData.add(new BarEntry(position, day.sessions == 0 ? 0f : day.heartinitial / day.sessions));
                completedData.add(new BarEntry(position, day.sessions == 0 ? 0f : day.heartfinal / day.sessions));
                labels.add(sdf.format(currDate.getTime()));
            }
            labels.add("");
        }
    }
    /**
     * Monthly chart over the last 365 days, with one bar pair per month labelled by the short
     * month name of its start and a "" label at each end.
     */
    private void calculateMonths(List<BarEntry> initialData, List<BarEntry> completedData, List<String> labels) {
        SessionDatabaseHelper database = new SessionDatabaseHelper(getContext());
        Calendar startTime = Calendar.getInstance();
        startTime.add(Calendar.DAY_OF_MONTH, -365);
        List<BreatheSession> sessions = database.getSessionsAfterDate(startTime, "ASC");
        if(sessions.size() > 0) {
            List<ReportSession> data = getMonthlySessionData(sessions, -365);

            labels.add("");
            int position = 0;
            for (ReportSession day : data) {
                position++;
                Calendar currDate = day.day;

                hasData = true;
                initialData.add(new BarEntry(position, day.sessions == 0 ? 0f : day.heartinitial / day.sessions));
                completedData.add(new BarEntry(position, day.sessions == 0 ? 0f : day.heartfinal / day.sessions));
                labels.add(monthFormat.format(currDate.getTime()));
            }

            labels.add("");
        }
    }


    private void loadChart() {
        // Cleared so a timeframe without sessions is not set up on an earlier load's result.
        hasData = false;
        List<BarEntry> initialEntries = new ArrayList<>();
        ArrayList<BarEntry> completedEntries = new ArrayList<>();
        ArrayList<String> axisLabels = new ArrayList<>();

        // Each case points chart at its view and fills the entry and label lists.
        switch(selectedTimeframe) {
            case SELECTED_DAY: {
                chart = chartDay;
                calculateDays(initialEntries, completedEntries, axisLabels);
                break;
            }
            case SELECTED_WEEK: {
                chart = chartWeek;
                calculateWeeks(initialEntries, completedEntries, axisLabels);
                break;
            }
            case SELECTED_MONTH: {
                chart = chartMonth;
                calculateMonths(initialEntries, completedEntries, axisLabels);
                break;
            }
        }
        // Without data the chosen chart keeps whatever it showed before.
        if(hasData) {
            BarDataSet set = new BarDataSet(initialEntries, getString(R.string.initial_heart));
            BarDataSet setcopy = new BarDataSet(completedEntries, getString(R.string.completed_heart));
            set.setColors(new int[] { getResources().getColor(R.color.heart)});
            setcopy.setColors(new int[] { getResources().getColor(R.color.heartafter)});

            setupLegend();
            // The axis gets the labels and the entry count, which sets the x range, before the
            // data is attached.
            setupAxis(axisLabels, initialEntries.size());

            chart.getDescription().setEnabled(false);
            chart.setExtraBottomOffset(20f);
            chart.setDrawGridBackground(false);
            set.setDrawValues(false);
            setcopy.setDrawValues(false);

            BarData data = new BarData(set, setcopy);
            chart.setData(data);
            // With two sets, group width is 2 × (0.25 + 0.05) + 0.4 = 1.0, so each pair fills one
            // x unit and groupBars from x = 1 lines the groups up with the granularity-1 labels.
            chart.getBarData().setBarWidth(0.25f);
            chart.groupBars(1f, 0.4f, 0.05f);

        }
    }

    /**
     * The legend sits below the chart, outside the plot, with square 20-unit swatches and 15-unit
     * text.
     */
    private void setupLegend() {
        Legend l = chart.getLegend();
        l.setDrawInside(false);
        l.setForm(Legend.LegendForm.SQUARE);
        l.setTextSize(15f);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setFormSize(20f);
    }

    /**
     * X runs from 0.5 to size + 1 with labels centred and one label per unit;
     * IndexAxisValueFormatter looks each label up by its x value in the label array. The left axis
     * shows seven labels with grid lines, and the right axis is hidden.
     */
    private void setupAxis(final List<String> axisLabels, int size) {
        final XAxis xAxis = chart.getXAxis();

        xAxis.setEnabled(true);
        xAxis.setDrawLabels(true);
        xAxis.setDrawGridLines(false);
        xAxis.setMultiLineLabel(selectedTimeframe == SELECTED_DAY);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisMinimum(0.5f);
        xAxis.setAxisMaximum(size+1f);
        xAxis.setCenterAxisLabels(true);
        xAxis.setTextSize(15f);
        xAxis.setGranularity(1f);
        final String[] s = axisLabels.toArray(new String[0]);
        xAxis.setValueFormatter(new IndexAxisValueFormatter(s));



        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setEnabled(true);
        leftAxis.setTextSize(18);
        leftAxis.setDrawLabels(true);
        leftAxis.setDrawGridLines(true);
        leftAxis.setLabelCount(7);
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);
    }

    /**
     * Builds the chart in onPostExecute, on the main thread that draws it, then applies the
     * viewport and visibility. Nothing is built once the fragment has left its activity.
     */
    private class PopulateChartTask extends AsyncTask<String, Integer, Long> {
        @Override
        protected Long doInBackground(String... params) {
            // No background work; the database reads happen later in loadChart, on the main
            // thread.
            return 0l;
        }

        @Override
        protected void onPostExecute(Long aLong) {
            if (!isAdded()) {
                return;
            }
            loadChart();
            if(hasData) {
                // Shows between 5 and 30 x units at once, scrolls toward x = dataPoints and zooms
                // 5 times horizontally around it.
                chart.setVisibleXRangeMinimum(5);
                chart.setVisibleXRangeMaximum(30);
                chart.moveViewToX(dataPoints);
                chart.zoom(5f, 1f, dataPoints, 1f);
                chart.invalidate();
            }
            // Visibility is switched even without data, so only the selected chart is shown,
            // possibly empty.
            chartDay.setVisibility(selectedTimeframe == SELECTED_DAY ? View.VISIBLE : View.GONE);
            chartWeek.setVisibility(selectedTimeframe == SELECTED_WEEK ? View.VISIBLE : View.GONE);
            chartMonth.setVisibility(selectedTimeframe == SELECTED_MONTH ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Inflates the three charts and the timeframe radio group. Each check change stores the
     * timeframe and starts a new PopulateChartTask; the null check skips the callback's cleared
     * state, where checkedId is -1.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_report_barchart, container, false);
        chartDay = (BarChart) rootView.findViewById(R.id.daychart);
        chartMonth = (BarChart) rootView.findViewById(R.id.monthchart);
        chartWeek = (BarChart) rootView.findViewById(R.id.weekchart);
        RadioGroup group = (RadioGroup)rootView.findViewById(R.id.rbReportTime);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton checkedRadioButton = (RadioButton)group.findViewById(checkedId);
                if (checkedRadioButton != null) {
                    switch (checkedId) {
                        case R.id.rbDay: {
                            selectedTimeframe = SELECTED_DAY;
                            break;
                        }
                        case R.id.rbWeek: {
                            selectedTimeframe = SELECTED_WEEK;
                            break;
                        }
                        case R.id.rbMonth: {
                            selectedTimeframe = SELECTED_MONTH;
                            break;
                        }
                    }
                    new PopulateChartTask().execute("");
                }
            }
        });

        return rootView;
    }



}
