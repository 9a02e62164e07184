/*
 * Logs named user events for connect, disconnect, premium taps and house ads to Firebase
 * Analytics, each through log, which fetches the FirebaseAnalytics instance for the given context.
 */
package com.android.shuttlevpn.free.proxy.gaming;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The app's user events, logged to Firebase Analytics.
 */
public class Analytics {

    private static void log(Context context, String event) {
        // Events are logged without any parameters; only the fixed event name is sent.
        FirebaseAnalytics.getInstance(context).logEvent(event, null);
    }

    public static void logClickedConnectBtn(Context context) {
        log(context, "clicked_connect");
    }

    public static void logClickedDisconnect(Context context) {
        log(context, "clicked_disconnect");
    }

    public static void clickPremium(Context context) {
        log(context, "clicked_premium");
    }

    public static void logAdImpression(Context context) {
        log(context, "house_ad_impression");
    }

    public static void logAdClick(Context context) {
        log(context, "house_ad_click");
    }
}
