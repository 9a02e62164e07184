package com.android.shuttlevpn.free.proxy.gaming.core;

import android.content.Context;

import com.android.shuttlevpn.free.proxy.gaming.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the OpenVPN ("touch") backend. The calls block, so callers run them off the main
 * thread.
 */
public class Vpnapi {

    /**
     * The address comes from Utils.getServerUrl(); the context is not needed for it.
     */
    public Vpnapi(Context context) {
    }

    /**
     * One object per region, each with its "country" code.
     */
    public JSONArray getCountries() throws IOException, JSONException {
        return new JSONArray(get("/touch/countries"));
    }

    /**
     * A null region lets the server choose. "result" is "OK", with the config VPNConfig.parse
     * reads, or "TRAFFIC_EXCEED" or "SERVER_UNAVAILABLE".
     */
    public JSONObject getConfig(String region) throws IOException, JSONException {
        return new JSONObject(get("/touch/config" + (region == null ? "" : "?region=" + region)));
    }

    private static String get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(Utils.getServerUrl() + path).openConnection();
        if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode() + " for " + path);
        return Utils.convertStreamToString(connection.getInputStream());
    }
}
