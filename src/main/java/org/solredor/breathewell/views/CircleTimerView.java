/*
 * A custom view that draws a breathing phase as a ring plus a progress arc, computing everything
 * in onDraw from a few fields. Each setter stores its value and calls invalidate, so the next draw
 * reflects the change. The caller keeps the interval and the passed time up to date on each tick.
 * The arc's fraction is the passed time divided by the interval, clamped to 1 and reversed when
 * not in timer mode. Its colour is mColor unless highlight is set.
 */
package org.solredor.breathewell.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import org.solredor.breathewell.R;

/**
 * The breathing phase circle: a faint ring with an arc for the time passed in the current phase.
 * In timer mode (inhale) the arc fills as the phase passes; otherwise (exhale) it empties. With an
 * interval time of 0 (a hold) the whole circle is drawn, in the pause colour once setPauseColor
 * was called. Nothing but the ring is drawn until startIntervalAnimation.
 */
public class CircleTimerView extends View {

    private long mIntervalTime = 0;
    private long mPassedTime = 0;
    private boolean mTimerMode = false;
    private boolean mHighlight = false;
    /**
     * False until startIntervalAnimation is called. Neither reset nor anything else here clears
     * it, so once started the arc keeps being drawn, shown full whenever the interval is 0.
     */
    private boolean mAnimate = false;

    /**
     * The colour of the arc when it is not highlighted; it switches between the phase colour and
     * the pause colour.
     */
    private int mColor;
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();

    public CircleTimerView(Context context) {
        this(context, null);
    }

    public CircleTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setColor(getResources().getColor(R.color.circle_ring));
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mColor = getResources().getColor(R.color.circle_phase);
    }

    /** True while inhaling: the arc fills; false: it empties. */
    public void setTimerMode(boolean timerMode) {
        mTimerMode = timerMode;
        invalidate();
    }

    /** Length of the current phase in ms; 0 for a hold. */
    public void setIntervalTime(long intervalTime) {
        mIntervalTime = intervalTime;
        invalidate();
    }

    /**
     * Time passed in the current phase in ms. With highlight the arc is drawn in the highlight
     * colour (the breathing activity passes true while inhaling).
     */
    public void setPassedTime(long passedTime, boolean highlight) {
        mPassedTime = passedTime;
        mHighlight = highlight;
        invalidate();
    }

    public long getIntervalTime() {
        return mIntervalTime;
    }

    public long getPassedTime() {
        return mPassedTime;
    }

    /** Clears the phase: no interval and no time passed. */
    public void reset() {
        mIntervalTime = 0;
        mPassedTime = 0;
        invalidate();
    }

    public void resetColor() {
        mColor = getResources().getColor(R.color.circle_phase);
        invalidate();
    }

    public void setPauseColor() {
        mColor = getResources().getColor(R.color.circle_pause);
        invalidate();
    }

    /** Starts drawing the phase arc. */
    public void startIntervalAnimation() {
        mAnimate = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is 1/20 of the shorter side, and the radius leaves one full stroke of margin.
        // For a 200 × 300 view: stroke 10, radius 90, centre (100, 150).
        float stroke = Math.min(getWidth(), getHeight()) / 20f;
        float radius = Math.min(getWidth(), getHeight()) / 2f - stroke;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;

        mRingPaint.setStrokeWidth(stroke);
        canvas.drawCircle(cx, cy, radius, mRingPaint);

        if (!mAnimate) {
            return;
        }

        // 1 means a full circle; it stays at 1 when the interval is 0, which also avoids dividing
        // by zero.
        float filled = 1f;
        if (mIntervalTime > 0) {
            // Clamped so a passed time longer than the interval keeps the arc full or empty. For
            // example, 2500 of 5000 ms gives 0.5 in both modes, and 4000 gives 0.8 in timer mode
            // and 0.2 otherwise.
            float passed = Math.min(1f, (float) mPassedTime / mIntervalTime);
            filled = mTimerMode ? passed : 1f - passed;
        }

        mArcPaint.setStrokeWidth(stroke);
        // Highlight wins over mColor, so the pause colour shows only when highlight is false.
        mArcPaint.setColor(mHighlight ? getResources().getColor(R.color.circle_highlight) : mColor);
        mArcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // The arc starts at 12 o'clock (-90 degrees) and sweeps clockwise by 360 times the
        // fraction.
        canvas.drawArc(mArcRect, -90, 360 * filled, false, mArcPaint);
    }
}
