/*
 * Gates app start behind a premium subscription screen. onCreate either forwards at once to
 * MainActivity or shows the premium layout, whose two skip controls forward the same way. A
 * shared-preferences counter, raised on every forward, decides when the screen appears. The
 * billing key and SKU are returned by overrides of the base class.
 */
package com.android.shuttlevpn.free.proxy.gaming;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class PremiumActivity extends InAppBillingActivity {
    Button subscribe;
    Button skip;
    PremiumCardPromoHelper promoHelper;
    ImageView skipImage;
    SharedPreferences prefs;

    @Override
    public String getIABPublicKey() {
        return "YOUR_IAB_PUBLIC_KEY";
    }

    @Override
    public String getSubscriptionSKU() {
        return "shuttle_vpn_monthly";
    }

    private void skip() {
        // Raising the counter on every exit path, even when the screen was never shown, is what
        // spaces the screen out: from 0 it shows, then 1 and 2 skip, then 3 shows again.
        prefs.edit().putInt("showPremium", prefs.getInt("showPremium", 0) + 1).apply();
        finish();
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prefs must be set here, before shouldSkip and skip run, because both read it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (App.isSubscribed() || shouldSkip()) {
            skip();
        } else {
            setContentView(R.layout.activity_premium);
            promoHelper = new PremiumCardPromoHelper(this);
            skipImage = findViewById(R.id.btnSkip2);
            skipImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    skip();
                }
            });
            promoHelper.init();
            promoHelper.showSkipButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    skip();
                }
            });
        }
    }

    public boolean shouldSkip() {
        // The premium screen shows on every third start: skipped unless the counter is a multiple of three
        if (prefs.getInt("showPremium", 0) % 3 != 0) return true;
        return false;
    }
}
