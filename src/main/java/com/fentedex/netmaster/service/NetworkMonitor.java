/*
 * Registers itself, all from the constructor, as a receiver for connectivity, Wi-Fi state,
 * airplane-mode and screen-off broadcasts, as a signal-strength listener and as an EventBus
 * subscriber, and turns each of these into posted events. Connection type, nearby devices and
 * traffic totals are posted sticky, so screens that subscribe later still get the latest value;
 * speed and signal updates are plain posts. Mobile traffic is counted as the difference between
 * TrafficStats readings, so the baseline must move forward after every report. A one-second
 * main-thread tick reports upload and download speed only between an enabling and a disabling
 * EventWifiScanMode.
 */
package com.fentedex.netmaster.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.activity.ScreenLockProtectActivity;
import com.fentedex.netmaster.beans.AppBoostInfo;
import com.fentedex.netmaster.dao.traffic.TrafficDbHelper;
import com.fentedex.netmaster.eventbus.message.EventConnectionTypeChanged;
import com.fentedex.netmaster.eventbus.message.EventFlightmodeChanged;
import com.fentedex.netmaster.eventbus.message.EventMobilSignalStrengthsChanged;
import com.fentedex.netmaster.eventbus.message.EventRefreshSpeed;
import com.fentedex.netmaster.eventbus.message.EventScanWifiDeviceUpdate;
import com.fentedex.netmaster.eventbus.message.EventTodayWeekMonthFolw;
import com.fentedex.netmaster.eventbus.message.EventTrafficReports;
import com.fentedex.netmaster.eventbus.message.EventWifiScanMode;
import com.fentedex.netmaster.eventbus.message.EventWifiStateChanged;
import com.fentedex.netmaster.eventbus.message.EventWifiSwitch;
import com.fentedex.netmaster.manager.BlockStatsManager;
import com.fentedex.netmaster.manager.NetworkTypeUtil;
import com.fentedex.netmaster.utils.BoostHelper;
import com.fentedex.netmaster.utils.NetworkProtectUtil;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Turns the host's connectivity, Wi-Fi, airplane-mode, signal and screen-off broadcasts into the
 * events the screens subscribe to, keeps today's mobile data use in traffic.db, reports the speed
 * every second while the Wi-Fi tab shows, and, when the screen goes off with protection on, stops
 * the running apps and starts the lock panel. ApplicationEx starts it once for the process.
 */
public class NetworkMonitor extends BroadcastReceiver {
    private static NetworkMonitor instance;
    private final ApplicationEx app;
    private final NetworkTypeUtil networkUtil;
    private final TelephonyManager telephony;
    private final TrafficDbHelper trafficDb;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The baseline is read when the object is built, so bytes used before the monitor starts are
     * not charged to today.
     */
    private long lastMobileBytes = mobileBytes();
    private long lastTxBytes;
    private long lastRxBytes;

    private final Runnable speedTick = new Runnable() {
        @Override
        public void run() {
            // TrafficStats totals are cumulative, and the tick repeats every 1000 ms, so the
            // difference from the last tick is bytes per second; for example tx readings of
            // 5,000,000 and then 5,120,000 report 120,000.
            long tx = TrafficStats.getTotalTxBytes();
            long rx = TrafficStats.getTotalRxBytes();
            // Clamping to 0 covers a counter reset and the negative UNSUPPORTED reading
            // TrafficStats can give.
            EventBus.getDefault().post(new EventRefreshSpeed(Math.max(tx - lastTxBytes, 0), Math.max(rx - lastRxBytes, 0)));
            lastTxBytes = tx;
            lastRxBytes = rx;
            // Reschedules itself; only the removeCallbacks in onEventMainThread ends the chain.
            handler.postDelayed(this, 1000);
        }
    };

