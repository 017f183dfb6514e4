/*
 * Holds one constant array of package names and no logic.
 */
package com.fentedex.netmaster.utils;

/** Packages whose external cache folder (Android/data/<name>/cache) is kept aside while the system cache is freed. */
public class CacheDirs {
    public static final String[] cacheDirNames = {"networkboost.booster.security"};
}
