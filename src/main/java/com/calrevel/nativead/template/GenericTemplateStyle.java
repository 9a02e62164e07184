/*
 * Base class for native ad template styles. Each subclass supplies default view and text options
 * plus a layout id, and the constructor caches these in protected fields that the getters return.
 * Two static factories create a style: one builds it reflectively from a TemplateStyle entry, and
 * the other picks the entry from a styled attribute array and then overwrites the cached defaults
 * with any attributes present. Both factories return null on failure instead of throwing.
 */
package com.calrevel.nativead.template;

import android.content.Context;
import android.content.res.TypedArray;

import app.viewoptionbuilder.FontStyle;
import app.viewoptionbuilder.TextOptions;
import app.viewoptionbuilder.ViewOptions;

import com.calrevel.CalreVelLogger;

import java.lang.reflect.Constructor;

public abstract class GenericTemplateStyle {

    protected Context context;
    protected TemplateStyle style;

    protected ViewOptions adViewOptions;
    protected TextOptions bodyOptions;
    protected TextOptions ctaOptions;
    protected ViewOptions iconOptions;
    protected ViewOptions mediaViewOptions;
    protected TextOptions titleOptions;

    protected int layout;

    /**
     * context is assigned before the default methods run because they read it. These calls happen
     * inside this constructor, so a subclass's own fields are not yet initialised and style is
     * still null while they run.
     */
    public GenericTemplateStyle(Context context) {
        this.context = context;
        this.adViewOptions = defaultAdViewOptions();
        this.bodyOptions = defaultBodyOptions();
        this.ctaOptions = defaultCtaOptions();
        this.iconOptions = defaultIconOptions();
        this.layout = getLayout();
        this.mediaViewOptions = defaultMediaViewOptions();
        this.titleOptions = defaultTitleOptions();

    }

    public abstract ViewOptions defaultAdViewOptions();

    public abstract TextOptions defaultBodyOptions();

    public abstract TextOptions defaultCtaOptions();

    public abstract ViewOptions defaultIconOptions();

    public abstract ViewOptions defaultMediaViewOptions();

    public abstract TextOptions defaultTitleOptions();

    /**
     * The getters return the cached objects themselves, so changes made through them, as init
     * makes, alter this style.
     */
    public ViewOptions getAdViewOptions() {
        return adViewOptions;
    }

    public TextOptions getBodyOptions() {
        return bodyOptions;
    }

    public TextOptions getCtaOptions() {
        return ctaOptions;
    }

    public ViewOptions getIconOptions() {
        return iconOptions;
    }

    public abstract int getLayout();

    public ViewOptions getMediaViewOptions() {
        return mediaViewOptions;
    }

    public abstract TemplateStyle getStyle();

    public TextOptions getTitleOptions() {
        return titleOptions;
    }

    public static GenericTemplateStyle init(Context context, TypedArray typedArray) {
        GenericTemplateStyle adStyle = null;

        try {
            // Attributes are read by their index in the styled attribute array
            int styleIndex = typedArray.getInt(11, -1);
            // A missing style attribute yields null; a value outside the enum's range throws, is
            // caught below, and also yields null.
            if (styleIndex == -1) return null;

            // The attribute value is an enum ordinal, for example 0 selects the first
            // TemplateStyle constant. If reflective creation fails, adStyle is null and the next
            // call throws into the catch.
            adStyle = init(context, TemplateStyle.values()[styleIndex]);

            TextOptions titleOptions = adStyle.getTitleOptions();
            TextOptions bodyOptions = adStyle.getBodyOptions();
            TextOptions ctaOptions = adStyle.getCtaOptions();
            ViewOptions adViewOptions = adStyle.getAdViewOptions();
            adStyle.getIconOptions();
            adStyle.getMediaViewOptions();

            // Each attribute falls back to the style's current value, so an absent attribute
            // leaves the template default unchanged; with no attribute at index 3, for example,
            // the body keeps its own text size.
            adViewOptions.setBackgroundColor(typedArray.getColor(0, adViewOptions.getBackgroundColor()));

            titleOptions.setTextSize(typedArray.getDimension(14, titleOptions.getTextSize()));
            titleOptions.setTextColor(typedArray.getColor(13, titleOptions.getTextColor()));
            titleOptions.setBold(typedArray.getBoolean(12, titleOptions.isBold()));

            // The font style int is wrapped in a FontStyle, and only its typeface is stored.
            FontStyle fontStyle = new FontStyle(typedArray.getInt(15, titleOptions.getFontStyle()));
            titleOptions.setFontStyle(fontStyle.typeface);

            bodyOptions.setTextSize(typedArray.getDimension(3, bodyOptions.getTextSize()));
            bodyOptions.setTextColor(typedArray.getColor(2, bodyOptions.getTextColor()));
            bodyOptions.setBold(typedArray.getBoolean(1, bodyOptions.isBold()));

            fontStyle = new FontStyle(typedArray.getInt(4, bodyOptions.getFontStyle()));
            bodyOptions.setFontStyle(fontStyle.typeface);

            ctaOptions.setTextSize(typedArray.getDimension(8, ctaOptions.getTextSize()));
            ctaOptions.setTextColor(typedArray.getColor(10, ctaOptions.getTextColor()));
            ctaOptions.setBold(typedArray.getBoolean(5, ctaOptions.isBold()));

            fontStyle = new FontStyle(typedArray.getInt(9, ctaOptions.getFontStyle()));
            ctaOptions.setFontStyle(fontStyle.typeface);

            // Corner radius is read as a plain integer, not as a dimension.
            ctaOptions.setCornerRadius(typedArray.getInteger(7, ctaOptions.getCornerRadius()));
            ctaOptions.setBackgroundColor(typedArray.getColor(6, ctaOptions.getBackgroundColor()));

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return adStyle;
    }

    public static GenericTemplateStyle init(Context context, TemplateStyle style) {
        GenericTemplateStyle templateStyle;

        try {

            // Each style class must declare a constructor taking exactly one Context, looked up on
            // the class the enum entry reports.
            Constructor<?> constructor = style
                    .getClazz()
                    .getDeclaredConstructor(Context.class);
            templateStyle = (GenericTemplateStyle) constructor.newInstance(context);
            // style is set only after construction has finished.
            templateStyle.style = style;

            return templateStyle;

        } catch (Exception e) {

            CalreVelLogger logger = CalreVelLogger.getInstance(context);
            logger.log(e);
        }

        return null;
    }
}
