/*
 * Sets Audio480336's track info fields from an AudioItem without any fetched metadata and opens
 * dialog 2. It runs the same steps as Audio480335_ShowTrackInfoRunnable, through Audio480336's
 * instance methods.
 */
package com.zalretec.ringtonemobilelegendshd;

/**
 * Show the track info dialog box with only a title and a description.
 * No artist, album or year.
 */
final class Audio480336_ShowTrackInfoRunnable implements Runnable {
	final Audio480336 outer;
	final AudioItem item;

	Audio480336_ShowTrackInfoRunnable(Audio480336 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        // prepareTrackInfoDialog runs before the new values are written, whereas
        // Audio480336_TrackInfoDialogCallback calls it after them.
        this.outer.prepareTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
    	// Empty strings, not null, the same values used when the callback gets no track info.
    	this.outer.trackInfoArtist = "";
    	this.outer.trackInfoAlbum = "";
    	this.outer.trackInfoYear = "";
        // trackInfoShoutcast is always cleared here.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.resetTrackInfoScroll();
        // showingTrackInfo turns true only once all fields hold this item's values.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
	}
}
