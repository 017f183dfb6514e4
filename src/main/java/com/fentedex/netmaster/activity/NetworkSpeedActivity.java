/*
 * Shows live per-app and device-wide network speeds and lets the user switch network protection on
 * or off. While the activity is resumed, a background SpeedRefreshThread runs about once a second,
 * reads per-uid byte counters for the apps in runningAppList, and posts up to four sorted entries
 * to the main thread. There, refreshTrafficSpeed reconciles those entries with device totals from
 * TrafficStats. refreshAppList rebuilds runningAppList from running processes and services,
 * installed packages and the ignore list; it, the thread and refreshTrafficSpeed share the lists
 * and speed totals under the activity's lock. Protection changes go through toggleProtection,
 * which persists the setting, animates the footer button through a transitional state and posts an
 * event.
 */
package com.fentedex.netmaster.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fentedex.netmaster.adapter.AppSpeedAdapter;
import com.fentedex.netmaster.dialog.AppDetailDialog;
import com.fentedex.netmaster.dialog.UsageAccessDialog;
import com.fentedex.netmaster.beans.RunningAppInfo;
import com.fentedex.netmaster.database.IgnoreRecord;
import com.fentedex.netmaster.database.IgnoreAppDao;
import com.fentedex.netmaster.eventbus.message.EventConnectionTypeChanged;
import com.fentedex.netmaster.eventbus.message.EventBusHelper;
import com.fentedex.netmaster.eventbus.message.EventNetworkProtectingChanged;
import com.fentedex.netmaster.eventbus.message.EventTrafficReports;
import com.fentedex.netmaster.manager.AdManager;
import com.fentedex.netmaster.manager.TcpConnectionManager;
import com.fentedex.netmaster.manager.PreferenceHelper;
import com.fentedex.netmaster.manager.DensityUtil;
import com.fentedex.netmaster.manager.NetworkTypeUtil;
import com.fentedex.netmaster.service.PowerAccessibilityService;
import com.fentedex.netmaster.utils.NumberUtils;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.utils.AppListFilter;
import com.fentedex.netmaster.utils.LayoutUtils;
import com.fentedex.netmaster.utils.AdHelper;
import com.fentedex.netmaster.utils.NetworkProtectUtil;
import com.fentedex.netmaster.view.ActionBar;
import com.fentedex.netmaster.view.RedTipTextView;
import com.fentedex.netmaster.view.UsageAccessGuideView;

import de.greenrobot.event.EventBus;

import networkboost.booster.security.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listens for clicks on the footer and header controls, and receives the detail dialog's ignore
 * callback so it can rebuild the list.
 */
public class NetworkSpeedActivity extends BaseActivity implements View.OnClickListener, AppDetailDialog.OnIgnoreButtonClickListener {
    private ActivityManager activityManager;
    private AppSpeedAdapter appAdapter;
    /**
     * Entries shown by the adapter. The main thread replaces them after each speed pass with at
     * most four entries, and the first entry absorbs traffic not attributed to any tracked app.
     */
    List<RunningAppInfo> appInfoList;
    private ListView appListView;
    /**
     * Created lazily on the first item click and reused for every later click.
     */
    AppDetailDialog appDialog;
    private Handler handler;
    /**
     * Loop condition of SpeedRefreshThread; onPause clears it so the thread stops after its
     * current pass.
     */
    private boolean resumed = false;
    private boolean supportEnabled;
    /**
     * Placeholder passed to formatFileSize; onCreate replaces it with a localized zero-bytes
     * string.
     */
    private String zeroSpeedText = "0";
    private List<PackageInfo> packageInfoList;
    /**
     * Combined count of running processes and services at the last rebuild; refreshAppList
     * compares the current count against it to decide whether to rebuild.
     */
    private int processNum;
    /**
     * Stays null if the reflective lookup in onCreate fails, in which case package sizes are never
     * queried.
     */
    private Method getPackageSizeInfoMethod;
    private PackageManager mPm;
    private WifiManager wifiManager;

    private TextView protectStateText;
    private TextView protectBtnText;
    private LinearLayout protectBtnLayout;
    private LinearLayout cleanHistoryTextLayout;
    private RedTipTextView cleanHistoryText;
    private TextView closeProtectText;
    private TextView networkNameText;

    private TextView downloadSpeedText;
    private TextView uploadSpeedText;
    private TextView downloadUnitText;
    private TextView uploadUnitText;
    private TextView gettingSpeedText;

    private View sizeChangeLayout;
    private ProgressBar protectProgressBar;


    /**
     * Inflated without a parent and holding the protection controls; it is attached to the list
     * only once the first speeds arrive.
     */
    private View footerView;

