/*
 * Runs playlist work on the single worker thread of an IntentService: loading a playlist file,
 * expanding the current playlist from string-array resources, and saving a playlist. Each step
 * records a PlaylistStatus in the instance field and in private SharedPreferences, so other
 * components can poll it through readStatus and the isXxx helpers. Results go out as local
 * broadcasts that carry the filename, playlist id or status name. The static currentPlaylist links
 * the actions: a successful load or expand sets it, and a later ACTION_EXPAND or ACTION_SAVE reads
 * it. Cancellation arrives through onStartCommand on the main thread and is checked by the worker
 * after each long step.
 */
package com.zalretec.ringtonemobilelegendshd;

import static com.zalretec.ringtonemobilelegendshd.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.zalretec.ringtonemobilelegendshd.Playlist.PlaylistExpander;
import com.zalretec.ringtonemobilelegendshd.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio480336_PlaylistManager extends IntentService {

	/**
	 * Every broadcast below is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
	 * receivers in this app process get it.
	 */
	static final String BROADCAST_ACTION_PLAYLIST_LOADED =
		"com.zalretec.ringtonemobilelegendshd.Audio480336.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
		"com.zalretec.ringtonemobilelegendshd.Audio480336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
		"com.zalretec.ringtonemobilelegendshd.Audio480336.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Handled with EXTRA_FILENAME and EXTRA_MAX_AGE_MILLISECS; when the age extra is absent, the
	 * limit defaults to one day.
	 */
	static final String ACTION_LOAD = "com.zalretec.ringtonemobilelegendshd.Audio480336.PlaylistManager.action.LOAD";

	/**
	 * The filename of the playlist to load or save.
	 */
	static final String EXTRA_FILENAME = "com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME";

	/**
	 * The maximum acceptable age (in milliseconds) of a loaded playlist.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Needs currentPlaylist to be set by an earlier load, expand or setCurrentPlaylist, otherwise
	 * it ends in ERROR_EXPANDING.
	 */
	static final String ACTION_EXPAND = "com.zalretec.ringtonemobilelegendshd.Audio480336.PlaylistManager.action.EXPAND";

	static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.zalretec.ringtonemobilelegendshd.Audio480336.PlaylistManager.broadcast.PLAYLIST_SAVED";

	static final String BROADCAST_ACTION_ERROR = "com.zalretec.ringtonemobilelegendshd.Audio480336.PlaylistManager.broadcast.ERROR";

	/**
	 * The ID (if any) of the playlist that was acted on.
	 */
	static final String EXTRA_PLAYLIST_ID = "com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * A status string (from {@link PlaylistStatus#name()}) indicating
	 * what kind of error occurred while loading, expanding or saving a playlist.
	 */
	static final String EXTRA_STATUS = "com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.STATUS";

	/**
	 * Saves whatever currentPlaylist holds when the intent reaches the worker thread.
	 */
	static final String ACTION_SAVE = "com.zalretec.ringtonemobilelegendshd.Audio480336.PlaylistManager.action.SAVE";

	/**
	 * Acted on in onStartCommand before the intent is queued, so it can interrupt work that is
	 * already running.
	 */
	static final String ACTION_CANCEL = "com.zalretec.ringtonemobilelegendshd.Audio480336.PlaylistManager.action.CANCEL";

	/**
	 * The resource ID of a string array of playlist files to expand.
	 */
	static final String EXTRA_FILES_RES_ID = "com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * The resource ID of a string array of track titles.
	 */
	static final String EXTRA_TITLES_RES_ID = "com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * The resource ID of a string array of track descriptions.
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * The resource ID of a string array of track types.
	 */
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Whether to save the expanded playlist to {@link #EXTRA_FILENAME} after expanding it.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because the worker thread writes it while onDestroy and broadcastError read it;
	 * setStatus keeps it in step with the persisted copy.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistExpander expander;
	private volatile PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel intent and never cleared, so any later intent this instance handles
	 * takes a cancelled path.
	 */
	private volatile boolean cancelled;

	public Audio480336_PlaylistManager() {
		super("Audio480336_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylistFile, unlike the one-day default
	 * used when the extra is missing.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null /* data */, context, Audio480336_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the same preferences file and key that setStatus writes, and returns UNKNOWN when no
	 * status has been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = UNKNOWN;
	
		SharedPreferences prefs = context.getSharedPreferences(
			"com.zalretec.ringtonemobilelegendshd.Audio480336.PlaylistManager", Context.MODE_PRIVATE);
	
		if (prefs != null && prefs.contains("STATUS")) {
			String name = prefs.getString("STATUS", UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
	
		return status;
	}

	/**
	 * Matches the start of the action and broadcast strings above; the extra keys use a different
	 * prefix and do not match.
	 */
	public static String getActionPrefix() {
		return "com.zalretec.ringtonemobilelegendshd.Audio480336.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be ready before any intent is handled, since every broadcast helper sends through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone when the service is destroyed during SAVING, so the file
		// write can finish; loads are marked cancelled and expansions are cancelled.
		if (status != SAVING)
		{
			if (loader != null && (loader.isLoading() || loader.isSaving()))
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);

				final String topLevelPlaylistFilename =
					intent.getStringExtra(EXTRA_FILENAME);

				long maxPlaylistAge = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// A null or empty filename skips the loader entirely and is reported as
				// ERROR_LOADING.
				if (topLevelPlaylistFilename != null &&
					!"".equals(topLevelPlaylistFilename))
				{
					Playlist playlist = loadPlaylistFile(topLevelPlaylistFilename, maxPlaylistAge);

					// Cancellation takes priority over the result: even a loaded playlist is
					// dropped and reported as CANCELLED_LOADING.
					if (!cancelled && !(loader != null && loader.isCancelled()
						|| expander != null && expander.isCancelled()))
					{
						// A null playlist here leaves the status as STALE, NOT_FOUND or
						// ERROR_LOADING, which broadcastPlaylistNotLoaded passes on.
						if (playlist != null) {
							handleLoadedPlaylist(topLevelPlaylistFilename, playlist);
						}
						else
							broadcastPlaylistNotLoaded(topLevelPlaylistFilename);
					}
					else
					{
						setStatus(CANCELLED_LOADING);
						broadcastError(topLevelPlaylistFilename, null);
					}
				}
				else
				{
					setStatus(ERROR_LOADING);
					broadcastError(topLevelPlaylistFilename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);

				// Read once, so a concurrent setCurrentPlaylist does not change which playlist is
				// expanded.
				Playlist originalPlaylist = currentPlaylist;

				if (originalPlaylist != null)
				{
					String originalPlaylistId = originalPlaylist.id;

					final int arrayResIdFiles =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

					final int arrayResIdTitles =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

					final int arrayResIdDescriptions =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

					final int arrayResIdTrackTypes =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String savedPlaylistFilename =
						intent.getStringExtra(EXTRA_FILENAME);

					// A null filename still passes this test, because "".equals(null) is false;
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean shouldSaveAfterExpansion =
						!"".equals(savedPlaylistFilename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					if (!cancelled)
					{
						Resources res = getResources();

						if (res != null)
						{
							expander = new PlaylistExpander(
								originalPlaylist.id,
								originalPlaylist.name);

							if (expander != null)
							{
								// A missing res-id extra arrives as 0 and is passed to
								// getStringArray unchanged.
								String[] filenames = res.getStringArray(arrayResIdFiles);
								String[] titles = res.getStringArray(arrayResIdTitles);
								String[] descriptions = res.getStringArray(arrayResIdDescriptions);
								String[] trackTypes = res.getStringArray(arrayResIdTrackTypes);
								// Carry the original's folder, source and modes so the expanded playlist
								// keeps them.
								expander.folder = originalPlaylist.folder;
								expander.source = originalPlaylist.source;
								expander.shuffleMode = originalPlaylist.shuffleMode;
								expander.repeatMode = originalPlaylist.repeatMode;

								// The expander's id and name come from the original, so the
								// expanded playlist keeps the original's id in its broadcasts.
								expandedPlaylist =
									expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					else
					{
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}

					// Catches a cancel that arrived while expand was running, after the earlier
					// cancelled check had passed.
					if (!(expander != null && expander.isCancelled()))
					{
						if (expandedPlaylist != null) {
							// Order matters: the status is set and AudioService is told first,
							// then handleExpandedPlaylist replaces currentPlaylist and broadcasts,
							// and only then is the optional save run.
							setStatus(EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							handleExpandedPlaylist(expandedPlaylist);

							if (shouldSaveAfterExpansion) {
								// This changes the final status from EXPANDED to SAVED or
								// ERROR_SAVING.
								savePlaylist(expandedPlaylist, savedPlaylistFilename);
							}
						}
						else
						{
							setStatus(ERROR_EXPANDING);
							broadcastError(null, originalPlaylistId);
						}
					}
					else
					{
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
				else
				{
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread, unlike onHandleIntent, so it can flag cancellation while the
		// worker is busy.
		boolean cancel = false;
	
		if (intent != null) {
			String action = intent.getAction();
			cancel = ACTION_CANCEL.equals(action);
		}
	
		if (cancel) {
			cancelled = true;
	
			if (loader != null)
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
	
			if (expander != null)
				expander.cancel();
	
			// A cancel stops the service; the cancel intent is still queued through super, and
			// onHandleIntent ignores it.
			stopSelf();
		}
	
		return super.onStartCommand(intent, flags, startId);
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == LOADING ||
			status == EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == SAVING ||
			status == EXPANDING;
	}

	/**
	 * The status is written with commit, which is synchronous, so a readStatus call right after
	 * this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(
			"com.zalretec.ringtonemobilelegendshd.Audio480336.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The playlist and filename are checked before the loader is created; a null playlist or a
	 * null or empty filename becomes ERROR_SAVING without creating one.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(SAVING);

			// Replacing loader lets onDestroy and a cancel intent reach the save in progress.
			loader = new PlaylistLoader(playlist);

			if (loader != null)
			{
				try {
					loader.save(this, filename);
					setStatus(SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (final IOException ex) {
					ex.printStackTrace();
					setStatus(ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current status field, so every caller sets the error status before calling
		// this.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the playlist only when the load was not cancelled, did not fail and passed the age
	 * check. Every null result except a cancelled load sets a status that explains it.
	 */
	private Playlist loadPlaylistFile(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();

		if (loader != null)
		{
			try {
				// The time is taken before load, so the time spent reading the file does not count
				// toward the playlist's age.
				long calledMillis = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled load returns null and leaves the status unchanged. A failed one
				// returns null in ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long fileTimestampMillis = loader.timestamp;
					long elapsedMillisSinceFileFetch = calledMillis - fileTimestampMillis;

					// Example: with maxAgeMillis 86,400,000, calledMillis 1,000,000,000 and
					// timestamp 900,000,000, the elapsed time is 100,000,000, which is over the
					// limit, so the result is STALE and null. A timestamp later than calledMillis
					// makes the elapsed time negative and is also treated as stale.
					if (maxAgeMillis > 0)
					{
						if (
							(elapsedMillisSinceFileFetch < 0L) ||
							(elapsedMillisSinceFileFetch > maxAgeMillis)
						) {
							setStatus(STALE);
							return null;
						}
					}

					playlist = loader.toPlaylist(this);
					setStatus(FRESH);
					// AudioService is told before the caller broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (loader.hasFailed())
					setStatus(ERROR_LOADING);
			}
			catch (final FileNotFoundException ex) {
				// A missing file is told apart from other I/O errors so receivers can react to
				// NOT_FOUND separately.
				playlist = null;
				setStatus(NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				playlist = null;
				setStatus(ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void handleLoadedPlaylist(String filename, final Playlist playlist) {
		if (playlist != null) {
			broadcastPlaylistLoaded(filename, playlist);
		}
	}

	private void broadcastPlaylistNotLoaded(final String topLevelPlaylistFilename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status here is STALE, NOT_FOUND or ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, topLevelPlaylistFilename);
		broadcastManager.sendBroadcast(intent);
	}

	private void handleExpandedPlaylist(Playlist playlist) {
		if (playlist != null)
			broadcastPlaylistExpanded(playlist);
	}

	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is set before sending the broadcast, so a receiver that calls
		// getCurrentPlaylist gets this playlist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// As with loading, currentPlaylist is updated before the broadcast so receivers see the
		// expanded playlist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
}
