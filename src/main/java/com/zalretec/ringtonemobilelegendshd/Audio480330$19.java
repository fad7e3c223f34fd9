package com.zalretec.ringtonemobilelegendshd;

import android.widget.Toast;

final class Audio480330$19 implements Runnable {
	final Audio480330 audio;

	Audio480330$19(Audio480330 audio_480330) {
		audio = audio_480330;
	}

	@Override
	public final void run()
    {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
