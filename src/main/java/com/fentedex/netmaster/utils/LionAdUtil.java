/*
 * Binds one ad's text and image to a banner's views and then shows the banner.
 */
package com.fentedex.netmaster.utils;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentedex.sdk.ads.LionAd;

public final class LionAdUtil {

    /** Fills the banner from the ad's title, description and image; no image hides the view. */
    public static void inflateLionAd(Context context, LinearLayout root, ImageView img, TextView title,
                                     TextView desc, LionAd ad) {
        title.setText(ad.title);
        desc.setText(ad.description);
        // Without an image the view is set to GONE, so it takes no space. The root is made visible
        // last, after every field is filled.
        if (ad.icon != null) {
            img.setImageBitmap(ad.icon);
            img.setVisibility(View.VISIBLE);
        } else {
            img.setVisibility(View.GONE);
        }
        root.setVisibility(View.VISIBLE);
    }
}
