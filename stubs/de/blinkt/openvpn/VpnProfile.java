// Stand-in for ics-openvpn's VpnProfile: a parsed OpenVPN configuration.
package de.blinkt.openvpn;

import de.blinkt.openvpn.core.Connection;

public class VpnProfile {
    public String mName;
    public String mUsername;
    public String mPassword;
    public String mCaFilename;
    public String mTLSAuthFilename;
    public Connection[] mConnections = new Connection[0];

    /**
     * The library's constructor also adds one default Connection.
     */
    public VpnProfile(String name) {
        mName = name;
    }
}
