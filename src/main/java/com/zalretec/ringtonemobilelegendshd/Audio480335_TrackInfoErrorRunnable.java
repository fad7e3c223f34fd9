/*
 * Ends a failed track info lookup on Audio480335: dialog 3 is removed and a long toast shows the
 * unable_to_get_track_info text.
 */
package com.zalretec.ringtonemobilelegendshd;

import android.widget.Toast;

final class Audio480335_TrackInfoErrorRunnable implements Runnable {
	Audio480335_TrackInfoErrorRunnable(Audio480335 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Dialog 3 is closed before the message shows.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio480335 audio;
}
