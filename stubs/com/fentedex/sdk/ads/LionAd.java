/*
 * Stand-in for the house-ad service's ad record: a replacement written for this project.
 */
package com.fentedex.sdk.ads;

import android.graphics.Bitmap;

public class LionAd {
    public String adId;
    public String title;
    public String description;
    public Bitmap icon;
}
