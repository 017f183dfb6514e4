/*
 * A LinearLayout title bar that sets a back handler on its first child.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/** A horizontal title bar whose children come from the layout; child 0 is the back button. */
public class ActionBar extends LinearLayout {

    public ActionBar(Context context) {
        super(context);
    }

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets l as the click listener of child 0, the back button. */
    public void setOnBackClickListener(View.OnClickListener l) {
        // The children must already exist: with no child, getChildAt(0) is null and this throws,
        // so call it after the layout is inflated.
        getChildAt(0).setOnClickListener(l);
    }
}
