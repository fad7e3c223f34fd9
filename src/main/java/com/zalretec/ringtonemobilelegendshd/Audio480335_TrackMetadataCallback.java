/*
 * Passes a StreamMetadataTask's outcome for one AudioItem to Audio480335. A loaded StreamStatus
 * goes to showTrackInfo, and for error codes -1 and -3 the failing URL is kept in lastBadHtml.
 */
package com.zalretec.ringtonemobilelegendshd;

final class Audio480335_TrackMetadataCallback implements StreamMetadataTask.LoadCallback {
	Audio480335_TrackMetadataCallback(Audio480335 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamStatus status) {
		audio.showTrackInfo(item, status);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Code -3 falls through to -1, so both store the URL. Any other code is ignored.
		switch (errorCode) {
			case -3:

			case -1: {
				// Only the latest failing URL is kept, because each such error overwrites it.
				audio.lastBadHtml = url;
			}
		}
	}

	final Audio480335 audio;
	final AudioItem item;
}
