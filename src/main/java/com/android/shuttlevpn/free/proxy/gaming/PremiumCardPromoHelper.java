/*
 * Wires the premium promo card for non-subscribers. For a paid subscriber either init hides the
 * card's container and returns, leaving the buttons unset. Otherwise the subscribe button calls
 * the billing activity's subscribe, and the skip button is kept for later. init() searches the
 * activity's layout, while init(View) searches a given view but still sends clicks to the
 * activity.
 */
package com.android.shuttlevpn.free.proxy.gaming;

import android.view.View;
import android.widget.Button;

public class PremiumCardPromoHelper {

    Button btnSkip;
    private InAppBillingActivity billingActivity;
    private Button subscribe;


    public PremiumCardPromoHelper(InAppBillingActivity context) {
        this.billingActivity = context;
    }

    public void init() {
        if (App.isPaidSubscribed()) {
            billingActivity.findViewById(R.id.premium_contain).setVisibility(View.GONE);
            return;
        }
        this.subscribe = this.billingActivity.findViewById(R.id.subscribe);
        this.subscribe.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PremiumCardPromoHelper.this.billingActivity.subscribe();
            }
        });
        this.btnSkip = this.billingActivity.findViewById(R.id.btnSkip);
    }

    /**
     * Finds the buttons inside the given view rather than the activity; the click still calls
     * subscribe on the activity passed to the constructor.
     */
    public void init(View view) {
        if (App.isPaidSubscribed()) {
            view.findViewById(R.id.premium_contain).setVisibility(View.GONE);
            return;
        }
        this.subscribe = view.findViewById(R.id.subscribe);
        this.subscribe.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PremiumCardPromoHelper.this.billingActivity.subscribe();
            }
        });
        this.btnSkip = view.findViewById(R.id.btnSkip);
    }

    /**
     * Needs a prior init call for a non-subscriber; for a subscriber, or before init, btnSkip is
     * null and this throws.
     */
    public void showSkipButton(View.OnClickListener listener) {
        this.btnSkip.setVisibility(View.VISIBLE);
        this.btnSkip.setOnClickListener(listener);
    }
}
