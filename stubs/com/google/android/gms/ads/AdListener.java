// Stand-in for the Google Mobile Ads SDK (not available here): ad event callbacks (never called, as nothing loads).
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() { }
}
