/*
 * Callback that fills an Audio599584 screen's track info fields from a tag lookup for one item,
 * then swaps the getting-info dialog for the track info dialog. The item gives title and
 * description; the result gives artist, album and year, which are blank when the result is null.
 */
package com.dorvezo.cnco;

final class Audio599584_TrackInfoDialogListener implements TrackInfoCallback {
	final Audio599584 owner;
	final AudioItem item;

	Audio599584_TrackInfoDialogListener(Audio599584 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(Audio599584.DIALOG_GETTING_TRACK_INFO);
		this.owner.clearTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared, because this path never has that value.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		// Every field is set and the views refreshed before showDialog, which is the last call.
		owner.prepareTrackInfoDialog();
		owner.showDialog(Audio599584.DIALOG_TRACK_INFO);
	}
}
