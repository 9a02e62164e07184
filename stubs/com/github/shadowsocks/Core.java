// Stand-in for shadowsocks-android's Core, the engine that runs the proxy tunnel. No proxy runs
// here: it keeps the active profile and the started state, builds the tunnel request through
// bg.VpnService, and tells one listener when the state changes.
package com.github.shadowsocks;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.github.shadowsocks.bg.VpnService;
import com.github.shadowsocks.database.Profile;
import com.github.shadowsocks.database.ProfileManager;

public final class Core {
    public static final Core INSTANCE = new Core();

    public interface StateListener {
        void onStateChanged(boolean running);
    }

    private Application app;
    private long activeProfileId = -1;
    private boolean running;
    private StateListener listener;

    private Core() {
    }

    public void init(Application app) {
        this.app = app;
    }

    public Profile switchProfile(long id) {
        activeProfileId = id;
        return ProfileManager.INSTANCE.getProfile(id);
    }

    public Profile getCurrentProfile() {
        return ProfileManager.INSTANCE.getProfile(activeProfileId);
    }

    public void startService() {
        if (getCurrentProfile() == null) throw new IllegalStateException("no profile selected");
        new VpnService().establish(app);
        setRunning(true);
    }

    public void stopService() {
        setRunning(false);
    }

    public boolean isRunning() {
        return running;
    }

    public void setStateListener(StateListener listener) {
        this.listener = listener;
    }

    private void setRunning(boolean running) {
        this.running = running;
        final StateListener target = listener;
        if (target != null) new Handler(Looper.getMainLooper()).post(() -> target.onStateChanged(running));
    }
}
