package com.android.shuttlevpn.free.proxy.gaming;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import com.github.shadowsocks.Core;
import com.google.firebase.FirebaseApp;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.VPNLaunchHelper;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * A test rule: starts the stub server on a free port, points the app at it and stops both VPN
 * engines before each test, and stops the server after it; and helpers that wait for answers.
 */
final class StubBackend extends ExternalResource {
    private StubServer server;
    private HttpServer own;

    /**
     * Also does what FirebaseInitProvider does on a device, since Robolectric runs no providers.
     */
    @Override
    protected void before() throws Exception {
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        server = StubServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", "http://127.0.0.1:" + server.port()).commit();
        Core.INSTANCE.stopService();
        VPNLaunchHelper.stopOpenVpn();
    }

    @Override
    protected void after() {
        server.stop();
        if (own != null) own.stop(0);
    }

    /**
     * Points the app at a server of the test's own on 127.0.0.1, which answers path through
     * handler; the rule stops it after the test.
     */
    void serve(String path, HttpHandler handler) throws IOException {
        own = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        own.createContext(path, handler);
        own.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", "http://127.0.0.1:" + own.getAddress().getPort()).commit();
    }

    static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * Idles the main looper until done holds, for ten seconds at most.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("no answer in time");
            Thread.sleep(10);
        }
    }

    static VpnProfile parse(String config) throws Exception {
        ConfigParser parser = new ConfigParser();
        parser.parseConfig(new StringReader(config));
        return parser.convertProfile();
    }

    static class Loaded implements onServerListLoaded {
        volatile boolean done, ok;

        @Override
        public void onLoaded() {
            ok = done = true;
        }

        @Override
        public void onFailed() {
            done = true;
        }
    }

    static class RecordingConnector implements VPNConnector {
        volatile int succeeded, failed;
        volatile String config, user, pass;

        boolean answered() {
            return succeeded + failed > 0;
        }

        @Override
        public void onServerLoadingSuccess() {
            succeeded++;
        }

        @Override
        public void onServerLoadingFailed() {
            failed++;
        }

        @Override
        public void startVPN(String urls, String profileName) {
            config = urls;
        }

        @Override
        public void startVPN(String config, String profileName, String user, String pass) {
            this.config = config;
            this.user = user;
            this.pass = pass;
        }

        @Override
        public void startVPN(VpnProfile vpnProfile, String profileName) {
        }
    }
}
