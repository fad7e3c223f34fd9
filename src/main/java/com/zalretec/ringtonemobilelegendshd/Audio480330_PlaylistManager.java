/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, chosen
 * by each intent's action. Each step writes a PlaylistStatus to a field and to private
 * SharedPreferences, so the static helpers can report progress from any context, even when the
 * service is not running. Results go out as local broadcasts carrying file name, playlist id or
 * status extras. The last loaded or expanded playlist is kept in a static field, and EXPAND and
 * SAVE work on it, so a LOAD or setLastPlaylist must come first.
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

public class Audio480330_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getLastPlaylist and setLastPlaylist.
	 */
	private static Playlist lastPlaylist = null;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class clears it once set.
	 */
	private volatile boolean cancelled;
	/**
	 * The current loader and expander are kept in fields so onStartCommand and onDestroy can
	 * cancel them from another thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the stored status; the error and NOT_LOADED broadcasts read their STATUS
	 * extra from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio480330_PlaylistManager() {
		super("Audio480330_PlaylistManager");
	}

	/**
	 * Sets a max age of 0, which makes loadPlaylist skip the age check and accept any stored copy;
	 * an intent without this extra gets the 24 hour default instead.
	 */
	static Intent createLoadIntent(final Context context, final String file_name) {
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio480330_PlaylistManager.class);
		intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME", file_name);
		intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns a playlist only when the loader was neither cancelled nor failed and the age check
	 * passed; otherwise it returns null with status STALE, ERROR_LOADING or NOT_FOUND. After a
	 * cancel without failure the status stays LOADING, and the caller detects the cancel itself.
	 */
	private Playlist loadPlaylist(String file_name, final long max_age) {
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the playlist's age.
				final long cur_time = System.currentTimeMillis();

				playlistStore.load(this, file_name);

				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					final long diff = cur_time - playlistStore.timestamp;
					// With max_age 86,400,000 and a timestamp 90,000,000 ms old, diff exceeds
					// max_age and the playlist is STALE; a timestamp in the future gives a
					// negative diff and is also stale, while max_age 0 or below turns the check
					// off.
					if (max_age > 0 && (diff < 0 || diff > max_age)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.toPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads only the persisted value and returns UNKNOWN when no status was ever written; the
	 * stored string must be a PlaylistStatus name, since valueOf rejects anything else.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context_wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context_wrapper.getSharedPreferences("com.zalretec.ringtonemobilelegendshd.Audio480330.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return "com.zalretec.ringtonemobilelegendshd.Audio480330.PlaylistManager.";
	}

	static void setLastPlaylist(final Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name goes straight to ERROR_SAVING and an error
	 * broadcast, as does an IOException; success returns early after the PLAYLIST_SAVED broadcast
	 * so the error path is not reached.
	 */
	private void savePlaylist(final Playlist playlist, final String file_name) {
		if (playlist != null && file_name != null && !"".equals(file_name)) {
			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, file_name);

				setStatus(PlaylistStatus.SAVED);

				final Intent i = new Intent();
				i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME", file_name);

				broadcastManager.sendBroadcast(i);

				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(file_name, null);
	}

	/**
	 * commit writes synchronously, so readers of getStatus see the new status before the next step
	 * or broadcast happens.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences("com.zalretec.ringtonemobilelegendshd.Audio480330.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the field, so callers set the error status before calling this.
	 */
	private void broadcastError(final String file_name, final String playlist_id) {
		final Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.STATUS", status.name());
		if (file_name != null) {
			i.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME", file_name);
		}
		if (playlist_id != null) {
			i.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context_wrapper) {
		return getStatus(context_wrapper)==PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(final ContextWrapper context_wrapper) {
		final PlaylistStatus status = getStatus(context_wrapper);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(final ContextWrapper context_wrapper) {
		final PlaylistStatus status = getStatus(context_wrapper);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast in this class goes through this manager, which is ready because onCreate
		// runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is marked cancelled unless the status is SAVING, so a save in progress is left
		// to finish; a running or pending expander is always cancelled.
		if (status != PlaylistStatus.SAVING &&
				playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String file_name = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME");
				// The default of 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, and fits in an int
				// before widening.
				final long max_age = intent.getLongExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

				if (file_name == null || "".equals(file_name)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file_name, null);
				} else {
					final Playlist playlist = loadPlaylist(file_name, max_age);

					// Cancellation is checked before the result, so a playlist that did load is
					// still reported as CANCELLED_LOADING when a cancel arrived meanwhile.
					if (cancelled || playlistStore!=null && playlistStore.isCancelled() || playlistExpander!=null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file_name, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent i = new Intent();
							i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored so later EXPAND and SAVE intents operate on this playlist.
							lastPlaylist = playlist;

							i.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME", file_name);
							i.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							broadcastManager.sendBroadcast(i);
						}
					} else {
						// Reached for STALE, NOT_FOUND or ERROR_LOADING, and the STATUS extra
						// tells receivers which one.
						final Intent i = new Intent();
						i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME", file_name);

						broadcastManager.sendBroadcast(i);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = lastPlaylist;

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Kept so the error broadcasts can name the playlist that failed to expand.
					final String old_playlist_id = playlist.id;
					// These ids default to 0 and must name string-array resources; getStringArray
					// throws Resources.NotFoundException otherwise, and nothing here catches it.
					final int files_res_id = intent.getIntExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titles_res_id = intent.getIntExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptions_res_id = intent.getIntExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypes_res_id = intent.getIntExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String file_name = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME");
					// A null file_name passes this test, so with the flag set savePlaylist is
					// still called and ends in ERROR_SAVING.
					final boolean save_playlist = !"".equals(file_name) && intent.getBooleanExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist new_playlist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before any work so a cancel arriving on the main
							// thread can reach it.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								final String[] file_names = resources.getStringArray(files_res_id);
								final String[] titles = resources.getStringArray(titles_res_id);
								final String[] descriptions = resources.getStringArray(descriptions_res_id);
								final String[] trackTypes = resources.getStringArray(trackTypes_res_id);
								final Playlist.PlaylistExpander expander = playlistExpander;
								// The expander keeps the original playlist's folder, source and modes,
								// while the arrays read from the intent's ids go to expand().
								expander.folder = playlist.folder;
								expander.source = playlist.source;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;

								new_playlist = expander.expand(file_names, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel of the expander wins over any playlist it produced.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, old_playlist_id);
					} else if (new_playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService hears of the new playlist before the broadcast goes out and
						// before lastPlaylist is replaced.
						AudioService.onPlaylistExpanded(new_playlist);

						if (new_playlist != null) {
							final Intent i = new Intent();
							i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);

							lastPlaylist = new_playlist;

							i.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.PLAYLIST_ID", new_playlist.id);

							broadcastManager.sendBroadcast(i);
						}

						// Saving happens after the EXPANDED broadcast and moves the status on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (save_playlist) {
							savePlaylist(new_playlist, file_name);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, old_playlist_id);
					}
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// With no playlist loaded yet this is null and savePlaylist reports ERROR_SAVING.
				final Playlist playlist = lastPlaylist;
				final String file_name = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, file_name);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startid) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a job that is already running instead of waiting behind it; the intent is still passed
		// to super and later reaches the empty CANCEL branch.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;

			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// Stopping the service leads to onDestroy, which checks the loader and expander again
			// before the service goes away.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startid);
	}
}
