/*
 * Runs playlist work on the IntentService worker thread for LOAD, EXPAND and SAVE actions, one
 * intent at a time. The result is kept in a static playlist that other code reads through
 * getCurrentPlaylist and is announced by local broadcasts. Every step is recorded both in the
 * status field and in private shared preferences, so any ContextWrapper can poll progress through
 * the static getStatus helpers. CANCEL is handled in onStartCommand on the main thread, where it
 * flags and cancels the running loader or expander. The worker then checks those flags before it
 * publishes a result.
 */
package com.zalretec.ringtonemobilelegendshd;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio480325_PlaylistManager extends IntentService
{
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the main thread by a CANCEL and read on the worker thread, hence volatile; it
     * stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance while the process lives. It is replaced by a
     * successful LOAD or EXPAND or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile Playlist.PlaylistLoader loadTask;
    /**
     * Mirrors the last value written by setStatus and is read by broadcastError and onDestroy.
     */
    private volatile PlaylistStatus status;

    public Audio480325_PlaylistManager()
    {
        super("Audio480325_PlaylistManager");
        // Only the field starts as UNKNOWN; the stored preference keeps the previous instance's
        // value until the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist from this intent
     * loads whatever its age. Without the extra, onHandleIntent would use a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.zalretec.ringtonemobilelegendshd.Audio480325.PlaylistManager.action.LOAD", null, context, Audio480325_PlaylistManager.class);
        intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only when it ends in FRESH, and returns null for STALE, NOT_FOUND,
     * ERROR_LOADING or a cancel. The new loader is stored in loadTask so that CANCEL and onDestroy
     * can reach it while it runs.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        loadTask = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loadTask != null)
        {
            PlaylistStatus errorStatus;
            try
            {
                // The clock is read before loading, so the age is measured against the start of
                // the load.
                long currentTimeMillis = System.currentTimeMillis();
                loadTask.load(this, filename);
                // A cancelled load returns null without changing the status, and the caller reports
                // the cancel. A failed one returns null in ERROR_LOADING.
                if (!loadTask.isCancelled() && !loadTask.hasFailed())
                {
                    long age = currentTimeMillis - loadTask.timestamp;
                    // For example, with a one-day limit of 86,400,000 ms, a file stamped
                    // 90,000,000 ms ago is STALE. So is a timestamp later than now, which gives a
                    // negative age.
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loadTask.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sets currentPlaylist and sends
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                if (loadTask.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            catch (FileNotFoundException filenotfoundexception)
            {
                // FileNotFoundException is an IOException, so it has to be caught first to report
                // NOT_FOUND rather than ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the stored status so callers without a service instance can poll it, and gives UNKNOWN
     * if nothing was stored. Only setStatus writes this key, always with an enum name, which
     * valueOf needs.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.zalretec.ringtonemobilelegendshd.Audio480325.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Shared by the action and broadcast names; the extra keys use a different prefix.
     */
    public static String getActionPrefix()
    {
        return "com.zalretec.ringtonemobilelegendshd.Audio480325.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist without changing status or sending a broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, and any IOException all end in ERROR_SAVING
     * with an error broadcast. Success gives SAVED and PLAYLIST_SAVED. The wrapping loader
     * replaces loadTask, so CANCEL acts on the save too.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask == null)
                return;
            try
            {
                loadTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.zalretec.ringtonemobilelegendshd.Audio480325.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(intent);
                return;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the field first, then persists it. commit() writes synchronously on the worker thread
     * before the next step.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.zalretec.ringtonemobilelegendshd.Audio480325.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra holds whatever the field is at that moment, so callers must call setStatus
     * before this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.zalretec.ringtonemobilelegendshd.Audio480325.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Like the helpers below, this reads the stored status. A status left at LOADING or EXPANDING
     * by a process that stopped mid-work stays there until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through it and
        // stays inside the app.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The service is destroyed when its queue empties or after stopSelf from CANCEL. An
        // unfinished load is marked cancelled, but not while the status is SAVING.
        if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isLoading() || loadTask.isSaving()))
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending()))
            expandTask.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent or any other action, including a queued CANCEL, does nothing here.
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.zalretec.ringtonemobilelegendshd.Audio480325.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME");
                // The one-day default max age applies only when the extra is absent.
                long maxAge = intent.getLongExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // An empty filename fails at once with ERROR_LOADING and no loader is created.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // The cancel checks come after the load returns, so a cancel replaces whatever
                // status the load set, even FRESH, with CANCELLED_LOADING.
                if (cancelled || loadTask != null && loadTask.isCancelled() || expandTask != null && expandTask.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.zalretec.ringtonemobilelegendshd.Audio480325.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is set before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    return;
                } else
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.zalretec.ringtonemobilelegendshd.Audio480325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }
            } else
            if ("com.zalretec.ringtonemobilelegendshd.Audio480325.PlaylistManager.action.EXPAND".equals(action))
            {
                // EXPAND works on the playlist left by an earlier LOAD, EXPAND or
                // setCurrentPlaylist, and fails with ERROR_EXPANDING if there is none.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                boolean saveAfterExpanding = false;
                // All four resource ids must be given. An absent extra gives 0, and getStringArray
                // throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME");
                // A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    saveAfterExpanding = true;
                Playlist expandedPlaylist;
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expandTask != null)
                        {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = expandTask;
                            // Playback settings are copied so that the expanded playlist keeps the
                            // folder, source, shuffle and repeat modes of the current one.
                            expander.folder = playlist.folder;
                            expander.source = playlist.source;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        } else
                        {
                            expandedPlaylist = null;
                        }
                    } else
                    {
                        expandedPlaylist = null;
                    }
                }
                // A CANCEL that arrives during expand() is caught here, so the result is dropped
                // and not published.
                if (expandTask != null && expandTask.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null)
                {
                    // Order: status EXPANDED, then AudioService, then currentPlaylist with the
                    // broadcast, then an optional save that moves the status on to SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.zalretec.ringtonemobilelegendshd.Audio480325.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            if ("com.zalretec.ringtonemobilelegendshd.Audio480325.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared playlist. If there is none, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME"));
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid)
    {
        // This runs on the main thread, so it reaches work already running in onHandleIntent
        // instead of waiting in the queue. The intent is still passed to super, so it is queued
        // and then ignored.
        if (intent != null && "com.zalretec.ringtonemobilelegendshd.Audio480325.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loadTask != null)
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expandTask != null)
                expandTask.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startid);
    }
}
