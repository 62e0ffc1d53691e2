/*
 * Resolves theme attributes to resource ids and colors: a caller reads a theme id with
 * getThemeResId, wraps a context in it with getThemedContext, and then reads colors from that
 * wrapped context, which all go through getColor.
 */
package com.zalrabex.music90s.radio;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the colors of a theme, such as the toolbar theme named by R.attr.toolbar_theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * Returns the resource id an attribute of the context's theme points at, or 0.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute references to the final resource; an attribute the theme
        // lacks gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getTextColor(Context themed) {
        // Falls back to 0xDFFFFFFF when the theme has no primary text color.
        return getColor(themed, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    public static int getAccentColor(Context themed, int fallbackColor) {
        return getColor(themed, android.support.v7.appcompat.R.attr.colorAccent, fallbackColor);
    }

    private static int getColor(Context themed, int attr, int fallbackColor) {
        TypedValue value = new TypedValue();
        // An attribute the theme does not define yields the caller's fallback.
        if (!themed.getTheme().resolveAttribute(attr, value, true)) {
            return fallbackColor;
        }
        // A reference to a resource, such as a color selector, is loaded as a state list and its
        // default color used.
        if (value.resourceId != 0) {
            return themed.getResources().getColorStateList(value.resourceId, themed.getTheme()).getDefaultColor();
        }
        // Otherwise the color is stored inline in the value's data.
        return value.data;
    }
}
