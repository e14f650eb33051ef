/*
 * An Animation that changes no transformation; on each frame it interpolates a float between from
 * and to and sets it as a ProgressBar's progress.
 */
package org.solredor.breathewell.ui;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

/**
 * Moves a ProgressBar's progress from one value to another over the animation's duration.
 */
public class ProgressBarAnimation extends Animation {
    private ProgressBar progressBar;
    private float from;
    private float to;

    public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
        super();
        this.progressBar = progressBar;
        this.from = from;
        this.to = to;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The superclass call leaves t unchanged; only the bar's progress moves.
        super.applyTransformation(interpolatedTime, t);
        // The progress is an int, so fractions are truncated.
        float value = from + (to - from) * interpolatedTime;
        // For example, from 20 to 80 at interpolatedTime 0.5 gives 50. An interpolator that
        // overshoots can carry the value past to.
        progressBar.setProgress((int) value);
    }
}
