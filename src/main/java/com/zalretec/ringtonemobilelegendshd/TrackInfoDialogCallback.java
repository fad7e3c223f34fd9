/*
 * Receives fetched TrackInfo for an AudioItem and shows it in the activity's track-info dialog.
 * The title and description always come from the item; artist, album and year come from trackInfo,
 * or are blank when it is null. Dialog 3 is removed before dialog 2 is shown.
 */
package com.zalretec.ringtonemobilelegendshd;

final class TrackInfoDialogCallback implements DialogCallback
{
	final Audio480337 activity;
	final AudioItem item;
	
	TrackInfoDialogCallback(final Audio480337 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.activity.removeDialog(3);
        Audio480337.resetTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio480337.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        // The dialog is prepared only after every field is set, so it is built from the new
        // values.
        Audio480337.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
	}
}
