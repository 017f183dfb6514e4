/*
 * Drives MainActivity under Robolectric and checks what its home page fragment shows and does as
 * connectivity, database rows, preferences and event-bus events change. Each test first seeds
 * state such as Wi-Fi info, wifi_records rows, preferences or sticky events, then calls start() to
 * build the activity and take the fragment tagged "page0", then asserts on view text, started
 * intents, dialogs and log lines. The helpers share the activity controller and run the main
 * looper to idle after every action, so work posted to the main thread has run before any
 * assertion. The update test serves JSON and a file from a local HTTP server whose answers read
 * the volatile version and gate fields from the server's own threads. end() releases all of this,
 * so no test leaks a live activity, a blocked handler, a server or a bus registration into the
 * next one.
 */
package com.fentedex.netmaster.home;

import android.app.Dialog;
import android.content.*;
import android.content.pm.*;
import android.graphics.*;
import android.graphics.drawable.GradientDrawable;
import android.net.*;
import android.net.wifi.*;
import android.os.*;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.*;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.fentedex.netmaster.activity.*;
import com.fentedex.netmaster.dao.DaoManager;
import com.fentedex.netmaster.dialog.UpdateDialog;
import com.fentedex.netmaster.eventbus.message.*;
import com.fentedex.netmaster.manager.ModBoostManager;
import com.fentedex.netmaster.popup.PromptDialog;
import com.fentedex.netmaster.utils.*;
import com.fentedex.netmaster.view.HomePageScrollView;
import com.fentedex.netmaster.view.RedTipTextView;
import com.sun.net.httpserver.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;

