/*
 * Shows download progress from home_dialog_update_download; the caller pushes values through
 * setProgress, which sets the bar and writes the same number as a percentage.
 */
package com.fentedex.netmaster.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import networkboost.booster.security.R;

/** Shows the update download's progress (0-100) with a Cancel button that calls the listener. */
public class UpdateDownloadDialog extends Dialog {

    public interface DownloadListener {
        void cancleDoenload();
    }

    private final ProgressBar progressBar;
    private final TextView percentText;
    private DownloadListener listener;

    public UpdateDownloadDialog(Activity activity) {
        super(activity, R.style.dialog);
        setContentView(R.layout.home_dialog_update_download);
        progressBar = (ProgressBar) findViewById(R.id.home_download_progress);
        percentText = (TextView) findViewById(R.id.home_download_percent);
        // Back and outside touches cannot close it, so the Cancel button is the only way out the
        // dialog offers, and its listener decides what follows.
        setCancelable(false);
        findViewById(R.id.home_download_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.cancleDoenload();
            }
        });
        // Starts at 0 so the bar and the text agree before the first update.
        setProgress(0);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
        // E.g. setProgress(42) sets the bar to 42 and the text to 42%; the value is passed through
        // unchanged.
        percentText.setText(progress + "%");
    }

    public void setOnUpdateDownloadListener(DownloadListener listener) {
        this.listener = listener;
    }
}
