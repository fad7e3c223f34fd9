/*
 * Metadata callback for one Audio480325 screen and one playlist item. It turns the TrackInfo from
 * a metadata task into the screen's track info fields and swaps progress dialog 3 for info dialog
 * 2.
 */
package com.zalretec.ringtonemobilelegendshd;

final class Audio480325_TrackInfoDialogCallback implements DialogCallback
{
    final Audio480325 activity;
    final AudioItem item;

    Audio480325_TrackInfoDialogCallback(Audio480325 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 opens, so both are never shown together.
        activity.removeDialog(3);
        Audio480325.resetTrackInfo(activity);
        // The title always comes from the playlist item, never from the file's tags.
        activity.trackInfoTitle = item.title;
        // With no track info the fields are blanked, so values from an earlier track don't show.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // This callback never carries stream status, so that section is always emptied.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio480325.resetTrackInfoScroll(activity);
        // The flag is set before showDialog(2) so the dialog sees it already true.
        activity.showingTrackInfo = true;
        Audio480325.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
