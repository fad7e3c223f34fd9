/*
 * Background task that reads the tags of one bundled audio file. It points a
 * MediaMetadataRetriever at the byte range of the AssetFileDescriptor it receives, converts the
 * tags with TrackInfo.read, and delivers the TrackInfo, or null, to a DialogCallback from
 * onPostExecute on the main thread.
 */
package com.zalretec.ringtonemobilelegendshd;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track. The task closes the descriptor it is given.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo>
{
    private final DialogCallback callback;

    public AssetMetadataTask(DialogCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params)
    {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The start offset and length are passed because an asset descriptor describes a slice
            // of the package file rather than a whole file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackInfo.read(retriever);
        }
        catch (RuntimeException e)
        {
            // A RuntimeException from the retriever, such as an unreadable format, becomes a null
            // result instead of ending the worker thread.
            return null;
        }
        finally
        {
            TrackInfo.release(retriever);
            try
            {
                fd.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
        callback.onTrackInfo(trackInfo);
    }
}
