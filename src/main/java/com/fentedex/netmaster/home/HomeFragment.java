/*
 * Runs the home screen. It shows the current connection (Wi-Fi, mobile or flight mode) with its
 * signal, safety, speed and device counts, animates the header as the page scrolls, and hosts ads,
 * a prompt dialog and an app-update check. EventBus events and a five-second Wi-Fi poll write
 * shared fields such as connectionType, signalPercent and deviceNum, then post a what-code to the
 * main-thread handler, which redraws the views. onCreateView builds everything once and caches
 * rootView. onResume restarts the wave, poll, prompt, update check and banner; onPause stops the
 * wave and poll, and onDestroy also drops pending messages and leaves the bus.
 */
package com.fentedex.netmaster.home;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.activity.ActivityNavigator;
import com.fentedex.netmaster.activity.BaseActivity;
import com.fentedex.netmaster.activity.MainActivity;
import com.fentedex.netmaster.dao.DaoManager;
import com.fentedex.netmaster.dao.WifiConfigurationBeanDao;
import com.fentedex.netmaster.dao.WifiConfigurationQuery;
import com.fentedex.netmaster.dialog.UpdateDialog;
import com.fentedex.netmaster.dialog.UpdateDownloadDialog;
import com.fentedex.netmaster.domain.WifiConfigInfo;
import com.fentedex.netmaster.eventbus.message.EventConnectionTypeChanged;
import com.fentedex.netmaster.eventbus.message.EventFlightmodeChanged;
import com.fentedex.netmaster.eventbus.message.EventGeneric;
import com.fentedex.netmaster.eventbus.message.EventMobilSignalStrengthsChanged;
import com.fentedex.netmaster.eventbus.message.EventNetworkRefresh;
import com.fentedex.netmaster.eventbus.message.EventOpenMain;
import com.fentedex.netmaster.eventbus.message.EventRedPointChange;
import com.fentedex.netmaster.eventbus.message.EventScanWifiDeviceUpdate;
import com.fentedex.netmaster.eventbus.message.EventTodayWeekMonthFolw;
import com.fentedex.netmaster.eventbus.message.EventWifiHotspotChanged;
import com.fentedex.netmaster.eventbus.message.EventWifiStateChanged;
import com.fentedex.netmaster.manager.AdManager;
import com.fentedex.netmaster.manager.DensityUtil;
import com.fentedex.netmaster.manager.ModBoostManager;
import com.fentedex.netmaster.manager.NetworkTypeUtil;
import com.fentedex.netmaster.manager.PreferenceHelper;
import com.fentedex.netmaster.popup.PromptDialog;
import com.fentedex.netmaster.utils.AdHelper;
import com.fentedex.netmaster.utils.AppUtils;
import com.fentedex.netmaster.utils.BoostPrefs;
import com.fentedex.netmaster.utils.DateUtil;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.utils.LayoutUtils;
import com.fentedex.netmaster.utils.LionAdUtil;
import com.fentedex.netmaster.utils.LogUtil;
import com.fentedex.netmaster.utils.NumberUtils;
import com.fentedex.netmaster.utils.SignalUtil;
import com.fentedex.netmaster.utils.SimUtil;
import com.fentedex.netmaster.view.HomePageScrollView;
import com.fentedex.netmaster.view.RedTipFontIconView;
import com.fentedex.netmaster.view.RedTipTextView;
import com.fentedex.netmaster.view.SignalView;
import com.fentedex.netmaster.view.SizeChangeLinearLayout;
import com.fentedex.netmaster.view.TouchLinearLayout;
import com.fentedex.netmaster.view.WaveView;
import com.fentedex.netmaster.view.WifiView;
import com.fentedex.sdk.ads.LionAd;
import com.fentedex.sdk.ads.LionAdManager;
import com.fentedex.sdk.update.AppUpdater;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import de.greenrobot.event.EventBus;
import networkboost.booster.security.R;

public final class HomeFragment extends Fragment {
    // Connection type codes as delivered by the network type events
    private static final int TYPE_WIFI = 4096;
    /**
     * Used as a bit mask rather than compared for equality. TYPE_2G, TYPE_3G and TYPE_4G (0x2001,
     * 0x2002, 0x2004) all contain this bit, while TYPE_WIFI (0x1000), TYPE_NONE and
     * TYPE_FLIGHT_MODE do not. So (type & TYPE_MOBILE) != 0 selects every mobile code, and also
     * any other code carrying that bit.
     */
    private static final int TYPE_MOBILE = 0x2000;
    private static final int TYPE_2G = 8193;
    private static final int TYPE_3G = 8194;
    private static final int TYPE_4G = 8196;
    /**
     * Fails the Wi-Fi test, the flight-mode test and the mobile mask, so message 2 falls through
     * to its last branch. That branch shows the flight icon and leaves the labels as they were.
     */
    private static final int TYPE_NONE = 268435457;
    private static final int TYPE_FLIGHT_MODE = 268435458;

    /**
     * Display density, measured in onCreateView. The size and scroll callbacks use it to turn the
     * dp offsets 42, 370 and 475 into pixels. It is 0 until onCreateView has run.
     */
    float density;

    public interface Callback {
    }

    final class Holder {
    }

    private ApplicationEx app = null;
    private AQuery query = null;
    private Callback callback = null;

    private ApplicationEx appRef;
    private ApplicationEx appInstance;
    /**
     * True between onResume and onPause. Messages 1 and 3 play the centre-circle pulse only while
     * it is set, but they still update the text and icons when it is not.
     */
    private boolean resumed;
    private WifiInfo wifiInfo;
    /**
     * Non-null only while the poll from createWifiSignalTimer is scheduled; pauseWifiSignalTimer
     * cancels it and sets it back to null. Each caller of createWifiSignalTimer checks for null
     * first, so at most one poll runs at a time.
     */
    private Timer wifiSignalTimer;
    private long startTime = 0L;
    /**
     * Current connection code, compared against the TYPE_ constants. initData sets it from the
     * active network, and each EventConnectionTypeChanged replaces it. The poll thread, the
     * handler and the click handlers all read it. If initData finds no active network it stays 0,
     * which message 2 treats like TYPE_NONE.
     */
    private int connectionType = 0;
    /**
     * Last Wi-Fi enabled state from EventWifiStateChanged; message 4 reads it.
     */
    private boolean wifiEnabled = false;
    private WifiManager wifiManager;
    /**
     * Raw RSSI, written on the poll thread just before message 1 is posted; message 1 turns it
     * into a five-level icon state.
     */
    private int rssi = 0;
    /**
     * Formatted signal percentage, built on the poll thread and shown by message 1. Message 1
     * replaces the exact text "0%" with the not-tested string.
     */
    private String signalPercent;
    private int lastSignalLevel = 0;
    private boolean devicesShown = false;
    private TouchLinearLayout signalLayout, speedLayout, safeLayout;
    private RedTipFontIconView boostIcon, protectIcon;
    private RedTipTextView networkSpeedTitle;
    /**
     * Package-private so HomeAdListener can report ad load results to it.
     */
    HomePageScrollView scrollView;
    private LinearLayout adContainer;
    /**
     * Built on the first resume that shows the prompt, then reused. Its dismiss listener is
     * attached only once.
     */
    private PromptDialog promptDialog;
    private TextView wifiCheckedText, safeText, signalText, speedText, optimizeText,
            timeLeftText, keyOptimization, keyOptimizationDescribe, speedBoostTitle, speedBoostDescribe,
            hotspotTitle, hotspotDescribe, deviceCount, deviceDescription, reportTitle, reportDescribe;
    private RelativeLayout securityCheckButton, textButtonLayout;
    private LinearLayout detailsLayout, detailsLayout2;
    private FrameLayout bigCircleLayout;
    private View centerCircle, smallCircle, flightView;
    WaveView waveView;
    private WifiView wifiView;
    private SignalView signalView;
    /**
     * Device count from the last scan event. Message 2 and the scan event handler both refresh it,
     * and the flight and mobile branches of message 2 reset it to 0.
     */
    private int deviceNum;

