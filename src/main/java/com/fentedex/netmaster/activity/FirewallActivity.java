/*
 * Reads the BlockedAppsBean from the intent extra, sorts its package-to-count entries by count,
 * highest first, and adds one row per app with its label and count. A missing bean yields an empty
 * list and the empty view.
 */
package com.fentedex.netmaster.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.fentedex.netmaster.beans.BlockedAppsBean;
import com.fentedex.netmaster.utils.NumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import networkboost.booster.security.R;

/** The apps whose background network use was blocked, with their counts, most blocked first. */
public class FirewallActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firewall);
        bindActionBarBack();
        LinearLayout list = (LinearLayout) findViewById(R.id.firewall_list);
        BlockedAppsBean bean = (BlockedAppsBean) getIntent().getSerializableExtra("blockedApps");
        // Entries are copied into a list because a map cannot be sorted in place.
        List<Map.Entry<String, Integer>> apps = new ArrayList<Map.Entry<String, Integer>>();
        if (bean != null) {
            apps.addAll(bean.getBlockedApps().entrySet());
        }
        Collections.sort(apps, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
                // Comparing b to a reverses the natural order, e.g. counts 2, 7, 5 become 7, 5, 2;
                // equal counts keep the map's iteration order because the sort is stable.
                return b.getValue().compareTo(a.getValue());
            }
        });
        for (Map.Entry<String, Integer> app : apps) {
            addRow(list, getString(R.string.dest_firewall_item, appLabel(app.getKey()),
                    NumberUtils.formatNumber(this, app.getValue())));
        }
        findViewById(R.id.firewall_empty).setVisibility(apps.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
