package com.dorvezo.cnco;

import android.widget.Toast;

/**
 * Drops dialog 3 and shows a toast saying track info is unavailable.
 */
final class Audio599874$19 implements Runnable {
    final Audio599874 audio;
    Audio599874$19(Audio599874 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
