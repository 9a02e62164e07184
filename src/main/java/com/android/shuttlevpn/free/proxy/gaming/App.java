package com.android.shuttlevpn.free.proxy.gaming;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.github.shadowsocks.Core;

/**
 * Holds the subscription state, which billing sets and the screens read, and starts the tunnel
 * engine.
 */
public class App extends Application {
    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Core.INSTANCE.init(this);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }

    /**
     * True for a verified, acknowledged subscription purchase.
     */
    public static boolean isPaidSubscribed() {
        return prefs().getBoolean("subscribed", false);
    }

    /**
     * True while a granted premium period, stored as its end time, lasts.
     */
    public static boolean isPremiumTime() {
        return prefs().getLong("premiumTimeUntil", 0) > System.currentTimeMillis();
    }

    public static boolean isSubscribed() {
        return isPaidSubscribed() || isPremiumTime();
    }

    public static void setSubscribed(boolean subscribed) {
        prefs().edit().putBoolean("subscribed", subscribed).apply();
    }
}
