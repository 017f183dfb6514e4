/*
 * Builds a network speed-boost screen: it lists apps that are using the network, lets the user
 * tick which ones to stop, then stops them with an animation and opens a result screen. startScan
 * loads the app list on a worker thread, either from the package-to-connection map passed in the
 * intent (the type-10 push) or through BoostHelper, and posts message 1 to uiHandler, which binds
 * appAdapter and sets up the speed gauge. Below Android M, scanThread also asks the package
 * manager for every installed app's cache size, and PackageStatsObserver adds each reply into
 * cacheSize. A button tap calls boostSelectedApps, which takes one of three paths depending on
 * strongMode and normalMode: an accessibility-driven BoostTask, an in-screen animation, or a plain
 * clean list. The last two stop the apps one at a time through cleanNextApp; each in-screen route
 * ends in finishWithResult, which posts the stopped package names and opens the result screen.
 */
package com.fentedex.netmaster.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.adapter.CleanListAdapter;
import com.fentedex.netmaster.adapter.PinnedSectionAdapter;
import com.fentedex.netmaster.dialog.AccessibilityGuideDialog;
import com.fentedex.netmaster.dialog.MiuiPermissionDialog;
import com.fentedex.netmaster.beans.AppBoostInfo;
import com.fentedex.netmaster.dao.traffic.TrafficDbHelper;
import com.fentedex.netmaster.database.DatabaseManager;
import com.fentedex.netmaster.database.HistoryDao;
import com.fentedex.netmaster.database.HistoryRecord;
import com.fentedex.netmaster.database.IgnoreAppDao;
import com.fentedex.netmaster.database.IgnoreRecord;
import com.fentedex.netmaster.database.PackageRecord;
import com.fentedex.netmaster.domain.WirelessItem;
import com.fentedex.netmaster.eventbus.message.EventBoostApps;
import com.fentedex.netmaster.eventbus.message.EventBusHelper;
import com.fentedex.netmaster.manager.BoostTask;
import com.fentedex.netmaster.manager.DensityUtil;
import com.fentedex.netmaster.manager.ModBoostManager;
import com.fentedex.netmaster.manager.PreferenceHelper;
import com.fentedex.netmaster.service.PowerAccessibilityService;
import com.fentedex.netmaster.utils.AppUtils;
import com.fentedex.netmaster.utils.BoostHelper;
import com.fentedex.netmaster.utils.BoostPrefs;
import com.fentedex.netmaster.utils.CacheDirs;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.utils.MiuiUtils;
import com.fentedex.netmaster.utils.NumberUtils;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.view.AccessibilityDialog;
import com.fentedex.netmaster.view.ActionBar;
import com.fentedex.netmaster.view.BatteryProgressBar;
import com.fentedex.netmaster.view.PinnedHeaderListView;
import com.fentedex.netmaster.view.PullToScaleLayout;
import com.fentedex.netmaster.view.SpeedBoostCleanRote;
import com.fentedex.netmaster.view.SpeedBoostView;
import com.fentedex.netmaster.view.WifiWaveView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import networkboost.booster.security.R;

public class SpeedBoostActivity extends BaseActivity implements View.OnClickListener, MiuiPermissionDialog.PermissionListener {
    /**
     * Created only when a boost starts, in boostSelectedApps; onDestroy recycles it if it exists.
     */
    private CleanListAdapter   cleanAdapter             = null;
    private ListView           cleanListView;
    private ApplicationEx      app;
    private TrafficDbHelper    trafficDbHelper;
    private PackageManager     packageManager           = null;
    private AQuery             query                    = null;
    /**
     * The worker thread in startScan replaces this list wholesale. cleanNextApp later removes its
     * head one entry per step, so the list is empty once a clean has finished.
     */
    private List<AppBoostInfo> runningApps              = new ArrayList<AppBoostInfo>();
    private ListView           appListView;
    /**
     * Single-section adapter over runningApps. The section header exists only while the list is
     * non-empty, because getSectionCount then returns 0.
     */
    private PinnedSectionAdapter appAdapter               = new PinnedSectionAdapter(){
        // Ticking or unticking a row also writes the ignore table: checking deletes the package's
        // record, unchecking saves an IgnoreRecord for it. A later visit to the ignore-list screen
        // therefore sees the change.
        private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener(){
                                                             @Override
                                                             public final void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
                                                                 // The tag is the row's AppBoostInfo, set in
                                                                 // getItemView. It is null only for a checkbox that
                                                                 // has not been bound yet, and then nothing is
                                                                 // written.
                                                                 AppBoostInfo info = (AppBoostInfo) buttonView.getTag();
                                                                 if(info != null){
                                                                     info.selected = isChecked;
                                                                     if(isChecked){
                                                                         PackageRecord record = new PackageRecord();
                                                                         record.setPackagsname(info.packageName);
                                                                         packageDao.deleteItem(record);
                                                                     }else{
                                                                         IgnoreRecord record = new IgnoreRecord();
                                                                         PackageRecord packageRecord = new PackageRecord();
                                                                         packageRecord.setPackagsname(info.packageName);
                                                                         record.setPackageinfo(packageRecord);
                                                                         packageDao.saveItem(record);
                                                                     }
                                                                 }
                                                             }
                                                         };

        @Override
        public final Object getItem(int section, int position){
            // The section index is ignored because there is only ever one section; the position
            // indexes runningApps directly.
            return runningApps == null ? null : runningApps.get(position);
        }

        @Override
        public final long getItemId(int section, int runningAppPosition){
            return 0;
        }

        @Override
        public final int getSectionCount(){
            // Returning 0 when runningApps is null or empty also removes the pinned header, so
            // getCountForSection is never reached with a null list.
            boolean hasApps = runningApps != null && runningApps.size() > 0;
            if(!hasApps){
                return 0;
            }
            return 1;
        }

        @Override
        public final int getCountForSection(int section){
            // Reached only after getSectionCount returned 1, so runningApps is non-null here.
            return runningApps.size();
        }

