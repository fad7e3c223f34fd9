package com.zalretec.ringtonemobilelegendshd;

/**
 * Forwards fetched metadata to Audio480337.showTrackInfo.
 */
final class TrackMetadataCallback implements StreamMetadataTask.LoadCallback {
	
	final Audio480337 activity;
	final AudioItem item;
	TrackMetadataCallback(final Audio480337 audioItem, final AudioItem audioItem2) {
		super();
		this.activity = audioItem;
		this.item = audioItem2;
	}
	
	@Override
	public final void onLoaded(final LoadedPlaylist loadedPlaylist) {
		this.activity.showTrackInfo(this.item, loadedPlaylist);
	}

	@Override
	public final void onError(final String s, final int n) {
		// Only failure codes -3 and -1 keep s; other failures are ignored.
		if (n == -3 || n == -1) {
			this.activity.lastBadHtml = s;
		}
	}
}
