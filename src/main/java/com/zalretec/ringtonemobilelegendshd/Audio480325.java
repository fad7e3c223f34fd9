/*
 * Shows one audio playlist with transport controls and lets the user play its tracks through the
 * bound AudioService, share them, view their details or set one as ringtone, notification or alarm
 * sound. onCreate either builds the playlist from resource arrays or asks
 * Audio480325_PlaylistManager to load or expand it, and the manager's broadcasts later replace the
 * playlist field. onStart binds the service and registers the local receivers, whose callbacks
 * drive the seek bar, title and play/pause buttons; onStop undoes both. Track details go through
 * dialog 3, whose preparation starts a metadata task, and end in showTrackInfo opening dialog 2.
 */
package com.zalretec.ringtonemobilelegendshd;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, item-click and context-menu listener: refreshAdapter passes it
 * three times to the PlaylistAdapter, which calls back into onItemClick and
 * onCreateItemContextMenu with the row position.
 */
public class Audio480325 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,PlaylistAdapter.ContextMenuListener {
  private static boolean blinkEnabled = true;
  /**
   * Static, so one checker serves every instance; isParentReachable passes it this activity and a
   * style key.
   */
  private static AndromoActivity.ActivityChecker activityHelper = new AndromoActivity.ActivityChecker();
  /**
   * Handles the local broadcasts sent for AudioService. An instance is created and registered in
   * onStart and unregistered and dropped in onStop, so it only runs while the screen is started.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();
      // Checked before the action is read: while the service holds another playlist, or no service
      // is bound, none of its broadcasts may move this screen's seek bar, title or buttons.
      if (!isPlayingThisPlaylist())
        return;
      if ("com.zalretec.ringtonemobilelegendshd.broadcast.STATE_CHANGED".equals(action))
      {
        final String stateString = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.STATE");
        intent.getIntExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYER_TYPE", 0);
        // The STATE extra must hold the exact name of a PlaybackState constant; Enum.valueOf
        // throws IllegalArgumentException for an unknown name and NullPointerException for a
        // missing one.
        final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        switch (state)
        {
          case Stopped: {
            // onStop clears seekBar, so it is looked up again here before being reset to the
            // start.
            if (seekBar == null)
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            // The title is blanked on stop, except when it already shows the no-track text, which
            // is kept so the placeholder survives repeated stops.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
          }
          break;
          case Preparing:
          {
            // While the service prepares, the title comes from the service's now-playing text and
            // the pause button is already shown, so the controls change before the first Playing
            // broadcast.
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          break;
          case Playing: {
            // refreshPlaybackUi reads duration, position and title from the service and posts
            // progressUpdater, which then moves the bar once a second for as long as the service
            // reports playing.
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
          }
          break;
          case Paused: {
            updatePlayPauseButtons(false);
            // Only Paused starts the blink timer; the other three states stop it, so the current
            // time blinks only while playback is paused.
            if (blinkTask != null)
              blinkTask.start();
          }
          break;
        }
        // Every state change redraws all rows, so the list can follow the new state without
        // knowing which row changed.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.zalretec.ringtonemobilelegendshd.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // The position is taken on the same scale as the seek bar's maximum, which
          // refreshPlaybackUi sets from getDuration, and TimeFormatter turns it into the time
          // label.
          final int pos = intent.getIntExtra("com.zalretec.ringtonemobilelegendshd.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setCurrentTimeText(TimeFormatter.format(pos));
        }
      }
      else if ("com.zalretec.ringtonemobilelegendshd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String title = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.NOW_PLAYING_TEXT");
        // An empty or missing text becomes the no-track placeholder. A non-empty text arriving
        // while the service is stopped is replaced by an empty title, unless the title already
        // shows the placeholder; for example a late title after a stop clears the line instead of
        // showing a track that no longer plays.
        if (title == null || title.length() == 0)
          title = getString(R.string.no_track);
        else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
          title = "";
        setTrackTitle(title);
      }
      else if ("com.zalretec.ringtonemobilelegendshd.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.zalretec.ringtonemobilelegendshd.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.ERROR_MESSAGE");
        // A null error message leaves the current title as it is.
        if (errorMessage != null)
          setTrackTitle(errorMessage);
      }
    }
  }
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();
      if ("com.zalretec.ringtonemobilelegendshd.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.zalretec.ringtonemobilelegendshd.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }
  /**
   * Receives the results of the service requests made by loadPlaylist, expandPlaylist and
   * savePlaylist. It is registered and dropped together with the other receivers in onStart and
   * onStop.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();
      if ("com.zalretec.ringtonemobilelegendshd.Audio480325.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before playlist is replaced, because the comparison must use the old list: true
        // when the bound service holds no playlist or holds this screen's one.
        final boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // The modes are read before the swap so the user's stored shuffle and repeat choices
        // override whatever the loaded playlist carries.
        final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
        final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
        final Playlist managerPlaylist = Audio480325_PlaylistManager.getCurrentPlaylist();
        if (managerPlaylist != null)
        {
          playlist = managerPlaylist;
          playlist.repeatMode = oldRepeatMode;
          playlist.shuffleMode = oldShuffleMode;
          // Run before the adapter refresh so the new list already carries the service's current
          // track index and playback state when the rows are drawn.
          updateServicePlaylist(playlist);
          refreshAdapter();
          // A track-info request whose dialog was restored before any playlist existed stopped
          // early in onPrepareDialog; showing dialog 3 again retries it now that the playlist is
          // in.
          if (pendingItem != null && infoTask == null)
            showDialog(3);
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // Only the loaded case saves here; the expand request itself sets SAVE_AFTER_EXPANDING,
          // so the expanded branch below does not.
          savePlaylist();
          if (wasPlaying)
          {
            // The service is handed this list and its startIndex reset to 0, as every other
            // hand-over in this class does.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          refreshPlaybackUi();
          // The receiver was not running while the list was swapped, so a paused service gets its
          // blinking time restarted here.
          if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
          {
            if (blinkTask != null)
              blinkTask.start();
          }
        }
      }
      else if ("com.zalretec.ringtonemobilelegendshd.Audio480325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // When loading yields no playlist, a full expansion is requested instead; its result comes
        // back to this receiver as PLAYLIST_EXPANDED.
        expandPlaylist();
      }
      else if ("com.zalretec.ringtonemobilelegendshd.Audio480325.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        final boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
        final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
        final Playlist managerPlaylist = Audio480325_PlaylistManager.getCurrentPlaylist();
        if (managerPlaylist != null)
        {
          playlist = managerPlaylist;
          playlist.repeatMode = oldRepeatMode;
          playlist.shuffleMode = oldShuffleMode;
          updateServicePlaylist(playlist);
          refreshAdapter();
          if (pendingItem != null && infoTask == null)
            showDialog(3);
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (wasPlaying)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // Stopped whether or not the manager had a playlist, because expandPlaylist started the
        // animation for this request.
        stopRefreshAnimation();
      }
      else if ("com.zalretec.ringtonemobilelegendshd.Audio480325.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.zalretec.ringtonemobilelegendshd.Audio480325.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusString = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.STATUS");
        if (statusString != null)
        {
          // STATUS must name a PlaylistStatus constant; valueOf throws on any other string.
          switch (PlaylistStatus.valueOf(statusString))
          {
            case ERROR_SAVING:
            {
            }
            break;
            case ERROR_LOADING:
            {
            }
            break;
            case ERROR_EXPANDING:
            {
              // Only an expansion error stops the refresh animation; the animation is started only
              // by expandPlaylist and, in onCreate, while the manager is already expanding.
              stopRefreshAnimation();
            }
            break;
          }
        }
      }
    }
  }
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }
  /**
   * Brings the cache service's entries for this playlist in line with the files on disk and with
   * the audio service's playback state. doSync runs on a worker thread; onPostExecute redraws the
   * rows on the main thread when anything changed.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    @Override
    protected Boolean doInBackground(Void... params) {
      return new Boolean(doSync());
    }
    @Override
    protected void onPostExecute(Boolean changed)
    {
      // onStop cancels the task, so a cancelled result never touches views.
      if (!isCancelled())
      {
        if (changed && activity.recyclerView != null)
        {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    }
    @Override
    protected void onCancelled()
    {

    }
    /**
     * Returns true when at least one cache entry was changed. It needs both a playlist and a bound
     * cache service; with either missing it changes nothing and returns false. Each loop checks
     * isCancelled, so a cancel stops it between items.
     */
    boolean doSync()
    {
      if (activity.playlist != null && activity.audioCacheService != null)
      {
        boolean changed = false;
        // When the policy does not keep downloads, haveFile below is false for every entry, so
        // every downloaded flag is cleared and every DOWNLOADED state drops to NONE.
        boolean keepDownloads = DownloadPolicy.keepDownloaded();
        boolean keepQueued = DownloadPolicy.downloadQueued();

        if (activity.audioService != null)
        {
          // For another playlist, current is the empty item, so matches() is compared against an
          // item that stands for no track.
          boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem current = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

          final int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean currentMatch = item.matches(current);

              if (activity.audioCacheService.hasEntry(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                // A download flag whose file is gone, or whose files the policy no longer keeps,
                // is cleared and counted as a change.
                if (cacheItem.downloaded)
                {
                  boolean haveFile = keepDownloads && activity.cacheFileExists(cacheItem.path);
                  if (!haveFile)
                  {
                    activity.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // An entry in state DOWNLOADED without the flag is repaired both ways: an
                  // existing file sets the flag, a missing one resets the state to NONE. Either
                  // outcome counts as a change.
                  boolean haveFile = keepDownloads && activity.cacheFileExists(cacheItem.path);
                  if (haveFile)
                    activity.audioCacheService.setDownloaded(uri, true);
                  else
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  changed = true;
                }
                // Queued entries are queued again when the policy allows and the item is cacheable
                // and not a live stream; this is not counted as a change, since the entry itself
                // is not edited here.
                CacheItem.CacheState refreshState = cacheItem.state;
                if (keepQueued && refreshState == CacheItem.CacheState.QUEUED)
                {
                  if (item.isCacheable() && !item.type.isLiveStream())
                    activity.audioCacheService.queueDownload(item.uri);
                }
                else if ((refreshState == CacheItem.CacheState.PLAYING || refreshState == CacheItem.CacheState.STREAMING) && (!isCurrent || !currentMatch))
                {
                  // A PLAYING or STREAMING mark on an item that is not the service's current track
                  // of this playlist is reset to STOPPED.
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The service's current item is marked STREAMING, PLAYING or PAUSED from the
              // service's state. In any other state the continue skips the change count, so a
              // stopped service leaves the entry as the steps above set it.
              if (isCurrent && currentMatch)
              {
                if (activity.audioService.isPlaying())
                  activity.audioCacheService.setState(uri, (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));
                else if (activity.audioService.isPaused())
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                else
                  continue;
                changed = true;
              }
            }
          }
        }
        else
        {
          // With no audio service bound, only the download flags and DOWNLOADED states are
          // reconciled; playing marks are left untouched.
          final int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (activity.audioCacheService.hasEntry(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.downloaded)
                {
                  boolean haveFile = keepDownloads && activity.cacheFileExists(cacheItem.path);
                  if (!haveFile)
                  {
                    activity.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  boolean haveFile = keepDownloads && activity.cacheFileExists(cacheItem.path);
                  if (haveFile)
                    activity.audioCacheService.setDownloaded(uri, true);
                  else
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  changed = true;
                }
              }
            }
          }
        }
        return changed;
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.audioCacheService;
      }
      return false;
    }
    /**
     * The screen whose fields doSync and onPostExecute read; it must be assigned before execute,
     * since every step goes through it.
     */
    Audio480325 activity;
  }
  /**
   * Together with pendingTrackIndex, the pending sound request while a permission is asked for: 1
   * ringtone, 2 notification, 3 alarm, as in setRingtoneWithPermission. Both are -1 when nothing
   * is pending and are always set and cleared together.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private int toolbarColor;
  /**
   * Both tints are replaced by applyToolbarTint, called at the end of onCreate and from
   * onToolbarSwatchReady; the icon updates then use activeTint for an enabled mode and
   * inactiveTint otherwise.
   */
  private int activeTint = 0xdfffffff;
  private int inactiveTint = 0xdfffffff;
  /**
   * This screen's playlist. After onServiceConnected it may be the very object the service holds,
   * so changes to its index or modes are then seen by the service too.
   */
  private Playlist playlist;
  private PlayerType playerType = PlayerType.STREAM;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Set by playbackConnection from the binder's reference and nulled in onDestroy; code that
   * reaches the service checks it for null first.
   */
  private AudioService audioService;
  /**
   * Set only by cacheConnection; while it is null the context menu sends DOWNLOAD and DELETE
   * intents to AudioCacheService instead of calling it.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  /**
   * serviceBindRequested guards against binding twice and tells onStop whether to unbind;
   * serviceBound only becomes true once the connection is made.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  private LocalBroadcastManager localBroadcastManager;
  private Toast toast = null;
  private Audio480325.CacheSyncTask cacheTask;
  private CacheBinding cacheHelper;
  /**
   * The last text given to setTrackTitle. It is saved in the instance state and compared with the
   * no-track text to decide whether a title may be overwritten.
   */
  private String statusText;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;

