/*
 * Callback that receives a TrackInfo, possibly null, for one Audio480326 item and turns it into
 * the screen's info fields before swapping progress dialog 3 for info dialog 2.
 */
package com.zalretec.ringtonemobilelegendshd;

final class Audio480326_TrackInfoDialogCallback implements DialogCallback
{
    final Audio480326 activity;
    final AudioItem item;

    Audio480326_TrackInfoDialogCallback(Audio480326 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 opens, so both are never shown together.
        activity.removeDialog(3);
        Audio480326.resetTrackInfo(activity);
        // The title is taken from the playlist item rather than from the file's tags.
        activity.infoTitle = item.title;
        // With no track info the fields are blanked, so values from an earlier track don't show.
        if (trackInfo != null)
        {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoYear = trackInfo.year;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        // Files read through this callback carry no stream status, so that section stays empty.
        activity.shoutcastInfo = "";
        activity.infoDescription = item.description;
        Audio480326.resetTrackInfoScroll(activity);
        // The flag is set before showDialog(2) so the dialog sees it already true.
        activity.showingTrackInfo = true;
        Audio480326.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
