/*
 * Holds the process-wide application object: onCreate stores it for getInstance, writes the
 * install time once and starts NetworkMonitor. The boost skip list is replaced as a whole and read
 * as a copy, both under the object's lock, so callers never share the live list.
 */
package com.fentedex.netmaster;

import android.app.Application;

import com.fentedex.netmaster.manager.PreferenceHelper;
import com.fentedex.netmaster.service.NetworkMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * The application. It remembers the packages of the last boost, which the next scan skips, and
 * the install time that the home page counts days from, and starts the network monitor.
 */
public class ApplicationEx extends Application {
    /**
     * Set in onCreate; null until the application has been created.
     */
    private static ApplicationEx instance;
    private final List<String> savePkgNameList = new ArrayList<String>();

    public static ApplicationEx getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        PreferenceHelper pref = new PreferenceHelper(this);
        // Zero means nothing stored yet, so the first start writes the time and later starts keep
        // it.
        if (pref.getLong("inStall_time", 0) == 0) {
            pref.setLong("inStall_time", System.currentTimeMillis());
        }
        NetworkMonitor.start(this);
    }

    public synchronized void addSavePkgNameList(List<String> pkgNames) {
        savePkgNameList.clear();
        savePkgNameList.addAll(pkgNames);
    }

    public synchronized List<String> getSavePkgNameList() {
        return new ArrayList<String>(savePkgNameList);
    }
}
