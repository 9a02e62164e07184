/*
 * Drives MainActivity end to end under Robolectric against the local stub server that the
 * StubBackend rule sets up. The tests cover the home (ET) tab, the Touch tab, the server list
 * page, the update dialog, the drawer and the premium offer. The helpers launch a fresh activity,
 * find the fragment now on screen, pick a row in a region sheet and show the Touch tab. Work
 * posted to the main looper runs only when the looper is idled, so each click is followed by
 * idle() or by StubBackend.await, which idles repeatedly while network answers arrive. Tests check
 * results through the default preferences, where the app saves its picks.
 */
package com.android.shuttlevpn.free.proxy.gaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.shuttlevpn.free.proxy.gaming.appmanager.AppManagerActivity;
import com.github.shadowsocks.Core;
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView;
import com.github.shadowsocks.database.Profile;

import de.blinkt.openvpn.activities.DisconnectVPN;
import de.blinkt.openvpn.core.VPNLaunchHelper;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The app's default preferences; tests read what the app saves here (ovpnregion, ovpnip,
     * snoozedVersionCode) and seed values before launch (token, premiumTimeUntil, showPremium).
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Before each test the rule starts the stub server, stores its address as server_url and stops
     * both VPN engines, so no connection carries over between tests.
     */
    @Rule
    public final StubBackend backend = new StubBackend();

    private static MainActivity launch() {
        // setup() takes the activity through create, start and resume, so its pager fragments
        // exist when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // The pager keeps neighbouring pages alive, but only the current page's fragment is
            // marked menu-visible, so this picks the fragment on screen rather than one kept off
            // screen.
            if (type.isInstance(f) && f.isMenuVisible()) return (T) f;
        }
        throw new AssertionError("no " + type.getSimpleName() + " on screen");
    }

    private static void idle() {
        // Runs every task queued on the main looper, because posted UI updates wait until the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens a screen's region sheet and taps the given row.
     */
    private static void pick(View selector, CountrySelectBottomSheet sheet, int row) {
        selector.performClick();
        idle();
        // The view is null and both the position and the id are the row number, so the sheet's
        // item-click handler sees the same row either way.
        sheet.listView.performItemClick(null, row, row);
        idle();
    }

    /**
     * Shows the Touch tab and waits for its country list.
     */
    private static TouchFragment showTouch(MainActivity main) throws Exception {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        TouchFragment touch = fragment(main, TouchFragment.class);
        // A count above one is taken as the fetched country list being in place.
        StubBackend.await(() -> touch.bottomSheetFragment.adapter.getCount() > 1);
        return touch;
    }

    @Test
    public void etHomeLogsInPicksARegionConnectsAndDisconnects() throws Exception {
        MainActivity main = launch();
        ETFragment home = fragment(main, ETFragment.class);
        // Waiting for the countries also lets the setup toast appear before it is checked.
        StubBackend.await(home::isCountriesLoaded);
        assertTrue(ShadowToast.showedToast("Setup completed"));

        RegionAdapter regions = (RegionAdapter) home.bottomSheetFragment.adapter;
        // The row index is looked up from the adapter, so the test does not depend on the list's
        // order.
        pick(home.regionSelector, home.bottomSheetFragment, regions.getPosition(regions.getRegion("jp")));
        assertEquals("Japan", home.regionText.getText().toString());
        // Home saves a server id that starts with "et-" and the country code, not the bare code
        // that Touch saves.
        assertTrue(prefs.getString("ovpnregion", "").startsWith("et-jp-"));

        home.button.performClick();
        StubBackend.await(main::isETConnected);
        assertEquals("Connected", home.txt.getText().toString());
        Profile profile = Core.INSTANCE.getCurrentProfile();
        // The running profile's host must be the server address saved as ovpnip when the region
        // was picked.
        assertEquals(prefs.getString("ovpnip", null), profile.getHost());
        assertEquals(View.VISIBLE, home.rateBoxContain.getVisibility());

        // A second tap on the same button disconnects the home engine directly, and idling lets
        // the status text update.
        home.button.performClick();
        idle();
        assertFalse(main.isETConnected());
        assertEquals("Tap to connect", home.txt.getText().toString());
    }

    @Test
    public void etGivesUpAfterThreeTokenRefreshes() throws Exception {
        // countries counts /et/countries calls and refreshes counts /et/refresh calls; any other
        // path increments a throwaway counter.
        AtomicInteger countries = new AtomicInteger(), refreshes = new AtomicInteger();
        backend.serve("/", x -> {
            String path = x.getRequestURI().getPath();
            (path.equals("/et/refresh") ? refreshes : path.equals("/et/countries") ? countries : new AtomicInteger()).incrementAndGet();
            // Only refresh succeeds, and every other call gets 401. Each failed list call triggers
            // a refresh and a retry until the app stops: list 1, refresh 1, list 2, refresh 2,
            // list 3, refresh 3, list 4, then no more requests.
            StubBackend.send(x, path.equals("/et/refresh") ? 200 : 401, "{\"token\":\"t\",\"free_uuid\":\"f\"}");
        });
        // Seeds a saved token before launch.
        prefs.edit().putString("token", "old").commit();
        launch();
        StubBackend.await(() -> countries.get() == 4);
        // About 200 ms of sleeping and idling gives the app time to send any further request, so
        // the final counts prove that it stopped.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(3, refreshes.get());
        assertEquals(4, countries.get());
    }

    @Test
    public void touchLoadsWhenShownConnectsAndAsksToDisconnect() throws Exception {
        MainActivity main = launch();
        TouchFragment touch = showTouch(main);

        pick(touch.regionSelector, touch.bottomSheetFragment, ((OvpnRegionAdapter) touch.bottomSheetFragment.adapter).getRegionIndex("us"));
        // Touch saves the bare country code as its region.
        assertEquals("us", prefs.getString("ovpnregion", null));
        assertEquals("United States", touch.regionText.getText().toString());

        touch.button.performClick();
        StubBackend.await(main::isTouchConnected);
        assertEquals("Connected", touch.txt.getText().toString());
        // Either of two stub addresses is accepted, so the test does not depend on which server
        // the app chooses.
        assertTrue(VPNLaunchHelper.getCurrentProfile().mConnections[0].mServerName.matches("127\\.0\\.20\\.[12]"));

        touch.button.performClick();
        // While connected, the Touch button does not disconnect by itself; it opens the
        // DisconnectVPN screen to ask.
        assertEquals(DisconnectVPN.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeAndTouchEachConnectAndReconnectTheirOwnPick() throws Exception {
        MainActivity main = launch();
        ETFragment home = fragment(main, ETFragment.class);
        StubBackend.await(home::isCountriesLoaded);
        RegionAdapter regions = (RegionAdapter) home.bottomSheetFragment.adapter;
        pick(home.regionSelector, home.bottomSheetFragment, regions.getPosition(regions.getRegion("jp")));
        // Records home's Japan server so it can be compared after Touch connects elsewhere.
        String japanServer = prefs.getString("ovpnip", null);

        TouchFragment touch = showTouch(main);
        OvpnRegionAdapter countries = (OvpnRegionAdapter) touch.bottomSheetFragment.adapter;
        pick(touch.regionSelector, touch.bottomSheetFragment, countries.getRegionIndex("us"));

        home.button.performClick();
        StubBackend.await(main::isETConnected);
        // The home engine connects to home's own pick, not to the region Touch picked last.
        assertEquals(japanServer, Core.INSTANCE.getCurrentProfile().getHost());
        touch.button.performClick();
        StubBackend.await(main::isTouchConnected);
        assertTrue(VPNLaunchHelper.getCurrentProfile().mConnections[0].mServerName.matches("127\\.0\\.20\\.[12]"));

        // A new Touch pick reconnects the Touch engine alone.
        pick(touch.regionSelector, touch.bottomSheetFragment, countries.getRegionIndex("de"));
        // The new Touch pick makes Touch reconnect, so the test waits until Touch is connected
        // again to the third stub address.
        StubBackend.await(() -> main.isTouchConnected() && "127.0.20.3".equals(VPNLaunchHelper.getCurrentProfile().mConnections[0].mServerName));
        // The home engine stays connected to its Japan server throughout.
        assertTrue(main.isETConnected());
        assertEquals(japanServer, Core.INSTANCE.getCurrentProfile().getHost());
    }

    @Test
    public void aHomePickOfTheCountryTouchLastPickedIsKeptAsHomes() throws Exception {
        MainActivity main = launch();
        TouchFragment touch = showTouch(main);
        pick(touch.regionSelector, touch.bottomSheetFragment, ((OvpnRegionAdapter) touch.bottomSheetFragment.adapter).getRegionIndex("jp"));

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0);
        idle();
        ETFragment home = fragment(main, ETFragment.class);
        StubBackend.await(home::isCountriesLoaded);
        RegionAdapter regions = (RegionAdapter) home.bottomSheetFragment.adapter;
        RegionAdapter.VPNRegion japan = regions.getRegion("jp");
        pick(home.regionSelector, home.bottomSheetFragment, regions.getPosition(japan));
        // Even though Touch last saved "jp", the home pick overwrites ovpnregion with its own
        // server uuid for Japan.
        assertEquals(japan.server_uuid, prefs.getString("ovpnregion", null));

        home.button.performClick();
        StubBackend.await(main::isETConnected);
        // Connecting uses that region's server_ip as the host.
        assertEquals(japan.server_ip, Core.INSTANCE.getCurrentProfile().getHost());

        // Row 0, "Fastest Server", has no server uuid: picking it drops the saved server.
        pick(home.regionSelector, home.bottomSheetFragment, 0);
        assertNull(prefs.getString("ovpnregion", null));
    }

    @Test
    public void aServerPickedFromAListIsSavedAndConnected() throws Exception {
        MainActivity main = launch();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(4);
        idle();
        ExpandableListView list = fragment(main, ExpandableServerListFragment.class).listView;
        StubBackend.await(() -> list.getCount() > 0);
        list.expandGroup(0);
        idle();
        // With group 0 expanded, flat position 0 is the group row and position 1 is its first
        // child, so this click picks a server, which connects the home engine.
        list.performItemClick(null, 1, 0);
        StubBackend.await(main::isETConnected);

        // Reads back the location that the pick saved; its extras hold the server as JSON, and
        // that server must be the host the engine connected to.
        ServerLocationManager.ServerLocation saved = ServerLocationManager.getProfile(prefs, true, false);
        assertEquals(ServerLocationManager.PROTOCOL_MEL, saved.getProtocol());
        assertTrue(saved.getExtras().contains("\"server\":\"" + Core.INSTANCE.getCurrentProfile().getHost() + "\""));
    }

    private static AlertDialog updateDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The dialog is recognised by a positive button that reads "Update"; null means no
            // such dialog is showing.
            if (d instanceof AlertDialog && d.isShowing() && ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE) != null
                    && "Update".contentEquals(((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).getText())) return (AlertDialog) d;
        }
        return null;
    }

    @Test
    public void updateDialogHonoursSnoozeAndForce() throws Exception {
        // A one-element array lets the handler read whatever JSON the test puts in it later,
        // between checks.
        String[] answer = {"{\"latestVersionCode\":170,\"forceUpdate\":false,\"updateMessage\":\"m\",\"updateURL\":\"http://u\"}"};
        backend.serve("/shuttle-version.json", x -> StubBackend.send(x, 200, answer[0]));
        MainActivity main = launch();
        StubBackend.await(() -> updateDialog() != null);
        AlertDialog dialog = updateDialog();
        assertTrue(shadowOf(dialog).isCancelable());
        // Before the test's first explicit check, the launch itself showed a cancelable dialog.
        // The negative button snoozes the offered version, 170.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(170, prefs.getInt("snoozedVersionCode", 0));

        // The snoozed version stays quiet; a forced one shows anyway, with no way to put it off.
        new AppUpdater(main).check();
        // After 300 ms and an idle, a dialog would have shown by now if the app were going to show
        // one.
        Thread.sleep(300);
        idle();
        assertNull(updateDialog());
        // "false" appears only in forceUpdate, so this turns the offer into a forced update.
        answer[0] = answer[0].replace("false", "true");
        new AppUpdater(main).check();
        StubBackend.await(() -> updateDialog() != null);
        assertFalse(shadowOf(updateDialog()).isCancelable());
        // A forced update hides the negative button and cannot be cancelled, so the user has no
        // way to snooze it.
        assertEquals(View.GONE, updateDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        updateDialog().dismiss();

        // This build's own version code or below shows nothing.
        answer[0] = answer[0].replace("170", "161");
        new AppUpdater(main).check();
        Thread.sleep(300);
        idle();
        assertNull(updateDialog());
    }

    @Test
    public void drawerHeaderFollowsTheSubscription() {
        View header = launch().findViewById(R.id.slider).findViewById(R.id.btnPro);
        assertNotNull(header);
        // Unsubscribed with no premium time, the header's parent is drawn in this colour, and a
        // click reports that billing is unavailable.
        assertEquals(0xFF607D8B, ((ColorDrawable) ((View) header.getParent()).getBackground()).getColor());
        header.performClick();
        assertTrue(ShadowToast.showedToast("Billing Unavailable. Please restart app and try again"));

        // Premium time that runs for another minute gives the next launched activity a different
        // header colour.
        prefs.edit().putLong("premiumTimeUntil", System.currentTimeMillis() + 60_000).commit();
        header = launch().findViewById(R.id.slider).findViewById(R.id.btnPro);
        assertEquals(0xFF00897B, ((ColorDrawable) ((View) header.getParent()).getBackground()).getColor());

        App.setSubscribed(true);
        // Once subscribed, the drawer has no pro header at all.
        assertNull(launch().findViewById(R.id.slider).findViewById(R.id.btnPro));
    }

    @Test
    public void drawerItemsAndTheHomeButtonOpenTheirScreens() {
        MainActivity main = launch();
        MaterialDrawerSliderView slider = main.findViewById(R.id.slider);
        // setSelection with true fires the item's click handling; each drawer id is followed by
        // the intent or dialog it opens, and getNextStartedActivity takes each intent off the
        // queue in order.
        slider.setSelection(1L, true);
        assertEquals(speedtest.MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        slider.setSelection(6L, true);
        assertEquals(AppManagerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        slider.setSelection(5L, true);
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        slider.setSelection(4L, true);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        slider.setSelection(3L, true);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The speed-test button on the home tab opens the same screen as drawer item 1.
        fragment(main, ETFragment.class).getView().findViewById(R.id.btnSpeedTest).performClick();
        assertEquals(speedtest.MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void premiumOfferShowsOnEveryThirdStartAndNeverForSubscribers() {
        PremiumActivity offer = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        // The first start shows the offer; subscribe reports billing as unavailable, and skip
        // opens MainActivity.
        assertFalse(offer.isFinishing());
        offer.findViewById(R.id.subscribe).performClick();
        assertTrue(ShadowToast.showedToast("Billing Unavailable. Please restart app and try again"));
        offer.findViewById(R.id.btnSkip).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(offer).getNextStartedActivity().getComponent().getClassName());

        for (int start = 2; start <= 4; start++) {
            PremiumActivity next = Robolectric.buildActivity(PremiumActivity.class).setup().get();
            // Starts two and three finish at once and start four stays open, so the offer shows on
            // starts one, four and so on.
            assertEquals("start " + start, start != 4, next.isFinishing());
        }

        App.setSubscribed(true);
        // Even with showPremium seeded to 6, a subscriber's offer finishes at once.
        prefs.edit().putInt("showPremium", 6).commit();
        assertTrue(Robolectric.buildActivity(PremiumActivity.class).setup().get().isFinishing());
    }
}
