package com.google.android.gms.ads;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;

/**
 * Stand-in for AdMob's InterstitialAd (Google Mobile Ads SDK, not served here). There is no ad
 * server: loadAd makes an ad ready at once, and show() of a ready ad uses it up, then opens and
 * closes it through the listener. show() with no ad ready does nothing. Each step is logged under
 * the tag "InterstitialAd", a load as "loaded non-personalised" when its AdMob extras hold npa=1.
 */
public class InterstitialAd {
    private static final String TAG = "InterstitialAd";
    private AdListener listener = new AdListener() {};
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        Bundle extras = request.getNetworkExtrasBundle(AdMobAdapter.class);
        Log.d(TAG, extras != null && "1".equals(extras.getString("npa")) ? "loaded non-personalised" : "loaded");
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        Log.d(TAG, "opened");
        listener.onAdOpened();
        Log.d(TAG, "closed");
        listener.onAdClosed();
    }
}
