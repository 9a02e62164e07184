/*
 * Runs the app under Robolectric against a local stub server and prints, screen by screen, the
 * text a user would see. main starts the stub server and passes its address into the sandbox
 * through a system property, then runs Session through JUnitCore. Session.run creates the content
 * providers, stores the server address as the "server_url" setting, and then drives the app:
 * launch, premium offer, each tab, connect and disconnect, the drawer, and later starts. Every
 * step ends in settle or waitFor, which pump the main looper and print new toasts. The seenDialogs
 * and seenToasts fields make sure each dialog and each toast is printed only once.
 */
package com.android.shuttlevpn.free.proxy.gaming;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.github.shadowsocks.Core;
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView;

import de.blinkt.openvpn.core.VPNLaunchHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The app's start: runs it under Robolectric as its host, with the stub server on 127.0.0.1, and
 * prints screen by screen what a user sees while going through the app's jobs.
 */
public class AppHost {

    public static void main(String[] args) throws Exception {
        // The first argument, when present, is the port handed to the stub server; without one, 0
        // is passed.
        StubServer server = StubServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        // A system property is how the address reaches the code inside the Robolectric sandbox,
        // where Session.run reads it back.
        System.setProperty("shuttle.server", "http://127.0.0.1:" + server.port());
        System.out.println("Stub server on http://127.0.0.1:" + server.port());
        // Session carries RobolectricTestRunner, so JUnitCore runs it inside the sandbox and
        // returns once run has finished or failed.
        Result result = new JUnitCore().run(Session.class);
        // The server is stopped before failures are printed, so it is down by the time the process
        // exits.
        server.stop();
        result.getFailures().forEach(f -> System.out.println("The app stopped: " + f.getTrace()));
        // Exit code 0 means the whole walk-through passed and 1 means it failed; System.exit also
        // ends any threads the app left running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * One run of the app inside the Robolectric sandbox.
     */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        /**
         * Holds the dialogs already printed. ShadowDialog keeps returning every dialog ever shown,
         * so showDialogs prints a dialog only when add reports it as new.
         */
        private final Set<Dialog> seenDialogs = new HashSet<>();
        /**
         * Index into the application's list of shown toasts; every toast below this index has
         * already been printed.
         */
        private int seenToasts;

        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            // Providers are created before anything else, as Android would do, so code that relies
            // on them works when the first activity starts.
            startProviders(app);
            // commit writes synchronously, so Utils.getServerUrl already sees the stub address on
            // the app's first request.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("server_url", System.getProperty("shuttle.server")).commit();

            say("Start 1");
            // On the first start the launcher activity is the premium offer, and its skip button
            // leads on to the main screen.
            Activity premium = launch();
            show(premium);
            premium.findViewById(R.id.btnSkip).performClick();
            // next builds the activity that the skip click queued; the cast expects it to be
            // MainActivity.
            MainActivity main = (MainActivity) next(premium);
            ViewPager pager = main.findViewById(R.id.pager);
            ETFragment home = (ETFragment) fragment(main, ETFragment.class);
            // Printing waits until the home fragment reports its country list as loaded, because
            // the list comes in from the stub server on another thread.
            waitFor(home::isCountriesLoaded);
            show(main);
            // Declines whatever alert is on top after the first load; if no alert is showing,
            // answerDialog does nothing.
            answerDialog(AlertDialog.BUTTON_NEGATIVE);

            say("Pick a region on the home screen");
            // Row 2 of the home region sheet is picked, passed as both the position and the id.
            pickRegion(home.regionSelector, home.bottomSheetFragment, 2);
            connectAndDisconnect(main, home);

            say("Touch tab");
            pager.setCurrentItem(1);
            TouchFragment touch = (TouchFragment) fragment(main, TouchFragment.class);
            // The Touch sheet's list arrives asynchronously; waiting for more than one row
            // guarantees that row 1 exists before it is tapped.
            waitFor(() -> touch.bottomSheetFragment.adapter.getCount() > 1);
            pickRegion(touch.regionSelector, touch.bottomSheetFragment, 1);
            connectAndDisconnect(main, touch);

            say("Home tab again, after the Touch pick");
            pager.setCurrentItem(0);
            // Connecting from Home again checks that Home still uses its own region, even though
            // the Touch pick overwrote the shared "ovpnregion" setting.
            connectAndDisconnect(main, home);

            String[] lists = {"Master", "ET Servers", "MEL"};
            for (int i = 0; i < lists.length; i++) {
                say(lists[i] + " tab");
                // Pages 2, 3 and 4 line up with the three names in lists, in the same order as
                // MainActivity's tab titles.
                pager.setCurrentItem(2 + i);
                settle();
                // FragmentPagerAdapter keeps neighbouring pages alive, so the list on screen is
                // picked out as the fragment whose menu is visible.
                ExpandableListView list = ((ExpandableServerListFragment) main.getSupportFragmentManager().getFragments().stream()
                        .filter(f -> f instanceof ExpandableServerListFragment && f.isMenuVisible()).findFirst().get()).listView;
                waitFor(() -> list.getCount() > 0);
                list.expandGroup(0);
                settle();
                show(main);
                say("Pick the first server");
                // A row view is built from the adapter so the click has a view to pass, even when
                // the list has not laid out its rows.
                View child = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
                // Once group 0 is expanded, flat position 1 is its first child, because the group
                // header itself takes position 0.
                list.performItemClick(child, 1, list.getExpandableListAdapter().getChildId(0, 0));
                waitFor(() -> main.isETConnected() || main.isTouchConnected());
                show(main);
                // The disconnect dialog is opened directly, and its positive button then stops
                // whichever engine is running.
                main.showDisconnectDialog();
                settle();
                showDialogs();
                answerDialog(AlertDialog.BUTTON_POSITIVE);
                show(main);
            }

            say("Drawer");
            pager.setCurrentItem(0);
            ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
            settle();
            MaterialDrawerSliderView slider = main.findViewById(R.id.slider);
            show(slider);
            // Item 1 starts an activity; its test-again button turning enabled is the sign that
            // the screen has finished its work.
            clickDrawerItem(slider, 1);
            Activity speedTest = next(main);
            waitFor(() -> speedTest.findViewById(R.id.btn_test_again).isEnabled());
            show(speedTest);
            clickDrawerItem(slider, 6);
            show(next(main));
            // Item 3 shows a dialog instead of starting an activity, so its positive button is
            // tapped right away.
            clickDrawerItem(slider, 3);
            showDialogs();
            answerDialog(AlertDialog.BUTTON_POSITIVE);

            say("Go Pro in the drawer header");
            slider.findViewById(R.id.btnPro).performClick();
            settle();
            // The main screen is finished so that each of the later starts begins without it.
            main.finish();
            settle();

            // Starts 2 to 4 run the launcher again. When the launcher finishes at once, the
            // premium offer was skipped, and the activity it forwarded to is shown instead.
            for (int start = 2; start <= 4; start++) {
                say("Start " + start);
                Activity launched = launch();
                if (launched.isFinishing()) {
                    System.out.println("(the premium offer is skipped)");
                    show(next(launched));
                } else {
                    show(launched);
                }
            }
        }

