/*
 * Loads one saved audio cache file in the background and tells local receivers how it went.
 * IntentService handles requests one at a time on its worker thread. Each request builds a fresh
 * AudioCacheMap, fills it from the file and registers it in AudioCacheService. It then sends a
 * local broadcast whose action carries the outcome.
 */
package com.zalretec.ringtonemobilelegendshd;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file FILENAME into a new map on a worker thread, registers it with
 * AudioCacheService under that name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.FILENAME");
        String action;
        try
        {
            // A new map is made for each request, so an earlier failed read never leaves entries
            // behind in it.
            AudioCacheMap map = new AudioCacheMap(null);
            map.load(this, fileName);
            // Registered before the broadcast, because the receiver looks the map up by name.
            AudioCacheService.registerCacheMap(fileName, map);
            action = "com.zalretec.ringtonemobilelegendshd.AudioCacheLoader.broadcast.LOADED";
        }
        catch (FileNotFoundException e)
        {
            // A missing file is expected before the first save, so no stack trace is printed for
            // it.
            action = "com.zalretec.ringtonemobilelegendshd.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            action = "com.zalretec.ringtonemobilelegendshd.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FILENAME", fileName);
        // MERGE_AND_DELETE defaults to false when the request lacks it. The loader only passes it
        // back and never acts on it.
        broadcast.putExtra("com.zalretec.ringtonemobilelegendshd.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.zalretec.ringtonemobilelegendshd.extra.MERGE_AND_DELETE", false));
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
