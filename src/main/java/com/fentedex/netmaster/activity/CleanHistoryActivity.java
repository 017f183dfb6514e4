/*
 * Builds one text row per boost record read from the history DAO: the description, the time
 * formatted for the device's locale, then the labels of the boosted apps. Rows follow the order
 * findAllItems returns; an empty result shows the empty view instead.
 */
package com.fentedex.netmaster.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.fentedex.netmaster.database.DatabaseManager;
import com.fentedex.netmaster.database.HistoryDao;
import com.fentedex.netmaster.database.HistoryRecord;
import com.fentedex.netmaster.database.PackageRecord;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import networkboost.booster.security.R;

/** The boost history, newest first: description, time and the apps of each boost. */
public class CleanHistoryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clean_history);
        bindActionBarBack();
        LinearLayout list = (LinearLayout) findViewById(R.id.history_list);
        // createItemDao returns a general DAO, so the cast has to match TYPE_HISTORY.
        List<HistoryRecord> records = ((HistoryDao) DatabaseManager.getInstance().createItemDao(DatabaseManager.TYPE_HISTORY)).findAllItems();
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        for (HistoryRecord record : records) {
            StringBuilder text = new StringBuilder();
            text.append(record.getDescription()).append('\n').append(format.format(new Date(record.getTimestamp())));
            // The first app goes on its own line and later ones follow after commas, e.g. "Maps,
            // Mail".
            String separator = "\n";
            for (PackageRecord pkg : record.getPackageinfo()) {
                text.append(separator).append(appLabel(pkg.getPackagsname()));
                separator = ", ";
            }
            addRow(list, text);
        }
        findViewById(R.id.history_empty).setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
