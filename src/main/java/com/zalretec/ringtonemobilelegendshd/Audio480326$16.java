package com.zalretec.ringtonemobilelegendshd;

final class Audio480326$16 implements StreamMetadataTask.LoadCallback
{
    final Audio480326 this$0;
    final AudioItem val$item;

    Audio480326$16(Audio480326 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onLoaded(LoadedPlaylist loadedPlaylist)
    {
        this$0.showTrackInfo(val$item, loadedPlaylist);
    }

    @Override
    public final void onError(String httpContentType, int contentLength)
    {
        // Only the lengths -3 and -1 record the reported content type. Any other length leaves
        // lastBadHtml unchanged.
        if (contentLength != -3 && contentLength != -1)
        {
            return;
        }
        this$0.lastBadHtml = httpContentType;
    }
}
