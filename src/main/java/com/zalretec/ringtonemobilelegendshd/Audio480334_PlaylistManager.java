/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast carrying a status, file name or
 * playlist id. Progress is kept in a volatile status field that is also written to private
 * SharedPreferences, so the static readStatus helpers can query it from other components. The last
 * loaded or expanded playlist lives in a static field that the expand and save actions read, so a
 * load (or setCurrentPlaylist) has to come before them. A cancel intent is handled on the main
 * thread in onStartCommand, flagging the running loader or expander while onHandleIntent is still
 * busy.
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

public class Audio480334_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.zalretec.ringtonemobilelegendshd.Audio480334.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_PREFIX = "com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String PLAYLIST_MANAGER = "com.zalretec.ringtonemobilelegendshd.Audio480334.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Static, so it is shared by every instance of the service; it is written after a successful
	 * load or expansion and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist = null;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
	 * thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise converts the stored enum name
	 * back, so the stored string has to match a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);

		if (sp != null && sp.contains(STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Updates the field first and then commits synchronously, so a readStatus call right
	 * afterwards sees the new value; broadcastError and the not-loaded broadcast read this field,
	 * so it must be set before they are sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);

		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();

			if (ed != null) {
				ed.putString(STATUS, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Hold the most recent loader and expander so the main thread can cancel them; each action
	 * replaces them with a fresh instance.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Set by a cancel intent and never reset in this class, so any later load or expand handled by
	 * this instance reports cancellation.
	 */
	private volatile boolean cancelled = false;

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio480334_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 switches off the staleness check in loadPlaylist, so the saved playlist
		// is accepted however old; without this extra the one-day default would apply.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	public Audio480334_PlaylistManager() {
		super( "Audio480334_PlaylistManager" );
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistLoader != null) { playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
				if (playlistExpander != null) { playlistExpander.cancel(); }

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader started by a save is left alone while status is SAVING, so stopping the service
		// does not cut off writing the file; only a load in progress is cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With the one-day default, a file stamped 25 hours ago is rejected as STALE while
				// one stamped 10 hours ago loads.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist( filename, maxAge );

					// Cancellation is checked before the result, so a playlist returned just as a
					// cancel arrived is discarded.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError( filename, null );
					} else if (playlist != null) {
						if (playlist != null) {
							Intent ready = new Intent();
							ready.setAction( BROADCAST_PLAYLIST_LOADED );
							ready.addCategory( Intent.CATEGORY_DEFAULT );
							// The shared playlist is replaced before the broadcast so receivers
							// can read it through getCurrentPlaylist.
							currentPlaylist = playlist;
							ready.putExtra( EXTRA_FILENAME, filename );
							ready.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

							broadcastManager.sendBroadcast( ready );
						}
					} else {
						// The status here is the reason loadPlaylist set (STALE, NOT_FOUND,
						// ERROR_LOADING).
						Intent notLoaded = new Intent();
						notLoaded.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
						notLoaded.addCategory( Intent.CATEGORY_DEFAULT );
						notLoaded.putExtra( EXTRA_STATUS, status.name() );
						notLoaded.putExtra( EXTRA_FILENAME, filename );

						broadcastManager.sendBroadcast( notLoaded );
					}
				} else {
					// A missing or empty file name is reported as ERROR_LOADING without touching
					// the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError( filename, null );
				}
			} else if (ACTION_EXPAND.equals( action )) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;

				if (playlist != null) {
					final String playlistId = playlist.id;
					// Missing resource ids default to 0, which Resources.getStringArray rejects
					// with Resources.NotFoundException, so an expand intent has to carry all four
					// array ids.
					final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int descsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int typesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					final String filename = intent.getStringExtra( EXTRA_FILENAME );
					// Saving needs the flag plus a file name that is not empty; savePlaylist
					// checks the name again and reports ERROR_SAVING for null.
					final boolean save = !("".equals( filename )) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
					Playlist expanded;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError( null, playlist.id );
						return;
					} else if (playlist != null) {
						final Resources res = getResources();

						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander( playlist.id, playlist.name );

							if (playlistExpander != null) {
								final String[] files = res.getStringArray( filesResId );
								final String[] titles = res.getStringArray( titlesResId );
								final String[] descs = res.getStringArray( descsResId );
								final String[] types = res.getStringArray( typesResId );
								final Playlist.PlaylistExpander expander = playlistExpander;
								// Carries the original playlist's folder, source, shuffle and
								// repeat settings over to the expander before build.
								expander.folder = playlist.folder;
								expander.source = playlist.source;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expanded = expander.expand( files, titles, descs, types ).build();
							} else { expanded = null; }
						} else { expanded = null; }
					} else { expanded = null; }

					// As in the load path, cancellation takes precedence over a built result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError( null, playlistId );
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded copy.
						AudioService.onPlaylistExpanded(expanded);

						if (expanded != null) {
							Intent ready = new Intent();
							ready.setAction( BROADCAST_PLAYLIST_EXPANDED );
							ready.addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = expanded;
							ready.putExtra( EXTRA_PLAYLIST_ID, expanded.id );

							broadcastManager.sendBroadcast( ready );
						}

						// Saving runs after the expanded broadcast on the same worker thread, so
						// receivers get the expanded playlist before any saved or error broadcast.
						if ( save ) {
							savePlaylist( expanded, filename );
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError( null, playlistId );
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError( null, null );
				}
			} else if (ACTION_SAVE.equals( action )) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; with none set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ));
			}
		}
	}

	/**
	 * Returns the playlist only when the loader finished without cancellation or failure and the
	 * file is fresh enough; otherwise returns null with the reason left in status. On cancellation
	 * no reason is set, so status stays LOADING until the caller marks it CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (playlistLoader != null) {
			PlaylistStatus stat = null;

			try {
				// Taken before load() so the time spent loading is not counted in the age.
				final long now = System.currentTimeMillis();

				playlistLoader.load( this, filename );

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long age = now - playlistLoader.timestamp;

					// A negative age means the stored timestamp lies in the future, which also
					// counts as stale; a maxAge of 0 or less accepts any age.
					if ( maxAge > 0 && (age < 0 || age > maxAge) ) {
						stat = PlaylistStatus.STALE;
						playlist = null;
					} else {
						playlist = playlistLoader.toPlaylist( this );
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told of the new playlist only after status has become
						// FRESH.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					stat = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException fnfe) {
				stat = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				stat = PlaylistStatus.ERROR_LOADING;
			}

			if (stat != null) {
				setStatus(stat);
			}
		}

		return playlist;
	}

	/**
	 * Writes the playlist through a new loader built from it; success sets SAVED and broadcasts
	 * the file name, while bad arguments or an IOException fall through to ERROR_SAVING plus an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ( playlist != null && filename != null && !("".equals( filename ))) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the shared loader field lets onDestroy and a cancel see this save.
			playlistLoader = new Playlist.PlaylistLoader( playlist );

			if ( playlistLoader == null ) {
				return;
			}

			try {
				playlistLoader.save( this, filename );
				setStatus(PlaylistStatus.SAVED);
				Intent saved = new Intent();
				saved.setAction( BROADCAST_PLAYLIST_SAVED );
				saved.addCategory( Intent.CATEGORY_DEFAULT );
				saved.putExtra( EXTRA_FILENAME, filename );

				broadcastManager.sendBroadcast( saved );
				return;
			} catch ( IOException ioe ) {
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError( filename, null );
	}

	/**
	 * Reads the status field at send time, so callers set the error status first; the file name
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction( BROADCAST_ERROR );
		error.addCategory( Intent.CATEGORY_DEFAULT );
		error.putExtra( EXTRA_STATUS, status.name() );

		if ( filename != null ) {
			error.putExtra( EXTRA_FILENAME, filename );
		}

		if ( playlistId != null ) {
			error.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}

		broadcastManager.sendBroadcast( error );
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * These helpers read SharedPreferences rather than the instance field, so they work without a
	 * running service and report the last status written, even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
