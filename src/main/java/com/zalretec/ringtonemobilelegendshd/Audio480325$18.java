package com.zalretec.ringtonemobilelegendshd;

final class Audio480325$18 implements Runnable
{
    final Audio480325 this$0;
    final AudioItem val$item;

    Audio480325$18(Audio480325 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        // Same outcome as a null TrackInfo, except access$5500 runs before the fields are filled.
        this$0.removeDialog(3);
        Audio480325.access$5300(this$0);
        Audio480325.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio480325.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
