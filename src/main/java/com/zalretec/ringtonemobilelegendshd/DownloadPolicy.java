/*
 * Answers the cache's policy questions with constants, so every check that consults it takes the
 * same branch.
 */
package com.zalretec.ringtonemobilelegendshd;

/**
 * What the cache may do. The app offers no setting for it, so the answers are fixed.
 */
public final class DownloadPolicy
{
    /**
     * Tracks may be downloaded into the cache, and deleted from it.
     */
    public static boolean canDownload()
    {
        return true;
    }

    /**
     * Downloaded tracks are kept in the cache while their files exist.
     */
    public static boolean keepDownloaded()
    {
        return true;
    }

    /**
     * Downloads left queued are started again.
     */
    public static boolean downloadQueued()
    {
        return true;
    }
}
