package com.dorvezo.cnco;

final class Audio599584$16 implements MetadataFetchTask.LoadListener {
	final Audio599584 this$0;
	final AudioItem val$item;

	Audio599584$16(Audio599584 audio599584, AudioItem audioItem) {
		this.this$0 = audio599584;
		this.val$item = audioItem;
	}

	@Override
	public final void onLoaded(AudioItemInfo audioItemInfo) {
		this.this$0.showTrackInfo(this.val$item, audioItemInfo);
	}

	@Override
	public final void onStatus(String text, int errorCode) {
		// Only codes -3 and -1 keep the text as lastBadHtml. Other codes are ignored.
		switch (errorCode) {
		default:
			break;
		case -3:
		case -1:
			this.this$0.lastBadHtml = text;
			break;
		}
	}
}
