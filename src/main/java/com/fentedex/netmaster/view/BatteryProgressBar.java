/*
 * Draws progress as a rounded track with a filled part. ProgressBar still keeps the progress and
 * max values, but onDraw paints everything itself and never calls super.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** A horizontal progress bar (max 100) drawn as a plain rounded bar: grey track, green fill. */
public class BatteryProgressBar extends ProgressBar {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public BatteryProgressBar(Context context) {
        this(context, null);
    }

    public BatteryProgressBar(Context context, AttributeSet attrs) {
        // Passes the horizontal style so the bar is measured as a horizontal bar.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(false);
        setMax(100);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        float left = getPaddingLeft(), top = getPaddingTop();
        float right = getWidth() - getPaddingRight(), bottom = getHeight() - getPaddingBottom();
        // The radius is half the inner height, which rounds both ends into semicircles.
        float r = (bottom - top) / 2;
        paint.setColor(0xFFE0E0E0);
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, r, r, paint);
        if (getMax() > 0 && getProgress() > 0) {
            paint.setColor(0xFF4CAF50);
            // Progress is clamped to max: with 200 px inside the padding and progress 30, the fill
            // is 60 px wide.
            rect.right = left + (right - left) * Math.min(getProgress(), getMax()) / getMax();
            canvas.drawRoundRect(rect, r, r, paint);
        }
    }
}
