package com.appnext.core.callbacks;

/** Stand-in for Appnext's OnAdClosed callback (not served here). */
public interface OnAdClosed {
    void onAdClosed();
}
