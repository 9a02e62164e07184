// Stand-in for ics-openvpn's VpnStatus: the engine's log and its connected state, with listeners
// that hear each change on the main thread.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

    public interface StateListener {
        void updateState(boolean connected);
    }

    private static final String TAG = "OpenVPN";
    private static final CopyOnWriteArrayList<StateListener> listeners = new CopyOnWriteArrayList<>();
    private static volatile boolean connected;
    static Context context;

    public static void logInfo(int resId, Object... args) {
        Log.i(TAG, context != null ? context.getString(resId, args) : resId + " " + Arrays.toString(args));
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    public static boolean isVPNActive() {
        return connected;
    }

    public static void addStateListener(StateListener listener) {
        // Unlike the library, this adds the same listener twice if asked and does not replay the
        // last state to a new listener.
        listeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    static void setConnected(boolean value) {
        connected = value;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (StateListener l : listeners) l.updateState(value);
        });
    }
}
