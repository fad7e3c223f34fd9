package com.zalretec.ringtonemobilelegendshd;

/**
 * Receives the tags of an asset or URL track on the UI thread.
 */
public interface DialogCallback
{
    /**
     * @param trackInfo the tags, or null when the track has none or cannot be read
     */
    void onTrackInfo(TrackInfo trackInfo);
}
