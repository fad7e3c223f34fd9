/*
 * Shows track info for an item without metadata. It drops dialog 3, resets and prepares the
 * track-info state, and takes title and description from the item with the other fields empty. It
 * then opens dialog 2.
 */
package com.zalretec.ringtonemobilelegendshd;

final class Audio480331_ShowTrackInfoRunnable implements Runnable {
	final Audio480331 activity;
	final AudioItem item;

	Audio480331_ShowTrackInfoRunnable(final Audio480331 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// This is the same display path as with metadata, but with artist, album and year left
		// empty.
		activity.removeDialog(3);
		activity.resetTrackInfo();
		// Here prepareTrackInfoDialog runs before the fields are assigned, while the dialog
		// callback calls it after them. No loading dialog is hidden on this path.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;

		// The fields above must be set before this call.
		activity.showDialog(2);
	}
}
