/*
 * Reuses SignalView's colours, number and state but draws a fan: a filled wedge and then rings,
 * centred on the bottom middle of the content area.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * A Wi-Fi indicator: a 90-degree fan of NUMBER parts from the bottom centre (a wedge, then arcs),
 * the innermost `state` in the fill colour. Same setters as SignalView.
 */
public class WifiView extends SignalView {
    private final RectF oval = new RectF();

    public WifiView(Context context) {
        this(context, null);
    }

    public WifiView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + width / 2, cy = getPaddingTop() + height;
        // A 90-degree fan is about 1.41 radii wide, so the radius must fit both the height and
        // width/1.42. Example: 100×60 gives min(60, 70.4) = 60, and 4 parts give a step of 15.
        float radius = Math.min(height, width / 1.42f), step = radius / number;
        for (int i = 0; i < number; i++) {
            paint.setColor(i < state ? fillColor : backColor);
            float r;
            if (i == 0) {
                paint.setStyle(Paint.Style.FILL);
                r = step;
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(step * 0.55f);
                // Each ring's stroke is 55% of a step. Pulling r in by half that stroke
                // (0.275·step) puts the ring's outer edge exactly at step·(i+1).
                r = step * (i + 1) - step * 0.275f;
            }
            oval.set(cx - r, cy - r, cx + r, cy + r);
            // 225 to 315 degrees is the upward quarter; only the wedge uses the centre, so it
            // closes to a point.
            canvas.drawArc(oval, 225, 90, i == 0, paint);
        }
        // Leaves the shared paint back in FILL after the strokes.
        paint.setStyle(Paint.Style.FILL);
    }
}
