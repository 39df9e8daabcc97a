// Stand-in for the ads SDK, which no registry here serves: the callbacks an ad calls.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
