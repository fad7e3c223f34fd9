/*
 * Bridges StreamMetadataTask results to the activity: a successful load shows track info for the
 * stored item, and certain failures record the URL in the activity's lastBadHtml field.
 */
package com.zalretec.ringtonemobilelegendshd;

final class TrackMetadataCallback implements StreamMetadataTask.LoadCallback {
	
	final Audio480337 activity;
	final AudioItem item;
	TrackMetadataCallback(final Audio480337 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(final StreamStatus status) {
		// The item comes from construction and the status from the task, so the activity gets both
		// together.
		this.activity.showTrackInfo(this.item, status);
	}

	@Override
	public final void onError(final String url, final int code) {
		// Only failure codes -3 and -1 keep the URL; other failures are ignored.
		if (code == -3 || code == -1) {
			this.activity.lastBadHtml = url;
		}
	}
}
