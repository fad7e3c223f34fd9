package com.zalretec.ringtonemobilelegendshd;

final class Audio480334$18 implements Runnable {
	final Audio480334 outer;
	final AudioItem item;

	Audio480334$18(Audio480334 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audio480334.access$5300(this.outer);
		Audio480334.access$5500(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio480334.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
