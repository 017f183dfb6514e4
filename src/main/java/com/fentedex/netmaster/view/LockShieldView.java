/*
 * Draws a shield and a check mark scaled to the view and, while animated, a fading ring that grows
 * out from the shield's edge. computeShape builds both paths whenever the size changes.
 * startAnimator drives pulse from 0 to 1 every 1.5 s without end and redraws each frame.
 * stopAnimator, also run on detach, sets pulse back to 0, which hides the ring.
 */
package com.fentedex.netmaster.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/** A white shield with a check mark; while animated a ring pulses out from behind it. */
public class LockShieldView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path shield = new Path();
    private final Path check = new Path();
    /**
     * pulse is the animation fraction from 0 to 1; size is the shape's side and stays 0 until a
     * size is known; cx and cy are the view's centre.
     */
    private float cx, cy, size, pulse;
    private ValueAnimator animator;

    public LockShieldView(Context context) {
        this(context, null);
    }

    public LockShieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAnimator() {
        // Cancels any running animator first so that two never drive pulse at once.
        stopAnimator();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1500);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                pulse = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopAnimator() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        pulse = 0;
        invalidate();
    }

    /** Recomputes the shape from the current size. */
    public void resetMeasure() {
        computeShape(getWidth(), getHeight());
        requestLayout();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        computeShape(w, h);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Without this, the endless animator would keep running and redrawing after the view
        // leaves the window.
        stopAnimator();
        super.onDetachedFromWindow();
    }

    private void computeShape(int w, int h) {
        cx = w / 2f;
        cy = h / 2f;
        // Example: a 200 × 300 view gives size 120 and centre (100, 150). The shield runs from its
        // tip (100, 90) down the right side to (160, 150) and curves to its point (100, 210). The
        // check goes through (76, 150), (94, 168) and (126.4, 135.6).
        size = Math.min(w, h) * 0.6f;
        float s = size, left = cx - s / 2, right = cx + s / 2, top = cy - s / 2;
        shield.reset();
        shield.moveTo(cx, top);
        shield.lineTo(right, top + s * 0.15f);
        shield.lineTo(right, top + s * 0.5f);
        shield.quadTo(right, top + s * 0.85f, cx, top + s);
        shield.quadTo(left, top + s * 0.85f, left, top + s * 0.5f);
        shield.lineTo(left, top + s * 0.15f);
        shield.close();
        check.reset();
        check.moveTo(cx - s * 0.2f, cy);
        check.lineTo(cx - s * 0.05f, cy + s * 0.15f);
        check.lineTo(cx + s * 0.22f, cy - s * 0.12f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before a size is known, for example when resetMeasure runs ahead of layout, there is
        // nothing to draw.
        if (size <= 0)
            return;
        if (pulse > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(size * 0.03f);
            paint.setColor(0xFFFFFFFF);
            // setColor also sets alpha, so the fade has to come after it: pulse 0.5 gives alpha 80
            // and a radius of 0.675 × size.
            paint.setAlpha((int) (160 * (1 - pulse)));
            canvas.drawCircle(cx, cy, size * (0.5f + 0.35f * pulse), paint);
        }
        // The ring is drawn first so the shield covers its inner part, and setColor restores full
        // opacity for the shield.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        canvas.drawPath(shield, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size * 0.07f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFF2196F3);
        canvas.drawPath(check, paint);
    }
}
