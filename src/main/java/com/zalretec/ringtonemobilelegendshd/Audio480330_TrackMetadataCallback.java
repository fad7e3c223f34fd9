/*
 * Passes stream metadata for one item on to the activity. A loaded status goes to showTrackInfo,
 * and some errors record the failing URL.
 */
package com.zalretec.ringtonemobilelegendshd;

final class Audio480330_TrackMetadataCallback implements StreamMetadataTask.LoadCallback {
	final Audio480330 audio;
	final AudioItem item;

	Audio480330_TrackMetadataCallback(Audio480330 activity, AudioItem item) {
		audio = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamStatus status)
    {
        audio.showTrackInfo(item, status);
    }

	@Override
    public final void onError(String url, int code)
    {
        // Only error codes -1 and -3 keep the URL; all other codes are ignored.
        if(code != -3 && code != -1)
            return;
        // Each qualifying error overwrites the URL stored by the previous one.
        audio.lastBadHtml = url;
    }
}
