/*
 * Runs when a track-info lookup fails: it removes dialog 3 and shows a long toast, leaving the
 * track-info fields unchanged.
 */
package com.zalretec.ringtonemobilelegendshd;

import android.widget.Toast;

final class Audio480330_TrackInfoErrorRunnable implements Runnable {
	final Audio480330 audio;

	Audio480330_TrackInfoErrorRunnable(Audio480330 activity) {
		audio = activity;
	}

	@Override
	public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
