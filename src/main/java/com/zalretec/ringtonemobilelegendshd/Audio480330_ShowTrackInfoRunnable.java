/*
 * Fills the activity's track-info fields from the item alone (title and description, with artist,
 * album, year and shoutcast set empty), then marks info as showing and opens dialog 2.
 */
package com.zalretec.ringtonemobilelegendshd;

final class Audio480330_ShowTrackInfoRunnable implements Runnable {
	final Audio480330 audio;
	final AudioItem item;

	Audio480330_ShowTrackInfoRunnable(Audio480330 activity, AudioItem item) {
		audio = activity;
		this.item = item;
	}

	@Override
	public final void run()
    {
        // Same display path as a null result in the dialog callback, with the loading dialog
        // hidden first.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.hideLoadingDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        // The flag is set before showDialog(2) so the dialog sees it as showing.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
