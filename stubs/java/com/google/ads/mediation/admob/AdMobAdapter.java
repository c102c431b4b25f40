package com.google.ads.mediation.admob;

/** Stand-in for AdMob's AdMobAdapter (not served here): only the class that names the network extras. */
public class AdMobAdapter {
}
