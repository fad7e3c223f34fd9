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
 * Loads, expands and saves playlists asynchronously.
 */
public class Audio480335_PlaylistManager extends IntentService {
	/**
	 * Action used to load a playlist.
	 */
	private static final String ACTION_LOAD = "com.zalretec.ringtonemobilelegendshd.Audio480335.PlaylistManager.action.LOAD";
	/**
	 * Action used to expand the current playlist.
	 */
	private static final String ACTION_EXPAND = "com.zalretec.ringtonemobilelegendshd.Audio480335.PlaylistManager.action.EXPAND";
	/**
	 * Action used to save the current playlist.
	 */
	private static final String ACTION_SAVE = "com.zalretec.ringtonemobilelegendshd.Audio480335.PlaylistManager.action.SAVE";
	/**
	 * Action used to cancel the running task.
	 */
	private static final String ACTION_CANCEL = "com.zalretec.ringtonemobilelegendshd.Audio480335.PlaylistManager.action.CANCEL";
	/**
	 * Prefix of the intent extras.
	 */
	private static final String EXTRA_PREFIX = "com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.";
	/**
	 * Part of the broadcast actions following the action prefix.
	 */
	private static final String BROADCAST_PREFIX = "broadcast.";
	/**
	 * Name of the SharedPreferences holding the status.
	 */
	private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.zalretec.ringtonemobilelegendshd.Audio480335.PlaylistManager";
	/**
	 * Key of the status in the SharedPreferences.
	 */
	private static final String STATUS_PREFS_KEY = "STATUS";
	/**
	 * Default maximum age of a loaded playlist (one day).
	 */
	private static final long PLAYLIST_VALIDITY_DURATION_MILLISECS = 86400000L;
	/**
	 * The current playlist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Used to load playlists asynchronously.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Used to expand playlists asynchronously.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * The playlist status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Flag which indicates whether the task has been cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Used to broadcast events locally.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Constructor.
	 */
	public Audio480335_PlaylistManager() {
		super("Audio480335_PlaylistManager");
	}
	
