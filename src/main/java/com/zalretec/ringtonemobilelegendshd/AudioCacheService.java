/*
 * Keeps one audio cache map current, tied to a file name, and drives downloads, saves and loads of
 * that map through separate services started with intents, following their results through four
 * local-broadcast receivers and re-announcing them as AudioCache broadcasts. Commands arrive as
 * start intents in onStartCommand or as direct calls through the binder that onBind returns. A
 * count of active downloads, backed by a set of pending URIs, keeps the service in the foreground
 * with a progress notification; when the count reaches zero the map is saved if it changed and the
 * foreground state ends. The savingFile and loadingFile names keep a second save or plain load of
 * the same file from starting while one runs, and a static name-to-map registry lets maps be found
 * by file name apart from any one service instance.
 */
package com.zalretec.ringtonemobilelegendshd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheBinding so that bound clients can call the download, cache query and file
 * switching methods on this instance directly.
 */
public class AudioCacheService extends Service implements CacheBinding
{
    /**
     * Obtained in onCreate; it posts progress under the same id that download passes to
     * startForeground, so each progress update replaces the foreground notification.
     */
    private NotificationManager notificationManager;
    /**
     * Created lazily by notificationBuilder() and then reused, so every progress update edits this
     * one builder instead of building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Carries both the result broadcasts of the worker services and this service's own AudioCache
     * broadcasts; every receiver here is registered with it, so they only see broadcasts sent
     * within the app's process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Each receiver field is null while unregistered; onCreate only registers a receiver that is
     * null, and onDestroy unregisters it and sets it back to null, so no receiver is registered
     * twice.
     */
    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;

    /**
     * Wall-clock milliseconds. The cache counts as unsaved only while lastChangeTime is strictly
     * greater than lastSaveTime, the start of the last successful save (saveStartTime).
     */
    private long lastSaveTime, lastChangeTime, saveStartTime;
    /**
     * savingFile and loadingFile hold the file whose save or plain load is under way, and are
     * reset to empty when its result arrives; they are null until onCreate sets them, which the
     * receivers tolerate because they call equals on the incoming name. currentFile names the map
     * held in cache and tags each download request; nextFile, when not empty, is loaded once the
     * running save ends.
     */
    private String savingFile, loadingFile, currentFile = "", nextFile = "";
    /**
     * Number of downloads started and not yet ended by finishDownload; it never drops below zero
     * because finishDownload clamps it.
     */
    private int activeDownloads;

    /**
     * URIs handed to the downloader or reported as downloading, used to decide whether a later
     * broadcast ends a download this service counted; it is null whenever empty, because
     * removePending drops the set when its last entry goes.
     */
    private Set<String> pendingDownloads;

    /**
     * Receives each status change after the STATUS_CHANGE broadcast has gone out, when one is set.
     */
    private CacheStatusListener externalListener;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Every bind gets a new binder that wraps this instance.
        return new ServiceBinder<CacheBinding>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set before any receiver is registered below, because each registration goes
        // through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26, so older devices post without one; the
        // channel id is the one notificationBuilder uses.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Low importance makes the download notification silent; the settings below also hide
            // it from the lock screen and keep it off the launcher badge, the lights and
            // vibration.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A null map, or the shared EMPTY sentinel, is replaced by a new map that reports
        // deletions to mapDeleteListener.
        if(cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap(mapDeleteListener);
        }

        // Field initialisers run in declaration order and cache is declared before statusListener,
        // so the map built with the instance got a null status listener; it is attached here to
        // whichever map is kept.
        cache.statusListener = statusListener;

