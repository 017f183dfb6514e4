/*
 * Dims the whole layout while a finger is down and restores full opacity on release or cancel.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/** A LinearLayout shown at 60% alpha while touched; onUp() ends that pressed look. */
public class TouchLinearLayout extends LinearLayout {

    public TouchLinearLayout(Context context) {
        super(context);
    }

    public TouchLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // Done in dispatchTouchEvent, before the event goes on to children, so the dimming happens
        // even when a child consumes the touch.
        if (action == MotionEvent.ACTION_DOWN)
            setAlpha(0.6f);
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            onUp();
        return super.dispatchTouchEvent(ev);
    }

    public void onUp() {
        // Public, so full opacity can also be restored directly.
        setAlpha(1f);
    }
}
