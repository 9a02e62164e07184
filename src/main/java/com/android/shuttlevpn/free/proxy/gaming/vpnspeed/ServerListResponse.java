/*
 * Models the server-list reply: settings values, a country list and three lists of
 * SpeedServerConfig entries for regular, VIP and pro servers. getVip_servers and getPro_servers
 * mark each of their entries with the matching flag on every call, so that flag reaches
 * ServerListAdapterItem.parse only if the getter ran first. SpeedServerConfig turns its text port
 * fields into lists: setOports fills tcpPorts and udpPorts, and setTports fills ikevPorts. Those
 * lists start empty rather than null, and a setter call with usable input clears them before
 * reparsing, so later ports replace earlier ones instead of adding to them.
 */
package com.android.shuttlevpn.free.proxy.gaming.vpnspeed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerListResponse {
    public String cert_ver;
    public String cert_url;
    public int tip_intervals;
    public int invite_ui;
    public int max_trials;
    public List<Integer> tcp_port;
    public List<String> countries;
    public List<SpeedServerConfig> servers;
    public List<SpeedServerConfig> vip_servers;
    public List<SpeedServerConfig> pro_servers;

    public String getCert_url() {
        return this.cert_url;
    }

    public String getCert_ver() {
        return this.cert_ver;
    }

    public List<String> getCountries() {
        return this.countries;
    }

    public int getInvite_ui() {
        return this.invite_ui;
    }

    public int getMax_trials() {
        return this.max_trials;
    }

    /**
     * The flag is set on the entries themselves, so they stay marked for later readers; a null
     * list is returned as is.
     */
    public List<SpeedServerConfig> getPro_servers() {
       if(pro_servers != null) {
           for (SpeedServerConfig serverConfig : pro_servers) {
               serverConfig.setPro(true);
           }
       }
        return this.pro_servers;
    }

    public List<SpeedServerConfig> getServers() {
        return this.servers;
    }

    public List<Integer> getTcp_port() {
        return this.tcp_port;
    }

    public int getTip_intervals() {
        return this.tip_intervals;
    }

    /**
     * Same marking as getPro_servers but setting isVip; reading vip_servers directly sees entries
     * without the flag unless this getter has run.
     */
    public List<SpeedServerConfig> getVip_servers() {
        if (vip_servers != null) {
            for (SpeedServerConfig serverConfig : vip_servers) {
                serverConfig.setVip(true);
            }
        }
        return this.vip_servers;
    }

    public void setCert_url(String cert_url) {
        this.cert_url = cert_url;
    }

    public void setCert_ver(String cert_ver) {
        this.cert_ver = cert_ver;
    }

    public void setCountries(List<String> countries) {
        this.countries = countries;
    }

    public void setInvite_ui(int invite_ui) {
        this.invite_ui = invite_ui;
    }

    public void setMax_trials(int max_trials) {
        this.max_trials = max_trials;
    }

    public void setPro_servers(List<SpeedServerConfig> pro_servers) {
        this.pro_servers = pro_servers;
    }

    public void setServers(List<SpeedServerConfig> servers) {
        this.servers = servers;
    }

    public void setTcp_port(List<Integer> tcp_port) {
        this.tcp_port = tcp_port;
    }

    public void setTip_intervals(int tip_intervals) {
        this.tip_intervals = tip_intervals;
    }

    public void setVip_servers(List<SpeedServerConfig> vip_servers) {
        this.vip_servers = vip_servers;
    }

    /**
     * One server entry from the reply. Port text arrives in oports and tports; the parsed lists
     * are what ServerListAdapterItem reads.
     */
    public static class SpeedServerConfig {
        /**
         * P443 is the TCP port placed first by setOports here and by prepareProfile in
         * ServerListAdapterItem.
         */
        public static final String P110 = "110";
        public static final String P443 = "443";
        public String alisa_name;
        public String city;
        public String country;
        public String country_name;
        public String group_name;
        public String host;
        public String icon;
        public boolean isPro;
        public boolean isVip;
        public int load;
        public String oports;
        public int osType;
        public String password;
        public String tports;
        /**
         * Start empty so parse sees an empty list, not null, when no port text was set.
         */
        public ArrayList<String> tcpPorts = new ArrayList<>();
        public ArrayList<String> udpPorts = new ArrayList<>();
        public ArrayList<String> ikevPorts = new ArrayList<>();

        public String getAlisa_name() {
            return this.alisa_name;
        }

        public String getCity() {
            return this.city;
        }

        public String getCountry() {
            return this.country;
        }

        public String getCountry_name() {
            return this.country_name;
        }

        public String getGroup_name() {
            return this.group_name;
        }

        public String getHost() {
            return this.host;
        }

        public String getIcon() {
            return this.icon;
        }

        public ArrayList<String> getIkevPorts() {
            return this.ikevPorts;
        }

        public int getLoad() {
            return this.load;
        }

        public String getOports() {
            return this.oports;
        }

        public int getOsType() {
            return this.osType;
        }

        public String getPassword() {
            return this.password;
        }

        public ArrayList<String> getTcpPorts() {
            return this.tcpPorts;
        }

        public String getTports() {
            return this.tports;
        }

        public ArrayList<String> getUdpPorts() {
            return this.udpPorts;
        }

        public boolean isPro() {
            return this.isPro;
        }

        public boolean isVip() {
            return this.isVip;
        }

        public void setAlisa_name(String alisa_name) {
            this.alisa_name = alisa_name;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public void setCountry_name(String country_name) {
            this.country_name = country_name;
        }

        public void setGroup_name(String group_name) {
            this.group_name = group_name;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public void setLoad(int load) {
            this.load = load;
        }

        // Parses "proto:port" pairs into tcp and udp port lists, with 443 moved first among tcp ports
        public void setOports(String ports) {
            // oports is stored even when null, but only non-null input clears and rebuilds both
            // lists, so null keeps any ports parsed earlier.
            this.oports = ports;
            if (ports != null) {
                this.udpPorts.clear();
                this.tcpPorts.clear();
                // Every path in this loop ends in break or return, so the body runs once.
                while (true) {
                    try {
                        // Each match is a word, a colon and digits, followed by optional spaces
                        // and a comma; text in any other form is skipped. The protocol test is a
                        // substring check, so any label containing tcp counts as TCP. Example:
                        // udp:1194, tcp:110, tcp:443 gives udpPorts [1194] and tcpPorts [110,
                        // 443], which the reorder below turns into [443, 110].
                        Matcher matcher = Pattern.compile("(\\w+)\\:(\\d+)\\s*,?\\s*").matcher(ports);
                        while (matcher.find()) {
                            String protocol = matcher.group(1);
                            if (protocol.contains("tcp")) {
                                this.tcpPorts.add(matcher.group(2).trim());
                            } else if (protocol.contains("udp")) {
                                this.udpPorts.add(matcher.group(2).trim());
                            }
                        }
                        // remove drops only the first 443, so a duplicate 443 in the input leaves
                        // a second copy later in the list.
                        if (this.tcpPorts.contains(P443)) {
                            this.tcpPorts.remove(P443);
                            this.tcpPorts.add(0, P443);
                            break;
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
            } else {
                return;
            }
            return;
        }

        public void setOsType(int osType) {
            this.osType = osType;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setPro(boolean pro) {
            this.isPro = pro;
        }

        /**
         * Null or empty input changes nothing, not even tports. Otherwise ikevPorts is rebuilt
         * from the udp-labelled pairs only, and tcp pairs are ignored. Example: udp:500, tcp:443,
         * udp:4500 gives ikevPorts [500, 4500]. An exception is swallowed and leaves a partial
         * list.
         */
        public void setTports(String tports) {
            if (!TextUtils.isEmpty(tports)) {
                this.tports = tports;
                this.ikevPorts.clear();
                try {
                    Matcher matcher = Pattern.compile("(\\w+)\\:(\\d+)\\s*,?\\s*").matcher(tports);
                    while (matcher.find()) {
                        if (matcher.group(1).contains("udp")) {
                            this.ikevPorts.add(matcher.group(2).trim());
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

        public void setVip(boolean vip) {
            this.isVip = vip;
        }
    }
}
