/*
 * Binds a list of RunningAppInfo to item_app_speed rows for a ListView, one row per entry in the
 * list's order. getView reuses a recycled row when it gets one and sets every field again, so
 * nothing from the previous entry is left behind. App icons come from the package manager through
 * getIcon, which remembers each lookup per package name in the icons map for as long as the
 * adapter lives.
 */
package com.fentedex.netmaster.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentedex.netmaster.beans.RunningAppInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import networkboost.booster.security.R;

/** Rows of the network speed screen: icon, name, connections, ignored mark, down and up speed. */
public class AppSpeedAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Held by reference, not copied, so after the caller changes the list it must call
     * notifyDataSetChanged for the rows to follow.
     */
    private final List<RunningAppInfo> apps;
    /**
     * Icons keyed by package name, including null for packages whose lookup failed, so each
     * package is asked of the package manager at most once; entries are never removed.
     */
    private final Map<String, Drawable> icons = new HashMap<String, Drawable>();

    public AppSpeedAdapter(Context context, List<RunningAppInfo> apps) {
        this.context = context;
        this.apps = apps;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_app_speed, parent, false);
        }
        RunningAppInfo info = apps.get(position);
        ((ImageView) convertView.findViewById(R.id.speed_row_icon)).setImageDrawable(getIcon(info.getpName()));
        ((TextView) convertView.findViewById(R.id.speed_row_name)).setText(info.getName());
        // Established plus listening TCP connections, which is also the plural quantity: 3
        // established and 1 listening shows 4 with the form for 4.
        int connections = info.getTcpEstablishedCount() + info.getTcpListenCount();
        ((TextView) convertView.findViewById(R.id.speed_row_connections)).setText(context.getResources().getQuantityString(
                R.plurals.speed_connections, connections, connections));
        convertView.findViewById(R.id.speed_row_ignored).setVisibility(info.isIgnoreApp() ? View.VISIBLE : View.GONE);
        ((TextView) convertView.findViewById(R.id.speed_row_down)).setText(
                info.getDownSpeed() == null ? "" : context.getString(R.string.speed_row_down, info.getDownSpeed()));
        ((TextView) convertView.findViewById(R.id.speed_row_up)).setText(
                info.getUpSpeed() == null ? "" : context.getString(R.string.speed_row_up, info.getUpSpeed()));
        return convertView;
    }

    /** The app's icon, null when the package is gone. */
    private Drawable getIcon(String packageName) {
        // Uses containsKey rather than a null check on get, so a cached null still counts as
        // looked up and a missing package is not retried on every bind.
        if (!icons.containsKey(packageName)) {
            Drawable icon = null;
            try {
                icon = context.getPackageManager().getApplicationIcon(packageName);
            } catch (Exception e) {
            }
            icons.put(packageName, icon);
        }
        return icons.get(packageName);
    }
}
