/*
 * Combines two jobs. Static helpers turn NetworkInfo into int type codes and normalise SSIDs by
 * stripping or adding quotes. An instance wraps WifiManager for scanning, saved configurations and
 * connecting, and routes Wi-Fi broadcasts from handleEvent to the listener set with
 * setWifiStateListener. createWifiInfo builds a configuration that connectNetworkAndDeleteOldConfi
 * installs. checkDns, checkArp and checkHttpsHook each return one safety finding, and checkArp and
 * getArpDevices both parse through readArpTable.
 */
package com.fentedex.netmaster.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.fentedex.netmaster.ApplicationEx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

import networkboost.booster.security.R;

/**
 * Connection type codes, SSID helpers, and the Wi-Fi operations and safety checks of the Wi-Fi tab.
 * The check methods block on network and file IO: call them off the main thread.
 */
public final class NetworkTypeUtil {

    /**
     * The codes work as bits. A mobile code keeps 0x2000 and adds its generation in the low bits,
     * so (type & TYPE_MOBILE) != 0 holds for every mobile code, e.g. 0x2004.
     */
    public static final int TYPE_WIFI = 0x1000;
    public static final int TYPE_MOBILE = 0x2000;
    /**
     * TYPE_NONE and TYPE_FLIGHT_MODE share the 0x10000000 bit and contain neither the Wi-Fi nor
     * the mobile bit, so mask tests for those are false on both.
     */
    private static final int TYPE_NONE = 0x10000001;
    public static final int TYPE_FLIGHT_MODE = 0x10000002;
    /**
     * Compared after the quotes are stripped; convertValidString and isInvalidSSID treat it as no
     * SSID.
     */
    private static final String UNKNOWN_SSID = "<unknown ssid>";

    private final WifiManager wifiManager;
    /**
     * handleEvent calls this without a null check, so set it before forwarding any broadcast.
     */
    private WifiStateListener listener;
    /** The kernel's ARP table; a field so tests can point it at a file of their own. */
    File arpTable = new File("/proc/net/arp");
    /** The hosts of checkDns and checkHttpsHook (settings.xml); fields so tests can use their own. */
    String dnsHost;
    String httpsHost;

    public interface WifiStateListener {
        void onScanResultAvailable();

        void onScanning();

        void onObtainAddress();

        void onConnected(NetworkInfo networkInfo);

        void onDisconnected();

        void onConnecting();

        void onPasswordError();

        void onEnabling();

        void onEnabled();

        void onDisabling();

        void onDisabled();

        void onUnknown();
    }

    public NetworkTypeUtil(Context context) {
        // Only the application context is used, so the passed context itself is not kept.
        Context app = context.getApplicationContext();
        this.wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Read once here; later resource changes don't reach an existing instance.
        this.dnsHost = app.getString(R.string.check_dns_host);
        this.httpsHost = app.getString(R.string.check_https_host);
    }

