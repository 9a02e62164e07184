/*
 * Supplies defaults for the new second infeed template: a white background, grey body text, a
 * black title, a white call-to-action on a blue colour with square corners, a visible icon and
 * media view, and the infeed style 2 new layout. The GenericTemplateStyle constructor computes
 * these once, and GenericTemplateStyle.init may override them from layout attributes.
 */
package com.calrevel.nativead.template;

import android.content.Context;

import app.viewoptionbuilder.ResourceHelper;
import app.viewoptionbuilder.TextOptions;
import app.viewoptionbuilder.ViewOptions;

import unnamed.TextOptionsHelper;

public final class Infeed2NewStyle extends GenericTemplateStyle {
    public Infeed2NewStyle(Context context) {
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
        options = TextOptionsHelper.applyTextSize(context, "ad_matrix_sp12", options, 0);
        return (TextOptions) TextOptionsHelper.applyTextColor(context, "ad_matrix_color_grey", options, false, true);
    }

    @Override
    public TextOptions defaultCtaOptions() {
        TextOptions options = (TextOptions) ((TextOptions) TextOptions.create()
                .setBackgroundColor(ResourceHelper.getColor(context, "ad_matrix_cta_blue")))
                .setCornerRadius(0);
        // The CTA and the title pass 1 as the size helper's last argument, while the body passes
        // 0.
        options = TextOptionsHelper.applyTextSize(context, "ad_matrix_sp14", options, 1);
        // Unlike the body and the title, the CTA passes true as the first flag to the colour
        // helper.
        return (TextOptions) TextOptionsHelper.applyTextColor(context, "ad_matrix_color_white", options, true, true);
    }

    @Override
    public ViewOptions defaultIconOptions() {
        return ViewOptions.create()
                .setIconVisible(true);
    }

    @Override
    public ViewOptions defaultMediaViewOptions() {
        // The media view options also turn the icon on and carry their own white background, kept
        // apart from the ad view's background.
        return ViewOptions.create()
                .setMediaViewVisible(true)
                .setIconVisible(true)
                .setBackgroundColor(ResourceHelper.getColor(context, "ad_matrix_color_white"));
    }

    @Override
    public TextOptions defaultTitleOptions() {
        TextOptions options = TextOptions.create();
        options = TextOptionsHelper.applyTextSize(context, "ad_matrix_sp14", options, 1);
        return (TextOptions) TextOptionsHelper.applyTextColor(context, "ad_matrix_color_black", options, false, true);
    }

    @Override
    public int getLayout() {
        return ResourceHelper.getLayoutId(context, "layout_native_ad_template_infeed_style_2_new");
    }

    @Override
    public TemplateStyle getStyle() {
        return TemplateStyle.INFEED_2_NEW;
    }
}
