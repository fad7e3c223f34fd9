package com.zalretec.ringtonemobilelegendshd;

/**
 * Callback tied to one activity and item. Results are shown through showTrackInfo.
 */
final class Audio480329$16
  implements StreamMetadataTask.LoadCallback {
  final Audio480329 activity;
  final AudioItem item;

  Audio480329$16(Audio480329 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onError(String trackPath, int status) {
    // Only statuses -1 and -3 store the path in lastBadHtml. Any other status leaves it unchanged.
    if (status != -1 && status != -3) {
      return;
    }
    
    activity.lastBadHtml = trackPath;
  }
  
  @Override
  public final void onLoaded(LoadedPlaylist loadedResult) {
    activity.showTrackInfo(item, loadedResult);
  }
}
