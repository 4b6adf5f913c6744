package com.dorvezo.cnco;

/**
 * Shows the info dialog with only the item's title and description. The other fields are set to
 * empty strings.
 */
final class Audio599874$18 implements Runnable {
    final Audio599874 audio;
    final AudioItem item;
    Audio599874$18(Audio599874 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        
        audio.clearTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.infoDialogShown = true;
        // Called last, after every field is set.
        audio.showDialog(2);
    }
}
