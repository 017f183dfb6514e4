/*
 * Builds MainActivity under Robolectric and checks that it opens on the home page with currentTab
 * 1, then that moving the view pager to item 1 sets currentIndex to 1 and currentTab to 2 and
 * brings the Wi-Fi list onto the screen.
 */
package com.fentedex.netmaster.activity;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import networkboost.booster.security.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnHomePageAndSwitchesToWifiTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.home_page_scrollView).isShown());
        assertEquals(1, activity.currentTab);

        // Passing false skips the page animation, so one looper idle is enough for the switch to
        // land.
        activity.getViewpager().setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.currentIndex);
        assertEquals(2, activity.currentTab);
        View wifiList = activity.findViewById(R.id.wifi_connect_listview);
        assertTrue(wifiList.getGlobalVisibleRect(new android.graphics.Rect()));
    }
}
