package com.android.shuttlevpn.free.proxy.gaming.mel;

import java.util.List;

/**
 * One location of the MEL list and its shadowsocks servers.
 */
public class MelServerLocations {
    public String iso_code;
    public String desc;
    public List<MelServer> servers;

    /**
     * country_code and country_name are not in the answer: callers copy them from the location.
     */
    public static class MelServer {
        public String server;
        public int server_port;
        public String password;
        public String method;
        public String country_code;
        public String country_name;
    }
}
