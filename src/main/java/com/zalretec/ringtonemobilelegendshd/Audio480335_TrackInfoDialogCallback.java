/*
 * Copies the result of a track info lookup for one AudioItem into the Audio480335 fields and opens
 * dialog 2. Title and description always come from the item, and only artist, album and year come
 * from the TrackInfo.
 */
package com.zalretec.ringtonemobilelegendshd;

final class Audio480335_TrackInfoDialogCallback implements DialogCallback {
	Audio480335_TrackInfoDialogCallback(Audio480335 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before the fields change and dialog 2 is shown last.
		audio.removeDialog(3);
		Audio480335.resetTrackInfo(audio);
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

		// extraInfo is always cleared, because nothing from TrackInfo is written to it.
		audio.extraInfo = "";
		audio.trackInfoDescription = item.description;

		Audio480335.resetTrackInfoScroll(audio);
		audio.hasTrackInfo = true;
		// This runs after all fields and hasTrackInfo are set, which is the reverse of the order
		// in Audio480335_ShowTrackInfoRunnable.
		Audio480335.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}

	final Audio480335 audio;
	final AudioItem item;
}
