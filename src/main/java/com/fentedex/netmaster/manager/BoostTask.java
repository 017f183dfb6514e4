/*
 * Runs the boost one app at a time. init sums the result figures and rewinds to the first app.
 * doBoost records the packages, marks this task as running and opens the first details screen,
 * with a timeout. The accessibility service reads currentStep and reports back through
 * onAppStopped, which schedules the next app. Once every app has been handled, the result screen
 * opens and the activity finishes. The static running and step fields are the state shared with
 * the service.
 */
package com.fentedex.netmaster.manager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.activity.ActivityNavigator;
import com.fentedex.netmaster.beans.AppBoostInfo;
import com.fentedex.netmaster.domain.WirelessItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The strong boost: opens each app's system details screen in turn, where PowerAccessibilityService
 * presses force stop and confirms, then opens the result screen and finishes the activity. An app
 * whose screen gets no answer within APP_TIMEOUT ms is passed over.
 */
public class BoostTask {
    private static final long APP_TIMEOUT = 8000;
    /**
     * Only one task runs at a time. A new doBoost replaces this field, and the old task's pending
     * runnables then stop at the running != this check.
     */
    private static BoostTask running;
    /** Counts every details screen opened, so the service can tell one app's screen from the next. */
    private static int step;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final List<AppBoostInfo> apps;
    private final boolean fromPush;
    private boolean fromToolbar;
    private int next;
    private long savedBytes;
    private int connections;
    /**
     * One Runnable instance for both the timeout and the next-app post, so
     * removeCallbacks(openNext) cancels whichever is pending.
     */
    private final Runnable openNext = new Runnable() {
        @Override
        public void run() {
            openNextApp();
        }
    };

    /** boostMode, boostLevel and boostRatio are not used: every app is force-stopped. */
    public BoostTask(Activity activity, List<AppBoostInfo> apps, int boostMode, int boostLevel, double boostRatio,
                     boolean fromPush) {
        this.activity = activity;
        // A copy, so changes to the caller's list don't change the run.
        this.apps = new ArrayList<AppBoostInfo>(apps);
        this.fromPush = fromPush;
    }

    /** Sums the apps' sizes and connections for the result and starts from the first app. */
    public void init() {
        // Rewinds to the first app. Call init before doBoost, or next starts at 0 with zero
        // totals.
        next = 0;
        savedBytes = 0;
        connections = 0;
        for (AppBoostInfo info : apps) {
            savedBytes += info.size;
            connections += info.getTcpEstablishedCount() + info.getTcpListenCount();
        }
    }

    /** The optimize items queued with this boost: the strong boost shows none of them, so they are not kept. */
    public void setWirelessOptimizeList(List<WirelessItem> items) {
    }

    public void setbFromToolbar(boolean fromToolbar) {
        this.fromToolbar = fromToolbar;
    }

    public void doBoost() {
        List<String> pkgs = new ArrayList<String>();
        for (AppBoostInfo info : apps) {
            pkgs.add(info.packageName);
        }
        ApplicationEx.getInstance().addSavePkgNameList(pkgs);
        // Set before openNextApp, which returns at once when running is not this task.
        running = this;
        openNextApp();
    }

    /** The number of the details screen now being handled, or -1 when no boost runs. */
    public static int currentStep() {
        return running == null ? -1 : step;
    }

    /** Called by the service once the app of screen doneStep is stopped: the next app opens shortly. */
    public static void onAppStopped(int doneStep) {
        BoostTask task = running;
        // A report for an earlier screen is ignored. Example: the service reports 3 while step is
        // 4, so nothing changes and the timeout still stands.
        if (task != null && doneStep == step) {
            task.handler.removeCallbacks(task.openNext);
            // Replaces the 8000 ms timeout with a 300 ms wait before the next app.
            task.handler.postDelayed(task.openNext, 300);
        }
    }

    private void openNextApp() {
        // Clears any pending post, so a timeout and a stop report can't both open an app.
        handler.removeCallbacks(openNext);
        if (running != this) {
            return;
        }
        // A finishing activity ends the run without opening the result screen.
        if (activity.isFinishing()) {
            running = null;
            return;
        }
        if (next >= apps.size()) {
            running = null;
            ActivityNavigator.toSaveResultSpeedBoost(activity, fromPush, 3, savedBytes, fromToolbar, apps.size(), connections);
            activity.finish();
            return;
        }
        // Incremented before the screen starts, so currentStep already names the screen the
        // service is about to see.
        step++;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", apps.get(next++).packageName, null));
        // NO_HISTORY keeps the details screen out of the back stack once it is left.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        try {
            activity.startActivity(intent);
            handler.postDelayed(openNext, APP_TIMEOUT);
        } catch (RuntimeException e) {
            // If the screen can't start, the next app is tried right away instead of waiting out
            // the timeout.
            handler.post(openNext);
        }
    }
}
