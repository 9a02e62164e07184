/*
 * Builds the navigation drawer for the activity passed in. It finds the slider view, fills it with
 * icon items tagged by numeric identifiers, picks a header layout from the subscription state, and
 * sends each item tap by identifier to a screen, an intent or a dialog. setUpDrawer has to run
 * after the activity's content holds a view with id slider. The field keeps that view so the
 * listeners created in the same call can close its drawer layout later.
 */
package com.android.shuttlevpn.free.proxy.gaming;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.android.shuttlevpn.free.proxy.gaming.appmanager.AppManagerActivity;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.mikepenz.materialdrawer.holder.ImageHolder;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.widget.AccountHeaderView;
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView;

import kotlin.jvm.functions.Function3;

class DrawerBuilder {

    /**
     * Serves as the context for icons, strings and dialogs, and as the component that starts every
     * launched activity.
     */
    private Activity activity;
    /**
     * Assigned only in setUpDrawer; the header and item click listeners read it after setup.
     */
    private MaterialDrawerSliderView materialDrawerSliderView;

    public DrawerBuilder(Activity activity) {
        this.activity = activity;
    }

    public void setUpDrawer() {
        materialDrawerSliderView = activity.findViewById(R.id.slider);
        // One tint shared by every item icon.
        int color = Color.parseColor("#23B1AB");

        PrimaryDrawerItem selectedSpeedTest = new PrimaryDrawerItem();
        // Identifiers 1 to 6 must match the cases in the item click listener below; an item whose
        // identifier has no case falls to default and its tap returns false.
        selectedSpeedTest.setIdentifier(1L);
        selectedSpeedTest.setName(new StringHolder(R.string.drawer_item_speed_test));
        selectedSpeedTest.setIcon(new ImageHolder(IconicsUtil.Companion.getDrawable(activity,
                GoogleMaterial.Icon.gmd_network_check,
                color)));

        PrimaryDrawerItem selectedContactUs = new PrimaryDrawerItem();
        selectedContactUs.setIdentifier(2L);
        selectedContactUs.setName(new StringHolder(R.string.drawer_item_contact_us));
        selectedContactUs.setIcon(new ImageHolder(IconicsUtil.Companion.getDrawable(activity,
                GoogleMaterial.Icon.gmd_contact_mail,
                color)));

        PrimaryDrawerItem selectedAboutUs = new PrimaryDrawerItem();
        selectedAboutUs.setIdentifier(3L);
        selectedAboutUs.setName(new StringHolder(R.string.drawer_item_about_us));
        selectedAboutUs.setIcon(new ImageHolder(IconicsUtil.Companion.getDrawable(activity,
                GoogleMaterial.Icon.gmd_info,
                color)));

        PrimaryDrawerItem selectedShareApp = new PrimaryDrawerItem();
        selectedShareApp.setIdentifier(4L);
        selectedShareApp.setName(new StringHolder(R.string.drawer_item_share));
        selectedShareApp.setIcon(new ImageHolder(IconicsUtil.Companion.getDrawable(activity,
                GoogleMaterial.Icon.gmd_share,
                color)));

        PrimaryDrawerItem selectedRateApp = new PrimaryDrawerItem();
        selectedRateApp.setIdentifier(5L);
        selectedRateApp.setName(new StringHolder(R.string.drawer_item_rate));
        selectedRateApp.setIcon(new ImageHolder(IconicsUtil.Companion.getDrawable(activity,
                GoogleMaterial.Icon.gmd_star,
                color)));

        //allowed apps item, for android >= 5 only
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Identifier 6 is added only on API 21 and above, so case 6 in the listener can only
            // be reached there.
            PrimaryDrawerItem openAppManager = new PrimaryDrawerItem();
            openAppManager.setIdentifier(6L);
            openAppManager.setName(new StringHolder(R.string.vpn_allowed_apps));
            openAppManager.setIcon(new ImageHolder(IconicsUtil.Companion.getDrawable(activity,
                    GoogleMaterial.Icon.gmd_apps,
                    color)));
            // Argument order is display order; the divider separates share and rate from the other
            // entries.
            materialDrawerSliderView.getItemAdapter()
                    .add(selectedSpeedTest, openAppManager, selectedContactUs, selectedAboutUs, new DividerDrawerItem(), selectedShareApp, selectedRateApp);

        } else {
            materialDrawerSliderView.getItemAdapter()
                    .add(selectedSpeedTest, selectedContactUs, selectedAboutUs, new DividerDrawerItem(), selectedShareApp, selectedRateApp);
        }

