/*
 * Carries account credentials, a version number, IKEv2 settings and OpenVPN key material for a
 * server, and turns the OpenVPN part into a complete client configuration text. getProfile starts
 * from a fixed option header, then appends the four OpenVPN fields, each wrapped in its own inline
 * tag, so those fields must be set before it is called.
 */
package com.android.shuttlevpn.free.proxy.gaming.vpnspeed;

import androidx.annotation.Keep;

public class ServerConfigResponse {
    public String username;
    public String password;
    public int version;
    /**
     * Both nested configs start as empty instances, so a freshly built response has objects here
     * rather than null until a field is reassigned.
     */
    public Ikev2Config ikve2 = new Ikev2Config();
    public OpenVpnConfig openVpn = new OpenVpnConfig();

    @Keep
    public static class Ikev2Config {
        public String ikev_key;
        public String remote_id;
    }

    @Keep
    public static class OpenVpnConfig {
        public String ca;
        public String cert;
        public String key;
        public String static_key;

        /**
         * Only concatenates the two parts; getProfile passes the option header and the opening ca
         * tag.
         */
        public static StringBuilder startProfile(String header, String next) {
            return new StringBuilder(header).append(next);
        }

        public String getProfile() {
            StringBuilder config = startProfile(
                    "client\n" +
                    "<connection>\n" +
                    "remote 203.0.113.10  443 tcp\n" +
                    "connect-timeout  5\n" +
                    "connect-retry 0\n" +
                    "</connection>\n\n" +
                    "<connection>\n" +
                    "remote 203.0.113.10 102 tcp\n" +
                    "connect-timeout  5\n" +
                    "connect-retry 0\n" +
                    "</connection>\n\n" +
                    "connect-retry 1\n" +
                    "connect-retry-max 1\n" +
                    "resolv-retry 60\n\n" +
                    "dev tun\n" +
                    "nobind\n" +
                    "persist-tun\n" +
                    "remote-cert-tls server\n" +
                    "auth SHA256\n" +
                    "cipher AES-128-CBC\n" +
                    "tls-client\n" +
                    "tls-version-min 1.2\n" +
                    "tls-cipher TLS-DHE-RSA-WITH-AES-128-GCM-SHA256\n" +
                    "setenv opt block-outside-dns\n" +
                    "verb 4\n",
                    "<ca>\n");

            // A null ca, cert, key or static_key is written as the literal text null, since
            // StringBuilder appends null strings that way.
            config.append(ca);

            config.append("\n</ca>")
                    .append("\n")
                    .append("<cert>\n");
            config.append(cert);
            config.append("\n</cert>")
                    .append("\n")
                    .append("<key>\n");
            config.append(key);
            config.append("\n</key>")
                    .append("\n")
                    .append("key-direction 1\n");
            // The static key is framed by tls-auth tags with a comment header, and the final
            // newline ends the profile text.
            config.append("<tls-auth>")
                    .append("\n#\n# 2048 bit OpenVPN static key\n#\n");
            config.append(static_key);
            config.append("\n</tls-auth>\n");
            return config.toString();
        }
    }
}
