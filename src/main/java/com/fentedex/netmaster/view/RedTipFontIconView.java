package com.fentedex.netmaster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/** A TextView (an icon glyph) that can show a small red dot at its top right corner. */
public class RedTipFontIconView extends TextView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean showTip;
    private float offsetX, offsetY;

    public RedTipFontIconView(Context context) {
        this(context, null);
    }

    public RedTipFontIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFFF3B30);
    }

    public void setShowRedTip(boolean show, boolean invalidate) {
        setShowRedTip(show, invalidate, 0, 0);
    }

    /** Shows or hides the dot, moved offsetXdp left and offsetYdp down from the corner. */
    public void setShowRedTip(boolean show, boolean invalidate, int offsetXdp, int offsetYdp) {
        float density = getResources().getDisplayMetrics().density;
        showTip = show;
        offsetX = offsetXdp * density;
        offsetY = offsetYdp * density;
        if (invalidate)
            invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showTip) {
            float r = 4 * getResources().getDisplayMetrics().density;
            canvas.drawCircle(getScrollX() + getWidth() - offsetX - r, getScrollY() + offsetY + r, r, paint);
        }
    }
}
