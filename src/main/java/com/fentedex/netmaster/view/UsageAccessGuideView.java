/*
 * Wraps one long Toast showing the guide string with the app name filled in; create it with
 * newInstance, then call show.
 */
package com.fentedex.netmaster.view;

import android.app.Activity;
import android.widget.Toast;

import networkboost.booster.security.R;

/** A long toast, shown over the usage-access settings, that names the switch to turn on. */
public class UsageAccessGuideView {
    private final Toast toast;

    private UsageAccessGuideView(Activity activity) {
        // Built on the application context, so the toast holds no reference to the activity.
        toast = Toast.makeText(activity.getApplicationContext(),
                activity.getString(R.string.speed_usage_guide, activity.getString(R.string.app_name)), Toast.LENGTH_LONG);
    }

    public static UsageAccessGuideView newInstance(Activity activity) {
        return new UsageAccessGuideView(activity);
    }

    public void show() {
        toast.show();
    }
}
