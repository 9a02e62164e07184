/*
 * Builds the app's navigation drawer for an activity and its toolbar. It picks the sticky header
 * layout by subscription status and routes item clicks by numeric identifier to screens, an email
 * chooser, an about dialog, a share chooser or a store rating page. The click listener reads the
 * drawer field, which is assigned only after build() returns. For users without a paid
 * subscription, the header and its Pro button start the subscription flow when the activity
 * supports billing.
 */
package com.android.shuttlevpn.free.proxy.gaming;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.shuttlevpn.free.proxy.gaming.appmanager.AppManagerActivity;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

public class DrawerHelper {
    private AppCompatActivity activity;
    private Drawer drawer;

    public DrawerHelper(final AppCompatActivity activity, Toolbar toolbar) {
        this.activity = activity;
        DrawerBuilder drawerBuilder = new DrawerBuilder()
                .withActivity(activity)
                .withTranslucentStatusBar(false)
                .withToolbar(toolbar);
        // Paid subscription is checked first, so a paid user who also has premium time gets the
        // paid header.
        if(App.isPaidSubscribed()) {
            drawerBuilder.withStickyHeader(R.layout.account_header_premium);
        } else if(App.isPremiumTime()) {
            drawerBuilder.withStickyHeader(R.layout.account_header_premium_time);
        } else {
            drawerBuilder.withStickyHeader(R.layout.account_header_custom);
        }



        // One tint color is shared by all item icons.
        int color = Color.parseColor("#23B1AB");
        PrimaryDrawerItem speed_test = new PrimaryDrawerItem().withIdentifier(0).withName(R.string.drawer_item_speed_test).withIcon(GoogleMaterial.Icon.gmd_network_check).withIconColor(color);
        // Identifiers don't follow list order: the allowed-apps item is 5 but appears second. The
        // switch below matches on these identifiers, not on position.
        PrimaryDrawerItem apps = new PrimaryDrawerItem().withIdentifier(5).withName(R.string.vpn_allowed_apps).withIcon(GoogleMaterial.Icon.gmd_apps).withIconColor(color);
        PrimaryDrawerItem contact = new PrimaryDrawerItem().withIdentifier(1).withName(R.string.drawer_item_contact_us).withIcon(GoogleMaterial.Icon.gmd_contact_mail).withIconColor(color);
        PrimaryDrawerItem about = new PrimaryDrawerItem().withIdentifier(2).withName(R.string.drawer_item_about_us).withIcon(GoogleMaterial.Icon.gmd_info).withIconColor(color);
        PrimaryDrawerItem share = new PrimaryDrawerItem().withIdentifier(3).withName(R.string.drawer_item_share).withIcon(GoogleMaterial.Icon.gmd_share).withIconColor(color);
        PrimaryDrawerItem ratings = new PrimaryDrawerItem().withIdentifier(4).withName(R.string.drawer_item_rate).withIcon(GoogleMaterial.Icon.gmd_star).withIconColor(color);

        drawerBuilder.addDrawerItems(
                speed_test,
                apps,
                contact,
                about,
                new DividerDrawerItem(),
                share,
                ratings
        );


        drawerBuilder.withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
            @Override
            public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                long identifier = drawerItem.getIdentifier();
                // Returning true marks the click as handled. Only the speed test and allowed-apps
                // items close the drawer explicitly before starting their screens.
                switch ((int) identifier) {
                    case 0:
                        drawer.closeDrawer();
                        activity.startActivity(new Intent(activity, speedtest.MainActivity.class));
                        return true;
                    case 1:
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@shuttle.example", null));
                        // The subject line is filled in, and a chooser lets the user pick the mail
                        // app.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(Intent.EXTRA_SUBJECT, "ShuttleVPN Support");
                        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_message_using)));
                        return true;
                    case 2:
                        AlertDialog.Builder aboutDialog = new AlertDialog.Builder(activity);
                        aboutDialog.setMessage(R.string.about_us)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //do nothing
                                    }
                                });
                        AlertDialog about = aboutDialog.create();
                        about.show();
                        return true;
                    case 3:
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        // The shared text ends with a store link built from this app's own package
                        // name.
                        String shareMessage = activity.getString(R.string.share_text) + " :- https://play.google.com/store/apps/details?id=" + activity.getPackageName();
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        activity.startActivity(Intent.createChooser(shareIntent, "Share via"));
                        // The share is logged right after the chooser is started, whether or not
                        // the user completes it.
                        Analytics.logShare(activity);
                        return true;
                    case 4:
                        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        // These flags keep the store page out of this app's history and open it in
                        // a separate task.
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        // The market: scheme needs a store app; if none handles it, the http store
                        // page opens instead.
                        try {
                            activity.startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                        }
                        // Reached only if one of the two launches succeeded, whichever it was.
                        Analytics.logRating(activity);
                        return true;
                    case 5:
                        drawer.closeDrawer();
                        activity.startActivity(new Intent(activity, AppManagerActivity.class));
                        return true;
                    default:
                        // Items with no matching identifier return false, so the drawer handles
                        // them itself.
                        return false;
                }

            }
        });
        // drawer is assigned only here, which is why the click cases above can call closeDrawer on
        // it.
        this.drawer = drawerBuilder.build();

        // Only non-paid headers get click handlers; the paid header has none.
        if(!App.isPaidSubscribed()) {
            final View.OnClickListener subscribe = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Subscribing needs the host to be an InAppBillingActivity; for any other
                    // host, only a toast is shown.
                    if (activity instanceof InAppBillingActivity) {
                        ((InAppBillingActivity) activity).subscribe();
                    } else {
                        Toast.makeText(activity, R.string.unable_to_process_restart, Toast.LENGTH_LONG).show();
                    }
                }
            };
            drawer.getStickyHeader().setOnClickListener(subscribe);
            // Both non-paid header layouts need a view with id btnPro, because the result of
            // findViewById is used directly.
            drawer.getStickyHeader().findViewById(R.id.btnPro).setOnClickListener(subscribe);
        }
    }

}
