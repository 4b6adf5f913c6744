/*
 * Runnable that replaces the owner's dialog 3 with dialog 2 for an item whose tags were not read,
 * showing only the item's own title and description.
 */
package com.dorvezo.cnco;

final class Audio599579_TrackInfoFallbackRunnable
    implements Runnable
{

    final Audio599579 owner;
    final AudioItem item;

    Audio599579_TrackInfoFallbackRunnable(Audio599579 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Shows dialog 2 with only the item's title and description; artist, album and year stay
        // blank.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are set, unlike in the dialog
        // listener; in both, all setup is finished before showDialog.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
