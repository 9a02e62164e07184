package com.android.shuttlevpn.free.proxy.gaming.mel;

import android.content.Context;
import android.util.Base64;

import com.android.shuttlevpn.free.proxy.gaming.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;

/**
 * Client of the MEL server list. The answer is {"iv", "data"}: the list as Base64 of AES/CBC
 * under the key AESEncryptor derives, with its own 16-character IV.
 */
public class MelAPI {

    public interface onServerListLoadedListener {
        void onServerListLoaded(List<MelServerLocations> list);

        void onServerListFailed();
    }

    /**
     * Loads on a background thread and calls the listener on the main thread.
     */
    public static void getServerList(Context context, onServerListLoadedListener listener) {
        new Thread(() -> {
            List<MelServerLocations> list = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(Utils.getServerUrl() + "/mel/servers").openConnection();
                if (connection.getResponseCode() == 200) {
                    JSONObject answer = new JSONObject(Utils.convertStreamToString(connection.getInputStream()));
                    String json = AESEncryptor.Decrypt(context, answer.getString("iv"), Base64.decode(answer.getString("data"), Base64.DEFAULT));
                    list = new Gson().fromJson(json, new TypeToken<List<MelServerLocations>>() {
                    }.getType());
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            final List<MelServerLocations> result = list;
            Utils.runOnUiThread(() -> {
                if (result != null) listener.onServerListLoaded(result);
                else listener.onServerListFailed();
            });
        }).start();
    }
}
