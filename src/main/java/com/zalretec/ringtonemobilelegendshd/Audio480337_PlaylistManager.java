/*
 * Runs playlist loading, expanding and saving as queued background work, picking the job from the
 * intent action built on a shared prefix. Each step records a status both in a volatile field and
 * in private SharedPreferences, so the static readers can check progress from any ContextWrapper
 * without binding to the service. A successful load or expand stores its result in the static
 * currentPlaylist, which later expand and save requests read. Results go out as local broadcasts
 * carrying filename, playlist id or status extras. Cancel requests are handled in onStartCommand,
 * so they can flag the loader and expander while another intent is still being worked on.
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

public class Audio480337_PlaylistManager extends IntentService {

  /**
   * Every action and broadcast name starts with this prefix, and getActionPrefix returns it so
   * receivers can build matching filter actions.
   */
  private static final String ACTION_PREFIX = "com.zalretec.ringtonemobilelegendshd.Audio480337" + ".PlaylistManager.";
  /**
   * The preferences file and key hold the status enum's name as a string, and readStatus parses it
   * back with valueOf.
   */
  private static final String STATE_PREFS_NAME = "com.zalretec.ringtonemobilelegendshd.Audio480337.PlaylistManager";
  private static final String STATUS_PREF_KEY = "STATUS";

  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  /**
   * The max age is set to 0, which loadPlaylist treats as no age limit, so intents built here
   * never hit the one-day default in onHandleIntent.
   */
  static Intent buildLoadIntent(final Context context, final String filename) {
    final Intent loadIntent = new Intent(ACTION_LOAD, null, context,
        Audio480337_PlaylistManager.class);
    loadIntent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME", filename);
    // a maximum age of 0 allows loading independent of age
    loadIntent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return loadIntent;
  }

  /**
   * Like the other status checks below, this reads the persisted value, so it reflects the last
   * updateStatus from any service instance.
   */
  static boolean isExpanding(final ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Static, so it outlives a single service instance. It is set by a successful load, a successful
   * expand or setCurrentPlaylist, and it is read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
   * onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Once set by a cancel intent, nothing in this class clears it for the life of this instance.
   */
  private volatile boolean cancelled = false;
  /**
   * Holds the last value passed to updateStatus, and broadcastError and the not-loaded broadcast
   * copy its name into the STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  public Audio480337_PlaylistManager() {
    super("Audio480337_PlaylistManager");
  }

  /**
   * Returns null on cancel, failure, stale age or a missing file, and sets a status in every case
   * except cancel. For example, with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
   * the age exceeds the limit, so the status becomes STALE and null is returned.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      PlaylistStatus noLoadStatus;

      try {
        // capture system time as early as possible, for checking if playlist
        // too old to be used
        final long nowMillis = System.currentTimeMillis();

        // load raw playlist
        loader.load(this, filename);

        // A cancel returns null without changing status, and the caller reports it. A failure
        // returns null in ERROR_LOADING.
        if (loader.hasFailed()) {
          updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        if (loader.isCancelled() || loader.hasFailed()) {
          // loading was cancelled or failed
          return (playlist);
        }

        // playlist has been loaded; check if (optional) maximum legal age has
        // been exceeded
        // maxAgeMillis should be passed as 0 or less to always
        // allow loading independent of age
        final long playlistAge = (nowMillis - loader.timestamp);
        // A timestamp in the future gives a negative age, which is also treated as stale.
        if (maxAgeMillis > 0) {
          if ((playlistAge < 0) || (playlistAge > maxAgeMillis)) {
            updateStatus(PlaylistStatus.STALE);
            return (playlist);
          }
        }

        // copy values from loaded playlist
        playlist = loader.toPlaylist(this);

        updateStatus(PlaylistStatus.FRESH);

        // AudioService is told about the playlist before onHandleIntent stores it in
        // currentPlaylist and broadcasts.
        AudioService.onPlaylistLoaded(playlist);

        return (playlist);
      } catch (final FileNotFoundException e) {
        noLoadStatus = PlaylistStatus.NOT_FOUND;
      } catch (final IOException e) {
        e.printStackTrace();
        noLoadStatus = PlaylistStatus.ERROR_LOADING;
      }
      updateStatus(noLoadStatus);
    }

    return (playlist);
  }

  /**
   * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
   * broadcast. An IOException during save also falls through to that same catch-all.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      updateStatus(PlaylistStatus.SAVING);

      // Replacing the loader field here means a cancel arriving during the save targets this save
      // loader.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);

          updateStatus(PlaylistStatus.SAVED);

          // broadcast playlist saved event
          final Intent broadcastIntent = new Intent();
          broadcastIntent
              .setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(broadcastIntent);
          return;
        } catch (final IOException e) {
          e.printStackTrace();
        }
      } else {
        return;
      }
    }

    // catch all
    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel takes effect immediately
   * instead of waiting behind earlier work.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags,
      final int startId) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_CANCEL.equals(action)) {
        // cancel all ongoing activities
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }

        // Stopping leads to onDestroy, which cancels whatever is still running. The cancel intent
        // still passes to super below, where onHandleIntent ignores it.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Skipping the loader cancel while status is SAVING lets a save already in progress finish
   * writing its file.
   */
  @Override
  public void onDestroy() {
    // cancel any ongoing activities; (do NOT interrupt the loader if saving
    // current playlist!)
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isLoading() || loader.isSaving())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * commit writes synchronously, so readStatus in another component sees the new value once this
   * returns.
   */
  private void updateStatus(final PlaylistStatus newStatus) {
    // update both local and persistent value
    status = newStatus;

    final SharedPreferences statePrefs = getSharedPreferences(
        STATE_PREFS_NAME, Context.MODE_PRIVATE);
    if (statePrefs != null) {
      final SharedPreferences.Editor editor = statePrefs.edit();
      if (editor != null) {
        editor.putString(STATUS_PREF_KEY, newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The id is passed only by the EXPAND paths, and the filename only by load and save; null
   * arguments are left out of the intent.
   */
  private void broadcastError(final String filename, final String id) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      broadcastIntent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME", filename);
    }
    if (id != null) {
      broadcastIntent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.PLAYLIST_ID", id);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Intents are handled one at a time, in arrival order, on the single worker thread of
   * IntentService.
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent == null) {
      return;
    }

    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      updateStatus(PlaylistStatus.LOADING);

      final String filename = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME");
      // The one-day default applies only to LOAD intents built without buildLoadIntent.
      final long maxAgeMillis = intent.getLongExtra(
          "com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.MAX_AGE_MILLISECS",
          DateUtils.DAY_IN_MILLIS);

      // Rejects a missing filename before any loader is created, so loader still holds whatever a
      // previous request left in it.
      if (filename == null || "".equals(filename)) {
        updateStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

      // Cancellation is checked before the null result, so a cancelled load reports
      // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
      if (cancelled
          || (loader != null && loader.isCancelled())
          || (expander != null && expander.isCancelled())) {
        updateStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }

      // Reaching here means NOT_FOUND, STALE or ERROR_LOADING, and the STATUS extra tells
      // receivers which one.
      if (playlist == null) {
        // broadcast playlist not loaded event
        final Intent broadcastIntent = new Intent();
        broadcastIntent
            .setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
        return;
      }

      // remember as currently active playlist and broadcast playlist loaded event
      if (playlist != null) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent
            .setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Stored only on success, so a failed or stale load keeps the previous current playlist.
        currentPlaylist = playlist;
        broadcastIntent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
      }

    } else if (ACTION_EXPAND.equals(action)) {
      updateStatus(PlaylistStatus.EXPANDING);

      // Needs a prior successful load or a call to setCurrentPlaylist; otherwise it reports
      // ERROR_EXPANDING with no id.
      final Playlist playlist = currentPlaylist;
      if (playlist == null) {
        updateStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }

      final String id = playlist.id;

      // Each resource id defaults to 0 when its extra is absent, and that id is still passed to
      // getStringArray below.
      final int filesResId = intent.getIntExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILES_RES_ID",
          0);
      final int titlesResId = intent.getIntExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.TITLES_RES_ID",
          0);
      final int descriptionsResId = intent.getIntExtra(
          "com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      final int typesResId = intent.getIntExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          0);

      final String filename = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME");
      // A null filename passes the empty-string check. For example, null with SAVE_AFTER_EXPANDING
      // true gives saveFlag true, and savePlaylist then reports ERROR_SAVING for the null name.
      final boolean saveFlag = (!("".equals(filename))
          && intent.getBooleanExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

      Playlist updatedPlaylist = null;

      // A cancel received earlier in this instance stops the expand before any resources are read.
      if (cancelled) {
        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      } else if (playlist != null) {
        // actual intent handling starts here
        final Resources resources = getResources();
        if (resources != null) {
          expander = new Playlist.PlaylistExpander(playlist.id,
              playlist.name);
          if (expander != null) {
            // The four arrays go to expand in files, titles, descriptions, types order. The
            // folder, source, shuffle and repeat settings are carried over from the current
            // playlist.
            final String [] files = resources.getStringArray(filesResId);
            final String [] titles = resources.getStringArray(titlesResId);
            final String [] descriptions = resources
                .getStringArray(descriptionsResId);
            final String [] types = resources.getStringArray(typesResId);
            expander.folder = playlist.folder;
            expander.source = playlist.source;
            expander.shuffleMode = playlist.shuffleMode;
            expander.repeatMode = playlist.repeatMode;

            updatedPlaylist = expander.expand(files, titles, descriptions,
                types).build();
          }
        }
      }

      // A cancel that arrives during expand discards the built playlist and keeps the previous
      // currentPlaylist.
      if ((expander != null && expander.isCancelled())) {
        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, id);
        return;
      }

      // Reached without a cancel when the resources or expander were unavailable, or when build
      // returned null.
      if (updatedPlaylist == null) {
        updateStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, id);
        return;
      }

      updateStatus(PlaylistStatus.EXPANDED);

      // AudioService gets the expanded playlist before it replaces currentPlaylist and before the
      // broadcast.
      AudioService.onPlaylistExpanded(updatedPlaylist);

      // remember as currently active playlist and broadcast playlist expanded event
      if (updatedPlaylist != null) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent
            .setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = updatedPlaylist;
        broadcastIntent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.PLAYLIST_ID",
            updatedPlaylist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
      }

      // The save runs only after a successful expand, and it moves the status from EXPANDED to
      // SAVING and then SAVED or ERROR_SAVING.
      if (saveFlag) {
        savePlaylist(updatedPlaylist, filename);
      }

    } else if (ACTION_SAVE.equals(action)) {
      // Saves whatever currentPlaylist holds at this moment; if it is null, the result is
      // ERROR_SAVING.
      updateStatus(PlaylistStatus.SAVING);

      final String filename = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME");
      savePlaylist(currentPlaylist, filename);

    } else if (ACTION_CANCEL.equals(action)) {
      // nothing to do here; cancelling is handled in onStartCommand()
    }
  }

  /**
   * Returns UNKNOWN when no status has been stored yet. A stored string that matches no enum
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    final SharedPreferences statePrefs = contextWrapper.getSharedPreferences(
        STATE_PREFS_NAME, Context.MODE_PRIVATE);
    if (statePrefs != null && statePrefs.contains(STATUS_PREF_KEY)) {
      status = PlaylistStatus.valueOf(statePrefs.getString(STATUS_PREF_KEY,
          PlaylistStatus.UNKNOWN.name()));
    }

    return (status);
  }

  static Playlist getCurrentPlaylist() {
    return (currentPlaylist);
  }

  public static String getActionPrefix() {
    return (ACTION_PREFIX);
  }

  /**
   * Lets other code seed the playlist that EXPAND and SAVE use without going through a LOAD.
   */
  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }
}
