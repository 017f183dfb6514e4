/*
 * Reports whether the device's SIM is ready for use.
 */
package com.fentedex.netmaster.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public final class SimUtil {

    /** True when a SIM is in the ready state. */
    public static boolean isSimNormal(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // An absent, locked, PIN-required or unknown SIM all give false.
        return tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }
}
