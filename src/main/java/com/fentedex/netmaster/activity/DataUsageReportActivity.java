/*
 * Reads the last posted EventTodayWeekMonthFolw from the EventBus sticky store once, in onCreate,
 * and formats its byte counts into three rows. The screen does not register, so later posts do not
 * update it while it is open. With no sticky event yet, the rows are hidden and a none message is
 * shown.
 */
package com.fentedex.netmaster.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fentedex.netmaster.eventbus.message.EventTodayWeekMonthFolw;
import com.fentedex.netmaster.utils.FileSizeUtils;

import de.greenrobot.event.EventBus;
import networkboost.booster.security.R;

/**
 * Today's, this week's and this month's data use from the sticky EventTodayWeekMonthFolw; the
 * month also shows the monthly total when one is set.
 */
public class DataUsageReportActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_usage_report);
        bindActionBarBack();
        TextView today = (TextView) findViewById(R.id.usage_today);
        TextView week = (TextView) findViewById(R.id.usage_week);
        TextView month = (TextView) findViewById(R.id.usage_month);
        EventTodayWeekMonthFolw event = EventBus.getDefault().getStickyEvent(EventTodayWeekMonthFolw.class);
        if (event == null) {
            today.setVisibility(View.GONE);
            week.setVisibility(View.GONE);
            month.setVisibility(View.GONE);
            findViewById(R.id.usage_none).setVisibility(View.VISIBLE);
            // Returning early leaves the rows hidden and avoids reading fields of a null event.
            return;
        }
        today.setText(getString(R.string.dest_usage_today, FileSizeUtils.formatFileSize(this, event.todayFlow)));
        week.setText(getString(R.string.dest_usage_week, FileSizeUtils.formatFileSize(this, event.weekFlow)));
        String used = FileSizeUtils.formatFileSize(this, event.usedFlow);
        // A total of zero or less means none is set, so the month row then shows only the used
        // amount.
        month.setText(event.totalMonthFlow > 0
                ? getString(R.string.dest_usage_month_total, used, FileSizeUtils.formatFileSize(this, event.totalMonthFlow))
                : getString(R.string.dest_usage_month, used));
    }
}
