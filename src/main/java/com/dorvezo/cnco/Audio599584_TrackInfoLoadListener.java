/*
 * Passes a status-page lookup's result for one item to the Audio599584 owner's showTrackInfo, and
 * on a failure status stores the URL in the owner's lastBadHtml.
 */
package com.dorvezo.cnco;

final class Audio599584_TrackInfoLoadListener implements MetadataFetchTask.LoadListener {
	final Audio599584 owner;
	final AudioItem item;

	Audio599584_TrackInfoLoadListener(Audio599584 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(AudioItemInfo info) {
		this.owner.showTrackInfo(this.item, info);
	}

	@Override
	public final void onStatus(String url, int code) {
		// Only the two failure codes keep the URL as lastBadHtml. Other codes are ignored.
		switch (code) {
		default:
			break;
		case HtmlMetadataTask.NOT_A_STATUS_PAGE:
		case HtmlMetadataTask.UNREADABLE:
			this.owner.lastBadHtml = url;
			break;
		}
	}
}
