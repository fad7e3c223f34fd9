package com.zalretec.ringtonemobilelegendshd;

final class Audio480334$16 implements StreamMetadataTask.LoadCallback {
	final Audio480334 outer;
	final AudioItem item;

	Audio480334$16(Audio480334 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadedPlaylist playlist) {
		Audio480334.access$3300(this.outer, this.item, playlist);
	}

	/**
	 * Only statuses -1 and -3 record the URI on the outer object. All other codes are ignored.
	 */
	@Override
	public final void onStatus(String uri, int status) {
		switch (status) {
			case -1 :
			case -3 : {
				this.outer.failedUri = uri;
				break;
			}
		}
	}
}
