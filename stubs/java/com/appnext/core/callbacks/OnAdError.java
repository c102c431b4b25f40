package com.appnext.core.callbacks;

/** Stand-in for Appnext's OnAdError callback (not served here). */
public interface OnAdError {
    void adError(String error);
}
