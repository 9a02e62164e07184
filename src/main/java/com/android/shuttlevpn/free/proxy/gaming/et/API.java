package com.android.shuttlevpn.free.proxy.gaming.et;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.shuttlevpn.free.proxy.gaming.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the ET backend. login and refreshToken keep the session token under "token" in the
 * default SharedPreferences and every other call sends it; a 401 answer means the server does not
 * know the token (onAuthRevoked). Requests run on a background thread and the listeners are
 * called on the main thread.
 */
public class API {

    public interface onLoggedInListener {
        void onLoggedIn();

        void onFailure();
    }

    /**
     * Each country has country_code, name and cities, each city uuid, name and an ip array.
     */
    public interface onCountriesLoadedListener {
        void onCountriesLoaded(List<JSONObject> countries);

        void onCountryLoadFailure();

        void onAuthRevoked();
    }

    /**
     * The config has the ip, port, secret and method of a shadowsocks server.
     */
    public interface onServerConfigLoaded {
        void onConfigLoaded(JSONObject config);

        void onConfigLoadFailure();

        void onAuthRevoked();
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isLoggedIn(Context context) {
        return prefs(context).getString("token", null) != null;
    }

    public static void login(Context context, onLoggedInListener listener) {
        authorize(context, "/et/login", listener);
    }

    /**
     * Trades the stored token, whether the server still knows it or not, for a new one.
     */
    public static void refreshToken(Context context, onLoggedInListener listener) {
        authorize(context, "/et/refresh", listener);
    }

    /**
     * The uuid of the free server that the last login named; null before the first login.
     */
    public static String getFreeUUID(Context context) {
        return prefs(context).getString("free_uuid", null);
    }

    public static void loadCountries(Context context, onCountriesLoadedListener listener) {
        call(context, "GET", "/et/countries", body -> {
            JSONArray array = new JSONArray(body);
            List<JSONObject> countries = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) countries.add(array.getJSONObject(i));
            return () -> listener.onCountriesLoaded(countries);
        }, listener::onAuthRevoked, listener::onCountryLoadFailure);
    }

    public static void loadServerConfig(Context context, String uuid, onServerConfigLoaded listener) {
        call(context, "GET", "/et/config?uuid=" + uuid, body -> {
            JSONObject config = new JSONObject(body);
            return () -> listener.onConfigLoaded(config);
        }, listener::onAuthRevoked, listener::onConfigLoadFailure);
    }

    private static void authorize(Context context, String path, onLoggedInListener listener) {
        call(context, "POST", path, body -> {
            JSONObject answer = new JSONObject(body);
            prefs(context).edit().putString("token", answer.getString("token")).putString("free_uuid", answer.getString("free_uuid")).apply();
            return listener::onLoggedIn;
        }, listener::onFailure, listener::onFailure);
    }

    private interface Answer {
        Runnable read(String body) throws Exception;
    }

    /**
     * Sends the request with the stored token. A 200 body goes through answer; 401 runs revoked;
     * any other status, a network error or a bad body runs failed.
     */
    private static void call(Context context, String method, String path, Answer answer, Runnable revoked, Runnable failed) {
        String token = prefs(context).getString("token", null);
        new Thread(() -> {
            Runnable result = failed;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(Utils.getServerUrl() + path).openConnection();
                connection.setRequestMethod(method);
                if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    result = answer.read(Utils.convertStreamToString(connection.getInputStream()));
                } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    result = revoked;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            Utils.runOnUiThread(result);
        }).start();
    }
}
