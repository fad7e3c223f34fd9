/*
 * Posted to remove Audio480334's dialog 3 and show a long toast saying the track info could not be
 * fetched.
 */
package com.zalretec.ringtonemobilelegendshd;

import android.widget.Toast;

final class Audio480334_TrackInfoErrorRunnable implements Runnable {
	final Audio480334 outer;
	Audio480334_TrackInfoErrorRunnable(Audio480334 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
