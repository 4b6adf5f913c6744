package com.dorvezo.cnco;

import android.widget.Toast;

/**
 * Shows track info error.
 */
final class TrackInfoErrorRunnable implements Runnable {
	private final Audio599576 owner;

	/**
	 * @param owner
	 *            the activity showing the error.
	 */
	TrackInfoErrorRunnable(final Audio599576 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed so it is not left showing along with the error toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
