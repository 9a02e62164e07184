package com.android.shuttlevpn.free.proxy.gaming.mel;

import android.content.Context;
import android.util.Base64;

import com.android.shuttlevpn.free.proxy.gaming.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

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
        Utils.loadInBackground(() -> {
            JSONObject answer = new JSONObject(Utils.getFromServer("/mel/servers"));
            List<MelServerLocations> list = new Gson().fromJson(decrypt(context, answer.getString("iv"), answer.getString("data")), new TypeToken<List<MelServerLocations>>() {
            }.getType());
            return list;
        }, listener::onServerListLoaded, listener::onServerListFailed);
    }

    /**
     * Opens an encrypted answer: Base64 data under the given 16-character IV. An answer that does
     * not open throws, so that it ends in the caller's failure path.
     */
    public static String decrypt(Context context, String iv, String data) {
        String plain = AESEncryptor.Decrypt(context, iv, Base64.decode(data, Base64.DEFAULT));
        if (plain == null) throw new IllegalStateException("the answer does not decrypt");
        return plain;
    }
}
