/*
 * Copies a TrackInfo result for one item into the activity's track-info fields. Title and
 * description come from the item, and artist, album and year come from the result or are set
 * empty. It then hides the loading dialog and opens dialog 2. resetTrackInfo runs before any field
 * is written and resetTrackInfoScroll runs just before showing, so each dialog starts from fresh
 * state.
 */
package com.zalretec.ringtonemobilelegendshd;

final class Audio480330_TrackInfoDialogCallback implements DialogCallback {
	final Audio480330 audio;
	final AudioItem item;

	Audio480330_TrackInfoDialogCallback(Audio480330 activity, AudioItem item) {
		audio = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the new values.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // Fields are blanked when there is no result, so values from an earlier track never show.
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast is cleared on both branches, whatever the result holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.hideLoadingDialog();
        audio.showDialog(2);
    }
}
