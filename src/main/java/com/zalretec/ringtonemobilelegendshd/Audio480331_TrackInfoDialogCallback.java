/*
 * Fills the activity's track-info fields from a TrackInfo result for one item. Artist, album and
 * year come from the result, or are set empty when it is null. Title and description come from the
 * item, and shoutcast is always empty. It then calls prepareTrackInfoDialog and opens dialog 2,
 * and unlike the Audio480330 callback it hides no loading dialog.
 */
package com.zalretec.ringtonemobilelegendshd;

final class Audio480331_TrackInfoDialogCallback implements DialogCallback {
	final Audio480331 activity;
	final AudioItem item;

	Audio480331_TrackInfoDialogCallback(final Audio480331 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo track_info) {
		// Dialog 3 is dropped before dialog 2 is shown.
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		// Without track info the fields are blanked, so values from an earlier track do not show.
		if (track_info != null) {
			activity.trackInfoArtist = track_info.artist;
			activity.trackInfoAlbum = track_info.album;
			activity.trackInfoYear = track_info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast is cleared whether or not a result arrived.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		// Every field is set before showDialog(2), which displays them.
		activity.prepareTrackInfoDialog();

		activity.showDialog(2);
	}
}
