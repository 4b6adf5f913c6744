/*
 * Shows the owner's track info dialog using only the AudioItem's title and description, with
 * artist, album, year and the shoutcast field left blank.
 */
package com.dorvezo.cnco;

/**
 * Shows Track Info with only the item's title and description.
 */
final class TrackInfoFallbackRunnable implements Runnable {
	private final Audio599576 owner;
	private final AudioItem item;

	/**
	 * @param item
	 *            the AudioItem.
	 */
	TrackInfoFallbackRunnable(final Audio599576 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// Here the dialog is prepared before the fields are set, whereas the listener path
		// prepares it after updating the views.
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
