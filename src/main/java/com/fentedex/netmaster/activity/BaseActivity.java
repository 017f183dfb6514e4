package com.fentedex.netmaster.activity;

import android.app.Activity;

import com.fentedex.netmaster.utils.LogUtil;

/**
 * Base of the app's screens: knows whether the screen was entered from the tool bar and records
 * analytics events in the log.
 */
public class BaseActivity extends Activity {

    /** The start intent's "enter_tools_bar" extra. */
    public boolean isEnterToolsbar() {
        return getIntent() != null && getIntent().getBooleanExtra("enter_tools_bar", false);
    }

    public void fbLog(String event) {
        LogUtil.e("event", event);
    }

    public void fbAdLog() {
        fbLog("ad_click_" + getClass().getSimpleName());
    }
}
