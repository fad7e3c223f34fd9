package com.zalretec.ringtonemobilelegendshd;

final class Audio480325$17 implements DialogCallback
{
    final Audio480325 this$0;
    final AudioItem val$item;

    Audio480325$17(Audio480325 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 opens, so both are never shown together.
        this$0.removeDialog(3);
        Audio480325.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        // With no track info the fields are blanked, so values from an earlier track don't show.
        if (trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio480325.access$5100(this$0);
        // The flag is set before showDialog(2) so the dialog sees it already true.
        this$0.showingTrackInfo = true;
        Audio480325.access$5500(this$0);
        this$0.showDialog(2);
    }
}
