/*
 * Supplies defaults for the fourth infeed template: a white background, grey body text, a black
 * title, a white call-to-action on the default CTA colour with corner radius 100, a visible icon,
 * a hidden media view and the infeed style 4 layout. The GenericTemplateStyle constructor computes
 * these once, and GenericTemplateStyle.init may override them from layout attributes.
 */
package com.calrevel.nativead.template;

import android.content.Context;

import app.viewoptionbuilder.ResourceHelper;
import app.viewoptionbuilder.TextOptions;
import app.viewoptionbuilder.ViewOptions;

import unnamed.TextOptionsHelper;

public final class Infeed4Style extends GenericTemplateStyle {
    public Infeed4Style(Context context) {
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
                .setBackgroundColor(ResourceHelper.getColor(context, "ad_matrix_color_default_cta_bg")))
                .setCornerRadius(100);
        options = TextOptionsHelper.applyTextSize(context, "ad_matrix_sp14", options, 0);
        return (TextOptions) TextOptionsHelper.applyTextColor(context, "ad_matrix_color_white", options, true, true);
    }

    @Override
    public ViewOptions defaultIconOptions() {
        return ViewOptions.create()
                .setIconVisible(true);
    }

    @Override
    public ViewOptions defaultMediaViewOptions() {
        return ViewOptions.create()
                .setMediaViewVisible(false);
    }

    @Override
    public TextOptions defaultTitleOptions() {
        TextOptions options = TextOptions.create();
        // The title passes 1 as the size helper's last argument, while the body and the CTA pass
        // 0.
        options = TextOptionsHelper.applyTextSize(context, "ad_matrix_sp14", options, 1);
        return (TextOptions) TextOptionsHelper.applyTextColor(context, "ad_matrix_color_black", options, false, true);
    }

    @Override
    public int getLayout() {
        return ResourceHelper.getLayoutId(context, "layout_native_ad_template_infeed_style_4");
    }

    @Override
    public TemplateStyle getStyle() {
        return TemplateStyle.INFEED_4;
    }
}