        @Override
        public final View getItemView(int section, int position, View convertView, ViewGroup parent){
            ViewHolder holder;
            // A new row is inflated only when there is no recycled view. Its ViewHolder is built
            // once and stored in the view's tag for later reuse.
            if(convertView == null){
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_flowlist_speed, parent, false);
                holder = ViewHolder.create(convertView);
                holder.icon.setTag(holder.checkBox);
                holder.checkBox.setOnCheckedChangeListener(checkedChangeListener);
                convertView.setTag(holder);
            }
            holder = (ViewHolder) convertView.getTag();
            AppBoostInfo info = runningApps.get(position);
            holder.sizeText.setText(FileSizeUtils.formatFileSize(SpeedBoostActivity.this,info.size));
            holder.icon.setImageDrawable(info.icon);
            holder.nameText.setText(info.label);
            // The tag is set before setChecked. If recycling makes setChecked fire the listener,
            // the listener then updates this row's item rather than the one the view showed
            // before.
            holder.checkBox.setTag(info);
            holder.checkBox.setChecked(info.selected);
            holder.progressBar.setProgress(info.getRate());
            // The connection column is the sum of established and listening TCP connections; for
            // example, 3 established plus 2 listening shows 5.
            holder.connectText.setText(NumberUtils.formatNumber(SpeedBoostActivity.this,info.getTcpEstablishedCount() + info.getTcpListenCount()));
            return convertView;
        }

        @Override
        public final View getSectionHeaderView(int section, View convertView, ViewGroup parent){
            // The header is inflated fresh on every call and convertView is not reused, so the
            // count always reflects the current runningApps size.
            View section_root = SpeedBoostActivity.this.getLayoutInflater().inflate(R.layout.battery_saver_section, parent, false);
            TextView titleText = (TextView) section_root.findViewById(R.id.tv_runningProcessTxt);
            // AppBoostInfo.category is a static shared by all entries; loadPushedApps sets it to
            // 4. A value outside 1 to 4 leaves the layout's own title text.
            switch(AppBoostInfo.category){
            case 1:
                titleText.setText(R.string.recent_current_day);
                break;
            case 2:
                titleText.setText(R.string.recent_restart_phone);
                break;
            case 3:
                titleText.setText(R.string.running_apps);
                break;
            case 4:
                titleText.setText(R.string.back_connect_network_app);
                break;
            }

            // When the activity was opened with a PushToolsBar_type extra other than the type-10
            // push, the category title is replaced: type 5 gets the half-hour title and every
            // other type the over-limit title.
            if(pushType != -1 && !fromPush){
                titleText.setText(pushType == 5 ? R.string.recent_halfhour:R.string.recent_overproof);
            }

            TextView countText = (TextView) section_root.findViewById(R.id.power_consuming_number);
            countText.setVisibility(View.VISIBLE);
            countText.setText(NumberUtils.formatNumber(SpeedBoostActivity.this, runningApps.size()));
            TextView countUnitText = (TextView) section_root.findViewById(R.id.power_consuming_number2);
            // The unit is plural for more than one app. This header only exists when the list is
            // non-empty, so the singular form covers exactly one app.
            if(runningApps.size() > 1){
            	countUnitText.setText("Apps");
            }else{
            	countUnitText.setText("App");
            }
            return section_root;
        }

        @Override
        public final int getClickSubViewResId(){
            return 0;
        }

        @Override
        public final PinnedHeaderListView.PinnedSubViewClickListener getOnSubViewClickListener(){
            return null;
        }
    };

    private ActionBar          actionBar;
    /**
     * Used for the ignore table, both from the row checkboxes and in onActivityResult, which
     * builds its own IgnoreAppDao.
     */
    private IgnoreAppDao       packageDao;
    private Button             saverButton;
    private Button             normalButton;
    private Button             strongButton;

    private ViewGroup.LayoutParams listLayoutParams;
    private WifiWaveView         waveView;
    private SpeedBoostView       speedView;
    private TextView             percentText;
    private TextView             infoText;
    private LinearLayout         listSourceLayout;
    private RelativeLayout       headerLayout;
    private PullToScaleLayout    scaleLayout;
    private View                 loadingLayout;
    private View                 emptyView;
    private LinearLayout         batteryLayout;
    private View                 accessLayout;
    private Button               openAccessButton;
    private View                 headerView;
    private View                 footerView;


    private BoostHelper            boostHelper;
    /**
     * The buttons set these: bt_saver leaves both false, bt_Normal sets both true, and bt_Strong
     * sets strongMode only. boostSelectedApps uses the pair to pick its path.
     */
    private boolean              strongMode;
    private boolean              normalMode;
    /**
     * True only when PushToolsBar_type equals 10. In that case the list comes from the intent's
     * map, no header view is added, and the cache scan is skipped.
     */
    private boolean              fromPush;
    /**
     * A fresh copy of runningApps, filtered to the rows that are ticked, built on every boost.
     */
    private List<AppBoostInfo>   selectedApps;

    /**
     * These three are private and nothing in this class assigns them, so BoostTask receives 0, 0
     * and 0.0.
     */
    private int                  boostMode;
    private int                  boostLevel;
    private double               boostRatio;
    /**
     * Queue of extra optimisation steps shown by showNextOptimizeItem. Items are shown and removed
     * from the front; the system-cache step is inserted at index 0.
     */
    private List<WirelessItem>   wirelessItems = new ArrayList<WirelessItem>();

    private List<ApplicationInfo> installedApps;
    /**
     * Set once 60 seconds pass in scanThread. After that, late observer replies still add to
     * cacheSize but no longer post message 3.
     */
    private boolean               cacheScanTimedOut;
    /**
     * Sum of the cache bytes reported by PackageStatsObserver. It is reset by resetCacheScan and
     * changed only while synchronized on the activity.
     */
    private long                  cacheSize;
    private long                  scanStartTime;
    /**
     * Set by cleanNextApp and never cleared in this class. From then on, back presses and the
     * ignore-list button do nothing until the activity finishes.
     */
    private boolean               cleaning;
    /**
     * True from startScan until message 1 is handled. While it is true, bt_saver only shows a
     * toast.
     */
    private boolean               scanning = true;
    /**
     * False while scanThread runs and set back to true by message 4. startScan starts the cache
     * scan only while it is true.
     */
    private boolean               notScanning = true;

    /**
     * Input to the gauge: the sum of all listed apps' sizes, plus 50 MiB when the system-cache box
     * is ticked as message 1 is handled.
     */
    private long                  totalBoostBytes = 0;
    /**
     * Stays false until the automatic collapse from message 2 has run, so dragging up cannot start
     * the collapse before the first layout.
     */
    boolean                       canDragUp = false;
    /**
     * headerCollapsed turns true when the collapse starts; headerExpanded turns false only when it
     * ends. The drag listener checks both so an animation is not started twice.
     */
    boolean                       headerCollapsed = false;
    boolean                       headerExpanded = true;

    // start positions of the header views, saved before the collapse animation
    int                           iconX;
    int                           iconY;
    int                           infoX;
    int                           infoY;
    int                           percentX;
    int                           percentY;
    /**
     * The list's height before the collapse enlarged it; the expand animation restores it when it
     * ends.
     */
    int                           listOriginalHeight;
    /**
     * Captured only while still 0, so repeated collapses always move the list from its first
     * resting position rather than from a position already shifted.
     */
    float                         listY;

    private View                ignoreListButton;

    /**
     * Package names of the apps selected for the last boost. finishWithResult sends them in
     * EventBoostApps.
     */
    private List<String> packageNames = new ArrayList<String>();
    /**
     * -1 when the intent has no PushToolsBar_type extra; that value keeps the category title in
     * the header.
     */
    private int pushType;
    /**
     * Bytes reported to the result screen: 50 MiB when the system cache is cleaned, plus the size
     * of each selected app that cleanNextApp stops.
     */
    long savedBytes = 0;

    /**
     * Runs on the main looper, since it is created at field initialisation of the activity.
     * Messages are: 1 app scan finished, 2 collapse the header, 3 cache size updated, 4 cache scan
     * finished. Nothing is handled once the activity is finishing.
     */
    private Handler uiHandler = new Handler(new Handler.Callback(){
        @Override
        public final boolean handleMessage(Message msg){
            if(SpeedBoostActivity.this.isFinishing()){
                return false;
            }
            switch(msg.what){
            case 1:
                appListView.setAdapter(appAdapter);
                cleanRoteView.stop();
                cleanRoteView.setVisibility(View.GONE);
                boolean hasApp = runningApps != null && runningApps.size() > 0;

                // Compares today's day of the year with the stored one and stores today when they
                // differ, so this block takes effect at most once per day.
                Calendar c = Calendar.getInstance();
                int day = c.get(Calendar.DAY_OF_YEAR);
                SharedPreferences prefs = getSharedPreferences("com.powerwifi_pref",MODE_PRIVATE);
                int savedDay = prefs.getInt("push_boostapps_day",1);
                if(day != savedDay){
                    if(runningApps != null){
                        Map<String,String> map = new HashMap<String,String>();
                        int appCount = runningApps.size();
                        map.put("\u7f51\u7edc\u52a0\u901f",String.valueOf(cacheSize > 0?appCount + 1:appCount));
                    }
                    SharedPreferences.Editor editor = getSharedPreferences("com.powerwifi_pref",Context.MODE_PRIVATE).edit();
                    editor.putInt("push_boostapps_day",day).commit();
                }
                // With no apps there is nothing to show, so the screen goes straight to the result
                // screen with type 1.
                if(!hasApp){
                    saverButton.setVisibility(View.GONE);
                    finishWithResult(1);
                    break;
                }
                saverButton.setText(R.string.save_battery);
                try{
                    scanning = false;
                    // Recomputed here because the try block's own checks were written against this
                    // local value.
                    hasApp = runningApps != null && runningApps.size() > 0;
                    appListView.setVisibility(View.VISIBLE);
                    if(!hasApp){
                        query.id(R.id.splitter_apps).gone();
                    }else{
                        query.id(R.id.splitter_apps).visible();
                    }
                    if(appAdapter != null && hasApp){
                        if(!fromPush){
                            // The ticked system-cache box adds a fixed 50 MiB, the same amount
                            // boostSelectedApps credits to savedBytes when it cleans the cache.
                            boolean hasSystemCache = query.id(R.id.cbSystemCache).isChecked();
                            if(hasSystemCache){
                                totalBoostBytes += 50 * (1024 * 1024);
                            }
                            int percent = NumberUtils.computeSpeedimprove(totalBoostBytes);
                            percentText.setText(String.format("%d%%",percent));
                            // The gauge spans 270 degrees. For percent 30, the offset is (0.8 −
                            // 0.3) × 270 = 135 and the sweep is 30 × 270 / 100 = 81.
                            float rotationOffset = (float)((0.8 - percent / 100.0) * 270);
                            float sweepAngle = (float)(percent * 270 / 100.0);
                            speedView.setDegrees(rotationOffset,sweepAngle);
                            speedView.initAnimation();
                        }else if(runningApps != null && runningApps.size() > 0){
                            // In push mode the gauge shows the first app's established connection
                            // count instead of a percentage. For 40 connections the offset is 200
                            // − 40 = 160 and the sweep is 40.
                            long speed = runningApps.get(0).getTcpEstablishedCount();
                            infoText.setText(R.string.speed_boost_title2);
                            percentText.setText(String.format("%d",(int)speed));
                            float rotationOffset = 200 - (float)speed;
                            speedView.setDegrees(rotationOffset,(float)speed);
                            speedView.initAnimation();
                        }
                        saverButton.setText(R.string.save_battery);
                        saverButton.setVisibility(View.GONE);
                        loadingLayout.setVisibility(View.GONE);
                        findViewById(R.id.empty_view).setVisibility(View.GONE);
                        headerLayout.setVisibility(View.VISIBLE);
                        listSourceLayout.setVisibility(View.VISIBLE);
                        findViewById(R.id.view_white).setVisibility(View.VISIBLE);
                        batteryLayout.setVisibility(View.VISIBLE);
                        // Before Jelly Bean the accessibility-based strong mode is not offered, so
                        // its button, its footer row and the accessibility prompt are hidden.
                        if(!isSupportAccessibility()){
                            strongButton.setVisibility(View.GONE);
                            footerView.findViewById(R.id.Strong_layout).setVisibility(View.GONE);
                            accessLayout.setVisibility(View.GONE);
                        }
                    }else{
                        saverButton.setText(R.string.rescan);
                        saverButton.setVisibility(View.GONE);
                        loadingLayout.setVisibility(View.GONE);
                        headerLayout.setVisibility(View.VISIBLE);
                        findViewById(R.id.view_white).setVisibility(View.VISIBLE);
                        findViewById(R.id.empty_view).setVisibility(View.GONE);
                        TextView textView = (TextView) emptyView.findViewById(R.id.empty_text);
                        textView.setText(R.string.app_not_found);
                    }
                    // Waits for a layout pass in which the loading view is already gone, then
                    // schedules the header collapse one second later. It removes itself so this
                    // happens once; the branch exists because removeOnGlobalLayoutListener is not
                    // available before API 16.
                    loadingLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
                        @Override
                        public final void onGlobalLayout(){
                            if(loadingLayout.getVisibility() == View.GONE){
                                uiHandler.sendEmptyMessageDelayed(2,1000);
                                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN){
                                    loadingLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }else{
                                    loadingLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                }
                            }
                        }
                    });
                }catch(Exception e){
                    e.printStackTrace();
                }
                break;
            case 2:
                // Collapses the header and only then lets later upward drags trigger it again.
                listHeadScaleAnimationUp();
                canDragUp = true;
                break;
            case 3:
                // Each observer reply posts this message, so the junk-clean row appears and its
                // size text grows as replies arrive.
                if(cacheSize > 0){
                    query.id(R.id.llJunkClean).visible();
                    query.id(R.id.txtSystemCacheSize).text(FileSizeUtils.formatFileSize(SpeedBoostActivity.this,cacheSize));
                }else{
                    query.id(R.id.llJunkClean).gone();
                }
                break;
            case 4:
                // Marks the cache scan as finished; startScan checks this flag before starting
                // scanThread.
                notScanning = true;
                break;
            }
            return false;
        }
    });
    /**
     * Lists installed apps, fires one asynchronous size query per app through resetCacheScan, then
     * polls every 50 ms until cacheQueryCount reaches the app count or 60 s have passed since
     * scanStartTime. For 200 apps it waits for 200 replies. The finally block always posts message
     * 4, including on early return.
     */
    private Thread              scanThread        = new Thread(new Runnable(){
                                                      @Override
                                                      public final void run() {
                                                          try{
                                                              notScanning = false;
                                                              installedApps = packageManager.getInstalledApplications(0);
                                                              if(installedApps == null){
                                                                  return;
                                                              }
                                                              resetCacheScan();
                                                              while(cacheQueryCount < installedApps.size()){
                                                                  if(System.currentTimeMillis() - scanStartTime > 60000){
                                                                      cacheScanTimedOut = true;
                                                                      return;
                                                                  }
                                                                  try{
                                                                      Thread.sleep(50);
                                                                  }catch(Exception e){
                                                                      e.printStackTrace();
                                                                  }
                                                              }
                                                          }catch(Exception e){
                                                              e.printStackTrace();
                                                          }finally{
                                                              uiHandler.sendEmptyMessage(4);
                                                          }
                                                      }
                                                  });

    /**
     * Volatile because PackageStatsObserver increments it on a binder thread while scanThread
     * reads it in its polling loop without a lock.
     */
    private volatile int        cacheQueryCount;
    /**
     * True while CacheCleanThread runs; boostSelectedApps skips starting a second cleaner while it
     * is set.
     */
    private boolean             freeingStorage;
    /**
     * Request code matched in onActivityResult to rerun a strong boost after the user returns from
     * accessibility settings.
     */
    public static final int     ACTIVITY_BOOST_SPEED      = 1586;
    /**
     * Static, so it outlives this activity. It is set only when every listed app was selected and
     * the screen was not opened from the type-10 push.
     */
    public static long          lastBoostTime             = 0;

    /**
     * cleanedCount and connectionCount are computed in boostSelectedApps and passed to the result
     * screen.
     */
    int                         cleanedCount              = 0;
    int                         connectionCount           = 0;

    /**
     * Strong mode relies on the accessibility service, which this screen only uses from API 16 on.
     */
    public boolean isSupportAccessibility(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        ModBoostManager.getInstance(SpeedBoostActivity.this).tryDismissRedpointModBoost();
        pushType = getIntent().getIntExtra("PushToolsBar_type",-1);
        app = (ApplicationEx) getApplication();
        trafficDbHelper = new TrafficDbHelper(getApplicationContext(),"traffic.db",null);
        packageManager = getPackageManager();
        setContentView(R.layout.activity_speed_boost);
        PreferenceHelper pref = new PreferenceHelper(this);
        // Records when this screen was entered in the app's preferences.
        pref.setLong("speedBoostEntryTime",System.currentTimeMillis());
        StatusBarUtils.translucentStatusBar(this);
        loadingLayout = findViewById(R.id.loading_layout);
        listSourceLayout = (LinearLayout) findViewById(R.id.ll_list_source);
        infoText = (TextView) findViewById(R.id.ll_text_info);
        appListView = (ListView) findViewById(R.id.power_consumption_list);
        headerLayout = (RelativeLayout) findViewById(R.id.ll_speed_header);
        scaleLayout = (PullToScaleLayout) findViewById(R.id.pcl_scale_layout);
        scaleLayout.setmHeader(headerLayout);
        scaleLayout.setmListView(appListView);
        speedView = (SpeedBoostView) findViewById(R.id.speed_boost);
        percentText = (TextView) findViewById(R.id.tv_network_promotion);
        saverButton = (Button) findViewById(R.id.bt_saver);
        normalButton = (Button) findViewById(R.id.bt_Normal);
        strongButton = (Button) findViewById(R.id.bt_Strong);
        actionBar = (ActionBar) findViewById(R.id.actionbar);
        ignoreListButton = findViewById(R.id.battery_saver_titleimg_add);
        accessLayout = findViewById(R.id.ll_layout_access);
        openAccessButton = (Button) findViewById(R.id.btn_open_access);
        waveView = (WifiWaveView) findViewById(R.id.wifiWaveView);
        waveView.setCircleRadius(64);
        cleanRoteView = (SpeedBoostCleanRote) findViewById(R.id.power_boost_clean_rote);
        boostHelper = new BoostHelper();
        fromPush = getIntent().getIntExtra("PushToolsBar_type",0) == 10;
        packageDao = new IgnoreAppDao();
        LayoutInflater inflater = (LayoutInflater) SpeedBoostActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
        emptyView = findViewById(R.id.empty_view);
        batteryLayout = (LinearLayout) findViewById(R.id.LinearLayout_battery);
        query = new AQuery(this);
        // The normal screen gets the battery-saver header (which holds the system-cache checkbox
        // read later) and footer; the type-10 push screen gets only its own footer.
        if(!fromPush){
            headerView = inflater.inflate(R.layout.battery_saver_header,null);
            appListView.addHeaderView(headerView);
            footerView = inflater.inflate(R.layout.battery_saver_footer,null);
            appListView.addFooterView(footerView);
        }else{
            footerView = inflater.inflate(R.layout.footer_speed_boost,null);
            appListView.addFooterView(footerView);
        }
        // Drag up collapses only from the fully expanded state and after the first automatic
        // collapse; drag down expands only from the fully collapsed state.
        scaleLayout.setOnDragListener(new PullToScaleLayout.DragListener(){
            @Override
            public final void DragUp(){
                if(!headerCollapsed && headerExpanded && canDragUp){
                    listHeadScaleAnimationUp();
                }
            }

            @Override
            public final void DragDown(){
                if(!headerExpanded){
                    if(headerCollapsed){
                        listHeadScaleAnimationDown();
                    }
                }
            }
        });
        saverButton.setOnClickListener(this);
        normalButton.setOnClickListener(this);
        strongButton.setOnClickListener(this);
        ignoreListButton.setOnClickListener(this);
        openAccessButton.setOnClickListener(this);
        actionBar.setOnBackClickListener(new View.OnClickListener(){
            @Override
            public final void onClick(View v){
                // Back presses are ignored once cleaning has started, so the clean sequence cannot
                // be left halfway.
                if(!cleaning){
                    onBackPressed();
                }

            }
        });
        findViewById(R.id.power_consumption_list).setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        startScan();
    }

    @Override
    public void onClick(View view){
        switch(view.getId()){
        case R.id.battery_saver_titleimg_add:
            if(cleaning){
                return;
            }
            // Request code 0 brings the user back to the code-0 case in onActivityResult, which
            // re-derives every row's selection.
            ActivityNavigator.toAppIgnoreList(SpeedBoostActivity.this,0);
            break;
        case R.id.bt_saver:
            if(scanning){
                Toast.makeText(this,R.string.scan_not_finished,Toast.LENGTH_LONG).show();
                return;
            }
            strongMode = false;
            boostSelectedApps();
            break;
        case R.id.bt_Normal:
            strongMode = true;
            normalMode = true;
            boostSelectedApps();
            break;
        case R.id.bt_Strong:
            strongMode = true;
            normalMode = false;
            boostSelectedApps();
            break;
        case R.id.btn_open_access:
            openAccessibilitySettings();
            break;
        }
    }

    @Override
    public void onBackPressed(){
        // During cleaning nothing happens. Otherwise, when entered from the tools bar, the main
        // screen is opened before this one finishes.
        if(!cleaning){
            if(isEnterToolsbar()){
                ActivityNavigator.toMain(SpeedBoostActivity.this,0);
            }
            finish();
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        if(isEnterToolsbar()){
        }
        if(appAdapter != null){
            appAdapter.notifyDataSetChanged();
        }
        if(PowerAccessibilityService.isEnabled(this)){
            accessLayout.setVisibility(View.GONE);
        }else{
            accessLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy(){
        sendBroadcast(new Intent("com.fentedex.powerwifi.update"));
        super.onDestroy();

        if(runningApps != null){
            runningApps.clear();
        }
        if(cleanAdapter != null){
            cleanAdapter.recycle();
        }
        trafficDbHelper.close();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        switch(requestCode){
        case 0:
            // The ignore records are copied into a map keyed by package name, so each row's check
            // is a single lookup.
            List<IgnoreRecord> ignoreRecords = new IgnoreAppDao().findAllItems();
            Map<String,String> inIgnoreList = new HashMap<String, String>();
            for(IgnoreRecord record:ignoreRecords){
                String pkgName = record.getPackageinfo().getPackagsname();
                inIgnoreList.put(pkgName,pkgName);
            }
            for(AppBoostInfo info:runningApps){
                info.selected = !inIgnoreList.containsKey(info.packageName) && AppUtils.isUserApp(info.packageName,this);
            }
            appAdapter.notifyDataSetChanged();
            break;
        case ACTIVITY_BOOST_SPEED:
            if(PowerAccessibilityService.isEnabled(getApplicationContext())){
                getBaseContext();
                strongMode = true;
                normalMode = false;
                boostSelectedApps();
                getBaseContext();
            }
            break;
        }
    }

    /**
     * Builds the list from the intent's serializable map of package name to connection count.
     * Every entry starts selected, with the count as established connections and zero listening. A
     * package whose info or icon cannot be loaded throws and is left out. A missing map gives an
     * empty list, which message 1 turns into result type 1.
     */
    private List<AppBoostInfo> loadPushedApps(){
		AppBoostInfo.category = 4;
        List<AppBoostInfo> data = new ArrayList<AppBoostInfo>();
        PackageManager pm = getPackageManager();
        HashMap<String,Long> map = (HashMap<String,Long>) getIntent().getSerializableExtra("PushToolsBar_data");
        PreferenceHelper pref = new PreferenceHelper(this);
        boolean isSupport = pref.getBoolean("support",true);
        if(map == null){
            return data;
        }
        Set<String> pkgs = map.keySet();
        for(String pkg:pkgs){
            try{
                AppBoostInfo info = new AppBoostInfo();
                info.selected = true;
                info.setTcpListenCount(0);
                info.setTcpEstablishedCount(map.get(pkg).intValue());
                info.label = "" + pm.getApplicationInfo(pkg,PackageManager.GET_UNINSTALLED_PACKAGES).loadLabel(pm);
                info.icon = pm.getApplicationIcon(pkg);
                info.packageName = pkg;
                int uid = pm.getApplicationInfo(pkg,PackageManager.GET_META_DATA).uid;
                // The static totalRxBytes is overwritten for every entry, so afterwards it holds
                // the last package's value, and HashMap iteration order decides which package that
                // is.
                info.size = AppBoostInfo.totalRxBytes = FileSizeUtils.getRxBytesManual(uid,isSupport);
                data.add(info);
            }catch(Exception e){
            }
        }
        return data;
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    /**
     * Resets the byte total and loads apps on a new thread, which posts message 1 when done. The
     * cache-size scan starts only below Android M, outside push mode, and when no cache scan is
     * running.
     */
    public void startScan(){
        scanning = true;
        if(!isSupportAccessibility()){
            saverButton.setVisibility(View.VISIBLE);
            batteryLayout.setVisibility(View.GONE);
        }
        saverButton.setText(R.string.scanning);
        totalBoostBytes = 0;
        new Thread(new Runnable(){
            @Override
            public final void run(){
                List<AppBoostInfo> list = null;
                if(fromPush){
                    list = loadPushedApps();
                }else{
                    List<AppBoostInfo> appList = boostHelper.getRunningAppData(SpeedBoostActivity.this,(ApplicationEx) getApplication(),(HashMap<String,Long>) getIntent().getSerializableExtra("PushToolsBar_data"));
                    list = boostHelper.formatList(SpeedBoostActivity.this,appList);
                }
                if(list != null){
                    // A null result keeps the previous list, so the sum below and message 1 still
                    // see a valid list.
                    runningApps = list;
                }
                // Sums the listed sizes into totalBoostBytes, which message 1 turns into the gauge
                // percentage.
                for(AppBoostInfo info:runningApps){
                    totalBoostBytes += info.size;
                }
                uiHandler.sendEmptyMessage(1);
            }
        }).start();
        if(notScanning && Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !fromPush){
            scanThread.start();
        }
    }
    /**
     * Copies runningApps, drops unselected rows, and totals the connection count and names of the
     * rest. It then optionally starts the system-cache cleaner and takes one of three paths:
     * strong with accessibility, normal with the in-screen animation, or the plain clean list.
     */
    private void boostSelectedApps() {
        if (runningApps == null) return;
        selectedApps = new ArrayList<AppBoostInfo>();
        selectedApps.addAll(runningApps);
        connectionCount = 0;
        savedBytes = 0;
        packageNames.clear();
        Iterator<AppBoostInfo> iterator = selectedApps.iterator();
        while (iterator.hasNext()) {
            AppBoostInfo appBoostInfo = iterator.next();
            if (!appBoostInfo.selected) {
                iterator.remove();
            } else {
                connectionCount += appBoostInfo.getTcpEstablishedCount()+appBoostInfo.getTcpListenCount();
            }
        }
        cleanedCount = selectedApps.size();
        for (AppBoostInfo info : selectedApps) {
            packageNames.add(info.packageName);
        }
        wirelessItems.clear();

        boolean isCleanSystemCache = (cacheSize > 0 && query.id(R.id.cbSystemCache).isChecked());
        // && binds tighter than ||, so this proceeds when at least one app is selected, or when
        // the cache box is ticked and cacheSize is positive.
        if (selectedApps != null && selectedApps.size() != 0 || isCleanSystemCache) {
            if (isCleanSystemCache && !freeingStorage) {
                // The system cache is credited as a fixed 50 MiB, whatever freeStorageAndNotify
                // actually frees.
                final int SYSTEM_CACHE_SIZE = 50 * 1024 * 1024;
                savedBytes += SYSTEM_CACHE_SIZE;
                CacheCleanThread cacheCleanThread = new CacheCleanThread();
                cacheCleanThread.setPriority(Thread.MIN_PRIORITY);
                cacheCleanThread.start();
                // Inserted at the front so the cache step is the first item shown by
                // showNextOptimizeItem.
                wirelessItems.add(0, new WirelessItem("system_cache", getString(R.string.clean_system_cache)));
            }
            // strongMode without normalMode (bt_Strong or the accessibility return) hands stopping
            // to BoostTask. strongMode with normalMode (bt_Normal) runs the in-screen animation
            // below.
            if (strongMode) {
                if (!normalMode) {
                    if(PowerAccessibilityService.isEnabled(this)){
                        // lastBoostTime is updated only when nothing was unticked, that is, every
                        // listed app is in selectedApps.
                        if(runningApps.size() == selectedApps.size()){
                            if(!fromPush){
                                lastBoostTime = System.currentTimeMillis();
                            }
                        }
                        // When MiuiUtils reports that ROM and popups are not allowed, a permission
                        // dialog is shown instead of boosting. Its listener is this activity, so
                        // openPopupWindow opens the permission page.
                        if(MiuiUtils.isMiui() && !MiuiUtils.isMiuiPopupAllowed(this)){
                            final MiuiPermissionDialog phoenixdialog = new MiuiPermissionDialog(this);
                            phoenixdialog.setListener(this);
                            phoenixdialog.show();
                            Display display = getWindowManager().getDefaultDisplay();
                            WindowManager.LayoutParams params = phoenixdialog.getWindow().getAttributes();
                            // 设置宽度
                            params.width = display.getWidth();
                            phoenixdialog.getWindow().setAttributes(params);
                        }else{
                            try {
                                // BoostTask receives the selected apps in reverse of their list
                                // order. Stats are recorded only if doBoost returns without
                                // throwing; any exception is swallowed.
                                Collections.reverse(selectedApps);
                                final BoostTask bt = new BoostTask(this,selectedApps,boostMode,boostLevel,boostRatio,fromPush);
                                bt.init();
                                bt.setWirelessOptimizeList(wirelessItems);
                                if (getIntent() != null) {
                                    bt.setbFromToolbar(isEnterToolsbar());
                                }
                                bt.doBoost();
                                recordCleanStats();
                            } catch (Exception e) {

                            }
                        }
                    }else{
                        // Without the accessibility service, a guide dialog offers to open the
                        // settings; the dialog is then widened to the full display width.
                        final AccessibilityGuideDialog accessibilityGuideDialog = new AccessibilityGuideDialog(SpeedBoostActivity.this);
                        accessibilityGuideDialog.setListener(new AccessibilityGuideDialog.AccessibilityGuideListener() {
                            @Override
                            public void opensystemsting() {
                                openAccessibilitySettings();
                            }
                        });

                        accessibilityGuideDialog.show();

                        Display display = getWindowManager().getDefaultDisplay();
                        WindowManager.LayoutParams params = accessibilityGuideDialog.getWindow().getAttributes();
                        // 设置宽度
                        params.width = display.getWidth();
                        accessibilityGuideDialog.getWindow().setAttributes(params);
                    }
                }else{
                    if(runningApps.size() == selectedApps.size()){
                        if(!fromPush){
                            lastBoostTime = System.currentTimeMillis();
                        }
                    }
                    // Normal path: hides the list and header and shows the icon area. It saves a
                    // history record of the selected packages, plays the icon animation, and after
                    // 200 ms starts the cleanNextApp chain.
                    cleanListView = (ListView) findViewById(R.id.clean_list);
                    cleanAdapter = new CleanListAdapter(this,selectedApps);
                    headerLayout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                    SpeedBoostActivity.this.findViewById(R.id.power_consumption_list).setVisibility(View.GONE);
                    SpeedBoostActivity.this.findViewById(R.id.empty_view).setVisibility(View.GONE);
                    SpeedBoostActivity.this.findViewById(R.id.view_white).setVisibility(View.GONE);
                    saverButton.setVisibility(View.GONE);
                    batteryLayout.setVisibility(View.GONE);
                    SpeedBoostActivity.this.findViewById(R.id.rl_img_source).setVisibility(View.VISIBLE);
                    listSourceLayout.setVisibility(View.GONE);
					if(selectedApps != null && selectedApps.size() > 0){
						HistoryDao dao = (HistoryDao) DatabaseManager.getInstance()
								.createItemDao(DatabaseManager.TYPE_HISTORY);
						HistoryRecord record = new HistoryRecord();
						ArrayList<PackageRecord> recordList = new ArrayList<PackageRecord>();
						record.setType(41);
						record.setDescription(getString(R.string.activity_historyrecord_savebattery_description));
						record.setTimestamp(System.currentTimeMillis());
						for(int i = 0; i < selectedApps.size(); i++){
							AppBoostInfo info = selectedApps.get(i);
							PackageRecord packgeRecord = new PackageRecord();
							packgeRecord.setPackagsname(info.packageName);
							recordList.add(packgeRecord);
						}
						
						record.setPackageinfo(recordList);
						dao.saveItem(record);
						recordCleanStats();
						cleanAnimation(selectedApps);
						cleanRoteView.setVisibility(View.VISIBLE);
						cleanRoteView.duang();
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								List<String> list = new ArrayList<String>();
								for (AppBoostInfo info : selectedApps) {
									list.add(info.packageName);
								}
								app.addSavePkgNameList(list);
								// The chain walks runningApps, not selectedApps, and cleanNextApp
								// skips any entry whose selected flag is false.
								cleanNextApp();
							}
						}, 200);
					}else if(wirelessItems.size() != 0){									
							showNextOptimizeItem();
					}else{
						// Reached when the cache box is ticked but a previous CacheCleanThread is
						// still running, so no optimise item was queued.
						finishWithResult(3);
					}
                }
            }else{
                // Saver path (bt_saver): shows the clean list and runs the same history record and
                // 200 ms cleanNextApp chain, but without the icon animation and without hiding the
                // header.
                cleanListView = (ListView) findViewById(R.id.clean_list);
                cleanAdapter = new CleanListAdapter(this,selectedApps);
                cleanListView.setAdapter(cleanAdapter);
                loadingLayout.setVisibility(View.GONE);
                SpeedBoostActivity.this.findViewById(R.id.power_consumption_list).setVisibility(View.GONE);
                SpeedBoostActivity.this.findViewById(R.id.empty_view).setVisibility(View.GONE);
                saverButton.setVisibility(View.GONE);
				if(selectedApps != null && selectedApps.size() > 0){
					HistoryDao dao = (HistoryDao) DatabaseManager.getInstance()
							.createItemDao(DatabaseManager.TYPE_HISTORY);
					HistoryRecord record = new HistoryRecord();
					ArrayList<PackageRecord> recordList = new ArrayList<PackageRecord>();
					record.setType(41);
					record.setDescription(getString(R.string.activity_historyrecord_savebattery_description));
					record.setTimestamp(System.currentTimeMillis());
					for(int i = 0; i < selectedApps.size(); i++){
						AppBoostInfo info = selectedApps.get(i);
						PackageRecord packgeRecord = new PackageRecord();
						packgeRecord.setPackagsname(info.packageName);
						recordList.add(packgeRecord);
					}
					
					record.setPackageinfo(recordList);
					dao.saveItem(record);
					recordCleanStats();
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							List<String> list = new ArrayList<String>();
							for (AppBoostInfo info : selectedApps) {
								list.add(info.packageName);
							}
							app.addSavePkgNameList(list);
							cleanNextApp();
						}
					}, 200);
				}else if(wirelessItems.size() != 0){
						showNextOptimizeItem();					
				}else{
					finishWithResult(3);
				}
            }
        }else{
            // Nothing is ticked and no cache is to be cleaned, so the user gets a toast and stays
            // on the list.
            Toast.makeText(this,getString(R.string.activity_savebattery_no_item),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the wave view and plays a fade animation once per queued item: the first item's text
     * is set and removed here, and each animation end shows and removes the next. With two items
     * there are two cycles; the end after the last one finishes with result type 3. An empty queue
     * starts no animation.
     */
    final void showNextOptimizeItem(){
        query.id(R.id.rl_img_source).gone();
        query.id(R.id.power_boost_clean_rote).gone();
        query.id(R.id.llOptimizeItem).visible();
        query.id(R.id.wifiWaveView).visible();
        waveView.setAlpha(1.0f);
        waveView.duang();

        final Animation anim = AnimationUtils.loadAnimation(this,R.anim.fade_in_out);
        final TextView optimizeItemView = (TextView) findViewById(R.id.txtOptimizeItem);
        anim.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public final void onAnimationStart(Animation animation){
            }

            @Override
            public final void onAnimationEnd(Animation animation){
                if(wirelessItems.size() == 0){
                    optimizeItemView.clearAnimation();
                    query.id(R.id.llOptimizeItem).gone();
                    finishWithResult(3);
                }else{
                    optimizeItemView.setText(wirelessItems.get(0).title);
                    // The same Animation object is restarted, so this listener keeps running until
                    // the queue is drained.
                    optimizeItemView.startAnimation(animation);
                    wirelessItems.remove(0);
                }
            }

            @Override
            public final void onAnimationRepeat(Animation animation){
            }
        });

        if(wirelessItems.size() > 0){
            optimizeItemView.setText(wirelessItems.get(0).title);
            optimizeItemView.startAnimation(anim);
            wirelessItems.remove(0);
        }
    }

    /**
     * Result types are 1 when no apps were found and 3 after a boost. It sends the package names
     * as an event, counts the boost, opens the result screen with savedBytes and the counts, and
     * finishes this screen.
     */
    final void finishWithResult(int saverResType){
        EventBusHelper.postRemote(new EventBoostApps(packageNames),false);
        AppUtils.countBoostFrequency(this);
        ActivityNavigator.toSaveResultSpeedBoost(this,false,saverResType,savedBytes,getIntent().getBooleanExtra("enter_tools_bar",false),cleanedCount, connectionCount);
        finish();
    }

    @Override
    public void openPopupWindow(){
        MiuiUtils.openAppPremissionActivity(SpeedBoostActivity.this);
    }

    /**
     * Collapses the header over 500 ms. The gauge shrinks from scale 1 to 0.35 and moves to the
     * top left, the texts slide to its right, and the list rises by 160 dp. The start positions
     * are saved first so listHeadScaleAnimationDown can return to them.
     */
    public void listHeadScaleAnimationUp(){
        scaleLayout.setIsUpAniRuning(true);
        headerCollapsed = true;
        final int iconWidth = speedView.getWidth();
        final int listHeight = DensityUtil.dp2Px(160);
        final int leftMargin = DensityUtil.dp2Px(72);

        final int margin = DensityUtil.dp2Px(15);
        final int iconMargin = DensityUtil.dp2Px(48);
        final int infoAndPercentMargin = DensityUtil.dp2Px(6);
        final int spaceMargin = DensityUtil.dp2Px(16);


        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setDuration(500);
        // A single dummy value: the evaluator serves only as a per-frame callback that receives
        // the fraction, and its return value is ignored.
        valueAnimator.setObjectValues(new Object());
        listLayoutParams = listSourceLayout.getLayoutParams();
        listOriginalHeight = listSourceLayout.getHeight();
        // The list grows by the same 160 dp it moves up, so its bottom edge stays where it was.
        listLayoutParams.height = listOriginalHeight + listHeight;
        iconX = (int) speedView.getX();
        iconY = (int) speedView.getY();
        infoX = (int) infoText.getX();
        infoY = (int) infoText.getY();
        percentX = (int) percentText.getX();
        percentY = (int) percentText.getY();
        listSourceLayout.setLayoutParams(listLayoutParams);
        if(listY == 0){
            listY = listSourceLayout.getY();
        }
        valueAnimator.setEvaluator(new TypeEvaluator(){
            @Override
            public Object evaluate(float fraction,Object startValue,Object endValue){
                // Scale runs linearly from 1 at fraction 0 to 0.35 at fraction 1.
                float scale = 1f - 0.65f * fraction;


                speedView.setScaleX(scale);
                speedView.setScaleY(scale);
                // Scaling shrinks the view about its centre, so the edge moves in by half the lost
                // width; a 200 px gauge at scale 0.35 gives 65 px, which is subtracted so the
                // shrunken gauge ends near leftMargin.
                float shrinkOffset = (iconWidth - (iconWidth * scale)) / 2;
                speedView.setX(iconX - (iconX - leftMargin) * (fraction) - shrinkOffset * (fraction));
                // The gauge's y ends at margin − iconMargin, 15 dp − 48 dp = −33 dp. That is above
                // the parent's top edge, but the shrunken gauge draws lower than its layout top.
                speedView.setY(iconY - (iconY - margin) * (fraction) - iconMargin * (fraction));
                // Both text views end at leftMargin + shrinkOffset + spaceMargin. shrinkOffset is
                // recomputed each frame from the current scale, so it is 0 at fraction 0 and the
                // text starts exactly at its saved x.
                infoText.setX(infoX + (leftMargin + shrinkOffset + spaceMargin - infoX) * (fraction));
                infoText.setY(infoY - (infoY - margin - infoAndPercentMargin) * (fraction));
                percentText.setX(percentX + (leftMargin + shrinkOffset + spaceMargin - percentX) * (fraction));
                // The percent text ends below the info text: at margin + info height + 6 dp.
                percentText.setY(percentY - (percentY - margin - infoText.getHeight() - infoAndPercentMargin) * (fraction));
                listSourceLayout.setY(listY - listHeight * fraction);
                return null;
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter(){
            @Override
            public final void onAnimationEnd(Animator animation){
                // Only at the end is the header marked as not expanded, which lets a drag down
                // start the reverse animation.
                scaleLayout.setIsDraggedUp(false);
                scaleLayout.setIsUpAniRuning(false);
                headerExpanded = false;
            }
        });
        valueAnimator.start();
    }

    /**
     * Reverses the collapse over 500 ms, animating from the current positions to the ones
     * listHeadScaleAnimationUp saved. The drag listener calls it only when headerCollapsed is
     * true, so those saved positions exist.
     */
    public void listHeadScaleAnimationDown(){
        scaleLayout.setIsDownAniRuning(true);
        headerExpanded = true;
        final int listHeight = DensityUtil.dp2Px(160);
        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setDuration(500);
        valueAnimator.setObjectValues(new Object());
        final int nowX = (int) speedView.getX();
        final int nowY = (int) speedView.getY();
        final int infoNowX = (int) infoText.getX();
        final int infoNowY = (int) infoText.getY();
        final int percentNowX = (int) percentText.getX();
        final int percentNowY = (int) percentText.getY();
        final float listNowY = listSourceLayout.getY();
        valueAnimator.setEvaluator(new TypeEvaluator(){
            @Override
            public Object evaluate(float fraction,Object startValue,Object endValue){
                // Scale runs from 0.35 back to 1, the exact inverse of the collapse.
                float scale = 0.35f + 0.65f * fraction;


                speedView.setScaleX(scale);
                speedView.setScaleY(scale);
                speedView.setX(nowX + (iconX - nowX) * fraction);
                speedView.setY(nowY + (iconY - nowY) * (fraction));
                infoText.setX(infoNowX + (infoX - infoNowX) * (fraction));
                infoText.setY(infoNowY + (infoY - infoNowY) * (fraction));
                percentText.setX(percentNowX + (percentX - percentNowX) * (fraction));
                percentText.setY(percentNowY + (percentY - percentNowY) * (fraction));
                listSourceLayout.setY(listNowY + listHeight * fraction);
                return null;
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter(){
            @Override
            public final void onAnimationEnd(Animator animation){
                scaleLayout.setIsDraggedUp(true);
                scaleLayout.setIsDownAniRuning(false);
                headerCollapsed = false;
                // The height added during the collapse is removed only after the list has moved
                // back down, so no gap shows during the movement.
                listLayoutParams.height = listOriginalHeight;
                listSourceLayout.setLayoutParams(listLayoutParams);
            }
        });
        valueAnimator.start();
    }

    private ImageView bitOneView;
    private ImageView bitTwoView;
    private ImageView bitThreeView;
    /**
     * Rotating cleaning indicator: hidden once message 1 arrives, shown again and started by duang
     * in the normal boost path.
     */
    private SpeedBoostCleanRote cleanRoteView;

    /**
     * Shows at most the first three selected icons. One app goes in the middle slot, two go in the
     * left and right slots, and three fill all three slots, each started with startAnimation for
     * its slot.
     */
    public void cleanAnimation(List<AppBoostInfo> selectedApps){
        bitOneView = (ImageView) findViewById(R.id.iv_bit_one);
        bitTwoView = (ImageView) findViewById(R.id.iv_bit_two);
        bitThreeView = (ImageView) findViewById(R.id.iv_bit_three);
        int count = selectedApps.size();
        if(count > 3){
            count = 3;
        }
        for(int i = 0; i < count; i++){
            AppBoostInfo info = selectedApps.get(i);
            if(count == 1){
                bitTwoView.setImageDrawable(info.icon);
                startAnimation(1);
            }else if(count == 2){
                if(i == 0){
                    bitOneView.setImageDrawable(info.icon);
                    startAnimation(0);
                }else if(i == 1){
                    bitThreeView.setImageDrawable(info.icon);
                    startAnimation(2);
                }
            }else if(count == 3){
                if(i == 0){
                    bitOneView.setImageDrawable(info.icon);
                }else if(i == 1){
                    bitTwoView.setImageDrawable(info.icon);
                }else if(i == 2){
                    bitThreeView.setImageDrawable(info.icon);
                }
                startAnimation(i);
            }
        }
    }

    /**
     * Slot 0 tilts −30° and moves 20 dp left, slot 1 stays centred, slot 2 tilts 30° and moves 20
     * dp right. All three shrink to 0.6 over 500 ms; any other index leaves imageView null.
     */
    public void startAnimation(int index){
        ImageView imageView = null;
        int rotateNum = 0;
        int transXNum = 0;
        switch(index){
        case 0:
            imageView = bitOneView;
            rotateNum = -30;
            transXNum = -DensityUtil.dp2Px(20);
            break;
        case 1:
            imageView = bitTwoView;
            rotateNum = 0;
            transXNum = 0;
            break;
        case 2:
            imageView = bitThreeView;
            rotateNum = 30;
            transXNum = DensityUtil.dp2Px(20);
            break;
        }
        ObjectAnimator translationX = ObjectAnimator.ofFloat(imageView,"translationX",transXNum);
        ObjectAnimator scaleAnimationX = ObjectAnimator.ofFloat(imageView,"scaleX",0.6f);
        ObjectAnimator scaleAnimationY = ObjectAnimator.ofFloat(imageView,"scaleY",0.6f);
        ObjectAnimator rotate = ObjectAnimator.ofFloat(imageView,"rotation",0.0F,rotateNum);

        AnimatorSet bouncer = new AnimatorSet();
        bouncer.playTogether(translationX,scaleAnimationX,scaleAnimationY,rotate);
        bouncer.setDuration(500);
        bouncer.start();
    }

    /**
     * Turns all three icons grey, then over 500 ms shrinks the given view to 0.2 while it rises 60
     * dp and fades out. Finishing with result type 3 is tied to the fade set's end.
     */
    public void endAnimation(final View view){
        imgGray(this.bitOneView);
        imgGray(this.bitTwoView);
        imgGray(this.bitThreeView);
        ObjectAnimator scaleAnimationX = ObjectAnimator.ofFloat(view,"scaleX",0.2f);
        ObjectAnimator scaleAnimationY = ObjectAnimator.ofFloat(view,"scaleY",0.2f);
        AnimatorSet scaleAnim = new AnimatorSet();
        scaleAnim.setDuration(500).setInterpolator(new AccelerateInterpolator());
        scaleAnim.playTogether(scaleAnimationX, scaleAnimationY);
        float startY = view.getY();
        ObjectAnimator translationY = ObjectAnimator.ofFloat(view,"Y",startY,startY - DensityUtil.dp2Px(60));
        ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(view,"alpha",1.0f,0f);
        AnimatorSet alphaTranslationAnim = new AnimatorSet();
        alphaTranslationAnim.setDuration(500).setInterpolator(new AccelerateInterpolator());
        alphaTranslationAnim.playTogether(translationY, alphaAnimation);
        alphaTranslationAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                finishWithResult(3);
            }
        });

        alphaTranslationAnim.start();
        scaleAnim.start();
    }

    /**
     * Saturation 0 makes the icon greyscale; an alpha of 128 out of 255 draws it at about half
     * opacity.
     */
    public void imgGray(ImageView imageView){
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(colorMatrix);
        imageView.setColorFilter(colorMatrixColorFilter);
        imageView.setAlpha(128);
    }

    /**
     * Adds one to the total and today's boost counters and stores the current time as the last
     * boost.
     */
    private void recordCleanStats() {
        int timeCleaned = BoostPrefs.getCleanTimes(getApplicationContext());
        BoostPrefs.setCleanTimes(getApplicationContext(), timeCleaned + 1);

        int todayClean = BoostPrefs.getTodayBoostTimes(getApplicationContext());
        BoostPrefs.setTodayBoostTimes(getApplicationContext(), todayClean + 1);

        BoostPrefs.setLastBoostTime(getApplicationContext(), System.currentTimeMillis());
    }

    /**
     * The overlay dialog is shown only when showAccessibilitySettings reports that it opened the
     * settings; a failure to show it is ignored.
     */
    private void openAccessibilitySettings() {
        if (PowerAccessibilityService.showAccessibilitySettings(this)) {
            try {
                AccessibilityDialog.newInstance(this).show();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Calls the package manager's getPackageSizeInfo by reflection; the reply arrives
     * asynchronously at a new PackageStatsObserver. From API 17 on the call also takes a user id.
     * When reflection throws, no reply comes, cacheQueryCount falls short, and scanThread waits
     * until its 60-second limit.
     */
    protected void getPackageCacheSize(String packageName){
        if(packageName != null){
            try{
                Method method = null;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                    method = packageManager.getClass().getDeclaredMethod("getPackageSizeInfo",String.class,int.class,IPackageStatsObserver.class);
                }else{
                    method = packageManager.getClass().getDeclaredMethod("getPackageSizeInfo",String.class,IPackageStatsObserver.class);
                }
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                    // Android gives each user a block of 100000 UIDs, so a uid of 1010123 gives
                    // user 10.
                    int userId = android.os.Process.myUid() / 100000;
                    method.invoke(packageManager,packageName,userId,new PackageStatsObserver());
                }else{
                    method.invoke(packageManager,packageName,new PackageStatsObserver());
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the timeout flag, total and reply count and restarts the clock before firing one size
     * query per installed app. If the timeout flag gets set, the remaining queries are not sent.
     */
    private void resetCacheScan(){
        try{
            cacheScanTimedOut = false;
            cacheSize = 0;
            cacheQueryCount = 0;
            scanStartTime = System.currentTimeMillis();
            if(installedApps != null){
                Iterator<ApplicationInfo> iterator = installedApps.iterator();
                while(iterator.hasNext()){
                    ApplicationInfo appInfo = iterator.next();
                    if(cacheScanTimedOut){
                        return;
                    }
                    getPackageCacheSize(appInfo.packageName);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Removes the first entry of runningApps and, when it is selected, kills it and adds its size to
     * savedBytes; schedules the next one 200 ms later; when the list is empty it shows queued optimize items or plays
     * the end animation. Any exception ends the screen with result type 3.
     */
    private void cleanNextApp(){
        try {
            // This flag is not cleared here, so back presses stay ignored for the rest of the
            // screen's life.
            cleaning = true;
            // remove(0) on an empty list throws, and the catch then finishes with result type 3.
            // Unselected entries are removed without being stopped or counted.
            AppBoostInfo nextApp = runningApps.remove(0);
            if (nextApp.selected) {
                boostHelper.killapp(this, nextApp.packageName);
                savedBytes += nextApp.size;
            }
            // Each remaining entry is handled 200 ms after the previous one; with three entries
            // they are processed at roughly 0, 200 and 400 ms after the first call.
            if (runningApps.size() > 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cleanNextApp();
                    }
                }, 200);
            } else if (wirelessItems.size() > 0) {
                showNextOptimizeItem();
            } else {
                // After the last app, any queued optimise items are shown first; otherwise the
                // icon area plays the closing animation, which finishes the screen.
                endAnimation((RelativeLayout) findViewById(R.id.rl_img_source));
            }
        } catch (Exception e) {
            finishWithResult(3);
        }
    }

    /**
     * Renames each listed app's external cache directory from cache to cache1, then calls the
     * package manager's freeStorageAndNotify by reflection. When that reports completion, the
     * directories are renamed back to cache. A missing or unmounted external storage skips the
     * renaming, but the free-storage call is still made.
     */
    private final class CacheCleanThread extends Thread{
        @Override
        public final void run(){
            freeingStorage = true;
            try{
                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                    File sdPath = Environment.getExternalStorageDirectory();
                    for(String dirName:CacheDirs.cacheDirNames){
                        final String path = sdPath.getAbsolutePath() + File.separator + "Android/data" + File.separator + dirName + "/cache";
                        File cacheDir = new File(path);
                        if(cacheDir.exists() && cacheDir.isDirectory()){
                            cacheDir.renameTo(new File(sdPath.getAbsolutePath() + File.separator + "Android/data" + File.separator + dirName + "/cache1"));
                        }
                    }
                }
            }catch(Exception e){

            }
            try{
                Class[] parameterTypes = new Class[2];
                parameterTypes[0] = Long.TYPE;
                parameterTypes[1] = IPackageDataObserver.class;
                Method freeStorageMethod = packageManager.getClass().getMethod("freeStorageAndNotify",parameterTypes);
                if(freeStorageMethod != null){
                    Object arguments[] = new Object[2];
                    // Long.MAX_VALUE is the amount of free space requested, the largest value the
                    // long parameter can hold.
                    arguments[0] = Long.MAX_VALUE;
                    arguments[1] = new IPackageDataObserver.Stub(){
                        @Override
                        public final void onRemoveCompleted(String packageName,boolean succeeded) throws RemoteException{
                            try{
                                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                                    File sdPath = Environment.getExternalStorageDirectory();
                                    for(String dirName:CacheDirs.cacheDirNames){
                                        final String path = sdPath.getAbsolutePath() + File.separator + "Android/data" + File.separator + dirName + "/cache1";
                                        File cacheDir = new File(path);
                                        if(cacheDir.exists() && cacheDir.isDirectory()){
                                            cacheDir.renameTo(new File(sdPath.getAbsolutePath() + File.separator + "Android/data" + File.separator + dirName + "/cache"));
                                        }
                                    }
                                }
                            }catch(Exception e){

                            }
                        }
                    };

                    freeStorageMethod.invoke(packageManager,arguments);
                }
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                // Cleared in finally so a later boost can start the cleaner again even if the
                // reflective call throws.
                freeingStorage = false;
            }
        }
    }

    /**
     * Replies come on a binder thread, so the total is updated while synchronized on the activity.
     * The external cache counts from Ice Cream Sandwich on. The finally block counts every reply,
     * failed ones included, so scanThread's loop can reach the app count; message 3 is posted only
     * before the timeout.
     */
    final class PackageStatsObserver extends IPackageStatsObserver.Stub{
        @SuppressLint("NewApi")
        @Override
        public final void onGetStatsCompleted(PackageStats pStats,boolean succeeded){
            synchronized(SpeedBoostActivity.this){
                try{
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                        // When a query fails, pStats may be null; the resulting exception is
                        // caught, and finally still counts the reply.
                        cacheSize += pStats.cacheSize + pStats.externalCacheSize;
                    }else{
                        cacheSize += pStats.cacheSize;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }finally{
                    if(!cacheScanTimedOut){
                        uiHandler.sendEmptyMessage(3);
                    }
                    cacheQueryCount++;
                }
            }
        }
    }

    /**
     * Caches one row's child views so getItemView looks them up once per inflated row instead of
     * on every bind.
     */
    private final static class ViewHolder{
        ImageView          icon;
        TextView           sizeText;
        TextView           nameText;
        CheckBox           checkBox;
        BatteryProgressBar progressBar;
        TextView           connectText;

        public static ViewHolder create(View root){
            ViewHolder holder = new ViewHolder();
            holder.sizeText = (TextView) root.findViewById(R.id.flow_size);
            holder.icon = (ImageView) root.findViewById(R.id.process_icon);
            holder.checkBox = (CheckBox) root.findViewById(R.id.checkbox);
            holder.nameText = (TextView) root.findViewById(R.id.tv_processname);
            holder.progressBar = (BatteryProgressBar) root.findViewById(R.id.ranking_battery_progress);
            holder.connectText = (TextView) root.findViewById(R.id.connect_count);
            return holder;
        }
    }
}