    /**
     * 4096 Wi-Fi; 0x2000 mobile, with 1, 2 or 4 added for 2G, 3G or 4G; without a connected
     * network 268435458 in airplane mode, else 268435457.
     */
    public static int getType(NetworkInfo info) {
        // A network that is present but not yet connected counts as no network, like a null one.
        if (info == null || !info.isConnected()) {
            return isAirplaneModeOn(ApplicationEx.getInstance()) ? TYPE_FLIGHT_MODE : TYPE_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return TYPE_WIFI;
        }
        // Any other connected type, such as ethernet, also gives TYPE_NONE.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return TYPE_NONE;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                // Example: a GPRS connection gives 0x2000 | 1 = 0x2001 (8193).
                return TYPE_MOBILE | 1;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return TYPE_MOBILE | 2;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                // Example: LTE gives 0x2000 | 4 = 0x2004 (8196).
                return TYPE_MOBILE | 4;
            default:
                // An unlisted subtype, unknown or newer, gives plain 0x2000 with no generation
                // bit.
                return TYPE_MOBILE;
        }
    }

    private static boolean isAirplaneModeOn(Context c) {
        ContentResolver resolver = c.getContentResolver();
        // The setting sits in Settings.Global from API 17 on, and in Settings.System before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.Global.getInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }
        return Settings.System.getInt(resolver, Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    /** The SSID without quotes; "" for null or an unknown SSID. */
    public static String convertValidString(String ssid) {
        // Example: "\"<unknown ssid>\"" loses its quotes, matches UNKNOWN_SSID and gives "".
        String s = removeQuotedString(ssid);
        return UNKNOWN_SSID.equals(s) ? "" : s;
    }

    /** Drops one pair of surrounding quotes; null gives "". */
    public static String removeQuotedString(String s) {
        if (s == null) {
            return "";
        }
        // Only one pair is stripped: "\"\"a\"\"" gives "\"a\"". The length check keeps a lone "\""
        // as it is.
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    /** The SSID in quotes, quoted once even when it already was. */
    public static String convertToQuotedString(String s) {
        // Both "Home" and "\"Home\"" give "\"Home\"".
        return "\"" + removeQuotedString(s) + "\"";
    }

    public static boolean isInvalidSSID(WifiInfo info) {
        if (info == null) {
            return true;
        }
        String s = removeQuotedString(info.getSSID());
        // A null SSID becomes "" through removeQuotedString, so isEmpty covers it.
        return s.isEmpty() || UNKNOWN_SSID.equals(s) || "0x".equals(s);
    }

    public static boolean isSameSSID(String a, String b) {
        // Quotes are ignored, so "Home" and "\"Home\"" match. Either side being null never
        // matches.
        return a != null && b != null && removeQuotedString(a).equals(removeQuotedString(b));
    }

    public void setWifiStateListener(WifiStateListener listener) {
        this.listener = listener;
    }

    /** Hands a Wi-Fi broadcast to the listener method it stands for. */
    public void handleEvent(Intent intent) {
        // Each broadcast leads to at most one listener call. Actions not listed here produce none.
        WifiStateListener l = this.listener;
        String action = intent.getAction();
        if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
            l.onScanResultAvailable();
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // A missing state extra falls back to WIFI_STATE_UNKNOWN and so reaches onUnknown.
            switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)) {
                case WifiManager.WIFI_STATE_ENABLING:
                    l.onEnabling();
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    l.onEnabled();
                    break;
                case WifiManager.WIFI_STATE_DISABLING:
                    l.onDisabling();
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    l.onDisabled();
                    break;
                default:
                    l.onUnknown();
                    break;
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // The network-info extra is used without a null check. Detailed states not listed here
            // (e.g. SCANNING, DISCONNECTING) produce no call.
            switch (info.getDetailedState()) {
                case CONNECTING:
                case AUTHENTICATING:
                    l.onConnecting();
                    break;
                case OBTAINING_IPADDR:
                    l.onObtainAddress();
                    break;
                case CONNECTED:
                    l.onConnected(info);
                    break;
                case DISCONNECTED:
                    l.onDisconnected();
                    break;
                default:
                    break;
            }
        } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
            // The authentication error is checked first, so a broadcast carrying both the error
            // and a SCANNING state reports onPasswordError.
            if (intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0) == WifiManager.ERROR_AUTHENTICATING) {
                l.onPasswordError();
            } else if (SupplicantState.SCANNING.equals(intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE))) {
                l.onScanning();
            }
        }
    }

    public WifiInfo getConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }

    public void startScan() {
        wifiManager.startScan();
    }

    public List<ScanResult> getWifiList() {
        List<ScanResult> results = wifiManager.getScanResults();
        // null becomes an empty list, so callers can iterate without checking; getEncryptionType
        // and connectNetworkAndDeleteOldConfi rely on this.
        return results != null ? results : Collections.<ScanResult>emptyList();
    }

    public List<WifiConfiguration> getConfiguration() {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        return configs != null ? configs : Collections.<WifiConfiguration>emptyList();
    }

    public int getWifiState() {
        return wifiManager.getWifiState();
    }

    public void openWifi() {
        wifiManager.setWifiEnabled(true);
    }

    /** encryptionMode: 1 open, 2 WEP, 3 WPA. */
    public WifiConfiguration createWifiInfo(String ssid, String password, int encryptionMode) {
        WifiConfiguration config = new WifiConfiguration();
        // Always stored quoted, whatever form ssid came in.
        config.SSID = convertToQuotedString(ssid);
        if (encryptionMode == 2) {
            int n = password.length();
            // A 10-, 26- or 58-digit hex key goes in raw; anything else is quoted as a text key.
            // Example: "1A2B3C4D5E" stays raw, "abcde" becomes "\"abcde\"".
            boolean hex = (n == 10 || n == 26 || n == 58) && password.matches("[0-9A-Fa-f]+");
            config.wepKeys[0] = hex ? password : "\"" + password + "\"";
            config.wepTxKeyIndex = 0;
            // WEP also uses KeyMgmt.NONE, the same as an open network; getEncryptionType tells
            // them apart by wepKeys[0].
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else if (encryptionMode == 3) {
            // Always quoted as a passphrase, even when the password is a 64-digit hex key.
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            // Mode 1 and every unknown mode build an open configuration; the password is ignored.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        return config;
    }

    /**
     * Enables a saved configuration, or adds an unsaved one (networkId -1) first and keeps its new id
     * in config.networkId, and reconnects.
     */
    public void connectNetwork(WifiConfiguration config) {
        if (config.networkId == -1) {
            // addNetwork returns -1 on failure, and the check below then skips enabling.
            config.networkId = wifiManager.addNetwork(config);
        }
        if (config.networkId != -1) {
            // Passing true disables the other networks, so the device joins this one.
            wifiManager.enableNetwork(config.networkId, true);
            wifiManager.reconnect();
        }
    }

    /** Removes every saved configuration of the same SSID, then adds and connects this new one (createWifiInfo). */
    public void connectNetworkAndDeleteOldConfi(WifiConfiguration config) {
        // Matching ignores quotes, so saved entries as "Home" and "\"Home\"" are both removed.
        // Failed removals are not reported.
        for (WifiConfiguration old : getConfiguration()) {
            if (isSameSSID(old.SSID, config.SSID)) {
                wifiManager.removeNetwork(old.networkId);
            }
        }
        // The removals are saved before the new entry is added.
        wifiManager.saveConfiguration();
        connectNetwork(config);
    }

    /** Removes the saved configurations whose SSID equals ssid exactly; true if one was removed. */
    public boolean deleteNetWork(String ssid) {
        boolean removed = false;
        for (WifiConfiguration config : getConfiguration()) {
            // This match is exact, unlike isSameSSID: pass the SSID in its stored form, e.g.
            // quoted as createWifiInfo writes it.
            if (ssid.equals(config.SSID)) {
                removed |= wifiManager.removeNetwork(config.networkId);
            }
        }
        if (removed) {
            wifiManager.saveConfiguration();
        }
        return removed;
    }

    public boolean deleteNetWork(WifiConfiguration config) {
        boolean removed = wifiManager.removeNetwork(config.networkId);
        // Saves even when the removal failed.
        wifiManager.saveConfiguration();
        return removed;
    }

    public void disConnectionWifi(WifiConfiguration config) {
        wifiManager.disableNetwork(config.networkId);
        wifiManager.disconnect();
    }

    /**
     * Encryption of the connected network, from the scan result of its BSSID, else from its saved
     * configuration: 1 open, 2 WEP, 3 WPA, -1 unknown.
     */
    public int getEncryptionType() {
        WifiInfo info = getConnectionInfo();
        if (info == null) {
            return -1;
        }
        String bssid = info.getBSSID();
        // BSSIDs are compared ignoring case, against the most recent scan only.
        if (bssid != null) {
            for (ScanResult r : getWifiList()) {
                if (bssid.equalsIgnoreCase(r.BSSID)) {
                    String caps = r.capabilities;
                    // WPA/RSN is tested first, so a mixed network reads as 3. Examples:
                    // "[WPA2-PSK-CCMP][ESS]" gives 3, "[WEP][ESS]" gives 2, "[ESS]" gives 1.
                    return caps.contains("WPA") || caps.contains("RSN") ? 3 : caps.contains("WEP") ? 2 : 1;
                }
            }
        }
        // Fallback when the BSSID is null or absent from the last scan. The first saved entry with
        // the same SSID decides.
        for (WifiConfiguration c : getConfiguration()) {
            if (isSameSSID(c.SSID, info.getSSID())) {
                // Tested before KeyMgmt.NONE, because a WEP entry also sets NONE and would
                // otherwise read as open.
                if (c.wepKeys[0] != null) {
                    return 2;
                }
                if (c.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
                    return 1;
                }
                // An empty key-management set gives -1; any other scheme, such as PSK or EAP,
                // gives 3.
                return c.allowedKeyManagement.isEmpty() ? -1 : 3;
            }
        }
        return -1;
    }

    /**
     * False when the check host resolves to a private, loopback, link-local or wildcard address;
     * true when it resolves publicly or not at all (no network: no finding).
     */
    public boolean checkDns() {
        try {
            // A single private address among several is enough for a finding.
            for (InetAddress a : InetAddress.getAllByName(dnsHost)) {
                if (a.isSiteLocalAddress() || a.isLoopbackAddress() || a.isLinkLocalAddress() || a.isAnyLocalAddress()
                        || (a instanceof Inet6Address && (a.getAddress()[0] & 0xfe) == 0xfc)) {
                    return false;
                }
            }
        } catch (Exception e) {
            // not resolvable: no finding
        }
        // Reached after a resolve failure too, which is why a missing network gives true.
        return true;
    }

    /** True when the gateway's MAC address in the ARP table stands for another IP too. */
    public boolean checkArp() {
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        // No DHCP info, or gateway 0, means there is nothing to compare, so there is no finding.
        if (dhcp == null || dhcp.gateway == 0) {
            return false;
        }
        int g = dhcp.gateway;
        String gateway = (g & 0xff) + "." + (g >> 8 & 0xff) + "." + (g >> 16 & 0xff) + "." + (g >>> 24);
        List<String[]> rows = readArpTable();
        String gatewayMac = null;
        for (String[] cols : rows) {
            // There is no break, so if the gateway IP appears twice, the last row's MAC is used.
            if (cols[0].equals(gateway)) {
                gatewayMac = cols[3];
            }
        }
        // An all-zero MAC gives no finding.
        if (gatewayMac == null || "00:00:00:00:00:00".equals(gatewayMac)) {
            return false;
        }
        for (String[] cols : rows) {
            if (!cols[0].equals(gateway) && cols[3].equalsIgnoreCase(gatewayMac)) {
                return true;
            }
        }
        return false;
    }

    /** The devices of the ARP table that have a real MAC address, each as "IP MAC". */
    public List<String> getArpDevices() {
        List<String> devices = new ArrayList<>();
        for (String[] cols : readArpTable()) {
            // Unlike checkArp, this compares exactly, so only the lowercase all-zero form is
            // dropped.
            if (!"00:00:00:00:00:00".equals(cols[3])) {
                devices.add(cols[0] + " " + cols[3]);
            }
        }
        return devices;
    }

    /** The ARP table's rows (IP, HW type, flags, MAC, ...); none when it can't be read. */
    private List<String[]> readArpTable() {
        List<String[]> rows = new ArrayList<>();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(arpTable));
            // Skips the header line.
            in.readLine();
            for (String line; (line = in.readLine()) != null; ) {
                // Trimming first stops leading spaces from producing an empty first column.
                String[] cols = line.trim().split("\\s+");
                // Shorter rows are dropped, so callers can always read cols[3].
                if (cols.length >= 4) {
                    rows.add(cols);
                }
            }
        } catch (IOException e) {
            // Any read error, including a missing file, throws away the rows read so far.
            return new ArrayList<>();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
        return rows;
    }

    /** True only when an HTTPS handshake with the check host fails certificate validation. */
    public boolean checkHttpsHook() {
        HttpsURLConnection conn = null;
        try {
            conn = (HttpsURLConnection) new URL("https://" + httpsHost + "/").openConnection();
            // Each timeout is 5000 ms, so a blocked host takes up to about 10 s before returning
            // false.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.connect();
            // A completed handshake means no finding; no response is read.
            return false;
        } catch (Exception e) {
            // The cause chain is walked because a certificate failure can arrive wrapped, e.g. an
            // SSLHandshakeException caused by a CertificateException.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof SSLPeerUnverifiedException || t instanceof CertificateException) {
                    return true;
                }
            }
            // Other failures, such as a timeout or no network, are not findings.
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
