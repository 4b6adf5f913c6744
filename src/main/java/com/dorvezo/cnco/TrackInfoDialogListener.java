/*
 * Builds and shows the owner's track info dialog when track info arrives. Title and description
 * always come from the AudioItem, and artist, album and year come from the result. The shoutcast
 * field is always blank, and dialog 3 is removed before dialog 2 is shown.
 */
package com.dorvezo.cnco;

/**
 * Shows Track Info once it is loaded.
 */
final class TrackInfoDialogListener implements TrackInfoCallback {
	private final Audio599576 owner;
	private final AudioItem item;

	/**
	 * @param item
	 *            the AudioItem.
	 */
	TrackInfoDialogListener(final Audio599576 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo result) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings.
		if (null != result) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
