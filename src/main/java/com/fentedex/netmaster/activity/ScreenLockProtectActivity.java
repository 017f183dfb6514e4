/*
 * Shows over the keyguard and hands its lifecycle to ScreenLockController: data loads at creation
 * and on each restart, the clock refreshes on resume and on every minute tick while resumed, and
 * onStop is passed through. The time-tick receiver is registered in onResume and unregistered in
 * onPause, so it lives only while the screen is in the foreground.
 */
package com.fentedex.netmaster.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewStub;
import android.view.WindowManager;

import com.fentedex.netmaster.utils.ScreenLockController;

import networkboost.booster.security.R;

/** The lock-screen panel: shown over the keyguard, it hosts the ScreenLockController. */
public class ScreenLockProtectActivity extends BaseActivity {
    private ScreenLockController controller;
    /**
     * ACTION_TIME_TICK is sent once a minute and reaches only receivers registered in code, which
     * is why it is registered in onResume.
     */
    private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            controller.refreshTime();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setShowWhenLocked exists from API 27; older versions use the window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        setContentView(R.layout.activity_screen_lock);
        controller = new ScreenLockController(this, (ViewStub) findViewById(R.id.screen_lock_stub));
        controller.enable();
        controller.setData();
    }

    /** After onStop (screen off) comes a new lock: the panel reads the data since the last one. */
    @Override
    protected void onRestart() {
        super.onRestart();
        controller.setData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        controller.setOnResume(true);
        // Refreshed at once because a tick may have passed while the screen was paused.
        controller.refreshTime();
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    @Override
    protected void onPause() {
        super.onPause();
        controller.setOnResume(false);
        unregisterReceiver(timeTickReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        controller.onStop();
    }

    /** Ends the lock screen at once, without a closing animation. */
    public void onSlideFinishLock() {
        if (!isFinishing()) {
            finish();
        }
        // Zero for both animations removes the transition of this finish.
        overridePendingTransition(0, 0);
    }

    public void onFbClicked() {
        fbAdLog();
    }
}
