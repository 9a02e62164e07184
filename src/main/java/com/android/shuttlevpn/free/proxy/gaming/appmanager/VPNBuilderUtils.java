/*
 * Sets a VpnService.Builder's per-app routing from the app list saved by AppPreferencesManager.
 * Each listed package is added as allowed or disallowed, depending on the saved mode. A package
 * that is no longer installed is removed from the saved list and logged.
 */
package com.android.shuttlevpn.free.proxy.gaming.appmanager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.util.Log;

import com.android.shuttlevpn.free.proxy.gaming.R;

import de.blinkt.openvpn.core.VpnStatus;

public class VPNBuilderUtils {

    public static void buildRequest(VpnService.Builder builder, Context context) {
        // Apply the saved app list as either allowed or disallowed apps for the VPN
        AppPreferencesManager appPreferencesManager = new AppPreferencesManager(context);

        appPreferencesManager.loadAppList();

        // With an empty list the builder gets no app rules, so every app goes through the VPN.
        if (appPreferencesManager.appList.size() > 0) {
            for (String pkg : appPreferencesManager.appList) {
                Log.d( "ShuttleVPN", "pkg : " + pkg);
                try {
                    if (appPreferencesManager.isDisallowMode()) {
                        builder.addDisallowedApplication(pkg);
                    } else {
                        builder.addAllowedApplication(pkg);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // The builder throws NameNotFoundException for an uninstalled package, and
                    // saving the shortened list lets later builds skip it.
                    appPreferencesManager.appList.remove(pkg);
                    appPreferencesManager.saveAppList();
                    VpnStatus.logInfo(R.string.app_no_longer_exists, pkg);
                }
            }

            // Allowed mode routes only listed apps, so this app's own package is added too;
            // Android forbids mixing allowed and disallowed entries, so this is skipped in
            // disallow mode.
            if (!appPreferencesManager.isDisallowMode()) {
                try {
                    builder.addAllowedApplication(context.getPackageName());
                } catch (PackageManager.NameNotFoundException e) {
                    VpnStatus.logError("This should not happen: " + e.getLocalizedMessage());
                }
            }
        }
        else
        {
            Log.d( "ShuttleVPN", "no pkg in list");

        }
    }
}
