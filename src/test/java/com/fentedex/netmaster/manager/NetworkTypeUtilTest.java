/*
 * Exercises NetworkTypeUtil directly against Robolectric's WifiManager shadow. One test follows a
 * configuration through connect, forget and replace. The other writes ARP tables to a temp file
 * and points the DNS and HTTPS probes at chosen hosts, checking each detector's true/false answer.
 */
package com.fentedex.netmaster.manager;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.*;
import java.net.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkTypeUtilTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final NetworkTypeUtil util = new NetworkTypeUtil(app);

    @Test
    public void connectKeepsTheAddedIdForForgetAndReplace() {
        WifiConfiguration c = util.createWifiInfo("Next", "secret123", 3);
        util.connectNetwork(c);
        // connectNetwork stores the id it was given back into c.networkId, which deleteNetWork(c)
        // then relies on.
        assertEquals(shadowOf(wm).getLastEnabledNetwork().first.intValue(), c.networkId);
        assertTrue(util.deleteNetWork(c));
        assertTrue(wm.getConfiguredNetworks().isEmpty());
        util.connectNetwork(util.createWifiInfo("Next", "", 1));
        // Replacing the open Next configuration with a type 2 one leaves a single configuration,
        // with the five-character key stored quoted in wepKeys[0].
        util.connectNetworkAndDeleteOldConfi(util.createWifiInfo("Next", "abcde", 2));
        assertEquals(1, wm.getConfiguredNetworks().size());
        assertEquals("\"abcde\"", wm.getConfiguredNetworks().get(0).wepKeys[0]);
        // A ten-digit key is kept unquoted.
        assertEquals("0123456789", util.createWifiInfo("Next", "0123456789", 2).wepKeys[0]);
        // The string form matches only the stored, quoted SSID.
        assertFalse(util.deleteNetWork("Next"));
        assertTrue(util.deleteNetWork("\"Next\""));
    }

    private void arp(String... macs) throws IOException {
        try (Writer w = new FileWriter(util.arpTable)) {
            w.write("IP address HW type Flags HW address Mask Device\n");
            for (int i = 0; i < macs.length; i++) {
                w.write("127.0.0." + (i + 1) + " 0x1 0x2 " + macs[i] + " * wlan0\n");
            }
        }
    }

    @Test
    public void checksReportOnlyRealFindings() throws Exception {
        util.arpTable = File.createTempFile("arp", null);
        arp("aa:aa", "aa:aa");
        // Duplicate MACs alone report nothing while no DHCP gateway is set; with one set, the same
        // table reports a finding.
        assertFalse(util.checkArp());
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f;
        shadowOf(wm).setDhcpInfo(dhcp);
        assertTrue(util.checkArp());
        arp("aa:aa", "bb:bb");
        assertFalse(util.checkArp());
        util.arpTable.delete();
        // Distinct MACs, or a missing table file, report nothing.
        assertFalse(util.checkArp());
        util.dnsHost = "localhost";
        assertFalse(util.checkDns());
        util.dnsHost = "x.invalid";
        assertTrue(util.checkDns());
        // A port just released by a closed socket, so checkHttpsHook's connection there is refused
        // and it reports false.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        util.httpsHost = "127.0.0.1:" + closed.getLocalPort();
        assertFalse(util.checkHttpsHook());
    }
}
