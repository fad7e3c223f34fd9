/*
 * Runnable that closes progress dialog 3 and opens info dialog 2 for an item whose metadata could
 * not be read, showing only the item's title and description.
 */
package com.zalretec.ringtonemobilelegendshd;

final class Audio480325_ShowTrackInfoRunnable implements Runnable
{
    final Audio480325 activity;
    final AudioItem item;

    Audio480325_ShowTrackInfoRunnable(Audio480325 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same outcome as a null TrackInfo, except prepareTrackInfoDialog runs before the fields
        // are filled.
        activity.removeDialog(3);
        Audio480325.resetTrackInfo(activity);
        Audio480325.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio480325.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        // Dialog 2 is opened last, once every field it displays holds its new value.
        activity.showDialog(2);
    }
}
