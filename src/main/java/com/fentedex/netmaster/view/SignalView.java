/*
 * Draws a row of bars of rising height inside the padding, each coloured by comparing its index
 * with state. Every setter stores its value and invalidates to redraw. WifiView reuses these
 * protected fields.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** A signal indicator: NUMBER bars growing left to right, the first `state` in the fill colour. */
public class SignalView extends View {
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected int fillColor = 0xFFFFFFFF;
    protected int backColor = 0x55FFFFFF;
    protected int number = 4;
    protected int state;

    public SignalView(Context context) {
        this(context, null);
    }

    public SignalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFillColor(int color) {
        fillColor = color;
        invalidate();
    }

    public void setBackColor(int color) {
        backColor = color;
        invalidate();
    }

    /** The number of bars. */
    public void setNUMBER(int number) {
        // At least one bar, so onDraw never divides by zero.
        this.number = Math.max(1, number);
        invalidate();
    }

    /** The number of filled bars. */
    public void setState(int state) {
        // Not clamped: 0 or less leaves every bar in the back colour, and number or more fills
        // them all.
        this.state = state;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft(), top = getPaddingTop();
        float width = getWidth() - left - getPaddingRight(), height = getHeight() - top - getPaddingBottom();
        // Each bar gets an equal slot and fills 70% of it, centred. Example: width 40 with 4 bars
        // gives step 10, bar 7 and 1.5 of gap each side. Bar i starts (number−1−i)/number of the
        // way down, so the heights are 1/4, 2/4, 3/4 and 4/4.
        float step = width / number, bar = step * 0.7f;
        for (int i = 0; i < number; i++) {
            paint.setColor(i < state ? fillColor : backColor);
            float x = left + step * i + (step - bar) / 2;
            canvas.drawRect(x, top + height * (number - 1 - i) / number, x + bar, top + height, paint);
        }
    }
}
