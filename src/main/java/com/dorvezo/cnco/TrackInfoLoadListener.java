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
	public final void onStatus(final String url, final int status) {
		// Only the two failure statuses record the URL as the last failed one. Other statuses leave
		// it unchanged.
		if (status == HtmlMetadataTask.NOT_A_STATUS_PAGE || status == HtmlMetadataTask.UNREADABLE) {
			owner.lastFailedUrl = url;
		}
	}
}
