/*
 * Runs playlist jobs on an IntentService worker thread: loading a saved playlist from a file,
 * expanding the current playlist with tracks from string-array resources, and saving it to a file.
 * Each job records its progress as a PlaylistStatus. The status is held in a field and also
 * committed to shared preferences, so the static helpers can read it through any ContextWrapper.
 * Results go out as local broadcasts that carry the file name, the playlist id or the status name.
 * A loaded or expanded playlist becomes the static current playlist, which later expand and save
 * jobs read, so one of those must succeed first. A cancel intent is handled on the main thread by
 * flagging the loader and expander the worker is using.
 */
package com.zalretec.ringtonemobilelegendshd;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The worker handles one intent at a time, in arrival order, while onStartCommand and onDestroy
 * run on the main thread. The volatile fields carry the loader, expander, cancel flag and status
 * between these threads.
 */
public class Audio480326_PlaylistManager extends IntentService {

    /**
     * This field is static, so it outlives a single service instance: a load in one start and a
     * later expand or save in another both use it.
     */
    private static Playlist currentPlaylist;
    /**
     * Names the preference file where setStatus stores the last status and loadStatus reads it.
     */
    private static final String PREFS_NAME = "com.zalretec.ringtonemobilelegendshd.Audio480326.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Every action and broadcast name below is built from this prefix. It is a method returning a
     * literal, so the field initializers that call it all get the same value whatever their order.
     */
    public static String getActionPrefix() {
        return "com.zalretec.ringtonemobilelegendshd.Audio480326.PlaylistManager.";
    }
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_FILENAME = "com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Sets a maximum age of zero, which loadPlaylist treats as accepting a playlist of any age;
     * without this extra the load would default to one day.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio480326_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private LocalBroadcastManager broadcastManager;
    /**
     * The loader and expander are kept in fields rather than locals so that onStartCommand and
     * onDestroy can reach the running job and mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a cancel intent; the worker reads it after a load and before an
     * expand.
     */
    private volatile boolean canceled;
    /**
     * Mirrors the value last passed to setStatus, and every broadcast reports its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio480326_PlaylistManager() {
        super("Audio480326_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, so the file being written is not cut off when the
        // service stops. Any other running loader job is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here and not in onHandleIntent, because the worker is busy with
            // the job to be cancelled and would reach a queued cancel intent only after that job
            // ends.
            if (ACTION_CANCEL.equals(action)) {
                canceled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent is passed on, cancel included, and queued for onHandleIntent, whose cancel
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is stored before any work starts, so isLoadingOrExpanding reports
                // true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the default is 24 × 60 × 60 × 1000 = 86,400,000 ms,
                // which is one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // A cancelled load broadcasts an error with status CANCELLED_LOADING even when
                    // a playlist was read, so receivers never get a loaded broadcast for a
                    // cancelled job.
                    if (canceled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED)
                                .addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast is sent, so a
                            // receiver that calls getCurrentPlaylist sees the new one.
                            setCurrentPlaylist(playlist);
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                        return;
                    }

                    // Reached for a stale, missing or unreadable file. The status extra tells
                    // which (STALE, NOT_FOUND, ERROR_LOADING).
                    final Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED)
                            .addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(resultIntent);
                } else {
                    // A null or empty file name fails at once with ERROR_LOADING, and no loader is
                    // created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already made current by a load or an earlier expand.
                // Without one, the job ends with ERROR_EXPANDING and an error that carries neither
                // a file name nor an id.
                final Playlist playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand != null) {
                    final String originalPlaylistId = playlistToExpand.id;
                    // Each missing resource id defaults to 0. Each id must name a string array for
                    // getStringArray to return one.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty name turns saving off here. A missing name gives null, which
                    // is not equal to "", so with the flag set the save still runs and fails. For
                    // example, no EXTRA_FILENAME with the flag true gives saveAfterExpanding true,
                    // then savePlaylist(…, null), then ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // The flag is checked before any resources are read, so a cancel that arrived
                    // earlier stops this job before it starts.
                    if (canceled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander copies id, name, folder, source and the two modes
                            // from the current playlist, so only the tracks change.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.folder = playlistToExpand.folder;
                                expander.source = playlistToExpand.source;
                                expander.shuffleMode = playlistToExpand.shuffleMode;
                                expander.repeatMode = playlistToExpand.repeatMode;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander can be cancelled from onStartCommand or onDestroy while
                    // expand runs.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        // EXPANDED is stored before the broadcast and before any save, which then
                        // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before the current
                        // playlist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED)
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }

                        // The save runs in the same worker call, so its saved or error broadcast
                        // always follows the expanded broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING here makes isSavingOrExpanding true even for a save that fails
                // its input checks; savePlaylist sets SAVING again when the inputs are valid.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio480326_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. The stored text must be a constant name, as
     * setStatus writes it, because valueOf rejects any other.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Uses the stored status, not the instance field, so callers without a reference to the
     * running service can ask. It returns true while the stored value is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The status extra lets receivers tell a cancel from a failure, for example CANCELLED_LOADING
     * versus ERROR_LOADING. The file name and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the stored status is already updated when the caller goes on
     * to send its broadcast, and loadStatus agrees with what receivers are told.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, status.name());
                prefsEditor.commit();
            }
        }

    }

    /**
     * Returns the playlist only when it was read without failure or cancel and is recent enough.
     * Every other outcome returns null and leaves the reason in the status; a cancel leaves it at
     * LOADING for the caller to resolve.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist loadedPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the load, so the age does not include the time the read
                // takes.
                final long curTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancel returns without setting any status; onHandleIntent then records
                // CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return loadedPlaylist;
                }

                // a non-positive maximum age accepts a playlist of any age
                final long playlistAge = curTimeMillis - loader.timestamp;
                // Example with maxAgeMillis 86,400,000: a timestamp of 1,000 and a current time of
                // 5,000 give an age of 4,000, which is accepted as FRESH. An age of 90,000,000, or
                // a negative age from a timestamp later than now, gives STALE.
                if ((maxAgeMillis <= 0L) || ((playlistAge >= 0L) && (playlistAge <= maxAgeMillis))) {
                    loadedPlaylist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * A null playlist, or a null or empty name, ends with ERROR_SAVING and an error broadcast that
     * carries the file name. The loader field is replaced with one built from the playlist, so
     * cancel requests and onDestroy's SAVING check apply to this save.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean errorSaving = playlist == null || filename == null || "".equals(filename);

        if (!errorSaving) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // SAVED is reached only when save returned without an IOException; the saved
                // broadcast carries the file name.
                setStatus(PlaylistStatus.SAVED);

                final Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_SAVED)
                        .addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(resultIntent);
            } catch (IOException e) {
                e.printStackTrace();
                errorSaving = true;
            }
        }

        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
