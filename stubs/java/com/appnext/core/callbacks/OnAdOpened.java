package com.appnext.core.callbacks;

/** Stand-in for Appnext's OnAdOpened callback (not served here). */
public interface OnAdOpened {
    void adOpened();
}