    /**
     * Written by the speed thread while it measures per-app rates; read and reset to zero in
     * refreshTrafficSpeed. Both hold the activity's lock, as refreshAppList does.
     */
    private long downloadSpeedTotal;
    private long uploadSpeedTotal;

    private AdManager adManager;
    private UsageAccessDialog permissionDialog;
    /**
     * Time and byte baselines for the device-wide rate in refreshTrafficSpeed, advanced at the end
     * of each computation.
     */
    private long lastTrafficTime;
    private long lastRxBytes;
    private long lastTxBytes;

    /**
     * Throttles TCP connection reloads in refreshAppList to one every ten seconds.
     */
    long lastTcpRefreshTime = 0;
    private View downloadIcon;
    private View uploadIcon;
    LinearLayout adContainer;

    /**
     * Runs on the main thread inside the activity lock, after the speed thread has summed per-app
     * rates into downloadSpeedTotal and uploadSpeedTotal. The device rate is the byte delta times
     * 1000 over elapsed ms, so 300,000 bytes over 1,000 ms gives 300,000 B/s. The header shows the
     * larger of the device rate and the per-app sum.
     */
    private void refreshTrafficSpeed() {
        long txBytesTotal = TrafficStats.getTotalTxBytes();
        long rxBytesTotal = TrafficStats.getTotalRxBytes();
        long elapsed = System.currentTimeMillis() - lastTrafficTime;
        String downSpeed;
        String upSpeed;

        // With no elapsed time the rates would divide by zero, so nothing is updated and the
        // baselines and per-app totals are kept for the next call.
        if (elapsed != 0) {
            long trafficSpeed = (rxBytesTotal - lastRxBytes) * 1000 / elapsed;
            long upTrafficSpeed = (txBytesTotal - lastTxBytes) * 1000 / elapsed;
            downSpeed = FileSizeUtils.formatFileSize(this, trafficSpeed, zeroSpeedText);

            // traffic not covered by the per-app totals is added to the top app
            if (trafficSpeed > downloadSpeedTotal) {
                if (appInfoList.size() > 0) {
                    // Example: a device rate of 300,000 B/s and a per-app sum of 200,000 B/s add
                    // 100,000 B/s to the first listed entry, and its display string is rebuilt
                    // from the new value.
                    appInfoList.get(0).setDownSpeedLong((appInfoList.get(0).getDownSpeedLong() + (trafficSpeed - downloadSpeedTotal)));
                    appInfoList.get(0).setDownSpeed( FileSizeUtils.formatFileSize(this, appInfoList.get(0).getDownSpeedLong(), zeroSpeedText) + "/s");
                }
            } else {
                // The per-app sum is at least the device rate here, so the sum is shown instead
                // and no entry is adjusted.
                downSpeed = FileSizeUtils.formatFileSize(this, downloadSpeedTotal, zeroSpeedText);
            }

            upSpeed = FileSizeUtils.formatFileSize(this, upTrafficSpeed, zeroSpeedText);

            // Same reconciliation as above, for upload.
            if (upTrafficSpeed > uploadSpeedTotal) {
                if (appInfoList.size() > 0) {
                    appInfoList.get(0).setUpSpeedLong(appInfoList.get(0).getUpSpeedLong() + (upTrafficSpeed - uploadSpeedTotal));
                    appInfoList.get(0).setUpSpeed( FileSizeUtils.formatFileSize(this, appInfoList.get(0).getUpSpeedLong(), zeroSpeedText) + "/s");
                }
            } else {
                upSpeed = FileSizeUtils.formatFileSize(this, uploadSpeedTotal, zeroSpeedText);
            }

            uploadSpeedText.setText(upSpeed + "/s");
            downloadSpeedText.setText(downSpeed + "/s");
            // Baselines advance only after a computed rate, and the totals are reset so the next
            // pass sums afresh.
            lastTrafficTime = System.currentTimeMillis();
            lastRxBytes = rxBytesTotal;
            lastTxBytes = txBytesTotal;
            downloadSpeedTotal = 0;
            uploadSpeedTotal = 0;
        }
    }

