/*
 * Both methods are empty; no ad loads.
 */
package com.dorvezo.cnco;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it loads no ad and leaves the ad
 * container as it is.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void loadInto(Activity activity, LinearLayout container) {
    }

    public static void resume() {
    }
}
