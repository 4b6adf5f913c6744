package com.dorvezo.cnco;

import android.widget.Toast;

final class Audio599584$19 implements Runnable {
	final Audio599584 this$0;

	Audio599584$19(Audio599584 audio599584) {
		this.this$0 = audio599584;
	}

	@Override
	public final void run() {
		// dialog 3: progress
		this.this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
