/*
 * Callers look up a theme resource with getThemeResId, wrap a context in it with getThemedContext,
 * and read text and tint colours from the wrapped context.
 */
package com.mivorio.app400450.sixty.radio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours for a page's controls from the toolbar theme the page's theme names.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource the context's theme gives attribute attr, or 0 when the theme has none. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();

        // Passing true makes resolveAttribute follow references, so resourceId names the final
        // resource rather than another attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context drawn in theme themeResId. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour, which text and icons on the toolbar take. */
    public static int getTextColor(Context themedContext) {
        return getColor(themedContext, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The theme's tint for controls, or color when the theme has none. */
    public static int getTintColor(Context themedContext, int color) {
        return getColor(themedContext, R.attr.colorControlNormal, color);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        // One attribute is requested, so it sits at index 0; the TypedArray is recycled after the
        // colour is read, as the framework requires.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, defaultColor);

        values.recycle();
        return color;
    }
}
