/*
 * Metadata callback for one Audio480329 item. It copies the item's title and description and the
 * tag values, or blanks when there is no TrackInfo, into the screen's fields, then swaps progress
 * dialog 3 for info dialog 2.
 */
package com.zalretec.ringtonemobilelegendshd;

final class Audio480329_TrackInfoDialogCallback
  implements DialogCallback {
  final Audio480329 activity;
  final AudioItem item;

  Audio480329_TrackInfoDialogCallback(Audio480329 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo loadedResult) {
    activity.removeDialog(3);
    Audio480329.resetTrackInfo(activity);
    activity.trackInfoTitle = item.title;
    // A null result blanks artist, album and year, so values left from an earlier track are not
    // shown.
    if (loadedResult != null) {
      activity.trackInfoArtist = loadedResult.artist;
      activity.trackInfoAlbum = loadedResult.album;
      activity.trackInfoYear = loadedResult.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio480329.resetTrackInfoScroll(activity);
    // Set before the dialog is prepared and shown.
    activity.showingTrackInfo = true;
    Audio480329.prepareTrackInfoDialog(activity);
    activity.showDialog(2);
  }
}
