/*
 * Converts dp offsets to px for RedTipTextView's dot, then shows or hides it.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.util.AttributeSet;

/** A TextView (an icon glyph) that can show a small red dot near its top right corner. */
public class RedTipFontIconView extends RedTipTextView {

    public RedTipFontIconView(Context context) {
        this(context, null);
    }

    public RedTipFontIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShowRedTip(boolean show, boolean invalidate) {
        // Zero offsets keep the dot at the corner.
        setShowRedTip(show, invalidate, 0, 0);
    }

    /** Shows or hides the dot, moved offsetXdp left and offsetYdp down from the corner. */
    public void setShowRedTip(boolean show, boolean invalidate, int offsetXdp, int offsetYdp) {
        float density = getResources().getDisplayMetrics().density;
        // Example: 4 dp at density 2 gives an 8 px shift; setShowRedTip(show) then redraws.
        offsetX = offsetXdp * density;
        offsetY = offsetYdp * density;
        setShowRedTip(show);
    }
}
