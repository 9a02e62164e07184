/*
 * Tests the master server backend against the stub server: the expandable list's grouping, scores
 * and optimal row, the optimal location lookup, connecting through loadAndConnectServerConfig, the
 * flat list reload, MasterRegionAdapter's random server ids, and the port rules of speed servers.
 * loadAdapter waits for the Loaded callback and fails unless the load succeeded. connect sets the
 * certificate, wraps the server as location extras, passes them to a RecordingConnector and waits
 * until it gets a success or a failure.
 */
package com.android.shuttlevpn.free.proxy.gaming;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.shuttlevpn.free.proxy.gaming.ServerLocationManager.ServerLocation;
import com.android.shuttlevpn.free.proxy.gaming.vpnmaster.ExpandableVPNMasterRegionAdapter;
import com.android.shuttlevpn.free.proxy.gaming.vpnmaster.VPNMasterRegionAdapter;
import com.android.shuttlevpn.free.proxy.gaming.vpnmaster.VPNMasterServer;
import com.android.shuttlevpn.free.proxy.gaming.vpnspeed.ProfileType;
import com.android.shuttlevpn.free.proxy.gaming.vpnspeed.ServerListAdapterItem;
import com.android.shuttlevpn.free.proxy.gaming.vpnspeed.ServerListResponse;
import com.google.gson.Gson;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.Connection;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MasterBackendTest {
    private final Context app = RuntimeEnvironment.getApplication();
    @Rule
    public final StubBackend backend = new StubBackend();

    @Test
    public void listGroupsServersAndGivesAnOptimalOne() throws Exception {
        ExpandableVPNMasterRegionAdapter adapter = loadAdapter();
        // Optimal Servers first, then Germany, Japan, Singapore and United States; zz is dropped.
        int[] sizes = {2, 1, 1, 1, 2};
        assertEquals(sizes.length, adapter.getGroupCount());
        for (int i = 0; i < sizes.length; i++) assertEquals(sizes[i], adapter.getChildrenCount(i));
        // In the Optimal Servers group, the second row is the one flagged optimal.
        assertTrue(adapter.getChild(0, 1).isOptimal());
        // Loads 45 and 95 score 50 and 20.
        assertEquals(50, adapter.getChild(4, 0).score);
        assertEquals(20, adapter.getChild(4, 1).score);

        ServerLocation[] optimal = new ServerLocation[1];
        // The lookup answers through a callback, so the result is kept in an array and polled with
        // await.
        ServerLocationManager.getOptimalServerLocation(app, ServerLocationManager.PROTOCOL_MASTER, location -> optimal[0] = location);
        StubBackend.await(() -> optimal[0] != null);
        // The location's extras are the chosen server serialised as JSON, so they decode back into
        // a VPNMasterServer with connections.
        VPNMasterServer server = new Gson().fromJson(optimal[0].getExtras(), VPNMasterServer.class);
        assertEquals(ServerLocationManager.PROTOCOL_MASTER, optimal[0].getProtocol());
        assertEquals(server.countryCode, optimal[0].getCountryCode());
        assertTrue(server.connections.length > 0);
    }

    @Test
    public void connectDecryptsTheCertificateIntoConfigUserAndPassword() throws Exception {
        ExpandableVPNMasterRegionAdapter adapter = loadAdapter();
        // Group 3 is Singapore in the order given above.
        StubBackend.RecordingConnector connector = connect(adapter.getChild(3, 0));
        assertEquals(1, connector.succeeded);
        // Singapore offers tcp 80, 1194 and 443: the profile connects to two of them, 443 first.
        VpnProfile profile = StubBackend.parse(connector.config);
        assertEquals(2, profile.mConnections.length);
        assertEquals("127.0.30.7", profile.mConnections[0].mServerName);
        assertEquals("443", profile.mConnections[0].mServerPort);
        assertFalse(profile.mConnections[1].mUseUdp);
        assertTrue(profile.mTLSAuthFilename.contains("stub master static key"));
        assertTrue(connector.user.startsWith("u"));
        // The user and the 16-character password come from the decrypted certificate together with
        // the config.
        assertEquals(16, connector.pass.length());

        // Tokyo is listed but unavailable.
        connector = connect(adapter.getChild(2, 0));
        // Tokyo reaches the failure callback once and never the success one.
        assertEquals(1, connector.failed);
        assertEquals(0, connector.succeeded);
    }

    @Test
    public void flatListReloadsWithoutRepeats() throws Exception {
        StubBackend.Loaded loaded = new StubBackend.Loaded();
        VPNMasterRegionAdapter adapter = new VPNMasterRegionAdapter(app, loaded);
        adapter.loadServers();
        StubBackend.await(() -> adapter.getCount() > 0);
        int count = adapter.getCount();
        // done is reset so that await waits for the second load, not the first.
        loaded.done = false;
        adapter.reload();
        StubBackend.await(() -> loaded.done);
        // An unchanged count shows that reload replaces the servers instead of adding them a
        // second time.
        assertEquals(count, adapter.getCount());
    }

    @Test
    public void regionRowsKeepTheirOwnServerIdsAndRandomPicksSkipAny() throws Exception {
        MasterRegionAdapter adapter = new MasterRegionAdapter(app);
        // With no data loaded there is no id to pick, so the result is null.
        assertNull(adapter.getRandomServerId());
        adapter.setData(new JSONArray("[{\"country\":\"us\",\"id\":1},{\"country\":\"us\",\"id\":2}]"));
        // Row 1 holds the first JSON entry's id, so data rows start after row 0.
        assertEquals("1", adapter.getItem(1).serverId);
        Set<String> picked = new HashSet<>();
        // Fifty picks collect both ids and nothing else, so no null and no row-0 value is
        // returned.
        for (int i = 0; i < 50; i++) picked.add(adapter.getRandomServerId());
        assertEquals(new HashSet<>(Arrays.asList("1", "2")), picked);
    }

    @Test
    public void speedServerPortRules() {
        ServerListResponse.SpeedServerConfig config = new ServerListResponse.SpeedServerConfig();
        config.setOports("tcp:80, udp:1194, tcp:1194, tcp:443, udp:53");
        // TCP ports put 443 first and keep the others in listed order, while UDP ports keep the
        // listed order.
        assertEquals(Arrays.asList("443", "80", "1194"), config.getTcpPorts());
        assertEquals(Arrays.asList("1194", "53"), config.getUdpPorts());

        config.setHost("speed.test");
        ServerListAdapterItem item = ServerListAdapterItem.parse(config);
        VpnProfile profile = new VpnProfile("test");
        item.prepareProfile(profile, ProfileType.TCP);
        // Of the three TCP ports, the profile gets two connections, with 443 first, over TCP and
        // with no custom config.
        assertEquals(2, profile.mConnections.length);
        assertEquals("443", profile.mConnections[0].mServerPort);
        assertFalse(profile.mConnections[0].mUseUdp || profile.mConnections[0].mUseCustomConfig);

        item.prepareProfile(profile, ProfileType.UDP);
        String[] ports = new String[2];
        for (int i = 0; i < 2; i++) {
            Connection connection = profile.mConnections[i];
            // Each UDP connection adds explicit-exit-notify as custom config.
            assertTrue(connection.mUseUdp && connection.mUseCustomConfig);
            assertEquals("explicit-exit-notify", connection.mCustomConfiguration);
            ports[i] = connection.mServerPort;
        }
        // The UDP port order is not fixed, so the ports are sorted before they are compared.
        Arrays.sort(ports);
        assertArrayEquals(new String[]{"1194", "53"}, ports);
    }

    private ExpandableVPNMasterRegionAdapter loadAdapter() throws Exception {
        StubBackend.Loaded loaded = new StubBackend.Loaded();
        ExpandableVPNMasterRegionAdapter adapter = new ExpandableVPNMasterRegionAdapter(app, loaded);
        adapter.loadServers();
        StubBackend.await(() -> loaded.done);
        assertTrue(loaded.ok);
        return adapter;
    }

    /**
     * As the server list does on a pick: setCertificate, then the server as the extras.
     */
    private StubBackend.RecordingConnector connect(VPNMasterServer server) throws Exception {
        // setCertificate runs before the server is serialised, so the extras carry the certificate
        // that connecting decrypts.
        server.setCertificate();
        StubBackend.RecordingConnector connector = new StubBackend.RecordingConnector();
        ServerLocation location = new ServerLocation().withProtocol(ServerLocationManager.PROTOCOL_MASTER).withExtras(new Gson().toJson(server));
        ServerLocationManager.loadAndConnectServerConfig(app, location, connector);
        StubBackend.await(connector::answered);
        return connector;
    }
}
