/*
 * Builds the password dialog from its layout, with the network's SSID as the title. A tap on
 * connect checks the typed text with isPasswordValid. Invalid text shows an error on the field and
 * leaves the dialog open. Valid text goes to the subclass's onclick, and then the dialog closes.
 */
package com.fentedex.netmaster.home;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fentedex.netmaster.beans.WifiTodoItem;

import networkboost.booster.security.R;

/**
 * Asks for the password of a network (no field for an open one) and hands it to onclick when the
 * connect button is tapped.
 */
public abstract class WifiPasswordDialog extends Dialog {

    public WifiPasswordDialog(Activity activity, final WifiTodoItem item) {
        super(activity, R.style.dialog);
        setContentView(R.layout.dialog_wifi_password);
        ((TextView) findViewById(R.id.wifi_password_title)).setText(item.getSsid());
        final EditText input = (EditText) findViewById(R.id.wifi_password_input);
        // Mode 1 needs no password, so the field is hidden and its text is never read.
        input.setVisibility(item.getEncryptionMode() == 1 ? View.GONE : View.VISIBLE);
        findViewById(R.id.wifi_password_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An open network always passes "", even if the hidden field holds text.
                String password = item.getEncryptionMode() == 1 ? "" : input.getText().toString();
                // Example: WPA (mode 3) with "abc" gives length 3 < 8, so the field shows an error
                // and onclick is not called.
                if (!isPasswordValid(item.getEncryptionMode(), password)) {
                    input.setError(getContext().getString(R.string.wifi_password_invalid));
                    return;
                }
                onclick(item, password, item.getEncryptionMode());
                // Dismissing after onclick means the subclass runs while the dialog is still
                // showing.
                dismiss();
            }
        });
    }

    /**
     * Called only after the password passed isPasswordValid; securityMode is the item's encryption
     * mode, read at the tap.
     */
    public abstract void onclick(WifiTodoItem item, String password, int securityMode);

    /** Whether password fits the encryption mode: WPA (3) needs 8 characters, WEP (2) one. */
    public static boolean isPasswordValid(int encryptionMode, String password) {
        // Any other mode, open included, has minimum 0, so even "" passes.
        int min = encryptionMode == 3 ? 8 : (encryptionMode == 2 ? 1 : 0);
        return password.length() >= min;
    }
}
