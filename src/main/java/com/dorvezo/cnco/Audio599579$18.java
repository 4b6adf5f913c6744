package com.dorvezo.cnco;

final class Audio599579$18
    implements Runnable
{

    final Audio599579 this$0;
    final AudioItem val$item;

    Audio599579$18(Audio599579 audio599579, AudioItem audioitem)
    {
        this$0 = audio599579;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows dialog 2 with only the item's title and description; artist, album and year stay
        // blank.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
