package com.zalretec.ringtonemobilelegendshd;

/**
 * Forwards fetched metadata to Audio480337.showTrackInfo.
 */
final class TrackMetadataCallback implements TrackMetadataFetcher.DownloadCallback {
	
	final Audio480337 activity;
	final AudioItem item;
	TrackMetadataCallback(final Audio480337 audioItem, final AudioItem audioItem2) {
		super();
		this.activity = audioItem;
		this.item = audioItem2;
	}
	
	@Override
	public final void onTrackMetadata(final TrackMetadata trackMetadata) {
		Audio480337.showTrackInfo(this.activity, this.item, trackMetadata);
	}

	@Override
	public final void onFailure(final String s, final int n) {
		// Only failure codes -3 and -1 keep s; other failures are ignored.
		if (n == -3 || n == -1) {
			this.activity.lastBadHtml = s;
		}
	}
}
