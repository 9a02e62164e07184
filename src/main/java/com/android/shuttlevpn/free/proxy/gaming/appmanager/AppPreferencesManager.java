package com.android.shuttlevpn.free.proxy.gaming.appmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The packages chosen on the allowed-apps screen and whether they are the only apps that use the
 * VPN (allow mode) or the apps kept out of it (disallow mode).
 */
public class AppPreferencesManager {
    private static final String KEY_APPS = "vpn_app_list";
    private static final String KEY_DISALLOW = "vpn_app_disallow_mode";

    /**
     * Copy-on-write, so VPNBuilderUtils can drop a vanished package while it iterates the list.
     */
    public List<String> appList = new CopyOnWriteArrayList<>();
    private final SharedPreferences prefs;

    public AppPreferencesManager(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void loadAppList() {
        appList = new CopyOnWriteArrayList<>(prefs.getStringSet(KEY_APPS, new HashSet<>()));
    }

    public void saveAppList() {
        prefs.edit().putStringSet(KEY_APPS, new HashSet<>(appList)).apply();
    }

    public boolean isDisallowMode() {
        return prefs.getBoolean(KEY_DISALLOW, false);
    }

    public void setDisallowMode(boolean disallow) {
        prefs.edit().putBoolean(KEY_DISALLOW, disallow).apply();
    }
}
