package com.dorvezo.cnco;

/**
 * Forwards the metadata result to the activity and keeps status messages for two states.
 */
final class Audio599874$16 implements MetadataFetchTask.LoadListener {
    final Audio599874 audio;
    final AudioItem item;
    
    Audio599874$16(Audio599874 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(AudioItemInfo result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onStatus(String message, int state) {
        // Messages for any other state are dropped, and errorMessage keeps its previous value.
        if (state == -3 || state == -1) {
            audio.errorMessage = message;
        }
    }
}
