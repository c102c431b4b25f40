package com.appnext.core.callbacks;

/** Stand-in for Appnext's OnAdClicked callback (not served here). */
public interface OnAdClicked {
    void adClicked();
}