        // Keeps the header fixed while the item list scrolls.
        materialDrawerSliderView.setAccountHeaderSticky(true);

        //pick header layout by subscription state
        AccountHeaderView headerView;
        // A paid subscription takes precedence: when both checks are true the premium layout wins,
        // and the custom layout is used only when neither is.
        if (App.isPaidSubscribed())
            headerView = (AccountHeaderView) activity.getLayoutInflater().inflate(R.layout.account_header_premium, null);
        else
        if (App.isPremiumTime())
            headerView = (AccountHeaderView) activity.getLayoutInflater().inflate(R.layout.account_header_premium_time, null);
        else
        {
            headerView = (AccountHeaderView) activity.getLayoutInflater().inflate(R.layout.account_header_custom, null);
        }

        // Users without a paid subscription get a clickable header, including those in premium
        // time, so each non-paid path leads to the subscription flow.
        if (!App.isPaidSubscribed()) {
            View.OnClickListener goPremium = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The drawer layout is checked for null here before closing, and the drawer is
                    // closed before billing starts.
                    if (materialDrawerSliderView != null && materialDrawerSliderView.getDrawerLayout() != null && materialDrawerSliderView.getDrawerLayout().isOpen())
                        materialDrawerSliderView.getDrawerLayout().close();
                    // Only an InAppBillingActivity can start the purchase; any other host just
                    // shows a toast.
                    if (activity instanceof InAppBillingActivity) {
                        ((InAppBillingActivity) activity).subscribe();
                    } else {
                        Toast.makeText(activity, R.string.unable_to_process_restart, Toast.LENGTH_LONG).show();
                    }
                }
            };

            headerView.setOnClickListener(goPremium);
            // Both non-paid header layouts must contain a view with id btnPro, or findViewById
            // returns null and this call throws.
            headerView.findViewById(R.id.btnPro).setOnClickListener(goPremium);
        }
        materialDrawerSliderView.setAccountHeader(headerView);
        // The library takes a Kotlin three-argument function; the Boolean returned tells it
        // whether the click was handled.
        materialDrawerSliderView.setOnDrawerItemClickListener(new Function3<View, IDrawerItem<?>, Integer, Boolean>() {
            @Override
            public Boolean invoke(View view, IDrawerItem<?> drawerItem, Integer position) {
                // The long identifier is narrowed to int so it can be switched on; the values 1 to
                // 6 fit without loss.
                switch ((int) drawerItem.getIdentifier()) {
                    case 1:
                        // Each case closes the drawer first without a null check, so it relies on
                        // the slider sitting inside a drawer layout.
                        materialDrawerSliderView.getDrawerLayout().close();
                        Intent speedTestIntent = new Intent(activity, speedtest.MainActivity.class);
                        activity.startActivity(speedTestIntent);
                        break;
                    case 2:
                        materialDrawerSliderView.getDrawerLayout().close();
                        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle
                        // email addresses.
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@app.example", null));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(Intent.EXTRA_SUBJECT, "ShuttleVPN Support");
                        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_message_using)));
                        break;
                    case 3:
                        materialDrawerSliderView.getDrawerLayout().close();
                        // The OK button's listener does nothing; pressing it only dismisses the
                        // dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(R.string.about_us)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                        break;
                    case 4:
                        // share app
                        materialDrawerSliderView.getDrawerLayout().close();
                                     /* Create the Intent */
                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);

                        /*Setup the Content*/
                        sharingIntent.setType("text/plain");

                        /*Add the body of the message which includes the description and the link for the playstore */
                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, activity.getString(R.string.share_text) + " :- https://play.google.com/store/apps/details?id=" + activity.getPackageName());

                        /*Send the share intent through a chooser*/
                        activity.startActivity(Intent.createChooser(sharingIntent, "Share via"));

                        break;

                    case 5:
                        // open playstore
                        materialDrawerSliderView.getDrawerLayout().close();

                        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        // The store opens as a separate document in its own task and leaves no
                        // history entry behind this activity.
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        // If no app handles the market scheme, ActivityNotFoundException is caught
                        // and the same page is opened as a web URL instead.
                        try {
                            activity.startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                        }

                        break;

                    case 6:
                        materialDrawerSliderView.getDrawerLayout().close();
                        // Opens the screen for the per-app VPN list, shown only on API 21 and
                        // above.
                        activity.startActivity(new Intent(activity, AppManagerActivity.class));
                        break;
                    default:
                        // Unknown identifiers, including the divider's, report the click as
                        // unhandled.
                        return false;
                }
                return true;
            }
        });
    }

}
