/*
 * Main screen: a drawer, a toolbar and a tab pager with five tabs — ET home, Touch, and the
 * MASTER, ET and MEL server lists. Connect taps from the fragments arrive through
 * ConnectionInterface and server picks through onServerSelectedListener; both go through
 * ServerLocationManager, which reports back through the VPNConnector methods. OpenVPN configs
 * received there are turned into profiles and started. The shadowsocks Core listener redraws the
 * ET fragment's button and the VpnStatus listener redraws the Touch fragment's. Home and Touch
 * both save their picks under "ovpnregion", so the class uses isTouchRegion to tell a country code
 * from an ET server uuid.
 */
package com.android.shuttlevpn.free.proxy.gaming;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.shuttlevpn.free.proxy.gaming.et.ETCountry;
import com.github.shadowsocks.Core;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;

/**
 * The main screen: the drawer, and tabs for the ET home, the Touch screen and the MASTER, ET and
 * MEL server lists. It connects what the fragments ask for through ServerLocationManager and
 * keeps their connect buttons in step with the two VPN engines.
 */
public class MainActivity extends InAppBillingActivity implements ConnectionInterface, VPNConnector, onServerSelectedListener {

    /**
     * The order of these titles must match the positions in the adapter's getItem, and their count
     * is the number of tabs.
     */
    private static final String[] TAB_TITLES = {"Home", "Touch", "Master", "ET Servers", "MEL"};

    private SharedPreferences prefs;
    private AppUpdater appUpdater;
    private ProgressDialog progressDialog;
    /**
     * The country last picked on the Touch screen; the Home screen saves its picks under the same
     * "ovpnregion" key.
     */
    private String touchRegion;
    /**
     * The listener is kept in a field so the same instance can be removed again in onDestroy.
     */
    private final VpnStatus.StateListener touchStateListener = new VpnStatus.StateListener() {
        @Override
        public void updateState(boolean connected) {
            showConnectionState(TouchFragment.class, connected);
        }
    };

    @Override
    public String getIABPublicKey() {
        return "YOUR_IAB_PUBLIC_KEY";
    }

