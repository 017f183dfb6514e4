package com.fentedex.netmaster.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/** A horizontal title bar whose children come from the layout; child 0 is the back button. */
public class ActionBar extends LinearLayout {
    private View.OnClickListener backListener;

    public ActionBar(Context context) {
        this(context, null);
    }

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (backListener != null)
            setOnBackClickListener(backListener);
    }

    /** Sets l as the click listener of child 0, now or once the children are inflated. */
    public void setOnBackClickListener(View.OnClickListener l) {
        backListener = l;
        if (getChildCount() > 0)
            getChildAt(0).setOnClickListener(l);
    }
}
