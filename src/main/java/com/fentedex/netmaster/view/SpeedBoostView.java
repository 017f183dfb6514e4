/*
 * Shows a value as an arc on a gauge track. setDegrees sets the target sweep and shows it at once.
 * initAnimation replays that sweep from 0 with a ValueAnimator whose updates write shownSweep and
 * invalidate. onDraw reads only shownSweep, so sweep is the target and shownSweep is what is on
 * screen.
 */
package com.fentedex.netmaster.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A gauge: a 270-degree track from 135 degrees with a coloured arc over `sweep` degrees from the
 * same start. The offset (the rest of the 216-degree scale) is not drawn.
 */
public class SpeedBoostView extends View {
    /**
     * Degrees clockwise from 3 o'clock: 135 is lower left, and a 270 track ends at 45 (lower
     * right), leaving the gap at the bottom.
     */
    private static final float START = 135, TRACK = 270;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float sweep, shownSweep;
    private ValueAnimator animator;

    public SpeedBoostView(Context context) {
        this(context, null);
    }

    public SpeedBoostView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setDegrees(float offset, float sweep) {
        this.sweep = sweep;
        shownSweep = sweep;
        invalidate();
    }

    /** Animates the coloured arc from 0 to its sweep over one second. */
    public void initAnimation() {
        // Cancelling first stops an older animation from writing shownSweep after the new one
        // starts.
        if (animator != null)
            animator.cancel();
        // Reads sweep as it is now, so setDegrees must come first or the arc animates to the
        // previous value.
        animator = ValueAnimator.ofFloat(0f, sweep);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                shownSweep = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null)
            animator.end();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) * 0.06f;
        float r = Math.min(getWidth(), getHeight()) / 2f - stroke;
        oval.set(getWidth() / 2f - r, getHeight() / 2f - r, getWidth() / 2f + r, getHeight() / 2f + r);
        paint.setStrokeWidth(stroke);
        paint.setColor(0x40FFFFFF);
        canvas.drawArc(oval, START, TRACK, false, paint);
        if (shownSweep > 0) {
            paint.setColor(0xFF76E06B);
            // Capped at the track length, so a sweep over 270 still stops at the track's end.
            canvas.drawArc(oval, START, Math.min(shownSweep, TRACK), false, paint);
        }
    }
}