        /**
         * Opens the region sheet, shows it and taps the given row.
         */
        private void pickRegion(View selector, CountrySelectBottomSheet sheet, int row) {
            selector.performClick();
            settle();
            showDialogs();
            // The click passes no row view: the position and the id are both row.
            sheet.listView.performItemClick(null, row, row);
            settle();
        }

        private void connectAndDisconnect(MainActivity main, VPNFragment fragment) throws Exception {
            show(main);
            say("Tap connect");
            // R.id.cir is the fragment's connect button; the same button disconnects on the second
            // tap.
            View button = fragment.getView().findViewById(R.id.cir);
            button.performClick();
            waitFor(() -> main.isETConnected() || main.isTouchConnected());
            show(main);
            // The server name is read from whichever engine came up: the shadowsocks profile's
            // host for ET, otherwise the first connection of the OpenVPN profile.
            System.out.println("(VPN server: " + (main.isETConnected() ? Core.INSTANCE.getCurrentProfile().getHost()
                    : VPNLaunchHelper.getCurrentProfile().mConnections[0].mServerName) + ")");
            say("Tap to disconnect");
            button.performClick();
            settle();
            // The disconnect tap may start an activity. When it does, the dialog it raises is
            // printed and confirmed before waiting for both engines to stop.
            Activity started = nextOrNull(main);
            if (started != null) {
                showDialogs();
                answerDialog(AlertDialog.BUTTON_POSITIVE);
            }
            waitFor(() -> !main.isETConnected() && !main.isTouchConnected());
            show(main);
        }

