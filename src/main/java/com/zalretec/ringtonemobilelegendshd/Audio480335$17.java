package com.zalretec.ringtonemobilelegendshd;

final class Audio480335$17 implements DialogCallback {
	Audio480335$17(Audio480335 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before the fields change and dialog 2 is shown last.
		audio.removeDialog(3);
		Audio480335.access$5300(audio);
		audio.trackTitle = item.title;

		// Without info, artist, album and year become empty strings, never null.
		if (info != null) {
			audio.artistName = info.artist;
			audio.albumName = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.artistName = "";
			audio.albumName = "";
			audio.trackInfoYear = "";
		}

		audio.extraInfo = "";
		audio.trackType = item.description;

		Audio480335.access$5100(audio);
		audio.hasTrackInfo = true;
		Audio480335.access$5500(audio);
		audio.showDialog(2);
	}

	final Audio480335 audio;
	final AudioItem item;
}
