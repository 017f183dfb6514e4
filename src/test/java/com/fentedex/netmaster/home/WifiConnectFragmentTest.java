/*
 * Drives WifiConnectFragment inside a real MainActivity under Robolectric. Each test seeds the
 * WifiManager shadow with saved configurations, scan results and connection info, opens the
 * activity on its second page, and then feeds it Wi-Fi broadcasts and EventBus events. Assertions
 * read the visible UI back as compact strings, header() as "name|state" and list() as comma-joined
 * rows, so a single equality checks grouping, order and status together. The rows are built on a
 * worker thread, so list() polls for them. Sticky events are cleared before each test and the
 * activity is destroyed after it, because the default EventBus outlives any one test.
 */
package com.fentedex.netmaster.home;

import android.app.Dialog;
import android.content.*;
import android.net.*;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.*;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.*;
import android.widget.*;

import com.fentedex.netmaster.activity.MainActivity;
import com.fentedex.netmaster.dao.*;
import com.fentedex.netmaster.domain.WifiConfigInfo;
import com.fentedex.netmaster.eventbus.message.*;
import com.fentedex.netmaster.manager.NetworkTypeUtil;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.util.*;

import de.greenrobot.event.EventBus;
import networkboost.booster.security.R;

import static android.net.NetworkInfo.DetailedState.*;
import static android.net.wifi.WifiManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiConnectFragmentTest {
    /**
     * Capability strings for scans(). The expected lists show WPA rows, and also the WEP row,
     * under the Password group, and OPEN rows under Open.
     */
    private static final String WPA = "[WPA2-PSK]", OPEN = "[ESS]";
    private final Context app = RuntimeEnvironment.getApplication();
    private final WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    /**
     * Shadow of wm, so the setters used on it change what wm returns.
     */
    private final ShadowWifiManager wifi = shadowOf(wm);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WifiConnectFragment f;

    @Before
    public void clearStickyEvents() {
        EventBus.getDefault().removeAllStickyEvents();
    }

    @After
    public void tearDown() {
        // Relies on start() having run, because f and controller are only assigned there.
        f.checking = false;
        controller.pause().stop().destroy();
    }

    /** (SSID, capabilities, level) triples. */
    private void scans(Object... v) {
        List<ScanResult> list = new ArrayList<>();
        // Each triple becomes one ScanResult whose BSSID is "aa:" plus the SSID. This is the same
        // form connectedTo() gives, so a scan row and the current connection match on BSSID as
        // well. For example, scans("Park", OPEN, -60) yields one result with SSID Park, BSSID
        // aa:Park and level -60. A later call replaces the list rather than adding to it, which
        // test 203 depends on.
        for (int i = 0; i < v.length; i += 3) {
            ScanResult r = new ScanResult();
            r.SSID = (String) v[i];
            r.BSSID = "aa:" + r.SSID;
            r.capabilities = (String) v[i + 1];
            r.level = (Integer) v[i + 2];
            list.add(r);
        }
        wifi.setScanResults(list);
    }

    /** Saves the networks (ids from 0), scans the triples, starts MainActivity on the Wi-Fi tab. */
    private void start(String saved, Object... scans) throws Exception {
        // Each comma-separated name becomes a WPA_PSK configuration with a quoted SSID, added in
        // order, so "Home,Work" gives Home id 0 and Work id 1.
        for (String ssid : saved.split(",")) {
            WifiConfiguration c = new WifiConfiguration();
            c.SSID = "\"" + ssid + "\"";
            c.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wm.addNetwork(c);
        }
        // Scan results must be in place before setup(), so the first list build already sees them.
        scans(scans);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Page 1 is the Wi-Fi tab; passing false skips the scroll animation.
        activity.getViewpager().setCurrentItem(1, false);
        f = (WifiConnectFragment) activity.getFragmentManager().findFragmentByTag("page1");
        // The probe hosts are not visible from this package, so reflection swaps in fixed test
        // values before the first idle() lets the fragment use them.
        for (String[] kv : new String[][]{{"dnsHost", "x.invalid"}, {"httpsHost", "127.0.0.1:1"}}) {
            Field field = NetworkTypeUtil.class.getDeclaredField(kv[0]);
            field.setAccessible(true);
            field.set(f.networkUtil, kv[1]);
        }
        idle();
    }

    private void connectedTo(String ssid, boolean completed) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("aa:" + ssid);
        // Tests pair ASSOCIATING with a CONNECTING broadcast and COMPLETED with a CONNECTED one.
        shadowOf(info).setSupplicantState(completed ? SupplicantState.COMPLETED : SupplicantState.ASSOCIATING);
        wifi.setConnectionInfo(info);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    private void net(DetailedState state) {
        // The NetworkInfo is always Wi-Fi and available; its connected flag is true only for
        // CONNECTED.
        send(new Intent(NETWORK_STATE_CHANGED_ACTION).putExtra(EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, state == CONNECTED)));
    }

    private static void post(Object event) {
        EventBus.getDefault().post(event);
    }

    private static String text(View v, int id) {
        TextView t = (TextView) v.findViewById(id);
        // A missing or hidden view reads as "", so "Connection failed|" means the state view is
        // not shown.
        return t == null || t.getVisibility() != View.VISIBLE ? "" : t.getText().toString();
    }

    private String header() {
        return text(f.getView(), R.id.connect_name) + "|" + text(f.getView(), R.id.connect_state);
    }

    /** Asserts the rows once the worker thread has built them (or after 5 s). */
    private void list(String expected) throws InterruptedException {
        String s = null;
        // s starts null, so the loop always runs at least once. It rebuilds the snapshot every 20
        // ms until it matches or 5 s pass, and a timeout asserts the last snapshot, which makes
        // the failure show the actual rows.
        for (long end = System.currentTimeMillis() + 5000; !expected.equals(s) && System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            s = "";
            for (int i = 0; i < f.listView.getAdapter().getCount(); i++) {
                View v = f.listView.getAdapter().getView(i, null, f.listView), lock = v.findViewById(R.id.wifi_item_lock);
                // A row is encoded as: the first word of its group label, the SSID, then "*:" or
                // ":" (lock shown or not) with the first status word, and "[off]" plus usage text
                // for the Wi-Fi-off row. So "Saved,Home*:Connected" is the Saved label row
                // followed by a locked Home row with status Connected.
                s += (i == 0 ? "" : ",") + text(v, R.id.wifi_label_text).split(" ")[0] + text(v, R.id.wifi_item_name)
                        + (lock == null ? "" : (lock.getVisibility() == View.VISIBLE ? "*:" : ":") + text(v, R.id.wifi_item_status).split(" ")[0])
                        + (v.findViewById(R.id.wifi_off_open) == null ? "" : "[off]" + text(v, R.id.wifi_off_usage));
            }
        }
        assertEquals(expected, s);
    }

    private void tap(String ssid) {
        for (int i = 0; i < f.wifiItems.size(); i++) {
            if (ssid.equals(f.wifiItems.get(i).getSsid())) {
                // Every row with a matching SSID is clicked, with a null view, at its adapter
                // position.
                f.listView.performItemClick(null, i, i);
            }
        }
        idle();
    }

    private String record(String ssid) {
        String s = "";
        // Concatenates bssid, password, last connect state, connect times and safe-test result for
        // each stored record of the SSID; "" means no record.
        for (WifiConfigInfo i : DaoManager.queryWifiConfigurationBean(app, new WifiConfigurationQuery().add(WifiConfigurationBeanDao.Properties.Ssid.eq(ssid)))) {
            s += i.getBssid() + "," + i.getPassWord() + "," + i.getLastConnectState() + "," + i.getConnectTimes() + "," + i.getSafeTestResult();
        }
        return s;
    }

    private void connect(String ssid, String password) {
        tap(ssid);
        // Assumes the tap opened the password dialog as the newest dialog, which happens only for
        // networks not yet saved.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.wifi_password_input)).setText(password);
        d.findViewById(R.id.wifi_password_connect).performClick();
    }

    private String shown(Dialog d) {
        String s = "";
        ViewGroup buttons = (ViewGroup) d.findViewById(R.id.wifi_todo_title).getParent();
        // Child 0 is the title, so the buttons start at index 1. substring(10) drops the
        // 10-character "wifi_todo_" prefix, turning wifi_todo_safe_check into safe_check.
        for (int i = 1; i < buttons.getChildCount(); i++) {
            View v = buttons.getChildAt(i);
            s += v.getVisibility() == View.VISIBLE ? app.getResources().getResourceEntryName(v.getId()).substring(10) + " " : "";
        }
        return s.trim();
    }

    private String started() {
        Intent i = shadowOf(activity).getNextStartedActivity();
        // Short class name plus the "check" extra, or -1 when it is absent. "CheckAllActivity2"
        // means check=2; "DevicesActivity-1" means no extra was sent.
        return i == null ? "" : i.getComponent().getShortClassName().replaceAll(".*\\.", "") + i.getIntExtra("check", -1);
    }

    private String op(int id) {
        tap("Home");
        // Tapping the connected Home row opens the operation dialog that the button is clicked in.
        f.getOperationListDialog().findViewById(id).performClick();
        idle();
        return started();
    }

    @Test
    public void listGroupsScanResultsAndPullRescans() throws Exception {
        connectedTo("Home", true);
        // Input includes a WEP network, two Next results (-80 and -40) and one result with an
        // empty SSID.
        start("Home,Work", "Cafe", OPEN, -60, "Home", WPA, -70, "Work", WPA, -45, "Next", WPA, -80, "Near", "[WEP]", -50, "Next", WPA, -40, "", OPEN, -30);
        // The duplicate Next appears once, the empty SSID is dropped, and the WEP network sits in
        // the Password group.
        list("Saved,Home*:Connected,Work*:Saved,Open,Cafe:Tap,Password,Next*:Tap,Near*:Tap");
        scans("Park", OPEN, -60);
        for (boolean able : new boolean[]{false, true}) {
            f.swipeRefreshLayout.setRefreshAble(able);
            // A pull from y=10 to y=600 and release; refresh starts only when setRefreshAble(true)
            // was set.
            for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}}) {
                f.swipeRefreshLayout.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 100, e[1], 0));
            }
            assertEquals(able, f.swipeRefreshLayout.isRefreshing());
        }
        // After the refresh only the replacement scan is listed, and refreshing ends once the rows
        // are rebuilt.
        list("Open,Park:Tap");
        assertFalse(f.swipeRefreshLayout.isRefreshing());
    }

    @Test
    public void wifiBroadcastsDriveHeaderAndList() throws Exception {
        start("Home", "Cafe", OPEN, -60);
        for (int state : new int[]{WIFI_STATE_DISABLING, WIFI_STATE_ENABLED}) {
            wifi.setWifiState(state);
            send(new Intent(WIFI_STATE_CHANGED_ACTION).putExtra(EXTRA_WIFI_STATE, state));
            // Disabling leaves only the Wi-Fi-off row; enabling brings back the scan rows.
            list(state == WIFI_STATE_ENABLED ? "Open,Cafe:Tap" : "[off]");
        }
        connectedTo("Cafe", false);
        net(CONNECTING);
        assertEquals("Cafe|Connecting…", header());
        list("Open,Cafe:Connecting…");
        connectedTo("Cafe", true);
        net(CONNECTED);
        assertEquals("Cafe|Connected", header());
        list("Open,Cafe:Connected");
        net(DISCONNECTED);
        // DISCONNECTED returns the row to its idle status.
        list("Open,Cafe:Tap");
    }

    @Test
    public void tapConnectsSavedNetworkOrAsksForPassword() throws Exception {
        start("Home", "Home", WPA, -50, "Next", WPA, -60);
        list("Saved,Home*:Saved,Password,Next*:Tap");
        tap("Home");
        // A saved network is enabled straight away by id 0, without a password dialog.
        assertEquals(0, (int) wifi.getLastEnabledNetwork().first);
        connect("Next", "secret123");
        WifiConfiguration added = wifi.getWifiConfiguration(wifi.getLastEnabledNetwork().first);
        assertEquals("\"Next\" \"secret123\"", added.SSID + " " + added.preSharedKey);
        connectedTo("Next", false);
        net(CONNECTING);
        assertEquals("Next|Connecting…", header());
        // An authentication error during the connection attempt triggers the wrong-password toast
        // and the failure header.
        send(new Intent(SUPPLICANT_STATE_CHANGED_ACTION).putExtra(EXTRA_SUPPLICANT_ERROR, ERROR_AUTHENTICATING));
        assertEquals("Next wrong password", ShadowToast.getTextOfLatestToast());
        assertEquals("Connection failed|", header());
        // The configuration count is back to one after the failure.
        assertEquals(1, wm.getConfiguredNetworks().size());
    }

    @Test
    public void connectingKeepsRecordsThatRegroupTheList() throws Exception {
        start("Home", "Next", WPA, -60);
        list("Password,Next*:Tap");
        connect("Next", "secret123");
        // The record is written as soon as connect is pressed (state 1, times 1). CONNECTED then
        // moves it to 2,2, and Next regroups under Saved.
        assertEquals("aa:Next,secret123,1,1,0", record("Next"));
        connectedTo("Next", true);
        net(CONNECTED);
        assertEquals("aa:Next,secret123,2,2,0", record("Next"));
        list("Saved,Next*:Connected");
    }

    @Test
    public void switchingFromASavedNetworkToAPasswordOneConnects() throws Exception {
        connectedTo("Home", true);
        start("Home", "Home", WPA, -50, "Next", WPA, -60);
        list("Saved,Home*:Connected,Password,Next*:Tap");
        connect("Next", "secret123");
        // The connection info still shows Home after the request, so Home's row reads Connecting…
        // while the switch is pending.
        connectedTo("Home", true);
        // A scan-results broadcast makes the list rebuild.
        send(new Intent(SCAN_RESULTS_AVAILABLE_ACTION));
        list("Saved,Home*:Connecting…,Password,Next*:Tap");
        connectedTo("Next", false);
        net(CONNECTING);
        connectedTo("Next", true);
        net(CONNECTED);
        assertEquals("Next|Connected", header());
        assertEquals("aa:Next,secret123,2,2,0", record("Next"));
    }

    @Test
    public void safeCheckAfterConnectingStoresItsResult() throws Exception {
        start("Home", "Home", WPA, -50);
        connectedTo("Home", false);
        net(CONNECTING);
        list("Saved,Home*:Connecting…");
        connectedTo("Home", true);
        net(CONNECTED);
        // The safe check runs after CONNECTED off the main thread, so the header is polled for up
        // to 30 s.
        for (long end = System.currentTimeMillis() + 30000; !header().equals("Home|Safe") && System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle();
        }
        assertEquals("Home|Safe", header());
        // Password is null because a saved network connected without a password entry; the last
        // field holds the stored safe-test result.
        assertEquals("aa:Home,null,2,1,5", record("Home"));
    }

    @Test
    public void operationDialogActsOnTheConnectedNetwork() throws Exception {
        connectedTo("Home", true);
        start("Home", "Home", WPA, -50);
        // Marks id 0 enabled, so the disconnect step can be checked through isNetworkEnabled(0).
        wm.enableNetwork(0, true);
        list("Saved,Home*:Connected");
        tap("Home");
        assertEquals("safe_check speed_test rubnet_check single_improve disconnect remove_password modify_password", shown(f.getOperationListDialog()));
        assertEquals("CheckAllActivity2", op(R.id.wifi_todo_safe_check));
        assertEquals("DevicesActivity-1", op(R.id.wifi_todo_rubnet_check));
        op(R.id.wifi_todo_modify_password);
        assertEquals("Change the password in the system Wi-Fi settings", ShadowToast.getTextOfLatestToast());
        op(R.id.wifi_todo_disconnect);
        assertFalse(wifi.isNetworkEnabled(0));
        op(R.id.wifi_todo_remove_password);
        assertEquals(0, wm.getConfiguredNetworks().size());
        // Removing the password deletes the configuration; Home stays connected but moves to the
        // Password group.
        list("Password,Home*:Connected");
    }

    @Test
    public void headerFollowsConnectionTypeSpeedsAndSwitch() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, true));
        start("Home");
        assertEquals("4G Mobile network|", header());
        // The type codes are used as the fragment reads them, and the expected headers show which
        // case each one picks.
        post(new EventConnectionTypeChanged(0x10000002, ""));
        assertEquals("Airplane mode is on|", header());
        connectedTo("Home", true);
        post(new EventConnectionTypeChanged(0x1000, "Home"));
        assertEquals("Home|", header());
        assertTrue(f.getView().findViewById(R.id.start_check2).performClick());
        assertEquals("SpeedBoostActivity-1", started());
        post(new EventRefreshSpeed(2048, 0));
        // The first EventRefreshSpeed value, 2048, shows as the upload rate "2.0 KB/s"; 0 shows as
        // the download rate "0 B/s".
        assertEquals("2.0 KB/s 0 B/s", text(f.getView(), R.id.network_upload_speed_num) + " " + text(f.getView(), R.id.network_speed_num));
        post(new EventWifiSwitch(true));
        assertEquals("Turning on Wi-Fi…|", header());
    }

    @Test
    public void wifiOffListShowsUsageAndTurnsWifiOn() throws Exception {
        wifi.setWifiState(WIFI_STATE_DISABLED);
        // Sticky, so the receiver registered during start() gets the disabled state at once.
        app.sendStickyBroadcast(new Intent(WIFI_STATE_CHANGED_ACTION).putExtra(EXTRA_WIFI_STATE, WIFI_STATE_DISABLED));
        start("Home", "Cafe", OPEN, -60);
        list("[off]");
        post(new EventTodayWeekMonthFolw(0, 0, 2048, 4096));
        // The third and fourth event values show as used and limit: 2048 and 4096 bytes read "2.0
        // KB of 4.0 KB".
        list("[off]Used this month: 2.0 KB of 4.0 KB");
        f.listView.getAdapter().getView(0, null, f.listView).findViewById(R.id.wifi_off_open).performClick();
        assertEquals(WIFI_STATE_ENABLED, wm.getWifiState());
        list("Open,Cafe:Tap");
        wifi.setWifiState(WIFI_STATE_DISABLED);
        // EventOpenMain turns Wi-Fi back on when it is disabled.
        post(new EventOpenMain());
        assertEquals(WIFI_STATE_ENABLED, wm.getWifiState());
    }
}
