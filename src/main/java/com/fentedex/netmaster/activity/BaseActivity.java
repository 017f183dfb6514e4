/*
 * Shared base of the screens: helpers to read the tool-bar extra, write named events to the log,
 * wire the action bar's back button and add rows to a list. The row and label helpers let the list
 * screens build plain text rows, falling back to raw package names when a lookup fails.
 */
package com.fentedex.netmaster.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fentedex.netmaster.utils.LogUtil;
import com.fentedex.netmaster.view.ActionBar;

import networkboost.booster.security.R;

/**
 * Base of the app's screens: knows whether the screen was entered from the tool bar and records
 * analytics events in the log.
 */
public class BaseActivity extends Activity {

    /** The start intent's "enter_tools_bar" extra. */
    public boolean isEnterToolsbar() {
        // False when the extra is absent.
        return getIntent().getBooleanExtra("enter_tools_bar", false);
    }

    public void fbLog(String event) {
        LogUtil.e("event", event);
    }

    public void fbAdLog() {
        // The event name carries the concrete screen's class name, e.g.
        // ad_click_ScreenLockProtectActivity.
        fbLog("ad_click_" + getClass().getSimpleName());
    }

    /** Lets the back button of the screen's ActionBar (R.id.actionbar) go back. */
    protected void bindActionBarBack() {
        ((ActionBar) findViewById(R.id.actionbar)).setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /** Adds an item_dest_row showing text to list and returns it. */
    protected TextView addRow(ViewGroup list, CharSequence text) {
        // Inflating against the parent with attachToRoot false keeps the row's layout params;
        // addView then attaches it once.
        TextView row = (TextView) getLayoutInflater().inflate(R.layout.item_dest_row, list, false);
        row.setText(text);
        list.addView(row);
        return row;
    }

    /** The app's label, or the package name when it is not installed. */
    protected CharSequence appLabel(String pkg) {
        PackageManager pm = getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0));
        } catch (PackageManager.NameNotFoundException e) {
            return pkg;
        }
    }
}
