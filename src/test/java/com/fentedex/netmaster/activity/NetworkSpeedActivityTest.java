/*
 * Drives NetworkSpeedActivity under Robolectric on prepared data: per-uid byte counters in a
 * temporary folder that FileSizeUtils is pointed at, and TCP socket tables fed to a freshly reset
 * TcpConnectionManager singleton. Tests install packages and running processes, start the screen,
 * then poll its ListView until the background sampling shows the expected rows. Every activity is
 * built through start(), which records its controller, so tearDown can destroy it and wait for its
 * speed thread. EventBus is shared across the process, so sticky events are cleared before each
 * test. The class registers itself only in the protection test, to collect protect-state events.
 */
package com.fentedex.netmaster.activity;

import android.app.*;
import android.app.usage.*;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.*;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.view.*;
import android.widget.*;

import com.fentedex.netmaster.database.*;
import com.fentedex.netmaster.eventbus.message.*;
import com.fentedex.netmaster.manager.TcpConnectionManager;
import com.fentedex.netmaster.utils.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.function.Predicate;

import de.greenrobot.event.EventBus;
import networkboost.booster.security.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 1000dp-tall screen matters because waitRows reads only the ListView's laid-out children, so
 * the height bounds how many rows a test can see.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class NetworkSpeedActivityTest {
    /**
     * Tests append the app number to this prefix, so app 3 is com.example.app3.
     */
    private static final String P = "com.example.app";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    /**
     * setUp redirects FileSizeUtils.uidStatDir to this folder; each uid gets a subfolder holding
     * tcp_rcv and tcp_snd counters.
     */
    private File uidStat;
    /**
     * install() only collects the processes here and start() hands them to the ActivityManager
     * shadow, so every install must come before start().
     */
    private final List<ActivityManager.RunningAppProcessInfo> procs = new ArrayList<>();
    /**
     * Holds every activity a test built, in order; tearDown walks this list so no activity's
     * sampling thread outlives its test.
     */
    private final List<ActivityController<NetworkSpeedActivity>> controllers = new ArrayList<>();
    /**
     * Holds the most recently started activity, which all the view helpers read from.
     */
    private NetworkSpeedActivity act;
    /**
     * Holds the enable flags of EventNetworkProtectingChanged events in arrival order, filled by
     * onEvent while the test is registered.
     */
    private final List<Boolean> protectEvents = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Without this, a sticky event left by an earlier test would reach the next activity when
        // it registers.
        EventBus.getDefault().removeAllStickyEvents();
        app.getSharedPreferences("com.powerwifi_pref", 0).edit().putBoolean("support", false).commit();
        uidStat = tmp.newFolder();
        // Reflection swaps the static directory for this test's folder, with a trailing separator,
        // before any activity reads counters.
        field(FileSizeUtils.class, "uidStatDir").set(null, uidStat.getPath() + "/");
        // Clearing the singleton makes getInstance below build a new manager bound to this test's
        // application rather than reuse one from a previous test.
        field(TcpConnectionManager.class, "instance").set(null, null);
        File tcp = tmp.newFile(), tcp6 = tmp.newFile();
        // Rows follow the /proc/net/tcp column layout with the uid last. Three sockets belong to
        // uid 10001 across both files and one to uid 10003, while the "bad" line and the "x" uid
        // give the reader rows it cannot use.
        write(tcp, "sl local rem st tx tr rt uid\n0: 1 0 01 0 0 0 10001\n1: 2 0 0A 0 0 0 10001\n2: 3 0 06 0 0 0 10003\nbad\n");
        write(tcp6, "sl local rem st tx tr rt uid\n0: 1 0 01 0 0 0 10001\n1: 2 0 01 0 0 0 x\n");
        // The third source does not exist, so reading has to carry on past an absent file.
        field(TcpConnectionManager.class, "sources").set(TcpConnectionManager.getInstance(app), new File[]{tcp, tcp6, new File("/no")});
    }

    @After
    public void tearDown() throws Exception {
        // Ends the registration made by the protection test, so this instance stops receiving
        // events once the test is over.
        EventBus.getDefault().unregister(this);
        for (ActivityController<NetworkSpeedActivity> c : controllers) {
            // Each activity is destroyed before its speedThread is joined, with a 5 s cap, so a
            // background sampler does not run into the next test, which resets the same static
            // state.
            c.pause().stop().destroy();
            speedThread(c.get()).join(5000);
        }
    }

    /**
     * EventBus 2 finds this handler by its onEvent name and parameter type once a test calls
     * register(this).
     */
    public void onEvent(EventNetworkProtectingChanged e) {
        protectEvents.add(e.enable);
    }

    /**
     * Finds a declared field, private ones included, and opens it for reflective get and set;
     * static fields take a null target.
     */
    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Reads the activity's private speedThread so tearDown can join it.
     */
    private static Thread speedThread(Activity a) throws Exception {
        return (Thread) field(NetworkSpeedActivity.class, "speedThread").get(a);
    }

    /**
     * Uses the platform default charset and replaces any earlier content of the file.
     */
    private static void write(File f, String s) throws Exception {
        Files.write(f.toPath(), s.getBytes());
    }

    /** App n has uid 10000 + n and runs as process proc unless null. */
    private void install(int n, String pkg, String proc) throws Exception {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = "1." + n;
        // This is ten thousand days of 86,400,000 ms each after the epoch; the detail dialog's
        // date text is expected to contain the year it falls in.
        pi.firstInstallTime = 86400000L * 10000;
        pi.applicationInfo = new ApplicationInfo();
        // uid 10000 + n ties the package to its counter folder and to the uid column of the TCP
        // tables; for example, n = 1 gives 10001.
        pi.applicationInfo.uid = 10000 + n;
        pi.applicationInfo.nonLocalizedLabel = "App " + n;
        shadowOf(app.getPackageManager()).installPackage(pi);
        // The drawable makes each row's icon view non-null, which is the last field of a waitRows
        // row.
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable());
        if (proc != null) {
            // The process name and package array link this process to the package; the pid is
            // simply n.
            procs.add(new ActivityManager.RunningAppProcessInfo(proc, n, new String[]{pkg}));
        }
        // Sets baseline counters of 1000 bytes each way, so an app whose counters never change
        // shows 0 B/s in the rows asserted below.
        counters(n, 1000, 1000);
    }

    private void counters(int n, long rx, long tx) throws Exception {
        // Counter values are cumulative totals, so a test makes traffic appear between two samples
        // by rewriting them with a larger number.
        File dir = new File(uidStat, "" + (10000 + n));
        dir.mkdirs();
        write(new File(dir, "tcp_rcv"), rx + "");
        write(new File(dir, "tcp_snd"), tx + "");
    }

    private void start(Intent intent) {
        // Processes are pushed to the shadow just before the build, so every install made earlier
        // in the test is visible to the activity.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(procs);
        // setup() runs create, start, resume and visible, so the activity is on screen when this
        // returns.
        controllers.add(Robolectric.buildActivity(NetworkSpeedActivity.class, intent).setup());
        act = controllers.get(controllers.size() - 1).get();
    }

    /** Rows as name|connections|ignored|down|up|icon, once they match p. */
    private List<String> waitRows(Predicate<List<String>> p) throws Exception {
        List<String> rows = new ArrayList<>();
        // Polls every 10 ms for up to 10 s; idling the main looper on each pass runs whatever
        // updates the background sampler has posted.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            ListView list = act.findViewById(R.id.listview);
            // The list is rebuilt on every pass, so the latest snapshot is what gets returned or
            // reported, not an accumulation.
            rows.clear();
            for (int i = 0; i < list.getChildCount(); i++) {
                View r = list.getChildAt(i);
                // Only children that have a name view count as app rows, which skips any other
                // child the list holds.
                if (r.findViewById(R.id.speed_row_name) != null) {
                    rows.add(text(r, R.id.speed_row_name) + "|" + text(r, R.id.speed_row_connections) + "|"
                            + r.findViewById(R.id.speed_row_ignored).isShown() + "|" + text(r, R.id.speed_row_down) + "|"
                            + text(r, R.id.speed_row_up) + "|" + (((ImageView) r.findViewById(R.id.speed_row_icon)).getDrawable() != null));
                }
            }
            // An empty list never ends the wait, even when the predicate accepts everything.
            if (!rows.isEmpty() && p.test(rows)) {
                return rows;
            }
        }
        // The message carries the last snapshot, so a timeout shows what the screen did display.
        throw new AssertionError("rows " + rows);
    }

    private String text(int id) {
        // Searches the whole decor view, so it finds ids outside the list as well, such as the
        // header speed numbers and the protection controls.
        return text(act.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        // performClick returns true only when a click listener handled the click, so this also
        // asserts that the view is wired; idleFor(0) then runs the tasks that are already due.
        assertTrue(act.findViewById(id).performClick());
        idleFor(0);
    }

    private String started() {
        // Each call consumes the next recorded start, so repeated calls see later starts and
        // finally null.
        Intent i = shadowOf(act).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    private void idleFor(long ms) {
        // Advances the main looper's clock by ms and runs every task that becomes due, which
        // drives the activity's delayed steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void ops(int mode) {
        // Sets the usage-stats app-op for this app's own uid and package; the protection flow
        // behaves differently for MODE_IGNORED and MODE_ALLOWED.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void listsRunningAppsFastestFirstWithConnectionsAndTotals() throws Exception {
        // Apps 1 to 4 each run in a process named after their package.
        for (int n = 1; n <= 4; n++) {
            install(n, P + n, P + n);
        }
        // App 5 runs only in a ":remote" process, but a running service is registered for its
        // package next, and it appears in the final rows.
        install(5, P + 5, P + "5:remote");
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName(P + 5, "S");
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(service));
        // App 6 has only a ":push" process and no service, app 7 has no process, app 8 is
        // com.android.systemui, and "gone" is a process whose package is not installed; none of
        // them appears in the rows checked below.
        install(6, P + 6, P + "6:push");
        install(7, P + 7, null);
        install(8, "com.android.systemui", "com.android.systemui");
        procs.add(new ActivityManager.RunningAppProcessInfo("gone", 9, new String[]{"gone"}));
        start(null);
        // Four rows show once the first sample arrives, and the getting_speed placeholder is
        // already hidden by then.
        assertEquals(4, waitRows(r -> true).size());
        assertFalse(act.findViewById(R.id.getting_speed).isShown());

        // 8 << 20 is 8 MiB of total received bytes on the device; the wait below holds until the
        // top row's text shows an MB rate.
        ShadowTrafficStats.setTotalRxBytes(8 << 20);
        List<String> rows = waitRows(r -> r.get(0).contains("MB"));
        // The digits before " MB" are masked because the exact rate depends on sample timing. App
        // 1 shows 3 connections, matching its three uid 10001 socket rows, and an MB/s download
        // while its upload stays at 0 B/s.
        assertEquals("App 1|3 connections|false|↓ # MB/s|↑ 0 B/s|true", rows.get(0).replaceAll("[\\d.]+ MB", "# MB"));
        // substring(2) drops the arrow and the space, so the header's download number must equal
        // the top row's rate.
        assertEquals(rows.get(0).split("\\|")[3].substring(2), text(R.id.network_speed_num));
        // Both counter files are written while holding the activity's monitor, so code that locks
        // the same object cannot read them between the two writes.
        synchronized (act) {
            // App 5 gains 5 MiB received and app 3 gains 3 MiB sent, on top of their 1000-byte
            // baselines.
            counters(5, 1000 + (5 << 20), 1000);
            counters(3, 1000, 1000 + (3 << 20));
        }
        // Sorting moves App 5 to the top with its download, puts App 3 with its upload second, and
        // leaves the idle apps after them.
        rows = waitRows(r -> r.get(0).startsWith("App 5"));
        assertEquals("App 5|1 connection|false|↓ # MB/s|↑ 0 B/s|true, App 3|1 connection|false|↓ 0 B/s|↑ # MB/s|true, "
                + "App 1|3 connections|false|↓ 0 B/s|↑ 0 B/s|true, App 2|1 connection|false|↓ 0 B/s|↑ 0 B/s|true",
                String.join(", ", rows).replaceAll("[\\d.]+ MB", "# MB"));
        // The header shows the top download rate, from App 5 in row 0, and the top upload rate,
        // from App 3 in row 1.
        assertEquals(rows.get(0).split("\\|")[3].substring(2), text(R.id.network_speed_num));
        assertEquals(rows.get(1).split("\\|")[4].substring(2), text(R.id.network_upload_speed_num));
    }

    @Test
    public void networkLabelFollowsStickyAndPostedConnectionEvents() {
        // This sticky event is posted before the activity exists, so the activity receives it when
        // it registers during start and its name becomes part of the label.
        EventBus.getDefault().postSticky(new EventConnectionTypeChanged(8196, "Carrier"));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Home");
        // The Wi-Fi info supplies the SSID that is shown when a later event carries a null name.
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        start(null);
        assertEquals("Carrier 4G", text(R.id.network_name));
        // The label changes with no looper idle in between, so each plain post is handled during
        // post() itself.
        EventBus.getDefault().post(new EventConnectionTypeChanged(4096, null));
        assertEquals("Home", text(R.id.network_name));
        // An empty name does not produce an empty label; the expected text comes from the event's
        // type alone.
        EventBus.getDefault().post(new EventConnectionTypeChanged(8194, ""));
        assertEquals("3G Mobile network", text(R.id.network_name));
        EventBus.getDefault().post(new EventConnectionTypeChanged(268435458, null));
        assertEquals("No network", text(R.id.network_name));
    }

    @Test
    public void rowDetailsButtonAndIgnoreListScreenChangeTheIgnoredMark() throws Exception {
        install(1, P + 1, P + 1);
        // 1 MiB of code plus 0.5 MiB of data gives the dialog's "Size: 1.5 MB".
        StorageStats stats = new StorageStats();
        stats.codeBytes = 1 << 20;
        stats.dataBytes = 1 << 19;
        shadowOf(app.getSystemService(StorageStatsManager.class)).addStorageStats(StorageManager.UUID_DEFAULT, P + 1, Process.myUserHandle(), stats);
        start(null);
        waitRows(r -> true);
        ListView list = act.findViewById(R.id.listview);
        // Clicking row 0 opens the detail dialog for App 1.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View d = dialog.getWindow().getDecorView();
        assertEquals("App 1|Version: 1.1|Size: 1.5 MB|Download: 0 B/s|3 connections|Ignore", text(d, R.id.speed_detail_name) + "|"
                + text(d, R.id.speed_detail_version) + "|" + text(d, R.id.speed_detail_size) + "|" + text(d, R.id.speed_detail_down) + "|"
                + text(d, R.id.speed_detail_connections) + "|" + text(d, R.id.speed_detail_button));
        assertTrue(text(d, R.id.speed_detail_date).contains("1997"));
        // Ignore stores the package in IgnoreAppDao, and the row's ignored mark then becomes
        // visible.
        d.findViewById(R.id.speed_detail_button).performClick();
        assertEquals(P + 1, new IgnoreAppDao().findAllItems().get(0).getPackageinfo().getPackagsname());
        waitRows(r -> r.get(0).contains("|true|"));

        list.performItemClick(list.getChildAt(0), 0, 0);
        // A second click reuses the same dialog instance, now in the ignored state, so d still
        // refers to its views.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals("Remove from ignore list", text(d, R.id.speed_detail_button));
        d.findViewById(R.id.speed_detail_button).performClick();
        // Removing the app empties the ignore table and clears the row's mark.
        assertTrue(new IgnoreAppDao().findAllItems().isEmpty());
        waitRows(r -> r.get(0).contains("|false|"));

        click(R.id.battery_saver_titleimg_add);
        ShadowActivity.IntentForResult open = shadowOf(act).getNextStartedActivityForResult();
        // The ignore-list screen is opened for a result with request code 100; class name and code
        // are compared as one joined string.
        assertEquals(AppIgnoreListActivity.class.getName() + 100, open.intent.getComponent().getClassName() + open.requestCode);
        IgnoreRecord record = new IgnoreRecord();
        record.setPackageinfo(new PackageRecord());
        record.getPackageinfo().setPackagsname(P + 1);
        // Saving the same package twice leaves a single row, so the DAO does not duplicate a
        // package.
        new IgnoreAppDao().saveItem(record);
        new IgnoreAppDao().saveItem(record);
        assertEquals(1, new IgnoreAppDao().findAllItems().size());
        // Returning RESULT_OK makes the activity reread the ignore table and show the mark again.
        shadowOf(act).receiveResult(open.intent, Activity.RESULT_OK, null);
        waitRows(r -> r.get(0).contains("|true|"));
    }

    @Test
    public void protectionAsksForUsageAccessAndCloseLinkTurnsItOff() throws Exception {
        // Registered so that onEvent records every protect-state change.
        EventBus.getDefault().register(this);
        // Usage access starts out denied.
        ops(AppOpsManager.MODE_IGNORED);
        install(1, P + 1, P + 1);
        start(null);
        waitRows(r -> true);
        // No activity can handle the usage-access settings intent yet, and the tap goes straight
        // to turning protection on, which produces the first true in protectEvents.
        click(R.id.btn_open_protable_layout);
        assertEquals("Turning on protection…", text(R.id.btn_open_protable));
        // One second lets the delayed turn-on step finish before the close link turns protection
        // off again.
        idleFor(1000);
        click(R.id.colose_protect);
        idleFor(500);

        // From here on the usage-access settings intent resolves, so the next tap shows the usage
        // dialog instead.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), new ResolveInfo());
        click(R.id.btn_open_protable_layout);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.speed_usage_button).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(act).getNextStartedActivityForResult();
        // Settings is opened for a result with request code 4436, and a toast tells the user which
        // switch to enable.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS + 4436, settings.intent.getAction() + settings.requestCode);
        assertEquals("Find Network Booster in the list and turn on usage access", ShadowToast.getTextOfLatestToast());
        ops(AppOpsManager.MODE_ALLOWED);
        // The result code is RESULT_CANCELED, yet protection proceeds because the app-op is now
        // allowed, so the activity rechecks access rather than relying on the result code.
        shadowOf(act).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // While protection is turning on, the button is not clickable and the title progress bar
        // shows.
        assertEquals("Turning on protection…|false|true", text(R.id.btn_open_protable) + "|"
                + act.findViewById(R.id.btn_open_protable_layout).isClickable() + "|" + act.findViewById(R.id.title_progressBar).isShown());
        // After the 1 s step the button row is hidden and the state text reads Protecting.
        idleFor(1000);
        assertFalse(act.findViewById(R.id.btn_open_protable_layout).isShown());
        assertEquals("Protecting", text(R.id.state_text));
        assertTrue(NetworkProtectUtil.isNetworkProtectEnabled(app));
        click(R.id.view_clean_history);
        // The clean-history link opens CleanHistoryActivity.
        assertEquals(CleanHistoryActivity.class.getName(), started());

        click(R.id.colose_protect);
        // Turning protection off updates the stored flag at once, before the 500 ms UI step
        // finishes.
        assertEquals("Turning off protection…false", text(R.id.btn_open_protable) + NetworkProtectUtil.isNetworkProtectEnabled(app));
        idleFor(500);
        assertEquals("Turn on protection|true|Not protected", text(R.id.btn_open_protable) + "|"
                + act.findViewById(R.id.btn_open_protable_layout).isClickable() + "|" + text(R.id.state_text));
        // Two on/off cycles give four events, while exactly three broadcasts were sent, all with
        // action_protect_change; a broadcast with any other action would show up as null.
        assertEquals(Arrays.asList(true, false, true, false), protectEvents);
        List<Boolean> sent = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            sent.add(i.getAction().equals("action_protect_change") ? i.getBooleanExtra("protectChange", false) : null);
        }
        assertEquals(Arrays.asList(false, true, false), sent);

        // With access revoked again, a tap reopens the same usage dialog.
        ops(AppOpsManager.MODE_IGNORED);
        click(R.id.btn_open_protable_layout);
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        // Cancelling while access is still denied leaves protection off.
        shadowOf(act).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        idleFor(500);
        assertFalse(NetworkProtectUtil.isNetworkProtectEnabled(app));
        ops(AppOpsManager.MODE_ALLOWED);
        // Once access is allowed, a tap turns protection on without showing the dialog.
        click(R.id.btn_open_protable_layout);
        assertFalse(dialog.isShowing());
        assertTrue(NetworkProtectUtil.isNetworkProtectEnabled(app));
    }

    @Test
    public void backClosesTheScreenAndOpensMainWhenEnteredFromToolBar() {
        // Runs once without and once with the toolbar extra; each start adds a controller, so
        // tearDown handles both activities.
        for (boolean toolbar : new boolean[]{false, true}) {
            start(new Intent(app, NetworkSpeedActivity.class).putExtra("enter_tools_bar", toolbar));
            ((ViewGroup) act.findViewById(R.id.actionbar)).getChildAt(0).performClick();
            // The action bar's first child acts as back: it always finishes the screen, and only
            // an entry from the toolbar also starts MainActivity.
            assertTrue(act.isFinishing());
            assertEquals(toolbar ? MainActivity.class.getName() : null, started());
        }
    }
}
