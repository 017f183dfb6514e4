/*
 * Builds a guide dialog from the shared layout boost_dialog_guide and forwards its button to a
 * listener. MiuiPermissionDialog also uses the static build method. Both dialogs therefore share
 * one layout and one click path: dismiss first, then run the given action.
 */
package com.fentedex.netmaster.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import networkboost.booster.security.R;

/** Explains that the strong boost needs the accessibility service; the button opens its settings. */
public class AccessibilityGuideDialog extends Dialog {

    public interface AccessibilityGuideListener {
        void opensystemsting();
    }

    private AccessibilityGuideListener listener;

    public AccessibilityGuideDialog(Activity activity) {
        super(activity, R.style.dialog);
        build(this, R.string.boost_accessibility_guide, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.opensystemsting();
                }
            }
        });
    }

    public void setListener(AccessibilityGuideListener listener) {
        this.listener = listener;
    }

    /** Fills the dialog with boost_dialog_guide: the message and a button that dismisses it and runs action. */
    static void build(final Dialog dialog, int messageRes, final Runnable action) {
        dialog.setContentView(R.layout.boost_dialog_guide);
        ((TextView) dialog.findViewById(R.id.boost_dialog_text)).setText(messageRes);
        dialog.findViewById(R.id.boost_dialog_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before running the action, so the dialog is already closing when the
                // action opens the settings.
                dialog.dismiss();
                action.run();
            }
        });
    }
}
