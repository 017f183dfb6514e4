/*
 * Runs up to three network checks on one background thread and writes each result into its own
 * text row. onCreate decides which rows are visible from the check extra, and the thread calls the
 * checks in sequence. The volatile stopped flag, set in onDestroy, is tested between steps and
 * inside the download loop, so the thread ends soon after the screen closes. Results are stored in
 * WifiRecordManager or shared preferences before they are shown, and show posts to the main thread
 * because views can only change there.
 */
package com.fentedex.netmaster.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.fentedex.netmaster.manager.NetworkTypeUtil;
import com.fentedex.netmaster.manager.WifiRecordManager;
import com.fentedex.netmaster.utils.NumberUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import networkboost.booster.security.R;

/**
 * The check screen. The "check" extra picks the checks: 0 security, speed test and signal; 1 the
 * speed test; 2 the security check; 3 the single improve (then the signal); 4 the signal. They run
 * in that order on a worker thread, and finishing the screen stops them.
 */
public class CheckAllActivity extends BaseActivity {
    private static final String PREFS = "com.powerwifi_pref";
    /**
     * Also used as the read timeout, so one blocking read cannot outlast the test window.
     */
    private static final long SPEED_TEST_MILLIS = 3000;
    /** The text of each security result 1..5. */
    private static final int[] SAFE_TEXTS = {R.string.wifi_not_encryption, R.string.dns_hijacking,
            R.string.arp_attack, R.string.ssl_hijacking, R.string.wifi_safe};

