/*
 * Runnable that replaces progress dialog 3 with info dialog 2 for an Audio480326 item when no
 * metadata is available, showing the item's title and description with the other fields empty.
 */
package com.zalretec.ringtonemobilelegendshd;

final class Audio480326_ShowTrackInfoRunnable implements Runnable
{
    final Audio480326 activity;
    final AudioItem item;

    Audio480326_ShowTrackInfoRunnable(Audio480326 activity, AudioItem item)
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
        Audio480326.resetTrackInfo(activity);
        Audio480326.prepareTrackInfoDialog(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.shoutcastInfo = "";
        activity.infoDescription = item.description;
        Audio480326.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        // Dialog 2 opens only after all of its fields are set.
        activity.showDialog(2);
    }
}
