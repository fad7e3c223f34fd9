/*
 * Fills Audio480334's track-info fields from a finished lookup and then opens dialog 2. Title and
 * description always come from the item captured at construction. Artist, album and year come from
 * the TrackInfo when one arrived, and the outer reset helpers run around the field writes.
 */
package com.zalretec.ringtonemobilelegendshd;

final class Audio480334_TrackInfoDialogCallback implements DialogCallback {
	final Audio480334 outer;
	final AudioItem item;

	Audio480334_TrackInfoDialogCallback(Audio480334 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Closes dialog 3 before showing dialog 2. A null trackInfo leaves artist, album and year as
	 * empty strings, never null.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		Audio480334.resetTrackInfo(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}

		// The shoutcast text is always cleared on this path, because a TrackInfo result carries no
		// stream details to put there.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio480334.resetTrackInfoScroll(this.outer);
		// Set before showDialog(2), so it is already true when dialog 2 is shown.
		this.outer.showingTrackInfo = true;
		Audio480334.prepareTrackInfoDialog(this.outer);
		this.outer.showDialog(2);
	}
}