  private boolean shareActionVisible = true;
  private MenuItem refreshItem;

  /**
   * playlistExpandable and refreshNeeded are saved across recreation; refreshNeeded decides
   * whether the refresh menu item is kept.
   */
  private boolean playlistExpandable;
  private boolean autoStartPending;
  /**
   * Records a refresh animation asked for before the menu existed, so onCreateOptionsMenu can
   * start it once the item is there.
   */
  private boolean refreshAnimating;
  private boolean refreshNeeded;
  private boolean retainingInstance;

  private TextView titleView;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private boolean textBlinkVisible = false;
  /**
   * Created with the activity, so its posts run on the main thread; track-info results come back
   * through it.
   */
  private final Handler handler = new Handler();
  /**
   * Each tick flips the current-time label between visible and invisible; stopBlinking and
   * onDestroy stop it.
   */
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
    public void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility((textBlinkVisible ? View.VISIBLE : View.INVISIBLE));
        textBlinkVisible = !textBlinkVisible;
      }
    }
  });
  /**
   * Reposts itself with a one-second delay for as long as the service reports playing, so it ends
   * on its own once playback pauses or stops. A position of -1 means none, and the time label then
   * shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    public void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int pos = audioService.getPosition();
          if (pos != -1)
          {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));
          }
          else
          {
            seekBar.setProgress(pos);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };
  /**
   * Negative positions, such as a row that is no longer bound, are ignored.
   */
  @Override
  public void onItemClick(int itemPosition)
  {
    if (itemPosition < 0)
      return;
    playTrack(itemPosition);
    getAnalyticsEvent();
    getActivityTitleForAnalytics();
  }
  /**
   * The menu's group id carries the action and its item id the row position, which
   * onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The
   * ringtone entry is added only on devices with telephony.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int itemPosition)
  {
    if (playlist == null || !playlist.isValidIndex(itemPosition))
      return;
    AudioItem item = playlist.getItem(itemPosition);
    if (item != null)
    {
      menu.setHeaderTitle(item.title);
      menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
    }
    else
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    if (ringtoneMenuEnabled && hasTelephony())
      menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
    if (notificationMenuEnabled)
      menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
    if (alarmMenuEnabled)
      menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
    if (shareMenuEnabled)
      menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
  }
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  @Override
  protected boolean isParentReachable()
  {
    return activityHelper.isReachable(this, "material");
  }
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
    // screen. If access was granted there, the stored request continues into the
    // storage-permission step; otherwise it is dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1)
          setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
      }
      else
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  /**
   * Play hands this playlist to the service and starts its play action at the playlist's current
   * index, or at 0 without a playlist. Pause and stop only forward the action to the service.
   */
  @Override
  public void onClick(View v)
  {
    if (v == null)
      return;
    int id = v.getId();
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
        intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYER_TYPE", 0);
        startService(intent);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
      {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
      {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      // When the service plays this playlist it moves the track itself; otherwise only the local
      // current index moves and the rows are redrawn, so a later Play starts from the newly chosen
      // track.
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next)
    {
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null)
      {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Shuffle toggles between two states, each announced with a toast.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
      switch (getRepeatMode())
      {
        case OFF:
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        }
        break;
        case ONE_TRACK:
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        }
        break;
        case ALL_TRACKS:
        {
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        }
        break;
      }
    }
  }
  /**
   * The item id holds the row position set in onCreateItemContextMenu, and -1 means no row, so
   * such items go to the base class. Any group handled here returns true; unknown groups fall to
   * super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int position = item.getItemId();
    if (position == -1)
      return super.onContextItemSelected(item);
    switch (item.getGroupId())
    {
      case 1:
      {
        // Each sound type first needs the system write-settings permission; with it, the flow goes
        // on to the storage permission, otherwise the user is sent to the settings screen.
        if (ringtoneMenuEnabled)
        {
          if (canWriteSettings())
            setRingtoneWithPermission(1, position);
          else
            requestWriteSettingsPermission(1, position);
        }
      }
      break;
      case 2:
      {
        if (notificationMenuEnabled)
        {
          if (canWriteSettings())
            setRingtoneWithPermission(2, position);
          else
            requestWriteSettingsPermission(2, position);
        }
      }
      break;
      case 3:
      {
        if (alarmMenuEnabled)
        {
          if (canWriteSettings())
            setRingtoneWithPermission(3, position);
          else
            requestWriteSettingsPermission(3, position);
        }
      }
      break;
      case 4:
      {
        if (shareMenuEnabled)
        {
          Intent shareIntent = null;
          Toast errorToast = null;
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
              // The share text comes from the same label builder the options-menu share uses, with
              // the app name as fallback when it comes out empty.
              String text = buildTrackLabel(audioItem);
              if (text.length() == 0)
                text = getString(R.string.listening_to, AppNameResolver.getAppName(this, defaultSourceId));
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            }
            else
            {
              errorToast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
            }
          }
          else
          {
            errorToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
          }
          if (shareIntent != null)
          {
            startActivity(shareIntent);
          }
          else
          {
            if (errorToast != null)
              errorToast.show();
          }
        }
      }
      break;
      case 6:
      {
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null)
          {
            audioItem.type.isLiveStream();
            // Stored before showDialog(3), because preparing that dialog reads pendingItem to
            // decide which metadata fetch to start.
            pendingItem = audioItem;
            showDialog(3);
          }
        }
      }
      break;
      case 11:
      {
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
          {
            // Each PendingIntent gets its own request code from PendingIntentIds. Equal intents with
            // the same code would otherwise collapse into one PendingIntent and share extras.
            int key = PendingIntentIds.next();
            // Download with autoplay: the play intent names this track's index, the playlist id
            // and the manager's action prefix, and carries a PendingIntent that starts the
            // manager's load of the same JSON file. It is handed to the cache service as the
            // intent to fire for autoplay.
            Playlist pl = playlist;
            String title = audioItem.title;
            final Intent autoplayIntent = new Intent("com.zalretec.ringtonemobilelegendshd.audio.action.PLAY", null, this, AudioService.class);
            autoplayIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.TRACK_INDEX", position);
            autoplayIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYER_TYPE", 0);
            if (pl != null)
              autoplayIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYLIST_ID", pl.id);
            autoplayIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYLIST_MANAGER_PREFIX", Audio480325_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty())
              autoplayIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.TITLE", title);
            final Intent loadIntent = Audio480325_PlaylistManager.createLoadIntent(this, "Audio480325_playlist.json");
            // The load intent gets its own request code from PendingIntentIds, separate from the
            // autoplay intent's key.
            autoplayIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, 0));

            final PendingIntent pendingIntent = PendingIntent.getService(this, key, autoplayIntent, 0);
            if (pendingIntent != null)
            {
              // A bound cache service is called directly; without one, a DOWNLOAD intent carrying
              // the same uri, autoplay flag and PendingIntent starts the service instead.
              if (audioCacheService != null)
              {
                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
              }
              else
              {
                final Intent cacheIntent = new Intent("com.zalretec.ringtonemobilelegendshd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(cacheIntent);
              }
              getAnalyticsEvent();
              getActivityTitleForAnalytics();
            }
            else
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
      }
      break;
      case 12:
      {
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
          {
            if (audioCacheService != null)
            {
              // Queueing without autoplay; the unbound path sends the same DOWNLOAD action with
              // AUTOPLAY set to false.
              audioCacheService.queueDownload(audioItem.uri);
            }
            else
            {
              final Intent cacheIntent = new Intent("com.zalretec.ringtonemobilelegendshd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FROM_URI", audioItem.uri);
              cacheIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.AUTOPLAY", false);
              startService(cacheIntent);
            }
          }
        }
      }
      break;
      case 13:
      {
        // Cancelling needs a bound cache service; without one this does nothing.
        if (playlist != null && audioCacheService != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null)
          {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
      }
      break;
      case 14:
      {
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
      }
      break;
      case 15:
      {
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
      }
      break;
      case 16:
      {
        // Pause and stop act only when this row is the current track of the playlist the service
        // holds. Autoplay is turned off first so the service does not move on by itself.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
        {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      break;
      case 17:
      {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
        {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      break;
      case 18:
      {
        // Restart: for the service's current track it seeks to 0 and clears the stored progress;
        // for any other track only the stored progress is reset, which needs the cache service.
        // Rows are redrawn only when something changed.
        boolean changed = false;
        if (audioService != null && playlist != null)
        {
          boolean validIndex = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          if (validIndex)
          {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null)
            {
              audioCacheService.setProgress(playlist.getUri(position), 0);
            }
            changed = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setProgress(playlist.getUri(position), 0);
            changed = true;
          }
          if (changed)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
      break;
      case 19: {
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null)
          {
            if (audioCacheService != null)
            {
              // Deleting follows the same rule as downloading: a direct call when bound, else a
              // DELETE intent to AudioCacheService.
              audioCacheService.deleteDownload(audioItem.uri);
            }
            else
            {
              final Intent intent = new Intent("com.zalretec.ringtonemobilelegendshd.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
      }
      break;
      default:
      {
        return super.onContextItemSelected(item);
      }
    }
    return true;
  }
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // super.onCreate runs first; the base class sets the content view, so the findViewById calls
    // below find this layout.
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio480325_activity_title);

    // The controls stub is inflated before the button lookups, so they can find views from the
    // inflated music_controls layout.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID as the inflated id, the inflated root keeps the id from its own
      // layout, and onToolbarSwatchReady looks it up by that id.
      stub.setInflatedId(View.NO_ID);
      View view = stub.inflate();
      if (view == null)
      {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);

    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);

    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);

    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);

    // The layout must contain R.id.recycler; several methods call recyclerView.getAdapter()
    // without a null check.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Resolved once per instance; -1 marks it as not yet known, and it names the app in share
    // texts.
    if (defaultSourceId == -1)
      defaultSourceId = AppNameResolver.getAppNameRes(this);
    boolean tempShowingTrackInfo = false;
    if (savedInstanceState != null)
    {
      // showNow is true when the info dialog was open or a fetch was still running, which also
      // makes the playlist load below use a maximum age of 0.
      boolean showNow = (showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"));
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null)
        showNow = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);
      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      tempShowingTrackInfo = showNow;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      // AutoPlayTrack is a track index, -1 for none; onServiceConnected or refreshAdapter plays it
      // once and resets it.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoStartPending = false;
    // Three ways to a playlist: while the manager is busy its current list is reused; an
    // expandable playlist is loaded from the saved JSON through the manager; otherwise it is built
    // here from the resource arrays.
    if (!Audio480325_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio480325_track_types, R.array.Audio480325_track_files);
      if (playlistExpandable)
      {
        // An expandable playlist can always be refreshed, so the refresh item stays in the options
        // menu.
        refreshNeeded = true;
        // A maximum age of 0 is passed while track info is showing; otherwise the age is one day.
        final long maxAge = ((showingTrackInfo || tempShowingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
        loadPlaylist(maxAge);
      }
      else
      {
        // Built from the resource arrays with the class name as id, the same id expandPlaylist
        // sets, and with the stored shuffle and repeat modes.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio480325/playlist_911088_417767_480325";
        expander = expander.withResources(this, R.array.Audio480325_track_files, R.array.Audio480325_track_titles, R.array.Audio480325_track_descriptions, R.array.Audio480325_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        playlist = expander.build();
        refreshAdapter();
      }
    }
    else
    {
      // The manager's last playlist is shown until its broadcast brings the new one.
      playlist = Audio480325_PlaylistManager.getCurrentPlaylist();
      if (playlist != null)
        refreshAdapter();
      // Only a first launch recomputes these; after recreation the values restored from the bundle
      // are kept.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio480325_track_types, R.array.Audio480325_track_files);
        refreshNeeded = playlistExpandable;
      }
      if (Audio480325_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }
    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout mLinearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, mLinearLayout);
    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      lastRotation = display.getRotation();

    // -1 asks applyToolbarTint to take its color from the toolbar theme until onToolbarSwatchReady
    // supplies one.
    applyToolbarTint(-1);
  }
  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Dialog 2 shows the gathered track details; dialog 3 is the progress dialog shown while they
    // are fetched.
    switch (id)
    {
      case 2:
      {
        LayoutInflater factory = LayoutInflater.from(this);
        // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the dialog's
        // fields and its scroll view.
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(
            trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton)
          {
            // Both closing paths clear showingTrackInfo, so a closed dialog is not restored after
            // recreation.
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        }).create();
      }
      case 3:
      {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog)
          {
            // Cancelling acts only while a fetch runs: the task is interrupted, the pending item
            // dropped and the dialog removed, so the next showDialog(3) creates a new one and its
            // preparation starts a fresh fetch.
            if (infoTask != null)
            {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        return dialog;
      }
    }
    return super.onCreateDialog(id);
  }
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share action is pinned to the toolbar with its icon, or removed from the menu
    // altogether.
    if (shareActionVisible)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // The refresh item exists only when the playlist can be refreshed; an animation asked for
    // before the menu existed is started now.
    if (refreshNeeded)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshAnimating)
        startRefreshAnimation();
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  @Override
  protected void onDestroy()
  {
    // The blink timer posts to the main looper and would keep this screen alive.
    if (blinkTask != null)
      blinkTask.stop();
    // The running fetch is cancelled with interruption allowed, and pendingItem dropped, so no
    // fetch outlives the screen.
    if (infoTask != null)
    {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId())
    {
      case R.id.refresh:
      {
        handled = true;
        // The list position is stored first, so the reload can scroll back to it.
        saveListPosition();
        expandPlaylist();
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
      }
      break;
      case R.id.goto_current_track:
      {
        handled = true;
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
      break;
      case R.id.shuffle_mode_off:
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      }
      break;
      case R.id.shuffle_mode_on:
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      }
      break;
      case R.id.repeat_mode_off:
      {
        if (playlist != null)
        {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
      }
      break;
      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
      }
      break;
      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
      }
      break;
      case R.id.stop:
      {
        handled = true;
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      break;
      case R.id.share:
      {
        handled = true;
        String statusText = "";
        // The share text prefers what the service plays, adding the track's uri when the item is a
        // URL. Without a current service track it describes this playlist's current item, and as a
        // last resort it names the app.
        if (audioService != null && audioService.hasTrack())
        {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
            statusText = getString(R.string.listening_to, nowPlaying);
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isUrl())
          {
            if (statusText.length() > 0)
              statusText += ' ';
            statusText += audioItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          AudioItem audioItem = playlist.getCurrentItem();
          statusText = buildTrackLabel(audioItem);
        }
        if (statusText.length() == 0)
          statusText = getString(R.string.listening_to, AppNameResolver.getAppName(this, defaultSourceId));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, statusText);
        startActivity(intent);
      }
      break;
    }
    return (handled ? true : super.onOptionsItemSelected(item));
  }
  @Override
  protected void onPause()
  {
    super.onPause();
    // Saves the first fully visible row and the player state, which refreshAdapter reads back.
    saveListPosition();
    retainingInstance = false;
  }
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Each of the five detail sections is shown only when its text is non-empty; otherwise its
    // heading, divider line and text are all hidden.
    if (id == 2)
    {
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (tv != null)
          tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        View header = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (header != null)
            header.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (tv != null)
          {
            tv.setText(trackInfoArtist);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (header != null)
            header.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (tv != null)
            tv.setVisibility(View.GONE);
        }
        header = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        tv = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (header != null)
            header.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (tv != null)
          {
            tv.setText(trackInfoAlbum);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (header != null)
            header.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (tv != null)
            tv.setVisibility(View.GONE);
        }
        header = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        tv = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (header != null)
            header.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (tv != null)
          {
            tv.setText(trackInfoYear);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (header != null)
            header.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (tv != null)
            tv.setVisibility(View.GONE);
        }
        header = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (header != null)
            header.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (tv != null)
          {
            tv.setText(trackInfoShoutcast);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (header != null)
            header.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (tv != null)
            tv.setVisibility(View.GONE);
        }
        header = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        tv = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (header != null)
            header.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (tv != null)
          {
            tv.setText(trackInfoDescription);
            tv.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // Posted so the stored scroll offset is applied after this call returns and the
              // dialog's views are in place.
              scrollView.post(new Runnable() {
                public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
              });
            }
          }
        }
        else
        {
          if (header != null)
            header.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (tv != null)
            tv.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3)
    {
      // Picks the fetch by item kind: live streams query the stream's status, assets are read from
      // the APK's asset file, and anything else goes through HTTP. Each task is stored in infoTask
      // so cancelling the progress dialog can reach it.
      final AudioItem audioItem = pendingItem;
      if (audioItem != null)
      {
        if (audioItem.type.isLiveStream())
        {
          // A live stream is queried only if its URI differs from lastBadHtml. Streams already
          // known to have no metadata get an empty result without a network call.
          boolean shouldFetch = isNewHtml(audioItem.uri);
          if (shouldFetch)
          {
            pendingItem = audioItem;
            StreamMetadataTask task = new StreamMetadataTask(new Audio480325_TrackMetadataCallback(this, audioItem));
            infoTask = task;
            task.execute(new String[]{audioItem.uri});
          }
          else
          {
            showTrackInfo(audioItem, StreamStatus.empty());
          }
        }
        else
        {
          pendingItem = audioItem;
          Audio480325_TrackInfoDialogCallback callback = new Audio480325_TrackInfoDialogCallback(this, audioItem);
          if (audioItem.isAsset())
          {
            // A dialog restored before the playlist is in waits: the playlist receiver
            // shows it again.
            if (playlist == null)
              return;
            AssetMetadataTask task = new AssetMetadataTask(callback);
            infoTask = task;
            try
            {
              String assetPath = audioItem.uri;
              String folder = playlist.folder;
              // The playlist folder is put in front of the asset name: folder "music" and uri
              // "a.mp3" open "music/a.mp3"; an empty or null folder leaves the uri as is.
              if (folder != null && !"".equals(folder))
                assetPath = folder + "/" + assetPath;
              AssetFileDescriptor fd = getAssets().openFd(assetPath);
              task.execute(new AssetFileDescriptor[] { fd });
            }
            catch (IOException e)
            {
              // When the asset cannot be opened, the pending state is cleared and a runnable
              // posted to the main thread shows the details from the item's own data.
              e.printStackTrace();
              infoTask = null;
              pendingItem = null;
              if (handler != null)
              {
                handler.post(new Audio480325_ShowTrackInfoRunnable(this, audioItem));
              }
            }
          }
          else
          {
            HttpMetadataTask loader = new HttpMetadataTask(callback);
            infoTask = loader;
            loader.execute(new String[]{audioItem.uri});
          }
        }
      }
      else
      {
        // Without a pending item, for instance when the dialog is re-prepared after the fetch
        // ended, the error runnable is posted instead.
        if (handler != null)
        {
          handler.post(new Audio480325_TrackInfoErrorRunnable(this));
        }
      }
    }
  }
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // The check marks follow the stored modes each time the menu opens, so they stay right after
    // the toolbar buttons change a mode.
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null)
    {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null)
      {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        item = subMenu.findItem(id);
        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null)
    {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (repeatMode)
        {
          case ONE_TRACK:
          {
            id = R.id.repeat_mode_single;
          }
          break;
          case ALL_TRACKS:
          {
            id = R.id.repeat_mode_all;
          }
          break;
        }
        item = subMenu.findItem(id);
        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
  {
    // The request codes 1 to 3 are the sound types of setRingtoneWithPermission; the track index
    // comes from pendingTrackIndex. The pending fields are cleared afterwards in every case,
    // including codes handed to super.
    switch (requestCode)
    {
      case 1:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
      }
      break;
      case 2:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
      }
      break;
      case 3:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
      }
      break;
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // On return to a stopped screen the playlist is refreshed from the manager: an expanded one is
    // expanded again, a saved one reloaded if no older than one day.
    if (playlistExpandable)
    {
      AdManager.resume();
      PlaylistStatus status = Audio480325_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (status == PlaylistStatus.SAVED)
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
    }
  }
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Set when the activity retains an instance across a configuration change; onPause clears it.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The keys written here must match those read in onCreate; the scroll offset is saved only
    // while the details dialog is open.
    if (pendingItem != null)
      outState.putParcelable("GettingTrackInfo", pendingItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null)
      {
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  @Override
  protected void onStart()
  {
    super.onStart();

    // The player type is read from the preferences at each start.
    playerType = PodcastPreferences.getPlayerType(this);

    // The service is bound once per start; BIND_AUTO_CREATE creates it when it is not running, and
    // playbackConnection receives it.
    if (!serviceBound && !serviceBindRequested)
    {
      serviceBindRequested = true;
      final Intent intent = new Intent("com.zalretec.ringtonemobilelegendshd.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYER_TYPE", 0);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only when its field is null; onStop unregisters it
    // and nulls the field, so every start registers each one once.
    if (audioServiceReceiver == null)
    {
      final IntentFilter intentFilter = new IntentFilter("com.zalretec.ringtonemobilelegendshd.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.zalretec.ringtonemobilelegendshd.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.zalretec.ringtonemobilelegendshd.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.zalretec.ringtonemobilelegendshd.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.zalretec.ringtonemobilelegendshd.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.zalretec.ringtonemobilelegendshd.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.zalretec.ringtonemobilelegendshd.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
    }
    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.zalretec.ringtonemobilelegendshd.Audio480325.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.zalretec.ringtonemobilelegendshd.Audio480325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.zalretec.ringtonemobilelegendshd.Audio480325.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.zalretec.ringtonemobilelegendshd.Audio480325.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.zalretec.ringtonemobilelegendshd.Audio480325.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
          localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
    }
    // Run before the binding completes, so the controls first show the stopped state;
    // onServiceConnected refreshes them again.
    refreshPlaybackUi();
  }
  @Override
  protected void onStop() {
    super.onStop();
    // The playlist is saved only when it is expandable and the manager is not already saving or
    // expanding.
    if (playlistExpandable && !Audio480325_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Unbinding follows the request flag rather than serviceBound, so a bind still pending is
    // released as well.
    if (serviceBindRequested) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Views cached in fields are dropped, so the next update looks them up again.
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }
  @Override
  protected void onToolbarSwatchReady(int color, int contrastColor) {
    // -1 means no swatch color: the controls background stays, and the tint falls back to the
    // theme inside applyToolbarTint.
    if (color != -1)
    {
      toolbarColor = color;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null)
        layout.setBackgroundColor(toolbarColor);
    }
    applyToolbarTint(contrastColor);
  }
  @Override
  protected void onUserLeaveHint()
  {
  }
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  /**
   * Builds the share text for an item: the title with any of artist, album and year in brackets,
   * joined by commas, followed by the uri for URL items. For title "Intro" with album "Live" it
   * gives "Intro (Live)". Without a title only the uri is used. The result is always put into the
   * listening_to string.
   */
  private String buildTrackLabel(AudioItem audioItem)
  {
    String label = "";
    if (audioItem != null)
    {
      String title = audioItem.title;
      if (title != null && title.length() > 0)
      {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean haveArtist = (artist != null && artist.length() > 0);
        boolean haveAlbum = (album != null && album.length() > 0);
        boolean haveYear = (year != null && year.length() > 0);
        if (haveArtist || haveAlbum || haveYear)
        {
          String details = title;
          details += " (";
          if (haveArtist)
          {
            details += artist;
            if (haveAlbum)
            {
              details += ", ";
              details += album;
            }
            if (haveYear)
            {
              details += ", ";
              details += year;
            }
          }
          else if (haveAlbum)
          {
            details += album;
            if (haveYear)
            {
              details += ", ";
              details += year;
            }
          }
          else if (haveYear)
          {
            details += year;
          }
          details += ")";
          title = details;
        }
        label = title;
        if (audioItem.isUrl())
        {
          if (label.length() > 0)
            label += ' ';
          label += audioItem.uri;
        }
      }
      else
      {
        String uri = audioItem.uri;
        if (uri != null && uri.length() > 0)
          label = audioItem.uri;
      }
    }
    label = getString(R.string.listening_to, label);
    return label;
  }
  private static String getAnalyticsEvent()
  {
    return "Audio".toLowerCase() + "_event";
  }
  /**
   * Shuffles this playlist and sets the mode on the service's playlist too, shuffling that one
   * only when it is another list, so a shared list is not shuffled twice. The mode is stored under
   * PLAYLIST_MODE; a toast appears only when a message is given.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSamePlaylist(playlist) : true))
        servicePlaylist.shuffle();
    }
    updateShuffleIcon(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }
  /**
   * SHUFFLE only changes the tint and keeps the current drawable; the other modes reset the
   * drawable and use the inactive tint.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
    ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (btn != null)
    {
      switch (mode)
      {
        case SEQUENTIAL:
        {
          btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          btn.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        break;
        case SHUFFLE:
        {
          btn.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        break;
        default:
        {
          btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          btn.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        break;
      }
    }
  }
  /**
   * The service gets the mode first, then this playlist; the stored REPEAT_MODE value is what
   * getRepeatMode returns next time.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;
    updateRepeatIcon(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }
  /**
   * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat
   * drawable and differ only in tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
    if (icon != null)
    {
      switch (mode)
      {
        case OFF:
        {
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          icon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        break;
        case ONE_TRACK:
        {
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        break;
        case ALL_TRACKS:
        {
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        break;
        default:
        {
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          icon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        break;
      }
    }
  }
  /**
   * The details shown by dialog 2. They are filled by showTrackInfo and the metadata callbacks,
   * saved in the instance state and read by onPrepareDialog.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  boolean showingTrackInfo;
  private View trackInfoView;
  /**
   * The item whose details are being fetched. It is saved in the instance state, so a recreated
   * screen reopens the progress dialog and starts the fetch again.
   */
  AudioItem pendingItem;
  MetadataTask infoTask;
  /**
   * Used by the track info callbacks: forgets the finished fetch and its item.
   */
  static void resetTrackInfo(Audio480325 activity)
  {
    activity.infoTask = null;
    activity.pendingItem = null;
  }
  /**
   * Used by the track info callbacks once the fields are filled: the dialog opens at its top.
   */
  static void resetTrackInfoScroll(Audio480325 activity)
  {
    activity.trackInfoScrollY = 0;
  }
  /**
   * Used by the track info callbacks before the info dialog opens: the progress dialog is gone.
   */
  static void prepareTrackInfoDialog(Audio480325 activity)
  {
    activity.removeDialog(3);
  }
  /**
   * Volatile because it may be read on a thread other than the one that wrote it; isNewHtml skips
   * live-stream queries for a uri equal to it.
   */
  volatile String lastBadHtml;
  int defaultSourceId = -1;
  private int lastRotation = -1;
  private int autoPlayTrack = -1;
  /**
   * On connection the two playlists are reconciled: when the service holds a non-empty copy of
   * this playlist, the screen adopts the service's object so both share index and modes; when it
   * holds none, it gets this one. A pending auto-play track, or track 0 for a pending auto start,
   * plays afterwards.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder)service;
      // The binder holds a reference to the service, and the null checks below cover an empty one.
      audioService = (AudioService)binder.serviceReference.get();
      serviceBound = true;
      refreshPlaybackUi();
      if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
      {
        if (blinkTask != null)
          blinkTask.start();
      }
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }

        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoStartPending = false;
        }
        else if (autoStartPending)
        {
          playTrack(0);
          autoStartPending = false;
        }
      }
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }
    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      // Only the flag is cleared; serviceBindRequested stays set so onStop still unbinds.
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder)service;
      audioCacheService = (AudioCacheService)binder.serviceReference.get();
      cacheBound = true;
      // The cache file named by loadIfNeeded is loaded before the service is switched to this
      // screen's own cache file.
      audioCacheService.loadIfNeeded("audio_cache.dat");
      audioCacheService.changeFile("Audio480325_cache.dat");
    }
    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      cacheBound = false;
      cacheHelper = null;
    }
  };
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      // One Toast is reused, so a quick series of mode changes replaces the shown text instead of
      // queuing toasts.
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio480325_activity_title);
  }
  /**
   * Shuffle and repeat modes live in this named file, apart from getPreferences, which holds the
   * list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.zalretec.ringtonemobilelegendshd.AudioActivity", Context.MODE_PRIVATE);
  }
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences prefs = getPrefs();
    // The stored value must name a RepeatMode constant; OFF is the default when nothing is stored.
    Playlist.RepeatMode value = (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
    if (value == null)
    {
      if (playlist != null)
        value = playlist.repeatMode;
      else if (audioService != null)
        value = audioService.getRepeatMode();
      else
        value = Playlist.RepeatMode.OFF;
    }
    return value;
  }
  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences prefs = getPrefs();
    // The same rule for shuffle: the stored name must match a ShuffleMode constant, SEQUENTIAL by
    // default.
    Playlist.ShuffleMode value = (prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
    if (value == null)
    {
      if (playlist != null)
        value = playlist.shuffleMode;
      else if (audioService != null)
        value = audioService.getShuffleMode();
      else
        value = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return value;
  }
  private void applyToolbarTint(int color) {
    // With -1 the active tint becomes the toolbar theme's primary text color when that theme
    // attribute resolves; otherwise the previous active tint stays.
    if (color == -1)
    {
      int style = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (style != 0)
      {
        Context base = ThemeUtils.wrapTheme(this, style);
        color = ThemeUtils.getPrimaryTextColor(base);
        activeTint = color;
      }
    }
    else
    {
      activeTint = color;
    }
    // The inactive tint is the theme's secondary text color derived from the active tint, or the
    // active tint itself without a toolbar theme. Play, pause, prev, next and the time texts get
    // the active tint; shuffle and repeat start out inactive until their update methods run.
    inactiveTint = activeTint;
    int style = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (style != 0)
    {
      Context base = ThemeUtils.wrapTheme(this, style);
      inactiveTint = ThemeUtils.getSecondaryTextColor(base, activeTint);
    }
    ImageView icon = (ImageView)findViewById(R.id.play);
    if (icon != null)
      icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    icon = (ImageView)findViewById(R.id.pause);
    if (icon != null)
      icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    TextView text = (TextView)findViewById(R.id.track_title);
    if (text != null)
      text.setTextColor(activeTint);
    text = (TextView)findViewById(R.id.time_current);
    if (text != null)
      text.setTextColor(activeTint);
    icon = (ImageView)findViewById(R.id.prev);
    if (icon != null)
      icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    icon = (ImageView)findViewById(R.id.next);
    if (icon != null)
      icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    icon = (ImageView)findViewById(R.id.indicator_shuffle);
    if (icon != null)
      icon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    icon = (ImageView)findViewById(R.id.indicator_repeat);
    if (icon != null)
      icon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    text = (TextView)findViewById(R.id.time_total);
    if (text != null)
      text.setTextColor(activeTint);
  }
  private void setAsRingtoneOrSound(int position, int type)
  {
    // Checks run in order, each ending with a toast: storage mounted, a playlist, a valid item,
    // not a live stream, and telephony for a ringtone.
    final String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state))
    {
      String typeString = getSoundTypeName(type);
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString), Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem audioItem = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
    if (audioItem == null)
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (audioItem.type.isLiveStream())
    {
      String typeString = getSoundTypeName(type);
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeString), Toast.LENGTH_LONG).show();
      return;
    }
    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
    {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    // The ringtone service gets the item, the playlist folder and the sound type; its results are
    // broadcast to SetRingtoneReceiver.
    final Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.zalretec.ringtonemobilelegendshd.SetRingtoneService.AUDIO_ITEM", audioItem);
    intent.putExtra("com.zalretec.ringtonemobilelegendshd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.zalretec.ringtonemobilelegendshd.SetRingtoneService.RINGTONE_TYPE", type);
    startService(intent);
  }
  /**
   * Stores the request before asking, since the answer arrives later in onActivityResult. OK opens
   * the system write-settings page for this package with request code 50; the other button or a
   * cancel clears the pending request.
   */
  private void requestWriteSettingsPermission(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = position;
    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.zalretec.ringtonemobilelegendshd"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }
  /**
   * With storage permission the sound is set at once and the request cleared. Without it the
   * method returns with the request still pending: either a rationale dialog asks first, or the
   * system request starts directly with the sound type as request code, and
   * onRequestPermissionsResult finishes it.
   */
  private void setRingtoneWithPermission(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = position;
    boolean grantPermission = false;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      grantPermission = false;
    else
      grantPermission = true;
    if (!grantPermission)
    {
      boolean showExplanation = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (showExplanation)
      {
        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                // pendingRequestCode still holds the sound type when OK is pressed, so it becomes
                // the request code onRequestPermissionsResult matches.
                ActivityCompat.requestPermissions(Audio480325.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
      return;
    }
    switch (requestCode)
    {
      case 1:
        setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one listener, which tells them apart by the which argument.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }
  private boolean isPlayingThisPlaylist()
  {
    // True only when a service is bound and holds a playlist that isSamePlaylist considers this
    // screen's one.
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }
  private boolean canWriteSettings()
  {
    boolean canWriteSettings = true;
    // Before Android M there is no runtime check for writing system settings, so it counts as
    // granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      if (!Settings.System.canWrite(this))
      {
        canWriteSettings = false;
      }
    }
    return canWriteSettings;
  }
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing telephony manager counts as having telephony; only a phone type of NONE disables
    // the ringtone entry.
    return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  private boolean isNewHtml(String uri)
  {
    // A null uri is never new, so no live-stream query is made for it.
    return (uri != null && !uri.equals(lastBadHtml));
  }
  private boolean cacheFileExists(String path)
  {
    // A file exists only for a non-empty path, resolved through the bound cache service's cache
    // path.
    return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
  }
  private String getSoundTypeName(int type)
  {
    String typeName;
    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return typeName;
  }
  private void setCurrentTimeText(String text) {
    // The view is cached on first use; onStop does not clear this one.
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }
  private void setTotalTimeText(String text) {
    if (totalTimeView == null)
      totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(text);
  }
  private void setTrackTitle(String text) {
    // statusText is updated even when the title view is missing, so the saved state keeps the
    // latest title.
    statusText = text;
    if (titleView == null)
      titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setText(text);
  }
  private void loadPlaylist(long maxAge) {
    // The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAge is forwarded to the
    // manager unchanged.
    final Intent intent = new Intent("com.zalretec.ringtonemobilelegendshd.Audio480325.PlaylistManager.action.LOAD", null, this, Audio480325_PlaylistManager.class);
    intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME", "Audio480325_playlist.json");
    intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }
  private void expandPlaylist() {
    final Intent intent = new Intent("com.zalretec.ringtonemobilelegendshd.Audio480325.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio480325_PlaylistManager.class);
    // The manager's current playlist is set to a list built here before the service starts, and
    // the intent carries the resource arrays the manager expands from. SAVE_AFTER_EXPANDING makes
    // the manager save the result.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio480325/playlist_911088_417767_480325";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();
    Playlist pl = expander.build();
    Audio480325_PlaylistManager.setCurrentPlaylist(pl);
    intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio480325_track_files);
    intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio480325_track_titles);
    intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio480325_track_descriptions);
    intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio480325_track_types);
    intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME", "Audio480325_playlist.json");
    intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }
  private void refreshAdapter()
  {
    if (recyclerView == null)
      return;
    // The adapter is created once; later calls only swap its playlist, so row positions keep their
    // listeners.
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio480325));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      // Scrolls back to the row saved by saveListPosition, row 0 when none is saved.
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }
    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        // The && binds tighter than ||, so the track plays when the service is stopped, or when it
        // is paused on another list: paused on this list it is left alone. The auto-play index is
        // used up either way.
        if (audioService.isStopped() || audioService.isPaused() && !sameList)
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
      }
      else
      {
        // Without a pending auto start nothing more is done, and autoStartPending stays as it is.
        if (!autoStartPending)
          return;
        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !sameList)
          playTrack(0);
      }
      autoStartPending = false;
    }
  }
  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      // -1 means no row is fully visible, which is stored as row 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1)
        listIndex = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  // Hands the given playlist to the audio service, carrying over the service's current track position.
  private void updateServicePlaylist(Playlist newPlaylist)
  {
    if (audioService == null || newPlaylist == null)
      return;
    Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null)
    {
      Playlist.prepare();
      // When the service already holds this very object, the index is shared and nothing is
      // copied. Otherwise only the same logical playlist gets the position: the service's current
      // item is looked up in the new list by equality, then by uri, and set as the current index
      // when valid.
      if (!servicePlaylist.isSameObject(playlist))
      {
        if (!servicePlaylist.isSamePlaylist(newPlaylist))
          return;
        int index = servicePlaylist.getCurrentIndex();
        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
        {
          AudioItem current = audioService.getCurrentItem();
          if (current != null)
          {
            index = newPlaylist.indexOf(current);
            if (index == -1)
              index = newPlaylist.indexOfUri(current.uri);
          }
          else
            index = -1;
        }
        if (newPlaylist.isValidIndex(index))
          newPlaylist.setCurrentIndex(index);
      }
      // The playback state is copied whenever the service had a playlist, even when that was the
      // object itself.
      newPlaylist.playerState = audioService.getPlaybackState();
    }
    audioService.setPlaylist(newPlaylist);
    audioService.startIndex = 0;
  }
  private void playTrack(int position)
  {
    // The index is set even if no item is found, so the list still marks the chosen row.
    if (playlist != null)
      playlist.setCurrentIndex(position);
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem audioItem = ((adapter != null) ? adapter.getItem(position) : null);
    if (audioItem != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      // The play intent names the track index; if the service is not yet bound, the same intent is
      // used to bind, and onServiceConnected then refreshes the controls.
      final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.TRACK_INDEX", position);
      startService(intent);
      // Dropped so the title view is looked up again on the next update.
      titleView = null;
      if (!serviceBound)
      {
        serviceBindRequested = true;
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        refreshPlaybackUi();
      }
    }
  }
  private void startRefreshAnimation() {
    // Before the menu exists the request is only recorded in refreshAnimating, and
    // onCreateOptionsMenu starts the animation later.
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      refreshAnimating = false;
    }
    else
      refreshAnimating = true;
  }
  private void stopRefreshAnimation() {
    if (refreshItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    refreshAnimating = false;
  }
  /**
   * Stops the blinking and leaves the current time shown. Before currentTimeView is looked up it
   * does nothing.
   */
  private void stopBlinking() {
    if (blinkTask != null && currentTimeView != null)
    {
      blinkTask.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  private void savePlaylist()
  {
    final Intent intent = new Intent("com.zalretec.ringtonemobilelegendshd.Audio480325.PlaylistManager.action.SAVE", null, this, Audio480325_PlaylistManager.class);
    intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME", "Audio480325_playlist.json");
    // The manager saves its current playlist, so this screen's list is set there before the SAVE
    // request starts.
    Audio480325_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  private void refreshPlaybackUi()
  {
    // Looked up afresh each time, since onStop clears the field.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      // The bar is enabled only while the service plays this playlist; otherwise every control is
      // reset to the stopped look with the no-track title.
      if (audioService != null && isPlayingThisPlaylist())
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          seekBar.setMax(audioService.getDuration());
          // The service's text replaces the title only when nothing real is shown yet, so an error
          // message or a blank set by a stop is not overwritten.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            setTrackTitle(audioService.getNowPlayingText());
          int pos = audioService.getPosition();
          if (pos != -1)
          {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int durationMs = audioService.getDuration();
          setTotalTimeText((durationMs != -1 ? TimeFormatter.format(durationMs) : "0:00"));
          // Starts the once-a-second progress updater only while playing; progressUpdater stops
          // itself afterwards.
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        }
        else
        {
          seekBar.setProgress(0);
        }
        // A fresh listener is set at every refresh; only user drags seek, and only while the
        // service plays this playlist.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          public void onProgressChanged(SeekBar seekBar, int progress,
                                        boolean fromUser) {
            if (fromUser && audioService != null)
            {
              if (isPlayingThisPlaylist())
                audioService.seekTo(progress);
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
          public void onStartTrackingTouch(SeekBar seekBar) {
          }
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
  private void updatePlayPauseButtons(boolean playing)
  {
    // The pause button shows only while playing this playlist; exactly one of the two buttons is
    // visible after each call.
    boolean isPlaying = (playing && isPlayingThisPlaylist());
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
    {
      if (isPlaying)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (isPlaying)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  /**
   * Clears the pending fetch at once, then posts the dialog work to the main thread, so it may be
   * called from the metadata callbacks. Details from the fetch are used only when metadata is not
   * the StreamStatus.empty() instance.
   */
  void showTrackInfo(final AudioItem audioItem, final StreamStatus metadata) {
    infoTask = null;
    pendingItem = null;
    if (handler != null)
    {
      handler.post(new Runnable() {
        public void run()
        {
          removeDialog(3);
          String shoutcastText;
          if (metadata != null && metadata != StreamStatus.empty())
          {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = audioItem.title;
            // The now-playing text goes below the title after a blank line.
            if (metadata.getNowPlaying().length() > 0)
              trackInfoTitle += newline + newline + metadata.getNowPlaying();

            // The status lines are joined with the system line separator; a non-zero online value
            // chooses the online text.
            shoutcastText =
                getString((metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + newline +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
          }
          else
          {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
          }
          trackInfoShoutcast = shoutcastText;
          // Artist, album and year are emptied so onPrepareDialog hides those sections for a
          // stream.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // Opened after every field is set, because onPrepareDialog reads them to fill the
          // dialog.
          showDialog(2);
          isNewHtml(audioItem.uri);
        }
      });
    }
  }
}
