package com.zalretec.ringtonemobilelegendshd;

final class Audio480330$18 implements Runnable {
	final Audio480330 audio;
	final AudioItem item;

	Audio480330$18(Audio480330 audio_480330, AudioItem audioitem) {
		audio = audio_480330;
		item = audioitem;
	}

	@Override
	public final void run()
    {
        // Same display path as a null result in the dialog callback, with the loading dialog
        // hidden first.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.hideLoadingDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoLabels();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
