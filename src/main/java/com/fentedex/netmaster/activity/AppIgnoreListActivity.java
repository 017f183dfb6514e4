/*
 * Lists the package records stored in IgnoreAppDao as rows with each app's label and icon; a tap
 * deletes that record and rebuilds the whole list from the database. The result is set before any
 * change is made, so leaving the screen by any route reports it.
 */
package com.fentedex.netmaster.activity;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentedex.netmaster.database.IgnoreAppDao;
import com.fentedex.netmaster.database.IgnoreRecord;
import com.fentedex.netmaster.database.PackageRecord;
import com.fentedex.netmaster.manager.DensityUtil;

import java.util.List;

import networkboost.booster.security.R;

/**
 * The apps on the boost ignore list; tapping one takes it off the list. The result is always
 * RESULT_OK, so the caller rebuilds its list.
 */
public class AppIgnoreListActivity extends BaseActivity {
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_ignore_list);
        bindActionBarBack();
        list = (LinearLayout) findViewById(R.id.ignore_list);
        setResult(RESULT_OK);
        refresh();
    }

    private void refresh() {
        // Clearing first lets refresh run again after a delete without doubling the rows.
        list.removeAllViews();
        final IgnoreAppDao dao = new IgnoreAppDao();
        List<IgnoreRecord> records = dao.findAllItems();
        PackageManager pm = getPackageManager();
        // setCompoundDrawables draws an icon only within its bounds, so each icon is given a
        // square of iconSize.
        int iconSize = DensityUtil.dp2Px(40);
        for (IgnoreRecord record : records) {
            final PackageRecord pkg = record.getPackageinfo();
            String name = pkg.getPackagsname();
            // The row is added with the package name first, so it stays readable when the lookup
            // below fails.
            TextView row = addRow(list, name);
            try {
                ApplicationInfo info = pm.getApplicationInfo(name, 0);
                row.setText(pm.getApplicationLabel(info));
                Drawable icon = pm.getApplicationIcon(info);
                icon.setBounds(0, 0, iconSize, iconSize);
                row.setCompoundDrawables(icon, null, null, null);
            } catch (PackageManager.NameNotFoundException e) {
                // Not installed: the row shows the package name.
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // pkg is captured per row, so a tap removes that row's package; refresh then
                    // rereads the DAO.
                    dao.deleteItem(pkg);
                    refresh();
                }
            });
        }
        findViewById(R.id.ignore_empty).setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
