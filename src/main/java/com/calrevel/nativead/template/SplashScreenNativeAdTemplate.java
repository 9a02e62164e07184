/*
 * Supplies defaults for the splash screen template from its own colour resources: the background,
 * body, title and CTA colours. Text sizes come from the sp14, sp16 and sp18 dimension resources,
 * with a CTA corner radius of 10, the icon hidden, the media view shown and the obs_native_ad
 * layout. The class is package-private, so code outside this package reaches it only through the
 * base type.
 */
package com.calrevel.nativead.template;

import android.content.Context;

import app.viewoptionbuilder.ResourceHelper;
import app.viewoptionbuilder.TextOptions;
import app.viewoptionbuilder.ViewOptions;

import unnamed.TextOptionsHelper;

class SplashScreenNativeAdTemplate extends GenericTemplateStyle {

    public SplashScreenNativeAdTemplate(Context context) {
        super(context);
    }

    @Override
    public ViewOptions defaultAdViewOptions() {
        return ViewOptions.create()
                .setBackgroundColor(ResourceHelper.getColor(context, "obs_ad_background"));
    }

    @Override
    public TextOptions defaultBodyOptions() {

        TextOptions options = TextOptions.create();
        options = TextOptionsHelper.applyTextSize(context, "sp14", options, 0);

        // The body and the title pass false for both colour helper flags, whereas the CTA passes
        // true for both.
        return (TextOptions) TextOptionsHelper.applyTextColor(context, "obs_ad_desc", options, false, false);

    }

    @Override
    public TextOptions defaultCtaOptions() {
        // Unlike the other styles, the CTA text size is read straight from the dimension resource
        // and set here rather than through applyTextSize, and a font style of 0 is set explicitly.
        TextOptions options = (TextOptions) ((TextOptions) TextOptions.create()
                .setBackgroundColor(ResourceHelper.getColor(context, "obs_ad_cta")))
                .setTextSize(ResourceHelper.getDimension(context, "sp18"))
                .setFontStyle(0)
                .setCornerRadius(10);

        return (TextOptions) TextOptionsHelper.applyTextColor(context, "obs_ad_cta_text", options, true, true);
    }

    @Override
    public ViewOptions defaultIconOptions() {
        return ViewOptions.create()
                .setIconVisible(false);
    }

    @Override
    public ViewOptions defaultMediaViewOptions() {
        return ViewOptions.create()
                .setIconVisible(false)
                .setMediaViewVisible(true);
    }

    @Override
    public TextOptions defaultTitleOptions() {
        TextOptions options = TextOptions.create();
        options = TextOptionsHelper.applyTextSize(context, "sp16", options, 1);
        return (TextOptions) TextOptionsHelper.applyTextColor(context, "obs_ad_title", options, false, false);
    }

    @Override
    public int getLayout() {
        return ResourceHelper.getLayoutId(context, "obs_native_ad");
    }

    @Override
    public TemplateStyle getStyle() {
        return TemplateStyle.SPLASH;
    }

}
