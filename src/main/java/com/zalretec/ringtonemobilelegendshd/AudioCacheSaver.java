/*
 * Saves one registered AudioCacheMap to its private file in the background and announces the
 * result by local broadcast. Each request enters the foreground with the shared notification,
 * looks up the map in AudioCacheService by file name and writes it. It then broadcasts and leaves
 * the foreground. AudioCacheUpdater uses foregroundNotification as well.
 */
package com.zalretec.ringtonemobilelegendshd;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that private file on a worker thread, then
 * broadcasts SAVED, or ERROR when no map is registered or the write fails. It is started with
 * startForegroundService, so it holds the foreground while it writes.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * This differs from AudioCacheUpdater's ID 2, so the two foreground notifications do not
     * replace each other.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification that the saver and the updater show while they are in the
     * foreground, on the channel that AudioCacheService creates.
     */
    static Notification foregroundNotification(Context context)
    {
        // The channel id has to match the channel AudioCacheService creates, because a
        // notification posted to a channel that does not exist is not shown.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // startForeground comes first, because a service started with startForegroundService must
        // call it soon after it starts or the system stops it.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        String fileName = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.FILENAME");
        // ERROR is the default, so both a missing map and a failed write report it.
        String action = "com.zalretec.ringtonemobilelegendshd.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
        if (map != null)
        {
            try
            {
                map.save(this, fileName);
                action = "com.zalretec.ringtonemobilelegendshd.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // Passing true also removes the notification, and the next request posts it again.
        stopForeground(true);
    }
}
