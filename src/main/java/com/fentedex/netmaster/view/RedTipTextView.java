/*
 * Draws the TextView normally, then, when enabled, a filled circle in its top right corner,
 * shifted by offsetX and offsetY.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/** A TextView that can show a small red dot at its top right corner. */
public class RedTipTextView extends TextView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean showTip;
    /** How far the dot sits left of and below the corner, in px. */
    float offsetX, offsetY;

    public RedTipTextView(Context context) {
        this(context, null);
    }

    public RedTipTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFFF3B30);
    }

    public void setShowRedTip(boolean show) {
        showTip = show;
        // invalidate makes onDraw run again, so the dot appears or disappears at once.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showTip) {
            float r = 4 * getResources().getDisplayMetrics().density;
            // Adding the scroll offsets keeps the dot in place when the text scrolls, and the r
            // terms keep the 4 dp circle inside the corner. Example: r 8 px on a 100 px wide view
            // centres it at x 92, y 8.
            canvas.drawCircle(getScrollX() + getWidth() - offsetX - r, getScrollY() + offsetY + r, r, paint);
        }
    }
}
