/*
 * Supplies the default look for the first dialog ad template: a white ad background, grey body
 * text, a black title, a white bold call-to-action on the default CTA colour with square corners,
 * a visible media view and the dialog style 1 layout. GenericTemplateStyle calls each default
 * method once from its constructor and caches the results. These methods therefore run before this
 * class's constructor body and may only use the inherited context.
 */
package com.calrevel.nativead.dialog;

import android.content.Context;

import app.viewoptionbuilder.ResourceHelper;
import app.viewoptionbuilder.TextOptions;
import app.viewoptionbuilder.ViewOptions;

import com.calrevel.nativead.template.GenericTemplateStyle;
import com.calrevel.nativead.template.TemplateStyle;

import unnamed.TextOptionsHelper;

public class Dialog1Style extends GenericTemplateStyle {
    public Dialog1Style(Context context) {
        super(context);
    }

    @Override
    public ViewOptions defaultAdViewOptions() {
        return ViewOptions.create().setBackgroundColor(ResourceHelper.getColor(context, "ad_matrix_color_white"));
    }

    @Override
    public TextOptions defaultBodyOptions() {
        TextOptions options = TextOptions.create();
        // Text size comes from a named dimension resource, and the options object the helper
        // returns is the one kept and coloured next.
        options = TextOptionsHelper.applyTextSize(context, "ad_matrix_sp14", options, 0);
        options.setTextColor(ResourceHelper.getColor(context, "ad_matrix_color_grey"));
        options.setBold(false);
        return options;
    }

    @Override
    public TextOptions defaultCtaOptions() {
        TextOptions options = TextOptions.create();
        // A radius of 0 keeps the button square, though GenericTemplateStyle.init may still
        // replace it from a layout attribute.
        options.setCornerRadius(0);
        options.setBackgroundColor(ResourceHelper.getColor(context, "ad_matrix_color_default_cta_bg"));
        options = TextOptionsHelper.applyTextSize(context, "ad_matrix_sp16", options, 0);
        options.setTextColor(ResourceHelper.getColor(context, "ad_matrix_color_white"));
        options.setBold(true);
        return options;
    }

    @Override
    public ViewOptions defaultIconOptions() {
        // No icon visibility is set here, unlike the banner and infeed styles, which turn the icon
        // on.
        return ViewOptions.create();
    }

    @Override
    public ViewOptions defaultMediaViewOptions() {
        return ViewOptions.create()
                .setMediaViewVisible(true);
    }

    @Override
    public TextOptions defaultTitleOptions() {
        TextOptions options = TextOptions.create();
        options = TextOptionsHelper.applyTextSize(context, "ad_matrix_sp16", options, 0);
        options.setTextColor(ResourceHelper.getColor(context, "ad_matrix_color_black"));
        options.setBold(false);
        return options;
    }

    @Override
    public int getLayout() {
        return ResourceHelper.getLayoutId(context, "layout_native_ad_template_dialog_style_1");
    }

    @Override
    public TemplateStyle getStyle() {
        return TemplateStyle.DIALOG_1;
    }
}
