/*
 * Binds WifiTodoItem entries to a ListView and picks one of two layouts per row: item_wifi_label
 * for label entries and item_wifi_list for networks. Label rows are disabled so they can't be
 * selected or clicked. A network row shows the SSID, a signal bar from the RSSI in level, a lock
 * unless encryptionMode is 1, and a status string mapped from the status code.
 */
package com.fentedex.netmaster.adapter;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fentedex.netmaster.beans.WifiTodoItem;
import com.fentedex.netmaster.home.WifiConnectFragment;

import java.util.List;

import networkboost.booster.security.R;

/** The Wi-Fi tab's list: label rows, and network rows with name, signal, lock and status text. */
public class WifiListAdapter extends BaseAdapter {
    private final List<WifiTodoItem> items;
    private final Activity activity;

    public WifiListAdapter(List<WifiTodoItem> items, Activity activity, WifiConnectFragment fragment) {
        this.items = items;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public WifiTodoItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // With two declared types the ListView recycles a row only into its own kind, which
        // getView depends on when it reuses convertView without checking which layout it has.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).isLabel() ? 0 : 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Makes the ListView ask isEnabled for each position, which is what keeps label rows from
        // being clicked.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !getItem(position).isLabel();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WifiTodoItem item = getItem(position);
        LayoutInflater inflater = activity.getLayoutInflater();
        if (item.isLabel()) {
            View view = convertView != null ? convertView : inflater.inflate(R.layout.item_wifi_label, parent, false);
            ((TextView) view.findViewById(R.id.wifi_label_text)).setText(item.getLabelText());
            return view;
        }
        View view = convertView != null ? convertView : inflater.inflate(R.layout.item_wifi_list, parent, false);
        ((TextView) view.findViewById(R.id.wifi_item_name)).setText(item.getSsid());
        ((ProgressBar) view.findViewById(R.id.wifi_item_signal)).setProgress(WifiManager.calculateSignalLevel(item.getLevel(), 5));
        view.findViewById(R.id.wifi_item_lock).setVisibility(item.getEncryptionMode() == 1 ? View.GONE : View.VISIBLE);
        ((TextView) view.findViewById(R.id.wifi_item_status)).setText(statusText(item.getStatus()));
        return view;
    }

    private int statusText(int status) {
        // Codes 2 and 3 both show as saved; -1, 1 and any other value fall through to the
        // tap-to-connect text.
        switch (status) {
            case 5:
                return R.string.tools_bar_wifi_connecting;
            case 4:
                return R.string.connected;
            case 2:
            case 3:
                return R.string.wifi_status_saved;
            default:
                return R.string.wifi_status_tap_to_connect;
        }
    }
}
