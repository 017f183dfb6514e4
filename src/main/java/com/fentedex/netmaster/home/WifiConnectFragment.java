/*
 * Shows nearby Wi‑Fi networks in three groups: saved, open and password-needing. A header shows
 * the current connection's name, its state and live up/down speeds, and the user can connect,
 * enter passwords or open operations for a network. Wi‑Fi broadcasts reach NetworkTypeUtil through
 * wifiReceiver, which calls back the WifiStateListener methods here, while EventBus delivers
 * network type, speed and flow updates. List building runs on a background HandlerThread:
 * depthRefreshListView reloads stored records, scan results and saved configurations, and
 * updateWifiList groups them and posts the finished list to the main thread. The shared
 * connecting, connected and checking flags drive the header, the boost button and row status, and
 * onCreateView must run before anything else.
 */
package com.fentedex.netmaster.home;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import com.fentedex.netmaster.activity.ActivityNavigator;
import com.fentedex.netmaster.activity.MainActivity;
import com.fentedex.netmaster.adapter.WifiListAdapter;
import com.fentedex.netmaster.adapter.WifiOffAdapter;
import com.fentedex.netmaster.beans.WifiTodoItem;
import com.fentedex.netmaster.dao.DaoManager;
import com.fentedex.netmaster.dao.WifiConfigurationQuery;
import com.fentedex.netmaster.dialog.ModifyPasswordDialog;
import com.fentedex.netmaster.dialog.WifiOperationDialog;
import com.fentedex.netmaster.home.WifiPasswordDialog;
import com.fentedex.netmaster.domain.WifiConfigInfo;
import com.fentedex.netmaster.eventbus.message.EventBusHelper;
import com.fentedex.netmaster.eventbus.message.EventConnectionTypeChanged;
import com.fentedex.netmaster.eventbus.message.EventNetworkRefresh;
import com.fentedex.netmaster.eventbus.message.EventOpenMain;
import com.fentedex.netmaster.eventbus.message.EventRefreshSpeed;
import com.fentedex.netmaster.eventbus.message.EventTodayWeekMonthFolw;
import com.fentedex.netmaster.eventbus.message.EventWifiScanMode;
import com.fentedex.netmaster.eventbus.message.EventWifiSwitch;
import com.fentedex.netmaster.manager.AdManager;
import com.fentedex.netmaster.manager.DensityUtil;
import com.fentedex.netmaster.manager.NetworkTypeUtil;
import com.fentedex.netmaster.manager.WifiApManager;
import com.fentedex.netmaster.manager.WifiRecordManager;
import com.fentedex.netmaster.utils.AdHelper;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.utils.LayoutUtils;
import com.fentedex.netmaster.utils.LogUtil;
import com.fentedex.netmaster.utils.NumberUtils;
import com.fentedex.netmaster.view.DisableSwipeRefreshLayout;
import com.fentedex.netmaster.view.RedTipTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import networkboost.booster.security.R;

public final class WifiConnectFragment extends Fragment implements WifiOperationDialog.OnOperateListener, NetworkTypeUtil.WifiStateListener {
    /**
     * Main-thread handler; background work posts every view change through it, and onDestroy
     * clears its pending callbacks.
     */
    Handler mainHandler;
    WifiListAdapter wifiAdapter;
    NetworkTypeUtil networkUtil;
    private View rootView;
    ListView listView;
    private LinearLayout checkButton;
    RedTipTextView checkText;
    private TextView connectNameText;
    TextView connectStateText;
    private LinearLayout speedLayout;
    private LinearLayout stateLayout;
    private TextView downloadSpeedText;
    private TextView uploadSpeedText;
    LinearLayout nativeAdContainer;
    private float density;
    private View headerView;
    private View downloadIcon;
    private WifiApManager wifiApManager;
    private SharedPreferences preferences;
    /**
     * Latest scan results, filled and deduplicated by SSID on the worker thread only; a scan that
     * returns nothing leaves the previous contents in place.
     */
    private List<ScanResult> scanResults;
    private List<WifiConfiguration> configurations;
    /**
     * Handler on the "WifiConnectDevice" HandlerThread; depthRefreshListView and refreshListView
     * queue list building here, so those steps run one after another off the UI thread.
     */
    private Handler workHandler;
    WifiPasswordDialog passwordDialog;
    DisableSwipeRefreshLayout swipeRefreshLayout;
    /**
     * Saved system configurations keyed by SSID without quotes; written on the worker thread and
     * also read and changed from click handlers on the main thread, hence the concurrent map.
     */
    ConcurrentHashMap<String, WifiConfiguration> configMap;
    /**
     * Rows shown by wifiAdapter, including label rows; changed only inside runnables posted to
     * mainHandler.
     */
    List<WifiTodoItem> wifiItems;
    WifiOperationDialog operationListDialog;
    private long usedDataSize;
    private long totalMonthFlow;
    int screenWidth;
    private Thread safeCheckThread;
    /**
     * Last known connection type; updateHeader and the end of the background check read it to
     * decide whether the boost button may be enabled.
     */
    int networkType;
    private AdManager adManager;
    /**
     * Network being connected or currently connected; onConnected only counts a connection as
     * successful when it matches this item's SSID.
     */
    WifiTodoItem currentWifi;
    /**
     * Forwards each registered Wi‑Fi broadcast to NetworkTypeUtil, which turns it into the
     * listener callbacks below; set to null once unregistered.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            networkUtil.handleEvent(intent);
        }
    };
    /**
     * Fallback text for a zero speed, replaced in onCreateView with a formatted "0" plus the byte
     * suffix.
     */
    private String zeroSpeedText = "0";
    /**
     * Adapter swapped into the list while Wi‑Fi is off or turning off, in place of wifiAdapter.
     */
    private BaseAdapter closedAdapter;
    /**
     * Stored per-network records keyed by raw SSID; a plain HashMap because it is only rebuilt and
     * read on the worker thread.
     */
    private HashMap<String, WifiConfigInfo> configInfoMap;
    ProgressBar progressBar;
    /**
     * Set when a connection starts and cleared on success, disconnect, wrong password or Wi‑Fi
     * turning off; while true, header redraws from type changes are held back.
     */
    boolean connecting = false;
    boolean connected = false;
    /**
     * True while the background check thread runs; clearing it from another callback makes that
     * thread stop at its next check and hide the progress bar.
     */
    boolean checking = false;
    /**
     * 切换网络环境是获取网络对应名称，wifi名称，手机运营商名称
     */
    private String networkName = "";

    /**
     * 是否是用户正主动连接网络，用户点击connect后，属于用户正在主动连接wifi
     */
    boolean userConnecting = false;
    /**
     * 当前显示界面是否是resume生命周期
     */
    private boolean resumed = false;
    /**
     * Lets onDisabled do its adapter swap and cleanup only when onDisabling has not already done
     * it; starts true so a first disable without a disabling callback is still handled.
     */
    private boolean wifiEnabled = true;
    
    public final WifiOperationDialog getOperationListDialog() {
        return this.operationListDialog;
    }

    /**
     * Sets the header name and state, then enables or disables the boost button from the shared
     * flags. A null state leaves the old state text, while an empty one clears it. Returns without
     * change when the name is empty after convertValidString.
     */
    final void updateHeader(String name, String state) {
    	if(TextUtils.isEmpty(NetworkTypeUtil.convertValidString(name))) {
			return;
		}
    	// while connecting, keep the header until a valid SSID is reported
    	if(connecting && NetworkTypeUtil.isInvalidSSID(this.networkUtil.getConnectionInfo())) {
    		return;
    	}
    	
        // Surrounding quotes from WifiInfo SSIDs are removed before display.
        if (!TextUtils.isEmpty(name)) {
            this.connectNameText.setText(NetworkTypeUtil.removeQuotedString(name));
        }
        if (state != null) {
        	this.connectStateText.setText(state);
        }
        
        // The boost button is enabled only when no safe check or connection is running and the
        // network type is not TYPE_FLIGHT_MODE. That type is the one setNetworkState shows with the
        // flighting_mode text.
        boolean canBoost = !this.checking && !this.connecting && this.networkType != NetworkTypeUtil.TYPE_FLIGHT_MODE;
        // For example, with checking false, connecting true and Wi‑Fi as the type, canBoost is
        // false and the gray, unclickable button is shown.
        updateButtonState(canBoost);
    }
    
