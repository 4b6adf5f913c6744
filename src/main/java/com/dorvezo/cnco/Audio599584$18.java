package com.dorvezo.cnco;

final class Audio599584$18 implements Runnable {
	final Audio599584 this$0;
	final AudioItem val$item;

	Audio599584$18(Audio599584 audio599584, AudioItem audioItem) {
		this.this$0 = audio599584;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		// dialog 3: progress, dialog 2: track info
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
