package com.zalretec.ringtonemobilelegendshd;

final class Audio480325$16 implements StreamMetadataTask.LoadCallback
{
    final Audio480325 this$0;
    final AudioItem val$item;

    Audio480325$16(Audio480325 audio, AudioItem item)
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
        // lastFetchedHtml unchanged.
        if (contentLength != -3 && contentLength != -1)
        {
            return;
        }
        this$0.lastFetchedHtml = httpContentType;
    }
}
