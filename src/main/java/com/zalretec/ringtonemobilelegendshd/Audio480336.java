/*
 * Drives a playlist screen: it lists tracks in a RecyclerView, sends play, pause, stop, skip and
 * seek commands to a bound AudioService, and mirrors the service's state back into the seek bar,
 * title, timers and rows through local broadcasts. The playlist is built straight from resource
 * arrays or comes from Audio480336_PlaylistManager, which loads, expands and saves it in the
 * background and reports each result by broadcast; the activity then swaps in the new Playlist
 * object and hands it to the service. Shuffle and repeat modes are kept in shared preferences and
 * pushed to both the activity's and the service's playlists. A long-press menu per row sets a
 * track as ringtone, notification or alarm sound after a write-settings and storage permission
 * chain, shares it, manages cache downloads, or loads track metadata into a dialog. Binding and
 * receiver registration happen in onStart and are undone in onStop.
 */
package com.zalretec.ringtonemobilelegendshd;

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
import android.graphics.drawable.Drawable;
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

public class Audio480336 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Reconciles the cache service's per-track records with the files on disk and with the player,
     * off the main thread, and returns whether any record changed so onPostExecute can redraw the
     * list. The activity field must be set before execute, because doInBackground dereferences it
     * without a null check, and it reads that activity's playlist and service fields from the
     * background thread.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio480336 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // Nothing is reconciled without both a playlist and a cache service; the result is
            // then false and the list is not redrawn.
            if (currentPlaylist != null && activity.audioCacheService != null) {

                // Both policies are read once at the start of a run, so a policy change during the
                // loop is only seen by the next run.
                boolean effectiveAllowDownloads = DownloadPolicy.keepDownloaded();
                boolean effectiveAllowQueueDownloadThisTrack = DownloadPolicy.downloadQueued();

                // With a bound player the loop also rewrites play states and re-queues downloads;
                // without one it only fixes download flags.
                if (activity.audioService != null) {

                    // activePlaylist is true only when the player holds this screen's playlist;
                    // otherwise AudioItem.empty() is used as the selected item and the block that
                    // sets the current row's play state is skipped.
                    boolean activePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentlySelectedItem = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    // The loop stops as soon as the task is cancelled, for example by onStop;
                    // records changed before that keep their new values.
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem playlistItem = activity.playlist.getItem(index);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean currentlySelectedItemMatches = playlistItem.matches(currentlySelectedItem);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record flagged as downloaded has its flag cleared when
                                // downloads are no longer kept or its file is missing from the
                                // cache path; a record whose file still exists under the policy is
                                // left untouched.
                                if (cacheItem.downloaded) {
                                    if (!(effectiveAllowDownloads && activity.cachedFileExists(cacheItem.path))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Reached for a record in state DOWNLOADED whose downloaded
                                    // flag is false: the flag is set again when downloads are kept
                                    // and the file is present, otherwise the state falls back to
                                    // NONE. Either way the record counts as changed.
                                    if (effectiveAllowDownloads && activity.cachedFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // The state is read from the CacheItem object fetched at the top
                                // of this iteration, after the download-flag updates above.
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // A QUEUED record is queued again only when queueing is allowed
                                // and the track is cacheable and not a live stream; this on its
                                // own does not mark the list as changed.
                                if (effectiveAllowQueueDownloadThisTrack && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(playlistItem.uri);
                                    }

                                } else if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING marker left on a row that is not the
                                    // player's current track of this playlist is reset to STOPPED,
                                    // so markers from an earlier track are cleared.
                                    if (!activePlaylist || !currentlySelectedItemMatches) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current row's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped player leaves the
                            // record as it is and does not mark a change.
                            if (activePlaylist && currentlySelectedItemMatches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);

                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;

                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without a bound player only the download flags are reconciled, using the
                    // same rules as above; play states are not touched.
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem playlistItem = activity.playlist.getItem(index);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;

                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(effectiveAllowDownloads && activity.cachedFileExists(cacheItem.path))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (effectiveAllowDownloads && activity.cachedFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The whole list is redrawn only when the run was not cancelled, something changed and
            // the list view exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Boolean extra sent with cache-service DOWNLOAD intents: false from the plain download entry,
     * true from download-and-play, which also attaches the PendingIntent to start.
     */
    private static final String EXTRA_AUTOPLAY = "com.zalretec.ringtonemobilelegendshd.extra.AUTOPLAY";
    /**
     * Context-menu group id of the track info entry; onContextItemSelected dispatches on group
     * ids, not item ids.
     */
    private static final int MI_TRACK_INFO = 6;
    /**
     * Each PM_ value serves three purposes: it is the context-menu group id, the value saved in
     * permissionRequestType, and the request code passed to requestPermissions, so
     * onRequestPermissionsResult can map the answer back to the matching RingtoneManager type.
     */
    private static final int PM_RINGTONE_REQUEST = 1;
    private static final int PM_NOTIFICATION_SOUND_REQUEST = 2;
    private static final int PM_ALARM_SOUND_REQUEST = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to continue a
     * pending ringtone request.
     */
    private static final int PM_WRITE_SETTINGS_REQUEST = 50;
    /**
     * File name the playlist manager loads, saves and expands into; the download-and-play
     * PendingIntent also carries a load intent for this file.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio480336_playlist.json";

    /**
     * Set by onToolbarSwatchReady and used as the background of the music control bar.
     */
    private int toolbarColor;
    private static boolean initialized = true;
    int accentColor = -1;
    /**
     * Shared by all instances of this screen; isParentReachable is its only user here.
     */
    private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();
    /**
     * A ringtone request waiting on a permission step: the PM_ code and the row position, both -1
     * when nothing is pending. Set by requestWriteSettingsPermission and requestStoragePermission,
     * and reset to -1 after the result arrives or when a dialog is declined or cancelled.
     */
    private int permissionRequestType = -1;
    private int permissionTrackIndex = -1;

    /**
     * The uri isNewBadHtml compares against; it is restored from and saved to instance state under
     * the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Vertical scroll of the track info dialog, saved across recreation and reapplied when the
     * dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog's sections; a null or empty value hides that section's heading,
     * divider and text. Filled by showTrackInfo or by the metadata callbacks and saved with
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is open; its OK and cancel handlers clear it, and onCreate uses
     * it to choose the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * The item whose metadata is being loaded. With metadataTask it encodes three cases: both null
     * means idle, both set means a load is running, and an item with no task means progress dialog
     * 3 must be shown again once a playlist arrives.
     */
    AudioItem pendingTrackInfoItem;
    MetadataTask metadataTask;
    private Playlist playlist;
    private Toast errorToast = null;
    /**
     * Tints for the transport controls and for the shuffle and repeat indicators;
     * applyToolbarTheme replaces both initial values.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * serviceBound follows the connection callbacks, while serviceBindRequested records that
     * bindService was called, so onStart never binds twice and onStop only unbinds after a bind
     * request.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches for the long-press entries; onContextItemSelected checks the same switch again
     * before acting on a chosen entry.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    private boolean shareItemEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blink tick so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkState = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;
    /**
     * Plays the tapped row, the same path as the play entry of the long-press menu; negative
     * positions return at once, so no play intent is sent for them.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        String eventName = getEventName();
        String label = getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry names the action and the item id carries the row position, which
     * onContextItemSelected reads back. Nothing is added for an invalid index; a row whose item is
     * null gets a generic header and no info entry but can still get the other entries. The
     * ringtone entry needs both its switch and telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MI_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(PM_RINGTONE_REQUEST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(PM_NOTIFICATION_SOUND_REQUEST, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(PM_ALARM_SOUND_REQUEST, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareItemEnabled) {
                // group 4: share
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource as the toolbar title.
        return getString(R.string.Audio480336_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the key "material".
        return activityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen. If writing is now allowed and a request is
     * pending, the flow continues with the storage permission for the same type and row; if it is
     * still not allowed, the pending request is dropped. The superclass sees every result either
     * way.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PM_WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && permissionTrackIndex != -1) {
                    requestStoragePermission(permissionRequestType, permissionTrackIndex);
                }
            } else {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music control bar. Play, pause and stop need a bound service and do nothing
     * without one; previous and next go to the service when it is playing this playlist and
     * otherwise move the activity's own current index.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        } else {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service receives this playlist and a startIndex of 0 before the PLAY
                    // intent, which carries the playlist's current index as TRACK_INDEX (0 without
                    // a playlist) and player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String eventName = getEventName();
                    String label = getActivityTitleForAnalytics();
                }
                return;

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return;

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return;

            } else if (id == R.id.prev) {
                // When the service is not playing this playlist, previous and next only change the
                // playlist's current index and redraw the rows; nothing starts playing.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));

                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;

            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;

            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a tap switches it to SEQUENTIAL,
                // and SEQUENTIAL switches to SHUFFLE. Both changes are stored in preferences and
                // shown in a toast.
                Playlist.ShuffleMode currentPlaylistMode = getPlaylistMode();
                if (currentPlaylistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example, two taps
                // starting from OFF leave ALL_TRACKS.
                switch (repeatMode) {
                    case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK,  getString(R.string.repeating_current_song)); break;
                    case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,   getString(R.string.repeating_all_songs)); break;
                    case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF,        getString(R.string.repeat_is_off)); break;
                }

            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position set in onCreateItemContextMenu. A value of -1 is not a
        // row and goes to the superclass.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // Every branch that ends in break still reaches the final return true, so a disabled or
        // failed action counts as handled; only the default group is passed to the superclass.
        switch (menuItem.getGroupId()) {
            case 4: // share
                if (shareItemEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            String message = describeTrack(playlistItem);
                            // Falls back to naming the app when the track description comes back
                            // empty.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // For each sound type the write-settings step comes first when the system requires it;
            // its answer lands in onActivityResult, which then calls requestStoragePermission with
            // the same type and row.
            case PM_RINGTONE_REQUEST:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PM_RINGTONE_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(PM_RINGTONE_REQUEST, position);
                    }
                    return true;
                }
                break;

            case PM_NOTIFICATION_SOUND_REQUEST:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PM_NOTIFICATION_SOUND_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(PM_NOTIFICATION_SOUND_REQUEST, position);
                    }

                    return true;
                }
                break;

            case PM_ALARM_SOUND_REQUEST:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PM_ALARM_SOUND_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(PM_ALARM_SOUND_REQUEST, position);
                    }
                    return true;
                }
                break;

            // Download only, accepted for cacheable items that are not live streams. With a cache
            // service the uri is queued directly; without one a DOWNLOAD intent starts the service
            // with the autoplay extra false.
            case 12: // download
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(playlistItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.zalretec.ringtonemobilelegendshd.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FROM_URI", playlistItem.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            // Download and play: a PendingIntent is built that starts AudioService with a PLAY
            // action for this row, and it goes to the cache service either as an argument of
            // download or as the AUTOPLAY_INTENT extra.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                        // A fresh request code from PendingIntentIds keeps this PendingIntent
                        // apart from earlier ones; with flags 0, a PendingIntent whose intent
                        // differs only in extras would otherwise match an existing one and keep
                        // its old extras.
                        int requestCode = PendingIntentIds.next();

                        Playlist currentPlaylist = playlist;
                        String trackTitle = playlistItem.title;

                        // The extras name the row as TRACK_INDEX, player type 0, the playlist id
                        // when there is a playlist, the playlist manager's action prefix and, when
                        // non-empty, the track title.
                        Intent retryIntentTemplate = new Intent("com.zalretec.ringtonemobilelegendshd.audio.action.PLAY", null, this, AudioService.class);
                        retryIntentTemplate.putExtra("com.zalretec.ringtonemobilelegendshd.extra.TRACK_INDEX", position);
                        retryIntentTemplate.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            retryIntentTemplate.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        retryIntentTemplate.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYLIST_MANAGER_PREFIX", Audio480336_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            retryIntentTemplate.putExtra("com.zalretec.ringtonemobilelegendshd.extra.TITLE", trackTitle);
                        }

                        // The nested PendingIntent wraps a playlist manager load of
                        // PLAYLIST_FILE_NAME and gets its own request code for the same reason as
                        // above.
                        Intent loadPlaylistIntent = Audio480336_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(
                                this,
                                PendingIntentIds.next(),
                                loadPlaylistIntent,
                                0
                        );
                        retryIntentTemplate.putExtra(
                                "com.zalretec.ringtonemobilelegendshd.extra.PLAYLIST_LOAD_INTENT",
                                loadPlaylistPendingIntent
                        );

                        PendingIntent retryPendingIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                retryIntentTemplate,
                                0
                        );

                        if (retryPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(playlistItem.uri, false, true, retryPendingIntent);
                            } else {
                                Intent intent = new Intent(
                                        "com.zalretec.ringtonemobilelegendshd.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FROM_URI", playlistItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, true);
                                intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.AUTOPLAY_INTENT", retryPendingIntent);
                                startService(intent);
                            }

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        String eventName = getEventName();
                        String label = getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            // Cancelling needs the cache service; without it the entry is still reported as
            // handled.
            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        audioCacheService.cancelDownload(playlistItem.uri);
                        return true;
                    }
                }
                break;

            // Deleting works with or without a cache service; without one a DELETE intent carries
            // the uri.
            case 19: // delete download
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(playlistItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.zalretec.ringtonemobilelegendshd.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FROM_URI", playlistItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            // Groups 14 and 15 both play the row, the same as a tap on it.
            case 14: // play
            case 15:
                playTrack(position);

                String eventName = getEventName();
                String label = getActivityTitleForAnalytics();
                return true;

            // Pause, stop and restart act only on the row that is the current index of the
            // playlist the service is playing; autoplay is switched off before the command.
            case 16: // pause
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrentTrack && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrentTrack && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                }
                break;

            // Restart: on the current row the player seeks to 0 and the stored progress is
            // cleared; on any other row only the stored progress is cleared, which needs the cache
            // service. The rows are redrawn only when one of these happened.
            case 18: // restart from the beginning
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean success = false;

                    if (isCurrentTrack && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        success = true;

                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        success = true;
                    }

                    if (success) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // The item is kept in pendingTrackInfoItem and progress dialog 3 is shown;
            // onPrepareDialog for dialog 3 starts the metadata load.
            case MI_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        boolean playerIsStream = item.type.isLiveStream();
                        pendingTrackInfoItem = item;
                        showDialog(3);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Restored state is read before the playlist is chosen, because a restored info dialog changes
     * the load age used below; the row to play automatically comes from the AutoPlayTrack extra.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio480336_activity_title);

        // Inflate the music controls and set listeners
        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID as inflated id, the inflated control bar keeps the id declared in its own
        // layout instead of taking one from the stub.
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            musicControlsViewStub.setInflatedId(View.NO_ID);
            View musicControlsViewStubInflated = musicControlsViewStub.inflate();
            if (musicControlsViewStubInflated == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already cached; each control that exists gets this
        // activity as click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // Construct layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain the recycler view: it is used without a null check here and in
        // later methods.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the value as not yet set; it is passed to AppNameResolver.getAppName when share
        // text falls back to the app name.
        if (accentColor == -1) {
            accentColor = AppNameResolver.getAppNameRes(this);
        }

        // Restore saved state
        boolean isOnConfigurationChange = false;
        // Keys match onSaveInstanceState. A restored info dialog or a pending metadata item counts
        // as a configuration change for the playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isOnConfigurationChange = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                isOnConfigurationChange = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also writes statusText back, so the field and the title view agree
            // after recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no row plays automatically; a row of 0 or more is consumed by
            // serviceConnection or refreshAdapter once both playlist and service are available.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean playingNotificationAudio = intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // With the manager idle, an expandable playlist is loaded from its saved file, accepting
        // one up to 24 hours old on a fresh start and passing 0 when an info dialog or pending
        // load is restored; a plain playlist is built at once from the resource arrays and shown.
        if (!Audio480336_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio480336_track_types,
                    R.array.Audio480336_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !isOnConfigurationChange ? TWENTY_FOUR_HOURS_IN_MILLISECS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio480336/playlist_911088_417767_480336";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(
                    this,
                    R.array.Audio480336_track_files,
                    R.array.Audio480336_track_titles,
                    R.array.Audio480336_track_descriptions,
                    R.array.Audio480336_track_types
                );
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                refreshAdapter();
            }

        } else {
            // The manager's last playlist is shown until its broadcast brings the new one.
            playlist = Audio480336_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshAdapter();
            }

            // Expandability is recomputed only on a fresh start; after recreation the restored
            // flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio480336_track_types,
                        R.array.Audio480336_track_files
                );
                needRefreshAction = playlistExpandable;
            }

            // A running expand gets the refresh spinner; if the menu is not built yet,
            // startRefreshAnimation leaves progressActive set for onCreateOptionsMenu to pick up.
            if (Audio480336_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Initialize last screen orientation (rotation)
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation is recorded in lastRotation when the screen is created.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this
                ).setTitle(R.string.track_info_dialog_title
                ).setView(trackInfoView
                ).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }
                ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }
                ).create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running load and forgets the item;
                // removeDialog drops the cached dialog, so the next showDialog(3) creates it
                // again.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );

                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshAnimation();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The blink timer posts to the main looper and would keep this screen alive.
        if (blinkRunner != null) {
            blinkRunner.stop();
        }
        // The running metadata load is cancelled and the pending item dropped, so no dialog 3
        // state outlives the screen; the service binding itself is released in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = false;

        switch (menuItem.getItemId()) {
            case R.id.refresh:
                {
                    // The list position and player state are saved before the expand replaces the
                    // playlist, so refreshAdapter can scroll back to the same row.
                    savePlaylistState();
                    expandPlaylist();
                    String eventName = getEventName();
                    String label = getActivityTitleForAnalytics();
                    result = true;
                }
                break;

            case R.id.goto_current_track:
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    result = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;

            case R.id.share:
                {
                    String message = "";

                    // The share text prefers what the service is playing, with the uri appended
                    // for URL items; without a track it describes the activity's current item, and
                    // an empty result falls back to the app name.
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }

                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            if (item.isUrl()) {
                                if (message.length() > 0) {
                                    message += " ";
                                }
                                message += item.uri;
                            }
                        }
                    } else if (playlist != null) {
                        int currentTrack = playlist.getCurrentIndex();
                        if (currentTrack != -1) {
                            AudioItem item = playlist.getCurrentItem();
                            message = describeTrack(item);
                        }
                    }

                    if (message.length() == 0) {
                        message = getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor));
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(intent);

                    result = true;
                }
                break;

            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                {
                    // Shuffle choices from the menu apply without a toast.
                    Playlist.ShuffleMode initialShuffleMode = null;
                    if (menuItem.getItemId() == R.id.shuffle_mode_on) {
                        initialShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    } else {
                        initialShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    }
                    setShuffleMode(initialShuffleMode, null);
                }
                break;

            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
            case R.id.repeat_mode_off:
                // Repeat choices from the menu need a playlist; without one the item goes on to
                // the superclass.
                if (playlist != null) {
                    Playlist.RepeatMode initialRepeatMode = null;
                    if (menuItem.getItemId() == R.id.repeat_mode_single) {
                        initialRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    } else {
                        if (menuItem.getItemId() == R.id.repeat_mode_all) {
                            initialRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        } else {
                            initialRepeatMode = Playlist.RepeatMode.OFF;
                        }
                    }
                    setRepeatMode(initialRepeatMode, null);
                    result = true;
                }
                break;
        }

        // Items not handled here are offered to the superclass.
        if (!result) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
        }

        return result;
    }

    @Override
    protected void onPause() {
        // Saves the first fully visible row, player state and current index each time the screen
        // leaves the foreground.
        super.onPause();

        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For each section the heading, divider and text are shown together when the value is
        // non-empty and hidden together otherwise; only the title falls back to a fixed string.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved offset is applied in a posted runnable so it runs after
                            // the dialog's views have been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == 3) {
            // Starts the load for pendingTrackInfoItem; each path sets metadataTask before
            // executing, so the progress dialog's cancel handler can reach the task.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {

                if (item.type.isLiveStream()) {
                    // For a live stream whose uri equals lastBadHtml, the info is shown at once
                    // with an empty status instead of querying the stream.
                    if (!isNewBadHtml(item.uri)) {
                        showTrackInfo(item, StreamStatus.empty());
                        return;
                    }

                    pendingTrackInfoItem = item;
                    Audio480336_TrackMetadataCallback callback = new Audio480336_TrackMetadataCallback(this, item);
                    StreamMetadataTask task = new StreamMetadataTask(callback);
                    metadataTask = task;
                    task.execute(new String[]{item.uri});

                } else {

                    pendingTrackInfoItem = item;
                    Audio480336_TrackInfoDialogCallback callback = new Audio480336_TrackInfoDialogCallback(this, item);
                    if (item.isAsset()) {
                        // A dialog restored before the playlist is in waits: the playlist receiver
                        // shows it again.
                        if (playlist == null) {
                            return;
                        }
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        metadataTask = task;
                        try {
                            // Asset names are relative to the playlist folder: uri "a.mp3" with
                            // folder "tracks" opens "tracks/a.mp3", and a null or empty folder
                            // leaves the name unchanged.
                            String trackFilename = item.uri;
                            String baseFolder = playlist.folder;
                            if (baseFolder != null && !"".equals(baseFolder)) {
                                trackFilename = baseFolder + "/" + trackFilename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(trackFilename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // An asset that cannot be opened abandons the request. The posted
                            // Audio480336_ShowTrackInfoRunnable removes the progress dialog and
                            // shows the title and description alone.
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio480336_ShowTrackInfoRunnable(this, item));
                            }

                        }

                    } else {
                        HttpMetadataTask task = new HttpMetadataTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }


            } else {
                // With no pending item an error runnable is posted instead of a load.
                if (handler != null) {
                    handler.post(new Audio480336_TrackInfoErrorRunnable(this));
                }
            }
        }

    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int shuffleMode = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleMenuItemCheckedItem = shuffleSubMenu.findItem(shuffleMode);
                if (shuffleMenuItemCheckedItem != null) {
                    shuffleMenuItemCheckedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                MenuItem repeatMenuItemCheckedItem = repeatSubMenu.findItem(menuId);
                if (repeatMenuItemCheckedItem != null) {
                    repeatMenuItemCheckedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PM_RINGTONE_REQUEST:
                 if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                     startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                 }
                 break;

            case PM_NOTIFICATION_SOUND_REQUEST:
                 if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                     startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                 }
                 break;

            case PM_ALARM_SOUND_REQUEST:
                 if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                     startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                 }
                 break;

            default:
                 super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                 break;
        }

        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio480336_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TWENTY_FOUR_HOURS_IN_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is retaining state for a configuration change; onPause resets
        // the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) { // this avoids binding twice
            serviceBindRequested = true;
            Intent intent = new Intent("com.zalretec.ringtonemobilelegendshd.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalretec.ringtonemobilelegendshd.broadcast.STATE_CHANGED");
            filter.addAction("com.zalretec.ringtonemobilelegendshd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalretec.ringtonemobilelegendshd.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalretec.ringtonemobilelegendshd.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalretec.ringtonemobilelegendshd.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalretec.ringtonemobilelegendshd.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalretec.ringtonemobilelegendshd.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalretec.ringtonemobilelegendshd.Audio480336.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalretec.ringtonemobilelegendshd.Audio480336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalretec.ringtonemobilelegendshd.Audio480336.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalretec.ringtonemobilelegendshd.Audio480336.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalretec.ringtonemobilelegendshd.Audio480336.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }


        // Brings the seek bar in line with the service at once; before the service connects this
        // resets it, and onServiceConnected updates it again.
        updateSeekBarState();
    }


    @Override
    protected void onStop() {
        super.onStop();

        // Save current playlist
        if (playlistExpandable) {
            if (!Audio480336_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout toolbarControlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbarControlLayout != null) {
                toolbarControlLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarTheme(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist replaces the field,
     * keeps the modes from preferences, is synced to the service and shown; a missing saved
     * playlist triggers an expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalretec.ringtonemobilelegendshd.Audio480336.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // is the service playing the same playlist (or none yet)?
                boolean isPlaying = false;
                if (audioService != null) {
                    // Worked out before the field is replaced, so the service is compared with the
                    // old playlist; a service with no playlist counts as a match.
                    isPlaying = (audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist);
                }

                // Since we replace playlists instead of updating them, fetch current modes of interest:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio480336_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The loaded object carries its own modes, so the values read from preferences
                    // just before are written onto it.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // A metadata request that was waiting for a playlist, as in the asset branch
                    // of onPrepareDialog, is resumed now.
                    if (pendingTrackInfoItem != null && metadataTask == null) {
                        showDialog(3);
                    }
                    updateModeIndicators();
                    savePlaylist();

                    // isPlaying can only be true when audioService was non-null, so this call is
                    // reached only with a bound service.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBarState();

                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.zalretec.ringtonemobilelegendshd.Audio480336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
                return;

            } else if ("com.zalretec.ringtonemobilelegendshd.Audio480336.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isPlaying = false;
                if (audioService != null) {
                    isPlaying = (audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist);
                }

                // Since we replace playlists instead of updating them, fetch current modes of interest:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio480336_PlaylistManager.getCurrentPlaylist();

                // Same handling as a load, but without saving here: the expand intent already asks
                // the manager to save afterwards.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (pendingTrackInfoItem != null && metadataTask == null) {
                        showDialog(3);
                    }
                    updateModeIndicators();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
                return;

            } else if ("com.zalretec.ringtonemobilelegendshd.Audio480336.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zalretec.ringtonemobilelegendshd.Audio480336.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name, since valueOf throws
                // IllegalArgumentException for any other. Load and save errors end without further
                // action; an expand error also stops the spinner.
                String status = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls and rows; every broadcast is ignored
     * unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.zalretec.ringtonemobilelegendshd.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState name; valueOf throws for a null or
                // unknown value.
                String state = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.STATE");
                int playerType = intent.getIntExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        updateSeekBarState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // Preparing shows the new title, switches to the pause button and resets the
                    // timer to 0:00 before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On Stopped the title is blanked unless nothing was shown or it already
                        // reads no_track.
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // The whole list is redrawn after every state change so rows pick up the new play
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.zalretec.ringtonemobilelegendshd.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra moves the bar to 0.
                    int position = intent.getIntExtra("com.zalretec.ringtonemobilelegendshd.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }

            } else if ("com.zalretec.ringtonemobilelegendshd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows no_track; while the service is stopped and a real
                // title is shown, incoming text blanks the title instead.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.zalretec.ringtonemobilelegendshd.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.zalretec.ringtonemobilelegendshd.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The seek bar is looked up again on every call. When the service is absent or playing another
     * playlist, the bar, buttons, timers and title are reset and the rows redrawn; otherwise the
     * bar follows the current track.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                seekBar.setEnabled(true);
                if (!audioService.hasTrack()) {
                    seekBar.setProgress(0);
                } else {
                    // The bar's range is the track duration; a position or duration of -1 is shown
                    // as 0:00.
                    int trackDuration = audioService.getDuration();
                    seekBar.setMax(trackDuration);
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String progress = "0:00";
                    int timeProgress = audioService.getPosition();
                    if (timeProgress != -1) {
                        seekBar.setProgress(timeProgress);
                        progress = TimeFormatter.format(timeProgress);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setTimeCurrent(progress);

                    progress = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        progress = TimeFormatter.format(duration);
                    }
                    setTimeTotal(progress);

                    // The progress ticker starts only while playing and then reschedules itself
                    // each second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }

                // A new listener is installed on every call; only user drags move the time label,
                // and they seek the player only while this playlist is playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            }

        }

    }

    /**
     * Updates bar and current time from the service once a second; it stops rescheduling once the
     * service stops playing, and does nothing when the service reference or the seek bar is null,
     * which onStop clears.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentTrackPosition = audioService.getPosition();
                if (currentTrackPosition != -1) {
                    seekBar.setProgress(currentTrackPosition);
                    setTimeCurrent(TimeFormatter.format(currentTrackPosition));
                } else {
                    seekBar.setProgress(currentTrackPosition);
                    setTimeCurrent("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * -1 means derive the text color from the toolbar theme's primary text color; if that theme
     * attribute resolves to 0, the previous activeTint stays. inactiveTint is the theme's
     * secondary text color. Transport buttons and texts get the active tint, while shuffle and
     * repeat start with the inactive tint until their indicators are updated.
     */
    private void applyToolbarTheme(int toolbarTextColor) {

        if (toolbarTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                activeTint = toolbarTextColor;
            }

        } else {
            activeTint = toolbarTextColor;
        }

        inactiveTint = activeTint;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme), activeTint);
        }

        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        playImageView = (ImageView)findViewById(R.id.pause);
        if (playImageView != null) {
            playImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        playImageView = (ImageView)findViewById(R.id.prev);
        if (playImageView != null) {
            playImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        playImageView = (ImageView)findViewById(R.id.next);
        if (playImageView != null) {
            playImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        playImageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (playImageView != null) {
            playImageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        playImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (playImageView != null) {
            playImageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        // == TextViews == //

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    private boolean canWriteSettings() {
        // Before API level M writing system settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only a reported PHONE_TYPE_NONE hides
        // the ringtone option.
        return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalretec.ringtonemobilelegendshd.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zalretec.ringtonemobilelegendshd.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Named preference file holding REPEAT_MODE and PLAYLIST_MODE; the list position and
        // player state go to the separate getPreferences file.
        return getSharedPreferences("com.zalretec.ringtonemobilelegendshd.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name is read first, with OFF as default; a stored string that is not a RepeatMode
     * name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                repeatMode = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * The stored name is read first, with SEQUENTIAL as default; a stored string that is not a
     * ShuffleMode name makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else {
                playlistMode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Applies the mode to service and playlist, redraws the indicator, stores it with commit,
     * which writes synchronously, and shows the message when it is non-empty, so a null message
     * applies the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String statusMessage) {
        // Choosing SHUFFLE reorders the activity's playlist right away; SEQUENTIAL only changes
        // the mode field.
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            // The service's copy is reshuffled only when isSamePlaylist reports a different order
            // from the activity's playlist, or when there is no activity playlist.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSamePlaylist(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(playlistMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * A single Toast is created once and reused, so each new message updates the same toast.
     */
    private void showToast(String errorMessage) {
        if (errorMessage != null && errorMessage.length() > 0) {
            if (errorToast == null) {
                errorToast = Toast.makeText(Audio480336.this, "", Toast.LENGTH_SHORT);
            }
            if (errorToast != null) {
                errorToast.setText(errorMessage);
                errorToast.show();
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both ending with the
     * active tint; any other mode shows the repeat icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        Drawable indicatorDrawable;
        ImageView indicatorRepeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeatView != null) {
            int tint;
            switch (repeatMode) {
                case ONE_TRACK:
                    indicatorDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    indicatorRepeatView.setImageDrawable(indicatorDrawable);
                    tint = activeTint;
                    break;
                case ALL_TRACKS:
                    indicatorDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicatorRepeatView.setImageDrawable(indicatorDrawable);
                    indicatorRepeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = activeTint;
                    break;
                default:
                    indicatorDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicatorRepeatView.setImageDrawable(indicatorDrawable);
                    indicatorRepeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorRepeatView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and switches to the active tint; any other mode restores
     * the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        Drawable indicatorDrawable;
        ImageView indicatorShuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleView != null) {
            int tint;
            switch (playlistMode) {
                case SHUFFLE:
                    tint = activeTint;
                    break;
                case SEQUENTIAL:
                    indicatorDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicatorShuffleView.setImageDrawable(indicatorDrawable);
                    tint = inactiveTint;
                    break;
                default:
                    indicatorDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicatorShuffleView.setImageDrawable(indicatorDrawable);
                    indicatorShuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorShuffleView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        // Re-reads both modes from preferences, so the indicators match what a new playlist was
        // given.
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Builds the share line: title "Song" with album "Disc" and artist "Band" gives "Song (Disc,
     * Band)", artist alone gives "Song (Band)", and a URL item appends its uri after a space. With
     * no title the uri alone is used, and the result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String details = item.title;

            if (details != null && details.length() > 0) {
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    details += " (";

                    if (hasAlbum) {
                        details += item.album;
                        if (hasArtist) {
                            details += ", " + item.artist;
                        }
                        if (hasYear) {
                            details += ", " + item.year;
                        }

                    } else if (!hasArtist) {
                        if (hasYear) {
                            details += item.year;
                        }

                    } else {
                        details += item.artist;
                        if (hasYear) {
                            details += ", " + item.year;
                        }
                    }
                    details += ")";
                }

                if (item.isUrl()) {
                    if (details.length() > 0) {
                        details += " ";
                    }
                    details += item.uri;
                }

                trackDescription = details;
            } else if (item.uri != null && item.uri.length() > 0) {
                trackDescription = item.uri;
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Saves the pending request, then asks for confirmation; OK opens the system write-settings
     * screen for this package with PM_WRITE_SETTINGS_REQUEST, whose result comes back in
     * onActivityResult. Cancel, back or dismissal reset the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestType = requestCode;
        permissionTrackIndex = trackIndex;

        this.showConfirmDialog(
            this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.zalretec.ringtonemobilelegendshd"));
                            startActivityForResult(intent, PM_WRITE_SETTINGS_REQUEST);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestType = -1;
                            permissionTrackIndex = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestType = -1;
                    permissionTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Already granted: the sound is set at once and the pending request reset. When the system
     * suggests a rationale, a confirm dialog comes first and OK requests with
     * permissionRequestType as code; otherwise the request goes out directly. The answer arrives
     * in onRequestPermissionsResult under the PM_ code.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        permissionRequestType = requestCode;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case PM_RINGTONE_REQUEST:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PM_NOTIFICATION_SOUND_REQUEST:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PM_ALARM_SOUND_REQUEST:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestType = -1;
            permissionTrackIndex = -1;
            return;
        }

        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        )) {
            this.showConfirmDialog(
                this.getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Audio480336.this,
                                    new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    permissionRequestType
                                );
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                    }
                }
            );
            return;
        }

        ActivityCompat.requestPermissions(
            this,
            new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
            requestCode
        );
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back and outside taps.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this);
        dialog.setMessage(message);
        dialog.setPositiveButton(android.R.string.ok, clickListener);
        dialog.setNegativeButton(android.R.string.cancel, clickListener);
        dialog.setOnCancelListener(cancelListener);
        dialog.create().show();
    }

    /**
     * Requires mounted external storage, a playlist and a valid row. Live streams are refused, and
     * a ringtone needs telephony while notification and alarm sounds do not; the item, playlist
     * folder and RingtoneManager type go to SetRingtoneService.
     */
    private void startSetRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem playlistItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (playlistItem != null) {
                    if (playlistItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                    R.string.unable_to_set_live_stream,
                                    getRingtoneTypeLabel(type)
                                ),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.zalretec.ringtonemobilelegendshd.SetRingtoneService.AUDIO_ITEM",
                                playlistItem
                        );
                        intent.putExtra(
                                "com.zalretec.ringtonemobilelegendshd.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder
                        );
                        intent.putExtra(
                                "com.zalretec.ringtonemobilelegendshd.SetRingtoneService.RINGTONE_TYPE",
                                type
                        );
                        startService(intent);
                    } else {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                        R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeLabel(type)
                    ),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Any type other than RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM throws
     * IllegalArgumentException, so callers must pass one of these.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void setTrackTitle(String title) {
        // Also stores the text in statusText, which other code compares with no_track and which is
        // saved across recreation.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Sets the playlist's current index, then plays the adapter's item at that row through the
     * service. Nothing is sent without an item or a service. When the service is not bound, the
     * same play intent is used to bind and onServiceConnected updates the seek bar; otherwise it
     * is updated here.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.TRACK_INDEX", position);
            startService(intent);

            // updateSeekBarState() reacquires the title view
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBarState();
        }
    }

    /**
     * May be called from the metadata callbacks; all dialog work is posted to handler, which
     * belongs to the main thread because the activity creates it on construction. It clears the
     * load state, swaps progress dialog 3 for info dialog 2 and opens it at the top.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamStatus streamStatus) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);

                        // StreamStatus.empty() is compared by reference, so only that instance
                        // counts as having no metadata.
                        if (streamStatus != null && streamStatus != StreamStatus.empty()) {
                            String newline = System.getProperty("line.separator");
                            trackInfoTitle = streamStatus.getNowPlaying().length() > 0
                                    ? audioItem.title + newline + newline + streamStatus.getNowPlaying()
                                    : audioItem.title;

                            // A non-zero online value counts as online; the status section holds
                            // five lines: online state, current and unique listeners, peak,
                            // maximum and bitrate.
                            String status = getString(streamStatus.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                            status += getString(R.string.metadata_current_listeners, streamStatus.currentListeners, streamStatus.uniqueListeners) + newline;
                            status += getString(R.string.metadata_peak_listeners, streamStatus.peakListeners) + newline;
                            status += getString(R.string.metadata_max_listeners, streamStatus.maxListeners) + newline;
                            status += getString(R.string.metadata_bitrate, streamStatus.bitrate);
                            trackInfoShoutcast = status;

                        } else {
                            trackInfoTitle = audioItem.title;
                            trackInfoShoutcast = "";
                        }

                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(2);

                        isNewBadHtml(audioItem.uri);
                    }
                }
            );
        }

    }

    /**
     * Used by the track info callbacks: forgets the finished load and its item.
     */
    void clearTrackInfo() {
        metadataTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Used by the track info callbacks once the fields are filled: the dialog opens at its top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Used by the track info callbacks before the info dialog opens: the progress dialog is gone.
     */
    void prepareTrackInfoDialog() {
        removeDialog(3);
    }

    private boolean isNewBadHtml(String html) {
        // Null gives false; any other uri gives true unless it equals lastBadHtml.
        return ((html != null) && !html.equals(lastBadHtml));
    }

    private boolean isPlayingPlaylist() {
        // The check most commands and broadcasts depend on: true only with a bound service whose
        // playlist isSamePlaylist reports as this screen's playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean cachedFileExists(String fileName) {
        // Resolves the name through the cache service's path; a null or empty name, or no cache
        // service, gives false.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // This compares against the activity's playlist field, which the callers have
                // already set to newPlaylist. When isSameObject reports a match, the index lookup is
                // skipped and only the player state is copied.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // When the service's index is -1 or points at a different item than the
                    // player's current one, the index is found again in the new playlist by item
                    // and then by uri; for example, a current item found only by uri at row 2
                    // makes row 2 current. A result of -1 leaves the new playlist's index
                    // unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, then the service takes the
                // new playlist with startIndex 0; a service without a playlist receives it
                // directly.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while playing and while the
     * service plays this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * On connect the service is taken from the binder's reference and the controls are synced. A
     * service already holding the same playlist keeps its object, which this screen adopts; a
     * service with an empty or missing playlist receives this one. A pending autoplay row, or row
     * 0 for pendingAutoPlay, is then played once.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBarState();

            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;

                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateModeIndicators();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Asks the playlist manager to load PLAYLIST_FILE_NAME, passing the maximum accepted age in
     * milliseconds; the result arrives through PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent(
                "com.zalretec.ringtonemobilelegendshd.Audio480336.PlaylistManager.action.LOAD",
                null,
                this,
                Audio480336_PlaylistManager.class
        );
        serviceIntent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        serviceIntent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    private void savePlaylist() {
        Intent serviceIntent = new Intent(
                "com.zalretec.ringtonemobilelegendshd.Audio480336.PlaylistManager.action.SAVE",
                null,
                this,
                Audio480336_PlaylistManager.class
        );
        serviceIntent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        // The playlist is published to the manager before the SAVE intent starts, so the save
        // works on this object.
        Audio480336_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // Save playlist view
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Calls loadIfNeeded before changeFile on each connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.loadIfNeeded("audio_cache.dat");
            audioCacheService.changeFile("Audio480336_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheConnection = null;
        }
    };

    /**
     * Running cache sync task, cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private boolean cacheBound;
    private CacheBinding pendingCacheConnection;
    private AudioService audioService;
    /**
     * Null until cacheServiceConnection connects; the code that uses it checks for null first.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private String statusText;
    private int autoPlayTrack = -1;
    private boolean pendingAutoPlay;

    // Software buttons
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Playlist view support
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private View trackInfoView;

    private MenuItem refreshMenuItem;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, well within int range.
     */
    public static final int TWENTY_FOUR_HOURS_IN_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * playlistExpandable means the playlist goes through the manager; needRefreshAction keeps the
     * refresh menu entry; progressActive remembers a spinner requested before the menu existed.
     */
    private boolean playlistExpandable;
    private boolean progressActive;
    private boolean needRefreshAction;

    /**
     * Publishes a bare playlist built without withResources as the manager's current one, then
     * sends the four resource array ids and the file name with SAVE_AFTER_EXPANDING true;
     * PLAYLIST_EXPANDED or ERROR later stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent(
                "com.zalretec.ringtonemobilelegendshd.Audio480336.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio480336_PlaylistManager.class
        );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio480336/playlist_911088_417767_480336";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio480336_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio480336_track_files);
        serviceIntent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio480336_track_titles);
        serviceIntent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio480336_track_descriptions);
        serviceIntent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio480336_track_types);
        serviceIntent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        serviceIntent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter once, with this activity as its click and menu listener, and afterwards
     * only swaps its playlist. It scrolls back to the saved row, then consumes a pending autoplay
     * only when the service is stopped, or paused on another playlist; the request is dropped
     * either way once playlist and service exist.
     */
    private void refreshAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                Audio480336.this,
                Audio480336.this,
                Audio480336.this,
                playlist,
                R.layout.audio_list_row_audio480336
            ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;

            } else {
                if (pendingAutoPlay) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }
    }

    private void startRefreshAnimation() {
        // When the menu item does not exist yet, progressActive stays true so onCreateOptionsMenu
        // starts the spinner once it builds the menu.
        progressActive = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void stopRefreshAnimation() {
        // Collapses the refresh action view and clears the remembered request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Views cached on first use; onStop clears the title view and seek bar so they are looked up
     * again.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;

    private int lastRotation = -1;

    private void startBlinking() {
        // Starts the blink ticks used while playback is paused.
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }

    private void stopBlinking() {
        // Stops blinking only once the time label has been cached, and then leaves the label
        // visible, whatever state the last tick left.
        if (blinkRunner != null) {
            if (timeCurrentView != null) {
                blinkRunner.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each tick sets the label from blinkState and then flips it, so consecutive ticks alternate
     * visible and invisible; ticks before the label is cached change nothing.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                        blinkState = !blinkState;
                    }
                }
            }
    );
    /**
     * Created with the activity on the main thread, so posted runnables such as the track info and
     * error runnables run there.
     */
    private final Handler handler = new Handler();

}
