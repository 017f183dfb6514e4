/*
 * Fills the result screen from the extras put by ActivityNavigator.toSaveResultSpeedBoost. Only a
 * resultType of 3 shows the numbers. A missing type defaults to 1, the no-boost case, which shows
 * the app_not_found text and hides the two count rows.
 */
package com.fentedex.netmaster.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.utils.NumberUtils;

import networkboost.booster.security.R;

/**
 * The result of a speed boost. resultType 3: the saved size, the apps boosted and the connections
 * closed; any other type: that no app needed a boost. Back opens the main screen when the boost was
 * entered from the tool bar.
 */
public class SaveResultActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_result);
        bindActionBarBack();
        TextView size = (TextView) findViewById(R.id.save_result_size);
        TextView apps = (TextView) findViewById(R.id.save_result_apps);
        TextView connections = (TextView) findViewById(R.id.save_result_connections);
        if (getIntent().getIntExtra("resultType", 1) == 3) {
            size.setText(getString(R.string.dest_result_saved,
                    FileSizeUtils.formatFileSize(this, getIntent().getLongExtra("savedBytes", 0))));
            int cleaned = getIntent().getIntExtra("cleanedCount", 0);
            int closed = getIntent().getIntExtra("connectionCount", 0);
            // getQuantityString picks the plural form from the raw count and formats the localized
            // number into it, e.g. cleaned 1 uses the one form.
            apps.setText(getResources().getQuantityString(R.plurals.dest_result_apps, cleaned,
                    NumberUtils.formatNumber(this, cleaned)));
            connections.setText(getResources().getQuantityString(R.plurals.dest_result_connections, closed,
                    NumberUtils.formatNumber(this, closed)));
        } else {
            size.setText(R.string.app_not_found);
            apps.setVisibility(View.GONE);
            connections.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // toMain clears the screens above an existing main screen, so back lands on the home page
        // rather than on the boost screen.
        if (isEnterToolsbar()) {
            ActivityNavigator.toMain(this, 0);
        }
        finish();
    }
}
