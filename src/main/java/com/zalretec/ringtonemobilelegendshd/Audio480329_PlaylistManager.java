/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one action
 * intent at a time, and reports each outcome as an app-local broadcast. Every step records a
 * PlaylistStatus in shared preferences through updateStatus, so the static helpers such as
 * readStatus and isLoadingOrExpanding can query progress from any ContextWrapper. A loaded or
 * expanded playlist is kept in the static loadedPlaylist, and the expand and save actions work on
 * it, so a load or setLoadedPlaylist must come first. Cancel intents are caught in onStartCommand,
 * which sets flags that the worker checks after each operation.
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
 * onHandleIntent runs on the IntentService worker thread, while onStartCommand and onDestroy run
 * on the main thread, which is why the fields shared between them are volatile.
 */
public class Audio480329_PlaylistManager extends IntentService {
    /*
     * Actions
     */
    private static final String ACTION_CANCEL               = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND               = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_LOAD                 = getActionPrefix() + "action.LOAD";
    /**
     * getActionPrefix() returns a literal, so these static initializers get the full string
     * whatever order the fields are declared in.
     */
    private static final String ACTION_SAVE                 = getActionPrefix() + "action.SAVE";
    
    /*
     * Broadcast intents
     */
    public static final String ERROR_PLAYLIST_BROADCAST                     = getActionPrefix() + "broadcast.ERROR";
    /**
     * Error and not-loaded broadcasts carry EXTRA_STATUS with a PlaylistStatus name, which tells
     * receivers why the request ended.
     */
    public static final String PLAYLIST_EXPANDED_BROADCAST                  = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_LOADED_BROADCAST                    = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST                = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED_BROADCAST                     = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    
    /*
     * Extras
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID           = "com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME                      = "com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or less skips the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses one day instead.
     */
    static final String EXTRA_MAX_AGE_MILLISECS             = "com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID            = "com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING          = "com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS                 = "com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID                  = "com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID                 = "com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID            = "com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /*
     * SharedPreferences stuff
     */
    private static final String PREFERENCES_FILENAME = getActionPrefix().
        substring(0, getActionPrefix().length() - 1);
    /**
     * PREFERENCES_FILENAME is the action prefix without its trailing dot, and the status is stored
     * under this key as an enum name that readStatus turns back with valueOf.
     */
    private static final String PREFERENCE_STATUS    = "STATUS";
    
    /**
     * Holds the last status passed to updateStatus; broadcastError and the not-loaded broadcast
     * send its name.
     */
    private volatile PlaylistStatus status      = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for each load or save so that onStartCommand and onDestroy can mark the current one
     * CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    // This is so we can cancel.
    private volatile boolean cancelled;
    
    /**
     * Assigned in onCreate, before any intent is handled; every broadcast goes through it, so only
     * receivers in this app process get them.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static so that it outlives this service instance, which IntentService stops once its queue
     * is empty; later expand and save requests read it.
     */
    private static Playlist loadedPlaylist;
    
    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Audio480329_PlaylistManager() {
        super("Audio480329_PlaylistManager");
    }
    
