/*
 * Runnable that ends a track info request for an Audio480329 item that has no metadata: progress
 * dialog 3 is removed, the info fields hold only the title and description, and dialog 2 opens.
 */
package com.zalretec.ringtonemobilelegendshd;

final class Audio480329_ShowTrackInfoRunnable
  implements Runnable {
  final Audio480329 activity;
  final AudioItem item;

  Audio480329_ShowTrackInfoRunnable(Audio480329 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    Audio480329.resetTrackInfo(activity);
    // Here the dialog is prepared before the fields are filled; the metadata callback does it the
    // other way round.
    Audio480329.prepareTrackInfoDialog(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio480329.resetTrackInfoScroll(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