        if(downloaderReceiver == null)
        {
            // The receiver gets all five downloader actions and matches each one against the
            // current file or map before it acts.
            IntentFilter downloadFilter = new IntentFilter("com.zalretec.ringtonemobilelegendshd.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.zalretec.ringtonemobilelegendshd.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.zalretec.ringtonemobilelegendshd.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.zalretec.ringtonemobilelegendshd.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.zalretec.ringtonemobilelegendshd.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if(downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }

        if(saverReceiver == null)
        {
            IntentFilter saveFilter = new IntentFilter("com.zalretec.ringtonemobilelegendshd.AudioCacheSaver.broadcast.SAVED");
            saveFilter.addAction("com.zalretec.ringtonemobilelegendshd.AudioCacheSaver.broadcast.CANCELLED");
            saveFilter.addAction("com.zalretec.ringtonemobilelegendshd.AudioCacheSaver.broadcast.ERROR");
            saveFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if(saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, saveFilter);
                // Starting from an empty name means no save counts as running.
                savingFile = "";
            }
        }

        if(loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.zalretec.ringtonemobilelegendshd.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.zalretec.ringtonemobilelegendshd.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.zalretec.ringtonemobilelegendshd.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.zalretec.ringtonemobilelegendshd.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if(loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Likewise, starting from an empty name means no plain load counts as running.
                loadingFile = "";
            }
        }

        if(updaterReceiver == null)
        {
            // The updater's results arrive here after requestDownloadedUpdate has asked it to
            // record a download in a cache file other than the current one.
            IntentFilter updaterFilter = new IntentFilter("com.zalretec.ringtonemobilelegendshd.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.zalretec.ringtonemobilelegendshd.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.zalretec.ringtonemobilelegendshd.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if(updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no worker result can reach this instance while it
        // tears down.
        if(downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile before saveCurrentCache below means the final save starts even
            // if a save of the same file was still running.
            savingFile = "";
        }

        if(loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if(updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a foreground save only if the map changed since the start of the last finished
        // save; startSaving leaves the map registered by name after this instance is gone.
        saveCurrentCache();

        if(cache != null)
        {
            // Detaching both listeners stops the map, which the static registry still holds, from
            // calling back into this destroyed service when it changes later.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // An intent with an action not listed below falls through every branch and does nothing.
        String action = intent.getAction();

        if(action.equals("com.zalretec.ringtonemobilelegendshd.AudioCache.action.START"))
        {
            // Nothing to do, starting the service is enough
        }
        else if(action.equals("com.zalretec.ringtonemobilelegendshd.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.FILENAME");

            // A missing or empty name falls back to the current file; if that is empty too,
            // startSaving ignores the request.
            if(fileName == null || fileName.length() == 0)
            {
                fileName = "";
                if(currentFile != null && currentFile.length() > 0)
                {
                    fileName = currentFile;
                }
            }

            // Without ONLY_IF_CHANGED the save always starts; with it, the save starts only when a
            // change is newer than the start of the last finished save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.zalretec.ringtonemobilelegendshd.extra.ONLY_IF_CHANGED", false);
            if(!onlyIfChanged)
            {
                // saveFor always writes the current map, so a name other than currentFile also
                // registers the current map under that name.
                saveFor(fileName);
            }
            else
            {
                if(hasChangedSinceSave())
                {
                    saveFor(fileName);
                }
            }
        }
        else if(action.equals("com.zalretec.ringtonemobilelegendshd.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.FILENAME");

            // Same fallback as for saving; loadFile ignores an empty name or a file that is
            // already loading.
            if(fileName == null || fileName.length() == 0)
            {
                fileName = "";
                if(currentFile != null && currentFile.length() > 0)
                {
                    fileName = currentFile;
                }
            }

            loadFile(fileName);
        }
        else if(action.equals("com.zalretec.ringtonemobilelegendshd.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do for this action
        }
        else if(action.equals("com.zalretec.ringtonemobilelegendshd.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.FROM_URI");
            // OVERWRITE, AUTOPLAY and the PendingIntent are optional; absent booleans read as
            // false and an absent PendingIntent as null.
            boolean overwrite = intent.getBooleanExtra("com.zalretec.ringtonemobilelegendshd.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.zalretec.ringtonemobilelegendshd.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.zalretec.ringtonemobilelegendshd.extra.AUTOPLAY_INTENT");

            download(fromUri, overwrite, autoPlay, autoPlayIntent);
        }
        else if(action.equals("com.zalretec.ringtonemobilelegendshd.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.FROM_URI");

            // The boolean result is dropped; callers learn the outcome only from the broadcasts
            // that deleteDownload sends.
            deleteDownload(fromUri);
        }

        // START_NOT_STICKY: once the system has killed the service, it does not recreate it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind rather than onBind when clients bind
        // again.
        return true;
    }

    private NotificationCompat.Builder notificationBuilder()
    {
        // Built once on first use; the channel id matches the channel created in onCreate, and
        // setOnlyAlertOnce keeps repeated progress updates from alerting again.
        if(notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    final void broadcastError()
    {
        Intent broadcast = new Intent();

        broadcast.setAction("com.zalretec.ringtonemobilelegendshd.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is empty, so receivers get an error with no file or message attached.
        broadcast.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FILE", "");

        broadcastManager.sendBroadcast(broadcast);
    }

    final void loadFile(String fileName)
    {
        // Ignored for an empty name or for the file already being loaded, so repeated requests for
        // one file start a single loader run until its result clears loadingFile.
        if(fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FILENAME", fileName);

            // Set before the loader starts so that its LOADED, CANCELLED, FILE_NOT_FOUND or ERROR
            // broadcast can be matched to this request.
            loadingFile = fileName;

            startService(intent);

            // A file that is loading now no longer has to wait for the end of a save.
            if(fileName.equals(nextFile))
            {
                nextFile = "";
            }
        }
    }

    private static void markNotFound(Context context, String fileName)
    {
        if(fileName != null && fileName.length() > 0)
        {
            // Stores one flag per file name in private preferences, e.g. the key notfound_old.map
            // for a file named old.map; loadIfNeeded reads it and skips that file. apply writes
            // the change in the background.
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(preferences != null)
            {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                if(preferencesEditor != null)
                {
                    preferencesEditor.putBoolean("notfound_" + fileName, true);
                    preferencesEditor.apply();
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. A broadcast is acted on when it was tagged with the current
     * cache file, or when its URI already has an entry in the current map. A cancel or error of
     * another tracked download only ends its count.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // download sets this tag to currentFile on each request; isCurrent is true only when a
            // broadcast carries the name of the file that is current now, and false when it
            // carries none.
            String audioCacheFileName = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = audioCacheFileName != null && audioCacheFileName.equals(currentFile);

            if("com.zalretec.ringtonemobilelegendshd.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0)
                {
                    // An untagged or foreign download still updates this map when its URI already
                    // has an entry here.
                    if(isCurrent || cache.hasEntry(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.TO_PATH");
                        // Marking the URI DOWNLOADING and pending lets a later DOWNLOADED,
                        // CANCELLED or ERROR end its count; a URI that is already pending stays a
                        // single entry in the set.
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPending(fromUri);

                        Intent cachedBroadcast = new Intent();
                        cachedBroadcast.setAction("com.zalretec.ringtonemobilelegendshd.AudioCache.broadcast.DOWNLOADING");
                        cachedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        cachedBroadcast.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FROM_URI", fromUri);
                        cachedBroadcast.putExtra("com.zalretec.ringtonemobilelegendshd.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(cachedBroadcast);
                    }
                }
            }

            if("com.zalretec.ringtonemobilelegendshd.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0)
                {
                    if(isCurrent || cache.hasEntry(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.TO_PATH");

                        cache.setDownloaded(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.zalretec.ringtonemobilelegendshd.extra.AUTOPLAY", false);
                        if(autoPlay)
                        {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.zalretec.ringtonemobilelegendshd.extra.AUTOPLAY_INTENT");
                            if(pendingIntent != null)
                            {
                                try
                                {
                                    pendingIntent.send();
                                }
                                catch(PendingIntent.CanceledException canceledException)
                                {
                                    // Trap any cancelled pending intents...
                                }
                            }
                            // Played here, so the updater below does not play it again.
                            intent.removeExtra("com.zalretec.ringtonemobilelegendshd.extra.AUTOPLAY");
                        }

                        // Read before removePending, which would make isPending false; a download
                        // tagged with the current file counts as finished even when its URI was
                        // never marked pending.
                        boolean finished = isCurrent || isPending(fromUri);
                        removePending(fromUri);

                        // DOWNLOADED goes out for every matched download, pending or not, before
                        // finishDownload may save the map and leave the foreground.
                        broadcastDownloaded(fromUri, toPath);

                        if(finished)
                        {
                            finishDownload();
                        }
                    }

                    // The download belongs to another cache file, or to none, and the updater
                    // records it in that file. This runs even when the current map was updated
                    // above, which then has played it already. requestDownloadedUpdate ignores a
                    // null or empty tag.
                    if(!isCurrent)
                    {
                        String toPath = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.TO_PATH");

                        requestDownloadedUpdate(audioCacheFileName, fromUri, toPath, intent);
                    }
                }
            }
            else if("com.zalretec.ringtonemobilelegendshd.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0)
                {
                    if(isCurrent || cache.hasEntry(fromUri))
                    {
                        // Missing extras read as zero; a total of zero shows no progress bar, so a
                        // download of unknown size shows only its file name.
                        long bytesRead = intent.getLongExtra("com.zalretec.ringtonemobilelegendshd.extra.PROGRESS_BYTES", 0);
                        long bytesTotal = intent.getLongExtra("com.zalretec.ringtonemobilelegendshd.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.TO_PATH");

                        String filename = "";
                        if(toPath != null)
                        {
                            // Only the last path segment is shown, e.g. /c/a.mp3 becomes a.mp3.
                            filename = AudioCacheService.fileBaseName(toPath);
                        }

                        // The shared builder keeps its earlier settings, so only the text and
                        // progress change between updates; the long byte counts are cast to int
                        // because setProgress takes ints.
                        Notification notification = notificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)bytesTotal, (int)bytesRead, false)
                                .build();

                        // Same id as the startForeground call in download, so this replaces the
                        // foreground notification instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if("com.zalretec.ringtonemobilelegendshd.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0)
                {
                    if(isCurrent || cache.hasEntry(fromUri))
                    {
                        // CANCELLED is recorded for every matched URI, but the count only drops
                        // for a download of the current file or a pending one.
                        cache.setState(fromUri, CacheItem.CacheState.CANCELLED);

                        if(isCurrent || isPending(fromUri))
                        {
                            removePending(fromUri);
                            finishDownload();
                        }
                    }
                    // A tracked download of an earlier cache file, absent from this map, still
                    // ends its count.
                    else if(isPending(fromUri))
                    {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            }
            else if("com.zalretec.ringtonemobilelegendshd.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0)
                {
                    if(isCurrent || cache.hasEntry(fromUri))
                    {
                        cache.setState(fromUri, CacheItem.CacheState.ERROR);

                        // When the downloader gives a message it is forwarded in the FILE extra;
                        // otherwise broadcastError sends one with an empty FILE.
                        String message = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.ERROR_MESSAGE");
                        if(message != null && message.length() > 0)
                        {
                            Intent cachedBroadcast = new Intent();
                            cachedBroadcast.setAction("com.zalretec.ringtonemobilelegendshd.AudioCache.broadcast.ERROR");
                            cachedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            cachedBroadcast.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FILE", message);
                            broadcastManager.sendBroadcast(cachedBroadcast);
                        }
                        else
                        {
                            broadcastError();
                        }

                        if(isCurrent || isPending(fromUri))
                        {
                            removePending(fromUri);
                            finishDownload();
                        }
                    }
                    else if(isPending(fromUri))
                    {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's results; a result for any file other than savingFile, such as one from
     * an earlier save, is ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.zalretec.ringtonemobilelegendshd.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.FILENAME");

                if(fileName != null && fileName.equals(savingFile))
                {
                    // Only a successful save moves lastSaveTime; after CANCELLED or ERROR the map
                    // still counts as changed, so a later saveCurrentCache tries again.
                    markSaved();

                    Intent cachedBroadcast = new Intent();
                    cachedBroadcast.setAction("com.zalretec.ringtonemobilelegendshd.AudioCache.broadcast.SAVED");
                    cachedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedBroadcast.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(cachedBroadcast);

                    savingFile = "";

                    // A load that was waiting for this save starts now; loadFile clears nextFile
                    // when it starts the load, and the assignment after it also covers a request
                    // that loadFile skipped.
                    if(nextFile != null && nextFile.length() > 0)
                    {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
            else if("com.zalretec.ringtonemobilelegendshd.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.FILENAME");

                if(fileName != null && fileName.equals(savingFile))
                {
                    // Cancelled and failed saves release savingFile and still start any waiting
                    // load, the same as a finished save.
                    broadcastCancelled(fileName);
                    savingFile = "";

                    if(nextFile != null && nextFile.length() > 0)
                    {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
            else if("com.zalretec.ringtonemobilelegendshd.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.FILENAME");

                if(fileName != null && fileName.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";

                    if(nextFile != null && nextFile.length() > 0)
                    {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results for two kinds of request: plain loads from loadFile, matched by file
     * name against loadingFile, and merge loads from loadIfNeeded, flagged by MERGE_AND_DELETE,
     * which never set loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.zalretec.ringtonemobilelegendshd.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.FILENAME");

                if(fileName != null && fileName.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.zalretec.ringtonemobilelegendshd.extra.MERGE_AND_DELETE", false);
                    if(mergeAndDelete)
                    {
                        // A merge load whose name has no registered map changes nothing and sends
                        // no LOADED broadcast.
                        if(mergeAndDelete(fileName))
                        {
                            markChanged();

                            broadcastLoaded(fileName);
                        }
                    }
                    else
                    {
                        // A plain load result is only taken when its file is still the current
                        // one.
                        if(fileName.equals(currentFile))
                        {
                            // If the map now registered under this name differs from the current
                            // map, the current entries are merged into it; if no map is
                            // registered, a new one is created and another load starts.
                            switchCurrentFile(fileName, true); // Tips: always merge

                            if(fileName.equals(nextFile))
                            {
                                nextFile = "";
                            }

                            // Counting the load as a change makes the next saveCurrentCache write
                            // the merged map back.
                            markChanged();

                            broadcastLoaded(fileName);

                            loadingFile = "";
                        }
                    }
                }
            }
            else if("com.zalretec.ringtonemobilelegendshd.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.FILENAME");

                if(fileName != null && fileName.equals(loadingFile))
                {
                    broadcastCancelled(fileName);

                    loadingFile = "";
                }
            }
            else if("com.zalretec.ringtonemobilelegendshd.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.FILENAME");

                // A missing file in a merge load is remembered in preferences so loadIfNeeded
                // stops asking for it; a missing file in a plain load is reported as an error.
                boolean mergeAndDelete = intent.getBooleanExtra("com.zalretec.ringtonemobilelegendshd.extra.MERGE_AND_DELETE", false);
                if(mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else
                {
                    if(fileName != null && fileName.equals(loadingFile))
                    {
                        broadcastError();

                        loadingFile = "";
                    }
                }
            }
            else if("com.zalretec.ringtonemobilelegendshd.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.FILENAME");

                // Errors in merge loads are dropped without marking the file, so a later
                // loadIfNeeded asks for it again.
                boolean mergeAndDelete = intent.getBooleanExtra("com.zalretec.ringtonemobilelegendshd.extra.MERGE_AND_DELETE", false);
                if(!mergeAndDelete)
                {
                    if(fileName != null && fileName.equals(loadingFile))
                    {
                        broadcastError();

                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the results of requests made by requestDownloadedUpdate, which put the download's
     * URI and path in the KEY and PATH extras read here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.zalretec.ringtonemobilelegendshd.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.KEY");
                if(fromUri != null && fromUri.length() > 0)
                {
                    String toPath = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.PATH");

                    // The request carried a copy of the downloader's extras, from which the
                    // downloader receiver removes AUTOPLAY once it has played the track itself.
                    boolean autoPlay = intent.getBooleanExtra("com.zalretec.ringtonemobilelegendshd.extra.AUTOPLAY", false);
                    if(autoPlay)
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.zalretec.ringtonemobilelegendshd.extra.AUTOPLAY_INTENT");
                        if(pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch(PendingIntent.CanceledException canceledException)
                            {
                                // Trap any cancelled pending intents...
                            }
                        }
                    }

                    // Listeners get DOWNLOADED either way; only a pending download also ends the
                    // count, so a download this service did not count leaves the count unchanged.
                    if(isPending(fromUri))
                    {
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        finishDownload();
                    }
                    else
                    {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if("com.zalretec.ringtonemobilelegendshd.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // Cancelled or failed updates send no broadcast and only end the count of a
                // pending download.
                String fromUri = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.KEY");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(isPending(fromUri))
                    {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            }
            else if("com.zalretec.ringtonemobilelegendshd.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.KEY");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(isPending(fromUri))
                    {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Returns the part after the last forward slash, or after the last backslash when there is no
     * forward slash: /c/d/a.mp3 gives a.mp3, C:\d\a.mp3 gives a.mp3, a plain a.mp3 is returned as
     * it is, and null gives an empty string.
     */
    private static String fileBaseName(String filePath)
    {
        String r = filePath;
        if(r == null)
        {
            r = "";
        }
        else
        {
            int p = filePath.lastIndexOf('/');
            if(p < 0)
            {
                p = filePath.lastIndexOf('\\');
            }
            if(p < 0)
            {
                r = filePath;
            }
            else
            {
                r = filePath.substring(p + 1);
            }
        }
        return r;
    }

    /**
     * Asks the AudioCacheUpdater service to record a finished download in the named cache file,
     * and does nothing unless the file name, URI and path are all non-empty. The downloader
     * broadcast's extras are copied first and the three values are put over them, so these values
     * replace any copied extra with the same key. ContextCompat starts the updater as a foreground
     * service from API 26 on and as a plain service before that.
     */
    private void requestDownloadedUpdate(String audioCacheFileName, String fromUri, String toPath, Intent downloadIntent)
    {
        if(audioCacheFileName != null && !audioCacheFileName.isEmpty())
        {
            if(fromUri != null && !fromUri.isEmpty())
            {
                if(toPath != null && !toPath.isEmpty())
                {
                    Intent intent = new Intent("com.zalretec.ringtonemobilelegendshd.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if(downloadIntent != null)
                    {
                        intent.putExtras(downloadIntent.getExtras());
                    }
                    intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                    intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.KEY", fromUri);
                    intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PATH", toPath);
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Registers the given cache map with the given name.
     *
     * @param name The cache map ID to associate with the given cache map
     * @param cacheMap The cache map to be associated with the given name, or null to remove the association
     */
    public static void registerCacheMap(String name, AudioCacheMap cacheMap)
    {
        if(name != null && name.length() > 0)
        {
            // Created on first registration; ConcurrentHashMap rejects null keys and values, which
            // the name check and the null-map branch keep out.
            if(cache_maps == null)
            {
                cache_maps = new ConcurrentHashMap<>();
            }

            if(cache_maps != null)
            {
                if(cacheMap != null)
                {
                    cache_maps.put(name, cacheMap);
                }
                else
                {
                    // A null map removes the name, so a later findCacheMap for it returns null.
                    cache_maps.remove(name);
                }
            }
        }
    }

    /**
     * Returns the cache map with the given ID.
     *
     * @param name The cache map ID to look for
     *
     * @return The cache map, or null if not found
     */
    public static AudioCacheMap findCacheMap(String name)
    {
        AudioCacheMap r = null;

        if(name != null && name.length() > 0)
        {
            if(cache_maps != null)
            {
                r = cache_maps.get(name);
            }
        }

        return r;
    }

    /**
     * Marks the current cache map as changed.
     */
    private void markChanged()
    {
        // Status changes, finished loads and merges all set this, and hasChangedSinceSave compares
        // it with lastSaveTime.
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Initiates a background save of the current cache map, if it has been changed since it was last saved.
     */
    private void saveCurrentCache()
    {
        // With no current file name startSaving does nothing, so an unnamed map is not saved here.
        if(hasChangedSinceSave())
        {
            startSaving(currentFile, cache);
        }
    }

    /**
     * Turns the results of file deletions reported by a map into DELETED or ERROR broadcasts; each
     * map that becomes current here is given this listener.
     */
    private AudioCacheMap.MapDeleteListener mapDeleteListener = new AudioCacheMap.MapDeleteListener()
    {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean result)
        {
            if(result)
            {
                broadcastDeleted(fromUri, toPath);
            }
            else
            {
                // The message is the unable_to_delete_file string, filled in with the path.
                broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Starts a background save of the given cache map under the given file name, unless that file is already being saved.
     *
     * @param fileName Identifies the cache map to the user interface
     * @param cacheMap The cache map to save for the given file
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap)
    {
        if(fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFile))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the file name, so the map is registered under that name
            // before the saver starts and findCacheMap returns it for that name.
            registerCacheMap(fileName, cacheMap);
            intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FILENAME", fileName);
            savingFile = fileName;
            // Recorded now and copied into lastSaveTime only when SAVED arrives: a save started at
            // 1000 ms with a change at 1500 ms leaves 1500 > 1000, so that change is saved next
            // time.
            saveStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Tells listeners that a file's map has been loaded, or merged into the current one.
     */
    final void broadcastLoaded(String fileName)
    {
        Intent broadcast = new Intent();

        broadcast.setAction("com.zalretec.ringtonemobilelegendshd.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Reports a removed cached file with both its source URI and the path that was removed.
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent broadcast = new Intent();

        broadcast.setAction("com.zalretec.ringtonemobilelegendshd.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.zalretec.ringtonemobilelegendshd.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Shares the ERROR action with broadcastError, but carries the URI in FILE and a text in
     * ERROR_MESSAGE.
     */
    final void broadcastFileError(String fromUri, String message)
    {
        Intent broadcast = new Intent();

        broadcast.setAction("com.zalretec.ringtonemobilelegendshd.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalretec.ringtonemobilelegendshd.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FILE", fromUri);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent by both the downloader and the updater receivers, so listeners get one action whichever
     * path recorded the download.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent cachedBroadcast = new Intent();

        cachedBroadcast.setAction("com.zalretec.ringtonemobilelegendshd.AudioCache.broadcast.DOWNLOADED");
        cachedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        cachedBroadcast.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FROM_URI", fromUri);
        cachedBroadcast.putExtra("com.zalretec.ringtonemobilelegendshd.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(cachedBroadcast);
    }

    /**
     * Used for cancelled saves and cancelled plain loads alike; only the file name in FILENAME
     * tells the two apart.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent broadcast = new Intent();

        broadcast.setAction("com.zalretec.ringtonemobilelegendshd.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Static, so registrations outlive any one service instance; registerCacheMap writes it,
     * findCacheMap reads it and mergeAndDelete removes merged names directly.
     */
    private static Map<String, AudioCacheMap> cache_maps;

    /**
     * With no registered map for the name, a new empty map replaces the current one without
     * merging, is registered under the name, and a load of the file starts; with a registered map,
     * that map gets this service's listeners, takes the current entries when merge is set, and
     * becomes current.
     */
    private void switchCurrentFile(String latestFileName, boolean merge)
    {
        AudioCacheMap newMap = findCacheMap(latestFileName);

        if(newMap == null)
        {
            cache = new AudioCacheMap(mapDeleteListener);
            cache.statusListener = statusListener;
            registerCacheMap(latestFileName, cache);
            loadFile(latestFileName);
        }
        else
        {
            newMap.deleteListener = mapDeleteListener;
            newMap.statusListener = statusListener;
            // Merging is skipped when both refer to one map, as on the second pass after the load
            // started above.
            if(merge && cache != null && newMap != cache)
            {
                newMap.mergeFrom(cache);
            }
            cache = newMap;
        }
        // Set last, so that the LOADED result of a load started above matches currentFile and is
        // accepted.
        currentFile = latestFileName;
    }

    /**
     * Merges the loaded cache map of the given file into the current one, then deletes that file and marks it as not found.
     *
     * @param fileName The file whose cache map was loaded
     *
     * @return True if a loaded cache map was found and merged, false if not
     */
    private boolean mergeAndDelete(String fileName)
    {
        // The current file is never merged into itself.
        if(fileName != null && fileName.length() > 0 && !fileName.equals(currentFile))
        {
            AudioCacheMap loadedMap = findCacheMap(fileName);

            if(loadedMap != null)
            {
                loadedMap.deleteListener = mapDeleteListener;
                loadedMap.statusListener = statusListener;
                // The current entries are merged into the loaded map, which then becomes current
                // and is registered under the current file name.
                if(loadedMap != cache && cache != null)
                {
                    loadedMap.mergeFrom(cache);
                }
                cache = loadedMap;
                registerCacheMap(currentFile, cache);

                // getFileStreamPath resolves the name inside the app's private files directory;
                // the file is deleted in the background only if it exists.
                File file = getFileStreamPath(fileName);
                String absolutePath = file.getAbsolutePath();
                if(file.exists())
                {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                        @Override
                        public void onDeleted(boolean result)
                        {
                            // Nothing to do once the merged file is gone
                        }
                    }).execute(absolutePath);
                }

                // Marked as not found and unregistered under its old name, so loadIfNeeded no
                // longer requests it and findCacheMap no longer returns it.
                markNotFound(this, fileName);

                if(fileName != null && fileName.length() > 0 && cache_maps != null)
                {
                    cache_maps.remove(fileName);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Saves the given file to persistent storage.
     *
     * @param fileName The ID of the file to save
     */
    private void saveFor(String fileName)
    {
        // Always saves the current map, whatever name is given.
        startSaving(fileName, cache);
    }

    /**
     * Marks the current cache as saved as of the start of the save that finished, so a change made
     * while that save ran still counts as unsaved.
     */
    private void markSaved()
    {
        lastSaveTime = saveStartTime;
    }

    /**
     * Returns true if the current cache has been changed since it was last saved to disk, false if not.
     *
     * @return  True if the current cache has been changed since it was last saved to disk, false if not
     */
    private boolean hasChangedSinceSave()
    {
        // Both times start at zero, so a service whose map has not changed reports no change.
        return lastChangeTime > lastSaveTime;
    }

    private void addPending(String fromUri)
    {
        if(pendingDownloads == null)
        {
            // ArraySet holds a few URIs compactly; a URI added twice is held once.
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    final boolean isPending(String fromUri)
    {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    private void removePending(String fromUri)
    {
        if(pendingDownloads != null)
        {
            pendingDownloads.remove(fromUri);

            if(pendingDownloads.isEmpty())
            {
                // Dropping the empty set lets isPending answer false through its null check.
                pendingDownloads = null;
            }
        }
    }

    /**
     * Ends one counted download. Two downloads make the count 2; the first finish leaves 1 and the
     * service in the foreground, and the second reaches 0, saves a changed map and removes the
     * notification with stopForeground(true). An extra call is clamped back to 0.
     */
    private void finishDownload()
    {
        --activeDownloads;

        if(activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }

    /**
     * Returns true when the download is handled, and false when there is no map, the URI is empty
     * or DownloadPolicy refuses. A URI that is already pending returns true at once without
     * touching the count. Otherwise the count rises and the service enters the foreground before
     * any check; each early exit calls finishDownload to undo that, and a started download is
     * ended later by one of the receivers.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
    {
        if(isPending(fromUri))
        {
            return true; // Already attempting to download
        }

        Notification notification = notificationBuilder()
                .setContentText("")
                .build();

        ++activeDownloads;

        // Uses the same notification id as the progress updates, so they edit this foreground
        // notification; its text stays empty until the first PROGRESS arrives.
        startForeground(R.id.audio_download_notification, notification);

        if(cache != null && fromUri != null && fromUri.length() > 0)
        {
            // Without overwrite, an entry whose file still exists is set READY and reported as
            // ALREADY_IN_CACHE; if the recorded file is gone, it is downloaded again.
            if(!overwrite && cache.isInCache(fromUri))
            {
                String filePath = cache.getPath(fromUri);

                if(new File(filePath).exists())
                {
                    cache.setState(fromUri, CacheItem.CacheState.READY);

                    Intent cachedBroadcast = new Intent();

                    cachedBroadcast.setAction("com.zalretec.ringtonemobilelegendshd.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cachedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedBroadcast.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FROM_URI", fromUri);
                    cachedBroadcast.putExtra("com.zalretec.ringtonemobilelegendshd.extra.TO_PATH", filePath);

                    broadcastManager.sendBroadcast(cachedBroadcast);

                    finishDownload();
                    return true;
                }
            }

            if(DownloadPolicy.canDownload())
            {
                cache.setState(fromUri, CacheItem.CacheState.QUEUED);

                // Creates the cache directory if it is missing; the result of mkdirs, which is
                // false when the directory already exists, is not checked.
                new File(cache.getCacheDirectory()).mkdirs();

                // A new path is assigned on every download, even for an existing entry, and stored
                // before the intent reads it back with getPath.
                String filePath = cache.newPath(fromUri);
                cache.setPath(fromUri, filePath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.TO_PATH", cache.getPath(fromUri));
                downloadIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.AUTOPLAY", autoPlay);
                // Tagging the request with the current file name lets the downloader receiver tell
                // later whether the download belongs to the map that is still current.
                downloadIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.TIMESTAMP", System.currentTimeMillis());

                if(autoPlayIntent != null)
                {
                    downloadIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }

                // The downloader is always told not to overwrite; the overwrite argument only
                // decides whether an existing cached file is reused above.
                downloadIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.OVERWRITE", false);

                ArrayList<String> rejectedMimeTypes = new ArrayList<>();
                rejectedMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.zalretec.ringtonemobilelegendshd.extra.UNACCEPTABLE_MIME_TYPES", rejectedMimeTypes);

                startService(downloadIntent);

                // Once pending, a second request for the same URI returns at the top until a
                // result removes it.
                addPending(fromUri);

                return true;
            }
        }

        // No map, an empty URI or a refusal by DownloadPolicy undoes the count taken above.
        finishDownload();
        return false;
    }

    public final boolean queueDownload(String fromUri)
    {
        // Same as a call to download with no overwrite and no autoplay.
        return download(fromUri, false, false, null);
    }

    /**
     * Makes the given file the current one, saving the previous current cache map first.
     *
     * @param fileName The file to switch to
     */
    public final void changeFile(String fileName)
    {
        if(fileName.length() > 0)
        {
            if(cache != null)
            {
                if(fileName.equals(currentFile))
                {
                    return;
                }

                // With no current file, the entries of the unnamed map go into the new file's map,
                // provided a map is already registered under that name.
                if(currentFile == null || currentFile.length() <= 0)
                {
                    switchCurrentFile(fileName, true);
                    return;
                }

                // The outgoing map is registered under its own name and saved before the switch,
                // and no merge follows, so the two files stay separate.
                registerCacheMap(currentFile, cache);
                saveFor(currentFile);
            }

            // Also reached when there is no current map; switchCurrentFile then creates or picks
            // the map for the name.
            switchCurrentFile(fileName, false);
        }
    }

    /**
     * Starts loading the given file for merging into the current cache, unless it is the current file or was marked as not found.
     *
     * @param fileName The file to load into the cache
     */
    public final void loadIfNeeded(String fileName)
    {
        if(fileName.length() > 0)
        {
            boolean notFound = false;

            // Reads the flag written by markNotFound; a file flagged there is not requested.
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(preferences != null)
            {
                notFound = preferences.getBoolean("notfound_" + fileName, false);
            }

            if(!notFound && !fileName.equals(currentFile))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FILENAME", fileName);
                // MERGE_AND_DELETE makes the loader receiver merge rather than switch, and
                // loadingFile is left alone, so this load neither blocks nor gets matched with
                // loadFile requests.
                intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Initialised with the instance, before statusListener exists, so onCreate attaches the status
     * listener; it is null after onDestroy, which every wrapper below checks.
     */
    AudioCacheMap cache = new AudioCacheMap(mapDeleteListener);

    /**
     * Asks the downloader to cancel only when the entry is QUEUED or DOWNLOADING; the state and
     * the count change later, when FileDownloaderReceiver gets the CANCELLED or ERROR result.
     */
    public final void cancelDownload(String fromUri)
    {
        if(cache != null && fromUri != null && fromUri.length() > 0)
        {
            CacheItem.CacheState state = cache.getState(fromUri);

            if(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
            {
                Intent intent = new Intent("com.zalretec.ringtonemobilelegendshd.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FROM_URI", fromUri);
                intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.AUDIO_CACHE_FILENAME", currentFile);

                startService(intent);
            }
        }
    }

    /**
     * Returns true when the entry is in the cache, whether or not a file was found, and false when
     * there is no map, the URI is empty, DownloadPolicy refuses, or the URI is not cached. An
     * existing file is deleted in the background and the entry is updated and announced from the
     * callback; a missing file resets the entry at once with no DELETED broadcast; an empty path
     * changes nothing.
     */
    public final boolean deleteDownload(final String fromUri)
    {
        if(cache != null && fromUri != null && fromUri.length() > 0)
        {
            if(DownloadPolicy.canDownload())
            {
                if(cache.isInCache(fromUri))
                {
                    final String path = cache.getPath(fromUri);

                    if(path != null && path.length() > 0)
                    {
                        if(new File(path).exists())
                        {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                            {
                                @Override
                                public void onDeleted(boolean result)
                                {
                                    if(result)
                                    {
                                        // fromUri and path are final so this callback can still
                                        // use them once the deletion finishes.
                                        cache.setDownloaded(fromUri, false);
                                        cache.setState(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, path);
                                    }
                                    else
                                    {
                                        broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);

                            return true;
                        }
                        else
                        {
                            cache.setDownloaded(fromUri, false);
                            cache.setState(fromUri, CacheItem.CacheState.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    // We're *indirectly* an AudioCacheMap, so let's expose some of what we wrap...

    private CacheStatusListener statusListener = new CacheStatusListener()
    {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheState state)
        {
            // Each status change makes the map count as unsaved, so the next saveCurrentCache
            // writes it.
            markChanged();

            Intent broadcast = new Intent();
            broadcast.setAction("com.zalretec.ringtonemobilelegendshd.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum name, with the URI in FILE.
            broadcast.putExtra("com.zalretec.ringtonemobilelegendshd.extra.STATUS", state.name());
            broadcast.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(broadcast);

            if(externalListener != null)
            {
                externalListener.onStatusChanged(fromUri, state);
            }
        }
    };

    /**
     * These setters forward to the current map and do nothing when there is none, such as after
     * onDestroy.
     */
    public final void setProgress(String fromUri, int progress)
    {
        if(cache != null)
        {
            cache.setProgress(fromUri, progress);
        }
    }

    public final void setState(String fromUri, CacheItem.CacheState state)
    {
        if(cache != null)
        {
            cache.setState(fromUri, state);
        }
    }

    public final void setDownloaded(String fromUri, boolean downloaded)
    {
        if(cache != null)
        {
            cache.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * With no map an empty item is returned instead of null.
     */
    public final CacheItem getCacheItem(String fromUri)
    {
        CacheItem r;

        if(cache != null)
        {
            r = cache.getItem(fromUri);
        }
        else
        {
            r = CacheItem.empty();
        }

        return r;
    }

    /**
     * False when there is no map.
     */
    public final boolean hasEntry(String fromUri)
    {
        boolean r = false;

        if(cache != null)
        {
            r = cache.hasEntry(fromUri);
        }

        return r;
    }

    public final boolean isInCache(String fromUri)
    {
        boolean r = false;

        if(cache != null)
        {
            r = cache.isInCache(fromUri);
        }

        return r;
    }

    /**
     * The absolute file path of a cached track's stored path. The map stores absolute paths, which
     * are returned as they are; another is taken to lie in the cache directory.
     */
    public final String getCachePath(String path)
    {
        // With a cache directory of /c, a.mp3 becomes /c/a.mp3 while /x/a.mp3 stays as it is; with
        // no map the path comes back as given.
        return new File(path).isAbsolute() || cache == null ? path : new File(cache.getCacheDirectory(), path).getPath();
    }

    /**
     * An empty string when there is no map; otherwise whatever the map stores for the URI.
     */
    public final String getPath(String fromUri)
    {
        String r = "";

        if(cache != null)
        {
            r = cache.getPath(fromUri);
        }

        return r;
    }
}
