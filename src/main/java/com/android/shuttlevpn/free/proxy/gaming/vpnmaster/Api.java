package com.android.shuttlevpn.free.proxy.gaming.vpnmaster;

import android.content.Context;

import com.android.shuttlevpn.free.proxy.gaming.Utils;
import com.android.shuttlevpn.free.proxy.gaming.mel.MelAPI;
import com.android.shuttlevpn.free.proxy.gaming.vpnspeed.ServerCertRequest;
import com.android.shuttlevpn.free.proxy.gaming.vpnspeed.ServerListAdapterItem;
import com.android.shuttlevpn.free.proxy.gaming.vpnspeed.ServerListRequest;
import com.android.shuttlevpn.free.proxy.gaming.vpnspeed.ServerListResponse;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the master speed-server backend. Both answers are {"iv", "data"}, encrypted like the
 * MEL list: the server list is a ServerListResponse, turned here into VPNMasterServer rows; the
 * config is a ServerConfigResponse that VPNMasterServer.decryptServerConfig opens. Requests run on
 * a background thread and the listeners are called on the main thread.
 */
public class Api {
    /**
     * The application context, kept for decryptServerConfig, which has none of its own.
     */
    static Context context;

    public interface onVPNCountriesLoaded {
        void onLoaded(JSONArray array);

        void onFailure();
    }

    public interface onServerConfigLoaded {
        void onLoaded(JSONObject config);

        void onFailure();
    }

    public Api(Context context) {
        Api.context = context.getApplicationContext();
    }

    /**
     * Sends a ServerListRequest and delivers one VPNMasterServer (as JSON) per listed server.
     */
    public void getServerList(onVPNCountriesLoaded listener) {
        Utils.loadInBackground(() -> {
            JSONObject answer = post("/master/servers", new Gson().toJson(new ServerListRequest(context)));
            ServerListResponse response = new Gson().fromJson(MelAPI.decrypt(context, answer.getString("iv"), answer.getString("data")), ServerListResponse.class);
            List<VPNMasterServer> list = new ArrayList<>();
            for (ServerListResponse.SpeedServerConfig config : response.getServers()) {
                // The answer carries the ports as text, which these setters split into lists.
                config.setOports(config.getOports());
                config.setTports(config.getTports());
                ServerListAdapterItem item = ServerListAdapterItem.parse(config);
                VPNMasterServer server = new VPNMasterServer();
                server.item = item;
                server.countryName = item.getServerName();
                server.countryCode = item.getCountry();
                server.score = item.getScore();
                server.image = Utils.getIMGUrl(item.getCountry().toLowerCase());
                server.group = item.getGroup_name();
                list.add(server);
            }
            return new JSONArray(new Gson().toJson(list));
        }, listener::onLoaded, listener::onFailure);
    }

    /**
     * Sends a ServerCertRequest for the server's host. The server JSON comes back with the still
     * encrypted answer in configData and its IV in iv.
     */
    public void loadServerConfig(String serverJson, onServerConfigLoaded listener) {
        Utils.loadInBackground(() -> {
            VPNMasterServer server = new Gson().fromJson(serverJson, VPNMasterServer.class);
            JSONObject request = new JSONObject(new Gson().toJson(new ServerCertRequest(context))).put("host", server.item.getIp());
            JSONObject answer = post("/master/config", request.toString());
            return new JSONObject(serverJson).put("configData", answer.getString("data")).put("iv", answer.getString("iv"));
        }, listener::onLoaded, listener::onFailure);
    }

    private static JSONObject post(String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Utils.getServerUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + connection.getResponseCode() + " for " + path);
        return new JSONObject(Utils.convertStreamToString(connection.getInputStream()));
    }
}
