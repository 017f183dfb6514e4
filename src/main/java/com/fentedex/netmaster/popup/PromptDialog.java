/*
 * A themed dialog with two buttons. Both dismiss it; only the boost button then goes through
 * ActivityNavigator to the speed boost screen, using the Activity passed to the constructor rather
 * than the dialog's context.
 */
package com.fentedex.netmaster.popup;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.fentedex.netmaster.activity.ActivityNavigator;

import networkboost.booster.security.R;

/** Suggests a boost: Boost opens the speed boost screen, Close just closes. */
public class PromptDialog extends Dialog implements View.OnClickListener {
    private final Activity activity;

    public PromptDialog(Activity activity, int themeResId) {
        super(activity, themeResId);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_dialog_prompt);
        findViewById(R.id.home_prompt_boost).setOnClickListener(this);
        findViewById(R.id.home_prompt_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dismissing first means the dialog closes whichever button was pressed, before any
        // navigation starts.
        dismiss();
        if (v.getId() == R.id.home_prompt_boost) {
            ActivityNavigator.toSpeedBoost(activity, false);
        }
    }
}
