/*
 * The player type is hard-wired: getPlayerType ignores its context and always returns STREAM.
 */
package com.dorvezo.cnco;

import android.content.Context;

/**
 * The app's fixed player settings.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
