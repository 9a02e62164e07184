package com.android.shuttlevpn.free.proxy.gaming.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a Vpnapi config answer into OpenVPN config text.
 */
public class VPNConfig {

    /**
     * One remote line per server in "remotes" (host, port, proto), the cipher, then the inline
     * ca, cert and key.
     */
    public static String parse(JSONObject config) throws JSONException {
        StringBuilder text = new StringBuilder("client\ndev tun\nnobind\npersist-key\npersist-tun\nremote-cert-tls server\n");
        text.append("cipher ").append(config.getString("cipher")).append('\n');
        JSONArray remotes = config.getJSONArray("remotes");
        for (int i = 0; i < remotes.length(); i++) {
            JSONObject remote = remotes.getJSONObject(i);
            text.append("remote ").append(remote.getString("host")).append(' ').append(remote.getInt("port")).append(' ').append(remote.getString("proto")).append('\n');
        }
        for (String tag : new String[]{"ca", "cert", "key"}) {
            text.append('<').append(tag).append(">\n").append(config.getString(tag)).append("\n</").append(tag).append(">\n");
        }
        return text.toString();
    }
}
