/*
 * Sends the same device fields as ServerListRequest under its own type.
 */
package com.android.shuttlevpn.free.proxy.gaming.vpnspeed;

import android.content.Context;

public class ServerCertRequest extends ServerListRequest {
    public ServerCertRequest(Context context) {
        super(context);
    }


}