        /**
         * Taps the drawer item with the given identifier.
         */
        private void clickDrawerItem(MaterialDrawerSliderView slider, long identifier) {
            // Passing true to setSelection fires the item's click listener as a real tap would.
            slider.setSelection(identifier, true);
            settle();
        }

        /**
         * Starts the manifest's launcher activity, as a tap on the app's icon does.
         */
        private Activity launch() {
            Application app = RuntimeEnvironment.getApplication();
            // Uses the manifest's launcher intent, so whichever activity is declared as the
            // launcher is the one started.
            return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        }

        private Activity next(Activity from) throws Exception {
            Activity next = nextOrNull(from);
            // Throws when the previous step queued nothing, so the walk-through stops at the step
            // that did not lead anywhere.
            if (next == null) throw new IllegalStateException("nothing was started");
            return next;
        }

        private Activity nextOrNull(Activity from) {
            // getNextStartedActivity removes the intent from the shadow's queue, so each started
            // intent is handled only once.
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent == null) return null;
            // An intent with no component, such as a link opened in another app, cannot be built
            // here, so it is printed and the next queued intent is tried instead. The loop ends
            // with null once the queue is empty.
            if (intent.getComponent() == null) {
                System.out.println("(opens " + intent.getAction() + " " + intent.getDataString() + ")");
                return nextOrNull(from);
            }
            return start(intent);
        }

        @SuppressWarnings("unchecked")
        private Activity start(Intent intent) {
            try {
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                // setup carries the activity through create, start, resume and becoming visible,
                // with the original intent attached.
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                settle();
                return activity;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Creates the manifest's content providers, as Android does before the app runs.
         */
        private void startProviders(Application app) throws Exception {
            // Asks the package manager for the providers that the manifest declares; the array is
            // null when there are none.
            ProviderInfo[] providers = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            if (providers == null) return;
            for (ProviderInfo info : providers) {
                ContentProvider provider = (ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance();
                // attachInfo binds the provider to the app and calls its onCreate.
                provider.attachInfo(app, info);
            }
        }

        /**
         * Returns the first fragment of the type in the fragment manager's order, and throws when
         * none is attached.
         */
        private Fragment fragment(FragmentActivity activity, Class<? extends Fragment> type) {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f)) return f;
            }
            throw new IllegalStateException("no " + type.getSimpleName());
        }

        private void settle() {
            // Twenty rounds of idling the main looper with a 20 ms pause each, about 400 ms in
            // all, give background threads time to post their results to the main thread.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                sleep();
            }
            showToasts();
        }

        /**
         * Polls the condition for up to 20 seconds, pumping the main looper between checks, then
         * settles once more so that work posted after the condition turned true also runs.
         */
        private void waitFor(BooleanSupplier done) throws Exception {
            long deadline = System.currentTimeMillis() + 20_000;
            while (!done.getAsBoolean()) {
                if (System.currentTimeMillis() > deadline) throw new IllegalStateException("the app did not answer in time");
                shadowOf(Looper.getMainLooper()).idle();
                showToasts();
                sleep();
            }
            settle();
        }

        private void sleep() {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is set again, so the interrupt is not lost when this pause is
                // cut short.
                Thread.currentThread().interrupt();
            }
        }

        private void say(String step) {
            System.out.println();
            System.out.println("### " + step);
        }

        private void show(Activity activity) {
            // The title is added only when the activity has one; then the view tree is printed,
            // followed by any new dialogs.
            System.out.println("== " + activity.getClass().getSimpleName() + (activity.getTitle() != null ? ": " + activity.getTitle() : ""));
            show(activity.getWindow().getDecorView());
            showDialogs();
        }

        private void show(View root) {
            List<String> lines = new ArrayList<>();
            collect(root, lines);
            for (String line : lines) System.out.println("  " + line);
        }

        private void collect(View view, List<String> lines) {
            // A view that is INVISIBLE or GONE is skipped together with all of its children.
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                String text = ((TextView) view).getText().toString().replace('\n', ' ');
                // Check boxes and switches get a [x] or [ ] mark in front. A clickable Button is
                // wrapped in brackets, so a button reading "OK" prints as [OK].
                if (view instanceof CompoundButton) text = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + text;
                else if (view.isClickable() && view instanceof android.widget.Button) text = "[" + text + "]";
                lines.add(text);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                // Only the page whose fragment has its menu marked visible is printed; the other
                // pages the pager keeps alive are left out.
                if (group instanceof ViewPager) {
                    // Only the page on screen: the adapter marks its fragment's menu visible.
                    for (int i = 0; i < group.getChildCount(); i++) {
                        View page = group.getChildAt(i);
                        if (FragmentManager.findFragment(page).isMenuVisible()) collect(page, lines);
                    }
                    return;
                }
                // A list with no child views has its rows printed from its adapter instead; the
                // loop after it then has no children to visit.
                if (group instanceof AbsListView && group.getChildCount() == 0) collectAdapter((AbsListView) group, lines);
                for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), lines);
            }
        }

        /**
         * A list that was never laid out has no row views yet: its adapter's rows are drawn here.
         */
        private void collectAdapter(AbsListView list, List<String> lines) {
            if (list.getAdapter() == null) return;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                List<String> row = new ArrayList<>();
                // Each row view is built fresh from the adapter and walked like any other view.
                // Its texts are joined with two spaces behind "- ", so a row showing a name and a
                // ping prints as one line.
                collect(list.getAdapter().getView(i, null, list), row);
                lines.add("- " + String.join("  ", row));
            }
        }

        private void showDialogs() {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // A dialog is printed only while it is showing and only the first time it is seen.
                if (dialog.isShowing() && seenDialogs.add(dialog)) {
                    System.out.println("-- dialog --");
                    show(dialog.getWindow().getDecorView());
                }
            }
        }

        private void answerDialog(int which) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only the most recently shown dialog is answered, and nothing happens unless it is an
            // AlertDialog that is still showing.
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                System.out.println("(taps " + ((AlertDialog) dialog).getButton(which).getText() + ")");
                ((AlertDialog) dialog).getButton(which).performClick();
                settle();
            }
        }

        private void showToasts() {
            List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            // The loop moves seenToasts forward as it prints, so the next call prints only the
            // toasts added since.
            for (; seenToasts < toasts.size(); seenToasts++) {
                System.out.println("(toast) " + toastText(toasts.get(seenToasts)));
            }
        }

        private static String toastText(Toast toast) {
            try {
                // ShadowToast keeps the toast text in a private field, which is read by
                // reflection; "?" is printed if that field is not there.
                Field text = ShadowToast.class.getDeclaredField("text");
                text.setAccessible(true);
                return String.valueOf(text.get(shadowOf(toast)));
            } catch (ReflectiveOperationException e) {
                return "?";
            }
        }
    }
}
