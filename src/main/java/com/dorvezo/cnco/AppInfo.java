/*
 * Gives the app's name from its app_name string and a colour style that is always 0; the style
 * argument does not change the name.
 */
package com.dorvezo.cnco;

import android.content.Context;

/**
 * Facts about the app that the screens show.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The app's colour style; it has one. */
    public static int getColorStyle(Context context) {
        return 0;
    }

    public static String getAppName(Context context, int colorStyle) {
        return context.getString(R.string.app_name);
    }
}
