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

    private Context myActivity;
    Activity activity;
    private static String TAG = "GAdv";
    public InterstitialAd interstitial;

    /**
     * Built with new from an activity. The context must be an Activity whose layout already holds
     * adv_bottom, because it is cast and that view is looked up here.
     */
    public GAdv(Context context) {
        myActivity = context;
        activity = (Activity) myActivity;

        //interstitial
        interstitial = new InterstitialAd(myActivity);
        interstitial.setAdUnitId(myActivity.getString(R.string.adv_inter));

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        // Every id in devices_id is added as a test device to both the interstitial and the banner
        // request.
        String[] testers = myActivity.getResources().getStringArray(R.array.devices_id);
        for (int i=0; i<testers.length; i++){
            adRequestBuilder.addTestDevice(testers[i]);
        }

        // build the add request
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
        AdView adView = (AdView) activity.findViewById(R.id.adv_bottom);

        AdRequest.Builder adRequestBuilder1 = new AdRequest.Builder();

        for (int i=0; i<testers.length; i++){
            adRequestBuilder1.addTestDevice(testers[i]);
        }
        AdRequest adRequestBanner = adRequestBuilder1.build();

        adView.loadAd(adRequestBanner);
    }

    /**
     * Shows the interstitial after adELay ms, and only if one has finished loading. Otherwise the
     * call does nothing. The Handler binds to the calling thread's looper, so call this from the
     * UI thread.
     */
    public void showAD(int adELay){
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (interstitial != null && interstitial.isLoaded()) {
                    interstitial.show();
                }
            }
        }, adELay);
    }
}
