/*
 * Drives a lock-screen panel that is inflated lazily from a ViewStub and can be shown or hidden
 * many times. enable() binds the views once, and after the first layout pass it works out margins,
 * scales and a content offset from the real display height so the date view, shield, info rows and
 * a fixed-ratio ad box fit. It also wires an AdManager whose first successful load either animates
 * the content up by contentOffset (when resumed) or switches straight to the ad layout. setData()
 * reads block statistics on a worker thread and hands them through dataHandler to setData(long,
 * int, int) on the handler's thread, which fills the info rows and the saved-traffic figure. A
 * non-null rootView means enabled; adRequested blocks duplicate ad requests; firstAdShown limits
 * the layout change to the first ad.
 */
package com.fentedex.netmaster.utils;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentedex.netmaster.activity.ActivityNavigator;
import com.fentedex.netmaster.activity.ScreenLockProtectActivity;
import com.fentedex.netmaster.beans.BlockedAppsBean;
import com.fentedex.netmaster.manager.AdManager;
import com.fentedex.netmaster.manager.BlockStatsManager;
import com.fentedex.netmaster.manager.LockDataFlowManager;
import com.fentedex.netmaster.manager.TrafficSaveManager;
import com.fentedex.netmaster.view.LockShieldView;
import com.fentedex.netmaster.view.ScreenDateView;

import java.util.Map;

import networkboost.booster.security.R;

/**
 * Both info rows use this object as their click listener; every view field stays null until
 * enable() inflates the stub.
 */
public final class ScreenLockController implements View.OnClickListener {

    /**
     * Length of the one-off transition run when the first ad loads while resumed.
     */
    private static final int ANIMATION_DURATION_MILLIS = 600;
    final Activity activity;
    private TextView flowSaveEmptyText, flowSaveText, protectOnAppStoppedHint, protectOnDataflowText;
    private View protectOnAppStoppedInfo, protectOnDataflowInfo;
    private TextView flowSaveHint;
    private LockShieldView lockShieldView;
    /**
     * Written by setData()'s worker thread and read by onClick() to build the firewall intent;
     * null until that thread finishes, or when no block data exists.
     */
    Map<String,Integer> blockedAppCounts;
    private AdManager nativeAdManager;
    /**
     * The "loaded" values are the full spacings and the "unloaded" values the reduced ones, in
     * pixels; the layout picks between them by available height. dateViewHeight is measured after
     * layout, and compactDateViewHeight is 78% of it.
     */
    int loadedTopSpacing,unloadedTopSpacing,loadedBottomSpacing,unloadedBottomSpacing,loadedInfoSpacing,unloadedInfoSpacing,loadedGapSpacing,unloadedGapSpacing,dateViewHeight,compactDateViewHeight;
    /**
     * noAd margins go on the date view before any ad shows, adLoaded margins after;
     * updateViewLayout() applies one pair or the other.
     */
    int noAdTopMargin, noAdBottomMargin, adLoadedTopMargin, adLoadedBottomMargin;
    private int scaledDateViewHeight, infoTopMargin, infoBottomMargin, adContentHeight;
    /**
     * Applied to screenDateView as X and Y scale: 1 when the full spacing fits, otherwise
     * scaledDateViewHeight divided by dateViewHeight.
     */
    private float contentScale = 1f;
    private View rootView;
    /**
     * Distance the info rows and ad box slide up when the first ad appears; equal to
     * adContentHeight when everything fits, smaller when space is short.
     */
    int contentOffset=0;
    /**
     * Chooses between animating and snapping straight to the ad layout when the first ad loads.
     */
    boolean resumed = false;
    final ViewStub viewStub;
    /**
     * Pivot for shrinking shieldFrame in the ad animation: X is the centre of the ad width, Y is
     * the spare height above the full stack, or 0 in the compact layouts.
     */
    private float pivotY = 0,pivotX = 0;
    View shieldFrame,lineDateView,dataSaveInfoView,protectOnInfoView,adView;
    private View protectOnInfoEmptyView;
    /**
     * Height given to shieldFrame, derived from contentOffset and the spare height.
     */
    private int dateLayoutHeight = 0 ;

