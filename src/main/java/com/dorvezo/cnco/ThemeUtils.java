/*
 * Static helpers that turn theme attributes into resource ids or colour ints; getThemeColors
 * yields a two-slot array that the extract methods read.
 */
package com.dorvezo.cnco;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from the app's themes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme refers to, or 0. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references; resourceId stays 0 when the final value
        // is not a resource, such as an inline colour.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The primary and secondary text colours of a theme; 0 where it has none. */
    public static int[] getThemeColors(Context context, int themeRes) {
        TypedArray a = context.obtainStyledAttributes(themeRes,
                new int[]{android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
        try {
            // Index 0 is textColorPrimary and index 1 is textColorSecondary, matching the
            // attribute array's order; recycle in finally releases the array even if getColor
            // throws.
            return new int[]{a.getColor(0, 0), a.getColor(1, 0)};
        } finally {
            a.recycle();
        }
    }

    public static int extractAccentColor(int[] colors) {
        // Slot 0, the primary text colour, serves as the accent; it is 0 when the theme lacks that
        // colour.
        return colors[0];
    }

    public static int extractIconColor(int[] colors, int fallback) {
        // Uses the secondary colour unless it is 0, which getThemeColors returns for a missing
        // attribute; in that case fallback is returned.
        return colors[1] != 0 ? colors[1] : fallback;
    }

    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The result of resolveAttribute is ignored, so an unresolved attribute yields the fresh
        // TypedValue's data, which is 0.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
