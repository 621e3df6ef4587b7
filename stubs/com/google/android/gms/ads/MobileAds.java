// Stand-in for the Google Mobile Ads SDK (not available here): SDK start-up; does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Does nothing here, unlike the SDK, which starts up.
     */
    public static void initialize(Context context, String appId) { }
}
