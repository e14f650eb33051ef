// Stand-in for MPAndroidChart's BarLineChartBase (not served): the view shared by BarChart and
// CombinedChart. It keeps the data, axes, legend and description it is given and draws the bars as
// plain rectangles (one colour per data set) and the left axis' limit lines as lines, over the
// visible x range set by setVisibleXRange*/moveViewToX/zoom. Touch is not handled.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * Draws only the bars, the grid background, the left axis' limit lines and the border. Axis
 * labels, grid lines, the legend and the description are stored but never drawn, unlike the
 * library, which draws them all.
 */
public abstract class BarLineChartBase<T> extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    /**
     * Never read when drawing: scaling and limit lines here use only the left axis, unlike the
     * library, which also draws the right axis.
     */
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private T data;
    private boolean drawGridBackground = true;
    private boolean drawBorders;
    private float extraBottomOffset;
    private float visibleXMin = 0f, visibleXMax = Float.MAX_VALUE, scaleX = 1f, lowX = Float.NaN;
    private float phaseY = 1f;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The bar data drawn by this chart, or null. */
    public abstract BarData getBarData();

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public T getData() {
        return data;
    }

    public void notifyDataSetChanged() {
        if (getBarData() != null) getBarData().notifyDataChanged();
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
    }

    /** Extra room below the bars, in dp. */
    public void setExtraBottomOffset(float offset) {
        extraBottomOffset = offset;
    }

    /**
     * Ignored in this stub, unlike the library, where this switches all touch gestures on or off.
     */
    public void setTouchEnabled(boolean enabled) {
    }

    /**
     * Ignored in this stub, unlike the library, where it lets a pinch scale both axes together.
     */
    public void setPinchZoom(boolean enabled) {
    }

    public void setVisibleXRangeMinimum(float range) {
        visibleXMin = range;
    }

    public void setVisibleXRangeMaximum(float range) {
        visibleXMax = range;
    }

    /** Puts x at the left edge of the view (as far as the data allows). */
    public void moveViewToX(float x) {
        lowX = x;
        invalidate();
    }

    /** Zooms in scaleX times horizontally; this stand-in has no vertical zoom. */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        // Only scaleX is used, and the factors multiply. scaleY and the point (x, y) are ignored,
        // unlike the library, which zooms both axes around that point.
        this.scaleX *= scaleX;
        invalidate();
    }

    /** Grows the bars from the bottom over the given time. */
    public void animateY(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(a -> {
            phaseY = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        BarData bars = getBarData();
        if (bars == null) return;
        float density = getResources().getDisplayMetrics().density;
        RectF area = new RectF(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom() - extraBottomOffset * density);
        if (area.width() <= 0 || area.height() <= 0) return;

        // x range: the axis' fixed range, else the bars; then the visible part of it.
        float half = bars.getBarWidth() / 2;
        float xMin = Float.isNaN(xAxis.getAxisMinimum()) ? bars.getXMin() - half : xAxis.getAxisMinimum();
        float xMax = Float.isNaN(xAxis.getAxisMaximum()) ? bars.getXMax() + half : xAxis.getAxisMaximum();
        float range = Math.min(Math.max((xMax - xMin) / scaleX, visibleXMin), visibleXMax);
        range = Math.min(range, xMax - xMin);
        float left = Float.isNaN(lowX) ? xMin : Math.max(xMin, Math.min(lowX, xMax - range));
        // y range: the left axis' fixed range, else from 0 to the highest bar plus spaceTop.
        float yMin = Float.isNaN(axisLeft.getAxisMinimum()) ? Math.min(0f, bars.getYMin()) : axisLeft.getAxisMinimum();
        float yMax = Float.isNaN(axisLeft.getAxisMaximum())
                ? bars.getYMax() * (1 + axisLeft.getSpaceTop() / 100) : axisLeft.getAxisMaximum();
        if (!(range > 0) || !(yMax > yMin)) return;
        float sx = area.width() / range, sy = area.height() / (yMax - yMin);

        canvas.save();
        canvas.clipRect(area);
        paint.setPathEffect(null);
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(area, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (IBarDataSet set : bars.getDataSets()) {
            paint.setColor(set.getColor());
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float l = area.left + (e.getX() - half - left) * sx;
                float top = area.bottom - (e.getY() * phaseY - yMin) * sy;
                float bottom = area.bottom - (0 - yMin) * sy;
                canvas.drawRect(l, Math.min(top, bottom), l + bars.getBarWidth() * sx, Math.max(top, bottom), paint);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        for (LimitLine line : axisLeft.getLimitLines()) {
            paint.setColor(line.getLineColor());
            paint.setStrokeWidth(line.getLineWidth() * density);
            paint.setPathEffect(line.getDashPathEffect());
            float y = area.bottom - (line.getLimit() - yMin) * sy;
            canvas.drawLine(area.left, y, area.right, y, paint);
        }
        canvas.restore();
        if (drawBorders) {
            paint.setPathEffect(null);
            paint.setStrokeWidth(density);
            paint.setColor(Color.BLACK);
            canvas.drawRect(area, paint);
        }
    }
}
