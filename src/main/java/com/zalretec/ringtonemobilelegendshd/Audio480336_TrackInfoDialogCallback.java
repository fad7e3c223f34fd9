/*
 * Writes the result of a track info lookup for one AudioItem into Audio480336's track info fields
 * and opens dialog 2. The item supplies the title and description. When a TrackInfo is present, it
 * supplies artist, album and year.
 */
package com.zalretec.ringtonemobilelegendshd;

final class Audio480336_TrackInfoDialogCallback
implements DialogCallback {
    final Audio480336 outer;
    final AudioItem item;

    Audio480336_TrackInfoDialogCallback(Audio480336 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // removeDialog also discards dialog 3's saved state.
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        // A null trackInfo still opens dialog 2, with empty strings in place of artist, album and
        // year. This keeps an earlier track's values from showing.
        if (trackInfo != null) {
        	this.outer.trackInfoArtist = trackInfo.artist;
        	this.outer.trackInfoAlbum = trackInfo.album;
        	this.outer.trackInfoYear = trackInfo.year;
        } else {
        	this.outer.trackInfoArtist = "";
        	this.outer.trackInfoAlbum = "";
        	this.outer.trackInfoYear = "";
        }
        // trackInfoShoutcast is cleared on every call, because nothing from TrackInfo is written
        // to it.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.resetTrackInfoScroll();
        this.outer.showingTrackInfo = true;
        // This runs after all fields and showingTrackInfo are set, which is the reverse of the
        // order in Audio480336_ShowTrackInfoRunnable.
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
