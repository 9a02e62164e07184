// Stand-in for shadowsocks-android's VpnService: builds the tunnel request, with the app's
// allowed-apps rules, but opens no interface.
package com.github.shadowsocks.bg;

import android.content.Context;

import com.android.shuttlevpn.free.proxy.gaming.appmanager.VPNBuilderUtils;

public class VpnService extends android.net.VpnService {

    public Builder establish(Context context) {
        attachBaseContext(context);
        Builder builder = new Builder().setSession("shadowsocks").addAddress("172.19.0.1", 30).addRoute("0.0.0.0", 0);
        VPNBuilderUtils.buildRequest(builder, context);
        return builder;
    }
}
