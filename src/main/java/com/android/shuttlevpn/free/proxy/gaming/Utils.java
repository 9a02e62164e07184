/*
 * Static helpers for talking to the backend: building URLs from the "server_url" setting, blocking
 * GET requests, checking the network, and moving work between a background thread and the main
 * thread. loadInBackground ties these together: it runs a blocking call such as getFromServer on a
 * new thread and posts either the result or the failure back through runOnUiThread.
 */
package com.android.shuttlevpn.free.proxy.gaming;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

public class Utils {
    /**
     * The backends' address unless the "server_url" setting names another.
     */
    public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8080";

    public static String getServerUrl() {
        // The setting is read on every call, so a new "server_url" value takes effect on the next
        // request.
        return App.prefs().getString("server_url", DEFAULT_SERVER_URL);
    }

    public static String getIMGUrl(String countryCode) {
        // For a code "xx", this gives the server URL followed by "/flags/xx.png".
        return getServerUrl() + "/flags/" + countryCode + ".png";
    }

    /**
     * Blocking GET of a path on the backend; any status but 200 throws.
     */
    public static String getFromServer(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(getServerUrl() + path).openConnection();
        // The request blocks the calling thread. Any status other than 200 throws an IOException
        // naming the code and the path, before the body is read.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + connection.getResponseCode() + " for " + path);
        return convertStreamToString(connection.getInputStream());
    }

    public static String convertStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads in 8 KB chunks until read returns -1, then closes the stream and decodes the bytes
        // as UTF-8.
        for (int n; (n = is.read(buffer)) != -1; ) out.write(buffer, 0, n);
        is.close();
        return out.toString("UTF-8");
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when the system service is missing or there is no active network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void runOnUiThread(Runnable runnable) {
        // The runnable is always posted, so even on the main thread it runs later rather than at
        // once.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public interface Receiver<T> {
        void receive(T result);
    }

    /**
     * Runs load on a background thread, then hands its result to loaded on the main thread; an
     * exception is recorded and runs failed instead.
     */
    public static <T> void loadInBackground(final Callable<T> load, final Receiver<T> loaded, final Runnable failed) {
        // Each call starts a new thread. Both the result and the failure callback are delivered
        // through runOnUiThread, and any exception is recorded in Crashlytics before failed runs.
        new Thread(() -> {
            try {
                final T result = load.call();
                runOnUiThread(() -> loaded.receive(result));
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                runOnUiThread(failed);
            }
        }).start();
    }
}