    /**
     * Set just before the prompt dialog is shown, and cleared only by the dialog's dismiss
     * listener. While it is set, later resumes skip the prompt check.
     */
    boolean promptShown = false;
    private LinearLayout lionAdView;
    private LionAd lionAd;
    private int screenWidth, screenHeight;
    /**
     * Network name from the last 2G, 3G or 4G connection event. Other event types leave it
     * unchanged. While it is null, message 2 shows the not_open string with no generation suffix.
     */
    private String mobileOperator = null;

    /**
     * Set only when pauseWifiSignalTimer cancels a running poll, so onResume knows to restart it.
     * If no poll was running at pause time, it stays false and Wi-Fi polling waits for message 2
     * or a Wi-Fi connection event.
     */
    private boolean timerPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (ApplicationEx) getActivity().getApplication();

        // Install age, measured by DateUtil from the stored inStall_time. If that key is missing,
        // the current time is used instead. The data-usage report reads it and shows the weekly
        // figure only when it is above 0.
        installDays = DateUtil.getDistanceInstallTime(new PreferenceHelper(getActivity()).getLong("inStall_time", System.currentTimeMillis()));
    }

    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WindowManager wm = (WindowManager) getActivity()
                .getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics dm = new DisplayMetrics();

        wm.getDefaultDisplay().getMetrics(dm);
        // Measured on every call, even when the cached rootView is returned unchanged.
        density = dm.density;
        // rootView is cached across view recreation. A second call returns the same tree, and none
        // of the setup, listeners or bus registration below runs again.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.fragment_home, null);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                rootView.setPadding(0, DensityUtil.dp2Px(26), 0, 0);
            }
            // initView must run before initData, because initData uses protectIcon, boostIcon,
            // bigLayout, scrollView and textButtonLayout, which initView looks up.
            query = new AQuery(rootView);
            initView();
            initData();

            if (getActivity() != null) {
                DisplayMetrics screenMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(screenMetrics);
                screenWidth = screenMetrics.widthPixels;
                screenHeight = screenMetrics.heightPixels;
            }

            // The ad manager gets the activity, the HOME ad id, three native layouts and this
            // rootView. Its AdMob listener is HomeAdListener, which reports load and failure to
            // the scroll view; the callback set below only logs. initAd is called only after all
            // of these fields are assigned.
            adManager = new AdManager();
            adManager.context = getActivity();
            adManager.activity = getActivity();
            adManager.enabled = true;
            AdHelper.setAdId(adManager, "HOME");
            adManager.facebookLayoutId = R.layout.facebook_right_button_top_title;
            adManager.admobContentLayoutId = R.layout.admob_rightbutton_native_ads_content;
            adManager.admobInstallLayoutId = R.layout.admob_rightbutton_native_ads_install;

            adManager.rootView = rootView;
            adManager.admobListener = new HomeAdListener(this);

            adManager.setCallback(new AdManager.AdListener() {
                @Override
                public void onAdmobLoaded() {
                    LogUtil.e("Homefragment", "onAdmobLoaded");
                }

                @Override
                public void onAdmobFailed(int errorCode) {
                    LogUtil.e("Homefragment", "onAdmobFailed = " + errorCode);
                }

                @Override
                public void onFbLoaded() {
                    LogUtil.e("Homefragment", "onFbLoaded");
                }

                @Override
                public void onFbFailed(int errorCode) {
                    LogUtil.e("Homefragment", "onFbFailed = " + errorCode);
                }
            });
            adManager.initAd();

            // These three touch layouts are the ones onTouchLayoutOnUp releases. They are found
            // here, after initView and initData, so a scroll callback that fires earlier sees them
            // as null and skips them.
            safeLayout = (TouchLinearLayout) rootView
                    .findViewById(R.id.ll_wifi_safe);
            signalLayout = (TouchLinearLayout) rootView
                    .findViewById(R.id.ll_wifi_signal);
            speedLayout = (TouchLinearLayout) rootView
                    .findViewById(R.id.ll_wifi_speed);

            // AQuery's clicked(handler, name) finds the named public method on this fragment by
            // reflection and calls it with the clicked View. The target methods therefore must
            // stay public, keep a single View parameter and keep their names; a rename breaks the
            // click silently at runtime.
            query.id(R.id.small_circle).clicked(this, "onTestTotal");
            query.id(R.id.securitycheck_button).clicked(this, "onTestTotal");
            query.id(R.id.mask_view2).clicked(this, "onTestTotal");
            // mask_view2 gets the onTestTotal handler, but it is then turned unclickable. It stays
            // that way until something sets it clickable again.
            rootView.findViewById(R.id.mask_view2).setClickable(false);
            query.id(R.id.speed_booster).clicked(this, "onSpeedBoost");
            query.id(R.id.ll_wifi_safe).clicked(this, "onSecurityCheckAction");
            query.id(R.id.ll_wifi_speed).clicked(this, "onSpeedTestAction");
            query.id(R.id.ll_wifi_signal).clicked(this, "onWifiSignal");
            query.id(R.id.rl_sideslip_menu).clicked(this, "onMenu");
            query.id(R.id.personal_hotspot).clicked(this, "onPersonalHotspot");
            query.id(R.id.anti_rub_network).clicked(this, "onAntiRubNetwork");
            query.id(R.id.data_usage_report).clicked(this, "onDataUsageReport");
            query.id(R.id.network_speed).clicked(this, "onNetworkSpeed");
            query.id(R.id.home_ad_container).clicked(this, "onPcAdLayout");
            centerCircle.setVisibility(View.VISIBLE);
            // registerSticky at once delivers the latest sticky event of each subscribed type, so
            // the handlers below may run before this method returns. The isRegistered check
            // matters because EventBus rejects a second registration of the same subscriber.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().registerSticky(this);
            }
        }

        return rootView;
    }

    /**
     * Calls onUp on each of the three touch layouts that has been found, skipping any that are
     * still null. The scroll listener calls this on every scroll change.
     */
    public void onTouchLayoutOnUp() {
        if (null != safeLayout)
            safeLayout.onUp();
        if (null != signalLayout)
            signalLayout.onUp();
        if (null != speedLayout)
            speedLayout.onUp();
    }

    @Override
    public void onResume() {
        super.onResume();

        // autoFling reads visible to decide between flinging now and only calling setFirst.
        // onPause clears it.
        visible = true;
        // Refreshes the ad only when MainActivity's current page is 0; see updateAD.
        updateAD();
        waveView.startWave(1000, 1,
                getResources().getColor(R.color.main_page_circle_white_color3), 1);
        resumed = true;
        appInstance = ApplicationEx.getInstance();

        // Restarts the signal timer that onPause stopped, unless an event already started one.
        if (timerPending) {
            if (null == wifiSignalTimer) {
                createWifiSignalTimer();
            }
            timerPending = false;
        }
        if (BoostPrefs.getIsAgreeShowDialog(getActivity())) {
            int cleanTimes = BoostPrefs.getCleanTimes(getActivity().getApplicationContext());
            int todayBoostTimes = BoostPrefs.getTodayBoostTimes(getActivity().getApplicationContext());
            long lastBoostTime = BoostPrefs.getLastBoostTime(getActivity().getApplicationContext());
            // Both times are divided by DateUtil.DAY, so they are compared as whole units of that
            // length. When the current unit is later than the unit of the last boost, the stored
            // today count is reset to 0 before the prompt test below uses it.
            long today = System.currentTimeMillis() / DateUtil.DAY;
            long lastBoostDay = lastBoostTime / DateUtil.DAY;
            if (today > lastBoostDay) {
                BoostPrefs.setTodayBoostTimes(getActivity().getApplicationContext(), 0);
                todayBoostTimes = 0;
            }
            // The prompt shows when the clean count reaches 10, or when data is over and at least
            // one boost happened today. promptShown blocks another show until the dialog's dismiss
            // listener clears it.
            if ((cleanTimes >= 10 || (BoostPrefs.isOverData(getActivity()) && todayBoostTimes > 0)) && !promptShown) {
                promptShown = true;

                // promptShown is already true here. If the activity is finishing, no dialog
                // appears and no dismiss ever clears the flag, so later resumes skip the prompt.
                if (getActivity() != null && !getActivity().isFinishing()){
                    if (promptDialog == null) {
                        promptDialog = new PromptDialog(getActivity(), R.style.dialog);
                        promptDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                promptShown = false;
                            }
                        });
                    }
                    if (!promptDialog.isShowing()) {
                        promptDialog.show();
                    }
                }
            }

        }
        // Records the circle's resting position the first time only; 0 means not yet recorded. The
        // scroll listener records it too when circleY is still 0. The scroll animation moves the
        // circle relative to these values.
        if (circleX == 0) {
            circleX = smallCircle.getX();
            circleY = smallCircle.getY();
        }
        // While a download runs, its dialog shows, and the updater and dialog that run it are kept.
        // Otherwise a new download dialog is built on every resume, set to the full display
        // width. The DialogProvider hands exactly this instance to AppUpdater.
        if (downloadDialog == null || !downloadDialog.isShowing()) {
            downloadDialog = new UpdateDownloadDialog(getActivity());
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams lp = downloadDialog.getWindow().getAttributes();
            lp.width = display.getWidth();
            downloadDialog.getWindow().setAttributes(lp);
            downloadDialog.setOnUpdateDownloadListener(new UpdateDownloadDialog.DownloadListener() {
                @Override
                public void cancleDoenload() {
                    appUpdater.cancelUpdate();
                }
            });
            dialogProvider = new AppUpdater.DialogProvider() {

                @Override
                public Dialog getDialog() {
                    return downloadDialog;
                }
            };
            final SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
                    "com.powerwifi_pref",
                    Context.MODE_PRIVATE);
            final Locale currentLocale = Locale.getDefault();
            // The AppUpdater is built and isUpdatable is checked on a new thread, not the main
            // thread. Message 6 is posted only after appUpdater has been assigned, so case 6 reads
            // a set field. The handler is passed in, so the updater can reach the main thread
            // through it.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    appUpdater = new AppUpdater(getActivity(), sharedPreferences, handler,
                            dialogProvider, currentLocale);
                    if (appUpdater.isUpdatable()) {
                        handler.sendEmptyMessage(6);
                    }
                }
            }).start();
        }

        // The banner is rebuilt on every resume. onAdShowBegin is reported here, and onPause
        // reports onAdShowSuccess for the same lionAd.
        initLionAd();
        if (lionAd != null)
            LionAdManager.getInstance(ApplicationEx.getInstance()).onAdShowBegin("HOME_PAGE", lionAd.adId);
    }

    /**
     * Replaced on each resume where no download dialog is showing. It is written on the update
     * thread, and message 6, message 999 and the download-cancel listener read it.
     */
    AppUpdater appUpdater;
    /**
     * The dialog that dialogProvider returns to AppUpdater. Message 999 sets its progress.
     */
    UpdateDownloadDialog downloadDialog;
    AppUpdater.DialogProvider dialogProvider;

    @Override
    public void onDestroy() {
        // All pending handler messages and callbacks are dropped first, so no redraw runs after
        // the fragment is torn down.
        handler.removeCallbacksAndMessages(null);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
        if (null != query)
            query.clear();
        pauseWifiSignalTimer();
    }

    @Override
    public void onPause() {
        // The wave stops here, and onResume restarts it. Pausing the poll sets timerPending when a
        // timer was running, which is how onResume knows to create a new one.
        waveView.stopWave();
        pauseWifiSignalTimer();
        super.onPause();
        visible = false;

        // Reports the banner as shown only when an ad was loaded and the activity is not
        // finishing.
        if (lionAd != null && getActivity() != null && !getActivity().isFinishing()) {
            LionAdManager.getInstance(getActivity().getApplicationContext()).onAdShowSuccess("HOME_PAGE", lionAd);
        }

        resumed = false;
    }

    public void setCallback(Callback cb) {
        callback = cb;
    }

    private SizeChangeLinearLayout bigLayout;
    /**
     * textLayoutX and textLayoutY record textButtonLayout's position on the first scroll, and
     * circleX and circleY record smallCircle's resting position (0 means not yet recorded). The
     * scroll animation moves the circle relative to circleX and circleY.
     */
    float textLayoutX, textLayoutY, circleX, circleY;
    /**
     * Created in onCreateView; updateAD checks it for null because onResume can call updateAD on a
     * fragment whose setup has not run.
     */
    AdManager adManager;

    /**
     * Looks up the views in rootView, so rootView must already be inflated. It gives the Wi-Fi and
     * mobile icons their colours and bar counts, both starting in state 0 until a signal message
     * arrives. It also reads the device count from the last sticky scan event.
     */
    public void initView() {
        boostIcon = (RedTipFontIconView) rootView.findViewById(R.id.network_boost_icon);
        protectIcon = (RedTipFontIconView) rootView.findViewById(R.id.network_protect_icon);
        networkSpeedTitle = (RedTipTextView) rootView.findViewById(R.id.network_speed_title);
        bigLayout = (SizeChangeLinearLayout) rootView.findViewById(R.id.big_layout);
        appRef = (ApplicationEx) getActivity().getApplication();
        bigCircleLayout = (FrameLayout) rootView.findViewById(R.id.big_circle_layout);
        detailsLayout = (LinearLayout) rootView.findViewById(R.id.details_layout);
        detailsLayout2 = (LinearLayout) rootView.findViewById(R.id.details_layout2);
        scrollView = (HomePageScrollView) rootView.findViewById(R.id.home_page_scrollView);
        timeLeftText = (TextView) rootView.findViewById(R.id.time_left_text);
        textButtonLayout = (RelativeLayout) rootView
                .findViewById(R.id.text_button_layout);

        wifiCheckedText = (TextView) rootView
                .findViewById(R.id.text_wifi_checked_activity_main);
        safeText = (TextView) rootView.findViewById(R.id.tv_wifi_safe);
        signalText = (TextView) rootView
                .findViewById(R.id.tv_wifi_signal_tools);
        speedText = (TextView) rootView.findViewById(R.id.tv_wifi_speed);

        securityCheckButton = (RelativeLayout) rootView
                .findViewById(R.id.securitycheck_button);
        optimizeText = (TextView) rootView
                .findViewById(R.id.optimize_text);
        centerCircle = rootView.findViewById(R.id.center_circle);
        smallCircle = rootView.findViewById(R.id.small_circle);
        waveView = (WaveView) rootView.findViewById(R.id.big_circle);

        wifiView = (WifiView) rootView.findViewById(R.id.wifiView);
        wifiView.setFillColor(getResources().getColor(
                R.color.main_page_wifi_blue_color1));
        wifiView.setBackColor(getResources().getColor(
                R.color.main_page_wifi_blue_color2));
        wifiView.setNUMBER(4);
        wifiView.setState(0);

        signalView = (SignalView) rootView.findViewById(R.id.signalView);
        signalView.setFillColor(getResources().getColor(
                R.color.main_page_wifi_blue_color1));
        signalView.setBackColor(getResources().getColor(
                R.color.main_page_wifi_blue_color2));
        signalView.setNUMBER(3);
        signalView.setState(0);

        flightView = rootView.findViewById(R.id.flightView);

        keyOptimization = (TextView) rootView.findViewById(R.id.key_optimization);
        keyOptimizationDescribe = (TextView) rootView.findViewById(R.id.key_optimization_describe);
        speedBoostTitle = (TextView) rootView.findViewById(R.id.speed_boost_title);
        speedBoostDescribe = (TextView) rootView.findViewById(R.id.speed_boost_describe);
        hotspotTitle = (TextView) rootView.findViewById(R.id.personal_hotspot_title);
        hotspotDescribe = (TextView) rootView.findViewById(R.id.personal_hotspot_describe);

        deviceCount = (TextView) rootView.findViewById(R.id.tv_wifi_device);

        deviceDescription = (TextView) rootView.findViewById(R.id.tv_wifi_device2);

        reportTitle = (TextView) rootView.findViewById(R.id.tv_report_title);
        reportDescribe = (TextView) rootView.findViewById(R.id.tv_report_des);
        adContainer = (LinearLayout) rootView.findViewById(R.id.home_ad_container);

        // Uses the sticky scan result, so a count found before this fragment existed still
        // appears. Unlike message 2, it shows the count for any connection type, even 0.
        final EventScanWifiDeviceUpdate event = EventBus.getDefault()
                .getStickyEvent(EventScanWifiDeviceUpdate.class);
        if (null != event) {
            deviceNum = event.devices.size();
            String content = NumberUtils.formatNumber(getActivity(), deviceNum);
            deviceCount.setText(content);
            deviceDescription.setText(content);
        }
    }

    /**
     * Reads the active network type, sets the boost red tip, wires the size and scroll listeners,
     * seeds layoutHeight from the activity's intent, and posts message 2 for the first full
     * redraw.
     */
    public void initData() {
        // With no active network, connectionType keeps its previous value, which is 0 on first
        // creation.
        boolean hasActiveNetwork = ((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null;
        if (hasActiveNetwork) {
            connectionType = NetworkTypeUtil
                    .getType(((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo());
        }

        protectIcon.setShowRedTip(false, false);
        // On first creation visible is still false, because onResume has not run yet. So autoFling
        // here only calls setFirst(true) on the scroll view rather than flinging.
        if (ModBoostManager.getInstance(getActivity()).isShowModBoost()) {
            boostIcon.setShowRedTip(true, true, 5, 5);
            autoFling();
        } else
            boostIcon.setShowRedTip(false, false);

        // layoutHeight is computed here only if it is still 0 and the scroll view has not moved.
        // For example, height 1920 at density 3 gives 1920 - 1110 = 810 as the button area's
        // minimum height. A non-zero "height" intent extra prevents this recalculation.
        bigLayout.setOnsizeChangeListener(new SizeChangeLinearLayout.SizeChangeListener() {

            @Override
            public void onSizeChange(float width, float height) {
                if (!scrollView.getIsMoved() && layoutHeight == 0) {
                    layoutHeight = (int) (height - 370 * density);
                    textButtonLayout.setMinimumHeight(layoutHeight);
                }
            }
        });
        wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        // Called on each scroll change. It releases the touch layouts, records resting positions
        // once, then fades and moves the header views according to how far the page has scrolled.
        scrollView.setScrollViewListener(new HomePageScrollView.ScrollViewListener() {
            @Override
            public void onScrollChanged(int scrollY, int oldScrollY, View[] layout) {
                onTouchLayoutOnUp();
                if (circleY == 0) {
                    textLayoutX = textButtonLayout.getX();
                    textLayoutY = textButtonLayout.getY();
                    circleX = smallCircle.getX();
                    circleY = smallCircle.getY();
                }

                // percent is the scroll offset as a fraction of layout[0]'s height (totalHeight -
                // toolsHeight). Only offsets below that height animate; past it the views keep their
                // last values.
                float totalHeight = layout[0].getHeight() + layout[1].getHeight();
                float toolsHeight = layout[1].getHeight();

                if (scrollY < totalHeight - toolsHeight) {
                    float percent;
                    // For example, with layout[0] 600 px and layout[1] 200 px tall, totalHeight is
                    // 800 and the divisor is 600. scrollY 300 gives percent 0.5.
                    percent = scrollY / (totalHeight - toolsHeight);

                    // An offset of up to 3 px counts as the top of the page. There the circle
                    // keeps its drawable and the big circle stays visible, and layout[1] is not
                    // clickable, so taps reach the header.
                    if (scrollY <= 3) {
                        smallCircle.setBackgroundResource(R.drawable.shape_main_page_circle2);
                        bigCircleLayout.setAlpha(1);

                        layout[1].setClickable(false);
                    } else {
                        smallCircle.setBackgroundColor(Color.TRANSPARENT);
                        layout[1].setClickable(true);
                        bigCircleLayout.setAlpha(0);
                    }

                    // layout[1] starts to appear at two thirds of the divisor. Continuing the
                    // example, scrollY 450 gives percent 0.75, and (0.75 - 0.66) * 3 gives alpha
                    // 0.27.
                    if (scrollY >= (totalHeight - toolsHeight) / 1.5) {
                        layout[1].setAlpha((percent - 0.66f) * 3);
                    } else {
                        layout[1].setAlpha(0);
                    }
                    // The details and buttons fade out three times as fast as percent grows. In
                    // the example, scrollY 100 gives percent about 0.167 and alpha 0.5.
                    if (scrollY < totalHeight / 3) {
                        detailsLayout.setAlpha(1 - percent * 3);
                        textButtonLayout.setAlpha(1 - percent * 3);
                    } else {
                        detailsLayout.setAlpha(0);
                        textButtonLayout.setAlpha(0);
                    }
                    // At percent 1 the circle ends at x = -42dp, scaled to 1 - 0.645 = 0.355. Its
                    // box is then centered on the midline of layout[1], measured from the top of
                    // layout[0]. For example, circleY 600 and targetY 300 at percent 0.5 put it at
                    // y = 450.
                    smallCircle.setX(circleX - (circleX + 42 * density) * percent);
                    // At percent 0.5 the scale is 1 - 0.3225 = 0.6775, and with circleX 300 at
                    // density 3 the x becomes 300 - 426 * 0.5 = 87.
                    float smallScale = 1 - 0.645f * percent;
                    smallCircle.setScaleX(smallScale);
                    smallCircle.setScaleY(smallScale);
                    float targetY = totalHeight - toolsHeight / 2 - smallCircle.getHeight() / 2;
                    smallCircle.setY(circleY - (circleY - targetY) * percent);

                }
            }

            @Override
            public void onPullToLoad() {
                if (AdManager.hasFBApp(getActivity()))
                    ;
                else
                    ;
            }

            @Override
            public void showAd(int type) {
            }
        });
        // Seeds layoutHeight from the launching intent's "height" extra, which defaults to 0. With
        // 0, the minimum height below is 0 - 475 * density, and the size callback later computes a
        // real value because layoutHeight is still 0.
        layoutHeight = getActivity().getIntent().getIntExtra("height", 0);
        textButtonLayout.setMinimumHeight((int) (layoutHeight - 475 * density));
        // Message 2 does the first full redraw by connection type; it runs after the current
        // main-thread work finishes.
        handler.sendEmptyMessage(2);
    }

    int layoutHeight;
    private int installDays;

    /**
     * Flings the scroll view when the fragment is visible. Otherwise it only calls setFirst(true)
     * on it.
     */
    public void autoFling() {
        if (visible) {
            scrollView.fling(1);
        } else {
            scrollView.setFirst(true);
        }

    }
    boolean visible = false;

    /**
     * Schedules a poll at a fixed rate: the first run after 1000 ms, then every 5000 ms, on the
     * Timer's own thread. The task touches no views; it only writes signalPercent and rssi and
     * posts message 1 for Wi-Fi, or message 3 otherwise.
     */
    public void createWifiSignalTimer() {
        wifiSignalTimer = new Timer();
        wifiSignalTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (connectionType == TYPE_WIFI) {
                    if (null != getActivity()) {
                        WifiInfo wi = wifiManager.getConnectionInfo();
                        if (wi != null) {
                            // The percent string goes before the number when the locale's text
                            // contains "ar", and after it otherwise.
                            if (LayoutUtils.getLocale(getActivity()).toString().toLowerCase().contains("ar")) {
                                signalPercent = getActivity().getString(R.string.percent)
                                        + NumberUtils.formatNumber(getActivity(), NumberUtils.levelPercentAndSingleImprove(getActivity(), wi.getRssi(), wi.getBSSID()));
                            } else {
                                signalPercent = NumberUtils.formatNumber(getActivity(), NumberUtils.levelPercentAndSingleImprove(getActivity(), wi.getRssi(), wi.getBSSID()))
                                        + getActivity().getString(R.string.percent);
                            }
                            rssi = wi.getRssi();
                            handler.sendEmptyMessage(1);
                        }
                    }
                } else {
                    // Message 3 is posted with arg1 0, so the handler leaves the mobile icon
                    // unchanged and only plays the pulse.
                    handler.sendEmptyMessage(3);
                }
            }
        }, 1000, 5000);
    }

    /**
     * Cancels and drops the timer and marks it for restart on resume. Doing nothing when no timer
     * exists keeps a second pause from changing timerPending.
     */
    private void pauseWifiSignalTimer() {
        if (wifiSignalTimer != null) {
            wifiSignalTimer.cancel();
            wifiSignalTimer = null;
            timerPending = true;
        }
    }

    /**
     * Created with the no-argument Handler constructor in a field initializer, so it is bound to
     * the looper of the thread that builds the fragment. All view updates from the poll and from
     * the background event handlers pass through here. Messages that arrive once the activity is
     * gone or finishing are dropped.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (getActivity() == null || getActivity().isFinishing())
                return;
            switch (msg.what) {
                case 1:
                    if ("0%".equals(signalPercent)) {
                        signalPercent = getString(R.string.wifi_not_test);
                    }
                    signalText.setText(signalPercent);
                    // calculateSignalLevel with 5 levels maps the RSSI to a state from 0 to 4.
                    wifiView.setState(WifiManager.calculateSignalLevel(rssi, 5));

                    if (resumed) {
                        // Pulses the centre circle's alpha 1, then 0.3, then 1 over 500 ms. It
                        // then restarts the wave with inner radius 80. The end callback checks the
                        // activity again, since the fragment may have been detached during the 500
                        // ms.
                        ObjectAnimator anim = ObjectAnimator.ofFloat(centerCircle, "alpha", 1, 0.3f, 1).setDuration(500);
                        anim.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (getActivity() != null) {
                                    waveView.setInnerRadius(80);
                                    waveView.startWave(1000, 1,
                                            getResources()
                                                    .getColor(R.color.main_page_circle_white_color3), 1);
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        anim.start();
                    }
                    break;
                case 3:
                    // Only positive strengths update the icon, so the Wi-Fi poll's arg1 0 leaves
                    // it unchanged.
                    if (msg.arg1 > 0)
                        signalView.setState(SignalUtil.getSignalLevel(msg.arg1, 3));

                    if (resumed) {
                        ObjectAnimator anim = ObjectAnimator.ofFloat(centerCircle, "alpha", 1, 0.3f, 1).setDuration(500);
                        anim.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (getActivity() != null) {
                                    waveView.setInnerRadius(80);
                                    waveView.startWave(1000, 1,
                                            getResources()
                                                    .getColor(R.color.main_page_circle_white_color3), 1);
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        anim.start();
                    }
                    break;
                case 2:
                    // Full redraw by connectionType. Text colours are refreshed first, then one of
                    // four branches runs: Wi-Fi, flight mode, any code with the mobile bit, or
                    // anything else.
                    LogUtil.e("updateByNetworkType", "mNetworkType = 0x" + Integer.toHexString(connectionType));
                    refreshTextColors();
                    if (TYPE_WIFI == connectionType) {
                        rootView.findViewById(R.id.wifi_devices_share).setVisibility(View.VISIBLE);
                        wifiView.setVisibility(View.VISIBLE);
                        flightView.setVisibility(View.GONE);
                        signalView.setVisibility(View.GONE);
                        wifiInfo = wifiManager.getConnectionInfo();
                        if (null != wifiInfo) {
                            final String bssid = wifiInfo.getBSSID();
                            final String wifiSSID = NetworkTypeUtil.convertValidString(wifiInfo.getSSID());
                            // With no BSSID the three values read N/A and the handler returns at
                            // once. No poll is started and none of the stored results below are
                            // shown.
                            if (null == bssid) {
                                safeText.setText("N/A");
                                speedText.setText("N/A");
                                signalText.setText("N/A");
                                return;
                            }
                            // Starts the five-second poll the first time Wi-Fi is seen with a
                            // BSSID, unless one is already running.
                            if (null == wifiSignalTimer) {
                                createWifiSignalTimer();
                            }
                            List<WifiConfigInfo> list = null;
                            WifiConfigurationQuery query = null;
                            // The query is built and run by SSID in two steps. If either step
                            // throws, the exception is printed and list stays null, which leads to
                            // the final else branch with the default button and "not checked"
                            // text.
                            try {
                                query = new WifiConfigurationQuery();
                                query.add(WifiConfigurationBeanDao.Properties.Ssid.eq(wifiSSID));
                                query.build();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                list = DaoManager.queryWifiConfigurationBean(
                                        ApplicationEx.getInstance(), query);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (null != list) {
                                // An empty result means this network has no stored check. The
                                // button and labels then say it is not checked, with the SSID
                                // included when one is known.
                                if (list.size() <= 0) {
                                    optimizeText.setBackgroundResource(R.drawable.mainpage_button_bkg1);
                                    optimizeText.setText(R.string.main_text_optimize_button);
                                    if (TextUtils.isEmpty(wifiSSID))
                                        wifiCheckedText.setText(R.string.wifi_is_not_checked);
                                    else
                                        wifiCheckedText.setText(getString(R.string.wifi_is_not_checked_name, wifiSSID));
                                    keyOptimization.setText(R.string.one_key_optimize);
                                    keyOptimizationDescribe.setText(R.string.boost_describe);
                                    safeText.setText(getString(R.string.wifi_not_test));
                                    speedText.setText(getString(R.string.wifi_not_test));
                                    signalText.setText(getString(R.string.wifi_not_test));
                                } else {
                                    // Only the first matching record is used, even if several
                                    // share the SSID.
                                    WifiConfigInfo config = list.get(0);
                                    if (null != config) {

                                        String safe = null;
                                        // Result codes 0 to 5 map to labels. Any other value
                                        // leaves safeText with whatever the earlier steps set.
                                        switch (config.getSafeTestResult()) {
                                            case 0:
                                                safe = "N/A";
                                                break;
                                            case 1:
                                                safe = getString(R.string.wifi_not_encryption);
                                                break;
                                            case 2:
                                                safe = getString(R.string.dns_hijacking);
                                                break;
                                            case 3:
                                                safe = getString(R.string.arp_attack);
                                                break;
                                            case 4:
                                                safe = getString(R.string.ssl_hijacking);
                                                break;
                                            case 5:
                                                safe = getString(R.string.wifi_safe);
                                                break;
                                            default:
                                                break;
                                        }

                                        if (null != safe) {
                                            safeText.setText(safe);
                                        }

                                        // A stored speed that is null or 0 shows N/A; otherwise it
                                        // is formatted by NumberUtils.
                                        if (null == config.getHistorySpeed() || 0 == config.getHistorySpeed()) {
                                            speedText.setText("N/A");
                                        } else {
                                            if (null != getActivity())
                                                speedText.setText(NumberUtils.formatSpeed(config.getHistorySpeed()));
                                        }

                                        // A network counts as safe when it is marked common or its
                                        // safety result is 5. Either one switches the button to
                                        // the second background and text.
                                        if (config.getIsCommonWifi() || config.getSafeTestResult() == 5) {
                                            optimizeText.setBackgroundResource(R.drawable.mainpage_button_bkg2);
                                            optimizeText.setText(R.string.main_text_optimize_button2);
                                            if (TextUtils.isEmpty(wifiSSID))
                                                wifiCheckedText.setText(R.string.wifi_is_safe);
                                            else
                                                wifiCheckedText.setText(getString(R.string.wifi_is_safe_name, wifiSSID));
                                        } else {
                                            optimizeText.setBackgroundResource(R.drawable.mainpage_button_bkg1);
                                            optimizeText.setText(R.string.main_text_optimize_button);
                                            if (TextUtils.isEmpty(wifiSSID))
                                                wifiCheckedText.setText(R.string.wifi_is_not_checked);
                                            else
                                                wifiCheckedText.setText(getString(R.string.wifi_is_not_checked_name, wifiSSID));
                                        }
                                        keyOptimization.setText(R.string.one_key_optimize);
                                        keyOptimizationDescribe.setText(R.string.boost_describe);
                                        optimizeText.setTextColor(getResources()
                                                .getColor(R.color.main_page_button_color));

                                        // Re-reads the sticky scan result so the count matches the
                                        // latest scan. If there is none, the last deviceNum is
                                        // kept.
                                        final EventScanWifiDeviceUpdate event = EventBus.getDefault()
                                                .getStickyEvent(EventScanWifiDeviceUpdate.class);
                                        if (event != null)
                                            deviceNum = event.devices.size();

                                        // With more devices than 1, the coloured sharing text
                                        // includes the count. Exactly 1 uses the singular text. 0
                                        // clears the count and shows the anti-rub description
                                        // instead.
                                        if (deviceNum > 0) {
                                            String content = NumberUtils.formatNumber(getActivity(), deviceNum);
                                            deviceCount.setText(content);
                                            timeLeftText.setText(R.string.device_sharing_bandwidth);

                                            if (deviceNum > 1)
                                                deviceDescription.setText(Html.fromHtml(getString(R.string.device_sharing_bandwidth_color, content)));
                                            else
                                                deviceDescription.setText(Html.fromHtml(getString(R.string.device_sharing_bandwidth_color_one)));
                                        } else {
                                            deviceCount.setText("");

                                            deviceDescription.setText(R.string.rub_network_describe);

                                            timeLeftText.setText(R.string.rub_network_describe);
                                        }
                                    }
                                }
                            } else {
                                optimizeText.setBackgroundResource(R.drawable.mainpage_button_bkg1);
                                optimizeText.setText(R.string.main_text_optimize_button);
                                optimizeText.setTextColor(getResources()
                                        .getColor(R.color.main_page_button_color));
                                wifiCheckedText.setText(R.string.wifi_is_not_checked);
                            }
                        }
                    } else if (TYPE_FLIGHT_MODE == connectionType) {
                        rootView.findViewById(R.id.wifi_devices_share).setVisibility(View.GONE);
                        wifiView.setVisibility(View.GONE);
                        signalView.setVisibility(View.GONE);
                        flightView.setVisibility(View.VISIBLE);
                        wifiCheckedText.setText(R.string.flighting_mode);
                        optimizeText.setText(R.string.shutdown_flight);
                        keyOptimization.setText(R.string.shutdown_flight);
                        keyOptimizationDescribe.setText(R.string.flighting_mode);
                        optimizeText.setTextColor(getResources().getColor(R.color.white));
                        optimizeText.setBackgroundResource(R.drawable.selector_gray_orange);
                        deviceDescription.setText(R.string.rub_network_mobile_describe);
                        deviceNum = 0;
                    } else if ((connectionType & TYPE_MOBILE) != 0) {

                        rootView.findViewById(R.id.wifi_devices_share).setVisibility(View.GONE);
                        wifiView.setVisibility(View.GONE);
                        signalView.setVisibility(View.VISIBLE);
                        flightView.setVisibility(View.GONE);

                        String operator;

                        operator = mobileOperator != null ? mobileOperator : getString(R.string.not_open);
                        switch (connectionType) {
                            case TYPE_2G:
                                optimizeText.setText(R.string.main_text_optimize_button_2G);
                                if (mobileOperator != null)
                                    operator += " 2G";
                                break;
                            case TYPE_3G:
                                optimizeText.setText(R.string.main_text_optimize_button_3G);
                                if (mobileOperator != null)
                                    operator += " 3G";
                                break;
                            case TYPE_4G:
                                optimizeText.setText(R.string.main_text_optimize_button_4G);
                                if (mobileOperator != null)
                                    operator += " 4G";
                                break;
                            default:
                                optimizeText.setText(R.string.main_text_optimize_button_mobile);
                                // For other mobile codes, the localized word for network is added
                                // after the operator unless the name already contains "network" in
                                // any letter case.
                                if (mobileOperator != null && !operator.toLowerCase().contains("network"))
                                    operator = operator + " " + getString(R.string.network);
                                break;
                        }

                        wifiCheckedText.setText(operator);
                        // keyOptimization copies the button text just chosen by the switch, so
                        // both read the same.
                        keyOptimization.setText(optimizeText.getText() + "");
                        keyOptimizationDescribe.setText(R.string.boost_mobile_describe);
                        optimizeText.setBackgroundResource(R.drawable.mainpage_button_bkg2);
                        optimizeText.setTextColor(getResources().getColor(R.color.main_page_button_color));
                        deviceDescription.setText(R.string.rub_network_mobile_describe);
                        deviceNum = 0;
                    } else {
                        wifiView.setVisibility(View.GONE);
                        signalView.setVisibility(View.GONE);
                        flightView.setVisibility(View.VISIBLE);
                    }

                    break;
                case 4:
                    // Only hides the Wi-Fi views when Wi-Fi is disabled. Enabling does not show
                    // them again; message 2 does that when a Wi-Fi connection is reported.
                    if (!wifiEnabled) {
                        rootView.findViewById(R.id.wifi_devices_share).setVisibility(View.GONE);
                        wifiView.setVisibility(View.GONE);
                    }
                    break;
                case 6:
                    // Built full display width, with the title and description from the updater's
                    // update info. Canceling a forced update ends the whole process with
                    // System.exit(0); canceling any other update just dismisses the dialog.
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    final UpdateDialog dialog = new UpdateDialog(getActivity());
                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                    lp.width = display.getWidth();
                    dialog.getWindow().setAttributes(lp);
                    dialog.setTitle(appUpdater.getUpdateInfo().getTitle());
                    dialog.setDescription(appUpdater.getUpdateInfo().getDescription());
                    dialog.setOnUpdateListener(new UpdateDialog.UpdateListener() {

                        @Override
                        public void updateApp() {
                            appUpdater.update();
                            dialog.dismiss();
                        }

                        @Override
                        public void CancleupdateApp() {
                            if (appUpdater.getUpdateInfo().isForceUpdate()) {
                                System.exit(0);
                            } else {
                                dialog.dismiss();
                            }
                        }
                    });
                    dialog.show();
                    break;
                case 999:
                    // Copies the updater's current progress into the download dialog that
                    // dialogProvider handed to AppUpdater.
                    downloadDialog.setProgress(appUpdater.getProgress());
                    break;
            }
        }
    };

    /**
     * The same handler serves the small circle, the security-check button and mask_view2, and the
     * id tests lead to no separate action. It routes by connectionType: flight mode goes to
     * settings or the main screen, Wi-Fi and everything else go to the full check with different
     * arguments.
     */
    public void onTestTotal(View v) {
        logFbEvent("home_allcheck_click");
        if (v.getId() == R.id.mask_view2) {

        } else if (v.getId() == R.id.securitycheck_button) {

        } else if (v.getId() == R.id.small_circle) {
        }

        if (connectionType == TYPE_FLIGHT_MODE) {
            // Reads the airplane flag through Settings.System, with 0 as the default. If it is on,
            // the system settings screen opens and any failure to start it is ignored. If it is
            // off, the main activity opens and EventOpenMain is posted.
            if (Settings.System.getInt(getActivity().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
                try {
                    startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                } catch (Exception e) {
                }
            } else {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    ActivityNavigator.toMain(getActivity(), 2);
                    EventBus.getDefault().post(new EventOpenMain());
                }
            }
        } else if (connectionType == TYPE_WIFI) {
            ActivityNavigator.toCheckAll(getActivity(), 1, 0, true);
        } else {
            ActivityNavigator.toCheckAll(getActivity(), 1, 1);
        }
    }

    /**
     * Acts only on Wi-Fi or a code with the mobile bit; in flight mode or with no network the tap
     * does nothing.
     */
    public void onSpeedTestAction(View v) {

        if (connectionType == TYPE_WIFI || (connectionType & TYPE_MOBILE) != 0) {
            logFbEvent("home_speedtest_click");
            ActivityNavigator.toCheckAll(getActivity(), 1, 1);
        }
    }

    /**
     * Acts only while connectionType is exactly TYPE_WIFI.
     */
    public void onWifiSignal(View v) {
        if (connectionType == TYPE_WIFI) {
            logFbEvent("home_signalcheck_click");
            ActivityNavigator.toCheckAll(getActivity(), 3);
        }
    }

    /**
     * Acts only while connectionType is exactly TYPE_WIFI.
     */
    public void onSecurityCheckAction(View v) {
        if (connectionType == TYPE_WIFI) {
            logFbEvent("home_securitycheck_click");
            ActivityNavigator.toCheckAll(getActivity(), 1, 2);
        }
    }

    public void onSpeedBoost(View v) {
        logFbEvent("home_speedboost_click");
        ActivityNavigator.toSpeedBoost(getActivity(), false);

    }

    public void onPersonalHotspot(View v) {
        ActivityNavigator.toPortableHotspot(getActivity());
    }

    public void onAntiRubNetwork(View v) {
        logFbEvent("home_devices_click");
        ActivityNavigator.toDevices(getActivity());
    }

    public void onDataUsageReport(View v) {
        ActivityNavigator.toDataUsageReport(getActivity());
    }

    /**
     * Opening the speed screen also clears the protect icon's red tip.
     */
    public void onNetworkSpeed(View v) {
        ActivityNavigator.toNetworkSpeed(getActivity());
        protectIcon.setShowRedTip(false, false);
    }

    public void onPcAdLayout(View v) {
        AppUtils.switchPreomoteApp(getActivity(), 1, true);
    }

    /**
     * Sets the colours of the three result values and their icons for the current connection type.
     * Wi-Fi makes all of them white. Flight mode makes them gray and sets N/A. Mobile keeps only
     * the speed column white. Any other type changes nothing.
     */
    private void refreshTextColors() {
        int whiteColor = getActivity().getResources().getColor(R.color.white);
        int grayColor = getActivity().getResources().getColor(R.color.graywhite);
        TextView wifi_safe_fiv = (TextView) rootView.findViewById(R.id.fiv_wifi_safe);
        TextView wifi_signal_tools_fiv = (TextView) rootView.findViewById(R.id.fiv_wifi_signal_tools);
        TextView wifi_speed_fiv = (TextView) rootView.findViewById(R.id.fiv_wifi_speed);
        if (connectionType == TYPE_WIFI) {
            safeText.setTextColor(whiteColor);
            speedText.setTextColor(whiteColor);
            signalText.setTextColor(whiteColor);
            wifi_safe_fiv.setTextColor(whiteColor);
            wifi_signal_tools_fiv.setTextColor(whiteColor);
            wifi_speed_fiv.setTextColor(whiteColor);
        } else if (connectionType == TYPE_FLIGHT_MODE) {
            safeText.setTextColor(grayColor);
            speedText.setTextColor(grayColor);
            signalText.setTextColor(grayColor);

            wifi_safe_fiv.setTextColor(grayColor);
            wifi_signal_tools_fiv.setTextColor(grayColor);
            wifi_speed_fiv.setTextColor(grayColor);

            safeText.setText("N/A");
            speedText.setText("N/A");
            signalText.setText("N/A");
        } else if ((connectionType & TYPE_MOBILE) != 0) {
            // On mobile, the speed column shows the last download speed saved under
            // "4gdata_download_speed"; a missing or 0 value shows N/A.
            SharedPreferences sp = getActivity().getSharedPreferences(
                    "com.powerwifi_pref",
                    Context.MODE_PRIVATE);
            long downloadspeed = sp.getLong("4gdata_download_speed", 0);
            if (downloadspeed > 0 && null != getActivity()) {
                speedText.setText(NumberUtils.formatSpeed(downloadspeed));
            } else {
                speedText.setText("N/A");
            }

            safeText.setText("N/A");
            signalText.setText("N/A");

            safeText.setTextColor(grayColor);
            speedText.setTextColor(whiteColor);
            signalText.setTextColor(grayColor);

            wifi_safe_fiv.setTextColor(grayColor);
            wifi_signal_tools_fiv.setTextColor(grayColor);
            wifi_speed_fiv.setTextColor(whiteColor);

        }
    }

    /**
     * Stores the new type before anything else, so the poll thread and message 2 see it. Only
     * Wi-Fi starts a poll, and switching away does not stop one; the poll then posts message 3
     * instead. Every type ends with a message 2 redraw.
     */
    public void onEventMainThread(final EventConnectionTypeChanged event) {
        connectionType = event.type;
        switch (event.type) {
            case TYPE_WIFI:
                LogUtil.e("EventConnectionTypeChanged", "TYPE_WIFI");
                if (null == wifiSignalTimer) {
                    createWifiSignalTimer();
                }
                break;
            case TYPE_FLIGHT_MODE:
                LogUtil.e("EventConnectionTypeChanged", "TYPE_NONE");
                break;
            case TYPE_NONE:
                LogUtil.e("EventConnectionTypeChanged", "TYPE_NONE");
                break;
            case TYPE_2G:
            case TYPE_3G:
            case TYPE_4G:
                // Only the 2G, 3G and 4G codes replace mobileOperator; other codes leave the
                // previous name in place.
                mobileOperator = event.networkName;
                LogUtil.e("EventConnectionTypeChanged", "TYPE_GPRS");
                break;
        }
        handler.sendEmptyMessage(2);
    }

    /**
     * Records the Wi-Fi on or off state and posts message 4, which hides the Wi-Fi views when it
     * is off.
     */
    public void onEventMainThread(final EventWifiStateChanged event) {
        wifiEnabled = event.isEnable();
        LogUtil.e("EventWifiStateChanged", "mWifiEnabling = " + wifiEnabled);
        handler.sendEmptyMessage(4);
    }

    /**
     * Updates the count only on Wi-Fi and only when at least one device was found. A scan with 0
     * devices leaves the previous text, although deviceNum becomes 0.
     */
    public void onEventMainThread(final EventScanWifiDeviceUpdate event) {
        if (connectionType == TYPE_WIFI) {
            deviceNum = event.devices.size();
            if (deviceNum > 0) {
                String content = NumberUtils.formatNumber(getActivity(), deviceNum);
                if (null != deviceCount)
                    deviceCount.setText(content);

                timeLeftText.setText(R.string.device_sharing_bandwidth);

                if (deviceNum > 1)
                    deviceDescription.setText(Html.fromHtml(getString(R.string.device_sharing_bandwidth_color, content)));
                else
                    deviceDescription.setText(Html.fromHtml(getString(R.string.device_sharing_bandwidth_color_one)));
            }
        }
    }

    public void onEventMainThread(final EventRedPointChange event) {
        if (null == event)
            return;
        // Only red-point type REDPOINT_BOOST affects the boost icon.
        if (event.type == ModBoostManager.REDPOINT_BOOST) {
            if (event.show) {
                if (null != boostIcon)
                    boostIcon.setShowRedTip(true, true, 5, 5);
            } else {
                if (null != boostIcon)
                    boostIcon.setShowRedTip(false, false);
            }
        }
    }

    /**
     * onEventAsync runs on an EventBus background thread, so it only posts message 2 for the
     * handler to redraw on the main thread.
     */
    public void onEventAsync(EventNetworkRefresh event) {
        handler.sendEmptyMessage(2);
    }

    public void onEventAsync(EventWifiHotspotChanged event) {
        LogUtil.e("EventWifiHotspotChanged", "333");
    }

    public void onEvent(EventGeneric event) {

    }

    /**
     * Acts only when the enable event arrives while connectionType is already flight mode. It then
     * switches MainActivity's pager to item 1 and applies the flight-mode colours and labels
     * directly. This requires the host activity to be MainActivity.
     */
    public void onEventMainThread(final EventFlightmodeChanged event) {
        if (event.enabled) {
            LogUtil.e("EventFlightmodeChanged", "Flymode");
            if (connectionType == TYPE_FLIGHT_MODE) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    ViewPager viewPager = ((MainActivity) getActivity()).getViewpager();
                    if (viewPager != null) {
                        viewPager.setCurrentItem(1);
                    }
                }
                refreshTextColors();
                rootView.findViewById(R.id.wifi_devices_share).setVisibility(View.GONE);
                wifiView.setVisibility(View.GONE);
                signalView.setVisibility(View.GONE);
                flightView.setVisibility(View.VISIBLE);
                wifiCheckedText.setText(R.string.flighting_mode);
                optimizeText.setText(R.string.shutdown_flight);
                keyOptimization.setText(R.string.shutdown_flight);
                optimizeText.setTextColor(getResources().getColor(R.color.white));
                optimizeText.setBackgroundResource(R.drawable.selector_gray_orange);

            }
        }
    }

    /**
     * Runs on a background thread. The strength travels as arg1 of message 3, and the handler
     * updates the mobile icon only when it is positive.
     */
    public void onEventAsync(EventMobilSignalStrengthsChanged event) {
        LogUtil.e("EventMobilSignalStrengthsChanged", "Signal = " + event.strength);
        Message msg = new Message();
        msg.what = 3;
        msg.arg1 = event.strength;
        handler.sendMessage(msg);
    }

    /**
     * Runs only with a usable SIM. On Saturdays, once installDays is above 0, the weekly total is
     * shown if it is positive. On other days, or before then, today's total is shown if it is
     * positive. On such a Saturday with a weekly total of 0, the text is left unchanged.
     */
    public void onEventMainThread(final EventTodayWeekMonthFolw event) {
        if (getActivity() != null && SimUtil.isSimNormal(getActivity())) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (DateUtil.isSaturday() && installDays > 0) {
                        if (event.weekFlow > 0)
                            reportDescribe.setText(Html.fromHtml(getString(R.string.data_usage_week_title, FileSizeUtils.formatFileSize(getActivity(), event.weekFlow))));
                    } else if (event.todayFlow > 0)
                        reportDescribe.setText(Html.fromHtml(getString(R.string.data_usage_today_title, FileSizeUtils.formatFileSize(getActivity(), event.todayFlow))));
                }
            });
        }
    }

    /**
     * Rebuilds the banner in the ad container. It shows the HOME_PAGE ad when LionAdManager has
     * one, and otherwise a built-in promotion with its own icon, title and text. The lionAd it
     * stores is what onResume and onPause report.
     */
    public void initLionAd() {
        if (getActivity() == null || getActivity().isFinishing())
            return;
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        adContainer.removeAllViews();
        // With a root given, inflate attaches the layout and returns adContainer itself, which is
        // why the cast to LinearLayout holds.
        lionAdView = (LinearLayout) inflater.inflate(R.layout.fentedex_banner_ad_big, adContainer);

        ImageView img = (ImageView) lionAdView.findViewById(R.id.lion_ad_img);
        TextView title = (TextView) lionAdView.findViewById(R.id.lion_ad_title);
        TextView description = (TextView) lionAdView.findViewById(R.id.lion_ad_description);

        lionAd = LionAdManager.getInstance(ApplicationEx.getInstance()).getAd("HOME_PAGE");
        if (null != lionAd) {
            LionAdUtil.inflateLionAd(getActivity().getApplicationContext(), lionAdView, img,
                    title, description, lionAd);
        } else {
            img.setImageDrawable(getActivity().getApplicationContext().getResources()
                    .getDrawable(R.drawable.powerclean_icon));
            title.setText(getActivity().getApplicationContext().getResources()
                    .getString(R.string.activity_result_pc_title));
            description.setText(getActivity().getApplicationContext().getResources()
                    .getString(R.string.activity_result_pc_info));
        }
    }

    /**
     * Refreshes the ad only while MainActivity's currentIndex is 0. A missing or finishing
     * activity counts as not current. The cast requires the host to be MainActivity.
     */
    public void updateAD() {
        if (adManager != null) {
            boolean isCurrentFragment = ((getActivity() != null && !getActivity().isFinishing()) ? ((MainActivity) getActivity()).currentIndex == 0 : false);
            if (isCurrentFragment) {
                adManager.refreshAd();
            }
        }
    }

    /**
     * Logs the event only when the host activity is a BaseActivity; otherwise nothing is recorded.
     */
    private void logFbEvent(String event) {
        Activity act = getActivity();
        if (null != act && act instanceof BaseActivity) {
            ((BaseActivity) act).fbLog(event);
        }

    }


}
