/*
 * Draws a fixed ring with a bright arc and spins the whole view through its rotation property
 * instead of redrawing. duang makes the view visible and starts an endless, linear turn of one
 * second per revolution. stop cancels that and resets the angle. Detaching calls stop, so the
 * animator does not keep running for a view that is gone.
 */
package com.fentedex.netmaster.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/** A spinning ring: a faint circle with a bright quarter arc, turned while duang() runs. */
public class SpeedBoostCleanRote extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private ObjectAnimator animator;

    public SpeedBoostCleanRote(Context context) {
        this(context, null);
    }

    public SpeedBoostCleanRote(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Shows the ring and starts it spinning until stop(). */
    public void duang() {
        setVisibility(VISIBLE);
        // A second call while spinning only keeps the view visible, so the turn does not jump back
        // to 0.
        if (animator != null && animator.isRunning())
            return;
        animator = ObjectAnimator.ofFloat(this, View.ROTATION, 0f, 360f);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }

    public void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // Leaves the ring upright but still visible; stop does not hide it.
        setRotation(0);
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is 5% of the shorter side, and the radius is pulled in by one stroke so the
        // line stays inside the bounds. A 100 px square gives stroke 5 and radius 45.
        float stroke = Math.min(getWidth(), getHeight()) * 0.05f;
        float r = Math.min(getWidth(), getHeight()) / 2f - stroke;
        oval.set(getWidth() / 2f - r, getHeight() / 2f - r, getWidth() / 2f + r, getHeight() / 2f + r);
        paint.setStrokeWidth(stroke);
        paint.setColor(0x33FFFFFF);
        canvas.drawOval(oval, paint);
        paint.setColor(0xFFFFFFFF);
        // Angles run clockwise from 3 o'clock, so a start of −90 with a 90 sweep covers 12 to 3
        // o'clock.
        canvas.drawArc(oval, -90, 90, false, paint);
    }
}
