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

/**
 * IntentService in which playlists are loaded, expanded and saved on a background worker thread.
 */
public class Audio480331_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names use ACTION_PREFIX, and extras use EXTRA_PREFIX, so receivers must
	 * match each full string exactly.
	 */
	private static final String ACTION_PREFIX = "com.zalretec.ringtonemobilelegendshd.Audio480331.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.zalretec.ringtonemobilelegendshd.PlaylistManager.";
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_PLAYLIST_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS =
	        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String SHARED_PREFERENCES_NAME = "com.zalretec.ringtonemobilelegendshd.Audio480331.PlaylistManager";
	private static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";
	private LocalBroadcastManager broadcastManager;
	/**
	 * This is static, so it outlives a single service instance and is shared with callers through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread.
	 */
	private volatile boolean cancelled;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist is read
	 * whatever its age.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
		        Audio480331_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted value, so callers get a status without a running service. valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Get the playlist status from the shared preferences.
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
		        Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREFERENCES_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREFERENCES_KEY_STATUS,
			        PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSavingOrExpanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Indicates whether the playlist files of the current playlist are currently being expanded.
	 * 
	 * @param context the context in which the method is called
	 * @return whether the playlist files of the current playlist are currently being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * IntentService needs a no-argument constructor, and the name is given to its worker thread.
	 */
	public Audio480331_PlaylistManager() {
		super("Audio480331_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is not cancelled on destroy, but a load or an expansion is.
	 */
	@Override
	public void onDestroy() {
		// If the playlist is being loaded, tell the loader to cancel its work.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// If the playlist files are being expanded, tell the expander to cancel its work.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// The status is set before validation, so isLoadingOrExpanding is already true while the
				// filename is checked. Any failure below overwrites it.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// Falls back to one day when the extra is absent. newLoadIntent always sets it to
				// 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS,
				        DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);

				// Report a cancellation if the task, the loader or the expander was cancelled.
				if (cancelled || (loader != null && loader.isCancelled())
				        || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						// Create and send a broadcast intent to inform that the playlist has been
						// successfully loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before sending, so receivers that call getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Create and send a broadcast intent to inform that the load intent failed.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why the load failed. It is STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				Playlist expandedPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Read once, so later changes to currentPlaylist do not affect this expansion.
				Playlist basePlaylist = currentPlaylist;

				// If a current playlist is not set, stop busy work.
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String basePlaylistId = basePlaylist.id;
				// All four resource ids must be supplied. With the default 0, getStringArray
				// throws Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
				        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// If the task was cancelled, stop busy work.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else if (basePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(basePlaylist.id,
								basePlaylist.name);

						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Set the expander properties.
							Playlist.PlaylistExpander playlistExpander = expander;
							playlistExpander.folder = basePlaylist.folder;
							playlistExpander.source = basePlaylist.source;
							playlistExpander.shuffleMode = basePlaylist.shuffleMode;
							playlistExpander.repeatMode = basePlaylist.repeatMode;

							// Tell the playlist expander to start its work.
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				// Report a cancellation if the expander was cancelled.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						// Create and send a broadcast intent to inform that the playlist has been
						// successfully expanded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so receivers read the expanded playlist.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Call the save method if the save after expanding flag was set.
					if (saveAfterExpanding) {
						// Runs on this same worker thread and overwrites EXPANDED with SAVING and
						// then SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// Saves whatever is current when this intent is handled, so a save queued after a
				// load or expand writes that result.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null on cancellation, failure, a stale or missing file, or an I/O error. The status
	 * records which one.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		// If the loader is null, stop working.
		if (loader == null) {
			return playlist;
		}

		try {
			// Taken before load, so the time spent loading does not add to the age.
			long timeBeforeLoading = System.currentTimeMillis();
			loader.load(this, filename);

			// Stop working if loading was cancelled or failed; a failure ends in ERROR_LOADING.
			if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			if (loader.isCancelled() || loader.hasFailed()) {
				return playlist;
			}

			// For example, a timestamp written 90,000,000 ms ago gives an age of 90,000,000, which
			// exceeds one day (86,400,000) and is stale. A timestamp in the future gives a
			// negative age, which also counts as stale.
			long age = timeBeforeLoading - loader.timestamp;

			// If the playlist is older than the given max age, stop loading.
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException enf) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException eio) {
			eio.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces any load loader. While the status is SAVING, onDestroy leaves this one running.
		loader = new Playlist.PlaylistLoader(playlist);
		
		// If the loader is null, stop working.
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Create and send a broadcast intent to inform that the playlist has been
			// successfully saved.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException eio) {
			eio.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// Save the new playlist status in an instance variable.
		status = newStatus;

		// Save the new playlist status in the shared preferences.
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME,
		        Context.MODE_PRIVATE);

		if (sharedPreferences == null)
			return;

		SharedPreferences.Editor editor = sharedPreferences.edit();

		if (editor != null) {
			editor.putString(SHARED_PREFERENCES_KEY_STATUS, newStatus.name());
			editor.commit();
		}
	}

	/**
	 * Sends a broadcast intent that an error has occurred during playlist preparation.
	 * 
	 * @param filename the name of the playlist file being prepared
	 * @param basePlaylistId the id of the base playlist that is being expanded
	 */
	private void broadcastError(String filename, String basePlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());

		// Add the playlist filename, if possible.
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		}

		// Add the base playlist id, if possible.
		if (basePlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, basePlaylistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
