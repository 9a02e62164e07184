package com.android.shuttlevpn.free.proxy.gaming.core;

import android.content.Context;

import com.android.shuttlevpn.free.proxy.gaming.Utils;

import java.io.IOException;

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
        return new JSONArray(Utils.getFromServer("/touch/countries"));
    }

    /**
     * A null region lets the server choose. "result" is "OK", with the config VPNConfig.parse
     * reads, or "TRAFFIC_EXCEED" or "SERVER_UNAVAILABLE".
     */
    public JSONObject getConfig(String region) throws IOException, JSONException {
        return new JSONObject(Utils.getFromServer("/touch/config" + (region == null ? "" : "?region=" + region)));
    }
}
