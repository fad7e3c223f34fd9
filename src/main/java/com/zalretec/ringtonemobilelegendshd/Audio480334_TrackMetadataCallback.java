/*
 * Relays a stream metadata lookup to Audio480334. A loaded status goes to showTrackInfo together
 * with the item captured at construction, while a failure only remembers the uri in lastBadHtml.
 */
package com.zalretec.ringtonemobilelegendshd;

final class Audio480334_TrackMetadataCallback implements StreamMetadataTask.LoadCallback {
	final Audio480334 outer;
	final AudioItem item;

	Audio480334_TrackMetadataCallback(Audio480334 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamStatus status) {
		this.outer.showTrackInfo(this.item, status);
	}

	/**
	 * Only codes -1 and -3 record the URI on the outer object. All other codes are ignored.
	 */
	@Override
	public final void onError(String uri, int code) {
		switch (code) {
			case -1 :
			case -3 : {
				this.outer.lastBadHtml = uri;
				break;
			}
		}
	}
}
