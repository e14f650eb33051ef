/*
 * Turns x positions on the survey chart into the start date of each week, and rebuilds the weekly
 * buckets on every call. The number of weeks comes from the chart's current axis maximum, so the
 * labels follow whatever range the chart holds when it asks for a label.
 */
package org.solredor.breathewell.ui;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.SimpleDateFormat;
import java.util.List;

import org.solredor.breathewell.ChartHelper;
import org.solredor.breathewell.lib.model.Survey;
import org.solredor.breathewell.model.ReportSession;

/**
 * Labels the survey chart's x axis. The chart has one bar slot per week from
 * ChartHelper.getSurveyData, at x = 1..n, and its x axis runs from 0.5 to n + 0.5; x = i shows the
 * first day of week i as "MM/dd", and anything outside 1..n shows "".
 */
public class SurveyAxisValueFormatter implements IAxisValueFormatter {
    /**
     * The axis is read through this chart on every call, so it must be set up before labels are
     * drawn.
     */
    private CombinedChart chart;
    private List<Survey> surveys;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd");

    public SurveyAxisValueFormatter(CombinedChart chart, List<Survey> surveys) {
        this.chart = chart;
        this.surveys = surveys;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        // The number of weeks is read from the axis maximum, which the chart sets to n + 0.5.
        int weeks = Math.round(chart.getXAxis().getAxisMaximum() - 0.5f);
        // With 4 weeks the offset passed is -21; with 1 week it is 0.
        List<ReportSession> weekData = ChartHelper.getSurveyData(surveys, -7 * (weeks - 1));
        // x = 1 gives index 0. The axis edge 0.5 rounds to 1, so it also shows the first week. n +
        // 0.5 rounds to n + 1, which is past the end, so it shows an empty string.
        int index = Math.round(value) - 1;
        if (index < 0 || index >= weekData.size()) {
            return "";
        }
        return dateFormat.format(weekData.get(index).day.getTime());
    }
}
