/*
 * Reuses AccessibilityGuideDialog.build with its own message, so the layout and the
 * dismiss-then-run click order are the same; the action calls openPopupWindow on the listener.
 */
package com.fentedex.netmaster.dialog;

import android.app.Activity;
import android.app.Dialog;

import networkboost.booster.security.R;

/** Explains that MIUI must allow this app's pop-up windows; the button opens that permission screen. */
public class MiuiPermissionDialog extends Dialog {

    public interface PermissionListener {
        void openPopupWindow();
    }

    private PermissionListener listener;

    public MiuiPermissionDialog(Activity activity) {
        super(activity, R.style.dialog);
        AccessibilityGuideDialog.build(this, R.string.boost_miui_permission_guide, new Runnable() {
            @Override
            public void run() {
                // Read at click time, so setListener may follow the constructor; without a
                // listener the button only closes the dialog.
                if (listener != null) {
                    listener.openPopupWindow();
                }
            }
        });
    }

    public void setListener(PermissionListener listener) {
        this.listener = listener;
    }
}
