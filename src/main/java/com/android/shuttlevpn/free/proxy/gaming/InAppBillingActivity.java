/*
 * Base activity for subscription billing: onCreate connects a BillingClient, queries existing
 * subscriptions and stores the result through App.setSubscribed, while subclasses supply the
 * public key and subscription SKU. subscribe() fetches the SKU details and launches the purchase
 * flow, whose result arrives in onPurchasesUpdated. A purchase counts when its first SKU matches,
 * its state is PURCHASED and its signature verifies; it is acknowledged if needed and only then
 * marked subscribed. Billing error codes become toasts through handleIabFailure, and the
 * connection is ended in onDestroy.
 */
package com.android.shuttlevpn.free.proxy.gaming;

import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.shuttlevpn.free.proxy.gaming.util.Security;

import java.util.ArrayList;
import java.util.List;

public abstract class InAppBillingActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Created in onCreate; subscribe and onPurchasesUpdated check that it exists and is ready.
     */
    private BillingClient billingClient;


    /**
     * Key used by isSignatureValid to check each purchase's signature.
     */
    public abstract String getIABPublicKey();
    public abstract String getSubscriptionSKU();

    /**
     * Reads the app-wide flag rather than querying billing.
     */
    protected boolean isSubscribed() {
        return App.isSubscribed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billingClient =
                BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
        // Connection is asynchronous; the query below runs only after setup reports OK.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready, so existing purchases are queried here.
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                                             List<Purchase> purchases) {
                            // A failed or null result changes nothing, so the previously stored
                            // status stays.
                            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null){

                                for(Purchase purchase : purchases){
                                    // Only the first SKU of each purchase is compared.
                                    if(purchase.getSkus().get(0).equals(getSubscriptionSKU()) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                                            isSignatureValid(purchase)){
                                        if(purchase.isAcknowledged()){
                                            setSubscribed(true);
                                        }else{
                                            // For an unacknowledged purchase the status is set
                                            // later, in the acknowledge callback.
                                            acknowledgePurchase(purchase);
                                        }
                                        // Stops at the first valid match so the false below is
                                        // skipped; a list holding one acknowledged matching
                                        // purchase leaves the status true.
                                        return;
                                    }
                                }
                                // Reached on an OK result with no valid match, including an empty
                                // list, which clears the subscription.
                                setSubscribed(false);
                            }
                        }
                    });
                }else{
                    handleIabFailure(billingResult.getResponseCode());
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Only a toast is shown; no reconnect is attempted here.
                Toast.makeText(InAppBillingActivity.this, "Unable To Connect To Billing Service", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Maps the listed response codes to specific toasts; every other code gets the generic
     * message.
     */
    private void handleIabFailure(int purchaseResult) {
        if(purchaseResult == BillingClient.BillingResponseCode.ERROR){
            Toast.makeText(this, "Unknown error while trying to subscribe : " + purchaseResult, Toast.LENGTH_LONG).show();
        }else if(purchaseResult == BillingClient.BillingResponseCode.USER_CANCELED){
            Toast.makeText(this, "Subscription Cancelled", Toast.LENGTH_LONG).show();
        }else if(purchaseResult == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE){
            Toast.makeText(this, "Billing Unavailable. Please restart app and try again", Toast.LENGTH_LONG).show();
        }else if(purchaseResult == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
            Toast.makeText(this, "You already own this item", Toast.LENGTH_LONG).show();
        }else{
            Toast.makeText(this, "Error while trying to subscribe", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroy() {
        if(billingClient != null){
            billingClient.endConnection();
        }
        super.onDestroy();
    }

    /**
     * Checks the signature over the purchase's original JSON using the subclass key.
     */
    private boolean isSignatureValid(Purchase purchase) {
        return Security.verify(Security.generatePublicKey(getIABPublicKey()), purchase.getOriginalJson(), purchase.getSignature());
    }

    /* Handles purchase events */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Updates are ignored when the client is missing or not ready.
        if(billingClient != null && billingClient.isReady()){
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (Purchase purchase : purchases) {
                    if (purchase.getSkus().get(0).equals(getSubscriptionSKU()) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        // A purchase with a bad signature is skipped and the loop continues.
                        if(isSignatureValid(purchase)){
                            if(purchase.isAcknowledged()){
                                setSubscribed(true);
                                Toast.makeText(this, "Purchase Done. Restart App To Load Pro", Toast.LENGTH_LONG).show();
                            }else{
                                acknowledgePurchase(purchase);
                            }
                            return;
                        }
                    }
                }
                // An OK update with no valid matching purchase clears the subscription.
                setSubscribed(false);
            }else{
                handleIabFailure(billingResult.getResponseCode());
            }
        }
    }

    protected void setSubscribed(boolean subscribed) {
        App.setSubscribed(subscribed);
    }


    /**
     * Does nothing for an already acknowledged purchase; otherwise the subscription is set only
     * when the acknowledge call returns OK.
     */
    protected void acknowledgePurchase(Purchase purchase) {
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Toast.makeText(InAppBillingActivity.this, "Purchase Done. Restart App To Load Pro", Toast.LENGTH_LONG).show();
                        setSubscribed(true);
                    }else{
                        Toast.makeText(InAppBillingActivity.this, "Subscription Activation Failed. Please contact support", Toast.LENGTH_LONG).show();
                        handleIabFailure(billingResult.getResponseCode());
                    }
                }
            });
        }
    }

    /**
     * Reports billing as unavailable when the client is not connected, instead of querying.
     */
    public void subscribe() {
        if(billingClient == null || ! billingClient.isReady()){
            handleIabFailure(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
        }else{
            List<String> skuList = new ArrayList<> ();
            skuList.add(getSubscriptionSKU());
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
            billingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {
                            // Responses arriving while the activity is finishing are ignored.
                            if(!isFinishing()){
                                if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
                                    handleIabFailure(billingResult.getResponseCode());
                                }else{
                                    Analytics.clickPremium(InAppBillingActivity.this);
                                    // Uses the first details entry, since only the one
                                    // subscription SKU was requested.
                                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuDetailsList.get(0))
                                            .build();
                                    // This result covers only launching the flow; the purchase
                                    // outcome comes through onPurchasesUpdated.
                                    BillingResult flowResult = billingClient.launchBillingFlow(InAppBillingActivity.this, billingFlowParams);
                                    if(flowResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
                                        handleIabFailure(flowResult.getResponseCode());
                                    }
                                }
                            }
                        }
                    });
        }
    }
}
