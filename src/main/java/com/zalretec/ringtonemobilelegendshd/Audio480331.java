/*
 * Runs a single screen that lists a fixed set of audio tracks, plays them through a bound
 * AudioService, and lets the user set a track as a ringtone, notification or alarm sound, share
 * it, cache it or read its track info. The playlist comes in one of two ways. It is built straight
 * from resource arrays, or, when Playlist.isExpandable says so, Audio480331_PlaylistManager loads,
 * expands and saves it and hands the result back through its static current playlist and a local
 * broadcast. onStart binds the player service and registers three local receivers, and onStop
 * saves the playlist, unbinds and unregisters them, so service updates reach the controls only
 * between those two calls. Shuffle and repeat modes live in a shared preferences file and are
 * copied onto both the local playlist and the service's playlist. Setting a sound passes two
 * permission gates, system write settings and then external storage, with the pending sound type
 * and track kept in fields across the round trips.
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
 * Acts as the click listener for the control buttons and as the item click and context menu
 * listener handed to the playlist adapter in refreshAdapter.
 */
public class Audio480331 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the key "material".
     */
    private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();
    /**
     * Starts at -1 and is resolved once in onCreate from AppNameResolver.getAppNameRes; the share
     * actions pass it to AppNameResolver.getAppName for their fallback text.
     */
    int brandId;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Tint for the play, pause, skip and time views and for a shuffle or repeat indicator that is
     * on; the constructor value holds only until applyToolbarTheme runs in onCreate.
     */
    private int activeIconColor;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; applyToolbarTheme
     * derives it from the toolbar theme's secondary text color.
     */
    private int inactiveIconColor;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrackAt binds again
     * when it is false.
     */
    private boolean serviceBound;
    /**
     * Set when bindService is called and cleared only in onStop, which uses it to decide whether
     * unbindService is needed.
     */
    private boolean serviceStarted;
    /**
     * Gates the share entry of the track context menu and its handler.
     */
    private boolean shareEnabled;
    /**
     * When false, onCreateOptionsMenu removes the share action instead of pinning it to the
     * toolbar.
     */
    private boolean shareMenuVisible;
    private CacheBinding cacheRef;
    /**
     * Display rotation read in onCreate; it stays -1 until then, or when there is no default
     * display.
     */
    private int displayRotation;
    /**
     * Player service taken from the binder in onServiceConnected; it is null before the first
     * connection and again after onDestroy, so every use checks it.
     */
    private AudioService audioService;
    /**
     * Playlist shown in the list. It may be replaced by the service's copy on connect or by the
     * manager's result on a load or expand broadcast. It is compared with the service's playlist
     * through isSamePlaylist to decide whether the controls act on the service.
     */
    private Playlist playlist;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is played once,
     * either on service connection or in refreshAdapter, and then reset to -1.
     */
    private int autoPlayTrack;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    /**
     * Next visibility the blink runnable applies to the current time view; it flips on every tick.
     */
    private boolean blinkVisible;
    /**
     * Single Toast reused by showToast.
     */
    private Toast toast;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    /**
     * Toolbar swatch color last applied to the music controls background.
     */
    private int toolbarColor;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, saved and restored so a recreated dialog scrolls back;
     * it is reset to 0 for each new info result.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2, filled by showTrackInfo or the track info callbacks, saved in
     * onSaveInstanceState and restored in onCreate; a null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is up. Its OK and cancel handlers clear it, and it is saved so a
     * recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched while progress dialog 3 is shown. onPrepareDialog for
     * dialog 3 reads it to choose the fetch, and it is parcelled into the saved state so the fetch
     * can start again after recreation.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running metadata fetch, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it; null when none runs.
     */
    MetadataTask trackInfoTask;
    /**
     * A live stream uri equal to this skips the metadata fetch and shows the item with an empty
     * stream status. It is volatile, so a write from another thread is seen by the main thread.
     */
    volatile String lastBadUrl;

    /**
     * Used by the track info callbacks: forgets the finished fetch and its item.
     */
    void resetTrackInfo() {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
    }

    /**
     * Used by the track info callbacks once the fields are filled: the dialog opens at its top.
     */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Used by the track info callbacks before the info dialog opens: the progress dialog is gone.
     */
    void prepareTrackInfoDialog() {
        // removeDialog discards the managed dialog rather than hiding it, so the next
        // showDialog(3) builds a fresh progress dialog through onCreateDialog.
        this.removeDialog(3);
    }
    /**
     * Receivers for the player service, the ringtone service and the playlist manager. onStart
     * creates each one and registers it on the local broadcast manager, and onStop unregisters it
     * and sets the field to null, so a null field means not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Track list. onCreate finds it by R.id.recycler without a null check, so the layout must
     * contain that view.
     */
    protected RecyclerView playlistView;
    /**
     * Linear layout manager whose first fully visible row is saved and later scrolled back to.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Cache reconciliation task; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;
    /**
     * Whether the track resources need the playlist manager. It decides between loading a saved
     * playlist and building one directly, and whether onStop saves and onRestart refreshes.
     */
    private boolean playlistExpandable;
    /**
     * Cache service from cacheConnection; while it is null, the cache actions fall back to sending
     * intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Records that the refresh animation was asked for while no refresh menu item existed.
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Refresh menu item whose action view is expanded to show progress; null while the menu is not
     * built or after the refresh action was removed.
     */
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps the refresh action; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Sound type waiting for a permission, or -1 for none: 1 ringtone, 2 notification and 3 alarm,
     * as in the context menu groups. It doubles as the request code of the storage permission
     * request.
     */
    private int pendingRequestCode;
    /**
     * Playlist position that goes with pendingRequestCode, or -1; both are reset together whenever
     * the request ends.
     */
    private int pendingTrackIndex;
    /**
     * When set and no autoPlayTrack is pending, track 0 is started once the service and the
     * playlist are both ready.
     */
    private boolean resumePlaylistPending;
    /**
     * Gates for the set-as-sound context menu entries and their handlers; the ringtone entry also
     * needs a phone radio.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    /**
     * Player type read from PodcastPreferences at each onStart.
     */
    private PlayerType streamType;
    /**
     * Seek bar looked up again in each refreshPlayerUi and set to null in onStop; progressUpdater
     * stops rescheduling itself once it is null.
     */
    private SeekBar seekBar;
    private Runnable progressUpdater;
    /**
     * Handler created with the activity, so the runnables posted to it run on the main thread;
     * track info results are posted through it.
     */
    private final Handler handler;
    /**
     * Blink timer that flashes the current time while playback is paused.
     */
    private BlinkTimer blinkHelper;
    /**
     * Connections for the player and cache services; their callbacks set the service fields and
     * the bound flags.
     */
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;

    /**
     * Sets the defaults and builds the runnables and service connections, which capture this
     * instance; no views are touched yet.
     */
    public Audio480331() {
        brandId = -1;
        // Both tints start at the same fixed color; applyToolbarTheme overwrites them from the
        // theme in onCreate and again when the toolbar swatch is ready.
        activeIconColor = -536870913;
        inactiveIconColor = -536870913;
        serviceBound = false;
        serviceStarted = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuVisible = true;
        streamType = PlayerType.STREAM;
        toast = null;
        blinkVisible = false;
        handler = new Handler();
        // Each tick applies blinkVisible to the current time view and then flips it. Starting from
        // false, the view goes INVISIBLE, VISIBLE, INVISIBLE and so on. Nothing happens until
        // setTimeCurrent has found the view.
        blinkHelper = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // -1 marks that no rotation was read, no auto-play track is set and no permission request
        // is pending.
        displayRotation = -1;
        autoPlayTrack = -1;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        // Polls the service position once a second. It reposts itself through the seek bar only
        // while isPlaying is true, so a pause ends the loop; refreshPlayerUi starts it again,
        // including through a Playing broadcast.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar == null) {
                        return;
                    }
                    int position = audioService.getPosition();
                    // A position of -1 is shown as 0:00, and setProgress clamps the -1 to the
                    // bar's minimum.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The service's onBind must return a ServiceBinder whose serviceReference holds
                // the AudioService, or this cast fails.
                audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
                serviceBound = true;
                refreshPlayerUi();
                // A service already paused on this playlist starts the time blink, the same as a
                // Paused broadcast does.
                if (audioService != null && isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
                // There are three cases. If the service holds the same playlist, the screen adopts
                // the service's object so it shows the service's current index and state. If the
                // service has no playlist or an empty one, it receives this one. If it holds a
                // different playlist, that playlist is left untouched. In the first two cases
                // auto-play on the service is turned off and startIndex is reset.
                if (playlist != null && audioService != null) {
                    Playlist serviceAudioPlaylist = audioService.getPlaylist();
                    if (serviceAudioPlaylist != null && serviceAudioPlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(serviceAudioPlaylist)) {
                            playlist = serviceAudioPlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // The adapter is switched to the adopted object so the rows follow the
                            // service's copy rather than the old local one.
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(serviceAudioPlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    // An explicit auto-play track wins over the resume request. Both are consumed
                    // here, so refreshAdapter does not start playback a second time.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        resumePlaylistPending = false;
                    } else if (resumePlaylistPending) {
                        playTrackAt(0);
                        resumePlaylistPending = false;
                    }
                }
                // The indicators are redrawn from the stored modes.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }
            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // serviceStarted stays true, so onStart does not bind again, while onStop still
                // calls unbindService.
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The cache service first loads the shared cache file if needed and then switches
                // to this screen's own file.
                audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
                cacheBound = true;
                audioCacheService.loadIfNeeded("audio_cache.dat");
                audioCacheService.changeFile("Audio480331_cache.dat");
            }
            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheRef = null;
            }
        };
    }

    /**
     * Builds the share text for a track: the title, then artist, album and year in parentheses
     * joined by commas, skipping empty ones, then for a URL item a space and the uri, all passed
     * through the listening_to string. With title Song, no artist, album Best and year 2001, the
     * inner text is Song (Best, 2001). An item without a title falls back to its uri alone. A null
     * item, or one with neither title nor uri, gives listening_to of an empty text.
     */
    private String buildTrackDescription(AudioItem track) {
        String result = "";
        if (track != null) {
            String text;
            if (((text = track.title) != null && text.length() > 0)) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // URL items get their uri appended after the title part, so the shared text
                // carries the location of the stream or file.
                if (track.isUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    result = text + track.uri;
                } else {
                    result = text;
                }
            } else {
                String uri;
                if ((uri = track.uri) != null && uri.length() > 0) {
                    result = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Maps a sound type to its label. Only RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM are valid; any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(final int type) {
        int labelId = 0;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                labelId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                labelId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                labelId = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(labelId);
    }

    /**
     * WRITE_SETTINGS became a special per-app grant in API 23; earlier versions grant it through
     * the manifest, so there is nothing to check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request code 50 is the system write-settings screen opened by
        // requestWriteSettingsPermission. Its result code is not used; the grant is checked again
        // instead. If access was given, the stored sound request moves on to the storage
        // permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Both pending values must still be set; a request already cleared meanwhile is
                // not resumed.
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music control buttons. Play, pause and stop go to the service as intents.
     * Previous and next go to the service only when it holds this playlist and otherwise just move
     * the local cursor. The two indicators cycle the shuffle and repeat modes.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The service gets this playlist before the play intent, so playback starts
                    // from this screen's list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    // The intent names the service's play action and class, so startService
                    // delivers it to the running service's onStartCommand.
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    // The play request carries the current index, or 0 without a playlist, and
                    // player type 0.
                    intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventPrefix();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays another playlist or none, the button only moves this
                // list's current track and redraws the rows, without starting playback.
                if (this.isServicePlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isServicePlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    // The adapter is redrawn so the new current row shows.
                    final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state in a
                // toast.
                if (id == R.id.indicator_shuffle) {
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    return;
                }
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                if (id == R.id.indicator_repeat) {
                    switch (this.getRepeatMode()) {
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as an adapter's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getEventPrefix();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row position, and its
     * group picks the action that onContextItemSelected runs: 6 track info, 1 ringtone, 2
     * notification, 3 alarm and 4 share. An invalid position or a missing playlist leaves the menu
     * empty.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                // Track info is offered only when the item exists; otherwise only a generic header
                // is set.
                menu.setHeaderTitle(item.title);
                // Group 6 opens track info for this position.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, as reported by isCellular.
            if (this.ringtoneEnabled && this.isCellular()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio480331_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return Audio480331.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Runs the action picked from a row's context menu. The menu item id is the playlist position
     * and the group id chooses the action. Groups not listed go to the superclass, and every
     * listed group returns true even when its guards stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        Intent intent = null;
        final int itemId = menuItem.getItemId();
        // An id of -1 carries no position and goes straight to the superclass.
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                default: {
                    return super.onContextItemSelected(menuItem);
                }
                // Pause and stop apply only when the service holds this playlist and the chosen
                // row is its current track; auto-play is switched off before the intent is sent.
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                // Deletes the cached download, directly when the cache service is bound and
                // otherwise through an intent that starts AudioCacheService.
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteDownload(item.uri);
                            } else {
                                final Intent deleteIntent = new Intent("com.zalretec.ringtonemobilelegendshd.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FROM_URI", item.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                // Restarts a track from the beginning. For the service's current track it seeks to
                // 0 and also zeroes the stored cache progress when the cache service is bound. For
                // any other track only the stored progress is zeroed, which needs the cache
                // service. The list redraws only when something changed.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean updated = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                            updated = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            updated = true;
                        }
                        if (updated) {
                            final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Both groups play the chosen track through playTrackAt.
                case 14:
                case 15: {
                    this.playTrackAt(itemId);
                    getEventPrefix();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                // Stores the item and opens progress dialog 3; onPrepareDialog for that dialog
                // starts the metadata fetch for gettingTrackInfo.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            this.gettingTrackInfo = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                // Queues a download only for cacheable items that are not live streams, directly
                // or through an intent with auto-play off.
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.queueDownload(item.uri);
                            } else {
                                final Intent downloadIntent = new Intent("com.zalretec.ringtonemobilelegendshd.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                // Downloads a track and then plays it. It builds a PendingIntent that starts
                // AudioService with the play action, the track position, the playlist id, the
                // manager's action prefix and the title. A second PendingIntent inside it loads
                // the saved playlist file. The play PendingIntent goes to the cache service with
                // auto-play on.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // PendingIntentIds.next. PendingIntents with the same action,
                            // component and request code are matched regardless of extras, and
                            // with flags 0 an existing one would keep its old extras.
                            final int requestId = PendingIntentIds.next();
                            final Playlist playlist = this.playlist;
                            final String title = item.title;
                            final Intent playIntent = new Intent("com.zalretec.ringtonemobilelegendshd.audio.action.PLAY", null, this, AudioService.class);
                            // TRACK_INDEX is the context-menu item id, which is the track position
                            // put there by onCreateItemContextMenu.
                            playIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYLIST_MANAGER_PREFIX", Audio480331_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.TITLE", title);
                            }
                            // The load intent targets the same playlist file that savePlaylist and
                            // expandPlaylist write.
                            final Intent loadIntent = Audio480331_PlaylistManager.newLoadIntent(this, "Audio480331_playlist.json");
                            playIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, 0));
                            final PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            // A null PendingIntent means the play intent could not be wrapped; the
                            // user gets an error toast and nothing is downloaded.
                            if (pendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            } else {
                                if (this.audioCacheService != null) {
                                    // A bound cache service takes the PendingIntent directly;
                                    // otherwise an intent starts the service with the same uri,
                                    // auto-play flag and PendingIntent.
                                    this.audioCacheService.download(item.uri, false, true, pendingIntent);
                                } else {
                                    final Intent downloadIntent = new Intent("com.zalretec.ringtonemobilelegendshd.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(downloadIntent);
                                }
                                getEventPrefix();
                                this.getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }
                // The three sound types share one flow. With write-settings access the request
                // goes on to the storage permission check; without it the user is first sent to
                // the system settings screen. The group number is kept as the pending request
                // code.
                case 3: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(3, itemId);
                        } else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(2, itemId);
                        } else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                }
                case 1: {
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(1, itemId);
                        } else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                }
                // Shares the track's description as plain text with ACTION_SEND; with no item or
                // no playlist a toast is shown and nothing starts.
                case 4: {
                    if (this.shareEnabled) {
                        String shareText = null;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                shareText = this.buildTrackDescription(item);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, AppNameResolver.getAppName(this, this.brandId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Inflates the options menu. The share item is pinned to the toolbar or removed. The refresh
     * item is kept only when the playlist can be refreshed and is remembered in refreshItem, so a
     * pending animation can start now that it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // removeItem drops the share action entirely when sharing is off.
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Builds the screen. It inflates the music controls, wires the buttons, sets up the list,
     * restores dialog and refresh state from the bundle, reads the auto-play track from the intent
     * and then gets a playlist. With the manager idle, an expandable playlist is requested from
     * the manager and a fixed one is built at once; while the manager is busy, its last playlist
     * is shown. Ad loading, the volume stream and toolbar tinting follow.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio480331_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking the
            // stub's id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons switches between
        // them; the other buttons only need their listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.playlistView = (RecyclerView)this.findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        // The brand id is resolved once per instance.
        if (this.brandId == -1) {
            this.brandId = AppNameResolver.getAppNameRes(this);
        }
        boolean trackInfoPending = false;
        // Restores the state saved by onSaveInstanceState. A saved gettingTrackInfo means a fetch
        // was running, which counts like an open info dialog when the playlist's maximum age is
        // chosen.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            // The key LastBad7Html holds lastBadUrl, written under the same name in
            // onSaveInstanceState.
            this.lastBadUrl = bundle.getString("LastBad7Html");
            this.gettingTrackInfo = bundle.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfo != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // A saved status text goes back on the title view at once. Because statusText is then
            // set, refreshPlayerUi replaces it only if it is the no_track text.
            if ((this.statusText = bundle.getString("StatusText")) != null) {
                this.setTrackTitle(this.statusText);
            }
            // The saved animation request is replayed when the menu is built.
            this.refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning nothing plays automatically.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // resumePlaylistPending is cleared on every create.
        this.resumePlaylistPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file, and a
        // fixed one is built here and shown at once.
        if (!Audio480331_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio480331_track_types, R.array.Audio480331_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A saved playlist may be at most one day old, since 86400000 ms is 24 hours. 0 is
                // passed instead when a track info dialog is open or being fetched.
                long maxAgeMillis = 86400000L;
                if (this.showingTrackInfo || trackInfoPending) {
                    maxAgeMillis = 0L;
                }
                this.loadPlaylist(maxAgeMillis);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The path, source, modes and id match the ones expandPlaylist uses.
                expander.path = "Audio480331/playlist_911088_417767_480331";
                final Playlist.PlaylistExpander withTracks = expander.withResources(this, R.array.Audio480331_track_files, R.array.Audio480331_track_titles, R.array.Audio480331_track_descriptions, R.array.Audio480331_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = this.getShuffleMode();
                withTracks.repeatMode = this.getRepeatMode();
                // The class name serves as the playlist id; the download-and-play action passes
                // playlist.id on to the service.
                withTracks.id = this.getClass().getName();
                this.playlist = withTracks.build();
                this.refreshAdapter();
            }
        } else {
            // The manager's last playlist is shown until its broadcast brings the new one.
            this.playlist = Audio480331_PlaylistManager.getCurrentPlaylist();
            if (this.playlist != null) {
                this.refreshAdapter();
            }
            // A fresh start recomputes whether the playlist is expandable; after recreation the
            // restored value is kept.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio480331_track_types, R.array.Audio480331_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion in progress shows the refresh animation, which waits for the menu if
            // needed.
            if (Audio480331_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The banner goes into contentAdLayout; onDelayedAdLoad repeats this call.
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarTheme take its colors from the toolbar theme.
        this.applyToolbarTheme(-1);
    }

    /**
     * Creates the two managed dialogs. Dialog 2 shows the track info held in the trackInfo fields,
     * and dialog 3 is an indeterminate progress dialog shown while a fetch runs. Any other id goes
     * to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
            case 2: {
                // The view is kept so onPrepareDialog and onSaveInstanceState can reach its text
                // and scroll views.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Closing the info dialog by OK or cancel clears showingTrackInfo, so it
                        // is not reopened after recreation.
                        Audio480331.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio480331.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and drops the item, so no
                        // result is shown; removeDialog makes the next request build a new
                        // progress dialog.
                        if (Audio480331.this.trackInfoTask != null) {
                            Audio480331.this.trackInfoTask.cancel(true);
                            Audio480331.this.trackInfoTask = null;
                            Audio480331.this.gettingTrackInfo = null;
                            Audio480331.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The blink timer posts to the main looper and would keep this screen alive.
        if (this.blinkHelper != null) {
            this.blinkHelper.stop();
        }
        // A running fetch is cancelled so its result does not reach this activity after it is
        // destroyed.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfo = null;
        // With the service field cleared, the null checks elsewhere skip any service work from
        // late callbacks.
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Items that change state return true, except the shuffle items,
     * which also go to the superclass. The repeat items need a playlist and otherwise go to the
     * superclass too.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case R.id.share: {
                // The share text prefers the service's now-playing text plus, for a URL item, its
                // uri. Without a service track it describes this list's current item. If both are
                // empty it falls back to listening_to with the app name. For now-playing text Song
                // and a URL item, the text is listening_to of Song, a space and the uri.
                String message = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    // The no_track placeholder is skipped rather than shared.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    message = this.buildTrackDescription(this.playlist.getCurrentItem());
                }
                String shareText = message;
                if (message.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppNameResolver.getAppName(this, this.brandId));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                break;
            }
            case R.id.refresh: {
                // The scroll position and track are saved before expanding, so refreshAdapter can
                // scroll back when the expanded playlist arrives.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventPrefix();
                this.getActivityTitleForAnalytics();
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position, player state and current track are written to the activity
        // preferences each time the screen leaves the foreground.
        this.savePlaybackState();
        // Clears the flag set by onRetainCustomNonConfigurationInstance.
        this.retainingConfig = false;
    }

    /**
     * Fills a managed dialog before each showing. Dialog 2 writes the trackInfo fields into its
     * view, and dialog 3 starts the metadata fetch whose result replaces it with dialog 2.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            default: {
                break;
            }
            case 2: {
                // The fields are written only while showingTrackInfo is set. Artist, album, year,
                // stream status and description each show with their heading and divider when
                // their text is non-empty, and all three views are hidden otherwise. The title
                // always shows, using track_has_no_title when it is empty.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text;
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            text = this.trackInfoTitle;
                        } else {
                            text = this.getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }
                    final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied only in the description branch.
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out,
                                // because ScrollView limits scrollTo to the current content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio480331.this.trackInfoScrollY);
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Picks the fetch for the stored item. Live streams query stream metadata unless
                // the uri is the last bad one, asset items read the file from the app's assets,
                // and other items are fetched over HTTP. The task is stored in trackInfoTask so
                // that cancelling and onDestroy can stop it.
                final AudioItem gettingTrackInfo = this.gettingTrackInfo;
                if (gettingTrackInfo != null) {
                    if (gettingTrackInfo.type.isLiveStream()) {
                        if (this.isDifferentFromLastBad(gettingTrackInfo.uri)) {
                            this.gettingTrackInfo = gettingTrackInfo;
                            final Audio480331_TrackMetadataCallback callback = new Audio480331_TrackMetadataCallback(this, gettingTrackInfo);
                            final StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                            this.trackInfoTask = streamTask;
                            // The uri is the task's only parameter; the callback carries the item
                            // the result belongs to.
                            streamTask.execute(new String[] { gettingTrackInfo.uri });
                        } else {
                            // A uri equal to lastBadUrl, or a null uri, shows the info dialog at
                            // once with an empty stream status instead of fetching.
                            this.showTrackInfo(gettingTrackInfo, StreamStatus.empty());
                        }
                    } else {
                        this.gettingTrackInfo = gettingTrackInfo;
                        final Audio480331_TrackInfoDialogCallback callback = new Audio480331_TrackInfoDialogCallback(this, gettingTrackInfo);
                        if (gettingTrackInfo.isAsset()) {
                            // A dialog restored before the playlist is in waits: the playlist receiver
                            // shows it again.
                            if (this.playlist == null) {
                                return;
                            }
                            // Asset tasks need the playlist folder, which is why a missing
                            // playlist ends the prepare early.
                            final AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            this.trackInfoTask = assetTask;
                            try {
                                final String uri = gettingTrackInfo.uri;
                                // Asset paths get the playlist folder as a prefix when it is set:
                                // folder sounds and uri a.mp3 give sounds/a.mp3, and a null or
                                // empty folder leaves the uri alone.
                                final String folder = this.playlist.folder;
                                final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                            }
                            catch (IOException ex) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // the item's own title and description are shown through a posted
                                // runnable, which runs after this prepare call returns.
                                ex.printStackTrace();
                                this.trackInfoTask = null;
                                this.gettingTrackInfo = null;
                                if (this.handler != null) {
                                    this.handler.post(new Audio480331_ShowTrackInfoRunnable(this, gettingTrackInfo));
                                }
                            }
                        } else {
                            final HttpMetadataTask httpTask = new HttpMetadataTask(callback);
                            this.trackInfoTask = httpTask;
                            httpTask.execute(new String[] { gettingTrackInfo.uri });
                        }
                    }
                } else if (this.handler != null) {
                    // With no item to fetch, the error runnable is posted instead.
                    this.handler.post(new Audio480331_TrackInfoErrorRunnable(this));
                }
                break;
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks the off entry; any other mode checks the on entry.
                final MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem checkedRepeatItem = repeatSubMenu.findItem(checkedId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type stored by setRingtoneWithPermission. A granted storage
     * permission starts the service for the pending track. The pending request is cleared
     * afterwards whatever the outcome or the request code.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * When the screen comes back and the playlist is managed, ads resume and the manager's status
     * picks the refresh. EXPANDED expands again, SAVED reloads the saved file with a one-day age
     * limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audio480331_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // expandPlaylist also starts the refresh animation.
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change, until the next
        // onPause.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info and fetch state, the refresh flags and the status text, which onCreate
     * reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The current scroll offset is read from the live dialog and stored both in the field and
        // in the bundle, so it comes back after recreation.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = scrollView.getScrollY());
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds the player service once, registers any of the three local
     * receivers not yet registered and redraws the player controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        // serviceStarted guards the gap between bindService and onServiceConnected, so a second
        // onStart in that gap does not bind twice.
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            final Intent intent = new Intent("com.zalretec.ringtonemobilelegendshd.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The null checks keep a receiver from being registered twice; onStop nulls each field
        // after unregistering it.
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.zalretec.ringtonemobilelegendshd.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zalretec.ringtonemobilelegendshd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zalretec.ringtonemobilelegendshd.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zalretec.ringtonemobilelegendshd.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zalretec.ringtonemobilelegendshd.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.zalretec.ringtonemobilelegendshd.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zalretec.ringtonemobilelegendshd.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.zalretec.ringtonemobilelegendshd.Audio480331.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zalretec.ringtonemobilelegendshd.Audio480331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zalretec.ringtonemobilelegendshd.Audio480331.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zalretec.ringtonemobilelegendshd.Audio480331.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zalretec.ringtonemobilelegendshd.Audio480331.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // The controls are redrawn now, before the connection arrives, so they show the idle state
        // until onServiceConnected redraws them.
        this.refreshPlayerUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds the player service, unregisters the receivers and
     * drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio480331_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceStarted) {
            // unbindService is called only after a bind was made, as tracked by serviceStarted.
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping the seek bar ends the progress loop, and dropping the title view makes the next
        // refreshPlayerUi write the now-playing text again.
        this.trackTitleView = null;
        this.seekBar = null;
        // The animation stops and its pending flag clears; with the manager receiver gone, no
        // expansion broadcast can stop it later.
        this.stopRefreshAnimation();
    }

    /**
     * A toolbarColor of -1 leaves the controls background alone; the icon color is passed on and,
     * when -1, is taken from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int iconColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                // The music controls bar takes the toolbar color.
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Sets the icon tints and applies them. A value of -1 asks for the toolbar theme's primary
     * text color; if the theme attribute cannot be resolved, the previous active color stays. The
     * inactive tint is the theme's secondary text color, or the active one without a theme. Play,
     * pause, skip and time views get the active tint; shuffle and repeat get the inactive one
     * until their update methods run.
     */
    private void applyToolbarTheme(int activeIconColor) {
        if (activeIconColor == -1) {
            final int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, themeId));
                this.activeIconColor = activeIconColor;
            }
        }
        else {
            this.activeIconColor = activeIconColor;
        }
        // The inactive tint defaults to the active one for when no toolbar theme resolves.
        this.inactiveIconColor = this.activeIconColor;
        final int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeId), this.activeIconColor);
        }
        final ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleText = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(this.activeIconColor);
        }
        final TextView timeCurrentText = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(this.activeIconColor);
        }
        final ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotalText = (TextView)this.findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(this.activeIconColor);
        }
    }

    /**
     * Asks the playlist manager to expand the track resources into a full playlist. It first sets
     * the manager's current playlist to a bare playlist with this screen's path, modes and id. It
     * then sends the resource array ids and file name with saving after expansion turned on. The
     * result comes back as a PLAYLIST_EXPANDED broadcast for PlaylistManagerReceiver, and the
     * refresh animation runs until then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.zalretec.ringtonemobilelegendshd.Audio480331.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio480331_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio480331/playlist_911088_417767_480331";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        // The class name is the playlist id, as in onCreate.
        expander.id = this.getClass().getName();
        Audio480331_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio480331_track_files);
        intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio480331_track_titles);
        intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio480331_track_descriptions);
        intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio480331_track_types);
        intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME", "Audio480331_playlist.json");
        // With this flag set, the manager writes the expanded playlist to the same file that
        // loadPlaylist reads.
        intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the maximum age in
     * milliseconds. A PLAYLIST_LOADED broadcast brings the result, and PLAYLIST_NOT_LOADED makes
     * the receiver expand instead.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.zalretec.ringtonemobilelegendshd.Audio480331.PlaylistManager.action.LOAD", null, this, Audio480331_PlaylistManager.class);
        intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME", "Audio480331_playlist.json");
        intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Second gate for setting a sound: WRITE_EXTERNAL_STORAGE. The pending type and track are
     * stored first, because the request returns later through onRequestPermissionsResult with the
     * type as request code. With the permission already granted, SetRingtoneService starts at once
     * and the pending request is cleared. Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and
     * 3 to TYPE_ALARM; any other value only clears.
     */
    private void setRingtoneWithPermission(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog uses one listener for both buttons. BUTTON_POSITIVE asks for
                // the permission; BUTTON_NEGATIVE, any other button or cancel clears
                // the pending request.
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The field is read when the button is clicked, not when the
                                // dialog was built.
                                ActivityCompat.requestPermissions(Audio480331.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio480331.this.pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio480331.this.pendingRequestCode = -1;
                                Audio480331.this.pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                Audio480331.this.pendingRequestCode = -1;
                                Audio480331.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio480331.this.pendingRequestCode = -1;
                        Audio480331.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // With no rationale to show, the system request goes out directly, using the sound
                // type as request code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
            }
        } else {
            switch (pendingRequestCode) {
                case 1: {
                    this.startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * First gate for setting a sound. It stores the pending request and offers to open the system
     * write-settings screen for this package. The screen's return arrives in onActivityResult with
     * request code 50; declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this package, so the system screen opens on this
                        // app's entry.
                        intent.setData(Uri.parse("package:com.zalretec.ringtonemobilelegendshd"));
                        Audio480331.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio480331.this.pendingRequestCode = -1;
                        Audio480331.this.pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        Audio480331.this.pendingRequestCode = -1;
                        Audio480331.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio480331.this.pendingRequestCode = -1;
                Audio480331.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Writes the first fully visible row, the playlist's player state and its current index to the
     * activity's private preferences. refreshAdapter reads listIndex back: with row 7 as the first
     * full row, the next refreshAdapter scrolls to row 7.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // When no row is fully visible, the list is stored as being at the top.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        // The player state is stored by its enum name.
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the method
                    // returns.
                    edit.commit();
                }
            }
        }
    }

    /**
     * Hands this playlist to the manager through its static setter before the SAVE intent is sent,
     * naming the same file that loadPlaylist reads.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.zalretec.ringtonemobilelegendshd.Audio480331.PlaylistManager.action.SAVE", null, this, Audio480331_PlaylistManager.class);
        intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME", "Audio480331_playlist.json");
        Audio480331_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Applies a repeat mode to the service and the local playlist, redraws the indicator, stores
     * the mode name where getRepeatMode reads it, and shows the message if it is not empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored by name, so getRepeatMode can turn it back with valueOf.
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Applies a shuffle mode the way setRepeatMode applies a repeat mode. Turning shuffle on
     * reshuffles the local playlist, and the service's playlist too unless it counts as the same
     * playlist as the local one, so one list is not shuffled twice.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.isSamePlaylist(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The time views are looked up lazily and cached; a missing view makes the call do nothing.
     */
    private void setTimeCurrent(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    private void setTimeTotal(final String text) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the text still goes into the
     * saved state.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Every confirm dialog wires both its OK and cancel buttons to the given click listener, and
     * dismissal by back or outside touch to the cancel listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * One Toast is reused with its text replaced, so repeated mode changes update a single toast;
     * null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * A missing TelephonyManager counts as a phone. Only a device that reports PHONE_TYPE_NONE
     * is treated as having no phone radio.
     */
    private boolean isCellular() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shared preferences file that holds REPEAT_MODE and PLAYLIST_MODE, separate from the activity
     * preferences used by savePlaybackState.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.zalretec.ringtonemobilelegendshd.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns audio_event.
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the cache service's
     * file for that path exists on disk.
     */
    private boolean isCachedFilePresent(final String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Sets the sound asynchronously through SetRingtoneService. position must be a valid playlist
     * index. ringtoneType is one of RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM, and any other value makes the error toasts throw in getTypeLabel.
     */
    private void startSetRingtoneService(final int position, final int ringtoneType) {
        // The checks run in order: external storage mounted, playlist present, valid item, not a
        // live stream, and for the ringtone type a phone radio. Each failure shows its own toast.
        // The service receives the item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                // An invalid position yields a null item and the could-not-get-item toast.
                final AudioItem item = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (this.isCellular() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zalretec.ringtonemobilelegendshd.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zalretec.ringtonemobilelegendshd.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.zalretec.ringtonemobilelegendshd.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before the menu is built, refreshItem is null and the request is kept in refreshAnimating
     * for onCreateOptionsMenu. Otherwise the item's action view is expanded at once and the flag
     * stays false.
     */
    private void startRefreshAnimation() {
        this.refreshAnimating = (this.refreshItem == null);
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    /**
     * Collapses the action view, if any, and drops a pending request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshAnimating = false;
    }

    /**
     * Shows the current playlist in the list, creating the adapter the first time and swapping its
     * playlist later, then scrolls to the saved listIndex. When the service is connected, it also
     * consumes a pending auto-play track or resume request.
     */
    private void refreshAdapter() {
        if (this.playlistView == null) {
            return;
        }
        if (this.playlistView.getAdapter() == null) {
            // The activity serves as context and as both the click and the context menu listener
            // of the adapter.
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio480331));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // listIndex defaults to 0, the top of the list.
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // Playback starts only when the service is stopped, or paused on a different playlist,
            // so a track paused in this playlist is not restarted. For example, auto-play track 3
            // with the service paused on this same playlist just clears the request.
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.resumePlaylistPending = false;
            } else if (this.resumePlaylistPending) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(0);
                }
                this.resumePlaylistPending = false;
            }
        }
    }

    /**
     * True when the service holds a playlist that isSamePlaylist matches with this screen's,
     * whether or not it is playing; the controls and receivers use it to decide whether service
     * state belongs to this screen.
     */
    private boolean isServicePlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Makes position the current index, hands the playlist to the service with auto-play off and
     * sends the play intent with that index. The item is read through the adapter, so playlistView
     * must exist; with no item or no service, nothing is sent. The same play intent serves as the
     * bind intent when the service is not bound; otherwise the controls are redrawn at once.
     */
    private void playTrackAt(final int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the title view makes refreshPlayerUi write the new track's now-playing
            // text.
            this.trackTitleView = null;
            // serviceStarted is set before binding so onStop unbinds this connection.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlayerUi();
            }
        }
    }

    // Brings the cached playback state of the service over to the newly loaded playlist.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // When the service's playlist is a different object that still matches newPlaylist, the
        // current index is carried over. The service playlist's index is used if its item is still
        // the service's current item; otherwise the current item is looked up in newPlaylist by
        // item and then by uri. The service keeps a different playlist untouched, and otherwise
        // receives newPlaylist.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSameObject(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the end leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new playlist whenever the
                // service has one.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Redraws the player controls from the service. When the service holds this playlist, the seek
     * bar is enabled with the track duration as its maximum. The times and title then come from
     * the service, a seek listener is attached and the progress loop starts if it plays. Otherwise
     * everything resets to 0:00, no_track and the play button, and blinking stops.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && this.isServicePlayingPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when no view is cached, no text is set or it shows
                // no_track, so an error message or a restored status stays.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                String currentText;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    currentText = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    currentText = "0:00";
                }
                this.setTimeCurrent(currentText);
                final int duration = this.audioService.getDuration();
                String totalText;
                // A duration of -1 shows as 0:00.
                if (duration != -1) {
                    totalText = TimeFormatter.format(duration);
                } else {
                    totalText = "0:00";
                }
                this.setTimeTotal(totalText);
                if (this.audioService.isPlaying()) {
                    // The first progress tick comes one second later; progressUpdater reposts
                    // itself from there.
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    // Only user drags seek, and only while the service holds this playlist; the
                    // time label follows the drag either way.
                    if (fromUser && Audio480331.this.audioService != null) {
                        if (Audio480331.this.isServicePlayingPlaylist()) {
                            Audio480331.this.audioService.seekTo(progress);
                        }
                        Audio480331.this.setTimeCurrent(TimeFormatter.format(progress));
                    }
                }
                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }
                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            // The buttons follow the service's playing flag.
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setTimeCurrent("0:00");
            this.setTimeTotal("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            // The rows are redrawn with the reset state.
            final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows the pause button only while the service plays this playlist, and the play button
     * otherwise; both are looked up lazily.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isServicePlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops the blink and leaves the time visible, since the blink may have stopped on its
     * invisible phase; with no timer or view there is nothing to undo.
     */
    private void stopBlinking() {
        if (this.blinkHelper == null || this.timeCurrentView == null) {
            return;
        }
        this.blinkHelper.stop();
        this.timeCurrentView.setVisibility(View.VISIBLE);
    }

    /**
     * False for a null url, so a live stream without a uri gets empty stream status instead of a
     * fetch.
     */
    private boolean isDifferentFromLastBad(final String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * Tints the shuffle icon active for SHUFFLE and inactive otherwise; the default branch treats
     * any other mode like SEQUENTIAL.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Tints the repeat icon: inactive for OFF, active for ALL_TRACKS, active with the repeat-one
     * drawable for ONE_TRACK, and inactive for any other mode.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Reads the repeat mode name from the shared preferences file, OFF when unset. The stored name
     * must match a constant, because valueOf throws otherwise. The playlist, service and OFF
     * fallbacks apply only if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads the shuffle mode the same way, defaulting to SEQUENTIAL. The stored name must match a
     * constant for valueOf, and the fallbacks apply only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Turns a metadata result into dialog 2. It clears the fetch state and then, on the main
     * thread, removes progress dialog 3, fills the trackInfo fields and shows dialog 2 from the
     * top. Artist, album and year are cleared, so only the title, stream status and description
     * can show.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus metadata) {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so a later fetch builds
                    // a new one.
                    Audio480331.this.removeDialog(3);
                    final String lineSeparator = System.getProperty("line.separator");
                    // StreamStatus.empty() means no metadata. Only the item's own title and
                    // description are shown then.
                    if (metadata != null && metadata != StreamStatus.empty()) {
                        // Now-playing text goes two line breaks under the title: title Radio and
                        // now playing Song give Radio, an empty line and Song.
                        if (metadata.getNowPlaying().length() > 0) {
                            Audio480331.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getNowPlaying();
                        } else {
                            Audio480331.this.trackInfoTitle = item.title;
                        }
                        // The stream status lists online or offline, current and unique listeners,
                        // peak listeners, maximum listeners and the bitrate, one per line.
                        Audio480331.this.trackInfoShoutcast = Audio480331.this.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio480331.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator + Audio480331.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator + Audio480331.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator + Audio480331.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        Audio480331.this.trackInfoTitle = item.title;
                        Audio480331.this.trackInfoShoutcast = "";
                    }
                    Audio480331.this.trackInfoArtist = "";
                    Audio480331.this.trackInfoAlbum = "";
                    Audio480331.this.trackInfoYear = "";
                    // The description comes from the item, not from the metadata.
                    Audio480331.this.trackInfoDescription = item.description;
                    // Each new result opens at the top.
                    Audio480331.this.trackInfoScrollY = 0;
                    Audio480331.this.showingTrackInfo = true;
                    Audio480331.this.showDialog(2);
                    Audio480331.this.isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.zalretec.ringtonemobilelegendshd.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zalretec.ringtonemobilelegendshd.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the local
     * one, takes the stored modes, is synced into the service and shown. A failed load triggers an
     * expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.zalretec.ringtonemobilelegendshd.Audio480331.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                int useLoaded;
                // Whether the service takes the new playlist is decided before this.playlist is
                // replaced. It does when it has no playlist or the same one as the old local
                // playlist.
                if (Audio480331.this.audioService != null && (Audio480331.this.audioService.getPlaylist() == null || Audio480331.this.audioService.getPlaylist().isSamePlaylist(Audio480331.this.playlist))) {
                    useLoaded = 1;
                }
                else {
                    useLoaded = 0;
                }
                // The modes from preferences override the ones the loaded playlist carries.
                final Playlist.RepeatMode repeatMode = Audio480331.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio480331.this.getShuffleMode();
                final Playlist loaded = Audio480331_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio480331.this.playlist = loaded;
                    Audio480331.this.playlist.repeatMode = repeatMode;
                    Audio480331.this.playlist.shuffleMode = shuffleMode;
                    Audio480331.this.syncServicePlaylist(Audio480331.this.playlist);
                    Audio480331.this.refreshAdapter();
                    // A track info request that never started a task, such as an asset fetch
                    // skipped while there was no playlist, resumes by showing dialog 3 again.
                    if (Audio480331.this.gettingTrackInfo != null && Audio480331.this.trackInfoTask == null) {
                        Audio480331.this.showDialog(3);
                    }
                    Audio480331.this.updateShuffleIndicator(Audio480331.this.getShuffleMode());
                    Audio480331.this.updateRepeatIndicator(Audio480331.this.getRepeatMode());
                    // The loaded playlist is saved back at once through savePlaylist.
                    Audio480331.this.savePlaylist();
                    if (useLoaded != 0) {
                        // audioService is non-null here, because useLoaded is set to 1 only when a
                        // service is present.
                        Audio480331.this.audioService.setPlaylist(Audio480331.this.playlist);
                        Audio480331.this.audioService.startIndex = 0;
                    }
                    Audio480331.this.refreshPlayerUi();
                    if (Audio480331.this.audioService != null && Audio480331.this.isServicePlayingPlaylist() && Audio480331.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio480331.this.blinkHelper != null) {
                            Audio480331.this.blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.zalretec.ringtonemobilelegendshd.Audio480331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no playlist could be loaded, an expansion builds it from the resources.
                Audio480331.this.expandPlaylist();
            }
            else if ("com.zalretec.ringtonemobilelegendshd.Audio480331.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                int useExpanded;
                // The same decision as for a loaded playlist, made before the local playlist is
                // replaced.
                if (Audio480331.this.audioService != null && (Audio480331.this.audioService.getPlaylist() == null || Audio480331.this.audioService.getPlaylist().isSamePlaylist(Audio480331.this.playlist))) {
                    useExpanded = 1;
                }
                else {
                    useExpanded = 0;
                }
                final Playlist.RepeatMode repeatMode = Audio480331.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio480331.this.getShuffleMode();
                final Playlist expanded = Audio480331_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio480331.this.playlist = expanded;
                    Audio480331.this.playlist.repeatMode = repeatMode;
                    Audio480331.this.playlist.shuffleMode = shuffleMode;
                    Audio480331.this.syncServicePlaylist(Audio480331.this.playlist);
                    Audio480331.this.refreshAdapter();
                    // As with a loaded playlist, a waiting track info request resumes.
                    if (Audio480331.this.gettingTrackInfo != null && Audio480331.this.trackInfoTask == null) {
                        Audio480331.this.showDialog(3);
                    }
                    Audio480331.this.updateShuffleIndicator(Audio480331.this.getShuffleMode());
                    Audio480331.this.updateRepeatIndicator(Audio480331.this.getRepeatMode());
                    // No savePlaylist call follows here; the EXPAND request sent by expandPlaylist
                    // sets SAVE_AFTER_EXPANDING.
                    if (useExpanded != 0) {
                        Audio480331.this.audioService.setPlaylist(Audio480331.this.playlist);
                        Audio480331.this.audioService.startIndex = 0;
                    }
                }
                // The animation stops even when the manager returned no playlist.
                Audio480331.this.stopRefreshAnimation();
            }
            else if (!"com.zalretec.ringtonemobilelegendshd.Audio480331.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.zalretec.ringtonemobilelegendshd.Audio480331.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String status = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.STATUS");
                    if (status == null) {
                        return;
                    }
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws; a
                    // missing extra is ignored.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            return;
                        case ERROR_EXPANDING:
                            Audio480331.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the player service's broadcasts into the controls, ignoring all of them unless the
     * service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio480331.this.isServicePlayingPlaylist()) {
                return;
            }
            if ("com.zalretec.ringtonemobilelegendshd.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.STATE");
                intent.getIntExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws on an unknown or
                // missing value.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new now-playing text and the pause button and resets the
                    // progress.
                    case Preparing: {
                        if (Audio480331.this.audioService != null) {
                            Audio480331.this.setTrackTitle(Audio480331.this.audioService.getNowPlayingText());
                        }
                        Audio480331.this.updatePlayPauseButtons(true);
                        Audio480331.this.stopBlinking();
                        if (Audio480331.this.seekBar != null) {
                            Audio480331.this.seekBar.setProgress(0);
                        }
                        Audio480331.this.setTimeCurrent("0:00");
                        break;
                    }
                    // Stopped resets the progress and buttons and blanks the title unless it
                    // already shows no_track.
                    case Stopped: {
                        if (Audio480331.this.seekBar == null) {
                            Audio480331.this.seekBar = (SeekBar)Audio480331.this.findViewById(R.id.seekbar);
                        }
                        if (Audio480331.this.seekBar != null) {
                            Audio480331.this.seekBar.setProgress(0);
                        }
                        Audio480331.this.setTimeCurrent("0:00");
                        Audio480331.this.updatePlayPauseButtons(false);
                        Audio480331.this.stopBlinking();
                        if (Audio480331.this.statusText != null && !Audio480331.this.statusText.equals(Audio480331.this.getString(R.string.no_track))) {
                            Audio480331.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing redraws everything through refreshPlayerUi, which also restarts the
                    // once-a-second progress loop.
                    case Playing: {
                        Audio480331.this.refreshPlayerUi();
                        Audio480331.this.updatePlayPauseButtons(true);
                        Audio480331.this.stopBlinking();
                        break;
                    }
                    // Paused keeps the last position and starts the blinking time.
                    case Paused: {
                        Audio480331.this.updatePlayPauseButtons(false);
                        if (Audio480331.this.blinkHelper != null) {
                            Audio480331.this.blinkHelper.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the rows so they reflect the new state.
                final RecyclerView.Adapter adapter = Audio480331.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zalretec.ringtonemobilelegendshd.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio480331.this.seekBar == null) {
                    return;
                }
                // The position defaults to 0 when the extra is missing and feeds both the bar and
                // the time label.
                final int position = intent.getIntExtra("com.zalretec.ringtonemobilelegendshd.extra.SEEK_POSITION", 0);
                Audio480331.this.seekBar.setProgress(position);
                Audio480331.this.setTimeCurrent(TimeFormatter.format(position));
            }
            else if ("com.zalretec.ringtonemobilelegendshd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. When the service is stopped and the title already
                // shows something other than no_track, the new text is replaced by an empty title.
                String text = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Audio480331.this.getString(R.string.no_track);
                }
                else if (Audio480331.this.audioService != null && Audio480331.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio480331.this.statusText != null && !Audio480331.this.statusText.equals(Audio480331.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio480331.this.setTrackTitle(text);
            }
            else if (!"com.zalretec.ringtonemobilelegendshd.broadcast.TRACK_CHANGED".equals(action)) {
                // An error message replaces the track title.
                if ("com.zalretec.ringtonemobilelegendshd.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio480331.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background task that reconciles this playlist's cache entries with the files on disk and
     * with the player. onPostExecute redraws the list when anything changed and the task was not
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio480331 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean stateChanged = (Boolean)result;
            if (!this.isCancelled() && stateChanged && this.activity.playlistView != null) {
                final RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * For each playlist entry with a cache record, it checks the downloaded flag against the
         * file on disk and the keepDownloaded policy. It re-queues queued downloads when
         * downloadQueued allows, and marks playing or streaming entries that are no longer current
         * as STOPPED. The current service item then gets STREAMING, PLAYING or PAUSED. The loops
         * stop early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // The two DownloadPolicy flags are read once per run.
                final boolean cacheEnabled = DownloadPolicy.keepDownloaded();
                final boolean canDownload = DownloadPolicy.downloadQueued();
                if (this.activity.audioService != null) {
                    final boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // isCurrentItem only counts together with isCurrentPlaylist, so a placeholder
                    // item stands in when the service holds another playlist.
                    final AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.matches(currentItem);
                            if (this.activity.audioCacheService.hasEntry(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A downloaded entry keeps its flag only while caching is kept and
                                // its file exists; a deleted file, for example, clears the flag.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && this.activity.isCachedFilePresent(cacheItem.path))) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.path)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Re-queueing needs both the downloadQueued policy and a cacheable
                                // item that is not a live stream.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // A current item that is neither playing nor paused keeps its state
                            // and does not count as a change.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flag and DOWNLOADED state are checked,
                    // with no re-queueing and no playback states.
                    final int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.hasEntry(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.path)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isCachedFilePresent(cacheItem.path)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }
    }
}
