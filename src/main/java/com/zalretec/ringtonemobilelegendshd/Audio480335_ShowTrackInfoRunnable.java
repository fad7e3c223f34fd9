/*
 * Fills the track info fields of an Audio480335 from an AudioItem alone, with no fetched metadata,
 * and then opens dialog 2.
 */
package com.zalretec.ringtonemobilelegendshd;

final class Audio480335_ShowTrackInfoRunnable implements Runnable {
	Audio480335_ShowTrackInfoRunnable(Audio480335 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same result as the info callback with null info, except prepareTrackInfoDialog runs before the
		// fields are set.
		audio.removeDialog(3);

		Audio480335.resetTrackInfo(audio);
		Audio480335.prepareTrackInfoDialog(audio);
		audio.trackTitle = item.title;
		// Artist, album, year and extra info become empty strings, not null.
		audio.artistName = "";
		audio.albumName = "";
		audio.trackInfoYear = "";
		audio.extraInfo = "";
		audio.trackInfoDescription = item.description;

		Audio480335.resetTrackInfoScroll(audio);
		// hasTrackInfo becomes true only after every field holds this item's values.
		audio.hasTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio480335 audio;
	final AudioItem item;
}
