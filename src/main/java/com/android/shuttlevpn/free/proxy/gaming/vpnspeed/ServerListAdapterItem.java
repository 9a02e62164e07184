/*
 * Represents one selectable server for the list screen and turns it into OpenVPN connection
 * entries. parse copies a SpeedServerConfig into a new item, converting its port lists into arrays
 * and deriving the name and id. prepareProfile later picks the UDP or TCP port array and hands it
 * to createConnections, then writes the result into a VpnProfile. Identity rests on ip alone: id
 * is ip.hashCode(), and equals and hashCode compare only ip, so two items for the same host count
 * as equal whatever their other fields hold.
 */
package com.android.shuttlevpn.free.proxy.gaming.vpnspeed;

import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.Connection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ServerListAdapterItem {

    public String name;
    public String node;
    public String ip;
    public int id;
    public String icon;
    public int load;
    public String city;
    public String countryName;
    public String country;
    public String[] tcpPorts;
    public String[] udpPorts;
    public String[] ikevPorts;
    public boolean bUdp;
    public boolean bVip;
    public boolean isPro;
    public int osType;
    
    public boolean isUserSelect;
    
    public String alisa_name;
    public String group_name;
    public long pingTime = -1L;

    public String port;


    // Builds up to count connections from the shuffled ports, with firstPort moved to the front if present
    private static final ArrayList<Connection> createConnections(String[] ports, String ip, boolean useUdp, int count, String firstPort) {
        ArrayList<Connection> list = new ArrayList<>();
        int i;
        int limit;
        if (ports != null && ports.length > 0) {
            // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before
            // remove and add; the caller's array keeps its order.
            ArrayList<String> shuffledPorts = new ArrayList<>(Arrays.asList(ports));
            Collections.shuffle(shuffledPorts);
            // After the shuffle, firstPort moves to index 0 only if it is one of the ports; an
            // absent one is ignored. Example: ports 110, 443, 80 shuffled to 80, 110, 443 with
            // firstPort 443 become 443, 80, 110, and count 2 yields connections on 443 and 80.
            if (!TextUtils.isEmpty(firstPort)) {
                if (shuffledPorts.contains(firstPort)) {
                    shuffledPorts.remove(firstPort);
                    shuffledPorts.add(0, firstPort);
                }
            }

            // Fewer ports than count gives one connection per port; a null or empty array skips
            // this block and returns an empty list.
            limit = Math.min(shuffledPorts.size(), count);
            for (i = 0; i < limit; i++) {
                Connection connection = new Connection();
                connection.mServerName = ip;
                connection.mServerPort = shuffledPorts.get(i);
                connection.mUseUdp = useUdp;
                // UDP entries get explicit-exit-notify as custom configuration; TCP entries keep
                // the Connection defaults.
                if (useUdp) {
                    connection.mCustomConfiguration = "explicit-exit-notify";
                    connection.mUseCustomConfig = true;
                }
                list.add(connection);
            }
        }
        return list;

    }

    /**
     * name joins country name and alias with a space. A port array stays null when the source list
     * is null or empty, so getTcpPorts and getUdpPorts can return null. The source host must be
     * non-null, because its hashCode becomes id.
     */
    public static ServerListAdapterItem parse(ServerListResponse.SpeedServerConfig speedServerConfig) {
        ServerListAdapterItem serverListAdapterItem = new ServerListAdapterItem();
        serverListAdapterItem.country = speedServerConfig.getCountry();
        serverListAdapterItem.node = speedServerConfig.getAlisa_name();
        serverListAdapterItem.name = speedServerConfig.getCountry_name() + " " + serverListAdapterItem.node;
        serverListAdapterItem.ip = speedServerConfig.getHost();
        ArrayList<String> tcpPorts = speedServerConfig.getTcpPorts();
        if (tcpPorts != null && tcpPorts.size() > 0) {
            serverListAdapterItem.tcpPorts = tcpPorts.toArray(new String[tcpPorts.size()]);
        }
        ArrayList<String> udpPorts = speedServerConfig.getUdpPorts();
        if (udpPorts != null && udpPorts.size() > 0) {
            serverListAdapterItem.udpPorts = udpPorts.toArray(new String[udpPorts.size()]);
        }
        ArrayList<String> ikevPorts = speedServerConfig.getIkevPorts();
        if (ikevPorts != null && ikevPorts.size() > 0) {
            serverListAdapterItem.ikevPorts = ikevPorts.toArray(new String[ikevPorts.size()]);
        }
        serverListAdapterItem.id = serverListAdapterItem.ip.hashCode();
        serverListAdapterItem.icon = speedServerConfig.getIcon();
        serverListAdapterItem.load = speedServerConfig.getLoad();
        serverListAdapterItem.city = speedServerConfig.getCity();
        serverListAdapterItem.countryName = speedServerConfig.getCountry_name();
        serverListAdapterItem.bVip = speedServerConfig.isVip();
        serverListAdapterItem.isPro = speedServerConfig.isPro();
        serverListAdapterItem.osType = speedServerConfig.getOsType();
        serverListAdapterItem.alisa_name = speedServerConfig.getAlisa_name();
        serverListAdapterItem.group_name = speedServerConfig.getGroup_name();
        return serverListAdapterItem;
    }

    public String getAlisa_name() {
        return this.alisa_name;
    }

    public String getCity() {
        return this.city;
    }

    public String getCountry() {
        return this.country;
    }

    public String getCountryName() {
        return this.countryName;
    }

    public String getGroup_name() {
        return this.group_name;
    }

    public String getIcon() {
        return this.icon;
    }

    public int getId() {
        return this.id;
    }

    public String getIp() {
        return this.ip;
    }

    public int getLoad() {
        return this.load;
    }

    public String getName() {
        return this.name;
    }

    public String getNode() {
        return this.node;
    }

    public int getOsType() {
        return this.osType;
    }

    public long getPingTime() {
        return this.pingTime;
    }

    public String getPort() {
        return this.port;
    }

    /**
     * Maps load to a score in bands of 20: up to 20 gives 100, up to 40 gives 75, up to 60 gives
     * 50, up to 80 gives 35, up to 100 gives 20. A load above 100 returns 100, and a negative load
     * falls in the first band. Example: load 55 returns 50.
     */
    public int getScore() {
        if (this.load <= 20) {
            return 100;
        }
        if (this.load <= 40) {
            return 75;
        }
        if (this.load <= 60) {
            return 50;
        }
        if (this.load <= 80) {
            return 35;
        }
        return this.load <= 100 ? 20 : 100;
    }

    /**
     * Shows only the country name when city equals it, otherwise country, a dash and the city, so
     * France with city Paris gives France - Paris. city must be non-null, since equals is called
     * on it.
     */
    public String getServerName() {
        String str = this.countryName;
        if (!this.city.equals(str)) {
            str = str + " - " + this.city;
        }
        return str;
    }

    public String[] getTcpPorts() {
        return this.tcpPorts;
    }

    public String[] getUdpPorts() {
        return this.udpPorts;
    }

    public boolean isPro() {
        return this.isPro;
    }

    public boolean isUserSelect() {
        return this.isUserSelect;
    }

    public boolean isbUdp() {
        return this.bUdp;
    }

    public boolean isbVip() {
        return this.bVip;
    }


    /**
     * Replaces vpnProfile.mConnections with up to two connections. UDP uses the UDP ports with no
     * preferred port; TCP uses the TCP ports with 443 placed first when present; any other type
     * leaves the list empty, so the profile ends with zero connections. If an exception is thrown
     * before the assignment, it goes to Crashlytics and logcat and mConnections keeps its old
     * value.
     */
    public final void prepareProfile(VpnProfile vpnProfile, ProfileType profileType) {
        try {
            List<Connection> connections = new ArrayList<>();
            if (profileType == ProfileType.UDP) {
                connections = createConnections(getUdpPorts(), getIp(), true, 2, null);
            } else if (profileType == ProfileType.TCP) {
                connections = createConnections(getTcpPorts(), getIp(), false, 2, ServerListResponse.SpeedServerConfig.P443);
            }
            vpnProfile.mConnections = connections.toArray(new Connection[connections.size()]);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.d("PowerVPN", "err", e);
        }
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

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setLoad(int load) {
        this.load = load;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public void setOsType(int osType) {
        this.osType = osType;
    }

    public void setPingTime(long pingTime) {
        this.pingTime = pingTime;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setPro(boolean pro) {
        this.isPro = pro;
    }

    public void setTcpPorts(String[] tcpPorts) {
        this.tcpPorts = tcpPorts;
    }

    public void setUdpPorts(String[] udpPorts) {
        this.udpPorts = udpPorts;
    }

    public void setUserSelect(boolean userSelect) {
        this.isUserSelect = userSelect;
    }

    public void setbUdp(boolean bUdp) {
        this.bUdp = bUdp;
    }

    public void setbVip(boolean bVip) {
        this.bVip = bVip;
    }

    /**
     * Equal only when both objects are exactly this class and their ip strings match, both null
     * included; every other field is ignored.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj != null && ServerListAdapterItem.class == obj.getClass() && Objects.equals(this.ip, ((ServerListAdapterItem) obj).ip);
    }

    /**
     * Hashes ip alone to agree with equals; the result differs from id, which is ip.hashCode()
     * directly.
     */
    public int hashCode() {
        return Objects.hash(this.ip);
    }
}
