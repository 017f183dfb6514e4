/*
 * Shows a message built from speed_usage_message with the app name filled in, and one button.
 */
package com.fentedex.netmaster.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import networkboost.booster.security.R;

/** Explains why usage access is needed; its button asks the listener to open the settings. */
public class UsageAccessDialog extends Dialog {

    public interface Listener {
        void opensystemsting();
    }

    private Listener listener;

    public UsageAccessDialog(Activity activity) {
        super(activity, R.style.dialog);
        setContentView(R.layout.dialog_usage_access);
        ((TextView) findViewById(R.id.speed_usage_message)).setText(
                activity.getString(R.string.speed_usage_message, activity.getString(R.string.app_name)));
        findViewById(R.id.speed_usage_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional and runs before dismiss; the dialog closes on every
                // click either way.
                if (listener != null) {
                    listener.opensystemsting();
                }
                dismiss();
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
