/*
 * Draws a bar chart of survey scores from about the past year and a week, with one bar for each
 * ReportSession that has sessions and a dashed line at the first survey's total. Each time the
 * fragment starts, onStart hides the chart and runs PopulateChartTask. Its background step does no
 * work, and its onPostExecute calls loadChart on the UI thread. loadChart reads the surveys, fills
 * in the chart's data, axes and legend, and sets hasData. Only when hasData is set does
 * onPostExecute narrow the visible range and zoom around x = 52 before the chart is shown again.
 * The chart view comes from onCreateView, which must have run before onStart.
 */
package org.solredor.breathewell.fragment;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.CombinedChart;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.solredor.breathewell.ChartHelper;
import org.solredor.breathewell.R;
import org.solredor.breathewell.lib.database.SurveyDatabaseHelper;
import org.solredor.breathewell.lib.model.Survey;
import org.solredor.breathewell.model.ReportSession;
import org.solredor.breathewell.ui.SurveyAxisValueFormatter;

public class ReportSurveyFragment extends Fragment {

    /**
     * Assigned in onCreateView and used by onStart and loadChart, so it is null until the layout
     * has been inflated.
     */
    CombinedChart chart;
    int maxSession = 0;
    /**
     * X value that onPostExecute scrolls to and zooms around; it is fixed and does not depend on
     * how many bars loadChart adds.
     */
    int dataPoints = 52;

    /**
     * Reset on every onStart and set by loadChart only when at least one period has sessions > 0,
     * so the zoom step is skipped for a chart without bars.
     */
    boolean hasData = false;

    SimpleDateFormat dayNumFormat = new SimpleDateFormat("d");
    SimpleDateFormat dayFormat = new SimpleDateFormat("E");
    SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");

    @Override
    public void onStart()
    {
        super.onStart();

        hasData = false;
        // Hiding the chart first keeps the previous data out of view until the task has rebuilt
        // it; onPostExecute shows it again whether or not data was found.
        chart.setVisibility(View.GONE);

        PopulateChartTask task = new PopulateChartTask();
        task.execute("");
    }

    private class PopulateChartTask extends AsyncTask<String, Integer, Long> {

        protected Long doInBackground(String... session) {

            // The chart is built in onPostExecute, on the UI thread that draws it.
            return 0L;
        }

        protected void onPostExecute(Long result) {

            // Nothing is built once the fragment has left its activity.
            if (!isAdded()) {
                return;
            }
            loadChart(-89);

            if(hasData) {
                // Bars sit one x unit apart, so between 4 and 12 bars are visible at a time.
                chart.setVisibleXRangeMinimum(4);
                chart.setVisibleXRangeMaximum(12);

                chart.moveViewToX(dataPoints);
                // Scales x by 12 around x = 52 and leaves y unscaled; invalidate then redraws with
                // the new viewport.
                chart.zoom(12, 1, dataPoints, 1);

                chart.invalidate();
            }

            chart.setVisibility(View.VISIBLE);
        }
    }

