/*
 * Adds a fixed, built-in ad to the given container. It inflates the ad layout, fills in a
 * hard-coded title, description, icon and button label, and logs an impression. Both the whole ad
 * and its button then open a store listing page and log a click. It keeps no state, so each call
 * adds another ad view to the container.
 */
package com.android.shuttlevpn.free.proxy.gaming;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdFiller {

    public static void inflateAd(ViewGroup adViewContainer,final Activity activity) {

        // Inflating with a null parent ignores the root tag's layout params, so the view takes the
        // container's default params when addView attaches it.
        LinearLayout adView = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.pixlona_ad, null, false);
        adViewContainer.addView(adView);

        // Create native UI with fixed ad content.
        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        ImageView nativeAdIconView = adView.findViewById(R.id.native_icon_view);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

        // Set the Text.
        nativeAdCallToAction.setText("Install");
        nativeAdTitle.setText("Power VPN");
        nativeAdIconView.setImageResource(R.drawable.powervpn_ad);
        nativeAdSocialContext.setText("30+ Server Locations, Free, Unlimited, Fast & Secure VPN");

        // The impression is logged on every call, as soon as the ad is built and before any user
        // interaction.
        Analytics.logAdImpression(activity);

        View.OnClickListener openPowerVPN = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logAdClick(activity);
                Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.vpn.powervpn2"));
                activity.startActivity(viewIntent);
            }
        };

        adView.setOnClickListener(openPowerVPN);
        nativeAdCallToAction.setOnClickListener(openPowerVPN);

    }

}
