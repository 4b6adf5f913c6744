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
		Audio599584.access$3300(this.this$0, this.val$item, audioItemInfo);
	}

	@Override
	public final void onError(String text, int errorCode) {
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
