package com.zalretec.ringtonemobilelegendshd;

/**
 * Told each time an AudioCacheMap sets the state of an entry.
 */
public interface CacheStatusListener
{
    /**
     * @param uri The URI that keys the entry
     * @param state The state just set
     */
    void onStatusChanged(String uri, CacheItem.CacheState state);
}
