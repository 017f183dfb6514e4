/*
 * Parses the kernel's TCP socket tables into per-uid counts of sockets in each state, and answers
 * a query for one package by looking up its uid. reloadActiveTcpConnections must run before
 * getTcpConnections gives anything but 0. Each reload builds a fresh map and puts it into the
 * volatile field with one write, so a reader sees either the old counts or the new ones, never a
 * half-built map. getInstance shares one instance, bound to the application context.
 */
package com.fentedex.netmaster.manager;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Counts the TCP sockets of each uid per state, from the kernel's /proc/net/tcp and tcp6 tables.
 */
public final class TcpConnectionManager {

    /** The kernel's st codes 01 and 0A. */
    public static final int TCP_ESTABLISHED = 1;
    public static final int TCP_LISTEN = 10;

    private static TcpConnectionManager instance;

    private final Context context;
    /** Tables read by reloadActiveTcpConnections; a field so tests can use files of their own. */
    File[] sources = {new File("/proc/net/tcp"), new File("/proc/net/tcp6")};
    /** uid → socket count per state (index: st code). */
    private volatile Map<Integer, int[]> counts = new HashMap<>();

    private TcpConnectionManager(Context context) {
        this.context = context;
    }

    public static synchronized TcpConnectionManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton does not hold on to the Activity
            // that first asked for it.
            instance = new TcpConnectionManager(context.getApplicationContext());
        }
        return instance;
    }

    public void reloadActiveTcpConnections() {
        Map<Integer, int[]> map = new HashMap<>();
        for (File source : sources) {
            BufferedReader in = null;
            try {
                in = new BufferedReader(new FileReader(source));
                // Skips the table's header line.
                in.readLine();
                for (String line; (line = in.readLine()) != null; ) {
                    // After splitting on whitespace, index 3 is the st state in hex and index 7
                    // the uid in decimal; for example a row with st 0A and uid 10123 adds one to
                    // the entry for 10123 at index 10 (TCP_LISTEN).
                    String[] cols = line.trim().split("\\s+");
                    if (cols.length < 8) {
                        continue;
                    }
                    try {
                        int state = Integer.parseInt(cols[3], 16);
                        int uid = Integer.parseInt(cols[7]);
                        int[] perState = map.get(uid);
                        if (perState == null) {
                            // 16 slots cover every state a single hex digit can give; a code of
                            // 0x10 or above fails the range check below and is dropped, though its
                            // uid still gets an all-zero entry.
                            perState = new int[16];
                            map.put(uid, perState);
                        }
                        if (state >= 0 && state < perState.length) {
                            perState[state]++;
                        }
                    } catch (NumberFormatException e) {
                        // malformed line
                    }
                }
            } catch (IOException e) {
                // table missing or unreadable: no sockets from it
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // nothing to do
                    }
                }
            }
        }
        // The map is swapped in only after both tables are read; a missing table adds nothing, so
        // without tcp6 only IPv4 sockets are counted.
        counts = map;
    }

    /** Sockets in state (TCP_ESTABLISHED or TCP_LISTEN) owned by the package's uid, as of the last reload; 0 if unknown. */
    public int getTcpConnections(String packageName, int state) {
        try {
            int[] perState = counts.get(context.getPackageManager().getApplicationInfo(packageName, 0).uid);
            // state is used directly as an index, so it must lie in 0..15, the size of each
            // per-state array.
            return perState != null ? perState[state] : 0;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed has no uid, so it counts as having no sockets.
            return 0;
        }
    }
}
