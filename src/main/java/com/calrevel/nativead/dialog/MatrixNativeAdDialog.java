/*
 * Builds an alert dialog around a native ad, with a header icon and title, a clickable body, a
 * close icon and a placeholder that a MatrixNativeAd loads into. Callers fill a Builder, call
 * build() and then showDialog(). Construction already inflates the view, wires the clicks and
 * starts the ad load. The dialog replaces the ad's listener and relays impression, click and
 * load-failure events to the listener the ad builder carried. destroy() releases only the ad.
 */
package com.calrevel.nativead.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import app.viewoptionbuilder.ResourceHelper;

import com.calrevel.CalreVelLogger;
import com.calrevel.Channel;
import com.calrevel.GenericAd;
import com.calrevel.nativead.GenericNativeAd;
import com.calrevel.nativead.MatrixNativeAd;
import com.calrevel.nativead.MatrixNativeAdListener;
import com.calrevel.nativead.MatrixNativeAdView;
import com.calrevel.nativead.MatrixNativeAdViewListener;

public class MatrixNativeAdDialog implements MatrixNativeAdListener {

    public Builder builder;
    public Context context;
    public Dialog dialog;
    private MatrixNativeAdView adView;
    private MatrixNativeAd nativeAd;
    private View dialogView;
    /**
     * The listener the ad held before this dialog replaced it; it receives the relayed ad events
     * and is null if none was set or no ad options were given.
     */
    private MatrixNativeAdListener listener;

    private MatrixNativeAdDialog(Builder builder) {

        // Any failure while building is logged and swallowed, so build() still returns an instance
        // whose dialog may be null; showDialog then retries the build.
        try {

            this.builder = builder;
            this.context = builder.context;
            buildDialog();

        } catch (Exception e) {

            CalreVelLogger.getInstance(context).log(e);

        }

    }

    /**
     * Reads every value from the builder on each run, so a second run inflates a fresh view and,
     * when ad options exist, builds and loads a new ad.
     */
    private void buildDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        int templateLayoutId = ResourceHelper.getLayoutId(context, "layout_dialog_template");
        dialogView = inflater.inflate(templateLayoutId, null, false);
        adView = dialogView.findViewById(ResourceHelper.getId(context, "ad_placeholder"));

