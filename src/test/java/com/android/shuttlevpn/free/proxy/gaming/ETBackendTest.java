/*
 * Runs the ET flow on Robolectric against the StubBackend rule, following each asynchronous step
 * with StubBackend.await on the flag or count its callback sets. The first test loads regions into
 * the expandable adapter and picks an optimal city. The second stores a token the backend never
 * issued and expects the revocation path and the fallback to a TOUCH location. It then expects a
 * connect that replaces the token and starts shadowsocks, and a connect to an unavailable city
 * that fails.
 */
package com.android.shuttlevpn.free.proxy.gaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.shuttlevpn.free.proxy.gaming.ServerLocationManager.ServerLocation;
import com.android.shuttlevpn.free.proxy.gaming.et.API;
import com.android.shuttlevpn.free.proxy.gaming.et.ETCountry;
import com.android.shuttlevpn.free.proxy.gaming.et.ExpandableETRegionAdapter;
import com.github.shadowsocks.Core;
import com.github.shadowsocks.database.Profile;
import com.google.gson.Gson;

import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ETBackendTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same default preferences that API reads and writes under "token", so tests can plant or
     * check the session directly.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    @Rule
    public final StubBackend backend = new StubBackend();

    @Test
    public void logsInGroupsCountriesAndPicksAnOptimalCity() throws Exception {
        StubBackend.Loaded loaded = new StubBackend.Loaded();
        ExpandableETRegionAdapter adapter = new ExpandableETRegionAdapter(app, loaded);
        adapter.loadServers();
        // The isLoggedIn check below expects loading the servers to have stored a token.
        StubBackend.await(() -> loaded.done);

        assertTrue(loaded.ok);
        assertTrue(API.isLoggedIn(app));
        // zz is no region of the adapter; GB matches gb; groups are sorted by name.
        assertEquals(4, adapter.getGroupCount());
        String[] names = {"Germany", "Japan", "United Kingdom", "United States"};
        for (int i = 0; i < names.length; i++) assertEquals(names[i], adapter.getGroup(i).name);
        assertEquals(2, adapter.getChildrenCount(3));

        // One-element arrays let the callback lambdas set a result the test then waits on.
        ServerLocation[] optimal = new ServerLocation[1];
        ServerLocationManager.getOptimalServerLocation(app, ServerLocationManager.PROTOCOL_ET, location -> optimal[0] = location);
        StubBackend.await(() -> optimal[0] != null);
        // The extras carry the chosen city as ETCity JSON, so its ip list can be checked.
        ETCountry.ETCity city = new Gson().fromJson(optimal[0].getExtras(), ETCountry.ETCity.class);
        assertEquals(ServerLocationManager.PROTOCOL_ET, optimal[0].getProtocol());
        assertTrue(optimal[0].getLocationName().endsWith(" - " + city.name));
        assertFalse(city.ip.isEmpty());
    }

    @Test
    public void unknownTokenIsRevokedAndConnectRefreshesIt() throws Exception {
        // As after a server restart: the stored token is one the server never issued.
        prefs.edit().putString("token", "issued-before-restart").commit();
        boolean[] revoked = {false};
        // Both other callbacks fail the test, so it passes only through onAuthRevoked, which
        // API.call runs on a 401 answer.
        API.loadCountries(app, new API.onCountriesLoadedListener() {
            @Override
            public void onCountriesLoaded(List<JSONObject> countries) {
                fail("loaded with a revoked token");
            }

            @Override
            public void onCountryLoadFailure() {
                fail("failure instead of revocation");
            }

            @Override
            public void onAuthRevoked() {
                revoked[0] = true;
            }
        });
        StubBackend.await(() -> revoked[0]);
        // The optimal ET pick falls back to the default TOUCH location.
        ServerLocation[] fallback = new ServerLocation[1];
        ServerLocationManager.getOptimalServerLocation(app, ServerLocationManager.PROTOCOL_ET, location -> fallback[0] = location);
        StubBackend.await(() -> fallback[0] != null);
        assertEquals(ServerLocationManager.PROTOCOL_TOUCH, fallback[0].getProtocol());

        StubBackend.RecordingConnector connector = connect("{\"uuid\":\"et-us-ny\",\"name\":\"New York\",\"ip\":[\"127.0.10.1\"]}");
        assertEquals(1, connector.succeeded);
        // A changed token shows that connecting obtained a new one in place of the stale one.
        assertNotEquals("issued-before-restart", prefs.getString("token", null));
        assertTrue(Core.INSTANCE.isRunning());
        Profile profile = Core.INSTANCE.getCurrentProfile();
        // The pattern admits .1 or .2, so the host is not required to be the city's single listed
        // ip.
        assertTrue(profile.getHost().matches("127\\.0\\.10\\.[12]"));
        // Port, method and password length are checked against fixed values; the city JSON passed
        // in carries none of them.
        assertEquals(8388, profile.getRemotePort());
        assertEquals("aes-256-gcm", profile.getMethod());
        assertEquals(16, profile.getPassword().length());

        // A server the backend marks unavailable fails and starts nothing.
        Core.INSTANCE.stopService();
        connector = connect("{\"uuid\":\"et-us-la\",\"name\":\"Los Angeles\",\"ip\":[\"127.0.10.3\"]}");
        // Exactly one failure callback, with the service still stopped after the stop above.
        assertEquals(1, connector.failed);
        assertFalse(Core.INSTANCE.isRunning());
    }

    /**
     * Builds an ET location whose extras are the given city JSON, starts
     * loadAndConnectServerConfig and returns the connector with its counts once it reports an
     * answer.
     */
    private StubBackend.RecordingConnector connect(String city) throws Exception {
        StubBackend.RecordingConnector connector = new StubBackend.RecordingConnector();
        ServerLocationManager.loadAndConnectServerConfig(app, new ServerLocation().withProtocol(ServerLocationManager.PROTOCOL_ET).withExtras(city), connector);
        StubBackend.await(connector::answered);
        return connector;
    }
}
