package com.appnext.base;

import android.content.Context;

/** Stand-in for Appnext's SDK entry point (not served here): nothing to set up. */
public class Appnext {
    public static void init(Context context) {
    }
}
