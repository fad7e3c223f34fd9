package com.zalretec.ringtonemobilelegendshd;

final class Audio480335$16 implements StreamMetadataTask.LoadCallback {
	Audio480335$16(Audio480335 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadedPlaylist playlist) {
		audio.showTrackInfo(item, playlist);
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Code -3 falls through to -1, so both store the message. Any other code is ignored.
		switch (errorCode) {
			case -3:

			case -1: {
				audio.errorMessage = errorMessage;
			}
		}
	}

	final Audio480335 audio;
	final AudioItem item;
}