    ScreenDateView screenDateView;

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the controller; the worker in setData() posts to it.
     */
    Handler dataHandler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            // Message 1 carries the last flow as a Long in obj, the app count in arg1 and the
            // summed block count in arg2.
            if (message.what == 1) {
                ScreenLockController.this.setData(((Long) message.obj).longValue(), message.arg1, message.arg2);
            }
        }
    };

    /**
     * Starts at -1 so the first updateFlowSave call with any other value refreshes the views.
     */
    long lastSavedTraffic = -1;
    /**
     * Makes the ad layout change happen only for the first ad that loads, whichever network
     * delivers it.
     */
    boolean firstAdShown = false;
    boolean adLoaded = false;
    /**
     * True from refreshAd() until a load or fail callback clears it; while true, further
     * refreshAd() calls do nothing.
     */
    boolean adRequested = false;
    /**
     * Only stores the activity and stub; nothing is inflated until enable().
     */
    public ScreenLockController(Activity activity, ViewStub viewStub) {
        this.viewStub = viewStub;
        this.activity = activity;
    }

    /**
     * Stays true after hide(), because hide() keeps the inflated views.
     */
    public final boolean isEnable() {
        return (this.rootView != null);
    }

    /**
     * Inflation, view binding, size calculation and ad setup happen once, guarded by the null
     * check; every call makes the panel visible.
     */
    public final void enable() {
        if (this.rootView == null) {
            LogUtil.e("ScreenLock", "ScreenLockOnController -enable");
            // A ViewStub can be inflated only once, which the rootView null check ensures.
            this.rootView = this.viewStub.inflate();
            shieldFrame = this.rootView.findViewById(R.id.fl_shield);
            lockShieldView = (LockShieldView) this.rootView.findViewById(R.id.lock_shield_view);
            dataSaveInfoView = this.rootView.findViewById(R.id.ll_data_save_info);
            protectOnInfoView = this.rootView.findViewById(R.id.ll_protect_on_info);
            protectOnInfoEmptyView = this.rootView.findViewById(R.id.ll_protect_on_info_empty);
            protectOnDataflowInfo = this.rootView.findViewById(R.id.ll_protect_on_info_dataflow);
            protectOnAppStoppedInfo = this.rootView.findViewById(R.id.ll_protect_on_info_appstopped);
            protectOnDataflowText = (TextView) this.rootView.findViewById(R.id.tv_protect_on_dataflow);
            protectOnAppStoppedHint = (TextView) this.rootView.findViewById(R.id.tv_protect_on_appstoped_hint);
            adView = this.rootView.findViewById(R.id.ll_adview);
            screenDateView = (ScreenDateView) this.rootView.findViewById(R.id.screen_date_view);
            lineDateView = this.rootView.findViewById(R.id.line_date);
            flowSaveText = (TextView) this.rootView.findViewById(R.id.tv_flow_save);
            flowSaveHint = (TextView) this.rootView.findViewById(R.id.tv_flow_save_hint);
            flowSaveEmptyText = (TextView) this.rootView.findViewById(R.id.tv_flow_save_empty);
            dataSaveInfoView.setOnClickListener(this);
            protectOnInfoView.setOnClickListener(this);

            // The full set uses larger spacings than the reduced set; the reduced top spacing is
            // zero.
            Resources resources = activity.getResources();
            loadedTopSpacing = resources.getDimensionPixelSize(R.dimen.dp26);
            unloadedTopSpacing = 0;

            loadedBottomSpacing = resources.getDimensionPixelSize(R.dimen.dp26);
            unloadedBottomSpacing = resources.getDimensionPixelSize(R.dimen.dp8);

            loadedInfoSpacing = resources.getDimensionPixelSize(R.dimen.dp20);
            unloadedInfoSpacing = resources.getDimensionPixelSize(R.dimen.dp8);

            loadedGapSpacing = resources.getDimensionPixelSize(R.dimen.dp24);
            unloadedGapSpacing = resources.getDimensionPixelSize(R.dimen.dp8);
            // Posted so the first layout pass has run and getMeasuredHeight() returns real heights
            // for the date view and info rows instead of 0.
            this.rootView.post(new Runnable() {
                @Override
                public void run() {
                    dateViewHeight = screenDateView.getMeasuredHeight();
                    compactDateViewHeight = (int) (0.78 * dateViewHeight);
                    //获取屏幕的真实高度
                    DisplayMetrics dm = new DisplayMetrics();
                    // getRealMetrics includes system decoration areas; older platforms only offer
                    // getMetrics.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
                    } else {
                        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                    }
                    Resources resources = activity.getResources();
                    // Twice the dp56 dimension is kept out of the usable height.
                    int screenHeight = dm.heightPixels - resources.getDimensionPixelSize(R.dimen.dp56) * 2;
                    int screenWidth = dm.widthPixels;
                    LogUtil.e("ScreenLock", "screenHeight: " + dm.heightPixels);
                    int padding = resources.getDimensionPixelSize(R.dimen.dp30);

                    // The ad box is the screen width less dp30 padding on each side, with height
                    // 188/300 of that width; e.g. 1080 px wide with 90 px padding gives 900 × 564,
                    // and multiplying before dividing keeps integer precision.
                    int adContentWidth = screenWidth - padding * 2;
                    adContentHeight = adContentWidth * 188 / 300;

                    pivotX = 0.5f * adContentWidth;

                    int statusHeight = resources.getDimensionPixelSize(R.dimen.dp16);
                    int infoHeight = dataSaveInfoView.getMeasuredHeight();
                    int bottomHeight = resources.getDimensionPixelSize(R.dimen.dp96);

                    // Height left for the date view and its four spacings once the info rows,
                    // bottom area and ad box are taken out; it can be negative on short screens.
                    int otherHeight = screenHeight - infoHeight - bottomHeight - adContentHeight;
                    // Call the full stack F (four full spacings plus dateViewHeight). This branch
                    // is taken when otherHeight plus statusHeight exceeds F; otherwise one of the
                    // two compact layouts below is used.
                    if (otherHeight + statusHeight > loadedTopSpacing + loadedBottomSpacing + loadedInfoSpacing + loadedGapSpacing + dateViewHeight) {// 正常
                        noAdTopMargin = loadedTopSpacing;
                        noAdBottomMargin = loadedBottomSpacing;
                        scaledDateViewHeight = dateViewHeight;
                        infoBottomMargin = loadedGapSpacing;
                        infoTopMargin = loadedInfoSpacing;

                        // If otherHeight alone reaches F, the ad slides in fully. Otherwise the
                        // offset shrinks by the shortfall and otherHeight is raised by it, e.g. ad
                        // 564, F 400, otherHeight 380: contentOffset becomes 544 and otherHeight
                        // 400.
                        if (otherHeight >= loadedTopSpacing + loadedBottomSpacing + loadedInfoSpacing + loadedGapSpacing + dateViewHeight ) {//广告够显示
                            contentOffset = adContentHeight;
                        } else {//广告不够显示
                            contentOffset = adContentHeight - (loadedTopSpacing + loadedBottomSpacing + loadedInfoSpacing + loadedGapSpacing + dateViewHeight - otherHeight);
                            otherHeight = adContentHeight + otherHeight - contentOffset;
                        }

                        // Stretches the top and bottom date margins so the stack fills otherHeight
                        // exactly; after the adjustment above, otherHeight is at least F, so scale
                        // is at least 1 (exactly 1 in the shortfall case).
                        float scale = (otherHeight - dateViewHeight
                                - loadedInfoSpacing - loadedGapSpacing) / (float)(loadedTopSpacing + loadedBottomSpacing);

                        adLoadedTopMargin = (int) (noAdTopMargin * scale);
                        adLoadedBottomMargin = (int) (noAdBottomMargin * scale);

                        int shiledMargin = resources.getDimensionPixelSize(R.dimen.dp18);
                        int remainingAd = resources.getDimensionPixelSize(R.dimen.dp_14);

                        // Spare height above F (zero in the shortfall case) plus the slide offset,
                        // minus the dp18 and dp_14 dimensions, becomes the shield area height.
                        dateLayoutHeight = (contentOffset +
                                (otherHeight - loadedTopSpacing - loadedBottomSpacing - dateViewHeight
                                        - loadedInfoSpacing - loadedGapSpacing) - shiledMargin -
                                remainingAd);

                        // Shield shrinks toward a point as far down as the spare height.
                        pivotY = otherHeight - loadedTopSpacing - loadedBottomSpacing - dateViewHeight
                                - loadedInfoSpacing - loadedGapSpacing;

                        contentScale = 1f;
                    } else {
                        // 如果留给所有文字和间距的空间都不够，那么首先尝试不要ad较上下间隔
                        if (otherHeight >= (unloadedTopSpacing + unloadedBottomSpacing + unloadedInfoSpacing + unloadedGapSpacing + compactDateViewHeight - statusHeight)) {
                            // Same shortfall handling as above, measured against the reduced stack
                            // R (reduced spacings plus compactDateViewHeight); afterwards
                            // otherHeight is at least R.
                            if (otherHeight >= unloadedTopSpacing + unloadedBottomSpacing + unloadedInfoSpacing + unloadedGapSpacing + compactDateViewHeight ) {//广告够显示
                                contentOffset = adContentHeight;
                            } else {//广告不够显示
                                contentOffset = adContentHeight - (unloadedTopSpacing + unloadedBottomSpacing + unloadedInfoSpacing + unloadedGapSpacing + compactDateViewHeight - otherHeight);
                                otherHeight = adContentHeight + otherHeight - contentOffset;
                            }
                            // Shrinks all full spacings and the date view in proportion to fit
                            // otherHeight, e.g. otherHeight 300 against a full stack of 400 gives
                            // 0.75.
                            float scale = (float) otherHeight / (loadedTopSpacing + loadedBottomSpacing + loadedInfoSpacing + loadedGapSpacing + dateViewHeight);

                            noAdTopMargin = (int) (loadedTopSpacing * scale);
                            noAdBottomMargin = (int) (loadedBottomSpacing * scale);

                            scaledDateViewHeight = (int) (dateViewHeight * scale);

                            infoTopMargin = (int) (loadedInfoSpacing * scale);
                            infoBottomMargin = (int) (loadedGapSpacing * scale);
                        } else {
                            // Neither stack fits: the reduced stack is used unscaled, and
                            // contentOffset equals otherHeight + adContentHeight − R, which can be
                            // below the ad height or negative.
                            contentOffset = screenHeight - infoHeight - bottomHeight - (unloadedTopSpacing + unloadedBottomSpacing + unloadedInfoSpacing + unloadedGapSpacing + compactDateViewHeight);

                            noAdTopMargin = unloadedTopSpacing;
                            noAdBottomMargin = unloadedBottomSpacing;

                            scaledDateViewHeight = compactDateViewHeight;

                            infoTopMargin = unloadedInfoSpacing;
                            infoBottomMargin = unloadedGapSpacing;
                        }
                        // In both compact layouts the ad margins match the no-ad margins, so the
                        // date view and date line have zero distance to move in the ad animation.
                        adLoadedTopMargin = noAdTopMargin;
                        adLoadedBottomMargin = noAdBottomMargin;

                        // 1 after the full-scale branch; in the last case about 0.78 because of
                        // the compact height.
                        contentScale = (float) scaledDateViewHeight / dateViewHeight;
                        // Shield area height is the slide offset minus the same dp18 and dp_14
                        // dimensions used in the first branch.
                        dateLayoutHeight = contentOffset-resources.getDimensionPixelSize(R.dimen.dp18)-resources.getDimensionPixelSize(R.dimen.dp_14);

                        // Compact layouts shrink the shield toward its top edge.
                        pivotY = 0;
                    }
                    // The ad container gets the fixed-ratio height worked out above.
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) adView.getLayoutParams();
                    lp.height = adContentHeight;
                    adView.setLayoutParams(lp);
                    lockShieldView.resetMeasure();

                    // Shield height and pivots are set here so the later scale-down in the ad
                    // animation collapses toward (pivotX, pivotY).
                    lp = (LinearLayout.LayoutParams) shieldFrame.getLayoutParams();
                    lp.height = dateLayoutHeight;
                    shieldFrame.setLayoutParams(lp);
                    shieldFrame.setPivotX(pivotX);
                    shieldFrame.setPivotY(pivotY);

                    // The info rows get the chosen top and bottom margins.
                    lp = (LinearLayout.LayoutParams) dataSaveInfoView.getLayoutParams();
                    lp.topMargin = infoTopMargin;
                    lp.bottomMargin = infoBottomMargin;

                    // Starts in the no-ad layout: shield visible, date view with the no-ad
                    // margins.
                    updateViewLayout(false);
                    screenDateView.setScaleX(contentScale);
                    screenDateView.setScaleY(contentScale);
                }
            });

        // The ad manager is created once, inside the same enable-once block.
        nativeAdManager = new AdManager();
        nativeAdManager.activity = activity;
        nativeAdManager.context = activity;
        nativeAdManager.facebookEnabled = true;
        nativeAdManager.admobEnabled = true;
        AdHelper.setAdId(nativeAdManager, "LOCK_SCREEN");
            nativeAdManager.facebookLayoutId = R.layout.facebook_screenlock_native_ads;
            nativeAdManager.admobContentLayoutId = R.layout.admob_screenlock_native_ads_content;
            nativeAdManager.admobInstallLayoutId = R.layout.admob_screenlock_native_ads_install;
            // Ads render into adView, whose height the posted layout code sets.
            nativeAdManager.adContainer = adView;
        // Twice dp30, the same padding taken from the screen width for the ad box.
        nativeAdManager.adHorizontalPadding = 2 * activity.getResources().getDimensionPixelSize(R.dimen.dp30);
            // The two load callbacks share one sequence: clear adRequested so a later refreshAd()
            // may run, do nothing visual if the activity is finishing, and change the layout only
            // for the first loaded ad.
            nativeAdManager.setCallback(new AdManager.AdListener()  {
                @Override
                public void onAdmobLoaded() {


                    LogUtil.e("ScreenLock", "onAdmobLoaded");
                    adLoaded=true;
                    adRequested=false;
                    if (!activity.isFinishing()) {
                        if (!firstAdShown) {
                            firstAdShown = true;

                            LogUtil.e("ScreenLock", "ScreenLockProtectFragment -firstShowAd");
                            // When resumed, 600 ms of animation: the shield scales to zero about
                            // its pivot, the date line moves by the margin delta, the date view by
                            // half of it, and the info rows and ad box rise by contentOffset.
                            if (resumed) {
                                LogUtil.e("ScreenLock", "ScreenLockProtectFragment -startAdAnimation");
                                ValueAnimator animator = new ValueAnimator();
                                animator.setDuration(ANIMATION_DURATION_MILLIS);
                                // The single placeholder value only gives the animator something
                                // to evaluate; the evaluator runs each frame and moves the views
                                // as a side effect.
                                animator.setObjectValues(new Object());

                                // Start positions are captured once, so each frame places views
                                // absolutely from these values instead of adding to the last
                                // frame.
                                final float lineDateViewFrom = lineDateView.getY();
                                // Margin growth between the no-ad and ad layouts; zero in the
                                // compact layouts, where both margin pairs are equal.
                                final int lineDateViewTo = (adLoadedTopMargin + adLoadedBottomMargin) - (noAdBottomMargin + noAdTopMargin);

                                final float screenDateViewFrom = screenDateView.getY();
                                final int screenDateViewTo = lineDateViewTo / 2;

                                final float dataSaveInfoViewFrom = dataSaveInfoView.getY();

                                final float protectOnInfoViewFrom = protectOnInfoView.getY();

                                final float adViewFrom = adView.getY();

                                animator.setEvaluator(new TypeEvaluator<Object>() {
                                    @Override
                                    public Object evaluate(float fraction, Object startValue, Object endValue) {
                                        shieldFrame.setScaleX(1 - fraction);
                                        shieldFrame.setScaleY(1 - fraction);
                                        moveByFraction(fraction, screenDateView, screenDateViewFrom, screenDateViewTo);
                                        moveByFraction(fraction, lineDateView, lineDateViewFrom, lineDateViewTo);
                                        moveByFraction(fraction, dataSaveInfoView, dataSaveInfoViewFrom, -contentOffset);
                                        moveByFraction(fraction, protectOnInfoView, protectOnInfoViewFrom, -contentOffset);
                                        moveByFraction(fraction, adView, adViewFrom, -contentOffset);
                                        return null;
                                    }
                                });
                                animator.start();
                            } else {
                                // Not resumed: skip the animation and switch straight to the ad
                                // margins with the shield hidden.
                                updateViewLayout(true);
                            }
                        }
                    }
                }

                @Override
                public void onAdmobOpened() {
                    LogUtil.e("ScreenLock", "onAdmobOpened");
                    if(activity!=null&& !activity.isFinishing()){
                        activity.finish();
                        if(activity instanceof ScreenLockProtectActivity){
                            ((ScreenLockProtectActivity)activity).onSlideFinishLock();
                        }
                    }
                }

                @Override
                public void onAdmobFailed(int errorCode) {
                    adRequested=false;
                    LogUtil.e("ScreenLock", "onAdmobFailed = "+errorCode);
                }

                @Override
                public void onFbLoaded() {
                    adLoaded=true;
                    adRequested=false;
                    LogUtil.e("ScreenLock", "onFbLoaded");
                    if(activity.isFinishing()){
                        return ;
                    }
                    if(!firstAdShown){
                        firstAdShown =true;
                        LogUtil.e("ScreenLock", "ScreenLockProtectFragment -firstShowAd");
                        // Same animation as in onAdmobLoaded, with the same captured start
                        // positions and distances.
                        if(resumed) {
                            LogUtil.e("ScreenLock", "ScreenLockProtectFragment -startAdAnimation");
                            ValueAnimator animator = new ValueAnimator();
                            animator.setDuration(ANIMATION_DURATION_MILLIS);
                            animator.setObjectValues(new Object());

                            final float lineDateViewFrom = lineDateView.getY();
                            final int lineDateViewTo = (adLoadedTopMargin + adLoadedBottomMargin) - (noAdBottomMargin + noAdTopMargin);

                            final float screenDateViewFrom = screenDateView.getY();
                            final int screenDateViewTo = lineDateViewTo / 2;

                            final float dataSaveInfoViewFrom = dataSaveInfoView.getY();

                            final float protectOnInfoViewFrom = protectOnInfoView.getY();

                            final float adViewFrom = adView.getY();

                            animator.setEvaluator(new TypeEvaluator<Object>() {
                                @Override
                                public Object evaluate(float fraction, Object startValue, Object endValue) {
                                    shieldFrame.setScaleX(1 - fraction);
                                    shieldFrame.setScaleY(1 - fraction);
                                    moveByFraction(fraction, screenDateView, screenDateViewFrom, screenDateViewTo);
                                    moveByFraction(fraction, lineDateView, lineDateViewFrom, lineDateViewTo);
                                    moveByFraction(fraction, dataSaveInfoView, dataSaveInfoViewFrom, -contentOffset);
                                    moveByFraction(fraction, protectOnInfoView, protectOnInfoViewFrom, -contentOffset);
                                    moveByFraction(fraction, adView, adViewFrom, -contentOffset);
                                    return null;
                                }
                            });
                            animator.start();
                        }else{
                            updateViewLayout(true);
                        }
                    }
                }

                @Override
                public void onFbClicked() {
                    if(activity!=null){
                        if (activity instanceof ScreenLockProtectActivity) {
                            ((ScreenLockProtectActivity)activity).onFbClicked();
                        }
                        if(!activity.isFinishing()){
                            activity.finish();
                            if (activity instanceof ScreenLockProtectActivity) {
                                ((ScreenLockProtectActivity)activity).onSlideFinishLock();
                            }
                        }
                    }
                }

                @Override
                public void onFbFailed(int errorCode) {
                    adRequested=false;
                    LogUtil.e("ScreenLock", "onFbFailed = "+errorCode);
                }

            });

         nativeAdManager.initAd();

            // Shows today's saved total at once, before setData()'s worker delivers fresh figures.
            updateFlowSave(TrafficSaveManager.getTodayTrafficSave());
        }
        // Runs on every call, so enable() also reshows a panel hidden by hide().
        this.rootView.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the inflated views and all computed sizes; only visibility and the shield animation
     * change, so a later enable() reshows it without re-inflating.
     */
    public final void hide() {
        if (this.rootView != null) {
            this.rootView.setVisibility(View.GONE);
            lockShieldView.stopAnimator();
        }
    }

    /**
     * Does nothing before enable().
     */
    public final void refreshTime() {
        if (this.isEnable()) {
            this.screenDateView.updateTime();
        }
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_protect_on_info:
            case R.id.ll_data_save_info:
                if(this.activity!=null&&!this.activity.isFinishing()){
                    Intent intent = ActivityNavigator.getFirewallIntent(this.activity, new BlockedAppsBean(blockedAppCounts), true);
                    this.activity.startActivity(intent);
                    this.activity.finish();
                    if (this.activity instanceof ScreenLockProtectActivity) {
                        ((ScreenLockProtectActivity)this.activity).onSlideFinishLock();
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Read when the first ad loads to choose between the animation and the direct layout switch.
     */
    public final void setOnResume(boolean resumed) {
        this.resumed = resumed;
    }

    /**
     * Starts the shield animation, asks for an ad (ignored while a request is pending), and loads
     * statistics off the main thread; does nothing before enable().
     */
    public final void setData() {
        if (this.isEnable()) {
            lockShieldView.startAnimator();
            refreshAd();
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    final BlockStatsManager blockManager = BlockStatsManager.getInstance(ScreenLockController.this.activity.getApplicationContext());
                    Object[] flowData = LockDataFlowManager.getLastLockDataFlow(blockManager,
                            activity);

                    // Counts are summed per app, e.g. {a: 3, b: 2} gives appCount 2 and blockCount
                    // 5; a null map leaves both at 0 and stores null.
                    Map<String, Integer> data = blockManager.getBlockAppAndCount();
                    int appCount = 0;
                    int blockCount = 0;
                    if (data != null) {
                        appCount = data.size();
                        for (String app : data.keySet()) {
                            blockCount += data.get(app);
                        }
                    }
                    blockedAppCounts=data;

                    Message message = new Message();
                    message.what = 1;
                    // Must be a Long, because the handler casts obj to Long.
                    message.obj = flowData[0];
                    message.arg1 = appCount;
                    message.arg2 = blockCount;
                    dataHandler.sendMessage(message);
                }
            }).start();
        }
    }

    /**
     * Only stops the shield animation; the panel stays visible.
     */
    public final void onStop() {
        if (this.isEnable()) {
            lockShieldView.stopAnimator();
        }
    }

    /**
     * Shows the empty row only when both flow and blockCount are zero or below; otherwise both
     * detail rows. The saved-traffic figure is not touched in the empty case.
     */
    public final void setData(long flow, int appCount, int blockCount) {
        if (this.isEnable()) {
            if (flow <= 0 && blockCount<=0) {
                this.protectOnInfoEmptyView.setVisibility(View.VISIBLE);
                this.protectOnAppStoppedInfo.setVisibility(View.GONE);
                this.protectOnDataflowInfo.setVisibility(View.GONE);
            } else {
                this.protectOnInfoEmptyView.setVisibility(View.GONE);
                this.protectOnAppStoppedInfo.setVisibility(View.VISIBLE);
                this.protectOnDataflowInfo.setVisibility(View.VISIBLE);
                String[] lastDataFlowInfo = FileSizeUtils.formatFileSizeValueSuffix(activity, flow, true);
                // A null from the formatter falls back to "0.0" in the layout locale with the
                // short kilobyte suffix.
                if(lastDataFlowInfo==null){
                    lastDataFlowInfo = new String[]{String.format(LayoutUtils.getLocale(activity), "%.1f", 0f), activity.getString(R.string.kilobyteShort)};
                }


                // Parsed as HTML so markup in the formatted value or string resource is rendered.
                this.protectOnDataflowText.setText(Html.fromHtml(lastDataFlowInfo[0] + lastDataFlowInfo[1]));
                // The hint string resource is formatted with the summed block count.
                String hint=activity.getString(R.string.screen_lock_on_block_hint,blockCount);
                protectOnAppStoppedHint.setText(Html.fromHtml(hint));

                // 不管有没有广告，都更新节省流量
                updateFlowSave(TrafficSaveManager.saveTraffic(flow,blockCount));
            }
        }
    }

    /**
     * Skips all view work when the total has not changed; INVISIBLE, not GONE, keeps each text's
     * space so the layout does not shift when the state flips.
     */
    private void updateFlowSave(long totalTrafficSave) {
            if (lastSavedTraffic != totalTrafficSave) {
                lastSavedTraffic = totalTrafficSave;
                // Only a positive total shows the formatted figure and hint; zero or below shows
                // the empty text.
                if (lastSavedTraffic > 0) {
                    flowSaveHint.setVisibility(View.VISIBLE);
                    flowSaveText.setVisibility(View.VISIBLE);
                    flowSaveEmptyText.setVisibility(View.INVISIBLE);
                    String savedTrafficInfo[] = FileSizeUtils.formatFileSizeValueSuffix(activity, totalTrafficSave, true);
                    String saveFlow = savedTrafficInfo[0] + savedTrafficInfo[1];
                    flowSaveText.setText(saveFlow);
                } else {
                    flowSaveHint.setVisibility(View.INVISIBLE);
                    flowSaveText.setVisibility(View.INVISIBLE);
                    flowSaveEmptyText.setVisibility(View.VISIBLE);
                }
            }
    }

    public final void refreshAd() {
        // Needs the panel enabled, an ad manager and no pending request; adRequested stays true
        // until a load or fail callback clears it.
        if(isEnable()&&nativeAdManager!=null&&!adRequested){
            LogUtil.e("ScreenLock", "ScreenLockProtectFragment -refreshAd");
            adRequested=true;
            nativeAdManager.refreshAd();
        }
    }

    /**
     * The non-animated path: false restores the start layout, true shows the ad layout with the
     * shield hidden.
     */
    private void updateViewLayout(boolean isAd) {
        LogUtil.e("ScreenLock", "ScreenLockProtectFragment -setViewLayout(isAdLoaded:"+isAd+")");
        LinearLayout.LayoutParams lp;
        if (!isAd) {
            shieldFrame.setVisibility(View.VISIBLE);

            lp = (LinearLayout.LayoutParams) screenDateView.getLayoutParams();
            lp.topMargin = noAdTopMargin;
            lp.bottomMargin = noAdBottomMargin;
            screenDateView.setLayoutParams(lp);
        } else {
            shieldFrame.setVisibility(View.GONE);

            lp = (LinearLayout.LayoutParams) screenDateView.getLayoutParams();
            lp.topMargin = adLoadedTopMargin;
            lp.bottomMargin = adLoadedBottomMargin;
            screenDateView.setLayoutParams(lp);
        }
    }

    // Places the view at its start Y moved by the given fraction of the distance.
    public final void moveByFraction(float fraction,  View view, float curFrom, int dis){
        // The distance is relative to the captured start, e.g. start 500, distance −564, fraction
        // 0.5 gives Y 218; at fraction 1 the view ends the full distance from where it began. Null
        // views are skipped.
        if(view!=null){
            view.setY(curFrom + fraction * (dis));
        }
    }
}