	/**
	 * Accepts the playlist only if it was saved no more than maxAgeMillis before loading began.
	 * Otherwise returns null, and the status records why. Example: a max age of 86400000 and a
	 * file saved 90000000 ms earlier gives STALE.
	 */
	private Playlist loadPlaylist(String path, long maxAgeMillis) {
		long nowMillis;
		long playlistAgeMillis;
		Playlist ret = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load(), so a slow read does not add to the playlist's
				// age.
				nowMillis = System.currentTimeMillis();
				loader.load(this, path);
				// If the loader is cancelled, the status is left unchanged and null is returned. A
				// failure without an exception returns null in ERROR_LOADING.
				if (!loader.hasFailed() && !loader.isCancelled()) {
					// A negative age means the saved time is later than the start of loading. Such
					// a playlist is rejected unless the maximum age is non-positive.
					playlistAgeMillis = nowMillis - loader.timestamp;
					// a non-positive maximum age accepts a playlist of any age
					if ((maxAgeMillis <= 0L) || ((playlistAgeMillis >= 0L) && (playlistAgeMillis <= maxAgeMillis))) {
						ret = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ret);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	/**
	 * Reads the status persisted by setStatus, so it works without a running service. Returns
	 * UNKNOWN if nothing was stored. A stored string naming no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		String name;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS_PREFS_KEY)) {
				name = sharedPreferences.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name());
				ret = PlaylistStatus.valueOf(name);
			}
		}
		return ret;
	}
	/**
	 * Broadcast actions are this prefix, then BROADCAST_PREFIX, then an event name, e.g.
	 * "...PlaylistManager.broadcast.PLAYLIST_SAVED".
	 */
	public static String getActionPrefix() {
		return "com.zalretec.ringtonemobilelegendshd.Audio480335.PlaylistManager.";
	}
	/**
	 * currentPlaylist is static, so it is shared across service instances and outlives each one.
	 * EXPAND and SAVE both read it.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty path, sets ERROR_SAVING and broadcasts ERROR without
	 * writing. Replacing loader lets a CANCEL reach this save.
	 */
	private void savePlaylist(Playlist playlist, String filePath) {
		if ((playlist == null) || (filePath == null) || ("".equals(filePath))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filePath);
			setStatus(PlaylistStatus.SAVED);
			// broadcast that the playlist was saved
			Intent i = new Intent();
			i.setAction(getActionPrefix() + BROADCAST_PREFIX + "PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_PREFIX + "FILENAME", filePath);
			broadcastManager.sendBroadcast(i);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
		}
	}
	/**
	 * commit() writes synchronously, so getStatus called after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		SharedPreferences sharedPreferences;
		SharedPreferences.Editor editor;
		
		// save the status in a field, and in a SharedPreferences
		this.status = status;
		sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(STATUS_PREFS_KEY, status.name());
				editor.commit();
			}
		}
	}
	/**
	 * Call after setStatus, because STATUS carries the current status. Receivers must allow for
	 * missing FILENAME or PLAYLIST_ID extras.
	 */
	private void broadcastError(String filePath, String playlistId) {
		Intent i = new Intent();
		i.setAction(getActionPrefix() + BROADCAST_PREFIX + "ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filePath != null) i.putExtra(EXTRA_PREFIX + "FILENAME", filePath);
		if (playlistId != null) i.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(i);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * These read the persisted status, so a process that dies mid-task leaves LOADING or EXPANDING
	 * stored until some later setStatus.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	/**
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		// before calling this method, Android will have called attachBaseContext, so members of ContextWrapper can be used
		super.onCreate();
		// initialize the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	/**
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// stop the loading task, if any
		if (status != PlaylistStatus.SAVING) {
			// While status is SAVING, the loader is not cancelled on destroy.
			if ((loader != null) && (loader.isLoading() || loader.isSaving())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}
	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents one at a time on a single worker thread, so LOAD, EXPAND
		// and SAVE never overlap.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String path = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// The maximum age defaults to one day when the extra is absent.
				long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", PLAYLIST_VALIDITY_DURATION_MILLISECS);
				if ((path == null) || ("".equals(path))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
					return;
				}
				playlist = loadPlaylist(path, maxPlaylistAgeMillis);
				// A cancelled loader is reported as CANCELLED_LOADING, overwriting the status
				// set by loadPlaylist. cancelled is only ever set to true.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(path, null);
					return;
				}
				// Only a successful load replaces currentPlaylist. STALE and NOT_FOUND keep the
				// previous one.
				if (playlist != null) {
					if (playlist != null) {
						// broadcast that the playlist was loaded
						Intent i = new Intent();
						i.setAction(getActionPrefix() + BROADCAST_PREFIX + "PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						i.putExtra(EXTRA_PREFIX + "FILENAME", path);
						i.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				}
				else {
					// broadcast that the playlist could not be loaded
					Intent i = new Intent();
					i.setAction(getActionPrefix() + BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// STATUS tells receivers why loading failed, as set by loadPlaylist.
					i.putExtra(EXTRA_PREFIX + "STATUS", status.name());
					i.putExtra(EXTRA_PREFIX + "FILENAME", path);
					broadcastManager.sendBroadcast(i);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// A LOAD must have succeeded, or setCurrentPlaylist must have been called, before
				// EXPAND. Otherwise this fails with an ERROR broadcast that has no extras.
				Playlist rawPlaylist = currentPlaylist;
				if (rawPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = rawPlaylist.id;
				Resources resources;
				// All four array IDs are required. A missing extra gives 0, which names no
				// resource, and getStringArray then throws Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
				String savedPlaylistFilePath = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// A null path passes this check and then ends in ERROR_SAVING inside savePlaylist.
				boolean savePlaylistAfterExpanding = !("".equals(savedPlaylistFilePath)) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);	// true if we need to save the playlist after expanding it
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, rawPlaylist.id);
					return;
				}
				else if (rawPlaylist != null) {
					resources = getResources();
					if (resources != null) {
						// Kept in a field so a CANCEL handled in onStartCommand on the main thread
						// can reach it while expand runs here.
						expander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.name);
						if (expander != null) {
							String[] filePaths = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.folder = rawPlaylist.folder;
							expander.source = rawPlaylist.source;
							expander.shuffleMode = rawPlaylist.shuffleMode;
							expander.repeatMode = rawPlaylist.repeatMode;
							playlist = expander.expand(filePaths, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked before using the result, so a cancelled expansion is never published,
				// even if build() returned a playlist.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					// if the playlist was expanded successfully, broadcast, and save it if we need to
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						// broadcast that the playlist was expanded
						Intent i = new Intent();
						i.setAction(getActionPrefix() + BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// A later SAVE therefore writes the expanded playlist.
						currentPlaylist = playlist;
						i.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(i);
					}
					// Runs after the EXPANDED broadcast. The final persisted status becomes SAVED
					// or ERROR_SAVING.
					if (savePlaylistAfterExpanding) savePlaylist(playlist, savedPlaylistFilePath);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// nothing to do, cancelling is handled in onStartCommand
			}
		}
	}
	/**
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here because onHandleIntent would only see CANCEL after the running intent
			// finishes.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				// stopSelf() without a start ID stops the service regardless of intents still
				// queued.
				stopSelf();
			}
		}
		// The super call still queues CANCEL for onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Create the intent to use for loading a playlist.
	 * @param context - the context defining the package of the intent to create.
	 * @param playlistFilePath - the path of the playlist file to load, including the file name.
	 * @return an {@link Intent} instance.
	 */
	static Intent createLoadIntent(Context context, String playlistFilePath) {
		// A maximum age of 0 accepts the playlist however long ago it was saved.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio480335_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFilePath);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}
}
