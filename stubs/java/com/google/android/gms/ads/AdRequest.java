package com.google.android.gms.ads;

import android.os.Bundle;

/** Stand-in for AdMob's AdRequest (Google Mobile Ads SDK, not served here): with no ad server, a request carries nothing. */
public class AdRequest {

    public static class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
