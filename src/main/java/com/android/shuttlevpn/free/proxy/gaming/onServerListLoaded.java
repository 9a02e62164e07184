package com.android.shuttlevpn.free.proxy.gaming;

/**
 * Told when a server list adapter has loaded its servers or failed to.
 */
public interface onServerListLoaded {
    void onLoaded();

    void onFailed();
}
