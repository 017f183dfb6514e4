/*
 * Supplies one non-clickable item_wifi_off row while Wi-Fi is off. Each bind reads the used and
 * monthly total data sizes from the fragment again, so notifyDataSetChanged refreshes them. The
 * open button calls back into the fragment.
 */
package com.fentedex.netmaster.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fentedex.netmaster.home.WifiConnectFragment;
import com.fentedex.netmaster.utils.FileSizeUtils;

import networkboost.booster.security.R;

/** The Wi-Fi tab's list while Wi-Fi is off: this month's data usage and a button that turns Wi-Fi on. */
public class WifiOffAdapter extends BaseAdapter {
    private final Activity activity;
    private final WifiConnectFragment fragment;

    public WifiOffAdapter(Activity activity, WifiConnectFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // The row itself is never selectable; only its button reacts to taps.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.item_wifi_off, parent, false);
        long used = fragment.getUsedDataSize();
        long total = fragment.geTotalMonthFlow();
        TextView usage = (TextView) view.findViewById(R.id.wifi_off_usage);
        // Hidden when nothing has been used, though its text is still set below.
        usage.setVisibility(used > 0 ? View.VISIBLE : View.GONE);
        // A positive total is shown alongside the used amount; with a total of 0 or less only the
        // used amount is formatted into the text.
        if (total > 0) {
            usage.setText(activity.getString(R.string.wifi_off_used_total, FileSizeUtils.formatFileSize(activity, used),
                    FileSizeUtils.formatFileSize(activity, total)));
        } else {
            usage.setText(activity.getString(R.string.wifi_off_used, FileSizeUtils.formatFileSize(activity, used)));
        }
        view.findViewById(R.id.wifi_off_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.openWifi();
            }
        });
        return view;
    }
}
