// Stand-in for shadowsocks-android's VpnService: builds the tunnel request, with the app's
// allowed-apps rules, but opens no interface.
package com.github.shadowsocks.bg;

import android.content.Context;
import android.content.pm.PackageManager;

import com.android.shuttlevpn.free.proxy.gaming.appmanager.VPNBuilderUtils;

import java.util.ArrayList;
import java.util.List;

public class VpnService extends android.net.VpnService {

    public Builder establish(Context context) {
        attachBaseContext(context);
        Builder builder = new Builder();
        builder.setSession("shadowsocks");
        VPNBuilderUtils.buildRequest(builder, context);
        return builder;
    }

    /**
     * Checks each package with the PackageManager, which throws NameNotFoundException for a
     * package that is gone, and keeps the lists the request would carry.
     */
    public class Builder extends android.net.VpnService.Builder {
        public final List<String> allowedApps = new ArrayList<>();
        public final List<String> disallowedApps = new ArrayList<>();

        @Override
        public Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
            getPackageManager().getApplicationInfo(packageName, 0);
            allowedApps.add(packageName);
            return this;
        }

        @Override
        public Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
            getPackageManager().getApplicationInfo(packageName, 0);
            disallowedApps.add(packageName);
            return this;
        }
    }
}