        AppCompatImageView ivIconClose = dialogView.findViewById(ResourceHelper.getId(context, "iv_icon_close"));
        ivIconClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The close callback runs while the dialog is still showing; if it throws, the
                    // error is logged and the dismiss is skipped.
                    if (builder != null && builder.actionCloseListener != null) {
                        builder.actionCloseListener.onActionClose();
                    }

                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    CalreVelLogger.getInstance(context).log(e);
                }
            }
        });

        View viewBody = dialogView.findViewById(ResourceHelper.getId(context, "view_body"));
        viewBody.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Tapping the body reports entry and then closes the dialog the same way the
                    // close icon does.
                    if (builder != null && builder.actionEnterListener != null) {
                        builder.actionEnterListener.onActionEnter();
                    }

                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    CalreVelLogger.getInstance(context).log(e);
                }

            }
        });

        AppCompatImageView ivHeaderIcon = dialogView.findViewById(ResourceHelper.getId(context, "iv_header_icon"));
        View viewHeader = dialogView.findViewById(ResourceHelper.getId(context, "view_header"));
        AppCompatImageView ivBodyIcon = dialogView.findViewById(ResourceHelper.getId(context, "iv_body_icon"));
        TextView tvHeaderTitle = dialogView.findViewById(ResourceHelper.getId(context, "tv_header_title"));
        TextView tvBodyContent = dialogView.findViewById(ResourceHelper.getId(context, "tv_body_content"));

        // These values are applied even when never set on the builder; an unset colour stays 0,
        // which Android reads as fully transparent.
        ivHeaderIcon.setImageResource(builder.headerIcon);
        viewHeader.setBackgroundColor(builder.headerBackgroundColor);
        ivBodyIcon.setImageResource(builder.bodyIcon);
        tvHeaderTitle.setTextColor(builder.headerTitleColor);

        // A null title leaves whatever text the layout declares.
        if (builder.headerTitle != null) {
            tvHeaderTitle.setText(builder.headerTitle);
        }

        // A String body wins over a Spanned one when both were set.
        if (builder.bodyContent != null || builder.bodyContentSpanned != null) {
            tvBodyContent.setText(builder.bodyContent != null ? builder.bodyContent : builder.bodyContentSpanned);
        }


        // ad start
        if (builder.adOptions != null) {
            // The placeholder view and the view listener are attached to the ad builder before
            // build(), which ties the loaded ad to this dialog's layout.
            nativeAd = builder
                    .adOptions
                    .setAdView(adView, builder.adViewListener)
                    .build();

            // The existing listener is read before setListener replaces it, and load() comes last
            // so the load's callbacks reach this dialog. The cast throws, and the build is logged
            // as failed, if that listener is not a MatrixNativeAdListener.
            listener = (MatrixNativeAdListener) nativeAd.getListener();
            nativeAd.setListener(this);
            nativeAd.load();
        }
        // ad end

        dialogBuilder.setView(dialogView);
        dialog = dialogBuilder.create();

    }

    /**
     * Leaves the dialog as it is, so a later showDialog reuses it without rebuilding.
     */
    public void destroy() {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }

    public void showDialog() {
        // Rebuilds only when the constructor's build failed; if this second attempt throws,
        // nothing here catches it and the exception reaches the caller.
        if (dialog == null) {
            buildDialog();
        }

        dialog.show();
    }

    /**
     * Load success is not passed on to the saved listener, here or in the GenericAd overload
     * below.
     */
    public void onAdLoaded(GenericNativeAd nativeAd) {

    }

    @Override
    public void onAdImpression(GenericNativeAd nativeAd) {
        if (listener != null) {
            listener.onAdImpression(nativeAd);
        }
    }

    @Override
    public void onAdClicked(GenericNativeAd nativeAd) {
        if (listener != null) {
            listener.onAdClicked(nativeAd);
        }

    }

    @Override
    public void onAdFailedToLoad(GenericNativeAd nativeAd, Channel channel, String message, int code) {
        if (listener != null) {
            listener.onAdFailedToLoad(nativeAd, channel, message, code);
        }
    }

    @Override
    public void onAdLoaded(GenericAd ad) {

    }

    /**
     * Holds the dialog's settings in public fields; each setter returns the builder for chaining.
     * Each build() call creates a separate dialog with its own inflated view and ad load.
     */
    public static class Builder {

        public Context context;

        public Spanned bodyContentSpanned;

        public String headerTitle;
        public String bodyContent;

        public int headerIcon;
        public int headerBackgroundColor;
        public int headerTitleColor;
        public int bodyIcon;

        /**
         * Optional; without it, no ad is built or loaded and no ad events reach any listener.
         */
        public MatrixNativeAd.Builder adOptions;
        public MatrixNativeAdViewListener adViewListener;
        public OnActionCloseListener actionCloseListener;
        public OnActionEnterListener actionEnterListener;

        public Builder(Context context) {
            this.context = context;
        }

        public MatrixNativeAdDialog build() {
            return new MatrixNativeAdDialog(this);
        }

        public Builder setActionCloseListener(OnActionCloseListener closeListener) {
            this.actionCloseListener = closeListener;
            return this;
        }

        public Builder setActionEnterListener(OnActionEnterListener enterListener) {
            this.actionEnterListener = enterListener;
            return this;
        }

        public Builder setAdViewListener(MatrixNativeAdViewListener adViewListener) {
            this.adViewListener = adViewListener;
            return this;
        }

        public Builder setBodyContent(Spanned bodyContent) {
            this.bodyContentSpanned = bodyContent;
            return this;
        }

        public Builder setBodyContent(String bodyContent) {
            this.bodyContent = bodyContent;
            return this;
        }

        public Builder setBodyIcon(int bodyIcon) {
            this.bodyIcon = bodyIcon;
            return this;
        }

        public Builder setHeaderBackgroundColor(int headerBackgroundColor) {
            this.headerBackgroundColor = headerBackgroundColor;
            return this;
        }

        public Builder setHeaderIcon(int headerIcon) {
            this.headerIcon = headerIcon;
            return this;
        }

        public Builder setHeaderTitle(String headerTitle) {
            this.headerTitle = headerTitle;
            return this;
        }

        public Builder setHeaderTitleColor(int headerTitleColor) {
            this.headerTitleColor = headerTitleColor;
            return this;
        }

        public Builder setMatrixAdOptions(MatrixNativeAd.Builder matrixAdOptions) {
            this.adOptions = matrixAdOptions;
            return this;
        }
    }

    /**
     * Called when the body area is tapped, just before the dialog dismisses.
     */
    public interface OnActionEnterListener {
        void onActionEnter();
    }

    /**
     * Called when the close icon is tapped, just before the dialog dismisses.
     */
    public interface OnActionCloseListener {
        void onActionClose();
    }
}
