/*
 * Runs when a track-info lookup fails: it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string. The activity's track-info fields keep whatever values they had.
 */
package com.zalretec.ringtonemobilelegendshd;

import android.widget.Toast;

final class Audio480331_TrackInfoErrorRunnable implements Runnable {
	final Audio480331 activity;

	Audio480331_TrackInfoErrorRunnable(final Audio480331 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// On failure, only dialog 3 is dismissed before the toast is shown.
		activity.removeDialog(3);

		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
