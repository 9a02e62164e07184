package com.android.shuttlevpn.free.proxy.gaming.vpnspeed;

/**
 * The transport a speed-server profile is prepared for.
 */
public enum ProfileType {
    UDP,
    TCP
}
