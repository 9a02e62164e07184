/*
 * Tests the MEL backend against the stub server: the encrypted server list becomes groups per
 * country with their servers, the optimal location lookup returns a MEL server, and a list
 * encrypted under a key of the test's own ends in the load failure callback. Each Loaded callback
 * records whether the load finished and whether it succeeded.
 */
package com.android.shuttlevpn.free.proxy.gaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.android.shuttlevpn.free.proxy.gaming.ServerLocationManager.ServerLocation;
import com.android.shuttlevpn.free.proxy.gaming.mel.ExpandableVPNMelRegionAdapter;
import com.android.shuttlevpn.free.proxy.gaming.mel.MelServerLocations;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MelBackendTest {
    private final Context app = RuntimeEnvironment.getApplication();
    @Rule
    public final StubBackend backend = new StubBackend();

    @Test
    public void encryptedListGroupsAndGivesAnOptimalServer() throws Exception {
        StubBackend.Loaded loaded = new StubBackend.Loaded();
        // Constructing the adapter starts the load by itself; unlike the master adapters, there is
        // no loadServers call.
        ExpandableVPNMelRegionAdapter adapter = new ExpandableVPNMelRegionAdapter(app, loaded);
        StubBackend.await(() -> loaded.done);

        assertTrue(loaded.ok);
        // RU is no MEL region; FR had only an unavailable server, which the list leaves out.
        assertEquals(3, adapter.getGroupCount());
        String[] names = {"Germany", "Japan", "United States"};
        for (int i = 0; i < names.length; i++) assertEquals(names[i], adapter.getGroup(i).getServer().desc);
        // Group 2 is the United States group, and child 1 is its second server.
        MelServerLocations.MelServer us = adapter.getGroup(2).getChildren().get(1);
        assertEquals(2, adapter.getChildrenCount(2));
        assertEquals("mel-us-2", us.password);
        assertEquals("US", us.country_code);

        ServerLocation[] optimal = new ServerLocation[1];
        ServerLocationManager.getOptimalServerLocation(app, ServerLocationManager.PROTOCOL_MEL, location -> optimal[0] = location);
        StubBackend.await(() -> optimal[0] != null);
        MelServerLocations.MelServer server = new Gson().fromJson(optimal[0].getExtras(), MelServerLocations.MelServer.class);
        assertEquals(ServerLocationManager.PROTOCOL_MEL, optimal[0].getProtocol());
        assertEquals(server.country_name, optimal[0].getLocationName());
        // Stub MEL passwords start with "mel-" and the lowercase country code, which ties the
        // optimal pick to its own country.
        assertTrue(server.password.startsWith("mel-" + server.country_code.toLowerCase()));
    }

    @Test
    public void aListUnderAnotherKeyEndsInTheFailureCallback() throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec("fedcba9876543210".getBytes(StandardCharsets.UTF_8)));
        // The body has the iv and base64 data fields of an encrypted list, but the data is an
        // empty JSON array encrypted with this test's key and IV.
        String body = "{\"iv\":\"fedcba9876543210\",\"data\":\"" + Base64.encodeToString(cipher.doFinal("[]".getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP) + "\"}";
        // serve repoints server_url to the test's own server, so the adapter fetches this body.
        backend.serve("/mel/servers", x -> StubBackend.send(x, 200, body));
        StubBackend.Loaded loaded = new StubBackend.Loaded();
        new ExpandableVPNMelRegionAdapter(app, loaded);
        StubBackend.await(() -> loaded.done);
        // ok stays false because onFailed sets only done, so the load ended in the failure
        // callback.
        assertFalse(loaded.ok);
    }
}
