/*
 * Builds a centred column of two white TextViews, a large time over a smaller date, and fills them
 * once at construction. updateTime reads the clock again. Nothing in this class calls it later, so
 * the owner must call it to keep the display current.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The lock screen clock: the time (HH:mm or h:mm per the 24-hour setting) over the date. */
public class ScreenDateView extends LinearLayout {
    private final TextView timeView;
    private final TextView dateView;

    public ScreenDateView(Context context) {
        this(context, null);
    }

    public ScreenDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        timeView = new TextView(context);
        timeView.setTextColor(0xFFFFFFFF);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 56);
        addView(timeView);
        dateView = new TextView(context);
        dateView.setTextColor(0xFFFFFFFF);
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(dateView);
        updateTime();
    }

    /** Shows the current time and date. */
    public void updateTime() {
        Context context = getContext();
        Locale locale = Locale.getDefault();
        Date now = new Date();
        // HH gives 00–23 with a leading zero and h gives 1–12 without one: 21:05 versus 9:05.
        String time = DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm";
        timeView.setText(new SimpleDateFormat(time, locale).format(now));
        // On API 18 and later, getBestDateTimePattern turns the weekday, full month and day
        // skeleton into the locale's own order and punctuation. Older versions use the system's
        // long date format instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            dateView.setText(new SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, "EEEEMMMd"), locale).format(now));
        else
            dateView.setText(DateFormat.getLongDateFormat(context).format(now));
    }
}
