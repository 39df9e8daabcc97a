// Stand-in for the ads SDK, which no registry here serves: an interstitial that loads at once and,
// when shown, shows nothing, logs its ad unit and closes at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private String adUnitId;
    private AdListener listener = new AdListener();
    private boolean loaded;
    public AdRequest request;
    public int shown;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        this.request = request;
        loaded = true;
        listener.onAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * The SDK calls onAdClosed only when the user dismisses the ad, not inside show.
     */
    public void show() {
        Log.i("InterstitialAd", "shown: " + adUnitId);
        shown++;
        loaded = false;
        listener.onAdClosed();
    }
}
