/*
 * Marks one track as downloaded in a named cache file and saves that file, on IntentService's
 * worker thread while in the foreground. The map comes from AudioCacheService when one is
 * registered. Otherwise it is read from the file, or starts empty, and is then registered so later
 * requests and the saver use the same object. The result broadcast repeats every extra of the
 * request, so the receiver can tell which key and file it was for.
 */
package com.zalretec.ringtonemobilelegendshd;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: SET_DOWNLOADED marks
 * KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME and saves that file. The result, SAVED
 * or ERROR, carries all the input extras. It is started with startForegroundService, so it holds
 * the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService
{
    /**
     * This differs from AudioCacheSaver's ID 1.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        String fileName = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.KEY");
        String action = "com.zalretec.ringtonemobilelegendshd.AudioCacheUpdater.broadcast.ERROR";
        try
        {
            // A map registered under the name is the newest; otherwise the file is read, if any.
            AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
            if (map == null)
            {
                map = new AudioCacheMap(null);
                try
                {
                    // Any other IOException skips registration and the update, and ERROR is sent.
                    map.load(this, fileName);
                }
                catch (FileNotFoundException e)
                {
                    // No saved cache yet: the file starts with this entry.
                }
                // The map is registered even when the file was missing, so the next request for
                // this name finds it in memory.
                AudioCacheService.registerCacheMap(fileName, map);
            }
            // Path and the downloaded flag are set before the state, so a statusListener told
            // DOWNLOADED finds them already in place.
            map.setPath(key, intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.PATH"));
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // If the save fails, the changes stay in the registered map, and only the broadcast
            // says ERROR.
            map.save(this, fileName);
            action = "com.zalretec.ringtonemobilelegendshd.AudioCacheUpdater.broadcast.SAVED";
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, including KEY, PATH and
        // AUDIO_CACHE_FILENAME, into the result.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
