/*
 * Supplies defaults for the second banner template: a white background, small grey body text, a
 * black title, a white call-to-action on the default CTA colour with corner radius 8, a visible
 * icon, a hidden media view and the banner style 2 layout. As in the other styles, the
 * GenericTemplateStyle constructor computes these once, and GenericTemplateStyle.init may override
 * them from layout attributes.
 */
package com.calrevel.nativead.template;

import android.content.Context;

import app.viewoptionbuilder.ResourceHelper;
import app.viewoptionbuilder.TextOptions;
import app.viewoptionbuilder.ViewOptions;

import unnamed.TextOptionsHelper;

public final class Banner2Style extends GenericTemplateStyle {
    public Banner2Style(Context context) {
        super(context);
    }

    @Override
    public ViewOptions defaultAdViewOptions() {
        return ViewOptions.create()
                .setBackgroundColor(ResourceHelper.getColor(context, "ad_matrix_color_white"));
    }

    @Override
    public TextOptions defaultBodyOptions() {
        TextOptions options = TextOptions.create();
        options = TextOptionsHelper.applyTextSize(context, "ad_matrix_sp10", options, 0);
        // Colour is applied through the helper by resource name rather than set directly, and the
        // helper's result is cast back to TextOptions.
        return (TextOptions) TextOptionsHelper.applyTextColor(context, "ad_matrix_color_grey", options, false, true);
    }

    @Override
    public TextOptions defaultCtaOptions() {
        // Each chained setter's result is cast back to TextOptions so that the text-specific calls
        // that follow stay available.
        TextOptions options = (TextOptions) ((TextOptions) TextOptions.create()
                .setBackgroundColor(ResourceHelper.getColor(context, "ad_matrix_color_default_cta_bg")))
                .setCornerRadius(8);
        options = TextOptionsHelper.applyTextSize(context, "ad_matrix_sp12", options, 0);
        return (TextOptions) TextOptionsHelper.applyTextColor(context, "ad_matrix_color_white", options, true, true);
    }

    @Override
    public ViewOptions defaultIconOptions() {
        return ViewOptions.create()
                .setIconVisible(true);
    }

    /**
     * The media view is turned off for this layout, while the icon is turned on.
     */
    @Override
    public ViewOptions defaultMediaViewOptions() {
        return ViewOptions.create().setMediaViewVisible(false);
    }

    @Override
    public TextOptions defaultTitleOptions() {
        TextOptions options = TextOptions.create();
        options = TextOptionsHelper.applyTextSize(context, "ad_matrix_sp12", options, 0);
        return (TextOptions) TextOptionsHelper.applyTextColor(context, "ad_matrix_color_black", options, false, true);
    }

    @Override
    public int getLayout() {
        return ResourceHelper.getLayoutId(context, "layout_native_ad_template_banner_style_2");
    }

    @Override
    public TemplateStyle getStyle() {
        return TemplateStyle.BANNER_2;
    }
}
