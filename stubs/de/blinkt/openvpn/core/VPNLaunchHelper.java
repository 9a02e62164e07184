// Stand-in for ics-openvpn's VPNLaunchHelper: starts and stops the (stand-in) OpenVPN engine.
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

public class VPNLaunchHelper {
    private static VpnProfile current;

    public static void startOpenVpn(VpnProfile profile, Context context) {
        VpnStatus.context = context.getApplicationContext();
        new OpenVPNService().establish(context.getApplicationContext(), profile);
        current = profile;
        // This marks the VPN connected at once, whereas the library starts OpenVPNService, which
        // connects later.
        VpnStatus.setConnected(true);
    }

    public static void stopOpenVpn() {
        current = null;
        VpnStatus.setConnected(false);
    }

    public static VpnProfile getCurrentProfile() {
        return current;
    }
}
