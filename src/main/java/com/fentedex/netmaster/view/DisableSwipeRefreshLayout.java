/*
 * A SwipeRefreshLayout that can be switched off and that takes colour values for its spinner.
 * setRefreshAble only toggles the enabled state, which both the base class and onTouchEvent read.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * A SwipeRefreshLayout whose pull to refresh can be switched off. Off is its disabled state: the base
 * class then stops intercepting, and onTouchEvent, which does not check it, is refused here.
 */
public class DisableSwipeRefreshLayout extends SwipeRefreshLayout {

    public DisableSwipeRefreshLayout(Context context) {
        super(context);
    }

    public DisableSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRefreshAble(boolean able) {
        setEnabled(able);
    }

    /**
     * Sets the progress colours as colour values (the first is reused to fill four). The support
     * library in use only has setColorScheme(resource ids), so this sets its bar's colours directly.
     */
    public void setColorSchemeColors(int... colors) {
        try {
            // Reaches the private mProgressBar and its four-colour setColorScheme by reflection.
            Field field = SwipeRefreshLayout.class.getDeclaredField("mProgressBar");
            field.setAccessible(true);
            Object bar = field.get(this);
            Method m = bar.getClass().getDeclaredMethod("setColorScheme", int.class, int.class, int.class, int.class);
            m.setAccessible(true);
            int n = colors.length;
            // Indices wrap around the count, so two colours give c0, c1, c0, c1. An empty array
            // throws at colors[0] and lands in the catch.
            m.invoke(bar, colors[0], colors[1 % n], colors[2 % n], colors[3 % n]);
        } catch (Exception ignored) {
            // keeps the default colours
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When disabled, the event is reported as unhandled instead of reaching the refresh logic.
        return isEnabled() && super.onTouchEvent(ev);
    }
}