    /**
     * true shows the speed row and a white, clickable button; false shows the state row, dims the
     * text to 25% white, hides the red tip and makes the button unclickable.
     */
    private void updateButtonState(boolean canBoost){
    	if(canBoost){
    		this.speedLayout.setVisibility(View.VISIBLE);
            this.stateLayout.setVisibility(View.GONE);
            checkText.setTextColor(Color.WHITE);
            this.checkButton.setBackgroundResource(R.drawable.shape_check_button);
    	}else{
    		this.speedLayout.setVisibility(View.GONE);
            this.stateLayout.setVisibility(View.VISIBLE);
            checkText.setTextColor(0x40ffffff);
            checkText.setShowRedTip(false);
            this.checkButton.setBackgroundResource(R.drawable.shape_check_button_gray);
    	}
    	this.checkButton.setClickable(canBoost);
    }

    /**
     * Starts the connection through NetworkTypeUtil, deleting an older configuration first when
     * asked, then records the given status for the SSID in WifiRecordManager. Callers pass 2 for
     * saved configurations and 1 for a network joined with a typed password.
     */
    private void connectWifi(WifiConfiguration config, int status, boolean isNeedDeleteOldNetwork) {
        if (isNeedDeleteOldNetwork) {
            this.networkUtil.connectNetworkAndDeleteOldConfi(config);
        } else {
            this.networkUtil.connectNetwork(config);
        }
        if (getActivity() != null) {
            WifiRecordManager.getInstance(getActivity().getApplicationContext()).updateState(config.SSID, status);
        }
    }

    /**
     * Shows the header text for a connection type: the current SSID for Wi‑Fi, the flight-mode
     * text with the button disabled, or a 2G/3G/4G label. For example, type 8196 with networkName
     * "Carrier" gives "Carrier" plus the 4G label, and an empty networkName gives the 4G label
     * plus the mobile network label.
     */
    public final void setNetworkState(int type) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // The type is stored for updateHeader. The button is enabled first; updateHeader or the
        // TYPE_FLIGHT_MODE case may then disable it again.
        this.networkType = type;
        updateButtonState(true);
        