    private void loadChart(int numDays)
    {
        SurveyDatabaseHelper db = new SurveyDatabaseHelper(getContext());

        Calendar start = Calendar.getInstance();
        // The query window starts at now minus 12 months, then minus 7 more days.
        start.add(Calendar.MONTH, -12);    // 1 year
        start.add(Calendar.DATE, -7);  // 1 week
        // This is the earliest survey overall and may lie before the window; its total becomes the
        // dashed reference line.
        Survey first = db.getFirstSurvey();
        List<Survey> results =  db.getSurveysAfterDate(start, "ASC");

        // With no surveys in the window nothing below runs, so the chart keeps whatever data and
        // settings it already had.
        if (results.size () > 0) {

            List<ReportSession> reportSurveyData = ChartHelper.getSurveyData(results, -357);

            List<BarEntry> total = new ArrayList<BarEntry>();

            Calendar yesterday = Calendar.getInstance();

            int i = 0;
            int max = 100;
            int min = 0;

            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd");
            String[] labels = new String[reportSurveyData.size()+ 1];

            List<String> labelData = new ArrayList<>();
            // Index 0 is blank so that label index i lines up with bar x = i, since i counts from
            // 1.
            labelData.add("");  // offset so we can pad before the first bar

            for (ReportSession day : reportSurveyData) {
                // i is the 1-based x position of this period. It advances even for periods without
                // sessions, so those periods keep their label and show as a gap.
                i++;
                Calendar dayDate = day.day;
                if(day.sessions > 0) {
                    hasData = true;

                    int avg = 0;

                    if(day.sessions == 0)
                    {
                        avg = 0;
                    }
                    else {
                        // Integer division truncates: a score of 70 over 3 sessions gives a bar of
                        // 23.
                        avg = day.score / day.sessions;
                    }

                    total.add(new BarEntry(i, avg));
                    if (avg < max) max = avg;
                    min = avg > min ? avg : min;
                }

                labelData.add(dateFormat.format(dayDate.getTime()));
            }

            // Trailing blank label for the padding slot after the last bar.
            labelData.add("");

            BarDataSet scoreSet = new BarDataSet(total, "Current");

            scoreSet.setColors(new int[] {Color.rgb(117, 65, 143)});

            BarData data = new BarData(scoreSet);
            data.setValueFormatter(new LargeValueFormatter());
            data.setDrawValues(false);
            // Each bar takes 0.8 of the one-unit spacing, leaving a 0.2 gap between neighbouring
            // bars.
            data.setBarWidth(0.8f);
            data.setValueTextSize(14);

            SurveyAxisValueFormatter formatter = new SurveyAxisValueFormatter(chart, results);

            XAxis xAxis = chart.getXAxis();
            xAxis.setEnabled(true);
            xAxis.setDrawLabels(true);
            xAxis.setDrawGridLines(false);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            // Half a unit of padding on each side keeps the bars at x = 1 and x = i from being
            // clipped; with 10 periods the axis runs from 0.5 to 10.5.
            xAxis.setAxisMinimum(0.5f);
            xAxis.setAxisMaximum(i + 0.5f);
            xAxis.setTextSize(15);
            xAxis.setGranularity(1f);

            // IndexAxisValueFormatter maps x value n to labelData[n], which is why the leading
            // blank entry is needed.
            xAxis.setValueFormatter(new IndexAxisValueFormatter(labelData.toArray(new String[0])));
            Legend l = chart.getLegend();
            l.setDrawInside(false);
            l.setForm(Legend.LegendForm.SQUARE);
            l.setTextSize(15);
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
            l.setFormSize(20);

            chart.setDrawGridBackground(false);

            CombinedData lineData = new CombinedData();

            ArrayList<LegendEntry> entries = new ArrayList<>();

            // A custom legend replaces the one built from the data sets, so the user sees these
            // names instead of the set label "Current".
            entries.add(new LegendEntry("Total Score", Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, Color.rgb(117, 65, 143)));

            lineData.setData(data);

            // Without any stored survey there is no baseline, so only the bar legend entry is
            // shown.
            if(first != null) {
                // Horizontal line at the first survey's total on the left axis scale, drawn 10 on
                // and 10 off.
                LimitLine firstEntryLine = new LimitLine((float) first.total);
                firstEntryLine.setLineWidth(3);
                firstEntryLine.enableDashedLine(10f, 10f, 0f);
                firstEntryLine.setLineColor(Color.rgb(160, 160, 160));

                entries.add(new LegendEntry("Initial Score", Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, Color.rgb(160, 160, 160)));

                YAxis yAxis = chart.getAxisLeft();
                yAxis.addLimitLine(firstEntryLine);
            }

            l.setCustom(entries);

            chart.setData(lineData);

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

            leftAxis.setDrawGridLines(false);
            rightAxis.setDrawGridLines(false);

            // Both axes share a fixed range of 10 to 56, so the scale does not change with the
            // data and the two sets of labels match.
            leftAxis.setAxisMinimum(10);
            leftAxis.setAxisMaximum(56);

            rightAxis.setAxisMinimum(10);
            rightAxis.setAxisMaximum(56);

            chart.getDescription().setEnabled(false);
            chart.setExtraBottomOffset(20);
            chart.setDrawGridBackground(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_report_survey, container, false);

        // Stored for onStart and loadChart; the layout must contain a CombinedChart with this id.
        chart = (CombinedChart) v.findViewById(R.id.chart);

        return v;

    }
}