    private TextView securityText;
    private TextView speedText;
    private TextView signalText;
    private NetworkTypeUtil networkUtil;
    /**
     * Volatile because onDestroy writes it on the main thread while the worker thread reads it.
     */
    private volatile boolean stopped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_all);
        bindActionBarBack();
        final int check = getIntent().getIntExtra("check", 0);
        final boolean security = check == 0 || check == 2;
        final boolean speed = check == 0 || check == 1;
        // Check 3 also shows the signal, after the single improve; e.g. check 1 leaves only speed
        // true and hides the other two rows.
        final boolean signal = check == 0 || check == 3 || check == 4;
        securityText = prepare(R.id.check_security, R.string.dest_check_security, security);
        speedText = prepare(R.id.check_speed, R.string.dest_check_speed, speed);
        signalText = prepare(R.id.check_signal, R.string.dest_check_signal, signal);
        networkUtil = new NetworkTypeUtil(this);
        // Network calls cannot run on the main thread, so all checks share this one thread and run
        // in order.
        new Thread() {
            @Override
            public void run() {
                // Security runs first and is not gated on stopped here; it tests the flag itself
                // between its steps.
                if (security) {
                    runSecurityCheck();
                }
                if (speed && !stopped) {
                    runSpeedTest();
                }
                if (signal && !stopped) {
                    showSignal(check == 3);
                }
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    private TextView prepare(int id, int label, boolean shown) {
        TextView text = (TextView) findViewById(id);
        // Until a result arrives, each row reads its label formatted with the checking text.
        text.setText(getString(label, getString(R.string.dest_checking)));
        text.setVisibility(shown ? View.VISIBLE : View.GONE);
        return text;
    }

    /** Shows label formatted with value, on the main thread, unless the screen is finishing. */
    private void show(final TextView text, final int label, final CharSequence value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the main thread because the post may run after onDestroy has
                // set the flag.
                if (!stopped) {
                    text.setText(getString(label, value));
                }
            }
        });
    }

    /**
     * The Wi-Fi tab's safe check steps in its order, stopping at the first finding: 1 weak
     * encryption, 2 DNS check failed, 3 ARP finding, 4 HTTPS finding, 5 all passed.
     */
    private void runSecurityCheck() {
        int encryption = networkUtil.getEncryptionType();
        int result;
        // Types 1 and -1 give result 1 at once, without the network checks.
        if (encryption == 1 || encryption == -1) {
            result = 1;
        } else if (stopped) {
            return;
        } else if (!networkUtil.checkDns()) {
            result = 2;
        } else if (stopped) {
            return;
        } else if (networkUtil.checkArp()) {
            result = 3;
        } else if (stopped) {
            return;
        } else {
            result = networkUtil.checkHttpsHook() ? 4 : 5;
        }
        if (stopped) {
            return;
        }
        WifiRecordManager.getInstance(getApplicationContext()).updateSafe(result);
        // result runs 1..5, so result - 1 indexes SAFE_TEXTS; e.g. an ARP finding gives 3 and the
        // arp_attack text.
        show(securityText, R.string.dest_check_security, getString(SAFE_TEXTS[result - 1]));
    }

    /**
     * Downloads from the preference "speed_test_url" (else the string dest_speed_test_url) for at
     * most SPEED_TEST_MILLIS, and stores the bytes per second as the Wi-Fi network's speed or as
     * the mobile "4gdata_download_speed".
     */
    private void runSpeedTest() {
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String address = prefs.getString("speed_test_url", null);
        if (TextUtils.isEmpty(address)) {
            address = getString(R.string.dest_speed_test_url);
        }
        long bytes = 0;
        long millis;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout((int) SPEED_TEST_MILLIS);
            // getInputStream connects and waits for the response, so the clock starts only after
            // it and setup time is not counted.
            InputStream in = connection.getInputStream();
            long start = System.nanoTime();
            byte[] buffer = new byte[8192];
            int n;
            // Ends on screen close, after SPEED_TEST_MILLIS or at end of stream, whichever comes
            // first; the time is tested before each read.
            while (!stopped && (System.nanoTime() - start) / 1000000 < SPEED_TEST_MILLIS
                    && (n = in.read(buffer)) != -1) {
                bytes += n;
            }
            // At least 1 ms, so the rate below never divides by zero.
            millis = Math.max(1, (System.nanoTime() - start) / 1000000);
            in.close();
        } catch (IOException e) {
            // Any failure, including a timeout partway through the download, counts as no bytes
            // and shows the failure text.
            bytes = 0;
            millis = 1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (stopped) {
            return;
        }
        if (bytes == 0) {
            show(speedText, R.string.dest_check_speed, getString(R.string.dest_speed_failed));
            return;
        }
        // Milliseconds scaled to seconds: e.g. 1,500,000 bytes in 3000 ms gives 500,000 bytes per
        // second.
        long bytesPerSecond = bytes * 1000 / millis;
        int type = NetworkTypeUtil.getType(((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo());
        if (type == NetworkTypeUtil.TYPE_WIFI) {
            WifiRecordManager.getInstance(getApplicationContext()).updateSpeed(bytesPerSecond);
        } else if ((type & NetworkTypeUtil.TYPE_MOBILE) != 0) {
            prefs.edit().putLong("4gdata_download_speed", bytesPerSecond).apply();
        }
        show(speedText, R.string.dest_check_speed, NumberUtils.formatSpeed(bytesPerSecond));
    }

    /**
     * Shows the connected Wi-Fi's signal percent; with improve, first adds its BSSID to the
     * "single_improve_bssids" set, which raises that percent.
     */
    private void showSignal(boolean improve) {
        WifiInfo info = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .getConnectionInfo();
        // getConnectionInfo may return null, and a disconnected Wi-Fi has no BSSID; both show the
        // no-Wi-Fi text.
        String bssid = info == null ? null : info.getBSSID();
        if (bssid == null) {
            show(signalText, R.string.dest_check_signal, getString(R.string.dest_no_wifi));
            return;
        }
        if (improve) {
            SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Copied into a new set because the set returned by getStringSet must not be modified.
            Set<String> improved = new HashSet<String>(prefs.getStringSet("single_improve_bssids",
                    new HashSet<String>()));
            improved.add(bssid);
            // commit writes to disk before returning, which this worker thread can afford.
            prefs.edit().putStringSet("single_improve_bssids", improved).commit();
        }
        int percent = NumberUtils.levelPercentAndSingleImprove(this, info.getRssi(), bssid);
        show(signalText, R.string.dest_check_signal, NumberUtils.formatNumber(this, percent) + getString(R.string.percent));
    }
}
