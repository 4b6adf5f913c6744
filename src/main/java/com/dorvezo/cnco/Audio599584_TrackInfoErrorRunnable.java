/*
 * Runnable that removes the owner's getting-info dialog and shows a long toast saying track info
 * is unavailable.
 */
package com.dorvezo.cnco;

import android.widget.Toast;

final class Audio599584_TrackInfoErrorRunnable implements Runnable {
	final Audio599584 owner;

	Audio599584_TrackInfoErrorRunnable(Audio599584 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(Audio599584.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
