/*
 * Shows Audio480334's track-info dialog 2 for an item that has no fetched metadata. It removes
 * dialog 3 and runs the outer reset helpers. It then takes the title and description from the
 * item, empties artist, album, year and shoutcast, and marks the info as showing before calling
 * showDialog.
 */
package com.zalretec.ringtonemobilelegendshd;

final class Audio480334_ShowTrackInfoRunnable implements Runnable {
	final Audio480334 outer;
	final AudioItem item;

	Audio480334_ShowTrackInfoRunnable(Audio480334 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audio480334.resetTrackInfo(this.outer);
		Audio480334.prepareTrackInfoDialog(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio480334.resetTrackInfoScroll(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
