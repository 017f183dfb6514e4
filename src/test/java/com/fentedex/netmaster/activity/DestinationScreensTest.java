/*
 * Robolectric tests that drive the app's screens end to end. Home and Wi-Fi tab entries must start
 * the right activities with the right check extra, result screens must show their inputs, and the
 * check screen must store its outcomes. Helpers first fake the system: connectivity, the Wi-Fi
 * connection and scan, installed packages, processes, preferences and a local HTTP server.
 * Activities are started through start, which records each controller so tearDown can run it down.
 * await waits for background work by alternating sleep with idling the main looper.
 */
package com.fentedex.netmaster.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.*;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.*;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.*;
import android.widget.*;

import com.fentedex.netmaster.beans.WifiTodoItem;
import com.fentedex.netmaster.dao.DaoManager;
import com.fentedex.netmaster.database.*;
import com.fentedex.netmaster.eventbus.message.*;
import com.fentedex.netmaster.utils.NumberUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.net.InetSocketAddress;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;

import de.greenrobot.event.EventBus;
import networkboost.booster.security.R;

import static com.fentedex.netmaster.utils.FileSizeUtils.formatFileSize;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DestinationScreensTest {
    /**
     * Shared by the fake connection and its scan result so the two match; also the key the signal
     * improvement stores.
     */
    private static final String BSSID = "00:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    /**
     * The preferences file the tests use to set the speed test URL and to read stored speeds and
     * improved BSSIDs.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("com.powerwifi_pref", Context.MODE_PRIVATE);
    /**
     * Every started activity in start order, so tearDown can pause, stop and destroy each one.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void clearStickyEvents() {
        // Sticky events on the default EventBus outlive a test, so they are cleared before each
        // one.
        EventBus.getDefault().removeAllStickyEvents();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Polls at most 200 times at 50 ms (about 10 s of real time), idling the main looper after
     * each sleep so results posted from background threads get delivered. On time-out it returns
     * silently and the following assertion fails.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(Activity a, int id) {
        // A missing id gives a NullPointerException and a non-TextView a ClassCastException.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static List<String> texts(Activity a, int id) {
        // Reads every direct child of the group, so each row must itself be a TextView.
        ViewGroup rows = (ViewGroup) a.findViewById(id);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(((TextView) rows.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private static String result(Activity a, int id) throws InterruptedException {
        // Waits until the field no longer contains the dest_checking string, then returns the
        // final text.
        await(() -> !text(a, id).contains(a.getString(R.string.dest_checking)));
        return text(a, id);
    }

    private static Intent opened(Activity from, Class<?> cls) {
        // Pops the next started activity from the shadow and checks its class; the intent is
        // returned so its extras can be read or it can be started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        started.add(controller);
        // The extra idle runs whatever the activity posted during setup.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private CheckAllActivity check(int check) {
        return start(CheckAllActivity.class, new Intent(app, CheckAllActivity.class).putExtra("check", check));
    }

    private void network(int type, int subtype) {
        // Reports a connected network of the given type and subtype as the active one.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    private void connectWifi(int rssi, String capabilities) {
        // Makes Wi-Fi report a completed connection to Home plus a single scan result with the
        // same BSSID, level and capabilities, so connection and scan agree.
        network(ConnectivityManager.TYPE_WIFI, 0);
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadow = shadowOf(info);
        shadow.setSSID("Home");
        shadow.setBSSID(BSSID);
        shadow.setRssi(rssi);
        shadow.setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        ScanResult result = new ScanResult();
        result.SSID = "Home";
        result.BSSID = BSSID;
        result.capabilities = capabilities;
        result.level = rssi;
        shadowOf(wifi).setScanResults(Collections.singletonList(result));
    }

    private Long stored(String column) {
        // Reads one column of the wifi_records row for Home, or null when no row exists yet.
        try (Cursor c = DaoManager.getDatabase(app).rawQuery("SELECT " + column + " FROM wifi_records WHERE ssid = 'Home'", null)) {
            return c.moveToFirst() ? c.getLong(0) : null;
        }
    }

    private void install(String pkg) {
        // Registers a package labelled Game, so screens that resolve package names can show a
        // label.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = "Game";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static void tapAll(Activity from, IntFunction<View> find, Object[][] taps) {
        // Each row is {view id, expected activity class, expected check extra}. −1 also matches an
        // intent with no check extra, since it is getIntExtra's default here.
        for (Object[] tap : taps) {
            find.apply((Integer) tap[0]).performClick();
            assertEquals(tap[2], opened(from, (Class<?>) tap[1]).getIntExtra("check", -1));
        }
    }

    @Test
    public void homeRowsOpenTheirScreens() {
        connectWifi(-70, "[WPA2-PSK-CCMP][ESS]");
        MainActivity main = start(MainActivity.class, null);
        Class<?> c = CheckAllActivity.class;
        // The check screen rows carry check 0, 1, 2 and 4; the other tools open their own activity
        // with no check extra.
        tapAll(main, main::findViewById, new Object[][]{{R.id.small_circle, c, 0}, {R.id.ll_wifi_speed, c, 1},
                {R.id.ll_wifi_safe, c, 2}, {R.id.ll_wifi_signal, c, 4}, {R.id.speed_booster, SpeedBoostActivity.class, -1},
                {R.id.personal_hotspot, PortableHotspotActivity.class, -1}, {R.id.anti_rub_network, DevicesActivity.class, -1},
                {R.id.data_usage_report, DataUsageReportActivity.class, -1}, {R.id.network_speed, NetworkSpeedActivity.class, -1}});
    }

    @Test
    public void wifiTabOperationsOpenTheirScreens() throws Exception {
        connectWifi(-60, "[WPA2-PSK-CCMP][ESS]");
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects the SSID in quotes.
        config.SSID = "\"Home\"";
        wifi.addNetwork(config);
        MainActivity main = start(MainActivity.class, null);
        // Switches to the second page, the Wi-Fi tab, without animation.
        main.getViewpager().setCurrentItem(1, false);
        ListView list = (ListView) main.findViewById(R.id.wifi_connect_listview);
        int[] position = {-1};
        // The list fills in the background. This waits for a WifiTodoItem with SSID Home and keeps
        // its position, the last match if there are several.
        await(() -> {
            for (int p = 0; p < list.getCount(); p++) {
                Object item = list.getItemAtPosition(p);
                if (item instanceof WifiTodoItem && "Home".equals(((WifiTodoItem) item).getSsid())) {
                    position[0] = p;
                }
            }
            return position[0] >= 0;
        });
        Class<?> c = CheckAllActivity.class;
        // Each lookup clicks the row again, which opens a dialog, then finds the button in the
        // newest dialog; each button must start its activity with the given check.
        tapAll(main, id -> list.performItemClick(null, position[0], 0) ? ShadowDialog.getLatestDialog().findViewById(id) : null,
                new Object[][]{{R.id.wifi_todo_safe_check, c, 2}, {R.id.wifi_todo_speed_test, c, 1},
                        {R.id.wifi_todo_single_improve, c, 3}, {R.id.wifi_todo_rubnet_check, DevicesActivity.class, -1}});
    }

    @Test
    public void networkSpeedFooterOpensIgnoreListAndHistory() throws Exception {
        install("com.example.game");
        // Reports the installed package as the only running process.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = "com.example.game";
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        NetworkSpeedActivity speed = start(NetworkSpeedActivity.class, null);
        // Waits until the footer's history view exists before tapping.
        await(() -> speed.findViewById(R.id.view_clean_history) != null);
        speed.findViewById(R.id.battery_saver_titleimg_add).performClick();
        Intent ignore = opened(speed, AppIgnoreListActivity.class);
        // The ignore list is opened for a result with request code 100.
        assertEquals(100, shadowOf(speed).getNextStartedActivityForResult().requestCode);
        speed.findViewById(R.id.view_clean_history).performClick();
        Intent history = opened(speed, CleanHistoryActivity.class);

        // Two packages are ignored and each gets a boost record, one not installed and one
        // installed. i·86400000 ms puts the timestamps a day apart, so Boost 1 is the newer.
        IgnoreAppDao ignored = new IgnoreAppDao();
        HistoryDao dao = (HistoryDao) DatabaseManager.getInstance().createItemDao(3);
        String[] pkgs = {"com.gone.app", "com.example.game"};
        for (int i = 0; i < 2; i++) {
            IgnoreRecord ignoredApp = new IgnoreRecord();
            ignoredApp.setPackageinfo(new PackageRecord());
            ignoredApp.getPackageinfo().setPackagsname(pkgs[i]);
            ignored.saveItem(ignoredApp);
            HistoryRecord boost = new HistoryRecord();
            boost.setDescription("Boost " + i);
            boost.setTimestamp(i * 86400000L);
            boost.setPackageinfo(Collections.singletonList(ignoredApp.getPackageinfo()));
            dao.saveItem(boost);
        }
        AppIgnoreListActivity list = start(AppIgnoreListActivity.class, ignore);
        List<String> shown = texts(list, R.id.ignore_list);
        // The installed package shows its label and the other falls back to its package name;
        // order is not checked.
        assertEquals(new HashSet<>(Arrays.asList("Game", "com.gone.app")), new HashSet<>(shown));
        TextView game = (TextView) ((ViewGroup) list.findViewById(R.id.ignore_list)).getChildAt(shown.indexOf("Game"));
        // The installed app's row carries a left compound drawable.
        assertNotNull(game.getCompoundDrawables()[0]);
        // Tapping a row removes that app and the list is rebuilt without it.
        game.performClick();
        assertEquals(Collections.singletonList("com.gone.app"), texts(list, R.id.ignore_list));

        List<String> entries = texts(start(CleanHistoryActivity.class, history), R.id.history_list);
        // The newest record comes first: its description, a line of at least one character, then
        // its app's label.
        assertTrue(entries.get(0), entries.get(0).matches("Boost 1\n.+\nGame"));
    }

    @Test
    public void speedBoostOpensIgnoreListAndItsResult() throws Exception {
        // With no apps to boost, the screen finishes on its own and opens the result screen with
        // app_not_found.
        SpeedBoostActivity boost = start(SpeedBoostActivity.class, null);
        boost.findViewById(R.id.battery_saver_titleimg_add).performClick();
        opened(boost, AppIgnoreListActivity.class);
        // Request code 0 here, unlike the speed screen's 100.
        assertEquals(0, shadowOf(boost).getNextStartedActivityForResult().requestCode);
        await(boost::isFinishing);
        SaveResultActivity none = start(SaveResultActivity.class, opened(boost, SaveResultActivity.class));
        assertEquals(none.getString(R.string.app_not_found), text(none, R.id.save_result_size));

        // Builds the result intent directly; the texts below show that the 2048 saved bytes, 2
        // apps and 5 connections reach the screen.
        ActivityNavigator.toSaveResultSpeedBoost(boost, false, 3, 2048, true, 2, 5);
        SaveResultActivity done = start(SaveResultActivity.class, opened(boost, SaveResultActivity.class));
        assertEquals("Saved " + formatFileSize(app, 2048), text(done, R.id.save_result_size));
        assertEquals("2 apps boosted", text(done, R.id.save_result_apps));
        assertEquals("5 connections closed", text(done, R.id.save_result_connections));
        done.onBackPressed();
        // Back from the result screen opens MainActivity with tab 0.
        assertEquals(0, opened(done, MainActivity.class).getIntExtra("tab", -1));
    }

    @Test
    public void devicesAndDataUsageShowTheStickyEvents() {
        // With no usage event yet, the empty-state view is visible.
        assertEquals(View.VISIBLE, start(DataUsageReportActivity.class, null).findViewById(R.id.usage_none).getVisibility());
        List<String> ips = Arrays.asList("192.168.1.2", "192.168.1.7");
        // Posted before the activities start, so the screens show them only by picking up the last
        // sticky event when created.
        EventBus.getDefault().postSticky(new EventScanWifiDeviceUpdate(ips));
        // Today, week, month and the month's limit (1 << 20 = 1048576), as the assertions below
        // read them.
        EventBus.getDefault().postSticky(new EventTodayWeekMonthFolw(1024, 2048, 4096, 1 << 20));
        DevicesActivity devices = start(DevicesActivity.class, null);
        assertEquals("Devices on this Wi-Fi: 2", text(devices, R.id.devices_count));
        assertEquals(ips, texts(devices, R.id.devices_list));
        DataUsageReportActivity usage = start(DataUsageReportActivity.class, null);
        assertEquals("Today: " + formatFileSize(app, 1024), text(usage, R.id.usage_today));
        assertEquals("This week: " + formatFileSize(app, 2048), text(usage, R.id.usage_week));
        assertEquals("This month: " + formatFileSize(app, 4096) + " of " + formatFileSize(app, 1 << 20), text(usage, R.id.usage_month));
    }

    @Test
    public void hotspotSwitchThatFailsReturnsToTheRealState() {
        PortableHotspotActivity hotspot = start(PortableHotspotActivity.class, null);
        CompoundButton button = (CompoundButton) hotspot.findViewById(R.id.hotspot_switch);
        // The switch starts off; here turning it on fails, so the click must leave it unchecked
        // and show the off state.
        assertFalse(button.isChecked());
        button.performClick();
        assertFalse(button.isChecked());
        assertEquals(hotspot.getString(R.string.dest_hotspot_off), text(hotspot, R.id.hotspot_state));
    }

    @Test
    public void securityCheckOfAnOpenNetworkStoresNotEncrypted() throws Exception {
        // Capabilities with no security tag make the network open.
        connectWifi(-60, "[ESS]");
        assertEquals("Security: Not encrypted", result(check(2), R.id.check_security));
        assertEquals(Long.valueOf(1), stored("safe_test_result"));
    }

    @Test
    public void speedTestStoresTheSpeedOfItsNetwork() throws Exception {
        // Port 0 lets the system pick a free port. The handler answers /file with 200000 zero
        // bytes, and a path with no handler gets the server's 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", exchange -> {
            exchange.sendResponseHeaders(200, 200000);
            exchange.getResponseBody().write(new byte[200000]);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            // commit writes before returning, so the check screen reads the new URL.
            prefs.edit().putString("speed_test_url", url + "/file").commit();
            connectWifi(-60, "[WPA2-PSK-CCMP][ESS]");
            String shown = result(check(1), R.id.check_speed);
            long speed = stored("history_speed");
            // The speed shown and the one stored for Home must be the same positive value.
            assertTrue(speed > 0);
            assertEquals("Speed: " + NumberUtils.formatSpeed(speed), shown);

            // On LTE the result goes to the 4gdata_download_speed preference, and the Home record
            // keeps its earlier speed.
            network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
            result(check(1), R.id.check_speed);
            assertTrue(prefs.getLong("4gdata_download_speed", 0) > 0);
            assertEquals(Long.valueOf(speed), stored("history_speed"));

            // The network is still LTE; a path with no handler makes the download fail, so the
            // screen reports the failure and no mobile speed is stored.
            prefs.edit().putString("speed_test_url", url + "/missing").remove("4gdata_download_speed").commit();
            assertEquals("Speed: the test failed", result(check(1), R.id.check_speed));
            assertFalse(prefs.contains("4gdata_download_speed"));
        } finally {
            // Stopping with no delay frees the port even when an assertion failed.
            server.stop(0);
        }
    }

    @Test
    public void singleImproveRaisesTheSignalOfTheConnectedNetwork() throws Exception {
        connectWifi(-80, "[WPA2-PSK-CCMP][ESS]");
        // Computed with the same helper and inputs before any improvement, so it matches what
        // check 4 shows.
        int before = NumberUtils.levelPercentAndSingleImprove(app, -80, BSSID);
        assertEquals("Signal: " + before + "%", result(check(4), R.id.check_signal));
        // Check 3 records the BSSID in single_improve_bssids; the helper then gives a higher
        // percent for the same −80 RSSI, which is what the screen shows.
        String shown = result(check(3), R.id.check_signal);
        assertTrue(prefs.getStringSet("single_improve_bssids", null).contains(BSSID));
        int after = NumberUtils.levelPercentAndSingleImprove(app, -80, BSSID);
        assertTrue(after > before);
        assertEquals("Signal: " + after + "%", shown);
    }
}