        String hint = "";
        switch (type) {
            case NetworkTypeUtil.TYPE_WIFI:
                // The Wi‑Fi case returns directly, so the shared updateHeader call at the end of
                // the method is used only by the other types.
                String ssid = this.networkUtil.getConnectionInfo().getSSID();
                updateHeader(ssid, "");
                return;
            case NetworkTypeUtil.TYPE_FLIGHT_MODE:
                hint = getString(R.string.flighting_mode);
            	// Called after the enable at the top, so flight mode always ends with the button
            	// disabled.
            	updateButtonState(false);
                break;
            case 8193:
                hint = TextUtils.isEmpty(this.networkName) ? (getString(R.string.network_2g) + " " + getString(R.string.tools_bar_mobile_network)) : (this.networkName + " " + getString(R.string.network_2g));
                break;
            case 8194:
                hint = TextUtils.isEmpty(this.networkName) ? (getString(R.string.network_3g2) + " " + getString(R.string.tools_bar_mobile_network)) : (this.networkName + " " + getString(R.string.network_3g2));
                break;
            case 8196:
                hint = TextUtils.isEmpty(this.networkName) ? (getString(R.string.network_4g) + " " + getString(R.string.tools_bar_mobile_network)) : (this.networkName + " " + getString(R.string.network_4g));
                break;
            // Any type not listed gets an empty hint.
            default:
                hint = "";
                break;
        }
        updateHeader(hint, "");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.wifiApManager = new WifiApManager(getActivity());
    }

    /**
     * Builds the whole screen once per fragment instance: the cached rootView is returned as-is on
     * later calls, so handlers, receivers, listeners and ads are not created twice.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_wifi_connect, null);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            	// From Lollipop on, a 26dp top padding is added, which keeps the header clear of
            	// the status bar area.
            	this.rootView.setPadding(0,DensityUtil.dp2Px(26),0,0);
            }
            this.configInfoMap = new HashMap<>();
            // The worker thread for list building lives until onDestroy quits its looper.
            HandlerThread handlerThread = new HandlerThread("WifiConnectDevice");
            handlerThread.start();
            this.workHandler = new Handler(handlerThread.getLooper());
            this.mainHandler = new Handler();
            this.headerView = findViewById(R.id.wifi_connect_ad_title);
            this.progressBar = (ProgressBar) this.headerView.findViewById(R.id.title_progressBar);
            this.checkButton = (LinearLayout) this.headerView.findViewById(R.id.start_check2);
            this.checkText = (RedTipTextView) this.headerView.findViewById(R.id.start_check_text);
            this.checkText.setShowRedTip(false);
            this.connectNameText = (TextView) this.headerView.findViewById(R.id.connect_name);
            this.connectStateText = (TextView) this.headerView.findViewById(R.id.connect_state);
            if (getActivity() != null && !getActivity().isFinishing()) {
                this.preferences = getActivity().getSharedPreferences("wifiAcceleration", Activity.MODE_PRIVATE);
            }
            this.stateLayout = (LinearLayout) this.headerView.findViewById(R.id.state_layout);
            this.speedLayout = (LinearLayout) this.headerView.findViewById(R.id.speed_layout);
            this.downloadSpeedText = (TextView) this.headerView.findViewById(R.id.network_speed_num);
            this.uploadSpeedText = (TextView) this.headerView.findViewById(R.id.network_upload_speed_num);
            this.downloadIcon = this.headerView.findViewById(R.id.img_download);
            this.headerView.findViewById(R.id.img_download);
            this.preferences = getActivity().getSharedPreferences("wifiAcceleration", Activity.MODE_PRIVATE);
            this.swipeRefreshLayout = (DisableSwipeRefreshLayout) this.rootView.findViewById(R.id.swipeRefreshLayout);
            this.networkUtil = new NetworkTypeUtil(getActivity());
            this.nativeAdContainer = (LinearLayout) this.headerView.findViewById(R.id.nativeAdContainer);
            this.listView = (ListView) findViewById(R.id.wifi_connect_listview);
            this.scanResults = new ArrayList<>();
            this.configMap = new ConcurrentHashMap<>();
            this.wifiItems = new ArrayList<>();
            this.wifiAdapter = new WifiListAdapter(this.wifiItems, getActivity(), this);
            this.listView.setAdapter(this.wifiAdapter);
            this.swipeRefreshLayout.setRefreshAble(true);
            this.closedAdapter = new WifiOffAdapter(getActivity(), this);

            // For right-to-left layouts the download icon and the two speed texts get mirrored
            // margins.
            if (getActivity() != null && !getActivity().isFinishing() && LayoutUtils.isLayoutReverse(getActivity())) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.downloadIcon.getLayoutParams();
                lp.rightMargin = DensityUtil.dp2Px(72);
                this.downloadIcon.setLayoutParams(lp);

                LinearLayout.LayoutParams downloadParams = (LinearLayout.LayoutParams) this.downloadSpeedText.getLayoutParams();
                downloadParams.leftMargin = 0;
                this.downloadSpeedText.setLayoutParams(downloadParams);

                LinearLayout.LayoutParams uploadParams = (LinearLayout.LayoutParams) this.uploadSpeedText.getLayoutParams();
                uploadParams.leftMargin = DensityUtil.dp2Px(72);
                uploadParams.rightMargin = 0;
                this.uploadSpeedText.setLayoutParams(uploadParams);
            }

            this.zeroSpeedText = getActivity().getResources().getString(R.string.fileSizeSuffix, NumberUtils.formatNumber(getActivity(), 0.0f), getString(R.string.byteShort));
            this.checkText.setText(R.string.network_boost_title);
            // The boost button opens the speed boost screen and clears its red tip.
            this.checkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    ActivityNavigator.toSpeedBoost(getActivity(), false);
                    checkText.setShowRedTip(false);
                }
            });
            
            // Pull to refresh only asks for a new scan; the list updates when the scan-results
            // broadcast leads to onScanResultAvailable.
            this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                	networkUtil.startScan();
                }
            });
            this.swipeRefreshLayout.setColorSchemeColors(0xffa7cc32, 0xfffab533, 0xffb4b4b4);

            // One operation dialog is reused for every row; setData fills it before each show.
            this.operationListDialog = new WifiOperationDialog(getActivity(), null, this);
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
                    if (getActivity() == null) {
                        return;
                    }
                    // Header views shift list positions, so the item index is the position minus
                    // the header count; taps on a header or past the end do nothing.
                    int index = position - WifiConnectFragment.this.listView.getHeaderViewsCount();
                    if (index < 0 || index >= WifiConnectFragment.this.wifiItems.size()) {
                        return;
                    }
                    final WifiTodoItem item = WifiConnectFragment.this.wifiItems.get(index);
                    // Rows with status 3 or 4 open the operations dialog; fillWifiItem gives 4 to
                    // the network that is currently connected.
                    switch (item.getStatus()) {
                        case 3:
                        case 4:
                            WifiConnectFragment.this.operationListDialog.setData(WifiConnectFragment.this.getActivity(), item);
                            WifiConnectFragment.this.operationListDialog.show();
                            return;
                        default:
                            switch (item.getType()) {
                                // Type 1 rows have a saved configuration, so they connect directly
                                // with it; nothing happens if the configuration has since been
                                // removed from configMap.
                                case 1:
                                    WifiConfiguration wifiConfiguration = WifiConnectFragment.this.configMap.get(NetworkTypeUtil.removeQuotedString(item.getSsid()));
                                    if (wifiConfiguration != null) {
                                    	// The button is disabled before connecting is set true, so
                                    	// a click cannot start a boost while the connection is
                                    	// under way.
                                    	updateButtonState(false);
                                        String titleSsid = WifiConnectFragment.this.networkUtil.getConnectionInfo().getSSID();
                                        String stateText = getString(R.string.tools_bar_wifi_connecting);
                                        WifiConnectFragment.this.connecting = true;
                                        WifiConnectFragment.this.connected = false;
                                        WifiConnectFragment.this.updateHeader(titleSsid, stateText);
                                        WifiConnectFragment.this.connectWifi(wifiConfiguration, 2, false);
                                        return;
                                    }
                                    return;
                                case 2:
                                case 3:
                                    // Open (type 2) and password-needing (type 3) rows both go
                                    // through the password dialog; any dialog still showing is
                                    // dismissed first so only one exists.
                                    if (getActivity() == null || getActivity().isFinishing()) {
                                        return;
                                    }
                                    if (WifiConnectFragment.this.passwordDialog != null && WifiConnectFragment.this.passwordDialog.isShowing()) {
                                        WifiConnectFragment.this.passwordDialog.dismiss();
                                    }
                                    // The callback runs only while the fragment is visible. It
                                    // builds a configuration from the typed password and the row's
                                    // encryption mode, marks a user-started connection and then
                                    // connects.
                                    WifiConnectFragment.this.passwordDialog = new WifiPasswordDialog(getActivity(), item) {
                                        @Override
                                        public final void onclick(WifiTodoItem wi, String password, int securityMode) {
                                            if (WifiConnectFragment.this.isVisible()) {
                                                WifiConfiguration wifiConfiguration = WifiConnectFragment.this.networkUtil.createWifiInfo(wi.getSsid(), password, wi.getEncryptionMode());
                                                WifiConnectFragment.this.userConnecting = true;
                                                WifiConnectFragment.this.connecting = true;
                                                WifiConnectFragment.this.connected = false;
                                                String titleSsid = WifiConnectFragment.this.networkUtil.getConnectionInfo().getSSID();
                                                String stateText = WifiConnectFragment.this.getString(R.string.tools_bar_wifi_connecting);
                                                WifiConnectFragment.this.updateHeader(titleSsid, stateText);
                                                // The old configuration is deleted before connecting
                                                // unless the stored last connect state or last
                                                // encryption mode is 1; for example, a row whose
                                                // last encryption mode is 1 reconnects without
                                                // deleting.
                                                WifiConnectFragment.this.connectWifi(wifiConfiguration, 1, (wi == null || wi.getLastConnectState() == null || wi.getLastConnectState().intValue() != 1) && (wi == null || wi.getLastEncryptionMode() == null || wi.getLastEncryptionMode().intValue() != 1));
                                                WifiConnectFragment.this.currentWifi = wi;
                                                updateButtonState(false);
                                                // A new scan is requested so the list soon reflects
                                                // the new connection state.
                                                WifiConnectFragment.this.networkUtil.startScan();
                                                wi.setPassWord(password);
                                                // The new configuration is stored under its unquoted
                                                // SSID, so the list treats the network as saved even
                                                // before the next depthRefreshListView; the password
                                                // is recorded against the BSSID.
                                                WifiConnectFragment.this.configMap.put(NetworkTypeUtil.removeQuotedString(wifiConfiguration.SSID), wifiConfiguration);
                                                if (WifiConnectFragment.this.getActivity() != null) {
                                                    WifiRecordManager.getInstance(WifiConnectFragment.this.getActivity().getApplicationContext()).updatePassword(wi.getBssid(), wi.getPassWord());
                                                }
                                                WifiConnectFragment.this.refreshListView();
                                            }
                                        }
                                    };
                                    
                                    WifiConnectFragment.this.passwordDialog.show();
                                    // The width is applied after show(), so the dialog spans the
                                    // full screen width measured below.
                                    WindowManager.LayoutParams lp = WifiConnectFragment.this.passwordDialog.getWindow().getAttributes();
                                    lp.width = WifiConnectFragment.this.screenWidth;
                                    WifiConnectFragment.this.passwordDialog.getWindow().setAttributes(lp);
                                    return;
                                default:
                                    return;
                            }
                    }
                }
            });
            // The fragment receives NetworkTypeUtil's state callbacks, which the receiver
            // registered below drives.
            this.networkUtil.setWifiStateListener(this);
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            this.screenWidth = dm.widthPixels;
            this.density = dm.density;
            // Network state, Wi‑Fi state, supplicant state, network ID and scan-result broadcasts
            // are all routed to NetworkTypeUtil.handleEvent.
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            // A failed registration is ignored; the screen then gets no Wi‑Fi callbacks.
            try {
                getActivity().registerReceiver(this.wifiReceiver, filter);
            } catch (Exception e) {
            }
            // The ad is loaded without auto-show into the header view; only a loaded Facebook ad
            // makes nativeAdContainer visible, and the other callbacks only log.
            this.adManager = new AdManager();
            this.adManager.context = getActivity();
            this.adManager.activity = getActivity();
            this.adManager.autoShow = false;
            AdHelper.setAdId(this.adManager, "WIFI_CONNECT");
            this.adManager.facebookLayoutId = R.layout.facebook_listview_ad;
            this.adManager.admobContentLayoutId = R.layout.admob_listview_ad_content;
            this.adManager.admobInstallLayoutId = R.layout.admob_listview_ad_install;
            this.adManager.rootView = this.headerView;
            this.adManager.setCallback(new AdManager.AdListener() {
                @Override
                public final void onAdmobLoaded() {
                    LogUtil.e("WifiConnectFragment3", "onAdmobLoaded");
                }

                @Override
                public final void onAdmobFailed(int errorCode) {
                    LogUtil.e("WifiConnectFragment3", "onAdmobFailed = " + errorCode);
                }

                @Override
                public final void onFbLoaded() {
                    LogUtil.e("WifiConnectFragment3", "onFbLoaded");
                    WifiConnectFragment.this.nativeAdContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public final void onFbFailed(int errorCode) {
                    LogUtil.e("WifiConnectFragment3", "onFbFailed = " + errorCode);
                }

                @Override
                public final void onFbInflate(int type) {
                }
            });
            this.adManager.initAd();
            // registerSticky delivers the latest sticky events, such as connection type or speed,
            // to the onEventMainThread methods as soon as the fragment registers.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().registerSticky(this);
            }
            // The initial header and connected flag come from the current active network and
            // supplicant state, since no broadcast may arrive before the screen is shown.
            this.networkType = NetworkTypeUtil.getType(((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo());
            setNetworkState(this.networkType);
            this.connected = this.networkUtil.getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED;
        }
        return this.rootView;
    }

    @Override
    public final void onDestroy() {
        // Pending UI runnables are dropped and the worker looper is quit, so list work still
        // queued never runs after destruction.
        this.mainHandler.removeCallbacksAndMessages(null);
        this.workHandler.getLooper().quit();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        Activity activity = getActivity();
        if (activity != null && this.wifiReceiver != null) {
            activity.unregisterReceiver(this.wifiReceiver);

            // Clearing the field keeps a later call from unregistering the receiver twice.
            this.wifiReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // resumed gates the automatic check started from onConnected; each resume also rebuilds
        // the list and refreshes the ad.
        this.resumed = true;
        this.closedAdapter.notifyDataSetChanged();
        depthRefreshListView(false);
        updateAD();
        // Scan mode is posted as on while this screen is resumed and as off from onPause.
        EventBusHelper.postRemote(new EventWifiScanMode(true), true);
    }

    @Override
    public final void onPause() {
        if (this.operationListDialog != null && this.operationListDialog.isShowing()) {
            this.operationListDialog.dismiss();
        }
        if (this.passwordDialog != null && this.passwordDialog.isShowing()) {
            this.passwordDialog.dismiss();
        }
        // Both dialogs are dismissed when the screen pauses so none is left attached to a paused
        // screen.
        this.resumed = false;
        EventBusHelper.postRemote(new EventWifiScanMode(false), true);
        super.onPause();
    }

    /**
     * Posts the status text change to the main thread, because runSafeCheck calls this from the
     * background check thread.
     */
    private void showStatusText(final int resId) {
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (WifiConnectFragment.this.getActivity() == null || WifiConnectFragment.this.getActivity().isFinishing()) {
                    return;
                }
                WifiConnectFragment.this.connectStateText.setText(resId);
            }
        });
    }

    /**
     * Posted to the main thread: hides the progress bar and clears the state text; used whenever
     * the check is cancelled midway.
     */
    final void hideProgress() {
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (WifiConnectFragment.this.getActivity() == null || WifiConnectFragment.this.getActivity().isFinishing()) {
                    return;
                }
                WifiConnectFragment.this.progressBar.setVisibility(View.GONE);
                WifiConnectFragment.this.connectStateText.setText("");
            }
        });
    }

    /**
     * Runs the check stages in order on the calling background thread, posting a status line for
     * each, and returns 0 to 5. It returns 1 when the encryption type is 1 or -1, 2 when checkDns
     * fails, 3 when checkArp reports true, 4 when checkHttpsHook reports true, and 5 when all
     * stages pass. It returns 0 when checking is cleared between stages, which hides the progress
     * instead.
     */
    final int runSafeCheck() {
        int retValue = 0;
        showStatusText(R.string.get_wifi_info);
        if (!this.checking) {
            hideProgress();
        } else {
            // The first stage waits one second before testing the encryption type.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!this.checking) {
                hideProgress();
            } else {
                showStatusText(R.string.check_encryption);
                // An encryption result of 1 ends the check at once without calling hideProgress;
                // the caller's later steps end it.
                if (this.networkUtil.getEncryptionType() == 1 || this.networkUtil.getEncryptionType() == -1) {
                    retValue = 1;
                    showStatusText(R.string.wifi_weak_encryption);
                } else if (!this.checking) {
                    hideProgress();
                } else {
                    showStatusText(R.string.check_dns);
                    // checking is read again after each slow network test, so a disconnect during
                    // a test still cancels before a result is set.
                    if (!this.networkUtil.checkDns()) {
                        if (!this.checking) {
                            hideProgress();
                        } else {
                            retValue = 2;
                            showStatusText(R.string.dns_hijacking);
                        }
                    } else if (!this.checking) {
                        hideProgress();
                    } else {
                        showStatusText(R.string.check_arp);
                        if (this.networkUtil.checkArp()) {
                            if (!this.checking) {
                                hideProgress();
                            } else {
                                retValue = 3;
                                showStatusText(R.string.arp_attack);
                            }
                        } else if (!this.checking) {
                            hideProgress();
                        } else {
                            showStatusText(R.string.check_ssl);
                            if (this.networkUtil.checkHttpsHook()) {
                                if (!this.checking) {
                                    hideProgress();
                                } else {
                                    retValue = 4;
                                    showStatusText(R.string.ssl_hijacking);
                                }
                            } else if (!this.checking) {
                                hideProgress();
                            } else {
                                // 5 is the only result that makes the caller post
                                // EventNetworkRefresh.
                                retValue = 5;
                                showStatusText(R.string.wifi_safe);
                            }
                        }
                    }
                }
            }
        }
        return retValue;
    }

    private View findViewById(int id) {
        return this.rootView.findViewById(id);
    }

    /**
     * Queues updateWifiList on the worker thread, reusing the current scanResults and configMap
     * without a new query; depthRefreshListView reloads those first.
     */
    public final void refreshListView() {
        this.workHandler.post(new Runnable() {
            @Override
            public final void run() {
                WifiConnectFragment.this.updateWifiList();
            }
        });
    }

    /**
     * Copies scan data and any stored record for the SSID into the item, then sets its status.
     * Encryption mode is 3 for WPA, 2 for WEP and 1 otherwise. The item's type must be set before
     * this call because the status depends on it.
     */
    private void fillWifiItem(WifiTodoItem wifiTodoItem, ScanResult scanResult, boolean savePassword) {
        WifiConfigInfo configInfo = this.configInfoMap.get(scanResult.SSID);
        wifiTodoItem.setSsid(scanResult.SSID);
        wifiTodoItem.setBssid(scanResult.BSSID);
        wifiTodoItem.setSavePassword(savePassword);
        wifiTodoItem.setIsLabel(false);
        wifiTodoItem.setLevel(scanResult.level);
        // WPA is checked first, so a capabilities string listing both WPA and WEP gives mode 3.
        if (scanResult.capabilities.contains("WPA")) {
            wifiTodoItem.setEncryptionMode(3);
        } else if (scanResult.capabilities.contains("WEP")) {
            wifiTodoItem.setEncryptionMode(2);
        } else {
            wifiTodoItem.setEncryptionMode(1);
        }
        // Integer division picks the band: 2437 / 2000 is 1, giving "2.4GHZ", while 5180 / 2000 is
        // 2, giving "5.0GHZ".
        if (scanResult.frequency / 2000 == 1) {
            wifiTodoItem.setFrequency("2.4GHZ");
        } else {
            wifiTodoItem.setFrequency("5.0GHZ");
        }
        // Stored history, test and connection data is copied only when a record exists; the two
        // nullable last-state fields keep the item's own values when the record has none.
        if (configInfo != null) {
            wifiTodoItem.setHistorySpeed(configInfo.getHistorySpeed());
            wifiTodoItem.setHistorySpeedTime(configInfo.getHistorySpeedTime());
            wifiTodoItem.setSafeTestTime(configInfo.getSafeTestTime());
            wifiTodoItem.setSafeTestResult(configInfo.getSafeTestResult());
            wifiTodoItem.setPassWord(configInfo.getPassWord());
            wifiTodoItem.setLongitude(configInfo.getLongitude());
            wifiTodoItem.setLatitude(configInfo.getLatitude());
            wifiTodoItem.setLastConnectTime(configInfo.getLastConnectTime());
            wifiTodoItem.setConnectTimes(configInfo.getConnectTimes());
            if (configInfo.getLastConnectState() != null) {
                wifiTodoItem.setLastConnectState(configInfo.getLastConnectState());
            }
            if (configInfo.getLastEncryptionMode() != null) {
                wifiTodoItem.setLastEncryptionMode(configInfo.getLastEncryptionMode());
            }
        }
        WifiInfo wifiInfo = this.networkUtil.getConnectionInfo();
        int status;
        if (wifiInfo != null) {
            boolean isActiveWifi = NetworkTypeUtil.isSameSSID(wifiInfo.getSSID(), wifiTodoItem.getSsid());
            // The network matching the system's connection gets 5 while connecting and 4 once
            // connected; every other row gets 2 when saved (type 1) and 1 otherwise.
            if (isActiveWifi && this.connecting) {
                status = 5;
            } else if (isActiveWifi && this.connected) {
                status = 4;
            } else {
                status = wifiTodoItem.getType() == 1 ? 2 : 1;
            }
        } else {
            // Without connection info every row gets status -1.
            status = -1;
        }
        wifiTodoItem.setStatus(status);
    }

    /**
     * Runs on the worker thread. It sorts each deduplicated scan result into saved (type 1), open
     * (type 2) or password-needing (type 3) lists, sorts each list, then posts a runnable that
     * rebuilds wifiItems with a label row before each non-empty group.
     */
    private void updateWifiList() {
        // EventNetworkRefresh is posted from the worker thread each time the list is rebuilt.
        EventBus.getDefault().post(new EventNetworkRefresh());
        final ArrayList<WifiTodoItem> freeList = new ArrayList<>();
        final ArrayList<WifiTodoItem> publicList = new ArrayList<>();
        final ArrayList<WifiTodoItem> passwordList = new ArrayList<>();
        WifiInfo wifiInfo = this.networkUtil.getConnectionInfo();
        // The row matching the current connection becomes currentWifi and is flagged as the title
        // item, whatever group it lands in.
        for (ScanResult aScanResult : this.scanResults) {
            WifiConfigInfo aBean = this.configInfoMap.get(aScanResult.SSID);
            WifiConfiguration aConfig = this.configMap.get(NetworkTypeUtil.removeQuotedString(aScanResult.SSID));
            // An encrypted network with a saved configuration and no stored record goes to the
            // saved group.
            if (aConfig != null && aBean == null && (aScanResult.capabilities.contains("WEP") || aScanResult.capabilities.contains("WPA"))) {
                WifiTodoItem wifiTodoItem = new WifiTodoItem();
                wifiTodoItem.setType(1);
                fillWifiItem(wifiTodoItem, aScanResult, true);
                if (wifiInfo != null && NetworkTypeUtil.isSameSSID(wifiTodoItem.getSsid(), wifiInfo.getSSID())) {
                    this.currentWifi = wifiTodoItem;
                    this.currentWifi.setTitle(true);
                }
                freeList.add(wifiTodoItem);
            } else {
                // With a stored record, a saved encrypted network stays in the saved group only if
                // neither its last connect state nor its last encryption mode is 1; otherwise it
                // falls through to the password group below.
                if (aConfig != null && aBean != null && ((aScanResult.capabilities.contains("WEP") || aScanResult.capabilities.contains("WPA")) && (aBean.getLastConnectState() == null || aBean.getLastConnectState().intValue() != 1) && (aBean.getLastEncryptionMode() == null || aBean.getLastEncryptionMode().intValue() != 1))) {
                    WifiTodoItem wifiTodoItem = new WifiTodoItem();
                    wifiTodoItem.setType(1);
                    fillWifiItem(wifiTodoItem, aScanResult, true);
                    if (wifiInfo != null && NetworkTypeUtil.isSameSSID(wifiTodoItem.getSsid(), wifiInfo.getSSID())) {
                        this.currentWifi = wifiTodoItem;
                        this.currentWifi.setTitle(true);
                    }
                    freeList.add(wifiTodoItem);
                } else if (!aScanResult.capabilities.contains("WEP") && !aScanResult.capabilities.contains("WPA")) {
                    WifiTodoItem wifiTodoItem = new WifiTodoItem();
                    wifiTodoItem.setType(2);
                    fillWifiItem(wifiTodoItem, aScanResult, false);
                    if (wifiInfo != null && NetworkTypeUtil.isSameSSID(wifiTodoItem.getSsid(), wifiInfo.getSSID())) {
                        this.currentWifi = wifiTodoItem;
                        this.currentWifi.setTitle(true);
                    }
                    publicList.add(wifiTodoItem);
                } else if (aScanResult.capabilities.contains("WEP") || aScanResult.capabilities.contains("WPA")) {
                    WifiTodoItem wifiTodoItem = new WifiTodoItem();
                    wifiTodoItem.setType(3);
                    fillWifiItem(wifiTodoItem, aScanResult, false);
                    if (wifiInfo != null && NetworkTypeUtil.isSameSSID(wifiTodoItem.getSsid(), wifiInfo.getSSID())) {
                        this.currentWifi = wifiTodoItem;
                        this.currentWifi.setTitle(true);
                    }
                    passwordList.add(wifiTodoItem);
                }
            }
        }
        // Order inside each group comes from WifiTodoItem's own ordering.
        Collections.sort(freeList);
        Collections.sort(publicList);
        Collections.sort(passwordList);
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                // The list is cleared before the activity check, so a finishing screen ends with
                // an empty list rather than stale rows.
                WifiConnectFragment.this.wifiItems.clear();
                if (WifiConnectFragment.this.getActivity() == null || WifiConnectFragment.this.getActivity().isFinishing()) {
                    return;
                }
                if (freeList.size() > 0) {
                    WifiTodoItem wifiTodoItem = new WifiTodoItem();
                    wifiTodoItem.setIsLabel(true);
                    wifiTodoItem.setLabelText(WifiConnectFragment.this.getString(R.string.free_wifi));
                    WifiConnectFragment.this.wifiItems.add(wifiTodoItem);
                    WifiConnectFragment.this.wifiItems.addAll(freeList);
                }
                if (publicList.size() > 0) {
                    WifiTodoItem wifiTodoItem = new WifiTodoItem();
                    wifiTodoItem.setIsLabel(true);
                    wifiTodoItem.setLabelText(WifiConnectFragment.this.getString(R.string.public_wifi));
                    WifiConnectFragment.this.wifiItems.add(wifiTodoItem);
                    WifiConnectFragment.this.wifiItems.addAll(publicList);
                }
                if (passwordList.size() > 0) {
                    WifiTodoItem wifiTodoItem = new WifiTodoItem();
                    wifiTodoItem.setIsLabel(true);
                    wifiTodoItem.setLabelText(WifiConnectFragment.this.getString(R.string.password_needed));
                    WifiConnectFragment.this.wifiItems.add(wifiTodoItem);
                    WifiConnectFragment.this.wifiItems.addAll(passwordList);
                }
                // The pull-to-refresh spinner stops here, once the new rows are in place.
                WifiConnectFragment.this.swipeRefreshLayout.setRefreshing(false);
                WifiConnectFragment.this.wifiAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Reloads stored records, scan results and saved configurations on the worker thread and then
     * rebuilds the list. When Wi‑Fi is not enabled and force is false, it only refreshes the
     * closed adapter. openWifi passes true so the reload starts while Wi‑Fi is still turning on.
     */
    public final void depthRefreshListView(boolean force) {
        int wifiState = this.networkUtil.getWifiState();
        if (wifiState != WifiManager.WIFI_STATE_ENABLED && !force) {
            this.closedAdapter.notifyDataSetChanged();
        } else {
            this.workHandler.post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        if (WifiConnectFragment.this.getActivity() == null || WifiConnectFragment.this.getActivity().isFinishing()) {
                            return;
                        }
                        // Stored records are re-read from the database on every reload, so edits
                        // made on other screens show up here.
                        WifiConnectFragment.this.configInfoMap.clear();
                        for (WifiConfigInfo aConfigInfo : DaoManager.queryWifiConfigurationBean(WifiConnectFragment.this.getActivity(), new WifiConfigurationQuery())) {
                            WifiConnectFragment.this.configInfoMap.put(aConfigInfo.getSsid(), aConfigInfo);
                        }
                        List<ScanResult> results = WifiConnectFragment.this.networkUtil.getWifiList();
                        // An empty or null scan keeps the previous results, so a temporarily empty
                        // scan does not blank the list.
                        if (!(results == null || results.size() == 0)) {
                            WifiConnectFragment.this.scanResults.clear();
                            WifiConnectFragment.this.scanResults.addAll(results);
                        }
                        // With no results at all, nothing below runs: the adapter is not swapped
                        // back and the list is not rebuilt.
                        if (WifiConnectFragment.this.scanResults != null && WifiConnectFragment.this.scanResults.size() != 0) {
                            // Once results exist and Wi‑Fi is enabled or enabling, the Wi‑Fi
                            // adapter replaces the closed adapter and pull to refresh is allowed
                            // again.
                            WifiConnectFragment.this.mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    if (WifiConnectFragment.this.getActivity() == null || WifiConnectFragment.this.getActivity().isFinishing()) {
                                        return;
                                    }
                                    int wifiState = WifiConnectFragment.this.networkUtil.getWifiState();
                                    if (wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_ENABLING) {
                                        WifiConnectFragment.this.listView.setAdapter(WifiConnectFragment.this.wifiAdapter);
                                        WifiConnectFragment.this.swipeRefreshLayout.setRefreshAble(true);
                                    }
                                }
                            });
                            // Only the strongest result per SSID is kept; for example, "Home" at
                            // -70 and at -55 leaves the -55 entry, and a tie keeps the first one
                            // seen.
                            HashMap<String, ScanResult> ssidResultMap = new HashMap<>();
                            Iterator<ScanResult> iterator = WifiConnectFragment.this.scanResults.iterator();
                            while (iterator.hasNext()) {
                                ScanResult scanResult = iterator.next();
                                ScanResult strongestResult = ssidResultMap.get(scanResult.SSID);
                                if (strongestResult == null) {
                                	ssidResultMap.put(scanResult.SSID, scanResult);
                                } else if (scanResult.level > strongestResult.level) {
                                	ssidResultMap.put(scanResult.SSID, scanResult);
                                }
                            }
                            // Results with an empty SSID are dropped when the list is refilled
                            // from the map.
                            WifiConnectFragment.this.scanResults.clear();
                            for (String ssid : ssidResultMap.keySet()) {
                                if (!TextUtils.isEmpty(ssid)) {
                                    WifiConnectFragment.this.scanResults.add(ssidResultMap.get(ssid));
                                }
                            }
                            // configMap is rebuilt from the system's saved configurations, so
                            // configurations added locally by the password dialog are replaced by
                            // what the system reports.
                            WifiConnectFragment.this.configurations = WifiConnectFragment.this.networkUtil.getConfiguration();
                            WifiConnectFragment.this.configMap.clear();
                            for (WifiConfiguration config : WifiConnectFragment.this.configurations) {
                            	WifiConnectFragment.this.configMap.put(NetworkTypeUtil.removeQuotedString(config.SSID), config);
                            }
                            WifiConnectFragment.this.updateWifiList();
                        }
                    } catch (Exception e) {
                        // Any failure while reloading is printed and the list keeps its last
                        // contents.
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Turns Wi‑Fi on when it is fully disabled at the moment the main screen is opened.
     */
    public final void onEventMainThread(EventOpenMain event) {
        if (this.networkUtil.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
            this.networkUtil.openWifi();
        }
    }

    /**
     * Shows the opening or closing text; closing also hides the check progress bar.
     */
    public final void onEventMainThread(EventWifiSwitch event) {
        if (event.opening) {
        	updateHeader(getString(R.string.opening_wifi), "");
        } else {
        	updateHeader(getString(R.string.closeing_wifi), "");
            this.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the new connection type and operator or network name for setNetworkState.
     */
    public final void onEventMainThread(EventConnectionTypeChanged event) {
        this.networkType = event.type;
        this.networkName = event.networkName;
        int wifiState = this.networkUtil.getWifiState();
        // While a connection is under way the header keeps its connecting text, unless Wi‑Fi is
        // turning off or already off.
        if (!this.connecting || wifiState == WifiManager.WIFI_STATE_DISABLING || wifiState == WifiManager.WIFI_STATE_DISABLED) {
            setNetworkState(this.networkType);
        }
    }

    /**
     * Speeds are formatted with the zero text as fallback and shown per second.
     */
    public final void onEventMainThread(EventRefreshSpeed event) {
        String upSpeedString = FileSizeUtils.formatFileSize(getActivity(), event.uploadSpeed, this.zeroSpeedText);
        String downSpeedString = FileSizeUtils.formatFileSize(getActivity(), event.downloadSpeed, this.zeroSpeedText);
        this.uploadSpeedText.setText(upSpeedString + "/s");
        this.downloadSpeedText.setText(downSpeedString + "/s");
    }

    public final void onEventMainThread(EventTodayWeekMonthFolw event) {
        // Only a positive used-flow value replaces the stored figures, so a zero report keeps the
        // last known values.
        if (event.usedFlow > 0) {
            this.usedDataSize = event.usedFlow;
            this.totalMonthFlow = event.totalMonthFlow;
            this.closedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The two getters expose the flow figures stored by the flow event handler.
     */
    public final long getUsedDataSize() {
        return this.usedDataSize;
    }

    public final long geTotalMonthFlow() {
        return this.totalMonthFlow;
    }

    /**
     * Casts the host to MainActivity and checks for tab index 2; a missing or finishing activity
     * counts as inactive.
     */
    private boolean isMainTabActive() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return false;
        }
        return ((MainActivity) getActivity()).currentTab == 2;
    }

    /**
     * The ad is refreshed only while this tab is the active one.
     */
    public final void updateAD() {
        if (this.adManager != null && isMainTabActive()) {
            this.adManager.refreshAd();
        }
    }

    /**
     * Forces a list reload, turns off any hotspot through WifiApManager, then asks NetworkTypeUtil
     * to enable Wi‑Fi.
     */
    public final void openWifi() {
        updateHeader(getString(R.string.opening_wifi), "");
        if (this.networkUtil != null) {
            depthRefreshListView(true);
            this.wifiApManager.closeWifiAp();
            this.networkUtil.openWifi();
        }
    }

    public final float getDensity() {
        return this.density;
    }

    /**
     * Each new scan result triggers a full reload, unless Wi‑Fi is off.
     */
    @Override
    public final void onScanResultAvailable() {
        depthRefreshListView(false);
    }

    @Override
    public final void onScanning() {
    }

    /**
     * While an address is obtained, the header shows the current SSID with the getting-IP text.
     */
    @Override
    public final void onObtainAddress() {
        String ssid = this.networkUtil.getConnectionInfo().getSSID();
        updateHeader(ssid, getString(R.string.geting_ip));
    }

    /**
     * Handles only Wi‑Fi connections, and only when the system's connection matches currentWifi
     * with a completed supplicant state. It then clears the connecting flags and records state 2.
     * If this network has not been checked today, this tab is active and the screen is resumed, it
     * starts the background check. Otherwise it shows the boost text after one second.
     */
    @Override
    public final void onConnected(NetworkInfo networkInfo) {
    	if(networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
	    	if(this.getActivity() == null){
	    		return;
	    	}
	    	WifiManager mgr = (WifiManager) this.getActivity().getSystemService(Context.WIFI_SERVICE);
	    	if(mgr == null){
	    		return;
	    	}
	    	
	    	WifiInfo info = mgr.getConnectionInfo();
	    	// With no currentWifi, a Wi‑Fi connection is ignored here, so the flags are left as
	    	// they were.
	    	if (info != null && this.currentWifi != null) {
	        	SupplicantState curSupplicantState = info.getSupplicantState();
	            // Both SSIDs are compared in quoted form, so a system SSID in quotes matches a
	            // stored one without them.
	            boolean connectSuccess = NetworkTypeUtil.convertToQuotedString(info.getSSID()).equals(NetworkTypeUtil.convertToQuotedString(this.currentWifi.getSsid())) && curSupplicantState == SupplicantState.COMPLETED;
	            if (!connectSuccess) {
	                return;
	            }
	            this.connecting = false;
	            this.userConnecting = false;
	            this.connected = true;
	            String ssid = this.networkUtil.getConnectionInfo().getSSID();
	            Activity activity = getActivity();
	            if (activity != null) {
	                WifiRecordManager.getInstance(activity.getApplicationContext()).updateState(ssid, 2);
	            }
	            updateHeader(ssid, getString(R.string.connected));
	            // The check runs at most once per day per network, based on the item's safe test
	            // time.
	            if (!NumberUtils.thisTimeIsToday(this.currentWifi.getSafeTestTime()) && isMainTabActive() && this.resumed) {
	                // A new thread is started only when no check is flagged and any earlier check
	                // thread has finished.
	                if (!this.checking && (this.safeCheckThread == null || !this.safeCheckThread.isAlive())) {
	                    this.safeCheckThread = new Thread() {
	                        @Override
	                        public final void run() {
	                            // The thread waits 500 ms, rebuilds the list, shows the progress,
	                            // waits 200 to 699 ms, runs runSafeCheck, stores the result and
	                            // waits 500 ms more before finishing. Before each step it tests
	                            // checking, so a disconnect or Wi‑Fi switch-off cancels it with
	                            // hideProgress.
	                            int needWaitTime = 0;
	                            try {
	                                Thread.sleep(500);
	                            } catch (InterruptedException e) {
	                                e.printStackTrace();
	                            }
	                            WifiConnectFragment.this.refreshListView();
	                            if (!WifiConnectFragment.this.checking) {
	                                WifiConnectFragment.this.hideProgress();
	                            } else {
	                                WifiConnectFragment.this.mainHandler.post(new Runnable() {
	                                    @Override
	                                    public final void run() {
	                                        if (WifiConnectFragment.this.getActivity() == null || WifiConnectFragment.this.getActivity().isFinishing()) {
	                                            return;
	                                        }
	                                        WifiConnectFragment.this.connectStateText.setText(R.string.safe_checking);
	                                        WifiConnectFragment.this.progressBar.setVisibility(View.VISIBLE);
	                                    }
	                                });
	                                if (!WifiConnectFragment.this.checking) {
	                                    WifiConnectFragment.this.hideProgress();
	                                } else {
	                                    try {
	                                        // Math.random() is below 1, so the wait is from 200 up
	                                        // to 699 ms once cast to int.
	                                        needWaitTime = (int) ((Math.random() * 500.0d) + 200.0d);
	                                        Thread.sleep((long) needWaitTime);
	                                    } catch (InterruptedException e) {
	                                        e.printStackTrace();
	                                    }
	                                    if (!WifiConnectFragment.this.checking) {
	                                        WifiConnectFragment.this.hideProgress();
	                                    } else {
	                                        final int checkResult = WifiConnectFragment.this.runSafeCheck();
	                                        // Only a result from 0 to 5 is stored in
	                                        // WifiRecordManager for the current record.
	                                        if (checkResult >= 0 && checkResult <= 5 && WifiConnectFragment.this.getActivity() != null) {
	                                            WifiRecordManager.getInstance(WifiConnectFragment.this.getActivity().getApplicationContext()).updateSafe(checkResult);
	                                        }
	                                        if (!WifiConnectFragment.this.checking) {
	                                            WifiConnectFragment.this.hideProgress();
	                                        } else {
	                                            try {
	                                                Thread.sleep(500);
	                                            } catch (InterruptedException e) {
	                                                e.printStackTrace();
	                                            }
	                                            // checking is cleared on this thread before the
	                                            // final UI update, so the button state computed
	                                            // below can become enabled.
	                                            WifiConnectFragment.this.checking = false;
	                                            WifiConnectFragment.this.mainHandler.post(new Runnable() {
	                                                @Override
	                                                public final void run() {
	                                                    if (WifiConnectFragment.this.getActivity() == null || WifiConnectFragment.this.getActivity().isFinishing()) {
	                                                        return;
	                                                    }
	                                                    WifiConnectFragment.this.progressBar.setVisibility(View.GONE);
	                                                    if (checkResult == 5) {
	                                                        EventBus.getDefault().post(new EventNetworkRefresh());
	                                                    }
	                                                    // The button is enabled again only if no connection
	                                                    // started meanwhile and the type is not flight mode;
	                                                    // the list is then reloaded to show the new test
	                                                    // result.
	                                                    updateButtonState(!WifiConnectFragment.this.checking && !WifiConnectFragment.this.connecting && WifiConnectFragment.this.networkType != NetworkTypeUtil.TYPE_FLIGHT_MODE);
	                                                    WifiConnectFragment.this.depthRefreshListView(false);
	                                                }
	                                            });
	                                        }
	                                    }
	                                }
	                            }
	                        }
	                    };
	                    // checking is set on the main thread before start(), so the thread's first
	                    // tests see it true.
	                    this.checking = true;
	                    updateButtonState(false);
	                    this.safeCheckThread.start();
	                }
	            } else {
	                this.mainHandler.postDelayed(new Runnable() {
	                    @Override
	                    public final void run() {
	                        String titleSsid = WifiConnectFragment.this.networkUtil.getConnectionInfo().getSSID();
	                        String stateText = WifiConnectFragment.this.getString(R.string.speed_boost_describe);
	                        WifiConnectFragment.this.updateHeader(titleSsid, stateText);
	                    }
	                }, 1000);
	            }
	            // The list is rebuilt after every matching connection, whether or not a check
	            // started.
	            refreshListView();
	    	}
    	}
    }

    /**
     * Clears all three flags, so any running check thread stops at its next test. The header shows
     * the new network type only when the user did not start the connection, so a user-started
     * connect keeps its connecting text through the drop.
     */
    @Override
    public final void onDisconnected() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        this.connecting = false;
        this.checking = false;
        this.connected = false;
        if(!this.userConnecting) {
            setNetworkState(NetworkTypeUtil.getType(((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()));
        }
        refreshListView();
    }

    /**
     * Marks a connection in progress and shows the connecting text with the current SSID before
     * rebuilding the list.
     */
    @Override
    public final void onConnecting() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        this.connecting = true;
        this.connected = false;
        updateHeader(this.networkUtil.getConnectionInfo().getSSID(), getString(R.string.tools_bar_wifi_connecting));
        refreshListView();
    }

    /**
     * Clears the connection flags, then, when currentWifi is set, shows a wrong-password toast. It
     * deletes the current configuration by both its raw and quoted SSID and resets the row to
     * status 1. The header shows the failure text for one second, after which setNetworkState
     * restores the normal text.
     */
    @Override
    public final void onPasswordError() {
        this.connecting = false;
        this.connected = false;
    	// Without a currentWifi only the flags are reset; userConnecting stays as it was.
    	if (this.currentWifi == null) {
            return;
        }
        try {
            if (getActivity() != null && !getActivity().isFinishing()) {
                Toast.makeText(getActivity(), currentWifi.getSsid() + " " + getResources().getString(R.string.worng_password), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            return;
        }
        WifiInfo connection = this.networkUtil.getConnectionInfo();
        if (connection != null) {
            this.networkUtil.deleteNetWork(connection.getSSID());
            this.networkUtil.deleteNetWork(NetworkTypeUtil.convertToQuotedString(connection.getSSID()));
        }
        // Status 1 is the value fillWifiItem gives an unsaved row that is not connected.
        this.currentWifi.setStatus(1);
        this.userConnecting = false;
        updateHeader(getString(R.string.connection_failure), "");
        this.mainHandler.postDelayed(new Runnable() {
            @Override
            public final void run() {
            	setNetworkState(WifiConnectFragment.this.networkType);
            }
        }, 1000);
        depthRefreshListView(false);
    }

    /**
     * Shows the opening text and marks Wi‑Fi as enabled so a later onDisabled does its cleanup.
     */
    @Override
    public final void onEnabling() {
        updateHeader(getString(R.string.opening_wifi), "");
        this.wifiEnabled = true;
    }

    /**
     * Once Wi‑Fi is on, the header follows the active network, a scan is started and the list is
     * reloaded.
     */
    @Override
    public final void onEnabled() {
        setNetworkState(NetworkTypeUtil.getType(((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()));
        this.networkUtil.startScan();
        depthRefreshListView(false);
        this.wifiEnabled = true;
    }

    /**
     * When Wi‑Fi starts turning off, any check or connection is cancelled, the closed adapter
     * replaces the list, pull to refresh is disabled and currentWifi is cleared.
     */
    @Override
    public final void onDisabling() {
        if (getActivity() == null) {
            return;
        }
        this.checking = false;
        this.connecting = false;
        // Swapping adapters here means depthRefreshListView only swaps back once Wi‑Fi is enabled
        // or enabling again.
        this.listView.setAdapter(this.closedAdapter);
        updateHeader(getString(R.string.closeing_wifi), "");

        this.swipeRefreshLayout.setRefreshAble(false);
        this.swipeRefreshLayout.setRefreshing(false);
        // Clearing currentWifi makes onConnected ignore connections until the list or a password
        // connect sets it again.
        this.currentWifi = null;
        this.wifiEnabled = false;
    }

    /**
     * Always redraws the header from the active network and clears the flags. The adapter swap and
     * cleanup run only if onDisabling did not already run since the last enable.
     */
    @Override
    public final void onDisabled() {
        if (getActivity() == null) {
            return;
        }
        setNetworkState(NetworkTypeUtil.getType(((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()));
        this.checking = false;
        this.connecting = false;
        // The header is redrawn again in a posted runnable so it uses the network type that is
        // current when the runnable runs.
        if (this.wifiEnabled) {
            this.listView.setAdapter(this.closedAdapter);
            this.swipeRefreshLayout.setRefreshAble(false);
            this.swipeRefreshLayout.setRefreshing(false);
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    if (WifiConnectFragment.this.getActivity() == null || WifiConnectFragment.this.getActivity().isFinishing()) {
                        return;
                    }
                    WifiConnectFragment.this.setNetworkState(WifiConnectFragment.this.networkType);
                }
            });
            this.currentWifi = null;
            this.wifiEnabled = false;
        }
    }

    @Override
    public final void onUnknown() {
    }

    /**
     * Handles the buttons of the operations dialog. Each action needs a saved configuration for
     * the row, so a null item or an unsaved network returns before anything else. Every action
     * that gets past those checks ends with a new scan.
     */
    @Override
    public final void onOperateClick(View view, WifiTodoItem wifiTodoItem) {
        if (wifiTodoItem == null) {
            return;
        }
        final WifiConfiguration config = this.configMap.get(NetworkTypeUtil.removeQuotedString(wifiTodoItem.getSsid()));
        if (config == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.wifi_todo_safe_check:
            	//跳转WiFi检测界面
                if (getActivity() != null && !getActivity().isFinishing()) {
                    ActivityNavigator.toCheckAll(getActivity(), 1, 2);
                    break;
                }
                break;
            case R.id.wifi_todo_speed_test:
            	//跳转网速测试界面
                if (getActivity() != null && !getActivity().isFinishing()) {
                    ActivityNavigator.toCheckAll(getActivity(), 1, 1);
                    break;
                }
                break;
            case R.id.wifi_todo_rubnet_check:
            	//跳转蹭网检测界面
                if (getActivity() != null && !getActivity().isFinishing()) {
                    ActivityNavigator.toDevices(getActivity());
                    break;
                }
                break;
            // Reconnects with the saved configuration and records status 2.
            case R.id.wifi_todo_connect:
                connectWifi(config, 2, false);
                break;
            case R.id.wifi_todo_remove_password:
            case R.id.wifi_todo_remove_password2:
                if (getActivity() != null && !getActivity().isFinishing()) {
                    // On Android M and later, a failed delete shows a toast and keeps the entry;
                    // in every other case the configuration is dropped from configMap and the list
                    // rebuilt.
                    if (!this.networkUtil.deleteNetWork(config) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Toast.makeText(getActivity(), getString(R.string.operation_failed_delete_password), Toast.LENGTH_LONG).show();
                        break;
                    }
                    this.configMap.remove(NetworkTypeUtil.removeQuotedString(config.SSID));
                    refreshListView();
                    break;
                }
                break;
            case R.id.wifi_todo_modify_password:
                if (getActivity() != null && !getActivity().isFinishing()) {
                    // From Android M on, changing a saved password is refused with a toast;
                    // earlier versions open ModifyPasswordDialog.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Toast.makeText(getActivity(), getString(R.string.operation_failed_reset_password), Toast.LENGTH_LONG).show();
                        break;
                    } else {
                        new ModifyPasswordDialog(getActivity(), wifiTodoItem, this.networkUtil, this).show();
                        break;
                    }
                }
                break;
            case R.id.wifi_todo_disconnect:
                // Disconnecting goes through NetworkTypeUtil with the saved configuration; the
                // resulting broadcast leads to onDisconnected.
                this.networkUtil.disConnectionWifi(config);
                break;
            case R.id.wifi_todo_single_improve:
                if (getActivity() != null && !getActivity().isFinishing()) {
                    ActivityNavigator.toCheckAll(getActivity(), 1, 3);
                    break;
                }
                break;
            default:
                break;
        }
        // The scan refreshes the rows so they show the outcome of the action.
        this.networkUtil.startScan();
    }
}
