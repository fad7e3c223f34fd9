package com.zalretec.ringtonemobilelegendshd;

final class Audio480329$18
  implements Runnable {
  final Audio480329 activity;
  final AudioItem item;

  Audio480329$18(Audio480329 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    Audio480329.resetTrackInfo(activity);
    Audio480329.prepareTrackInfoDialog(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio480329.updateTrackInfoViews(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
