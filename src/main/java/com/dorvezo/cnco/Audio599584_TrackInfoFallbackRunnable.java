/*
 * Runnable that replaces the owner's getting-info dialog with the track info dialog when no tags
 * were read. It shows only the item's title and description, with artist, album, year and
 * shoutcast left blank.
 */
package com.dorvezo.cnco;

final class Audio599584_TrackInfoFallbackRunnable implements Runnable {
	final Audio599584 owner;
	final AudioItem item;

	Audio599584_TrackInfoFallbackRunnable(Audio599584 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(Audio599584.DIALOG_GETTING_TRACK_INFO);
		this.owner.clearTrackInfo();
		// The scroll reset comes before the fields are filled; showDialog is still the last step.
		this.owner.prepareTrackInfoDialog();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(Audio599584.DIALOG_TRACK_INFO);
	}
}
