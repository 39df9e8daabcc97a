package com.misatra.cubes3d;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class GAdv extends Application {

    private Context context;
    Activity activity;
    private static String TAG = "GAdv";
    public InterstitialAd interstitial;

    /**
     * Built with new from an activity. The context must be an Activity whose layout already holds
     * adv_bottom, because it is cast and that view is looked up here.
     */
    public GAdv(Context context) {
        this.context = context;
        activity = (Activity) context;

        //interstitial
        interstitial = new InterstitialAd(context);
        interstitial.setAdUnitId(context.getString(R.string.adv_inter));

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        // Every id in devices_id is added as a test device to both the interstitial and the banner
        // request.
        String[] testers = context.getResources().getStringArray(R.array.devices_id);
        for (int i=0; i<testers.length; i++){
            adRequestBuilder.addTestDevice(testers[i]);
        }

        // build the ad request
        final AdRequest adRequest = adRequestBuilder.build();
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }
            @Override
            public void onAdClosed() {
                // load the next interstitial once this one is closed
                interstitial.loadAd(adRequest);
            }
        });

        interstitial.loadAd(adRequest);

        // bottom banner
        AdView adView = activity.findViewById(R.id.adv_bottom);

        AdRequest.Builder bannerRequestBuilder = new AdRequest.Builder();

        for (int i=0; i<testers.length; i++){
            bannerRequestBuilder.addTestDevice(testers[i]);
        }

        adView.loadAd(bannerRequestBuilder.build());
    }

    /**
     * Shows the interstitial after delay ms, and only if one has finished loading. Otherwise the
     * call does nothing. The Handler binds to the calling thread's looper, so call this from the
     * UI thread.
     */
    public void showAD(int delay){
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (interstitial != null && interstitial.isLoaded()) {
                    interstitial.show();
                }
            }
        }, delay);
    }
}
