package com.zalretec.ringtonemobilelegendshd;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a screen's playlist. (Skeleton: the playback issue completes it.)
 */
public class AudioService extends Service
{
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * The playlist that a manager loaded last, handed to the service on the manager's worker thread.
     */
    private static volatile Playlist loadedPlaylist;

    static void onPlaylistLoaded(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist)
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
