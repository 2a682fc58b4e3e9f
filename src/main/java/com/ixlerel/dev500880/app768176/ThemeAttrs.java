/*
 * Looks up values from Android themes and styles. Attributes of a context's theme are resolved
 * directly, while a style's colours are read through the context stored by themeOf. themeOf must
 * therefore run before textColorOf and accentColorOf, which return their defaults until it has.
 */
package com.ixlerel.dev500880.app768176;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads the app theme's attributes and the colours of the styles they name.
 */
final class ThemeAttrs {

    /** The context whose resources the style lookups use; set by themeOf. */
    private static Context appContext;

    private ThemeAttrs() {
    }

    /** The resource id a theme attribute points at (a style), or 0 when it is not set. */
    static int resolveStyle(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, an attribute that points at another attribute is followed to the
        // end, and resourceId is the style it lands on.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The style named by themeId, kept with the context that resolves it. */
    static int themeOf(Context context, int themeId) {
        // Stored as the application context, so the static field never holds an activity.
        appContext = context.getApplicationContext();
        return themeId;
    }

    /** The primary text colour of a style, or opaque white when it has none. */
    static int textColorOf(int styleId) {
        return styleColor(styleId, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The accent colour of a style, or the given colour when it has none. */
    static int accentColorOf(int styleId, int defaultColor) {
        return styleColor(styleId, R.attr.colorAccent, defaultColor);
    }

    /** A colour attribute of the context's theme, or 0 when it is not set. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // For a colour, data is the ARGB value, so an unset attribute and fully transparent
            // black both read as 0.
            return value.data;
        }
        return 0;
    }

    /** Whether the theme asks lists to fit their column count to the screen's width. */
    static boolean useAdaptiveColumns(Context context) {
        TypedValue value = new TypedValue();
        // A boolean attribute resolves with data 0 for false, and an unset attribute also gives
        // false.
        return context.getTheme().resolveAttribute(R.attr.adaptive_columns, value, true)
                && value.data != 0;
    }

    /** The theme's reference column width in pixels. */
    static int getReferenceWidth(Context context) {
        TypedArray array = context.getTheme().obtainStyledAttributes(new int[] { R.attr.reference_width });
        try {
            // Gives 0 when the attribute is unset; the finally returns the array to its pool even
            // if the lookup throws.
            return array.getDimensionPixelSize(0, 0);
        } finally {
            array.recycle();
        }
    }

    private static int styleColor(int styleId, int attr, int defaultColor) {
        // The default is used until themeOf has run, and also for style id 0, which is what
        // resolveStyle gives for an unset attribute.
        if (appContext == null || styleId == 0) {
            return defaultColor;
        }
        TypedArray array = appContext.obtainStyledAttributes(styleId, new int[] { attr });
        try {
            return array.getColor(0, defaultColor);
        } finally {
            array.recycle();
        }
    }
}
