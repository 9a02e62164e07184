/*
 * Drives the OpenVPN region list and connect path against the StubBackend rule. OvpnRegionAdapter
 * loads regions asynchronously and reports through its onLoaded callbacks.
 * ServerLocationManager.loadAndConnectServerConfig fetches a server config and hands the outcome
 * to a RecordingConnector. Each test polls StubBackend.await until a callback has fired, then
 * checks the counts, or the config parsed into a VpnProfile, for the chosen server, for the
 * refusal of unusable regions and for a failed fetch.
 */
package com.android.shuttlevpn.free.proxy.gaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TouchBackendTest {
    private final Context app = RuntimeEnvironment.getApplication();
    @Rule
    public final StubBackend backend = new StubBackend();

    @Test
    public void regionsLoadAndTheChosenServersConfigReachesStartVPN() throws Exception {
        OvpnRegionAdapter adapter = new OvpnRegionAdapter(app);
        // One-element arrays let the anonymous callbacks set a flag that the lambda passed to
        // await can read.
        boolean[] loaded = {false};
        adapter.load(new OvpnRegionAdapter.onLoaded() {
            @Override
            public void onLoaded() {
                loaded[0] = true;
            }

            @Override
            public void onFailed() {
                fail("regions failed to load");
            }
        });
        StubBackend.await(() -> loaded[0]);
        // "Any" plus us, de, jp, sg and fr; zz is not in the adapter's table.
        assertEquals(6, adapter.getCount());

        // "any" lets the server choose: the least loaded usable server.
        StubBackend.RecordingConnector connector = connect("any");
        assertEquals(1, connector.succeeded);
        VpnProfile profile = StubBackend.parse(connector.config);
        assertEquals(1, profile.mConnections.length);
        assertEquals("127.0.20.3", profile.mConnections[0].mServerName);
        assertTrue(profile.mConnections[0].mUseUdp);
        assertTrue(profile.mCaFilename.contains("stub touch ca"));
    }

    @Test
    public void overloadedOrUnavailableRegionFails() throws Exception {
        // Each region must end in exactly one failure, no success and no config. The region is the
        // assertion message, so a failure names the region that broke.
        for (String region : new String[]{"sg", "fr"}) {
            StubBackend.RecordingConnector connector = connect(region);
            assertEquals(region, 1, connector.failed);
            assertEquals(region, 0, connector.succeeded);
            assertNull(region, connector.config);
        }
    }

    @Test
    public void aFailedRegionFetchIsReported() throws Exception {
        // The answer under the root path becomes HTTP 500 with an empty body for this test, so the
        // region load must reach onFailed rather than onLoaded.
        backend.serve("/", exchange -> StubBackend.send(exchange, 500, ""));
        boolean[] failed = {false};
        new OvpnRegionAdapter(app).load(new OvpnRegionAdapter.onLoaded() {
            @Override
            public void onLoaded() {
                fail("loaded from a failed fetch");
            }

            @Override
            public void onFailed() {
                failed[0] = true;
            }
        });
        StubBackend.await(() -> failed[0]);
    }

    private StubBackend.RecordingConnector connect(String region) throws Exception {
        StubBackend.RecordingConnector connector = new StubBackend.RecordingConnector();
        // The region code is passed as both of create's first two arguments, with null for the
        // third.
        ServerLocationManager.loadAndConnectServerConfig(app, ServerLocationManager.ServerLocation.create(region, region, null), connector);
        StubBackend.await(connector::answered);
        return connector;
    }
}
