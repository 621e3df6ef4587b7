// Stand-in for the Google Mobile Ads SDK (not available here): a full-screen ad; requests are counted, nothing ever loads.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public static int loadRequests;

    private String adUnitId;
    private AdListener listener;

    public InterstitialAd(Context context) { }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    /**
     * Only counts the request; the SDK loads an ad and reports the outcome to the listener.
     */
    public void loadAd(AdRequest request) {
        synchronized (InterstitialAd.class) {
            loadRequests++;
        }
    }

    public void setAdListener(AdListener listener) { this.listener = listener; }

    public boolean isLoaded() { return false; }

    public void show() { }
}
