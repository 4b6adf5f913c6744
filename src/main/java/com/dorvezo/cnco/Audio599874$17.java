package com.dorvezo.cnco;

/**
 * Fills the info fields from the track lookup, then shows dialog 2 in place of dialog 3.
 */
final class Audio599874$17 implements TrackInfoCallback {
    final Audio599874 audio;
    final AudioItem item;
    
    Audio599874$17(Audio599874 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed rather than dismissed, so it is built anew the next time it is
        // shown.
        audio.removeDialog(3);
        
        audio.clearTrackInfo();
        audio.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and genre set to empty strings
        // instead of null.
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoGenre = trackInfo.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.infoDialogShown = true;
        audio.prepareTrackInfoDialog();
        // The fields are all set before showDialog, so they are in place when the dialog is built.
        audio.showDialog(2);
    }
}
