package com.android.shuttlevpn.free.proxy.gaming.vpnmaster;

import com.android.shuttlevpn.free.proxy.gaming.mel.MelAPI;
import com.android.shuttlevpn.free.proxy.gaming.vpnspeed.ProfileType;
import com.android.shuttlevpn.free.proxy.gaming.vpnspeed.ServerConfigResponse;
import com.android.shuttlevpn.free.proxy.gaming.vpnspeed.ServerListAdapterItem;
import com.google.gson.Gson;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.Connection;

import java.util.regex.Matcher;

/**
 * One master server row. It travels as JSON: in the list, in a ServerLocation's extras and back
 * from Api.loadServerConfig.
 */
public class VPNMasterServer {
    public String countryName;
    public String countryCode;
    /**
     * 20 to 100, from the server's load (ServerListAdapterItem.getScore).
     */
    public int score;
    public String image;
    /**
     * "optimal" for the servers of the Optimal Servers group.
     */
    public String group;
    /**
     * The list entry this row was made from: its ip and ports.
     */
    public ServerListAdapterItem item;
    /**
     * Set by setCertificate: what the certificate's profile connects to.
     */
    public Connection[] connections;
    /**
     * Encrypted (Base64, with iv) as loadServerConfig delivers it; the OpenVPN profile once
     * decryptServerConfig has run.
     */
    public String configData;
    public String iv;
    public String userName;
    public String password;

    public boolean isOptimal() {
        return "optimal".equals(group);
    }

    /**
     * Picks the connections the certificate's profile will use: at most two of this server's TCP
     * ports, 443 first when offered.
     */
    public void setCertificate() {
        VpnProfile profile = new VpnProfile(countryName);
        item.prepareProfile(profile, ProfileType.TCP);
        connections = profile.mConnections;
    }

    /**
     * Opens configData into the ServerConfigResponse it holds and sets configData to its OpenVPN
     * profile, whose placeholder connections give way to a remote line per connection from
     * setCertificate, and userName and password to its account.
     */
    public void decryptServerConfig() {
        ServerConfigResponse response = new Gson().fromJson(MelAPI.decrypt(Api.context, iv, configData), ServerConfigResponse.class);
        StringBuilder remotes = new StringBuilder();
        for (Connection connection : connections) {
            remotes.append("remote ").append(connection.mServerName).append(' ').append(connection.mServerPort).append(connection.mUseUdp ? " udp\n" : " tcp\n");
        }
        configData = response.openVpn.getProfile().replaceFirst("(?s)<connection>.*</connection>\n\n", Matcher.quoteReplacement(remotes.toString()));
        userName = response.username;
        password = response.password;
    }
}
