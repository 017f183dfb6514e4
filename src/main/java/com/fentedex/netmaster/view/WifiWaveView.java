/*
 * Draws a faint filled circle of a set radius and, during duang, one white ring travelling outward
 * from it. duang runs an 800 ms decelerating 0→1 animation whose updates store the progress in
 * ripple. Outside the animation ripple is −1, which onDraw treats as no ring and no swelling.
 */
package com.fentedex.netmaster.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/** A white circle; duang() sends one ring out from it to the edge while the circle bounces. */
public class WifiWaveView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts at −1, so nothing but the circle shows before the first duang.
     */
    private float radius, ripple = -1;
    private ValueAnimator animator;

    public WifiWaveView(Context context) {
        this(context, null);
    }

    public WifiWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 64 * getResources().getDisplayMetrics().density;
    }

    public void setCircleRadius(int dp) {
        radius = dp * getResources().getDisplayMetrics().density;
        invalidate();
    }

    /** Plays the ripple once (800 ms). */
    public void duang() {
        if (animator != null)
            animator.cancel();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(800);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // On the last frame the fraction reaches 1 and ripple returns to −1, so the ring
                // vanishes instead of staying at the edge with zero alpha.
                ripple = animation.getAnimatedFraction() < 1 ? (Float) animation.getAnimatedValue() : -1;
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
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The ring travels to the nearer edge of the view, or stays at radius when the circle is
        // larger. Example: a 200×300 view with radius 64 gives edge 100; at ripple 0.5 the ring
        // has radius 82 and alpha 100.
        float edge = Math.max(radius, Math.min(cx, cy));
        if (ripple >= 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
            paint.setColor(0xFFFFFFFF);
            paint.setAlpha((int) (200 * (1 - ripple)));
            canvas.drawCircle(cx, cy, radius + (edge - radius) * ripple, paint);
        }
        // The circle swells by up to 10% and back during the ripple.
        float scale = ripple >= 0 ? 1 + 0.1f * (float) Math.sin(Math.PI * ripple) : 1;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x40FFFFFF);
        canvas.drawCircle(cx, cy, radius * scale, paint);
    }
}
