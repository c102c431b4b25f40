package com.google.android.gms.ads;

/** Stand-in for AdMob's AdListener (Google Mobile Ads SDK, not served here): the events that the app overrides. */
public abstract class AdListener {
    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
