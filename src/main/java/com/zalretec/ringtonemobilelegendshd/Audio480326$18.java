package com.zalretec.ringtonemobilelegendshd;

final class Audio480326$18 implements Runnable
{
    final Audio480326 this$0;
    final AudioItem val$item;

    Audio480326$18(Audio480326 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        // Same outcome as a null TrackInfo, except access$5500 runs before the fields are filled.
        this$0.removeDialog(3);
        Audio480326.access$5300(this$0);
        Audio480326.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.shoutcastInfo = "";
        this$0.infoDescription = val$item.description;
        Audio480326.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
