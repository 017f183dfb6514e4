/*
 * Starts ScreenLockProtectActivity and checks the ScreenLockController it holds: panel sizing on
 * short and tall screens, the clock, blocked-app and saved-traffic figures, the info rows that
 * open the firewall, and the ad slot. Inputs are placed in shared preferences, a temporary uid
 * stat directory and installed packages before start(). Fields set by the controller are read
 * directly or through reflection.
 */
package com.fentedex.netmaster.utils;

import android.animation.ValueAnimator;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentedex.netmaster.activity.FirewallActivity;
import com.fentedex.netmaster.activity.ScreenLockProtectActivity;
import com.fentedex.netmaster.beans.BlockedAppsBean;
import com.fentedex.netmaster.manager.TrafficSaveManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import networkboost.booster.security.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenLockControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ScreenLockProtectActivity> ac;
    private ScreenLockController c;

    private void start() throws Exception {
        // Snapshot of live threads taken before the activity exists, so settle() can find the
        // threads it starts.
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        ac = Robolectric.buildActivity(ScreenLockProtectActivity.class).setup();
        c = (ScreenLockController) field(ac.get(), "controller");
        settle(before);
    }

    /** Waits for the setData() workers started since before, then runs their answers. */
    private static void settle(Set<Thread> before) throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // "Thread-" is Java's default name for unnamed threads. Each new one is joined for up
            // to 5 s before the looper runs the results they posted.
            if (!before.contains(t) && t.getName().startsWith("Thread-")) {
                t.join(5000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Robolectric cuts an infinite animator to one repeat, so this checks the one started and not stopped. */
    private boolean shieldRunning() throws Exception {
        ValueAnimator a = (ValueAnimator) field(ac.get().findViewById(R.id.lock_shield_view), "animator");
        return a != null && shadowOf(a).getActualRepeatCount() == ValueAnimator.INFINITE;
    }

    private String text(int id) {
        return ((TextView) ac.get().findViewById(id)).getText().toString();
    }

    private int vis(int id) {
        return ac.get().findViewById(id).getVisibility();
    }

    private int dimen(int id) {
        return app.getResources().getDimensionPixelSize(id);
    }

    private void install(String pkg, int uid, String label) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.uid = uid;
        pi.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    private void block(String pkg, int uid, int count, long rx, long tx) throws Exception {
        // Writes received and sent byte counts to <tmp>/<uid>/tcp_rcv and tcp_snd, and points
        // uidStatDir at the temp root so these files are the ones read.
        install(pkg, uid, null);
        app.getSharedPreferences("block_stats", 0).edit().putInt(pkg, count).commit();
        File dir = tmp.newFolder("" + uid);
        write(new File(dir, "tcp_rcv"), rx);
        write(new File(dir, "tcp_snd"), tx);
        FileSizeUtils.uidStatDir = tmp.getRoot() + "/";
        app.getSharedPreferences("com.powerwifi_pref", 0).edit().putBoolean("support", false).commit();
    }

    private static void write(File f, long v) throws Exception {
        FileWriter w = new FileWriter(f);
        w.write(v + "\n");
        w.close();
    }

    private void lastLock(String pkg, long bytes) {
        // Per-package byte total saved at the previous lock; the panel shows growth since then.
        app.getSharedPreferences("lock_data_flow", 0).edit().putLong(pkg, bytes).commit();
    }

    /** Bottom of the ad slot once it has moved up by contentOffset, relative to the window. */
    private int adBottomAfterMove() {
        int[] xy = new int[2];
        c.adView.getLocationInWindow(xy);
        return xy[1] + c.adView.getHeight() - c.contentOffset;
    }

    @Test
    public void panelFitsShortScreenAndShowsTimeAndDate() throws Exception {
        start();
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = ac.get().getWindow().getDecorView().getHeight();
        // Ad height is the inner width times 188/300, with integer division: a 260-pixel inner
        // width gives 162.
        assertEquals((width - 2 * dimen(R.dimen.dp30)) * 188 / 300, c.adView.getHeight());
        // The shield frame takes what is left of contentOffset after two margins, and must stay
        // positive on this short default screen.
        assertEquals(c.contentOffset - dimen(R.dimen.dp18) - dimen(R.dimen.dp_14), c.shieldFrame.getHeight());
        assertTrue(c.shieldFrame.getHeight() > 0);
        // The date is scaled to 0.78 of its height, truncated to whole pixels.
        assertEquals((int) (0.78 * c.dateViewHeight) / (float) c.dateViewHeight, c.screenDateView.getScaleX(), 1e-6);
        assertTrue(adBottomAfterMove() <= height);
        assertTrue(ac.get().findViewById(R.id.lock_shield_view).getHeight() > 0);

        ViewGroup date = (ViewGroup) ac.get().findViewById(R.id.screen_date_view);
        TextView time = (TextView) date.getChildAt(0);
        time.setText("");
        String before = clock();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        // Either minute is accepted, in case the clock turns over between the two reads.
        assertTrue(time.getText().toString().equals(before) || time.getText().toString().equals(clock()));
        assertFalse(((TextView) date.getChildAt(1)).getText().toString().isEmpty());
    }

    private String clock() {
        return new SimpleDateFormat(DateFormat.is24HourFormat(app) ? "HH:mm" : "h:mm").format(new Date());
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp-xhdpi")
    public void tallScreenKeepsFullSpacingAndRoomForTheAd() throws Exception {
        start();
        // On the tall screen the offset equals the ad height, and nothing is scaled or shrunk.
        assertEquals(c.adView.getHeight(), c.contentOffset);
        assertEquals(1f, c.screenDateView.getScaleX(), 0);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) c.screenDateView.getLayoutParams();
        assertEquals(dimen(R.dimen.dp26), lp.topMargin);
        lp = (LinearLayout.LayoutParams) c.dataSaveInfoView.getLayoutParams();
        assertEquals(dimen(R.dimen.dp20), lp.topMargin);
        assertEquals(dimen(R.dimen.dp24), lp.bottomMargin);
        assertTrue(adBottomAfterMove() <= ac.get().getWindow().getDecorView().getHeight());
    }

    @Test
    public void showsBlockedFlowAndAddsItToTodaysSavingOnce() throws Exception {
        // Today's saving starts at 1024 bytes.
        TrafficSaveManager.saveTraffic(1024, 0);
        block("com.a", 10001, 3, 1500, 524);
        block("com.b", 10002, 4, 1024, 0);
        lastLock("com.a", 1000);
        lastLock("com.b", 0);
        start();
        assertEquals(View.GONE, vis(R.id.ll_protect_on_info_empty));
        assertEquals(View.VISIBLE, vis(R.id.ll_protect_on_info_dataflow));
        // com.a grew 1500+524-1000 = 1024 and com.b grew 1024-0 = 1024, so blocked flow is 2048
        // (2.0KB) and uses are 3+4 = 7.
        assertEquals("2.0KB", text(R.id.tv_protect_on_dataflow));
        assertEquals("Blocked 7 background network uses", text(R.id.tv_protect_on_appstoped_hint));
        // Saving is 1024 + 2048 = 3072.
        assertEquals("3.0KB", text(R.id.tv_flow_save));
        assertEquals(View.VISIBLE, vis(R.id.tv_flow_save_hint));
        assertEquals(View.INVISIBLE, vis(R.id.tv_flow_save_empty));
        assertTrue(shieldRunning());

        ac.pause().stop();
        assertFalse(shieldRunning());
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        ac.restart().resume();
        settle(before);
        assertTrue(shieldRunning());
        // After restart the total stays 3072 and the flow shows 0B, so the same growth is added
        // only once.
        assertEquals(3072, TrafficSaveManager.getTodayTrafficSave());
        assertEquals("0B", text(R.id.tv_protect_on_dataflow));
        assertEquals("3.0KB", text(R.id.tv_flow_save));
    }

    @Test
    public void emptyViewsWhenNothingBlockedOrFlowedAndYesterdaysSavingDropped() throws Exception {
        Calendar y = Calendar.getInstance();
        y.add(Calendar.DAY_OF_MONTH, -1);
        // Day key as year*10000 + month*100 + day; year 1, month 2, day 3 gives 10203.
        int day = y.get(Calendar.YEAR) * 10000 + (y.get(Calendar.MONTH) + 1) * 100 + y.get(Calendar.DAY_OF_MONTH);
        app.getSharedPreferences("traffic_save", 0).edit().putInt("day", day).putLong("total", 5000).commit();
        block("com.a", 10001, 0, 100, 100);
        start();
        // A saving stored under yesterday's key reads as 0 today.
        assertEquals(0, TrafficSaveManager.getTodayTrafficSave());
        assertEquals(View.VISIBLE, vis(R.id.ll_protect_on_info_empty));
        assertEquals(View.GONE, vis(R.id.ll_protect_on_info_dataflow));
        assertEquals(View.GONE, vis(R.id.ll_protect_on_info_appstopped));
        assertEquals(View.VISIBLE, vis(R.id.tv_flow_save_empty));
        assertEquals(View.INVISIBLE, vis(R.id.tv_flow_save));

        app.getSharedPreferences("block_stats", 0).edit().putInt("com.a", 2).commit();
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        c.setData();
        settle(before);
        assertEquals(View.VISIBLE, vis(R.id.ll_protect_on_info_appstopped));
        // A second setData shows 0B for the 200 bytes already seen, and the new count of 2.
        assertEquals("0B", text(R.id.tv_protect_on_dataflow));
        assertEquals("Blocked 2 background network uses", text(R.id.tv_protect_on_appstoped_hint));
        assertEquals(View.VISIBLE, vis(R.id.tv_flow_save_empty));
    }

    @Test
    public void eitherInfoRowOpensFirewallWithBlockedAppsAndEndsLock() throws Exception {
        install("com.a", 10001, "Game");
        // Each pass reseeds the counts and starts a fresh activity, since a click finishes the
        // lock screen.
        for (int row : new int[]{R.id.ll_protect_on_info, R.id.ll_data_save_info}) {
            app.getSharedPreferences("block_stats", 0).edit().putInt("com.a", 3).putInt("com.b", 4).commit();
            start();
            ac.get().findViewById(row).performClick();
            Intent next = shadowOf(ac.get()).getNextStartedActivity();
            assertEquals(FirewallActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(next.getBooleanExtra("fromLock", false));
            Map<String, Integer> expected = new HashMap<String, Integer>();
            expected.put("com.a", 3);
            expected.put("com.b", 4);
            assertEquals(expected, ((BlockedAppsBean) next.getSerializableExtra("blockedApps")).getBlockedApps());
            assertTrue(ac.get().isFinishing());
            FirewallActivity fw = Robolectric.buildActivity(FirewallActivity.class, next).setup().get();
            ViewGroup list = (ViewGroup) fw.findViewById(R.id.firewall_list);
            assertEquals(2, list.getChildCount());
            // Apps are listed by block count, highest first; the installed label is used when one
            // exists, otherwise the package name.
            assertEquals("com.b: blocked 4 times", ((TextView) list.getChildAt(0)).getText().toString());
            assertEquals("Game: blocked 3 times", ((TextView) list.getChildAt(1)).getText().toString());
        }
    }

    @Test
    public void failedAdLeavesSlotEmptyAndNextRefreshAsksAgain() throws Exception {
        start();
        assertFalse(c.adRequested);
        assertFalse(c.adLoaded);
        // Nothing is requested at start, and the slot has no children while the shield stays
        // visible.
        assertEquals(0, ((ViewGroup) c.adView).getChildCount());
        assertEquals(View.VISIBLE, c.shieldFrame.getVisibility());
        c.refreshAd();
        assertTrue(c.adRequested);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the main looper runs the request's answer, adRequested is false again, so the next
        // refreshAd can ask again.
        assertFalse(c.adRequested);
        c.refreshAd();
        assertTrue(c.adRequested);
    }
}
