/*
 * Copies the artist, album and year tags out of a MediaMetadataRetriever into a plain holder, and
 * releases a retriever without letting its failure reach the caller. The caller sets the
 * retriever's data source, calls read, then calls release.
 */
package com.zalretec.ringtonemobilelegendshd;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an asset or URL track; a missing tag is null.
 */
public class TrackInfo
{
    public String artist;
    public String album;
    public String year;

    /**
     * Reads the tags from a retriever whose data source is set.
     *
     * @return the tags, or null when there are none
     */
    static TrackInfo read(MediaMetadataRetriever retriever)
    {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Returning null instead of an empty holder lets a caller test one reference for "no tags
        // at all". If any one tag is present, the object is kept and the missing tags stay null.
        if (info.artist == null && info.album == null && info.year == null)
        {
            return null;
        }
        return info;
    }

    /**
     * A caught IOException is only printed, so this method never throws to its caller.
     */
    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
