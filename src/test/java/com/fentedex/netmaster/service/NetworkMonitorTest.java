/*
 * Starts real activities and sends system broadcasts (connectivity, Wi-Fi state, airplane mode,
 * screen off), plus traffic counters and signal readings set on the shadows. It then checks the
 * text and visibility that result on the home, speed, usage and lock screens. Controllers are
 * collected so end() can destroy every activity started. The test also subscribes itself to
 * EventBus to record Wi-Fi switch events. Results that come from background work are polled on the
 * main looper for up to eight seconds.
 */
package com.fentedex.netmaster.service;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.*;
import android.net.wifi.*;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.*;
import android.view.View;
import android.widget.TextView;

import com.fentedex.netmaster.activity.*;
import com.fentedex.netmaster.dao.traffic.TrafficDbHelper;
import com.fentedex.netmaster.eventbus.message.*;
import com.fentedex.netmaster.manager.TrafficSaveManager;
import com.fentedex.netmaster.utils.NetworkProtectUtil;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

import de.greenrobot.event.EventBus;
import networkboost.booster.security.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The monitor's events, from the host's broadcasts to what the screens show. */
@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Opening flags of EventWifiSwitch events, in arrival order.
     */
    private final List<Boolean> switches = new ArrayList<>();
    /**
     * The last activity started; text() reads from it.
     */
    private Activity act;

    @Before
    public void clearStickyEvents() {
        EventBus.getDefault().removeAllStickyEvents();
    }

    @After
    public void end() {
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
    }

    /**
     * Found by EventBus through its onEvent name once register(this) has run.
     */
    public void onEvent(EventWifiSwitch e) {
        switches.add(e.opening);
    }

    private <T extends Activity> T start(Class<T> c, Intent intent) {
        ActivityController<T> ctl = Robolectric.buildActivity(c, intent).setup();
        controllers.add(ctl);
        // Idles after setup so tasks posted during creation have run before the test reads the
        // screen.
        idle();
        act = ctl.get();
        return ctl.get();
    }

    private MainActivity main() {
        return start(MainActivity.class, null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    private String text(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private void await(int id, String expected) throws Exception {
        for (long end = System.currentTimeMillis() + 8000; !text(id).equals(expected); Thread.sleep(20)) {
            // On timeout the assertion message is the text currently shown.
            assertTrue(text(id), System.currentTimeMillis() < end);
            idle();
        }
    }

    private void network(int type, int subtype) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, true));
    }

    private void wifi(String ssid) {
        network(ConnectivityManager.TYPE_WIFI, 0);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    private void connectivity() {
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void wifiState(int state) {
        send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
    }

    private static Object field(Object o, String name) throws Exception {
        // Accepts a Class to read a static field, or an instance to read its own field.
        Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
    }

    @Test
    public void connectionChangeRenamesHomeAndSpeedScreen() {
        wifi("Home");
        main();
        connectivity();
        assertEquals("Home is not checked", text(R.id.text_wifi_checked_activity_main));
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Vodafone");
        connectivity();
        assertEquals("Vodafone 4G", text(R.id.text_wifi_checked_activity_main));
        start(NetworkSpeedActivity.class, null);
        // A speed screen opened later shows the same operator name, so the name outlives the
        // broadcast.
        assertEquals("Vodafone 4G", text(R.id.network_name));
    }

    @Test
    public void airplaneModeShowsFlightAndMovesToWifiTab() {
        MainActivity main = main();
        // No active network plus the airplane setting; the broadcast alone carries the state
        // extra.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        send(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        assertEquals("Airplane mode is on", text(R.id.text_wifi_checked_activity_main));
        // The main activity also switches to tab 1.
        assertEquals(1, main.currentIndex);
    }

    @Test
    public void wifiStateHidesHomeWifiViewsAndReportsSwitching() {
        wifi("Home");
        main();
        connectivity();
        // Registered after the connectivity broadcast, so only the state broadcasts below are
        // recorded.
        EventBus.getDefault().register(this);
        assertEquals(View.VISIBLE, act.findViewById(R.id.wifiView).getVisibility());
        wifiState(WifiManager.WIFI_STATE_DISABLING);
        wifiState(WifiManager.WIFI_STATE_DISABLED);
        assertEquals(View.GONE, act.findViewById(R.id.wifiView).getVisibility());
        assertEquals(View.GONE, act.findViewById(R.id.wifi_devices_share).getVisibility());
        wifiState(WifiManager.WIFI_STATE_ENABLING);
        // Three state broadcasts yield two switch events, off then on.
        assertEquals(Arrays.asList(false, true), switches);
    }

    @Test
    public void signalStrengthSetsHomeBars() throws Exception {
        View signal = main().findViewById(R.id.signalView);
        CellSignalStrength gsm = CellSignalStrengthGsmBuilder.newBuilder().setRssi(-89).build();
        shadowOf(app.getSystemService(TelephonyManager.class)).setSignalStrength(
                SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(gsm)).build());
        // A GSM RSSI of -89 must bring the view's private state to 3; the update arrives
        // asynchronously, so it is polled.
        for (long end = System.currentTimeMillis() + 8000; !field(signal, "state").equals(3); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
            idle();
        }
    }

    @Test
    public void wifiTabShowsSpeedEverySecondUntilPaused() {
        ShadowTrafficStats.setTotalTxBytes(1000);
        ShadowTrafficStats.setTotalRxBytes(1000);
        main().getViewpager().setCurrentItem(1, false);
        // From a baseline of 1000 bytes each, 2048 more sent and 4096 more received in one second
        // show as 2.0 and 4.0 KB/s.
        ShadowTrafficStats.setTotalTxBytes(1000 + 2048);
        ShadowTrafficStats.setTotalRxBytes(1000 + 4096);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("2.0 KB/s", text(R.id.network_upload_speed_num));
        assertEquals("4.0 KB/s", text(R.id.network_speed_num));
        controllers.get(0).pause();
        ShadowTrafficStats.setTotalRxBytes(1 << 20);
        // While paused, the jump to 1 MiB received is not shown, so the one-second updates have
        // stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("4.0 KB/s", text(R.id.network_speed_num));
    }

    @Test
    public void wifiConnectionCountsArpDevicesOnHome() throws Exception {
        File arp = File.createTempFile("arp", null);
        arp.deleteOnExit();
        Files.write(arp.toPath(), ("IP address HW type Flags HW address Mask Device\n"
                + "192.168.1.2 0x1 0x2 aa:bb:cc:00:00:01 * wlan0\n192.168.1.3 0x1 0x2 aa:bb:cc:00:00:02 * wlan0\n"
                + "192.168.1.4 0x1 0x0 00:00:00:00:00:00 * wlan0\n").getBytes());
        // Reads the static NetworkMonitor instance, which must already exist before any activity
        // is started here.
        Object util = field(field(NetworkMonitor.class, "instance"), "networkUtil");
        Field table = util.getClass().getDeclaredField("arpTable");
        table.setAccessible(true);
        table.set(util, arp);
        wifi("Home");
        main();
        connectivity();
        assertEquals("2", text(R.id.tv_wifi_device));
        assertEquals("2 devices are sharing your bandwidth", text(R.id.tv_wifi_device2));
    }

    @Test
    public void mobileBytesAddUpToTodayWeekAndMonth() {
        Calendar old = Calendar.getInstance();
        old.add(Calendar.DAY_OF_MONTH, -40);
        new TrafficDbHelper(app, "traffic.db", null).getWritableDatabase().execSQL(
                "INSERT INTO mobile_traffic (day, bytes) VALUES (?, ?)", new Object[]{TrafficSaveManager.dayOf(old), 1 << 20});
        ShadowTrafficStats.setMobileRxBytes(1024);
        ShadowTrafficStats.setMobileTxBytes(1024);
        connectivity();
        // The mobile counters total 2048 bytes at the connectivity broadcast and 3072 when the
        // report event is posted. All three periods show 3.0 KB, and the old row counts in none of
        // them.
        ShadowTrafficStats.setMobileRxBytes(2048);
        EventBus.getDefault().post(new EventTrafficReports(false));
        start(DataUsageReportActivity.class, null);
        assertEquals("Today: 3.0 KB", text(R.id.usage_today));
        assertEquals("This week: 3.0 KB", text(R.id.usage_week));
        assertEquals("This month: 3.0 KB", text(R.id.usage_month));
    }

    @Test
    public void screenOffWithProtectionBlocksRunningAppsAndShowsPanel() throws Exception {
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.game";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.uid = 10001;
        shadowOf(app.getPackageManager()).installPackage(pi);
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo("com.example.game", 1, new String[]{"com.example.game"})));
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        // With protection off, screen off starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        NetworkProtectUtil.setNetworkProtectStatus(app, true);
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenLockProtectActivity.class.getName(), lock.getComponent().getClassName());
        // The lock screen is started from outside an activity, hence FLAG_ACTIVITY_NEW_TASK.
        assertTrue((lock.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        start(ScreenLockProtectActivity.class, lock);
        // The one installed, running app counts as one blocked background use.
        await(R.id.tv_protect_on_appstoped_hint, "Blocked 1 background network uses");
    }
}
