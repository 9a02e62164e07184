// Stand-in for the app's backend servers: the ET API (login, token refresh, countries, server
// configs), the OpenVPN "touch" API, the MEL server list, the master speed-server API (list and
// certificate), the update JSON, the flag images and the speed-test download. It serves the data
// in stubs/stubserver/data.json over plain HTTP on 127.0.0.1 and computes each answer; the MEL and
// master answers are encrypted with the key mel.AESEncryptor derives from src/main/res/raw/zz.
// Paths are read relative to the working directory, which must be the project root.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class StubServer {
    private final HttpServer http;
    private final JsonObject data;
    private final byte[] key;
    /** ET session tokens issued since start: a restart forgets them all. */
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    /** Starts on 127.0.0.1; port 0 takes any free port (see port()). */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server on http://127.0.0.1:" + server.port());
    }

    private StubServer(int port) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/stubserver/data.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        key = aesKey(Files.readAllBytes(Paths.get("src/main/res/raw/zz")));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            Map<String, String> query = query(x.getRequestURI().getRawQuery());
            if (path.equals("/et/login") || path.equals("/et/refresh")) {
                // A refresh drops the old token, known or not, and issues a new one like a login.
                tokens.remove(bearer(x));
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                JsonObject answer = new JsonObject();
                answer.addProperty("token", token);
                answer.addProperty("free_uuid", data.getAsJsonObject("et").getAsJsonObject("free").get("uuid").getAsString());
                send(x, 200, answer);
            } else if (path.startsWith("/et/") && !tokens.contains(bearer(x))) {
                send(x, 401, error("token revoked"));
            } else if (path.equals("/et/countries")) {
                JsonArray countries = data.getAsJsonObject("et").getAsJsonArray("countries").deepCopy();
                for (JsonElement country : countries) {
                    for (JsonElement city : country.getAsJsonObject().getAsJsonArray("cities")) {
                        for (String hidden : new String[]{"port", "method", "unavailable"}) city.getAsJsonObject().remove(hidden);
                    }
                }
                send(x, 200, countries);
            } else if (path.equals("/et/config")) {
                JsonObject city = etCity(query.get("uuid"));
                if (city == null) send(x, 404, error("unknown server"));
                else if (city.has("unavailable")) send(x, 503, error("server unavailable"));
                else {
                    JsonArray ips = city.getAsJsonArray("ip");
                    JsonObject config = new JsonObject();
                    config.addProperty("ip", ips.get(random.nextInt(ips.size())).getAsString());
                    config.addProperty("port", city.get("port").getAsInt());
                    config.addProperty("secret", hex("SHA-256", city.get("uuid").getAsString() + bearer(x)).substring(0, 16));
                    config.addProperty("method", city.get("method").getAsString());
                    send(x, 200, config);
                }
            } else if (path.equals("/touch/countries")) {
                Set<String> codes = new LinkedHashSet<>();
                for (JsonElement s : touch().getAsJsonArray("servers")) codes.add(s.getAsJsonObject().get("country").getAsString());
                JsonArray countries = new JsonArray();
                for (String code : codes) {
                    JsonObject country = new JsonObject();
                    country.addProperty("country", code);
                    countries.add(country);
                }
                send(x, 200, countries);
            } else if (path.equals("/touch/config")) {
                send(x, 200, touchConfig(query.get("region")));
            } else if (path.equals("/mel/servers")) {
                JsonArray locations = new JsonArray();
                for (JsonElement l : data.getAsJsonArray("mel")) {
                    JsonObject location = l.getAsJsonObject().deepCopy();
                    JsonArray servers = new JsonArray();
                    for (JsonElement s : location.getAsJsonArray("servers")) if (!s.getAsJsonObject().has("unavailable")) servers.add(s);
                    location.add("servers", servers);
                    if (servers.size() > 0) locations.add(location);
                }
                send(x, 200, encrypt(locations));
            } else if (path.equals("/master/servers")) {
                JsonObject request = body(x);
                if (!request.has("aid")) {
                    send(x, 400, error("no device"));
                    return;
                }
                JsonObject master = data.getAsJsonObject("master");
                JsonObject list = new JsonObject();
                list.add("cert_ver", master.get("cert_ver"));
                list.add("servers", master.getAsJsonArray("servers").deepCopy());
                for (JsonElement s : list.getAsJsonArray("servers")) s.getAsJsonObject().remove("unavailable");
                send(x, 200, encrypt(list));
            } else if (path.equals("/master/config")) {
                JsonObject request = body(x);
                JsonObject master = data.getAsJsonObject("master");
                JsonObject server = null;
                for (JsonElement s : master.getAsJsonArray("servers")) {
                    if (s.getAsJsonObject().get("host").getAsString().equals(request.has("host") ? request.get("host").getAsString() : "")) server = s.getAsJsonObject();
                }
                if (server == null || !request.has("aid")) send(x, 404, error("unknown server"));
                else if (server.has("unavailable")) send(x, 503, error("server unavailable"));
                else {
                    String aid = request.get("aid").getAsString();
                    JsonObject config = new JsonObject();
                    config.addProperty("username", "u" + hex("SHA-256", aid).substring(0, 10));
                    config.addProperty("password", hex("SHA-256", server.get("host").getAsString() + aid).substring(0, 16));
                    config.addProperty("version", master.get("cert_ver").getAsInt());
                    config.add("openVpn", master.get("openVpn"));
                    send(x, 200, encrypt(config));
                }
            } else if (path.equals("/shuttle-version.json")) {
                send(x, 200, data.get("update"));
            } else if (path.matches("/flags/[a-z_]+\\.png")) {
                Path flag = Paths.get("src/main/res/drawable", path.substring("/flags/".length()));
                if (Files.exists(flag)) send(x, 200, "image/png", Files.readAllBytes(flag));
                else send(x, 404, error("no flag"));
            } else if (path.equals("/download")) {
                long bytes = Long.parseLong(query.getOrDefault("bytes", "0"));
                x.getResponseHeaders().set("Content-Type", "application/octet-stream");
                x.sendResponseHeaders(200, bytes == 0 ? -1 : bytes);
                byte[] chunk = new byte[64 * 1024];
                try (OutputStream out = x.getResponseBody()) {
                    for (long left = bytes; left > 0; left -= chunk.length) {
                        random.nextBytes(chunk);
                        out.write(chunk, 0, (int) Math.min(chunk.length, left));
                    }
                }
            } else {
                send(x, 404, error("not found"));
            }
        } catch (Exception e) {
            send(x, 500, error(String.valueOf(e)));
        }
    }

    /**
     * With no region the least loaded usable server answers alone; with a region every usable
     * server of it does. None usable gives TRAFFIC_EXCEED if one is overloaded, else
     * SERVER_UNAVAILABLE.
     */
    private JsonObject touchConfig(String region) {
        JsonObject touch = touch();
        JsonArray remotes = new JsonArray();
        boolean overloaded = false;
        for (JsonElement e : touch.getAsJsonArray("servers")) {
            JsonObject s = e.getAsJsonObject();
            if (region != null && !region.equalsIgnoreCase(s.get("country").getAsString()) || s.has("unavailable")) continue;
            if (s.has("overloaded")) {
                overloaded = true;
            } else if (region != null || remotes.size() == 0) {
                remotes.add(s);
            } else if (s.get("load").getAsInt() < remotes.get(0).getAsJsonObject().get("load").getAsInt()) {
                remotes.set(0, s);
            }
        }
        JsonObject config = new JsonObject();
        if (remotes.size() == 0) {
            config.addProperty("result", overloaded ? "TRAFFIC_EXCEED" : "SERVER_UNAVAILABLE");
            return config;
        }
        config.addProperty("result", "OK");
        config.add("remotes", remotes);
        for (String field : new String[]{"cipher", "ca", "cert", "key"}) config.add(field, touch.get(field));
        return config;
    }

    private JsonObject touch() {
        return data.getAsJsonObject("touch");
    }

    private JsonObject etCity(String uuid) {
        JsonObject et = data.getAsJsonObject("et");
        if (et.getAsJsonObject("free").get("uuid").getAsString().equals(uuid)) return et.getAsJsonObject("free");
        for (JsonElement country : et.getAsJsonArray("countries")) {
            for (JsonElement city : country.getAsJsonObject().getAsJsonArray("cities")) {
                if (city.getAsJsonObject().get("uuid").getAsString().equals(uuid)) return city.getAsJsonObject();
            }
        }
        return null;
    }

    /** AES/CBC/PKCS5Padding with a fresh 16-character IV, sent beside the Base64 data. */
    private JsonObject encrypt(JsonElement plain) throws Exception {
        String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder iv = new StringBuilder();
        for (int i = 0; i < 16; i++) iv.append(alphabet.charAt(random.nextInt(alphabet.length())));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv.toString().getBytes(StandardCharsets.UTF_8)));
        JsonObject answer = new JsonObject();
        answer.addProperty("iv", iv.toString());
        answer.addProperty("data", Base64.getEncoder().encodeToString(cipher.doFinal(plain.toString().getBytes(StandardCharsets.UTF_8))));
        return answer;
    }

    /**
     * As AESEncryptor.getAESKey: each four bytes give one hex digit from their low bits, and the
     * key is the UTF-8 of the MD5 hex of those digits.
     */
    static byte[] aesKey(byte[] f) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i + 4 <= f.length; i += 4) {
            digits.append(Integer.toHexString((f[i] & 1) << 3 | (f[i + 1] & 1) << 2 | (f[i + 2] & 1) << 1 | (f[i + 3] & 1)));
        }
        return hex("MD5", digits.toString()).getBytes(StandardCharsets.UTF_8);
    }

    private static String hex(String algorithm, String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String bearer(HttpExchange x) {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
    }

    private static JsonObject body(HttpExchange x) {
        JsonElement body = JsonParser.parseReader(new InputStreamReader(x.getRequestBody(), StandardCharsets.UTF_8));
        return body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(java.net.URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? java.net.URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return query;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static void send(HttpExchange x, int code, JsonElement body) throws IOException {
        send(x, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }
}
