/*
 * Exercises the per-app VPN settings. Before each test, two packages are installed into
 * Robolectric's package manager. AppManagerActivity must list them and save both taps and the
 * disallow switch through AppPreferencesManager. The shadowsocks VpnService stub must receive the
 * saved apps as allowed or disallowed according to the mode, and starting Core must drop a saved
 * package that is no longer installed. saved() reloads the preferences each time, so the
 * assertions see what was persisted, not in-memory state.
 */
package com.android.shuttlevpn.free.proxy.gaming.appmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import com.android.shuttlevpn.free.proxy.gaming.R;
import com.github.shadowsocks.Core;
import com.github.shadowsocks.bg.VpnService;
import com.github.shadowsocks.database.Profile;
import com.github.shadowsocks.database.ProfileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {
    private Application app;

    @Before
    public void installApps() {
        app = RuntimeEnvironment.getApplication();
        // Labels are crossed with package names: by label the order is Alpha then Beta, but by
        // package it is alpha then zulu. Row 0 being "Alpha" therefore shows that the list sorts
        // by label.
        install("com.example.zulu", "Alpha");
        install("com.example.alpha", "Beta");
    }

    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private AppPreferencesManager saved() {
        AppPreferencesManager prefs = new AppPreferencesManager(app);
        prefs.loadAppList();
        return prefs;
    }

    @Test
    public void screenListsAppsByLabelAndSavesChecksAndMode() {
        AppManagerActivity activity = Robolectric.buildActivity(AppManagerActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.app_list);
        assertEquals(2, list.getCount());
        assertEquals("Alpha", list.getItemAtPosition(0));

        list.performItemClick(null, 0, 0);
        // Clicking row 0 saves com.example.zulu, the package behind the label Alpha. A second
        // click on the same row unchecks it and leaves the saved list empty.
        assertEquals(Collections.singletonList("com.example.zulu"), saved().appList);
        list.performItemClick(null, 0, 0);
        assertTrue(saved().appList.isEmpty());

        activity.findViewById(R.id.switch_disallow).performClick();
        assertTrue(saved().isDisallowMode());
    }

    @Test
    public void modeDecidesWhetherTheBuilderAllowsOrDisallowsTheApps() {
        AppPreferencesManager prefs = saved();
        prefs.appList.add("com.example.alpha");
        prefs.saveAppList();
        // In allow mode the app's own package is appended after the chosen apps, and nothing is
        // disallowed.
        VpnService.Builder allow = new VpnService().establish(app);
        assertEquals(Arrays.asList("com.example.alpha", app.getPackageName()), allow.allowedApps);
        assertTrue(allow.disallowedApps.isEmpty());

        // In disallow mode only the chosen apps are listed, and the app's own package is not added
        // to them.
        prefs.setDisallowMode(true);
        VpnService.Builder disallow = new VpnService().establish(app);
        assertEquals(Collections.singletonList("com.example.alpha"), disallow.disallowedApps);
        assertTrue(disallow.allowedApps.isEmpty());
    }

    @Test
    public void aVanishedPackageIsDroppedWhenTheTunnelStarts() {
        AppPreferencesManager prefs = saved();
        prefs.appList.addAll(Arrays.asList("com.example.gone", "com.example.alpha"));
        prefs.saveAppList();

        // Core.startService throws IllegalStateException when no current profile exists, so a new
        // profile is created and selected first.
        Core.INSTANCE.switchProfile(ProfileManager.INSTANCE.createProfile(new Profile()).getId());
        Core.INSTANCE.startService();
        assertTrue(Core.INSTANCE.isRunning());
        // com.example.gone was never installed, so building the tunnel request removes it from the
        // saved list, while the installed com.example.alpha stays.
        assertEquals(Collections.singletonList("com.example.alpha"), saved().appList);
        Core.INSTANCE.stopService();
        assertFalse(Core.INSTANCE.isRunning());
    }
}
