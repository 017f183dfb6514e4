/*
 * Shows whether the Wi-Fi hotspot is on, as read from WifiApManager at creation, and lets the
 * switch change it. Every switch change asks WifiApManager to apply it, then redraws both the
 * switch and the text from the outcome.
 */
package com.fentedex.netmaster.activity;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.fentedex.netmaster.manager.WifiApManager;

import networkboost.booster.security.R;

/** The portable hotspot's state and a switch that turns it on and off. */
public class PortableHotspotActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    private WifiApManager apManager;
    private TextView stateText;
    private CompoundButton switchButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_portable_hotspot);
        bindActionBarBack();
        apManager = new WifiApManager(this);
        stateText = (TextView) findViewById(R.id.hotspot_state);
        switchButton = (CompoundButton) findViewById(R.id.hotspot_switch);
        showState(apManager.isWifiApEnabled());
    }

    /** A failed switch puts the button back and keeps the text on the old state. */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // E.g. turning it on with a failed call shows off: isChecked true gives false.
        showState(apManager.setWifiApEnabled(isChecked) ? isChecked : !isChecked);
    }

    private void showState(boolean enabled) {
        // The listener is removed while the switch is set; otherwise setChecked would call
        // onCheckedChanged again and repeat the request.
        switchButton.setOnCheckedChangeListener(null);
        switchButton.setChecked(enabled);
        switchButton.setOnCheckedChangeListener(this);
        stateText.setText(enabled ? R.string.dest_hotspot_on : R.string.dest_hotspot_off);
    }
}
