package com.zalretec.ringtonemobilelegendshd;

final class Audio480336$16
implements StreamMetadataTask.LoadCallback {
    final Audio480336 outer;
    final AudioItem item;

    Audio480336$16(Audio480336 audio480336, AudioItem audioItem) {
        this.outer = audio480336;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(LoadedPlaylist trackInfo) {
        this.outer.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // StreamMetadataTask reports -1 (server not reached) and -3 (bad answer); both keep the
        // message in lastBadHtml. onLoaded follows every error, removes dialog 3 and shows the info.
        switch (errorCode) {
        	case -3:
        	case -1:
        		this.outer.lastBadHtml = message;
        		break;
        	default:
        		break;
        }
    }
}