import de.greenrobot.event.EventBus;
import networkboost.booster.security.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    /**
     * Preferences, system-service shadows and the database are all reached through this
     * application, so state seeded before start() is what the activity reads when it is created.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The default bus is process-wide, so sticky events survive from one test to the next unless
     * startClean removes them.
     */
    private final EventBus bus = EventBus.getDefault();
    private ActivityController<MainActivity> ctl;
    private MainActivity act;
    private HomeFragment home;
    private HttpServer server;
    /**
     * Read by the server's handler thread, hence volatile; while it is non-null, the /apk handler
     * stops after its first 1000 bytes until the latch is counted down.
     */
    private volatile CountDownLatch gate;
    /**
     * Counts EventOpenMain deliveries, but only while this test instance is registered on the bus.
     */
    private int openMain;
    /**
     * The versionCode the info endpoint reports; it stays 0 until a test raises it, and it is
     * volatile because the server thread reads it.
     */
    private volatile int version;

    /** Starts with no sticky events and with the animation clock at this test's time. */
    @Before
    public void startClean() {
        bus.removeAllStickyEvents();
        // Robolectric keeps the last time an earlier test read from it, so a scroll started in a
        // frame would count from that later time and overshoot; a read outside a frame resets it.
        AnimationUtils.currentAnimationTimeMillis();
    }

    @After
    public void end() {
        // The activity is torn down first; counting down the gate then lets any /apk handler
        // blocked in await finish before the server is stopped.
        if (ctl != null) ctl.pause().stop().destroy();
        if (gate != null) gate.countDown();
        if (server != null) server.stop(0);
        // Only one test registers; without this, the shared default bus would keep this finished
        // instance as a subscriber.
        if (bus.isRegistered(this)) bus.unregister(this);
    }

    /**
     * EventBus finds this handler by its onEvent name and event type once the instance is
     * registered.
     */
    public void onEvent(EventOpenMain e) {
        openMain++;
    }

    private void start() {
        // setup() runs the activity through create, start and resume; the idle then runs what
        // those steps posted, before the fragment is looked up by its "page0" tag.
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        act = ctl.get();
        idle();
        home = (HomeFragment) act.getFragmentManager().findFragmentByTag("page0");
    }

    private void resume() {
        // A pause followed by a resume runs the fragment's resume work again (update check,
        // prompt, ad load) without rebuilding the activity.
        ctl.pause().resume();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Polls every 20 ms for up to 8000 ms, idling the main looper between polls so results
        // posted from background threads get delivered; the assertion fails with "timed out" once
        // the deadline passes.
        for (long end = System.currentTimeMillis() + 8000; !done.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    private String text(int id) {
        return text(act.findViewById(id));
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private String title() {
        return text(R.id.text_wifi_checked_activity_main);
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private void post(Object event) {
        // Posted sticky so a subscriber that registers later still gets the event; the idle
        // delivers anything dispatched to the main thread.
        bus.postSticky(event);
        idle();
    }

    private void click(int id) {
        act.findViewById(id).performClick();
        idle();
    }

    private Intent started() {
        return shadowOf(act).getNextStartedActivity();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("com.powerwifi_pref", 0);
    }

    /**
     * The field is looked up on c rather than on o's runtime class, so a private field declared in
     * a superclass can still be read.
     */
    private static Object field(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private void wifi(String ssid) {
        // Makes the active network a connected Wi-Fi network and sets connection info with a fixed
        // BSSID, the same one signalShowsImprovedPercentAndBars stores as improved, and an RSSI of
        // -60.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf(info).setRssi(-60);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    private void record(String ssid, int safe, Long speed) {
        ContentValues v = new ContentValues();
        v.put("ssid", ssid);
        v.put("safe_test_result", safe);
        // A null speed is stored as SQL NULL, which the first test expects to be shown as "N/A".
        v.put("history_speed", speed);
        DaoManager.getDatabase(app).insert("wifi_records", null, v);
    }

    @Test
    public void wifiShowsTheStoredRecordOfItsSsid() throws Exception {
        // Two rows are seeded so the page must pick the row matching the current SSID and not
        // simply the first row; 2048 bytes per second is then expected as "2.0 KB/s".
        record("Other", 5, null);
        record("Home", 3, 2048L);
        wifi("Home");
        start();
        assertEquals("Home is not checked", title());
        assertEquals("ARP attack", text(R.id.tv_wifi_safe));
        assertEquals("2.0 KB/s", text(R.id.tv_wifi_speed));

        wifi("Other");
        // Sent non-sticky after the Wi-Fi shadow is switched; the refresh is awaited because the
        // title only changes once the new lookup is delivered.
        bus.post(new EventNetworkRefresh());
        await(() -> title().equals("Other is safe"));
        assertEquals("Safe", text(R.id.tv_wifi_safe));
        assertEquals("N/A", text(R.id.tv_wifi_speed));
        assertEquals("Optimize", text(R.id.optimize_text));

        // The platform's unknown-SSID value must give the generic title, and a Wi-Fi-off event
        // must then hide the whole Wi-Fi block.
        wifi("<unknown ssid>");
        bus.post(new EventNetworkRefresh());
        await(() -> title().equals("This Wi-Fi is not checked"));
        assertEquals("Not tested", text(R.id.tv_wifi_speed));
        post(new EventWifiStateChanged(false));
        assertEquals(View.GONE, act.findViewById(R.id.wifiView).getVisibility());
    }

    @Test
    public void mobileShowsOperatorGenerationAndStoredSpeed() {
        // 1572864 is 1.5 × 1048576, so the stored mobile speed is expected as "1.5 MB/s".
        prefs().edit().putLong("4gdata_download_speed", 1572864).commit();
        start();
        assertEquals("Mobile data is off", title());
        assertEquals("2G boost", text(R.id.optimize_text));
        // The title is expected to join the event's operator name with a network generation; the
        // safety field shows "N/A" because there is no Wi-Fi record.
        post(new EventConnectionTypeChanged(8196, "Op"));
        assertEquals("Op 4G", title());
        assertEquals("4G boost", text(R.id.key_optimization));
        assertEquals("1.5 MB/s", text(R.id.tv_wifi_speed));
        assertEquals("N/A", text(R.id.tv_wifi_safe));
    }

    /** The platform reads the moved key through Settings.System too; Robolectric keeps two tables. */
    private void airplane(int on) {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on);
        Settings.System.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on);
    }

    /**
     * Contrast ratio as (lighter + 0.05) / (darker + 0.05) of relative luminance; max and min make
     * the argument order irrelevant, for example white on black gives 1.05 / 0.05 = 21.
     */
    private static double contrast(int a, int b) {
        double la = Color.luminance(a) + 0.05, lb = Color.luminance(b) + 0.05;
        return Math.max(la, lb) / Math.min(la, lb);
    }

    @Test
    public void airplaneModeTextsAndCircleTap() {
        // No active network, airplane mode on and a sticky connection event are all set before
        // start(), so the page is built in its airplane state.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        airplane(1);
        bus.postSticky(new EventConnectionTypeChanged(268435458, null));
        start();
        assertEquals("Airplane mode is on", title());
        assertEquals("Turn off airplane mode", text(R.id.optimize_text));
        assertEquals(View.VISIBLE, act.findViewById(R.id.flightView).getVisibility());
        post(new EventFlightmodeChanged(true));
        assertEquals(1, act.currentIndex);
        click(R.id.small_circle);
        assertEquals(Settings.ACTION_SETTINGS, started().getAction());

        // Airplane mode is switched off and the test registers first, so the security-check click
        // can be counted through EventOpenMain.
        airplane(0);
        bus.register(this);
        click(R.id.securitycheck_button);
        assertEquals(2, started().getIntExtra("tab", 0));
        assertEquals(1, openMain);

        wifi("New");
        post(new EventConnectionTypeChanged(4096, "New"));
        TextView button = (TextView) act.findViewById(R.id.optimize_text);
        assertEquals("New is not checked", title());
        // The button colour is the default colour of its GradientDrawable's state list; both the
        // button text and the page's button colour must reach a 3:1 ratio against it.
        int bg = ((GradientDrawable) button.getBackground()).getColor().getDefaultColor();
        assertTrue(contrast(button.getCurrentTextColor(), bg) >= 3);
        assertTrue(contrast(act.getColor(R.color.main_page_button_color), bg) >= 3);
    }

    @Test
    public void signalShowsImprovedPercentAndBars() throws Exception {
        // The stored BSSID matches the one wifi() sets, so the signal readout is expected to show
        // the improved value of 90%.
        prefs().edit().putStringSet("single_improve_bssids", Collections.singleton("aa:bb:cc:dd:ee:ff")).commit();
        wifi("Home");
        start();
        await(() -> text(R.id.tv_wifi_signal_tools).equals("90%"));
        View wifiView = act.findViewById(R.id.wifiView), signalView = act.findViewById(R.id.signalView);
        // state is read through signalView's class even for wifiView, so both views are expected
        // to share that class.
        assertEquals(4, field(wifiView, signalView.getClass(), "state"));
        bus.post(new EventMobilSignalStrengthsChanged(12));
        await(() -> field(signalView, signalView.getClass(), "state").equals(3));
    }

    @Test
    public void aWifiEventWhilePausedLeavesOneSignalTimer() throws Exception {
        // Only threads created after this snapshot are checked, and java.util.Timer names its
        // threads "Timer-"; once the last pause is reached, every new timer thread must end within
        // two seconds.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        wifi("Home");
        start();
        post(new EventConnectionTypeChanged(4096, "Home"));
        ctl.pause();
        post(new EventConnectionTypeChanged(4096, "Home"));
        ctl.resume();
        ctl.pause();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!before.contains(t) && t.getName().startsWith("Timer-")) {
                t.join(2000);
                assertFalse(t.isAlive());
            }
    }

    @Test
    public void devicesDataUsageAndBoostRedPoint() throws Exception {
        record("Home", 5, 100L);
        wifi("Home");
        // A ready SIM state lets the mobile parts of the page load alongside the Wi-Fi record.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        start();
        post(new EventScanWifiDeviceUpdate(Arrays.asList("a", "b", "c")));
        // The count comes from the list size, and the sentence switches between singular and
        // plural: three devices, then one device.
        assertEquals("3", text(R.id.tv_wifi_device));
        assertEquals("3 devices are sharing your bandwidth", text(R.id.tv_wifi_device2));
        post(new EventScanWifiDeviceUpdate(Collections.singletonList("a")));
        assertEquals("1 device is sharing your bandwidth", text(R.id.tv_wifi_device2));
        // Only the first value, 2048, is expected as today's usage, shown as "2.0 KB".
        post(new EventTodayWeekMonthFolw(2048, 4096, 0, 0));
        assertEquals("Today you used 2.0 KB", text(R.id.tv_report_des));

        View icon = act.findViewById(R.id.network_boost_icon);
        Callable<Object> tip = () -> field(icon, RedTipTextView.class, "showTip");
        assertEquals(true, tip.call());
        // Dismissing the boost red point must clear showTip on the icon, and a red-point event for
        // id 1001 must set it again.
        ModBoostManager.getInstance(act).tryDismissRedpointModBoost();
        assertEquals(false, tip.call());
        bus.post(new EventRedPointChange(1001, true));
        assertEquals(true, tip.call());
    }

    @Test
    public void rowsOpenTheirScreensAndLog() {
        start();
        click(R.id.speed_booster);
        assertEquals(SpeedBoostActivity.class.getName(), started().getComponent().getClassName());
        click(R.id.securitycheck_button);
        assertEquals(1, started().getIntExtra("check", 0));
        click(R.id.ll_wifi_safe);
        click(R.id.ll_wifi_signal);
        // The safety and signal rows start no activity and log nothing under the "event" tag, so
        // exactly two log entries are expected.
        assertNull(started());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("event");
        assertEquals("home_speedboost_click", logs.get(0).msg);
        assertEquals("home_allcheck_click", logs.get(1).msg);
        assertEquals(2, logs.size());
    }

    @Test
    public void promptAfterTenCleansOrOverDataAndBoostToday() {
        // A clean count of 10 is enough to show the prompt at start; its boost button must dismiss
        // it and start an activity.
        BoostPrefs.setCleanTimes(app, 10);
        start();
        Dialog d = dialog();
        assertTrue(d instanceof PromptDialog && d.isShowing());
        d.findViewById(R.id.home_prompt_boost).performClick();
        assertFalse(d.isShowing());
        assertNotNull(started());

        BoostPrefs.setCleanTimes(app, 0);
        BoostPrefs.setOverData(app, true);
        BoostPrefs.setTodayBoostTimes(app, 1);
        // A last boost two days back must reset today's boost count to 0 and show no prompt; with
        // a boost logged today and over-data set, the same dialog is shown again.
        BoostPrefs.setLastBoostTime(app, System.currentTimeMillis() - 2 * 86400000L);
        resume();
        assertFalse(d.isShowing());
        assertEquals(0, BoostPrefs.getTodayBoostTimes(app));
        BoostPrefs.setTodayBoostTimes(app, 1);
        BoostPrefs.setLastBoostTime(app, System.currentTimeMillis());
        resume();
        assertTrue(d.isShowing());
    }

    @Test
    public void bannerOpensPromotedAppOrItsStorePage() {
        start();
        assertEquals("Power Clean", text(R.id.lion_ad_title));
        click(R.id.home_ad_container);
        // With no launcher activity known for the promoted package, the banner opens its store
        // page; once one is registered, the banner launches it directly.
        assertEquals("market://details?id=com.fentedex.powerclean", started().getDataString());
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.fentedex.powerclean";
        ri.activityInfo.name = "com.fentedex.powerclean.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.fentedex.powerclean"), ri);
        click(R.id.home_ad_container);
        assertEquals("com.fentedex.powerclean.Main", started().getComponent().getClassName());
    }

    private void frames() {
        View decor = act.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Sixty 16 ms steps move the clock about 960 ms, and the decor view is drawn at every step
        // so that scrolling driven by drawing can move forward.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    @Test
    public void scrollMovesTheBlocksAndFlingsToTheTools() {
        start();
        HomePageScrollView sv = home.scrollView;
        View details = act.findViewById(R.id.details_layout), bar = act.findViewById(R.id.mask_view2);
        int tools = act.findViewById(R.id.big_layout).getHeight();
        frames();
        // After settling, the scroll offset equals the height of big_layout, the tools block.
        assertEquals(tools, sv.getScrollY());
        assertFalse(sv.getIsMoved());
        sv.scrollTo(0, 50);
        // Alpha is expected to be 1 − 3 × scrollY / tools; with a 600 px tools block, a scroll of
        // 50 gives 0.75.
        assertEquals(1 - 3 * 50f / tools, details.getAlpha(), 0.001);
        // The mask bar only takes clicks while the view is scrolled away from the top.
        assertTrue(bar.isClickable());
        sv.scrollTo(0, 0);
        assertFalse(bar.isClickable());
        long t = SystemClock.uptimeMillis();
        // A down at y 300, a move at y 200 and an up at y 100, each 100 ms apart, make one 200 px
        // upward drag, which must mark the view as moved.
        for (int i = 0; i < 3; i++)
            sv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, i == 0 ? 0 : i == 2 ? 1 : 2, 100, 300 - 100 * i, 0));
        assertTrue(sv.getIsMoved());
        // Even a fling of velocity 1 is expected to end at the tools height once the frames have
        // run.
        sv.fling(1);
        frames();
        assertEquals(tools, sv.getScrollY());
    }

    @Test
    public void homeAdAnswerEndsScrollViewLoad() throws Exception {
        start();
        Field loading = HomePageScrollView.class.getDeclaredField("loading");
        loading.setAccessible(true);
        loading.set(home.scrollView, true);
        ShadowLog.clear();
        resume();
        assertEquals(false, loading.get(home.scrollView));
        // On page 0 the resume is expected to get a failed home-ad answer logged under
        // "Homefragment", and that answer clears loading.
        assertEquals("onAdmobFailed = 3", ShadowLog.getLogsForTag("Homefragment").get(0).msg);

        loading.set(home.scrollView, true);
        // With page 1 current, only the other fragment logs the ad answer, and loading must stay
        // true, so only the home page's answer ends the load.
        act.getViewpager().setCurrentItem(1, false);
        resume();
        assertEquals(true, loading.get(home.scrollView));
        assertEquals("onAdmobFailed = 3", ShadowLog.getLogsForTag("WifiConnectFragment3").get(0).msg);
    }

    private void serve() throws Exception {
        // Port 0 makes the server choose a free port, and base is built from the port it actually
        // got.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", ex -> {
            // Every path except /apk returns the info JSON with the current version and an apkUrl
            // pointing back at this server.
            boolean apk = ex.getRequestURI().getPath().equals("/apk");
            byte[] info = ("{\"versionCode\":" + version + ",\"title\":\"Version 2\",\"description\":\"Faster\","
                    + "\"apkUrl\":\"" + base + "/apk\"}").getBytes();
            try (OutputStream out = ex.getResponseBody()) {
                // The /apk handler announces 100000 bytes, sends 1000 of them (1%), and can pause
                // at the gate before sending the last 99000.
                ex.sendResponseHeaders(200, apk ? 100000 : info.length);
                out.write(apk ? new byte[1000] : info);
                out.flush();
                if (apk && gate != null) gate.await();
                if (apk) out.write(new byte[99000]);
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so an interrupted wait is rethrown
                // wrapped in one.
                throw new IOException(e);
            }
        });
        server.start();
        // Points the app's update check at this server's /info path.
        prefs().edit().putString("update_url", base + "/info").commit();
    }

    private String percent() {
        return text(home.downloadDialog.findViewById(R.id.home_download_percent));
    }

    @Test
    public void onlyANewerVersionIsOfferedThenDownloadedOrCanceled() throws Exception {
        serve();
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        start();
        // New threads named "Thread-" are joined so the first update check finishes; with version
        // 0 it must store info but offer no update.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(8000);
        idle();
        assertNotNull(home.appUpdater.getUpdateInfo());
        assertFalse(dialog() instanceof UpdateDialog);

        // Raising the served version is what makes the next resume offer an update dialog.
        version = 2;
        resume();
        await(() -> dialog() instanceof UpdateDialog);
        Dialog offer = dialog();
        assertEquals("Version 2", text(offer.findViewById(R.id.home_update_title)));
        assertEquals("Faster", text(offer.findViewById(R.id.home_update_description)));
        offer.findViewById(R.id.home_update_ok).performClick();
        // The download runs off the main thread, so the install intent is awaited; it must carry
        // the package-archive type, a content URI and a complete file in the cache directory.
        await(() -> shadowOf(act).peekNextStartedActivity() != null);
        Intent install = started();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getScheme());
        File apk = new File(act.getCacheDir(), "update.apk");
        assertEquals(100000, apk.length());
        assertEquals("100%", percent());

        // With the gate set, the second download stalls at 1%; a resume then must keep the same
        // dialog, and after a cancel the partial file must be deleted with no install started.
        gate = new CountDownLatch(1);
        resume();
        await(() -> dialog() instanceof UpdateDialog && dialog() != offer);
        dialog().findViewById(R.id.home_update_ok).performClick();
        await(() -> home.downloadDialog.isShowing() && percent().equals("1%"));
        Dialog download = home.downloadDialog;
        resume();
        assertSame(download, home.downloadDialog);
        home.downloadDialog.findViewById(R.id.home_download_cancel).performClick();
        assertFalse(home.downloadDialog.isShowing());
        gate.countDown();
        await(() -> !apk.exists());
        assertNull(started());
    }
}
