package com.zalretec.ringtonemobilelegendshd;

final class Audio480326$17 implements DialogCallback
{
    final Audio480326 this$0;
    final AudioItem val$item;

    Audio480326$17(Audio480326 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 opens, so both are never shown together.
        this$0.removeDialog(3);
        Audio480326.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        // With no track info the fields are blanked, so values from an earlier track don't show.
        if (trackInfo != null)
        {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoYear = trackInfo.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.shoutcastInfo = "";
        this$0.infoDescription = val$item.description;
        Audio480326.access$5100(this$0);
        // The flag is set before showDialog(2) so the dialog sees it already true.
        this$0.showingTrackInfo = true;
        Audio480326.access$5500(this$0);
        this$0.showDialog(2);
    }
}
