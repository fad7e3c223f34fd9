/*
 * Shows the track-info dialog for an AudioItem using only the item's own title and description,
 * with the artist, album, year and shoutcast fields blanked. Dialog 3 is removed first, then the
 * fields and scroll are reset and dialog 2 is shown.
 */
package com.zalretec.ringtonemobilelegendshd;

final class ShowTrackInfoRunnable implements Runnable {
	
	final Audio480337 activity;
	final AudioItem item;
	ShowTrackInfoRunnable(final Audio480337 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audio480337.resetTrackInfo(this.activity);
		// The dialog is prepared before the fields are filled, which is the opposite order from
		// TrackInfoDialogCallback.
		Audio480337.prepareTrackInfoDialog(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio480337.resetTrackInfoScroll(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