    /**
     * Builds an explicit load intent for this service, which the caller then passes to
     * startService. The max age is set to 0, so the one-day default in onHandleIntent does not
     * apply to these intents.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result;
        
        result = new Intent(ACTION_LOAD, null, context,
            Audio480329_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        
        /*
         * A max age of 0 disables the age check.
         */
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return result;
    }
    
    /**
     * Returns null in four cases: cancel (status left as is), loader failure or IOException
     * (ERROR_LOADING), missing file (NOT_FOUND) and age check (STALE). Only a successful load sets
     * FRESH and hands the playlist to AudioService. Example: with maxAgeMilliSecs 86400000 and a
     * file timestamp 90000000 ms before now, the age exceeds the limit and STALE is returned.
     */
    private Playlist loadPlaylist(String playlistFilename,
            long maxAgeMilliSecs) {
        Playlist playlist;
        
        playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        
        if(loader != null) {
            try {
                long now;
                
                // The time is taken before the file is read, so the time spent loading is not
                // counted in the playlist's age.
                now = System.currentTimeMillis();
                
                loader.load(this, playlistFilename);
                
                // On cancel this returns null without changing status, and onHandleIntent reports
                // the cancel. On failure it returns null in ERROR_LOADING.
                if(loader.hasFailed() == true) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
                if(loader.isCancelled() || (loader.hasFailed() == true)) {
                    return playlist;
                }
                
                /*
                 * Check age of the playlist. If older than max, don't load.
                 */
                if(maxAgeMilliSecs > 0) {
                    long ageMilliSecs;
                    
                    ageMilliSecs = now - loader.timestamp;
                    
                    // A negative age means the stored timestamp is later than now, and that is
                    // also treated as STALE.
                    if((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs)) {
                        updateStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                
                playlist = loader.toPlaylist(this);
                
                updateStatus(PlaylistStatus.FRESH);
                
                // AudioService gets the playlist before onHandleIntent stores it in loadedPlaylist
                // and sends the loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch(FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            
            catch(IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Returns UNKNOWN when no status has been written yet. The value persists across service
     * instances, so it shows the last status written, not necessarily a running operation.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result;
        
        result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences settings;
        
        settings = contextWrapper.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        
        if((settings != null) && settings.contains(PREFERENCE_STATUS)) {
            result = PlaylistStatus.valueOf(settings.getString(
                PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }
    
    /**
     * Gets the prefix of the actions and broadcasts of this service.
     * 
     * @return The prefix of the actions and broadcasts of this service.
     */
    public static String getActionPrefix() {
        return "com.zalretec.ringtonemobilelegendshd.Audio480329.PlaylistManager.";
    }
    
    /**
     * Lets other code set the playlist that the expand and save actions work on, without loading a
     * file.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio480329_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }
    
    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * carrying the filename. Otherwise the status goes SAVING, then SAVED with a saved broadcast,
     * or ERROR_SAVING on IOException. The new loader replaces the field, so onStartCommand can
     * mark it cancelled, while onDestroy leaves it alone because the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if((playlist == null) || (playlistFilename == null) ||
                ("".equals(playlistFilename) == true)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }
        
        updateStatus(PlaylistStatus.SAVING);
        
        loader = new Playlist.PlaylistLoader(playlist);
        
        if(loader == null) {
            return;
        }
        
        try {
            loader.save(this, playlistFilename);
            updateStatus(PlaylistStatus.SAVED);
            
            Intent intent;
            
            intent = new Intent();
            intent.setAction(PLAYLIST_SAVED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
            broadcastManager.sendBroadcast(intent);
        }
        
        catch(IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }
    
    /**
     * commit() writes synchronously, so a readStatus call made after this returns sees the new
     * value; blocking is acceptable because this runs on the worker thread.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        
        SharedPreferences settings;
        
        settings = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        
        if(settings != null) {
            SharedPreferences.Editor editor;
            
            editor = settings.edit();
            
            if(editor != null) {
                editor.putString(PREFERENCE_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Sends the current status field, so callers must call updateStatus before this. Only the
     * non-null identifiers are added: the filename for load and save errors, the playlist id for
     * expand errors.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent;
        
        intent = new Intent();
        intent.setAction(ERROR_PLAYLIST_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Reads the persisted status, not the field, so it can be called without a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status;
        
        status = readStatus(contextWrapper);
        
        if((status == PlaylistStatus.LOADING) || 
                (status == PlaylistStatus.EXPANDING)) {
            return true;
        }
        
        return false;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status;
        
        status = readStatus(contextWrapper);
        
        if((status == PlaylistStatus.SAVING) || 
                (status == PlaylistStatus.EXPANDING)) {
            return true;
        }
        
        return false;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager
            .getInstance(this);
    }
    
    /**
     * A loader whose status is SAVING is not cancelled, so a save in progress can finish writing
     * its file; a running or pending expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        /*
         * Cancel a running loader, unless it is saving.
         */
        if((status != PlaylistStatus.SAVING) && (loader != null) &&
                ((loader.isLoading() == true) || (loader.isSaving() == true))) {
             loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if((expander != null) && ((expander.isRunning() == true) || 
                (expander.isPending() == true))) {
             expander.cancel();
        }
        
        super.onDestroy();
    }
    
    /**
     * Dispatches on the action; a null intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            
            if(ACTION_LOAD.equals(action) == true) {
                // LOADING is written before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                updateStatus(PlaylistStatus.LOADING);
                
                String playlistFilename;
                long maxAgeMillisecs;
                
                playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                    24*60*60*1000); //Default: 1 day
                
                // An empty or missing filename ends the load at once with ERROR_LOADING.
                if((playlistFilename == null) || 
                        ("".equals(playlistFilename) == true)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                
                final Playlist playlist;
                
                playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
                
                // A cancel takes priority over the result: even a playlist that loaded is not
                // stored or announced when a cancel flag is set.
                if((cancelled == true) || 
                        ((loader != null) && (loader.isCancelled() == true)) || 
                        ((expander != null) && (expander.isCancelled() == true))) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    
                    return;
                }
                
                // This covers NOT_FOUND, STALE and ERROR_LOADING; EXTRA_STATUS tells receivers
                // which of them it was.
                if(playlist == null) {
                    Intent loadIntent;
                    
                    loadIntent = new Intent();
                    loadIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadIntent.putExtra(EXTRA_STATUS, status.name());
                    loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcastManager.sendBroadcast(loadIntent);
                    
                    return;
                }
                
                if(playlist != null) {
                    /*
                     * The broadcast carries only the filename and the 
                     * playlist id; the playlist itself is available through 
                     * getLoadedPlaylist().
                     */
                    Intent loadIntent;
                    
                    loadIntent = new Intent();
                    loadIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // Stored before the broadcast is sent, so a receiver that calls
                    // getLoadedPlaylist() gets this playlist.
                    loadedPlaylist = playlist;
                    
                    loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                    loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    
                    broadcastManager.sendBroadcast(loadIntent);
                }
            }
            else if(ACTION_EXPAND.equals(action) == true) {
                updateStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlist;
                
                // Expanding requires a playlist loaded earlier or set by setLoadedPlaylist;
                // without one the status becomes ERROR_EXPANDING.
                playlist = loadedPlaylist;
                
                if(playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    
                    return;
                }
                
                String playlistId;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename;
                boolean saveAfterExpanding;
                
                playlistId = playlist.id;
                
                // Each resource id defaults to 0 when its extra is missing.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 
                    0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // Saving after expanding needs both a non-empty filename and the extra set to
                // true; for example, filename "" gives false whatever the extra says.
                saveAfterExpanding = !("".equals(filename));
                saveAfterExpanding = saveAfterExpanding && 
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                Resources resources;
                Playlist expandedPlaylist;
                
                expandedPlaylist = null;
                
                if(cancelled == true) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if(playlist != null) {
                    resources = getResources();
                    
                    if(resources != null) {
                        // The expander takes the loaded playlist's id and name, and the four
                        // string arrays are read from resources and expanded into a new playlist.
                        expander = new Playlist.PlaylistExpander(playlist.id, 
                            playlist.name);
                        
                        if(expander != null) {
                            String[] files;
                            String[] titles;
                            String[] descriptions;
                            String[] trackTypes;
                            
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(
                                descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            
                            // The expanded playlist keeps the folder, source and modes
                            // of the loaded one.
                            expander.folder = playlist.folder;
                            expander.source = playlist.source;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            
                            expandedPlaylist = expander.expand(files, titles, descriptions, 
                                trackTypes).build();
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }
                    else {
                        expandedPlaylist = null;
                    }
                }
                
                // The expander is checked after expanding, because a cancel from onStartCommand
                // can arrive while expand is running.
                if((expander != null) && (expander.isCancelled() == true)) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    
                    return;
                }
                
                // A null result, which happens when resources or the expander are unavailable,
                // leads to ERROR_EXPANDING in the else branch.
                if(expandedPlaylist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    
                    /*
                     * The audio service gets the expanded playlist.
                     */
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    
                    Intent expandIntent;
                    
                    expandIntent = new Intent();
                    
                    /*
                     * As with the load operation, this intent has the result of 
                     * the expand operation so the UI will know what the updated 
                     * playlist's id is.
                     */
                    if(expandedPlaylist != null) {
                        // The broadcast carries only the new playlist id; the playlist itself is
                        // read through getLoadedPlaylist().
                        expandIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        /*
                         * The expanded playlist becomes the loaded one.
                         */
                        loadedPlaylist = expandedPlaylist;
                        
                        expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandIntent);
                    }
                    
                    // Saving overwrites the EXPANDED status with SAVING and then SAVED or
                    // ERROR_SAVING, and sends its own broadcasts.
                    if(saveAfterExpanding == true) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if(ACTION_SAVE.equals(action) == true) {
                // SAVING is written first; savePlaylist then reports an error if nothing has been
                // loaded or no filename was given.
                updateStatus(PlaylistStatus.SAVING);
                
                savePlaylist(loadedPlaylist, 
                    intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action) == true) {
                /*
                 * Cancelling is handled in onStartCommand.
                 */
            }
        }
    }
    
    /*
     * Sets the cancelled flag, and performs normal intent startup
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, before it is queued, so a cancel
        // reaches the loader or expander while the worker is still busy. stopSelf() leads to
        // onDestroy, which cancels them as well. The cancel intent is still passed to super and
        // later reaches onHandleIntent, where it does nothing.
        if((intent != null) && 
                (ACTION_CANCEL.equals(intent.getAction()) == true)) {
            cancelled = true;
            
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            
            if(expander != null) {
                expander.cancel();
            }
            
            stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
