/*
 * Builds the update prompt from home_dialog_update and routes both buttons to one UpdateListener.
 * Update calls updateApp directly and leaves the dialog open. Cancel calls cancel(), which fires
 * the cancel listener, so Cancel and Back both end in the same CancleupdateApp call.
 */
package com.fentedex.netmaster.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import networkboost.booster.security.R;

/**
 * Offers an update: a title, a description and the Update and Cancel buttons. Back counts as
 * Cancel. The listener, set before the dialog shows, decides what each button does (the dialog
 * stays open otherwise).
 */
public class UpdateDialog extends Dialog {

    public interface UpdateListener {
        void updateApp();

        void CancleupdateApp();
    }

    private final TextView titleView, descriptionView;
    private UpdateListener listener;

    public UpdateDialog(Activity activity) {
        super(activity, R.style.dialog);
        setContentView(R.layout.home_dialog_update);
        titleView = (TextView) findViewById(R.id.home_update_title);
        descriptionView = (TextView) findViewById(R.id.home_update_description);
        // Only outside touches are blocked; Back still cancels and so reaches onCancel.
        setCanceledOnTouchOutside(false);
        findViewById(R.id.home_update_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.updateApp();
            }
        });
        findViewById(R.id.home_update_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.CancleupdateApp();
            }
        });
    }

    /**
     * Overrides Dialog.setTitle to write into the layout's own title view instead of the window
     * title.
     */
    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setDescription(String description) {
        descriptionView.setText(description);
    }

    public void setOnUpdateListener(UpdateListener listener) {
        this.listener = listener;
    }
}
