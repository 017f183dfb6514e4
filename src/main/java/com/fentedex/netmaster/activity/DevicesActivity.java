/*
 * Shows the device list held by the sticky EventScanWifiDeviceUpdate as one row per entry, with a
 * count above. The event is read once and the screen is not subscribed, so a later scan appears
 * only when the screen is opened again.
 */
package com.fentedex.netmaster.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentedex.netmaster.eventbus.message.EventScanWifiDeviceUpdate;
import com.fentedex.netmaster.utils.NumberUtils;

import java.util.Collections;
import java.util.List;

import de.greenrobot.event.EventBus;
import networkboost.booster.security.R;

/** The devices of the last Wi-Fi device scan (the sticky EventScanWifiDeviceUpdate) and their number. */
public class DevicesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices);
        bindActionBarBack();
        EventScanWifiDeviceUpdate event = EventBus.getDefault().getStickyEvent(EventScanWifiDeviceUpdate.class);
        // No sticky event yet behaves like an empty scan: count 0 and the empty view.
        List<String> devices = event == null ? Collections.<String>emptyList() : event.devices;
        ((TextView) findViewById(R.id.devices_count)).setText(
                getString(R.string.dest_devices_count, NumberUtils.formatNumber(this, devices.size())));
        LinearLayout list = (LinearLayout) findViewById(R.id.devices_list);
        for (String device : devices) {
            addRow(list, device);
        }
        findViewById(R.id.devices_empty).setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
