/*
 * One fixed set of package names that app lists check against before showing an entry.
 */
package com.fentedex.netmaster.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Packages that the app lists never show: this app and the system's own. */
public class AppListFilter {
    /**
     * unmodifiableSet makes add and remove throw UnsupportedOperationException, so every caller
     * sees the same list.
     */
    public static final Set<String> EXCLUDED_PACKAGES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "networkboost.booster.security", "android", "com.android.systemui", "com.android.phone", "system")));
}