    /**
     * Views must be bound before applyProtectState, which touches the footer views, and both lists
     * must exist before the speed thread starts in onResume. The sticky connection event is read
     * after registering with EventBus, so the network label is filled at once rather than on the
     * next change.
     */
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_network_speed);
        PreferenceHelper preferences = new PreferenceHelper(this);
        long entryTime = System.currentTimeMillis();
        // Records when this screen was opened under networkProtectEntryTime.
        preferences.setLong("networkProtectEntryTime", entryTime);
        com.fentedex.netmaster.utils.StatusBarUtils.translucentStatusBar(NetworkSpeedActivity.this);
        this.mPm = this.getPackageManager();
        sizeChangeLayout=findViewById(R.id.sizeChangeLinearLayout);
        adContainer = (LinearLayout) findViewById(R.id.nativeAdContainer);
        this.wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        this.networkNameText = ((TextView) findViewById(R.id.network_name));
        this.downloadSpeedText = ((TextView) findViewById(R.id.network_speed_num));
        this.uploadSpeedText = ((TextView) findViewById(R.id.network_upload_speed_num));
        this.downloadUnitText = ((TextView) findViewById(R.id.network_speed_company));
        this.uploadUnitText = ((TextView) findViewById(R.id.network_upload_speed_company));
        this.appListView = (ListView) findViewById(R.id.listview);
        this.footerView = LayoutInflater.from(this).inflate(R.layout.network_speed_footer_view, null);
        this.protectStateText = (TextView) findViewById(R.id.state_text);
        this.protectBtnText = (TextView) footerView.findViewById(R.id.btn_open_protable);
        this.protectBtnLayout = (LinearLayout) footerView.findViewById(R.id.btn_open_protable_layout);
        this.protectProgressBar = (ProgressBar) footerView.findViewById(R.id.title_progressBar);
        this.cleanHistoryText = (RedTipTextView) footerView.findViewById(R.id.view_clean_history);
        this.cleanHistoryTextLayout = (LinearLayout) footerView.findViewById(R.id.view_clean_history_layout);
        this.closeProtectText = (TextView) footerView.findViewById(R.id.colose_protect);
        this.gettingSpeedText = (TextView) findViewById(R.id.getting_speed);
        this.downloadIcon = findViewById(R.id.img_download);
        this.uploadIcon = findViewById(R.id.img_upload);


        // Created on the main thread, so runnables posted from the speed thread and from
        // refreshAppList run on the UI thread.
        handler = new Handler();

        // In a right-to-left layout the margins between icons and speed values are swapped, using
        // 72 dp converted to pixels.
        if (LayoutUtils.isLayoutReverse(this)){
            LinearLayout.LayoutParams params=(LinearLayout.LayoutParams) downloadIcon.getLayoutParams();
            params.rightMargin= DensityUtil.dp2Px(72);
            downloadIcon.setLayoutParams(params);

            params=(LinearLayout.LayoutParams) downloadSpeedText.getLayoutParams();
            params.leftMargin=0;
            downloadSpeedText.setLayoutParams(params);

            params=(LinearLayout.LayoutParams) uploadSpeedText.getLayoutParams();
            params.leftMargin= DensityUtil.dp2Px(72);
            params.rightMargin=0;
            uploadSpeedText.setLayoutParams(params);
        }
        // Passed to FileSizeUtils's byte counters for every per-app reading.
        supportEnabled = new PreferenceHelper(this)
                .getBoolean("support", true);
        // Localized zero-bytes text, built from the fileSizeSuffix format with a formatted 0 and
        // the short byte unit.
        zeroSpeedText = getResources().getString(R.string.fileSizeSuffix,
                NumberUtils.formatNumber(this, 0f), getString(R.string.byteShort));
        // runningAppList holds every tracked running app, while appInfoList holds only the shown
        // subset.
        appInfoList = new ArrayList<RunningAppInfo>();
        runningAppList = new ArrayList<RunningAppInfo>();
        this.activityManager = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        this.appAdapter = new AppSpeedAdapter(this, appInfoList);

        // getPackageSizeInfo is hidden, so it is looked up by reflection
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                getPackageSizeInfoMethod = this.mPm.getClass().getDeclaredMethod("getPackageSizeInfo", String.class, int.class, IPackageStatsObserver.class);
            } else {

                getPackageSizeInfoMethod = this.mPm.getClass().getDeclaredMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
            }
        } catch (Exception ex) {
            // On failure the method field stays null, and setPacakgeSize then skips size lookups.
            ex.printStackTrace();
        }

        final boolean enable = NetworkProtectUtil.isNetworkProtectEnabled(this);
        // Button state 0 shows protection on and state 2 shows it off; see applyProtectState.
        applyProtectState(enable ? 0 : 2);
        updateProtectStatusText(enable);

        this.protectStateText.setVisibility(View.VISIBLE);
        this.appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions past the entries belong to the footer, so they open nothing.
                if (position < appInfoList.size()) {
                    // A dialog that is already showing is dismissed and refilled with the tapped
                    // entry instead of creating another.
                    if (appDialog == null) {
                        appDialog = new AppDetailDialog(NetworkSpeedActivity.this, appInfoList.get(position));
                        appDialog.setIgnoreButtonClickListener(NetworkSpeedActivity.this);
                        appDialog.show();
                    } else {
                        if (appDialog.isShowing()) {
                            appDialog.dismiss();
                        }
                        appDialog.initData(appInfoList.get(position));
                        appDialog.show();
                    }
                }
            }
        });
        this.protectBtnLayout.setOnClickListener(this);
        this.cleanHistoryText.setOnClickListener(this);
        findViewById(R.id.battery_saver_titleimg_add).setOnClickListener(this);
        this.closeProtectText.setOnClickListener(this);

        ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setOnBackClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                onBackPressed();
            }
        });

        // Configures ads with the REAL_SPEED id, Facebook disabled and list-style layouts, placed
        // in sizeChangeLayout; onResume refreshes them.
        this.adManager = new AdManager();
        this.adManager.context = this;
        this.adManager.activity = this;
        this.adManager.facebookEnabled = false;
        AdHelper.setAdId(this.adManager, "REAL_SPEED");
        this.adManager.facebookLayoutId = R.layout.facebook_listview_ad;
        this.adManager.admobContentLayoutId = R.layout.admob_listview_ad_content;
        this.adManager.admobInstallLayoutId = R.layout.admob_listview_ad_install;

        this.adManager.adContainer = sizeChangeLayout;
        this.adManager.setCallback(new AdManager.AdListener() {

            @Override
            public void onFbLoaded() {
                // The native ad container is revealed only when the Facebook load callback fires.
                adContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFbClicked() {
                fbAdLog();
            }

            @Override
            public void onAdmobLoaded() {


            }

            @Override
            public void onAdmobFailed(int errorCode) {

            }

        });
        this.adManager.initAd();

        // Guarded because EventBus throws when an already registered subscriber registers again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        EventBusHelper.postRemote(new EventTrafficReports(false), true);
        // The sticky event holds the last connection type, so the label is shown at once; later
        // changes arrive through onEventMainThread.
        EventConnectionTypeChanged connectionTypeChanges = EventBus.getDefault().getStickyEvent(EventConnectionTypeChanged.class);
        if (connectionTypeChanges != null) {
            setNetworkState(connectionTypeChanges.type, connectionTypeChanges.networkName);
        }
    }

    protected void onResume() {
        super.onResume();
        this.resumed = true;
        // A new thread starts only if none is alive, since after a quick pause and resume the old
        // one may still be running.
        if (speedThread == null || !speedThread.isAlive()) {
            speedThread = new SpeedRefreshThread();
            speedThread.start();
        }

        this.adManager.refreshAd();
        if (isEnterToolsbar()) {
        }

    }

    protected void onPause() {
        super.onPause();
        // The speed thread sees this on its next loop check and exits, resetting the per-app
        // totals.
        this.resumed = false;
    }

    public void onBackPressed() {
        // If isEnterToolsbar() holds, navigates to the main screen before finishing.
        if (isEnterToolsbar()) {
            ActivityNavigator.toMain(this, 0);
        }

        finish();
        super.onBackPressed();
    }

    /**
     * Empty and without a super call, so no instance state, including view state, is saved.
     */
    protected void onSaveInstanceState(Bundle bundle) {
    }

    private SpeedRefreshThread speedThread;

    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
            case R.id.battery_saver_titleimg_add:
                // Request code 100 is handled in onActivityResult by forcing a list rebuild so the
                // ignore flags are current.
                ActivityNavigator.toAppIgnoreList(this, 100);
                break;
            case R.id.btn_open_protable_layout:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Map<String, String> map = new HashMap();
                    if (NetworkProtectUtil.hasUsageAccessSetting(this)) {
                        map.put("支持厂商", Build.MANUFACTURER);
                    } else {
                        map.put("不支持厂商", Build.MANUFACTURER);
                    }
                }
                // Protection is turned on directly when usage-stats permission is granted, or on
                // Lollipop and later when the device has no usage-access settings screen to send
                // the user to; otherwise the permission dialog is shown.
                if (NetworkProtectUtil.isUsageStatsPermissionGranted(this) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !NetworkProtectUtil.hasUsageAccessSetting(this))) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                            ) {

                    }
                    toggleProtection(true);
                } else {

                    // The dialog is created once and shown again on later taps; its button opens
                    // the usage-access settings through requestUsageAccess.
                    if (permissionDialog == null) {
                        permissionDialog = new UsageAccessDialog(this);
                        permissionDialog.setListener(new UsageAccessDialog.Listener() {
                            @Override
                            public void opensystemsting() {
                                requestUsageAccess();

                            }
                        });
                        permissionDialog.show();


                    } else {
                        permissionDialog.show();
                    }
                }
                break;
            case R.id.view_clean_history:
                ActivityNavigator.toCleanHistory(this);
                break;
            case R.id.colose_protect:
                // Broadcasts the change with protectChange false before turning protection off.
                Intent intent = new Intent("action_protect_change");
                intent.putExtra("protectChange", false);
                sendBroadcast(intent);
                toggleProtection(false);
                break;
        }
    }

    /**
     * Each pass measures every tracked app's rate from its uid byte counters, sorts the results,
     * possibly rebuilds the tracked list, then hands the shown subset to the main thread.
     */
    private final class SpeedRefreshThread extends Thread {
        SpeedRefreshThread() {
        }

        public final void run() {
            try {
                // The loop ends once the activity is paused or finishing.
                while ((NetworkSpeedActivity.this != null) && (NetworkSpeedActivity.this.resumed) && (!NetworkSpeedActivity.this.isFinishing())) {
                    long passStartTime = System.currentTimeMillis();
                    // A fresh list for each pass, captured by the posted runnable, so later passes
                    // do not change what it shows.
                    final List<RunningAppInfo> sortList = new ArrayList();
                    synchronized (NetworkSpeedActivity.this) {
                        for (int i = 0; i < runningAppList.size(); i++) {
                            RunningAppInfo info = runningAppList.get(i);
                            // The rate is the byte delta times 1000 over the ms since this app's
                            // last reading; for example 50,000 bytes over 500 ms gives 100,000
                            // B/s. Apps with zero elapsed time are skipped for this pass and left
                            // out of sortList.
                            long time = System.currentTimeMillis() - info.getLastRefreshTime();
                            if (time != 0) {
                                long rxData = FileSizeUtils.getRxBytesManual(info.getUid(), supportEnabled);
                                info.setDownSpeed( FileSizeUtils.formatFileSize(NetworkSpeedActivity.this, (rxData - info.getLastDownData()) * 1000 / time, zeroSpeedText) + "/s");
                                info.setDownSpeedLong((rxData - info.getLastDownData()) * 1000 / time);
                                long txData = FileSizeUtils.getTxBytesManual(info.getUid(), supportEnabled);
                                info.setUpSpeed( FileSizeUtils.formatFileSize(NetworkSpeedActivity.this, (txData - info.getLastUpData()) * 1000 / time, zeroSpeedText) + "/s");
                                info.setUpSpeedLong((txData - info.getLastUpData()) * 1000 / time);
                                // Baselines move forward so the next pass measures only new
                                // traffic.
                                info.setLastRefreshTime(System.currentTimeMillis());
                                info.setLastDownData(rxData);
                                info.setLastUpData(txData);
                                sortList.add(info);
                                // Summed under the same lock that refreshTrafficSpeed uses to read
                                // and reset these totals.
                                downloadSpeedTotal += info.getDownSpeedLong();
                                uploadSpeedTotal += info.getUpSpeedLong();

                            }
                        }
                    }

                    // Ordering comes from RunningAppInfo's compareTo, and the first entry is the
                    // one that receives unattributed traffic in refreshTrafficSpeed.
                    Collections.sort(sortList);
                    // Without force, this rebuilds runningAppList only when the process and
                    // service count has changed, so most passes skip the rebuild.
                    refreshAppList(false);
                    handler.post(new Runnable() {
                        public void run() {
                            synchronized (NetworkSpeedActivity.this) {
                                appInfoList.clear();
                                // Only the first four sorted entries are shown.
                                for (int i = 0; i < 4 && i < sortList.size(); i++) {
                                    appInfoList.add(sortList.get(i));
                                }
                                refreshTrafficSpeed();
                            }
                            // On the first non-empty result the footer is added before setAdapter,
                            // as platform versions before KitKat require, and the loading text is
                            // hidden. After that the adapter is only notified.
                            if ((appInfoList.size() != 0) && (appListView.getFooterViewsCount() == 0)) {
                                appListView.addFooterView(footerView);
                                appListView.setAdapter(appAdapter);
                                gettingSpeedText.setVisibility(View.GONE);

                            } else {
                                appAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    // Paces passes to one second, so a 300 ms pass sleeps 700 ms. While nothing is
                    // shown yet it sleeps only 20 ms, so the first speeds appear quickly.
                    if (System.currentTimeMillis() - passStartTime < 1000) {
                        if (appInfoList.size() == 0) {
                            Thread.sleep(20L);
                        } else {
                            Thread.sleep(1000L - (System.currentTimeMillis() - passStartTime));
                        }
                    }
                }
                // Cleared when the loop ends, so a restarted thread does not carry stale sums.
                uploadSpeedTotal = 0;
                downloadSpeedTotal = 0;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Called by the detail dialog after its ignore button is pressed; forces a rebuild so the
     * ignore flags reflect the change.
     */
    public void onIgnoreButtonClick() {
        refreshAppList(true);
    }

    private List<RunningAppInfo> runningAppList;

    /**
     * Synchronized because it runs on the speed thread as well as the main thread (ignore-list
     * changes and activity results). Without force, the rebuild happens only when the combined
     * count of running processes and services differs from the last rebuild.
     */
    private synchronized void refreshAppList(boolean force) {

        List<ActivityManager.RunningAppProcessInfo> appProcessInfoList = this.activityManager.getRunningAppProcesses();
        // getRunningServices returns at most 500 services. With force false and either list null,
        // nothing is rebuilt.
        List<ActivityManager.RunningServiceInfo> runningServiceInfos = this.activityManager.getRunningServices(500);
        if ((force) || ((appProcessInfoList != null) && (runningServiceInfos != null) && (appProcessInfoList.size() + runningServiceInfos.size() != processNum))) {


            long currentTime = System.currentTimeMillis();
            // TCP connection data is reloaded at most once every 10,000 ms, so rebuilds in quick
            // succession reuse the last load.
            if (currentTime - lastTcpRefreshTime > 10000) {
                TcpConnectionManager.getInstance(getApplicationContext()).reloadActiveTcpConnections();
                lastTcpRefreshTime = currentTime;
            }
            // Locked on the class. If the package query throws, the method returns before
            // processNum is updated, so the next call tries again.
            synchronized (NetworkSpeedActivity.class) {
                try {
                    packageInfoList = this.mPm.getInstalledPackages(0);
                } catch (Exception e) {
                    return;
                }
            }
            List<IgnoreRecord> ignoreRecords = new IgnoreAppDao().findAllItems();
            // Keyed by package name for constant-time lookups below.
            Map<String, String> ignoredPackages = new HashMap<String, String>();
            for (IgnoreRecord ignoreRecord : ignoreRecords) {
                String packageName = ignoreRecord.getPackageinfo().getPackagsname();

                ignoredPackages.put(packageName, packageName);
            }
            // Updates the ignore flag on entries already shown, then notifies the adapter on the
            // main thread.
            for (int i = 0; i < appInfoList.size(); i++) {
                RunningAppInfo info = appInfoList.get(i);
                if (ignoredPackages.containsKey(info.getpName())) {
                    info.setIgnoreApp(true);
                } else {
                    info.setIgnoreApp(false);
                }
            }
            this.handler.post(new Runnable() {
                public final void run() {

                    appAdapter.notifyDataSetChanged();

                }
            });
            // Recorded before the rebuild so that the next calls skip rebuilding while the count
            // is unchanged.
            processNum = (appProcessInfoList.size() + runningServiceInfos.size());
            runningAppList.clear();
            // Keys are process names and service package names. A package is tracked when its
            // package name matches a key and it is not in AppListFilter.EXCLUDED_PACKAGES; only
            // the presence of the key is checked, not its value.
            Map<String, Object> runningProcess = new HashMap();
            for (int x = 0; x < appProcessInfoList.size(); x++) {
                runningProcess.put(appProcessInfoList.get(x).processName, appProcessInfoList.get(x));
            }
            for (int x = 0; x < runningServiceInfos.size(); x++) {
                runningProcess.put(runningServiceInfos.get(x).service.getPackageName(), runningServiceInfos.get(x));
            }

            for (PackageInfo packageInfo : packageInfoList) {
                if ((runningProcess.get(packageInfo.packageName) != null) && (!AppListFilter.EXCLUDED_PACKAGES.contains(packageInfo.packageName))) {
                    RunningAppInfo info = new RunningAppInfo();
                    info.setName(packageInfo.applicationInfo.loadLabel(this.mPm) +"");
                    info.setVresion(packageInfo.versionName);
                    info.setDate(packageInfo.firstInstallTime);
                    info.setSystemApp((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                    info.setpName(packageInfo.packageName);
                    info.setUid(packageInfo.applicationInfo.uid);
                    // The size is set from packageSizeCache at once, or later by a StatsObserver
                    // callback.
                    setPacakgeSize(info.getpName(), info, this.mPm);
                    // Current byte counts become the baseline, so the first rate on the speed
                    // thread covers only traffic after this rebuild.
                    info.setLastDownData(FileSizeUtils.getRxBytesManual(packageInfo.applicationInfo.uid, supportEnabled));
                    info.setLastUpData(FileSizeUtils.getTxBytesManual(packageInfo.applicationInfo.uid, supportEnabled));
                    info.setLastRefreshTime(System.currentTimeMillis());
                    info.setTcpEstablishedCount(TcpConnectionManager.getInstance(getApplicationContext()).getTcpConnections(info.getpName(), TcpConnectionManager.TCP_ESTABLISHED));
                    info.setTcpListenCount(TcpConnectionManager.getInstance(getApplicationContext()).getTcpConnections(info.getpName(), TcpConnectionManager.TCP_LISTEN));

                    if (ignoredPackages.containsKey(packageInfo.packageName)) {
                        info.setIgnoreApp(true);
                    } else {
                        info.setIgnoreApp(false);
                    }

                    // An app whose byte counters show traffic but with no counted TCP connections
                    // is shown with one established connection.
                    if (info.getLastDownData() + info.getLastUpData() > 0 && info.getTcpEstablishedCount() + info.getTcpListenCount() <= 0) {
                        info.setTcpEstablishedCount(1);
                    }
                    // New objects replace the old ones, so the rates of apps that were already
                    // tracked restart from these baselines.
                    runningAppList.add(info);
                }
            }


        }
    }

    /**
     * Receives the asynchronous result of getPackageSizeInfo for one entry and stores the total
     * size on that entry.
     */
    final class StatsObserver extends IPackageStatsObserver.Stub {
        public RunningAppInfo item = null;

        public StatsObserver(RunningAppInfo info) {
            this.item = info;
        }

        @Override
        @SuppressLint("NewApi")
        public final void onGetStatsCompleted(PackageStats stats, boolean succeeded) throws RemoteException {
            long cacheSize = stats.cacheSize;
            long dataSize = stats.dataSize;
            long codeSize = stats.codeSize;


            long totalSize;
            // Example: 1 MB cache, 2 MB data, 10 MB code and no external storage give a 13 MB
            // total.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                totalSize = cacheSize + dataSize + codeSize + stats.externalCodeSize + stats.externalCacheSize + stats.externalDataSize + stats.externalMediaSize + stats.externalObbSize;
            } else {
                totalSize = cacheSize + dataSize + codeSize;
            }
            // Only non-zero totals are cached, so a package that reports zero is queried again on
            // the next rebuild.
            if (totalSize != 0) {
                packageSizeCache.put(this.item.getpName(), totalSize);
            }
            item.setSize(totalSize);
        }
    }

    /**
     * A concurrent map because observer callbacks, which can arrive on a binder thread, write to
     * it while refreshAppList reads it.
     */
    Map<String, Long> packageSizeCache = new ConcurrentHashMap();

    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Mobile types show the given name followed by the generation label, or the generation label
     * and a generic mobile label when the name is empty. Flight mode shows the no-networks text,
     * Wi-Fi shows the current SSID passed through removeQuotedString, and any other type clears
     * the label.
     */
    public void setNetworkState(int networkType, String name) {
        String stateStr = "";
        switch (networkType) {
            default:
                break;
            case 8196:
                if (!TextUtils.isEmpty(name)) {
                    stateStr = name + " " + getString(R.string.network_4g);
                } else {
                    stateStr = getString(R.string.network_4g) + " " + getString(R.string.tools_bar_mobile_network);
                }
                break;
            case 8194:
                if (!TextUtils.isEmpty(name)) {
                    stateStr = name + " " + getString(R.string.network_3g2);
                } else {
                    stateStr = getString(R.string.network_3g2) + " " + getString(R.string.tools_bar_mobile_network);
                }
                break;
            case 8193:
                if (!TextUtils.isEmpty(name)) {
                    stateStr = name + " " + getString(R.string.network_2g);
                } else {
                    stateStr = getString(R.string.network_2g) + " " + getString(R.string.tools_bar_mobile_network);
                }
                break;
            case NetworkTypeUtil.TYPE_FLIGHT_MODE:
                stateStr = getString(R.string.no_networks);
                break;
            case NetworkTypeUtil.TYPE_WIFI:
                stateStr = NetworkTypeUtil.removeQuotedString(this.wifiManager.getConnectionInfo().getSSID());
                break;
        }
        this.networkNameText.setText(stateStr);
    }

    /**
     * EventBus delivers this on the main thread because of the onEventMainThread name, so the
     * views can be set directly.
     */
    public void onEventMainThread(EventConnectionTypeChanged event) {
        setNetworkState(event.type, event.networkName);
    }


    /**
     * The guide overlay is shown only when the settings screen was opened. Errors from the overlay
     * are ignored, and the result is still returned.
     */
    private boolean requestUsageAccess() {
        boolean res = PowerAccessibilityService.showUsageAccessSettings(this);
        if (res) {
            try {
                UsageAccessGuideView.newInstance(NetworkSpeedActivity.this).show();
            } catch (Exception e) {
            }
        }
        return res;
    }

    /**
     * A cache hit sets the size synchronously. Otherwise the hidden method is invoked reflectively
     * and the size arrives later through StatsObserver; with no method, nothing is set.
     */
    public void setPacakgeSize(String packageName, RunningAppInfo info, PackageManager pm) {
        Long size = packageSizeCache.get(packageName);
        if (size != null) {
            info.setSize(size);
        } else {
            try {
                if ((packageName != null) && (getPackageSizeInfoMethod != null)) {
                    // From API 17 the second argument is the user id derived from this app's uid,
                    // matching the method looked up in onCreate.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        // For example, a uid of 1010123 gives user id 10, and any uid below 100000
                        // gives 0.
                        getPackageSizeInfoMethod.invoke(pm, packageName, android.os.Process.myUid() / 100000, new StatsObserver(info));
                    } else {
                        getPackageSizeInfoMethod.invoke(pm, packageName, new StatsObserver(info));
                    }
                    return;
                }
            } catch (Exception e) {
                // Reflection failures are only logged, and the entry keeps whatever size it had.
                e.printStackTrace();
            }
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 4436 re-checks usage-stats permission on returning to this activity: if granted,
        // it broadcasts protectChange true and turns protection on; otherwise it turns protection
        // off. Request 100 is the ignore list opened from onClick.
        switch (requestCode) {
            case 4436:
                getBaseContext();
                if (NetworkProtectUtil.isUsageStatsPermissionGranted(this)) {
                    Intent intent = new Intent("action_protect_change");
                    intent.putExtra("protectChange", true);
                    sendBroadcast(intent);
                    toggleProtection(true);
                } else {
                    toggleProtection(false);
                }
                getBaseContext();
                break;
            case 100:
                refreshAppList(true);
                break;
        }

    }

    /**
     * Persists the setting first, then shows state 1 or 3 with a spinner and the button disabled.
     * It settles on 0 or 2 after 1000 ms when enabling or 500 ms when disabling, and it posts
     * EventNetworkProtectingChanged.
     */
    private void toggleProtection(final boolean enable) {

        NetworkProtectUtil.setNetworkProtectStatus(NetworkSpeedActivity.this, enable);
        applyProtectState(enable ? 1 : 3);

        handler.postDelayed(new Runnable() {
            public void run() {
                applyProtectState(enable ? 0 : 2);
            }
        }, enable ? 1000 : 500);

        EventBusHelper.postRemoteAndLoal(new EventNetworkProtectingChanged(enable), false);

    }

    /**
     * States are 0 on (button hidden, clean-history link shown), 1 turning on, 2 off (orange
     * enable button) and 3 turning off. Only 0 and 2 update the status text, and any other value
     * changes nothing.
     */
    private void applyProtectState(int protectBtnState) {
        switch (protectBtnState) {
            case 1:
                cleanHistoryTextLayout.setVisibility(View.GONE);
                protectBtnLayout.setVisibility(View.VISIBLE);
                protectProgressBar.setVisibility(View.VISIBLE);
                protectBtnText.setText(R.string.opening_protect);
                protectBtnLayout.setBackgroundResource(R.drawable.shape_gray2_bg);
                protectBtnLayout.setClickable(false);
                break;
            case 3:
                cleanHistoryTextLayout.setVisibility(View.GONE);
                protectBtnLayout.setVisibility(View.VISIBLE);
                protectProgressBar.setVisibility(View.VISIBLE);
                protectBtnText.setText(R.string.closing_protect);
                protectBtnLayout.setBackgroundResource(R.drawable.shape_gray2_bg);
                protectBtnLayout.setClickable(false);
                break;
            case 2:
                cleanHistoryTextLayout.setVisibility(View.GONE);
                protectBtnLayout.setVisibility(View.VISIBLE);
                protectProgressBar.setVisibility(View.GONE);
                protectBtnLayout.setClickable(true);
                protectBtnText.setText(R.string.open_protect);
                protectBtnLayout.setBackgroundResource(R.drawable.shape_orange_bg);
                updateProtectStatusText(false);
                break;
            case 0:
                cleanHistoryTextLayout.setVisibility(View.VISIBLE);
                protectBtnLayout.setVisibility(View.GONE);
                protectBtnLayout.setClickable(true);
                updateProtectStatusText(true);
                break;
        }
    }

    /**
     * Shows the protecting text in green when protection is open and the not-protected text in
     * yellow otherwise.
     */
    private void updateProtectStatusText(boolean protectOpen) {
        if (protectOpen) {
            protectStateText.setText(R.string.tools_bar_protecting);
            protectStateText.setTextColor(getResources().getColor(R.color.toolbar_green_color));
        } else {
            protectStateText.setText(R.string.tools_bar_notprotected);
            protectStateText.setTextColor(getResources().getColor(R.color.protect_yellow_color));
        }
    }
}
