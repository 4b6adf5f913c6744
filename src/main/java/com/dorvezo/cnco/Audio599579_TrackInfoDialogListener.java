/*
 * Callback that fills one Audio599579 screen's track info fields from a tag lookup for a given
 * item, then shows dialog 2. Title and description come from the item and artist, album and year
 * from the result. The owner's views are refreshed before the dialog opens.
 */
package com.dorvezo.cnco;

final class Audio599579_TrackInfoDialogListener
    implements TrackInfoCallback
{

    final Audio599579 owner;
    final AudioItem item;

    Audio599579_TrackInfoDialogListener(Audio599579 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed and old track fields are cleared first, so values from a previous
        // item never show.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // Without track info, artist, album and year are shown empty; title and description always
        // come from the item.
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // A tag lookup gives no value for this field, so it is always blanked.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // The shown flag and the scroll reset are both set before showDialog(2), which is the last
        // step.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
