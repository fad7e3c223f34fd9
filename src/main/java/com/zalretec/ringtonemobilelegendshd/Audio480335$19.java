package com.zalretec.ringtonemobilelegendshd;

import android.widget.Toast;

final class Audio480335$19 implements Runnable {
	Audio480335$19(Audio480335 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is closed before the message shows.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio480335 audio;
}
