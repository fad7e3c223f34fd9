package com.zalretec.ringtonemobilelegendshd;

final class Audio480335$18 implements Runnable {
	Audio480335$18(Audio480335 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same result as the info callback with null info, except access$5500 runs before the
		// fields are set.
		audio.removeDialog(3);

		Audio480335.access$5300(audio);
		Audio480335.access$5500(audio);
		audio.trackTitle = item.title;
		audio.artistName = "";
		audio.albumName = "";
		audio.trackInfoYear = "";
		audio.extraInfo = "";
		audio.trackType = item.description;

		Audio480335.access$5100(audio);
		audio.hasTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio480335 audio;
	final AudioItem item;
}
