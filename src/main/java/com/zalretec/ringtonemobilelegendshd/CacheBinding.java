package com.zalretec.ringtonemobilelegendshd;

/**
 * What AudioCacheService hands to its clients through ServiceBinder. Clients keep the reference
 * only while they are bound, and clear it when the service disconnects.
 */
public interface CacheBinding
{
}
