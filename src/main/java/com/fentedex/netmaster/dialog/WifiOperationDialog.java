/*
 * Lists operations for one Wi-Fi entry using two fixed id groups: seven buttons for the connected
 * network and three for a saved one. The constructor wires every button to this dialog once.
 * setData hides them all and shows only the group that matches the item's status, so one instance
 * can be reused for different items. A click passes the clicked view and the current item to the
 * listener, which tells operations apart by view id.
 */
package com.fentedex.netmaster.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fentedex.netmaster.beans.WifiTodoItem;

import networkboost.booster.security.R;

/**
 * The operations on the connected or a saved network, as buttons with the wifi_todo_* ids. A tap
 * dismisses the dialog and hands the tapped view to the listener.
 */
public class WifiOperationDialog extends Dialog implements View.OnClickListener {
    /**
     * wifi_todo_modify_password is in both groups, so it shows for either status; every other id
     * belongs to one group only.
     */
    private static final int[] CONNECTED_IDS = {R.id.wifi_todo_safe_check, R.id.wifi_todo_speed_test,
            R.id.wifi_todo_rubnet_check, R.id.wifi_todo_single_improve, R.id.wifi_todo_disconnect,
            R.id.wifi_todo_remove_password, R.id.wifi_todo_modify_password};
    private static final int[] SAVED_IDS = {R.id.wifi_todo_connect, R.id.wifi_todo_remove_password2,
            R.id.wifi_todo_modify_password};

    public interface OnOperateListener {
        void onOperateClick(View view, WifiTodoItem item);
    }

    private final OnOperateListener listener;
    private WifiTodoItem item;

    /** unused: not read; callers pass null. */
    public WifiOperationDialog(Activity activity, Object unused, OnOperateListener listener) {
        super(activity, R.style.dialog);
        this.listener = listener;
        setContentView(R.layout.dialog_wifi_operation);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Click listeners are set once here; visibility alone decides which buttons can be tapped.
        for (int id : CONNECTED_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        for (int id : SAVED_IDS) {
            findViewById(id).setOnClickListener(this);
        }
    }

    /** Shows the operations of item: those of the connected network (status 4), else of a saved one (status 3). */
    public void setData(Activity activity, WifiTodoItem item) {
        this.item = item;
        ((TextView) findViewById(R.id.wifi_todo_title)).setText(item.getSsid());
        // Hiding everything first clears the previous item's group; the shared modify button is
        // hidden and then shown again.
        for (int id : CONNECTED_IDS) {
            findViewById(id).setVisibility(View.GONE);
        }
        for (int id : SAVED_IDS) {
            findViewById(id).setVisibility(View.GONE);
        }
        // Any status other than 4, not only 3, falls to the saved group.
        for (int id : item.getStatus() == 4 ? CONNECTED_IDS : SAVED_IDS) {
            findViewById(id).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Dismisses first, then passes item, which is whatever setData set last.
        dismiss();
        listener.onOperateClick(v, item);
    }
}
