/*
 * Passes a StreamMetadataTask's outcome for one AudioItem to Audio480336. A loaded StreamStatus
 * goes to showTrackInfo along with the item. For codes -1 and -3, the failing URL is stored in
 * lastBadHtml.
 */
package com.zalretec.ringtonemobilelegendshd;

final class Audio480336_TrackMetadataCallback
implements StreamMetadataTask.LoadCallback {
    final Audio480336 outer;
    final AudioItem item;

    Audio480336_TrackMetadataCallback(Audio480336 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamStatus status) {
        this.outer.showTrackInfo(this.item, status);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // StreamMetadataTask reports -1 (server not reached) and -3 (bad answer); both keep the
        // URL in lastBadHtml. onLoaded follows every error, removes dialog 3 and shows the info.
        switch (errorCode) {
        	case -3:
        	case -1:
        		// Each such error overwrites the URL kept from an earlier one.
        		this.outer.lastBadHtml = url;
        		break;
        	// Any other code leaves lastBadHtml unchanged.
        	default:
        		break;
        }
    }
}
