/*
 * Draws a bar chart of breathing-session counts per day, week or month, read from the session
 * database. onCreateView binds three chart views and a radio group. Both onStart (after a 50 ms
 * delay) and each radio change start PopulateChartTask. Its onPostExecute calls loadChart, which
 * picks a chart and fills entry and label lists through one calculate method, then styles, scrolls
 * and zooms the chart and shows only the selected one. The fields chart, hasData, dataPoints and
 * selectedTimeframe carry state from loadChart to onPostExecute.
 */
package org.solredor.breathewell.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import com.github.mikephil.charting.formatter.LargeValueFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.solredor.breathewell.ChartHelper;
import org.solredor.breathewell.R;
import org.solredor.breathewell.lib.database.SessionDatabaseHelper;
import org.solredor.breathewell.lib.model.BreatheSession;
import org.solredor.breathewell.model.ReportSession;

public class ReportSessionFragment extends Fragment{
    /**
     * Holds whichever of the three charts loadChart picked last, so setAxis and the zoom calls in
     * onPostExecute only make sense after loadChart has run.
     */
    BarChart chart;
    BarChart chartDay;
    BarChart chartMonth;
    BarChart chartWeek;
    /**
     * Raised by calculateDays and calculateWeeks to the largest count seen; nothing in this class
     * lowers it, and calculateMonths leaves it alone.
     */
    int maxSession=0;
    /**
     * Number of bars from the last load, used as the x-axis maximum and as the scroll and zoom
     * target.
     */
    int dataPoints=90;
    /**
     * Set true by a calculate method when it finds sessions; it decides whether loadChart and
     * onPostExecute build the chart at all.
     */
    boolean hasData=false;
    int selectedTimeframe=SELECTED_DAY;

    private static final int SELECTED_DAY = 0;
    private static final int SELECTED_WEEK = 1;
    private static final int SELECTED_MONTH = 2;

    /**
     * Day-of-month number, short weekday name (only its first letter is used) and month
     * abbreviation, all formatted in the default locale.
     */
    SimpleDateFormat dayNumFormat = new SimpleDateFormat("d");
    SimpleDateFormat dayFormat = new SimpleDateFormat("E");
    SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");



