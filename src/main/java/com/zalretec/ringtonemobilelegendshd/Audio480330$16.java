package com.zalretec.ringtonemobilelegendshd;

final class Audio480330$16 implements StreamMetadataTask.LoadCallback {
	final Audio480330 audio;
	final AudioItem item;

	Audio480330$16(Audio480330 audio_480330, AudioItem audioitem) {
		audio = audio_480330;
		item = audioitem;
	}

	@Override
	public final void onLoaded(LoadedPlaylist loadedplaylist)
    {
        audio.showTrackInfo(item, loadedplaylist);
    }

	@Override
    public final void onError(String s, int i)
    {
        // Only error codes -1 and -3 keep the HTML text; all other codes are ignored.
        if(i != -3 && i != -1)
            return;
        audio.lastBadHtml = s;
    }
}
