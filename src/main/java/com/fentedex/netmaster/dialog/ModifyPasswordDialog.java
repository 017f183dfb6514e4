/*
 * Shows the SSID of a WifiTodoItem and a password field; Save checks the password against the
 * item's encryption mode with WifiPasswordDialog.isPasswordValid. NetworkTypeUtil turns a valid
 * password into a WifiConfiguration, connects with it and drops the old configuration. The stored
 * record is then updated by BSSID, and the fragment's list is refreshed.
 */
package com.fentedex.netmaster.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.net.wifi.WifiConfiguration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fentedex.netmaster.beans.WifiTodoItem;
import com.fentedex.netmaster.home.WifiConnectFragment;
import com.fentedex.netmaster.home.WifiPasswordDialog;
import com.fentedex.netmaster.manager.NetworkTypeUtil;
import com.fentedex.netmaster.manager.WifiRecordManager;

import networkboost.booster.security.R;

/** Takes a new password for a saved network, saves it to a new configuration and reconnects. */
public class ModifyPasswordDialog extends Dialog {

    public ModifyPasswordDialog(Activity activity, final WifiTodoItem item, final NetworkTypeUtil networkUtil,
                                final WifiConnectFragment fragment) {
        super(activity, R.style.dialog);
        setContentView(R.layout.dialog_modify_password);
        // Sets the window width to match the parent so the input spans the screen.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((TextView) findViewById(R.id.wifi_modify_title)).setText(item.getSsid());
        final EditText input = (EditText) findViewById(R.id.wifi_modify_input);
        findViewById(R.id.wifi_modify_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = input.getText().toString();
                if (!WifiPasswordDialog.isPasswordValid(item.getEncryptionMode(), password)) {
                    input.setError(getContext().getString(R.string.wifi_password_invalid));
                    // An invalid password marks the field with an error and keeps the dialog open;
                    // nothing is saved or connected.
                    return;
                }
                WifiConfiguration config = networkUtil.createWifiInfo(item.getSsid(), password, item.getEncryptionMode());
                networkUtil.connectNetworkAndDeleteOldConfi(config);
                // The record is looked up by BSSID, not by the SSID shown in the title.
                WifiRecordManager.getInstance(getContext()).updatePassword(item.getBssid(), password);
                fragment.refreshListView();
                dismiss();
            }
        });
    }
}