    @Override
    public void onStart() {
        super.onStart();
        // Reset so a load started here begins with no result from an earlier one.
        hasData=false;
        // The Handler is created on the main thread in onStart, so the delayed task is also
        // started from that thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new ReportSessionFragment.PopulateChartTask().execute("");
            }
        }, 50);
    }

    /**
     * Reads up to a year of sessions, oldest first, and adds one bar per ReportSession from
     * ChartHelper. Bars take x values from 1 while a blank label sits at index 0, so bar i lines
     * up with label i; three months give labels ["", Jan, Feb, Mar, ""] and bars at 1 to 3.
     */
    private void calculateMonths(List<BarEntry> yVals, List<String> xVals){
        SessionDatabaseHelper sessionDb= new SessionDatabaseHelper(getContext());
        Calendar oneYearAgo = Calendar.getInstance();
        int daystoCalculate=-365;
        oneYearAgo.add(Calendar.DATE, daystoCalculate);
        List<BreatheSession> sessions = sessionDb.getSessionsAfterDate(oneYearAgo,"ASC");
        List <ReportSession> reportsessions;
        int i=0;
        // With no sessions both lists stay empty and hasData stays false.
        if (sessions.size()>0) {
            reportsessions = ChartHelper.getMonthlySessionData(sessions,daystoCalculate);
            xVals.add("");
            for (ReportSession session : reportsessions) {
                i++;
                Calendar date = session.day;
                // Set inside the loop, so it only becomes true if ChartHelper returns at least one
                // row.
                hasData=true;
                yVals.add(new BarEntry(i, session.sessions));
                xVals.add(monthFormat.format(date.getTime()));
            }
            xVals.add("");
        }
    }

    private void calculateWeeks(List<BarEntry> yVals, List<String> xVals){
        SessionDatabaseHelper sessionDb= new SessionDatabaseHelper(getContext());
        Calendar oneYearAgo = Calendar.getInstance();
        int daystoCalculate=-365;
        oneYearAgo.add(Calendar.DATE, daystoCalculate);
        List<BreatheSession> sessions = sessionDb.getSessionsAfterDate(oneYearAgo,"ASC");
        List <ReportSession> reportsessions;
        int i=0;
        // Weekly bars are labelled with month/day of each ReportSession's day, e.g. "03/14".
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd");
        if (sessions.size()>0) {
            // Unlike calculateMonths, this is set as soon as any session exists, even before
            // ChartHelper's rows are counted.
            hasData=true;
            reportsessions = ChartHelper.getWeeklySessionData(sessions,daystoCalculate);
            xVals.add("");
            for (ReportSession session : reportsessions) {
                i++;
                Calendar date = session.day;
                if (session.sessions>maxSession){
                    maxSession=session.sessions;
                }
                yVals.add(new BarEntry(i, session.sessions));
                xVals.add(formatter.format(date.getTime()));
            }
            xVals.add("");
        }
    }

    private void calculateDays(List<BarEntry> yVals, List<String> xVals){
        SessionDatabaseHelper sessionDb= new SessionDatabaseHelper(getContext());
        // The window starts 89 days before now, and the same offset is handed to ChartHelper.
        int daystoCalculate=-89;
        Calendar now = Calendar.getInstance();
        now.add(Calendar.DATE, daystoCalculate);
        List<BreatheSession> sessions = sessionDb.getSessionsAfterDate(now,"ASC");
        List <ReportSession> reportsessions;
        int i=0;
        if (sessions.size()>0) {
            hasData=true;
            reportsessions = ChartHelper.getSessionData(sessions,daystoCalculate);
            // The start date's month name fills label index 0, the slot before the first bar.
            xVals.add(monthFormat.format(now.getTime()));
            for (ReportSession session : reportsessions) {
                i++;
                Calendar date = session.day;
                if (session.sessions>maxSession){
                    maxSession=session.sessions;
                }

                yVals.add(new BarEntry(i, session.sessions));
                // first bar and first day of each month also show the month name
                if ((date.get(Calendar.DATE)==1)||(i==1)) {
                    // In an English locale, Monday the 1st of March reads "M" over "Mar 1"; other
                    // days read like "T" over "2".
                    xVals.add(dayFormat.format(date.getTime()).substring(0,1)+"\n"+ monthFormat.format(date.getTime())+" "+dayNumFormat.format(date.getTime()));
                } else {
                    xVals.add(dayFormat.format(date.getTime()).substring(0,1)+"\n"+dayNumFormat.format(date.getTime()));
                }
            }
            xVals.add("");
        }
    }

    /**
     * Picks the chart for the selected timeframe and fills it. When no sessions fall in the range,
     * the chart is left untouched and hasData stays false.
     */
    private void loadChart(){
        // Reset before the calculate method runs, so a result from the previous timeframe cannot
        // leave it true.
        hasData=false;
        //add entries
        List<BarEntry> yVals = new ArrayList<>();
        List<String> xVals = new ArrayList<>();
        switch (selectedTimeframe){
            case SELECTED_DAY:
                chart = chartDay;
                calculateDays(yVals,xVals);
                break;
            case SELECTED_WEEK:
                chart = chartWeek;
                calculateWeeks(yVals,xVals);
                break;
            case SELECTED_MONTH:
                chart = chartMonth;
                calculateMonths(yVals,xVals);
                break;
        }
        // Counts bars only; the blank and month labels padding xVals are not included.
        dataPoints = yVals.size();
        if (hasData) {
            BarDataSet set1 = new BarDataSet(yVals,getString(R.string.breathing_sessions));
            set1.setColors(new int[] { getResources().getColor(R.color.progressblue)});
            set1.setDrawValues(false);
            BarData data = new BarData(set1);
            data.setValueFormatter(new LargeValueFormatter());
            data.setBarWidth(0.8f);
            data.setValueTextSize(14f);

            XAxis xAxis = chart.getXAxis();
            xAxis.setEnabled(true);
            xAxis.setDrawLabels(true);
            xAxis.setDrawGridLines(false);
            // Only day labels contain a line break, so only they need multi-line drawing.
            xAxis.setMultiLineLabel(selectedTimeframe==SELECTED_DAY);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            // Bars sit at 1 to n, so 0.5 to n+0.5 leaves half a unit on each side; twelve months
            // give 0.5 to 12.5.
            xAxis.setAxisMinimum(0.5f);
            xAxis.setAxisMaximum(dataPoints+0.5f);
            xAxis.setTextSize(15f);
            xAxis.setGranularity(1f);
            // The formatter maps x value i to xVals[i], which is why each calculate method pads
            // index 0.
            xAxis.setValueFormatter(new IndexAxisValueFormatter(xVals.toArray(new String[xVals.size()])));

            Legend l = chart.getLegend();
            l.setDrawInside(false);
            l.setForm(Legend.LegendForm.SQUARE);
            l.setTextSize(15);
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
            l.setFormSize(20);
            chart.setData(data);
            chart.getDescription().setEnabled(false);
            chart.setExtraBottomOffset(20);
            chart.setDrawGridBackground(false);
        }
    }

    /**
     * Needs chart already assigned by loadChart. A granularity of 1 keeps the axes on whole steps,
     * since session counts are whole.
     */
    private void setAxis(){
        YAxis leftAxis = chart.getAxisLeft();
        YAxis rightAxis = chart.getAxisRight();
        leftAxis.setEnabled(true);
        rightAxis.setEnabled(true);

        leftAxis.setGranularity(1f);
        rightAxis.setGranularity(1f);

        leftAxis.setTextSize(18);
        rightAxis.setTextSize(18);
        leftAxis.setDrawLabels(true);
        rightAxis.setDrawLabels(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_report_barchart, container, false);
        chartDay = (BarChart) view.findViewById(R.id.daychart);
        chartMonth = (BarChart) view.findViewById(R.id.monthchart);
        chartWeek = (BarChart) view.findViewById(R.id.weekchart);
        RadioGroup rbitems = (RadioGroup) view.findViewById(R.id.rbReportTime);
        rbitems.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Null when no button is checked, e.g. after the group is cleared; then nothing
                // reloads.
                RadioButton checkedRadioButton = (RadioButton) group.findViewById(checkedId);
                if (checkedRadioButton != null) {
                    switch (checkedId) {
                        case R.id.rbDay:
                            selectedTimeframe=SELECTED_DAY;
                            break;
                        case R.id.rbMonth:
                            selectedTimeframe=SELECTED_MONTH;
                            break;
                        case R.id.rbWeek:
                            selectedTimeframe=SELECTED_WEEK;
                            break;
                    }
                    // A new task each time, since one AsyncTask instance can only be executed
                    // once.
                    new PopulateChartTask().execute("");
                }
            }
        });

        return view;
    }


    private class PopulateChartTask extends AsyncTask<String, Integer, Long> {

        protected Long doInBackground(String... sms) {
            // Returns at once with no work, so the chart is built in onPostExecute on the main
            // thread.
            return 0l;
        }

        protected void onPostExecute(Long result) {
            // The chart is built here, on the main thread that draws it, and not once the
            // fragment has left its activity.
            if (!isAdded()) {
                return;
            }
            loadChart();
            if (hasData) {
                setAxis();
                // Limits the visible window to between 7 and 30 x units whatever the zoom.
                chart.setVisibleXRangeMinimum(7);
                chart.setVisibleXRangeMaximum(30);
                // Scrolls to the last bar, the newest period, since sessions are read in ascending
                // order.
                chart.moveViewToX(dataPoints);
                // Zooms 12 times on the x axis around the last bar; with 90 daily bars this shows
                // roughly seven or eight of them.
                chart.zoom(12, 1, dataPoints, 0);
                chart.invalidate();
            }

            // Runs even without data, so an empty timeframe still replaces the visible chart with
            // its own, left as it was.
            chartDay.setVisibility(selectedTimeframe==SELECTED_DAY?View.VISIBLE:View.GONE);
            chartWeek.setVisibility(selectedTimeframe==SELECTED_WEEK?View.VISIBLE:View.GONE);
            chartMonth.setVisibility(selectedTimeframe==SELECTED_MONTH?View.VISIBLE:View.GONE);


        }

    }

}
