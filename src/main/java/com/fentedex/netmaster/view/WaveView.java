/*
 * Draws count rings, spaced evenly in time, that grow from innerRadius toward the edge and fade
 * out. startWave replaces any running animator with an endless linear 0→1 loop whose updates store
 * phase and invalidate. onDraw offsets each ring's progress from that phase. stopWave and
 * detaching drop the animator, and onDraw draws nothing without one, so stopping clears the view.
 */
package com.fentedex.netmaster.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/** Concentric circles that keep expanding from the inner radius to the edge, fading as they go. */
public class WaveView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float innerRadius, phase;
    private int count, color;
    private ValueAnimator animator;

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    /** Where the waves start, in dp from the centre. */
    public void setInnerRadius(int dp) {
        innerRadius = dp * getResources().getDisplayMetrics().density;
        invalidate();
    }

    /** Starts (or restarts) count waves of the colour, each crossing in durationMs, until stopWave(). */
    public void startWave(int durationMs, int count, int color, int strokeDp) {
        // Stopping first keeps two animators from both driving phase.
        stopWave();
        // At least one wave, since onDraw divides by count.
        this.count = Math.max(1, count);
        this.color = color;
        paint.setStrokeWidth(strokeDp * getResources().getDisplayMetrics().density);
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMs);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopWave() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopWave();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (animator == null)
            return;
        // One stroke width of margin keeps the largest ring from being clipped.
        float outer = Math.min(getWidth(), getHeight()) / 2f - paint.getStrokeWidth();
        for (int i = 0; i < count; i++) {
            // Each ring is offset by i/count and wrapped into 0–1. Example: count 3 at phase 0.5
            // gives 0.5, 0.833 and 0.167. The ring at 0.833 sits 83% of the way out with 17% of
            // the colour's alpha.
            float f = (phase + (float) i / count) % 1f;
            paint.setColor(color);
            // Set after setColor, which would otherwise replace it with the colour's own alpha.
            paint.setAlpha((int) (Color.alpha(color) * (1 - f)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, innerRadius + (outer - innerRadius) * f, paint);
        }
    }
}
