// Stand-in for ics-openvpn's OpenVPNService: builds the tunnel request for a profile, with the
// app's allowed-apps rules, but opens no interface and runs no OpenVPN process.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.VpnService;

import com.android.shuttlevpn.free.proxy.gaming.appmanager.VPNBuilderUtils;

import de.blinkt.openvpn.VpnProfile;

public class OpenVPNService extends VpnService {

    Builder establish(Context context, VpnProfile profile) {
        attachBaseContext(context);
        Builder builder = new AppsBuilder();
        builder.setSession(profile.mName);
        VPNBuilderUtils.buildRequest(builder, context);
        return builder;
    }

    /**
     * Checks each package with the PackageManager, which throws NameNotFoundException for a
     * package that is gone.
     */
    private class AppsBuilder extends Builder {
        @Override
        public Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
            getPackageManager().getApplicationInfo(packageName, 0);
            return this;
        }

        @Override
        public Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
            getPackageManager().getApplicationInfo(packageName, 0);
            return this;
        }
    }
}
