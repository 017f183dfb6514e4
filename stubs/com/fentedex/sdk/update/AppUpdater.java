/*
 * Stand-in for the update service client: a small working replacement written for this project.
 * The newest version's info is read as JSON from the address in the preference "update_url":
 * {"versionCode": int, "title": str, "description": str, "forceUpdate": bool, "apkUrl": str}.
 * From Android 7 the installer gets the apk through the host's FileProvider with the authority
 * "<package>.update", whose paths hold the cache dir.
 */
package com.fentedex.sdk.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class AppUpdater {
    /** The handler message sent after each progress change. */
    private static final int MSG_PROGRESS = 999;

    private final Activity activity;
    private final SharedPreferences prefs;
    private final Handler handler;
    private final DialogProvider provider;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private UpdateInfo info;
    private volatile boolean cancelled;
    private volatile int progress;

    /** The locale is accepted for the original signature; the info has one title and description. */
    public AppUpdater(Activity activity, SharedPreferences prefs, Handler handler,
            DialogProvider provider, Locale locale) {
        this.activity = activity;
        this.prefs = prefs;
        this.handler = handler;
        this.provider = provider;
    }

    /** Fetches the update info on the calling thread; true when it names a newer version code. */
    public boolean isUpdatable() {
        String url = prefs.getString("update_url", null);
        if (url == null || url.length() == 0) {
            return false;
        }
        try {
            HttpURLConnection c = open(url);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                copy(c.getInputStream(), body, 0);
            } finally {
                c.disconnect();
            }
            JSONObject o = new JSONObject(body.toString("UTF-8"));
            info = new UpdateInfo(o.getInt("versionCode"), o.optString("title"),
                    o.optString("description"), o.optBoolean("forceUpdate"), o.optString("apkUrl"));
            return info.versionCode > installedVersionCode();
        } catch (Exception e) {
            return false;
        }
    }

    public UpdateInfo getUpdateInfo() {
        return info;
    }

    /** Shows the provider's dialog, downloads the apk to the cache dir, then opens the installer. */
    public void update() {
        if (info == null) {
            return;
        }
        cancelled = false;
        progress = 0;
        onMain(new Runnable() {
            @Override
            public void run() {
                provider.getDialog().show();
            }
        });
        final File file = new File(activity.getCacheDir(), "update.apk");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection c = open(info.apkUrl);
                    try {
                        OutputStream out = new FileOutputStream(file);
                        try {
                            copy(c.getInputStream(), out, c.getContentLength());
                        } finally {
                            out.close();
                        }
                    } finally {
                        c.disconnect();
                    }
                } catch (IOException e) {
                    cancelled = true;
                }
                if (cancelled) {
                    file.delete();
                    dismiss();
                    return;
                }
                setProgress(100);
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        provider.getDialog().dismiss();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            // A file:// address given to another app fails from Android 7 on.
                            intent.setDataAndType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                    ? FileProvider.getUriForFile(activity, activity.getPackageName() + ".update", file)
                                    : Uri.fromFile(file), "application/vnd.android.package-archive");
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            // No installer could be opened.
                        }
                    }
                });
            }
        }).start();
    }

    /** Stops a running download (its partial file is deleted) and dismisses the dialog. */
    public void cancelUpdate() {
        cancelled = true;
        dismiss();
    }

    /** Download progress, 0-100. */
    public int getProgress() {
        return progress;
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        return c;
    }

    /** Copies in to out until the end or a cancel; with a known total, reports progress. */
    private void copy(InputStream in, OutputStream out, int total) throws IOException {
        try {
            byte[] buf = new byte[8192];
            long done = 0;
            int n;
            while (!cancelled && (n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                done += n;
                if (total > 0) {
                    setProgress((int) Math.min(100, done * 100 / total));
                }
            }
        } finally {
            in.close();
        }
    }

    private void setProgress(int p) {
        if (p != progress) {
            progress = p;
            handler.sendEmptyMessage(MSG_PROGRESS);
        }
    }

    private int installedVersionCode() {
        try {
            return activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private void dismiss() {
        onMain(new Runnable() {
            @Override
            public void run() {
                provider.getDialog().dismiss();
            }
        });
    }

    private void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    /** Supplies the dialog shown while the apk downloads. */
    public interface DialogProvider {
        Dialog getDialog();
    }

    /** The newest version's info as served at "update_url". */
    public static class UpdateInfo {
        private final int versionCode;
        private final String title;
        private final String description;
        private final boolean forceUpdate;
        private final String apkUrl;

        UpdateInfo(int versionCode, String title, String description, boolean forceUpdate,
                String apkUrl) {
            this.versionCode = versionCode;
            this.title = title;
            this.description = description;
            this.forceUpdate = forceUpdate;
            this.apkUrl = apkUrl;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public boolean isForceUpdate() {
            return forceUpdate;
        }
    }
}
