/*
 * Checks under Robolectric that AdFiller.inflateAd adds one ad view to an empty container with the
 * expected title, and that a click on the call-to-action button and a click on the ad view each
 * start a view intent for the same store page.
 */
package com.android.shuttlevpn.free.proxy.gaming;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HouseAdTest {

    @Test
    public void houseAdShowsAndItsClicksOpenTheStore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        AdFiller.inflateAd(container, activity);
        // A count of one shows that inflateAd adds a single ad view and nothing else.
        assertEquals(1, container.getChildCount());
        assertEquals("Power VPN", ((TextView) container.findViewById(R.id.native_ad_title)).getText().toString());

        container.findViewById(R.id.native_ad_call_to_action).performClick();
        container.getChildAt(0).performClick();
        // Two clicks were made, so two intents are queued; getNextStartedActivity returns them one
        // at a time in order, and both must be ACTION_VIEW with the store URL.
        for (int i = 0; i < 2; i++) {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("https://play.google.com/store/apps/details?id=com.vpn.powervpn2", intent.getDataString());
        }
    }
}
