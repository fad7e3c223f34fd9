/*
 * Bridges a stream metadata task to an Audio480329 screen. A loaded StreamStatus goes to the
 * screen together with the item this callback was made for, and an error shows nothing to the
 * user.
 */
package com.zalretec.ringtonemobilelegendshd;

/**
 * Callback tied to one activity and item. Results are shown through showTrackInfo.
 */
final class Audio480329_TrackMetadataCallback
  implements StreamMetadataTask.LoadCallback {
  final Audio480329 activity;
  final AudioItem item;

  Audio480329_TrackMetadataCallback(Audio480329 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onError(String url, int code) {
    // Only codes -1 and -3 store the URL in lastBadHtml. Any other code leaves it unchanged.
    if (code != -1 && code != -3) {
      return;
    }
    
    activity.lastBadHtml = url;
  }
  
  @Override
  public final void onLoaded(StreamStatus status) {
    activity.showTrackInfo(item, status);
  }
}
