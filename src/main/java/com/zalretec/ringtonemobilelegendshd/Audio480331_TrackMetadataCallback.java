/*
 * Relays a stream metadata lookup's outcome to Audio480331. A loaded status goes to showTrackInfo
 * with the item captured at construction. Only error codes -1 and -3 store the failing url in
 * lastBadUrl.
 */
package com.zalretec.ringtonemobilelegendshd;

final class Audio480331_TrackMetadataCallback implements StreamMetadataTask.LoadCallback {
	final Audio480331 activity;
	final AudioItem item;

	Audio480331_TrackMetadataCallback(final Audio480331 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(final StreamStatus status) {
		activity.showTrackInfo(item, status);
	}

	@Override
	public final void onError(final String url, final int status) {
		switch (status) {
			// -3 falls through to -1; both record the URL, and every other status is ignored.
			case -3:
			case -1:
				activity.lastBadUrl = url;
		}
	}
}
