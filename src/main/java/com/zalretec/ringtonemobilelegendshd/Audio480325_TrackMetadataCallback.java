/*
 * Stream metadata callback bound to one Audio480325 screen and one item. A loaded StreamStatus is
 * forwarded with the item to showTrackInfo. On error, only the failing URL may be noted in
 * lastBadHtml, and no message is shown.
 */
package com.zalretec.ringtonemobilelegendshd;

final class Audio480325_TrackMetadataCallback implements StreamMetadataTask.LoadCallback
{
    final Audio480325 activity;
    final AudioItem item;

    Audio480325_TrackMetadataCallback(Audio480325 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamStatus status)
    {
        activity.showTrackInfo(item, status);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only the codes -3 and -1 record the URL. Any other code leaves lastBadHtml unchanged.
        if (code != -3 && code != -1)
        {
            return;
        }
        activity.lastBadHtml = url;
    }
}
