/*
 * Shows a list of AppBoostInfo as item_clean_app rows, filling each row's icon and label from the
 * entry's public fields. The list is held by reference, so changes to it appear after
 * notifyDataSetChanged. Once recycle has run, the adapter reports no rows and is not meant to
 * build views again.
 */
package com.fentedex.netmaster.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentedex.netmaster.beans.AppBoostInfo;

import java.util.List;

import networkboost.booster.security.R;

/** The apps being boosted: one row (item_clean_app) with icon and label each. */
public class CleanListAdapter extends BaseAdapter {
    private Activity activity;
    private List<AppBoostInfo> apps;

    public CleanListAdapter(Activity activity, List<AppBoostInfo> apps) {
        this.activity = activity;
        this.apps = apps;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, and recycle relies on this to stop the ListView from asking
        // for rows once activity is null.
        return apps == null ? 0 : apps.size();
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
            convertView = activity.getLayoutInflater().inflate(R.layout.item_clean_app, parent, false);
        }
        AppBoostInfo info = apps.get(position);
        ((ImageView) convertView.findViewById(R.id.clean_app_icon)).setImageDrawable(info.icon);
        ((TextView) convertView.findViewById(R.id.clean_app_label)).setText(info.label);
        return convertView;
    }

    /** Drops the references to the activity and the list; the adapter is then empty. */
    public void recycle() {
        activity = null;
        apps = null;
        // Makes the attached ListView read getCount again, which is now 0, so getView is never
        // called with the nulled activity.
        notifyDataSetChanged();
    }
}
