package com.dorvezo.cnco;

/**
 * Passes loaded Track Info on to the activity.
 */
final class TrackInfoLoadListener implements MetadataFetchTask.LoadListener {
	private final Audio599576 owner;
	private final AudioItem item;

	/**
	 * @param item
	 *            the AudioItem.
	 */
	TrackInfoLoadListener(final Audio599576 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(final AudioItemInfo loadResult) {
		owner.showTrackInfo(item, loadResult);
	}

	@Override
	public final void onStatus(final String fileId, final int status) {
		// Only statuses -3 and -1 record the id as the last failed URL. Other statuses leave it
		// unchanged.
		if (status == -3 || status == -1) {
			owner.lastFailedUrl = fileId;
		}
	}
}