    private final PhoneStateListener signalListener = new PhoneStateListener() {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            // The GSM signal strength is posted as the platform gives it, an ASU value in 0-31
            // with 99 for unknown.
            EventBus.getDefault().post(new EventMobilSignalStrengthsChanged(signalStrength.getGsmSignalStrength()));
        }
    };

    /** A later start (a new application object) replaces the monitor on the bus. */
    public static synchronized void start(ApplicationEx app) {
        // Taking the old instance off the bus keeps two monitors from both handling
        // EventWifiScanMode and EventTrafficReports.
        if (instance != null) {
            EventBus.getDefault().unregister(instance);
        }
        instance = new NetworkMonitor(app);
    }

    private NetworkMonitor(ApplicationEx app) {
        this.app = app;
        networkUtil = new NetworkTypeUtil(app);
        telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        trafficDb = new TrafficDbHelper(app, "traffic.db", null);
        // Network state and airplane-mode broadcasts share the connectionChanged path with
        // connectivity changes in onReceive.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        app.registerReceiver(this, filter);
        telephony.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        EventBus.getDefault().register(this);
        // Posts the current connection and today's traffic at once, so the sticky events exist
        // before any screen subscribes.
        connectionChanged();
        reportMobileTraffic();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            if (NetworkProtectUtil.isNetworkProtectEnabled(app)) {
                blockAndLock();
            }
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // Only WIFI_STATE_ENABLED posts true; every other state, ENABLING included, posts
            // false.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            EventBus.getDefault().post(new EventWifiStateChanged(state == WifiManager.WIFI_STATE_ENABLED));
            // The switch event is posted only while a change is under way, true when turning on
            // and false when turning off; ENABLED and DISABLED post none.
            if (state == WifiManager.WIFI_STATE_ENABLING || state == WifiManager.WIFI_STATE_DISABLING) {
                EventBus.getDefault().post(new EventWifiSwitch(state == WifiManager.WIFI_STATE_ENABLING));
            }
        } else {
            // The airplane setting is part of the connection type, so it is posted first.
            connectionChanged();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // Only a connectivity change triggers the mobile traffic report; the other
                // broadcasts just refresh the connection type.
                reportMobileTraffic();
            }
            if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
                // The "state" extra carries the new airplane setting; a missing extra counts as
                // off.
                EventBus.getDefault().post(new EventFlightmodeChanged(intent.getBooleanExtra("state", false)));
            }
        }
    }

    /** The Wi-Fi tab's resume and pause: the speed runs every second while it shows. */
    public void onEventMainThread(EventWifiScanMode event) {
        // Removing first keeps a single tick chain when enable arrives twice, and a disable event
        // simply stops it.
        handler.removeCallbacks(speedTick);
        if (event.enable) {
            // The baseline is reset on enable, so the first report covers one second and not the
            // whole time since the tab last showed.
            lastTxBytes = TrafficStats.getTotalTxBytes();
            lastRxBytes = TrafficStats.getTotalRxBytes();
            handler.postDelayed(speedTick, 1000);
            scanDevices();
        }
    }

    public void onEvent(EventTrafficReports event) {
        reportMobileTraffic();
    }

    private void connectionChanged() {
        // TYPE_MOBILE is tested as a bit, so any type that includes it gets the operator name.
        int type = NetworkTypeUtil.getType(((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo());
        String name = null;
        if (type == NetworkTypeUtil.TYPE_WIFI) {
            // On Wi-Fi the SSID is posted without quotes and the device list is refreshed; types
            // that are neither Wi-Fi nor mobile post a null name.
            name = NetworkTypeUtil.removeQuotedString(networkUtil.getConnectionInfo().getSSID());
            scanDevices();
        } else if ((type & NetworkTypeUtil.TYPE_MOBILE) != 0) {
            name = telephony.getNetworkOperatorName();
        }
        EventBus.getDefault().postSticky(new EventConnectionTypeChanged(type, name));
    }

    private void scanDevices() {
        EventBus.getDefault().postSticky(new EventScanWifiDeviceUpdate(networkUtil.getArpDevices()));
    }

    private static long mobileBytes() {
        // A negative, unsupported reading counts as 0 in each direction.
        return Math.max(TrafficStats.getMobileRxBytes(), 0) + Math.max(TrafficStats.getMobileTxBytes(), 0);
    }

    /** Adds the mobile bytes since the last reading to today's and posts today, week and month (no plan: 0). */
    private void reportMobileTraffic() {
        long now = mobileBytes();
        // A negative difference, such as after a counter reset, adds nothing; the returned array
        // holds today's, this week's and this month's totals, read below in that order.
        long[] flow = trafficDb.addMobileBytes(Math.max(now - lastMobileBytes, 0));
        lastMobileBytes = now;
        // The final 0 fills the plan, since no plan is kept.
        EventBus.getDefault().postSticky(new EventTodayWeekMonthFolw(flow[0], flow[1], flow[2], 0));
    }

    /** Stops the running user apps as the boost does, counts one block for each, shows the panel. */
    private void blockAndLock() {
        BoostHelper boostHelper = new BoostHelper();
        List<String> blocked = new ArrayList<String>();
        // The running apps come from BoostHelper as in the boost; each package is killed, then
        // recorded.
        for (AppBoostInfo info : boostHelper.getRunningAppData(app, app, null)) {
            boostHelper.killapp(app, info.packageName);
            blocked.add(info.packageName);
        }
        // The whole list is counted in one call, even when it is empty.
        BlockStatsManager.getInstance(app).addBlockCount(blocked);
        // NEW_TASK is needed because the start comes from the application context, not from an
        // Activity.
        app.startActivity(new Intent(app, ScreenLockProtectActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
