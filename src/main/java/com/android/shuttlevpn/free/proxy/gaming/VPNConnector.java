/*
 * Callback contract used by loadAndConnectServerConfig. It reports whether loading a server config
 * succeeded and starts a VPN from a config string, a config plus credentials, or a prepared
 * VpnProfile.
 */
package com.android.shuttlevpn.free.proxy.gaming;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;

import java.io.IOException;

public interface VPNConnector {
    public void onServerLoadingSuccess();
    public void onServerLoadingFailed();
    public void startVPN(String urls, String profileName) throws ConfigParser.ConfigParseError, IOException;
    public void startVPN(String config, String profileName, String user, String pass) throws ConfigParser.ConfigParseError, IOException;
    public void startVPN(VpnProfile vpnProfile, String profileName) throws ConfigParser.ConfigParseError, IOException;
}
