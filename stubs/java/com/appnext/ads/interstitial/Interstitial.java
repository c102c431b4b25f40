package com.appnext.ads.interstitial;

import android.content.Context;
import android.util.Log;

import com.appnext.core.callbacks.OnAdClicked;
import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdError;
import com.appnext.core.callbacks.OnAdOpened;

/**
 * Stand-in for Appnext's Interstitial (not served here), behaving like the AdMob stand-in: loadAd
 * makes an ad ready, showAd of a ready ad uses it up, then opens and closes it through the
 * callbacks; with none ready it does nothing. Each step is logged under the tag "Interstitial".
 */
public class Interstitial {
    private static final String TAG = "Interstitial";
    private OnAdOpened onAdOpened;
    private OnAdClosed onAdClosed;
    private boolean loaded;

    public Interstitial(Context context, String placementId) {
    }

    public void setOnAdOpenedCallback(OnAdOpened callback) {
        onAdOpened = callback;
    }

    public void setOnAdClickedCallback(OnAdClicked callback) {
    }

    public void setOnAdClosedCallback(OnAdClosed callback) {
        onAdClosed = callback;
    }

    public void setOnAdErrorCallback(OnAdError callback) {
    }

    public void loadAd() {
        loaded = true;
        Log.d(TAG, "loaded");
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void showAd() {
        if (!loaded) {
            return;
        }
        loaded = false;
        Log.d(TAG, "opened");
        if (onAdOpened != null) {
            onAdOpened.adOpened();
        }
        Log.d(TAG, "closed");
        if (onAdClosed != null) {
            onAdClosed.onAdClosed();
        }
    }
}
