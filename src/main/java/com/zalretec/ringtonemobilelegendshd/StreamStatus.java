/*
 * A plain holder that the status parser fills field by field; counts default to 0 and the song to
 * an empty string.
 */
package com.zalretec.ringtonemobilelegendshd;

/**
 * Status of a live stream's server: whether it is online, its listener counts, bitrate and the
 * song that is playing.
 */
public class StreamStatus
{
    /**
     * One instance serves every failed lookup, which is why callers can recognise it by identity.
     */
    private static final StreamStatus EMPTY = new StreamStatus();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String nowPlaying = "";

    /**
     * The shared "no status" value; callers compare with ==.
     */
    public static StreamStatus empty()
    {
        return EMPTY;
    }

    /**
     * Never null; empty when the server names no song.
     */
    public String getNowPlaying()
    {
        return nowPlaying;
    }
}
