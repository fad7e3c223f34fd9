/*
 * Reads a URL's tags with MediaMetadataRetriever on an AsyncTask worker thread and hands the
 * TrackInfo, or null, to the DialogCallback on the main thread.
 */
package com.zalretec.ringtonemobilelegendshd;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote (not live) track from its URL.
 */
public class HttpMetadataTask extends MetadataTask<String, TrackInfo>
{
    private final DialogCallback callback;

    public HttpMetadataTask(DialogCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The overload taking a header map reads a network URL; a source that cannot be read
            // throws a RuntimeException, which yields null.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            // TrackInfo.release is called whether reading succeeded or not.
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
        callback.onTrackInfo(trackInfo);
    }
}
