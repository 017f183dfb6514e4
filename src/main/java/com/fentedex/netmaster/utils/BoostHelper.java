/*
 * Builds the list of running user apps that a boost offers to stop, orders it, and stops single
 * apps. getRunningAppData merges package names from running processes and services and drops this
 * app, the ignore table and the save list. It also skips system and unresolvable packages, then
 * fills each entry with received bytes and TCP counts. formatList is meant to run on that list
 * afterwards: it sorts by connection count and writes the largest size and the category into
 * AppBoostInfo's static fields, which all entries share. killapp stops one package at a time.
 */
package com.fentedex.netmaster.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.beans.AppBoostInfo;
import com.fentedex.netmaster.database.IgnoreAppDao;
import com.fentedex.netmaster.database.IgnoreRecord;
import com.fentedex.netmaster.manager.PreferenceHelper;
import com.fentedex.netmaster.manager.TcpConnectionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Finds the running user apps that a boost can stop, orders them, and stops them. */
public class BoostHelper {

    /**
     * The running user apps, except this app, the ignored ones and those kept from the last boost;
     * all selected. pushData (package to established connections), when given, supplies the
     * established counts of the packages it holds.
     */
    public List<AppBoostInfo> getRunningAppData(Context context, ApplicationEx app, HashMap<String, Long> pushData) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Insertion-ordered and duplicate-free, so a package with several processes or services
        // yields one entry, in first-seen order.
        Set<String> running = new LinkedHashSet<String>();
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo p : processes) {
                if (p.pkgList != null) {
                    Collections.addAll(running, p.pkgList);
                } else if (p.processName != null) {
                    // Without a package list, the process name is cut at the first colon, so a
                    // sub-process such as "com.a:remote" counts as "com.a".
                    running.add(p.processName.split(":")[0]);
                }
            }
        }
        // Packages with running services join the set, which drops any already seen; at most 500
        // services are asked for.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(500);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo s : services) {
                running.add(s.service.getPackageName());
            }
        }
        // These packages are never offered: this app itself, every package in the ignore table and
        // those in the application's save list.
        Set<String> skipped = new HashSet<String>();
        skipped.add(context.getPackageName());
        for (IgnoreRecord record : new IgnoreAppDao().findAllItems()) {
            skipped.add(record.getPackageinfo().getPackagsname());
        }
        skipped.addAll(app.getSavePkgNameList());
        // Chooses where getRxBytesManual reads traffic: TrafficStats when true (the default), the
        // /proc counters otherwise.
        boolean support = new PreferenceHelper(context).getBoolean("support", true);
        TcpConnectionManager tcp = TcpConnectionManager.getInstance(context);
        // Refreshes the connection table once, before the per-package lookups below read from it.
        tcp.reloadActiveTcpConnections();
        PackageManager pm = context.getPackageManager();
        List<AppBoostInfo> result = new ArrayList<AppBoostInfo>();
        for (String pkg : running) {
            if (skipped.contains(pkg)) {
                continue;
            }
            ApplicationInfo ai;
            try {
                // A name the package manager cannot resolve is skipped rather than shown without a
                // label or icon.
                ai = pm.getApplicationInfo(pkg, 0);
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            // Apps flagged as system are never offered.
            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            AppBoostInfo info = new AppBoostInfo();
            // The concatenation turns the CharSequence label into a String.
            info.label = "" + ai.loadLabel(pm);
            info.icon = ai.loadIcon(pm);
            info.packageName = pkg;
            info.size = FileSizeUtils.getRxBytesManual(ai.uid, support);
            // A count in pushData wins over the freshly read table; with no pushData, or no entry
            // for the package, the established count comes from tcp. The listen count always comes
            // from tcp.
            Long pushed = pushData == null ? null : pushData.get(pkg);
            info.setTcpEstablishedCount(pushed != null ? pushed.intValue()
                    : tcp.getTcpConnections(pkg, TcpConnectionManager.TCP_ESTABLISHED));
            info.setTcpListenCount(tcp.getTcpConnections(pkg, TcpConnectionManager.TCP_LISTEN));
            info.selected = true;
            result.add(info);
        }
        return result;
    }

    /**
     * Sorts the list by connections (most first), marks it as running apps (category 3) and makes
     * its largest size the base of getRate(). Returns the same list.
     */
    public List<AppBoostInfo> formatList(Context context, List<AppBoostInfo> list) {
        // Sorts in descending order of established plus listening connections, so entries with 5
        // and 3 connections come out 5 first. Collections.sort is stable, so ties keep the order
        // that getRunningAppData produced.
        Collections.sort(list, new Comparator<AppBoostInfo>() {
            @Override
            public int compare(AppBoostInfo a, AppBoostInfo b) {
                int ca = a.getTcpEstablishedCount() + a.getTcpListenCount();
                int cb = b.getTcpEstablishedCount() + b.getTcpListenCount();
                return ca < cb ? 1 : (ca == cb ? 0 : -1);
            }
        });
        // Ends as the largest received size, or 0 for an empty list.
        long max = 0;
        for (AppBoostInfo info : list) {
            max = Math.max(max, info.size);
        }
        // Both fields are static, so they hold for every AppBoostInfo, and a later call with
        // another list replaces them.
        AppBoostInfo.maxSize = max;
        AppBoostInfo.category = 3;
        return list;
    }

    /**
     * Asks the system to kill the package's background processes; a process in the foreground is
     * not affected.
     */
    public void killapp(Context context, String pkg) {
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).killBackgroundProcesses(pkg);
    }
}