    @Override
    public String getSubscriptionSKU() {
        return "shuttle_vpn_monthly";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        new DrawerBuilder(this).setUpDrawer();

        ViewPager pager = findViewById(R.id.pager);
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen is resumed, while
        // its neighbours stay created.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new ETFragment();
                    case 1:
                        return new TouchFragment();
                    case 2:
                        return ExpandableServerListFragment.newInstance(ServerLocationManager.PROTOCOL_MASTER);
                    case 3:
                        return ExpandableServerListFragment.newInstance(ServerLocationManager.PROTOCOL_ET);
                    default:
                        // Position 4, the last tab, falls to the default case and gets the MEL
                        // list.
                        return ExpandableServerListFragment.newInstance(ServerLocationManager.PROTOCOL_MEL);
                }
            }

            @Override
            public int getCount() {
                return TAB_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TAB_TITLES[position];
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);

        // The shadowsocks engine's running state drives the ET fragment's button, and OpenVPN's
        // state drives the Touch fragment's button through the listener added next.
        Core.INSTANCE.setStateListener(new Core.StateListener() {
            @Override
            public void onStateChanged(boolean running) {
                showConnectionState(ETFragment.class, running);
            }
        });
        VpnStatus.addStateListener(touchStateListener);

        appUpdater = new AppUpdater(this);
        appUpdater.check();
    }

    @Override
    protected void onResume() {
        super.onResume();
        appUpdater.onResume();
    }

    @Override
    public void onDestroy() {
        appUpdater.destroy();
        dismissProgress();
        // Both listeners are cleared so the engines stop calling into a destroyed activity.
        Core.INSTANCE.setStateListener(null);
        VpnStatus.removeStateListener(touchStateListener);
        super.onDestroy();
    }

    /**
     * Redraws the connect button of every live fragment of the given type.
     */
    private void showConnectionState(Class<? extends VPNFragment> type, boolean connected) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // Fragments without a view, which are not created yet or already destroyed, are
            // skipped.
            if (type.isInstance(fragment) && fragment.getView() != null) {
                if (connected) {
                    ((VPNFragment) fragment).setConnected();
                } else {
                    ((VPNFragment) fragment).setDisconnected();
                }
            }
        }
    }

    private void connect(ServerLocationManager.ServerLocation location) {
        // The progress dialog stays up until onServerLoadingSuccess or onServerLoadingFailed
        // dismisses it.
        showProgress(getString(R.string.connecting));
        ServerLocationManager.loadAndConnectServerConfig(this, location, this);
    }

    /**
     * True when the saved "ovpnregion" is one of the Touch screen's country codes rather than an
     * ET server uuid; both screens save their pick under that key.
     */
    private boolean isTouchRegion(String region) {
        // Codes the Touch region table knows count as Touch picks, and null is never one.
        return region != null && new OvpnRegionAdapter(this).getRegion(region) != null;
    }

    // ConnectionInterface

    @Override
    public boolean isETConnected() {
        return Core.INSTANCE.isRunning();
    }

    @Override
    public boolean isTouchConnected() {
        return VpnStatus.isVPNActive();
    }

    /**
     * Connects the region the Home label shows: ETFragment saves its name as "c_code", and the
     * region table holds its server once the list has loaded. Otherwise the saved server is used,
     * unless the Touch screen has saved its own code over it since.
     */
    @Override
    public void onETConnectBtnClick() {
        // The pick comes from the Home label first. If "c_code" names a region whose server uuid
        // is known, that uuid and ip replace the saved "ovpnregion" and "ovpnip".
        String uuid = prefs.getString("ovpnregion", null);
        String ip = prefs.getString("ovpnip", null);
        String name = prefs.getString("c_code", null);
        RegionAdapter.VPNRegion region = name == null ? null : new RegionAdapter(this).getRegionWithName(name);
        if (region != null && region.server_uuid != null) {
            uuid = region.server_uuid;
            ip = region.server_ip;
        }
        // If there is no usable server, or if the saved value is a Touch country code, an optimal
        // ET server is fetched and connected instead. For example, after a Touch pick while the
        // Home list is still loading, Home still connects over ET.
        if (uuid == null || ip == null || isTouchRegion(uuid)) {
            showProgress(getString(R.string.connecting));
            ServerLocationManager.getOptimalServerLocation(this, ServerLocationManager.PROTOCOL_ET, new ServerLocationManager.onOptimalServerLoadedListener() {
                @Override
                public void onOptimalServerLoaded(ServerLocationManager.ServerLocation serverLocation) {
                    ServerLocationManager.loadAndConnectServerConfig(MainActivity.this, serverLocation, MainActivity.this);
                }
            });
            return;
        }
        // The chosen server is packed as an ETCity with a single ip and sent as JSON extras; the
        // location name is "c_code", or empty when it is not set.
        ETCountry.ETCity city = new ETCountry.ETCity();
        city.uuid = uuid;
        city.ip = Collections.singletonList(ip);
        connect(new ServerLocationManager.ServerLocation()
                .withLocationName(prefs.getString("c_code", ""))
                .withProtocol(ServerLocationManager.PROTOCOL_ET)
                .withExtras(new Gson().toJson(city)));
    }

    /**
     * Connects the country the Touch label shows: the one last picked there, else the saved code
     * the Touch screen restored its label from.
     */
    @Override
    public void onTouchConnectBtnClick() {
        // The pick held in memory wins over the saved setting. When neither is a Touch country
        // code, "any" is passed as the region.
        String region = touchRegion != null ? touchRegion : prefs.getString("ovpnregion", null);
        connect(ServerLocationManager.ServerLocation.create(isTouchRegion(region) ? region : "any", "Touch", null));
    }

    /**
     * Reconnects the engine of the screen whose pick was just saved: a country code is the Touch
     * screen's, anything else the Home screen's.
     */
    @Override
    public void onRegionReset() {
        // Reads back the value the fragment has just saved. Only the engine for that screen is
        // restarted, and only if it was running; otherwise a Touch code is simply remembered.
        String region = prefs.getString("ovpnregion", null);
        if (isTouchRegion(region)) {
            touchRegion = region;
            if (isTouchConnected()) {
                // The running tunnel is stopped before the new region is connected.
                VPNLaunchHelper.stopOpenVpn();
                onTouchConnectBtnClick();
            }
        } else if (isETConnected()) {
            Core.INSTANCE.stopService();
            onETConnectBtnClick();
        }
    }

    @Override
    public void showErrorDialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    @Override
    public void showProgress(String message) {
        // Any earlier progress dialog is closed first, so the field always refers to the only one
        // on screen.
        dismissProgress();
        // The dialog is indeterminate and can be cancelled by the user.
        progressDialog = ProgressDialog.show(this, null, message, true, true);
    }

    @Override
    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The field is cleared even when the user already cancelled the dialog, so a later call
        // does not dismiss a stale one.
        progressDialog = null;
    }

    /**
     * Asks before stopping whichever engine is running.
     */
    public void showDisconnectDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.disconnect_title)
                .setMessage(R.string.disconnect_message)
                .setPositiveButton(R.string.disconnect_title, (dialog, which) -> {
                    // Both engines are checked on their own, so if both are running, both are
                    // stopped.
                    if (isETConnected()) Core.INSTANCE.stopService();
                    if (isTouchConnected()) VPNLaunchHelper.stopOpenVpn();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    // VPNConnector: ServerLocationManager may answer off the main thread.

    @Override
    public void onServerLoadingSuccess() {
        runOnUiThread(() -> {
            dismissProgress();
            // Success shows a short toast; failure shows a long one asking the user to try a
            // different server.
            Toast.makeText(this, R.string.server_loaded, Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public void onServerLoadingFailed() {
        runOnUiThread(() -> {
            dismissProgress();
            Toast.makeText(this, R.string.unable_to_connect_try_different, Toast.LENGTH_LONG).show();
        });
    }

    @Override
    public void startVPN(String config, String profileName) throws ConfigParser.ConfigParseError, IOException {
        // Delegates without a user name, so the credentials in the parsed config are left as they
        // are.
        startVPN(config, profileName, null, null);
    }

    @Override
    public void startVPN(String config, String profileName, String user, String pass) throws ConfigParser.ConfigParseError, IOException {
        ConfigParser parser = new ConfigParser();
        // The config text is parsed into a VpnProfile; the user name and password are replaced
        // only when a user name is given.
        parser.parseConfig(new StringReader(config));
        VpnProfile profile = parser.convertProfile();
        if (user != null) {
            profile.mUsername = user;
            profile.mPassword = pass;
        }
        startVPN(profile, profileName);
    }

    @Override
    public void startVPN(VpnProfile vpnProfile, String profileName) {
        // The given name overwrites whatever name the parsed profile had, before OpenVPN is
        // started with this activity as its context.
        vpnProfile.mName = profileName;
        VPNLaunchHelper.startOpenVpn(vpnProfile, this);
    }

    // onServerSelectedListener

    @Override
    public void onServerSelected(ServerLocationManager.ServerLocation location) {
        // The picked location is saved through ServerLocationManager before connecting, so the
        // choice is stored even if the connection fails.
        ServerLocationManager.saveProfile(prefs, location);
        connect(location);
    }
}
