/*
 * Passes every size change to one optional listener as float width and height in px.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** A LinearLayout that reports its size changes. */
public class SizeChangeLinearLayout extends LinearLayout {

    public interface SizeChangeListener {
        void onSizeChange(float width, float height);
    }

    private SizeChangeListener listener;

    public SizeChangeLinearLayout(Context context) {
        super(context);
    }

    public SizeChangeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnsizeChangeListener(SizeChangeListener l) {
        listener = l;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Called after the super call, so the listener sees the new size; with no listener it does
        // nothing.
        if (listener != null)
            listener.onSizeChange(w, h);
    }
}
