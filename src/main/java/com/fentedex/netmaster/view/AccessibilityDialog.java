/*
 * Shows the accessibility hint text as a long toast rather than in a dialog window.
 */
package com.fentedex.netmaster.view;

import android.app.Activity;
import android.widget.Toast;

import networkboost.booster.security.R;

/** The hint shown over the accessibility settings: which switch to turn on. */
public class AccessibilityDialog {
    private final Activity activity;

    /**
     * The constructor is private, so instances come only from newInstance.
     */
    private AccessibilityDialog(Activity activity) {
        this.activity = activity;
    }

    public static AccessibilityDialog newInstance(Activity activity) {
        return new AccessibilityDialog(activity);
    }

    /**
     * Each call builds and shows a new toast.
     */
    public void show() {
        Toast.makeText(activity, R.string.boost_accessibility_hint, Toast.LENGTH_LONG).show();
    }
}
