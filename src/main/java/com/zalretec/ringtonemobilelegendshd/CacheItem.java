/*
 * One track's cache and playback record, kept as mutable public fields; the copy constructor gives
 * an independent entry, and empty() returns one shared default.
 */
package com.zalretec.ringtonemobilelegendshd;

/**
 * One entry of an AudioCacheMap: where a track stands in the cache and in playback, and the file
 * it was downloaded to.
 */
public class CacheItem
{
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * Shared default returned by empty(); copy it with the copy constructor before changing any
     * field.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /**
     * True while the file at path holds the downloaded track.
     */
    public boolean downloaded;
    /**
     * Absolute path of the downloaded file; empty when none was assigned.
     */
    public String path = "";
    /**
     * Playback position kept for the track; 0 plays it from the start.
     */
    public int progress;

    CacheItem()
    {
    }

    /**
     * Field-by-field copy, so changing the copy leaves other as it was.
     */
    CacheItem(CacheItem other)
    {
        state = other.state;
        downloaded = other.downloaded;
        path = other.path;
        progress = other.progress;
    }

    /**
     * The shared "no entry" value; it must not be changed.
     */
    public static CacheItem empty()
    {
        return EMPTY;
    }
}
