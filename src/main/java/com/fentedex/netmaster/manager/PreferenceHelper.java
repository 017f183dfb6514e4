/*
 * Wraps one private SharedPreferences file with long and boolean accessors;
 * AppUtils.countBoostFrequency opens the same file directly, so its "boost_frequency" counter sits
 * beside these keys.
 */
package com.fentedex.netmaster.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, in the shared preferences file "com.powerwifi_pref".
 */
public class PreferenceHelper {
    private final SharedPreferences prefs;

    public PreferenceHelper(Context context) {
        prefs = context.getSharedPreferences("com.powerwifi_pref", Context.MODE_PRIVATE);
    }

    public void setLong(String key, long value) {
        // apply writes to disk in the background, but the in-memory values change at once, so a
        // getLong right after this call already sees the new value.
        prefs.edit().putLong(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }
}
