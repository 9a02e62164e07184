// Stand-in for ics-openvpn's OpenVPNService: builds the tunnel request for a profile, with the
// app's allowed-apps rules, but opens no interface and runs no OpenVPN process.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.net.VpnService;

import com.android.shuttlevpn.free.proxy.gaming.appmanager.VPNBuilderUtils;

import de.blinkt.openvpn.VpnProfile;

public class OpenVPNService extends VpnService {

    Builder establish(Context context, VpnProfile profile) {
        attachBaseContext(context);
        Builder builder = new Builder().setSession(profile.mName).addAddress("10.8.0.2", 24).addRoute("0.0.0.0", 0);
        VPNBuilderUtils.buildRequest(builder, context);
        return builder;
    }
}
