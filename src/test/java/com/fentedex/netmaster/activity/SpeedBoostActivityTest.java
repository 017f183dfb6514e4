/*
 * Tests SpeedBoostActivity under Robolectric by preparing the data it scans: installed packages,
 * running processes, per-uid received-byte counters in a temporary folder and a single TCP table
 * file. app() adds a package and appends its socket rows to the shared tcp builder, rewriting the
 * whole file, so the table grows across calls within one test. start() builds the screen and waits
 * until the scan has filled the list or finished the activity, and the row helpers then address
 * app rows past the list's leading items. The tests cover list content and order, the ignore list,
 * the normal and strong boosts with their result screen, the permission dialogs and the folding
 * header.
 */
package com.fentedex.netmaster.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.dialog.AccessibilityGuideDialog;
import com.fentedex.netmaster.dialog.MiuiPermissionDialog;
import com.fentedex.netmaster.beans.AppBoostInfo;
import com.fentedex.netmaster.database.*;
import com.fentedex.netmaster.manager.BoostTask;
import com.fentedex.netmaster.manager.TcpConnectionManager;
import com.fentedex.netmaster.utils.BoostPrefs;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.utils.NumberUtils;
import com.fentedex.netmaster.view.BatteryProgressBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import networkboost.booster.security.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpeedBoostActivityTest {
    /**
     * One mebibyte, used both for the counters and for the expected sizes.
     */
    private static final int MB = 1 << 20;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Field initializers run for each new test instance, as they do for tcp below, so every test
     * starts with an empty table.
     */
    private final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * Starts with the header line only; app() appends rows with the socket state in the fourth
     * column and the uid last.
     */
    private final StringBuilder tcp = new StringBuilder("sl local rem st\n");
    private File stats;

    @Before
    public void setUp() throws IOException {
        ctx.getSharedPreferences("com.powerwifi_pref", 0).edit().putBoolean("support", false).commit();
        stats = tmp.newFolder();
        // Points the static stats directory at this test's folder, with a trailing separator.
        ReflectionHelpers.setStaticField(FileSizeUtils.class, "uidStatDir", stats + "/");
        // Replaces the manager singleton's sources with the one file that app() keeps rewriting.
        ReflectionHelpers.setField(TcpConnectionManager.getInstance(ctx), "sources", new File[]{new File(stats, "tcp")});
    }

    /** An installed app with its received bytes and its sockets (established, listening). */
    private void app(String pkg, int uid, int flags, long rx, int est, int listen) throws IOException {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.uid = uid;
        pi.applicationInfo.flags = flags;
        // The label is the package name in upper case, for example COM.B, which the row's name
        // view shows.
        pi.applicationInfo.nonLocalizedLabel = pkg.toUpperCase();
        shadowOf(ctx.getPackageManager()).installPackage(pi);
        // Only the received counter is written under the uid folder.
        new File(stats, "" + uid).mkdir();
        write(new File(stats, uid + "/tcp_rcv"), "" + rx);
        // The first est rows get state 01 and the rest 0A, the established and listen states of
        // the kernel TCP table.
        for (int i = 0; i < est + listen; i++)
            tcp.append("0: 0100007F:1F90 0:0 ").append(i < est ? "01" : "0A").append(" 0:0 0:0 0 ").append(uid).append('\n');
        // The whole accumulated table is rewritten each time, so the rows of earlier apps are
        // kept.
        write(new File(stats, "tcp"), tcp.toString());
    }

    private static void write(File f, String s) throws IOException {
        try (Writer w = new FileWriter(f)) {
            w.write(s);
        }
    }

    private static void idle(int ms) {
        // Advances the main looper's clock by ms and runs the tasks that become due; idle(0) runs
        // only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Starts the screen on these running packages and waits for the scan's message 1. */
    private SpeedBoostActivity start(Intent intent, String... running) throws InterruptedException {
        List<ActivityManager.RunningAppProcessInfo> procs = new ArrayList<>();
        // Every process gets pid 1 and lists only its own package.
        for (String p : running) procs.add(new ActivityManager.RunningAppProcessInfo(p, 1, new String[]{p}));
        shadowOf(ctx.getSystemService(ActivityManager.class)).setProcesses(procs);
        SpeedBoostActivity a = Robolectric.buildActivity(SpeedBoostActivity.class, intent).setup().get();
        // Each pass idles the looper so results posted by the scan are handled. The loop stops
        // when the list has an adapter or the activity has finished after an empty scan, and fails
        // after 5 s.
        for (long end = System.currentTimeMillis() + 5000; list(a).getAdapter() == null && !a.isFinishing(); Thread.sleep(10)) {
            assertTrue("scan timed out", System.currentTimeMillis() < end);
            idle(0);
        }
        return a;
    }

    /** com.a: 3 MB, 1 connection; com.b: 1 MB, 3 connections. */
    private SpeedBoostActivity scanAB(String... running) throws Exception {
        app("com.a", 10001, 0, 3 * MB, 1, 0);
        // The two established sockets plus one listening socket are what the row later shows as 3
        // connections.
        app("com.b", 10002, 0, MB, 2, 1);
        return start(new Intent(), running);
    }

    private static ListView list(SpeedBoostActivity a) {
        return a.findViewById(R.id.power_consumption_list);
    }

    private static View rowView(SpeedBoostActivity a, int i) {
        // Position i + 1 + header count skips the list's header views and one section-title item,
        // so i = 0 is the first app row.
        return list(a).getAdapter().getView(i + 1 + list(a).getHeaderViewsCount(), null, list(a));
    }

    private static AppBoostInfo row(SpeedBoostActivity a, int i) {
        // Uses the same offset as rowView and returns the AppBoostInfo bound to that row.
        return (AppBoostInfo) list(a).getItemAtPosition(i + 1 + list(a).getHeaderViewsCount());
    }

    private static void toggle(SpeedBoostActivity a, int i) {
        // Clicking the checkbox of a row view freshly built from the adapter flips that row's
        // selection and updates the ignore table, as choosingRowsKeepsTheIgnoreList shows.
        rowView(a, i).findViewById(R.id.checkbox).performClick();
    }

    private static List<String> ignored() {
        List<String> pkgs = new ArrayList<>();
        // Lists the packages in the ignore table in the order findAllItems returns them.
        for (IgnoreRecord r : new IgnoreAppDao().findAllItems()) pkgs.add(r.getPackageinfo().getPackagsname());
        return pkgs;
    }

    private static PackageRecord pkg(String name) {
        PackageRecord p = new PackageRecord();
        p.setPackagsname(name);
        return p;
    }

    private static void assertResult(SpeedBoostActivity a, int type, long bytes, int cleaned, int connections) {
        // The next started activity must be SaveResultActivity with the result type and three
        // counts; the -1 defaults make an absent extra fail.
        Intent r = shadowOf(a).getNextStartedActivity();
        assertEquals(SaveResultActivity.class.getName(), r.getComponent().getClassName());
        assertEquals(type, r.getIntExtra("resultType", 0));
        assertEquals(bytes, r.getLongExtra("savedBytes", -1));
        assertEquals(cleaned, r.getIntExtra("cleanedCount", -1));
        assertEquals(connections, r.getIntExtra("connectionCount", -1));
        assertTrue(a.isFinishing());
    }

    private static void assertDetails(SpeedBoostActivity a, String pkg) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // The strong boost opens the system app-details screen for one package at a time, named by
        // a package: URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:" + pkg, i.getDataString());
    }

    private void accessibilityOn() {
        // Turns accessibility on and lists this app's PowerAccessibilityService; without it the
        // strong boost shows a guide dialog instead.
        Settings.Secure.putInt(ctx.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                ctx.getPackageName() + "/com.fentedex.netmaster.service.PowerAccessibilityService");
    }

    @Test
    public void scanListsRunningUserAppsByConnections() throws Exception {
        // A system app, an app in the ignore table, an app on the application's saved list, a
        // process with no installed package and this app's own process all run, yet only com.a and
        // com.b become rows.
        app("com.sys", 10003, ApplicationInfo.FLAG_SYSTEM, MB, 5, 0);
        app("com.ign", 10004, 0, MB, 5, 0);
        app("com.kept", 10005, 0, MB, 5, 0);
        IgnoreRecord r = new IgnoreRecord();
        r.setPackageinfo(pkg("com.ign"));
        new IgnoreAppDao().saveItem(r);
        ((ApplicationEx) ctx).addSavePkgNameList(Arrays.asList("com.kept"));
        SpeedBoostActivity a = scanAB("com.a", "com.sys", "com.ign", "com.kept", "com.gone", ctx.getPackageName(), "com.b");
        // Three adapter items are not app rows, which leaves two rows.
        assertEquals(2, list(a).getCount() - 3);
        // Rows are sorted by connections, so com.b with 3 comes first and com.a with 1 comes
        // second.
        assertEquals("com.a", row(a, 1).packageName);
        // category is static, so it holds whichever mode last filled a list: 3 after this process
        // scan and 4 after the intent-fed list below.
        assertEquals(3, AppBoostInfo.category);
        View header = list(a).getAdapter().getView(1, null, list(a));
        assertEquals(a.getString(R.string.running_apps), ((TextView) header.findViewById(R.id.tv_runningProcessTxt)).getText());
        View v = rowView(a, 0);
        assertEquals("COM.B", ((TextView) v.findViewById(R.id.tv_processname)).getText());
        assertEquals("3", ((TextView) v.findViewById(R.id.connect_count)).getText().toString());
        assertEquals(FileSizeUtils.formatFileSize(a, MB), ((TextView) v.findViewById(R.id.flow_size)).getText());
        // 33 matches com.b's 1 MiB set against com.a's 3 MiB.
        assertEquals(33, ((BatteryProgressBar) v.findViewById(R.id.ranking_battery_progress)).getProgress());
        // Every listed app starts checked for boosting.
        assertTrue(((CheckBox) v.findViewById(R.id.checkbox)).isChecked());
        // The promotion figure is computed from the 4 MiB that the two rows received together.
        assertEquals(NumberUtils.computeSpeedimprove(4 * MB) + "%", ((TextView) a.findViewById(R.id.tv_network_promotion)).getText());
    }

    @Test
    public void nothingFoundFinishesWithResultOne() throws Exception {
        // Only this app runs, so nothing is listed and the screen goes to the result with type 1
        // and all counts zero.
        assertResult(start(new Intent(), ctx.getPackageName()), 1, 0, 0, 0);
    }

    @Test
    public void pushListComesFromTheIntent() throws Exception {
        // com.a has no sockets in the table, so its 7 connections can only come from the intent's
        // map.
        app("com.a", 10001, 0, 3 * MB, 0, 0);
        shadowOf(ctx.getPackageManager()).setApplicationIcon("com.a", new ColorDrawable());
        HashMap<String, Long> data = new HashMap<>();
        data.put("com.a", 7L);
        // No process runs here, so the single row comes from the package-to-count map passed as
        // PushToolsBar_data with type 10.
        SpeedBoostActivity a = start(new Intent().putExtra("PushToolsBar_type", 10).putExtra("PushToolsBar_data", data));
        // This list has two non-app items instead of three.
        assertEquals(1, list(a).getCount() - 2);
        assertEquals(7, row(a, 0).getTcpEstablishedCount());
        assertEquals(4, AppBoostInfo.category);
        // In this mode the promotion text shows the connection total, 7, rather than a percentage.
        assertEquals("7", ((TextView) a.findViewById(R.id.tv_network_promotion)).getText());
    }

    @Test
    public void choosingRowsKeepsTheIgnoreList() throws Exception {
        SpeedBoostActivity a = scanAB("com.a", "com.b");
        // Rows are com.b then com.a; unchecking a row adds its package to the ignore table, and
        // checking it again removes it.
        toggle(a, 0);
        toggle(a, 1);
        toggle(a, 1);
        assertEquals(Arrays.asList("com.b"), ignored());
        toggle(a, 1);
        assertEquals(Arrays.asList("com.b", "com.a"), ignored());
        // The DAO is edited while the ignore-list screen is open, and returning RESULT_OK makes
        // the activity reapply the table, so com.b is selected again while com.a stays unchecked.
        a.findViewById(R.id.battery_saver_titleimg_add).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(AppIgnoreListActivity.class.getName(), open.getComponent().getClassName());
        new IgnoreAppDao().deleteItem(pkg("com.b"));
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, null);
        assertTrue(row(a, 0).selected);
        assertFalse(row(a, 1).selected);
    }

    @Test
    public void normalBoostKillsTheSelectedAppsAndOpensTheResult() throws Exception {
        // com.c has 2 MiB and no sockets, so the rows are com.b (3), com.a (1) and com.c (0), and
        // toggling index 1 deselects com.a.
        app("com.c", 10006, 0, 2 * MB, 0, 0);
        SpeedBoostActivity a = scanAB("com.a", "com.b", "com.c");
        // Frame callbacks are held back, so the animated steps move only as idle() advances the
        // clock.
        ShadowChoreographer.setPaused(true);
        toggle(a, 1);
        a.findViewById(R.id.bt_Normal).performClick();
        assertTrue(a.findViewById(R.id.power_boost_clean_rote).isShown());
        // A history row of type 41 is stored right after the click; it lists the selected packages
        // with com.c second.
        List<HistoryRecord> history = ((HistoryDao) DatabaseManager.getInstance().createItemDao(3)).findAllItems();
        assertEquals(1, history.size());
        assertEquals(41, history.get(0).getType());
        assertEquals("com.c", history.get(0).getPackageinfo().get(1).getPackagsname());
        List<String> killed = new ArrayList<>();
        // Polls in 50 ms steps for up to 3 s, or until the activity finishes, and records each new
        // package that the ActivityManager shadow reports as killed.
        for (int t = 0; t < 3000 && !a.isFinishing(); t += 50) {
            idle(50);
            String k = shadowOf(ctx.getSystemService(ActivityManager.class)).getBackgroundPackage();
            if (k != null && !killed.contains(k)) killed.add(k);
        }
        // The selected apps are killed in list order.
        assertEquals(Arrays.asList("com.b", "com.c"), killed);
        // The saved 3 MiB are com.b's 1 plus com.c's 2, and the 3 connections are com.b's 3 plus
        // com.c's 0.
        assertResult(a, 3, 3L * MB, 2, 3);
        assertEquals(1, BoostPrefs.getCleanTimes(ctx));
        // The last boost time must fall within a minute of now.
        assertEquals(System.currentTimeMillis(), BoostPrefs.getLastBoostTime(ctx), 60000);
        // The killed packages are also added to the application's saved list.
        assertEquals(Arrays.asList("com.b", "com.c"), ((ApplicationEx) ctx).getSavePkgNameList());
    }

    @Test
    public void strongBoostOpensEachAppsDetailsThenTheResult() throws Exception {
        accessibilityOn();
        app("com.c", 10006, 0, 2 * MB, 0, 0);
        SpeedBoostActivity a = scanAB("com.a", "com.b", "com.c");
        // Deselects com.a, which leaves com.b and com.c selected.
        toggle(a, 1);
        a.findViewById(R.id.bt_Strong).performClick();
        // The details screens start from the last selected app, com.c.
        assertDetails(a, "com.c");
        // A stop report for an earlier step is ignored, so nothing new starts.
        BoostTask.onAppStopped(BoostTask.currentStep() - 1);
        idle(300);
        assertNull(shadowOf(a).getNextStartedActivity());
        // Reporting the current step moves the flow on to com.b.
        BoostTask.onAppStopped(BoostTask.currentStep());
        idle(300);
        assertDetails(a, "com.b");
        // No stop report comes for com.b, yet within 8 s the flow ends in the same result as the
        // normal boost and the step resets to -1.
        idle(8000);
        assertResult(a, 3, 3L * MB, 2, 3);
        assertEquals(-1, BoostTask.currentStep());
        assertEquals(1, BoostPrefs.getCleanTimes(ctx));
    }

    @Test
    public void strongBoostAsksForTheServiceAndMiuiPopups() throws Exception {
        SpeedBoostActivity a = scanAB("com.a", "com.b");
        // Without the accessibility service, the strong button opens the guide dialog.
        a.findViewById(R.id.bt_Strong).performClick();
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide instanceof AccessibilityGuideDialog);
        guide.findViewById(R.id.boost_dialog_button).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settings.intent.getAction());
        // The accessibility settings screen is opened with request code 1586, together with a hint
        // toast.
        assertEquals(1586, settings.requestCode);
        assertEquals(a.getString(R.string.boost_accessibility_hint), ShadowToast.getTextOfLatestToast());
        accessibilityOn();
        // The MIUI version property combined with app-op 24 set to ignored makes the return from
        // settings show the MIUI permission dialog.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V12");
        AppOpsManager ops = ctx.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(24, Process.myUid(), ctx.getPackageName(), AppOpsManager.MODE_IGNORED);
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Dialog miui = ShadowDialog.getLatestDialog();
        assertTrue(miui instanceof MiuiPermissionDialog);
        miui.findViewById(R.id.boost_dialog_button).performClick();
        // The dialog's button opens the MIUI permission editor by its action.
        assertEquals("miui.intent.action.APP_PERM_EDITOR", shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(ops).setMode(24, Process.myUid(), ctx.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // With the app-op allowed, the strong boost starts with com.a, the last of the two
        // selected rows.
        a.findViewById(R.id.bt_Strong).performClick();
        assertDetails(a, "com.a");
    }

    private static void drag(View v, int dy) {
        // Sends down, a move by dy and up at the view's centre, 10 ms apart, then idles 600 ms so
        // the fold or unfold animation completes.
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y + dy, 0));
        idle(600);
    }

    @Test
    public void draggingTheListFoldsTheHeaderAndBackCloses() throws Exception {
        SpeedBoostActivity a = scanAB("com.a", "com.b");
        View gauge = a.findViewById(R.id.speed_boost), layout = a.findViewById(R.id.pcl_scale_layout);
        // Once the 1.6 s intro has run, the gauge has shrunk to 0.35 scale.
        idle(1600);
        assertEquals(0.35f, gauge.getScaleX(), 0.01f);
        // Dragging down unfolds the header to full size, and dragging up folds it back.
        drag(layout, 200);
        assertEquals(1f, gauge.getScaleX(), 0.01f);
        drag(layout, -200);
        assertEquals(0.35f, gauge.getScaleX(), 0.01f);
        ((ViewGroup) a.findViewById(R.id.actionbar)).getChildAt(0).performClick();
        // The action bar's first child acts as back and finishes the screen.
        assertTrue(a.isFinishing());
    }
}
