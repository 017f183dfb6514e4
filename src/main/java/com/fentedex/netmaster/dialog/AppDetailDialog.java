/*
 * Shows the details of one RunningAppInfo: name, version, install date, size, download and upload
 * speed, and connection count. It also has an ignore button whose label follows
 * info.isIgnoreApp(). initData fills every view and can be called again to show another app. A
 * button click writes the change through IgnoreAppDao and flips the flag on the same
 * RunningAppInfo object. It then notifies the listener and dismisses, so the caller's own item
 * already holds the new state.
 */
package com.fentedex.netmaster.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.TextView;

import com.fentedex.netmaster.beans.RunningAppInfo;
import com.fentedex.netmaster.database.IgnoreAppDao;
import com.fentedex.netmaster.database.IgnoreRecord;
import com.fentedex.netmaster.database.PackageRecord;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.utils.LayoutUtils;

import java.text.DateFormat;
import java.util.Date;

import networkboost.booster.security.R;

/**
 * Details of one app on the network speed screen, with a button that puts the app on the ignore
 * list or takes it off, tells the listener and closes the dialog.
 */
public class AppDetailDialog extends Dialog implements View.OnClickListener {

    public interface OnIgnoreButtonClickListener {
        void onIgnoreButtonClick();
    }

    private final Activity activity;
    /**
     * Set by initData; onClick reads and flips this object's ignore flag, so the change shows in
     * the caller's object too.
     */
    private RunningAppInfo info;
    private OnIgnoreButtonClickListener listener;

    public AppDetailDialog(Activity activity, RunningAppInfo info) {
        super(activity, R.style.dialog);
        this.activity = activity;
        setContentView(R.layout.dialog_app_detail);
        findViewById(R.id.speed_detail_button).setOnClickListener(this);
        initData(info);
    }

    public void setIgnoreButtonClickListener(OnIgnoreButtonClickListener listener) {
        this.listener = listener;
    }

    /** Shows info's details. */
    public void initData(RunningAppInfo info) {
        this.info = info;
        setText(R.id.speed_detail_name, info.getName());
        setText(R.id.speed_detail_version, activity.getString(R.string.speed_detail_version,
                info.getVresion() == null ? "" : info.getVresion()));
        setText(R.id.speed_detail_date, activity.getString(R.string.speed_detail_installed,
                DateFormat.getDateInstance(DateFormat.MEDIUM, LayoutUtils.getLocale(activity)).format(new Date(info.getDate()))));
        setText(R.id.speed_detail_size, activity.getString(R.string.speed_detail_size,
                FileSizeUtils.formatFileSize(activity, size(info))));
        setText(R.id.speed_detail_down, activity.getString(R.string.speed_detail_download,
                FileSizeUtils.formatFileSize(activity, info.getDownSpeedLong()) + "/s"));
        setText(R.id.speed_detail_up, activity.getString(R.string.speed_detail_upload,
                FileSizeUtils.formatFileSize(activity, info.getUpSpeedLong()) + "/s"));
        // Adds established and listening TCP sockets; e.g. 3 established and 1 listening give 4,
        // which picks the plural form for 4 and fills in 4.
        int connections = info.getTcpEstablishedCount() + info.getTcpListenCount();
        setText(R.id.speed_detail_connections, activity.getResources().getQuantityString(R.plurals.speed_connections,
                connections, connections));
        setText(R.id.speed_detail_button, activity.getString(info.isIgnoreApp() ? R.string.speed_remove_ignore : R.string.speed_ignore));
    }

    /**
     * The entry's size; when it has none on API 26+, where the screen's getPackageSizeInfo lookup
     * no longer exists, the size from StorageStatsManager (needs usage access, else 0).
     */
    private long size(RunningAppInfo info) {
        // A positive stored size is used as it is; below API 26 a zero size is returned as 0 with
        // no second lookup.
        if (info.getSize() > 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return info.getSize();
        }
        try {
            StorageStats stats = ((StorageStatsManager) activity.getSystemService(Context.STORAGE_STATS_SERVICE))
                    .queryStatsForPackage(StorageManager.UUID_DEFAULT, info.getpName(), Process.myUserHandle());
            // App code plus data bytes, without cache; any failure, such as missing usage access
            // or an unknown package, is caught and gives 0.
            return stats.getAppBytes() + stats.getDataBytes();
        } catch (Exception e) {
            return 0;
        }
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    @Override
    public void onClick(View v) {
        IgnoreAppDao dao = new IgnoreAppDao();
        PackageRecord pkg = new PackageRecord();
        pkg.setPackagsname(info.getpName());
        // Branches on the old flag: an ignored app is removed from the table and any other is
        // added; the flag is flipped only after the database call.
        if (info.isIgnoreApp()) {
            dao.deleteItem(pkg);
        } else {
            IgnoreRecord record = new IgnoreRecord();
            record.setPackageinfo(pkg);
            dao.saveItem(record);
        }
        info.setIgnoreApp(!info.isIgnoreApp());
        // The listener is optional; dismiss comes last, after the table and the flag already
        // agree.
        if (listener != null) {
            listener.onIgnoreButtonClick();
        }
        dismiss();
    }
}
