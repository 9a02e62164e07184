package com.android.shuttlevpn.free.proxy.gaming;

/**
 * Told when the user picks a server from a server list.
 */
public interface onServerSelectedListener {
    void onServerSelected(ServerLocationManager.ServerLocation location);
}
