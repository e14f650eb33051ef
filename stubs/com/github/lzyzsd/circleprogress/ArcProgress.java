// Stand-in for circleprogress' ArcProgress (the served 1.1.0 lacks setCenterText and
// setProgress(float)): an open arc filled by progress out of 100, with a text in its centre.
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Custom attributes in attrs are never read here, unlike the library's ArcProgress, which takes
 * its colours, max and texts from them; the maximum is fixed at 100 and cannot be changed.
 */
public class ArcProgress extends View {
    private static final float MAX = 100f;
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress;
    private String centerText = "";

    public ArcProgress(Context context) {
        super(context);
    }

    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    public void setCenterText(String text) {
        centerText = text;
        invalidate();
    }

    public String getCenterText() {
        return centerText;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float stroke = 8 * density;
        float size = Math.min(getWidth(), getHeight()) - stroke;
        if (size <= 0) return;
        RectF oval = new RectF((getWidth() - size) / 2, (getHeight() - size) / 2,
                (getWidth() + size) / 2, (getHeight() + size) / 2);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE, false, paint);
        paint.setColor(Color.rgb(33, 150, 243));
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE * Math.min(progress, MAX) / MAX, false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(size / 3);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(centerText, oval.centerX(), oval.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
    }
}
