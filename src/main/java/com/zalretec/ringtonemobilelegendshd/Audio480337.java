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

import com.zalretec.ringtonemobilelegendshd.AudioService.PlaybackState;
import com.zalretec.ringtonemobilelegendshd.CacheItem.CacheState;
import com.zalretec.ringtonemobilelegendshd.Playlist.AdvanceReason;
import com.zalretec.ringtonemobilelegendshd.Playlist.PlaylistExpander;
import com.zalretec.ringtonemobilelegendshd.Playlist.PlaylistSource;
import com.zalretec.ringtonemobilelegendshd.Playlist.RepeatMode;
import com.zalretec.ringtonemobilelegendshd.Playlist.ShuffleMode;
import com.zalretec.ringtonemobilelegendshd.PlaylistAdapter.ContextMenuListener;
import com.zalretec.ringtonemobilelegendshd.PlaylistAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;

/**
 * Handles clicks on every player button itself, and also receives row clicks and context-menu
 * requests from the PlaylistAdapter that refreshPlaylistView constructs with this activity.
 */
public class Audio480337 extends AndromoActivity  
        implements View.OnClickListener, 
                   ItemClickListener,
                   ContextMenuListener {
    
    /**
     * Ids for the managed showDialog and onCreateDialog mechanism; the progress id is what
     * pendingTrack-driven fetches hang off, and removeDialog with it drops that dialog entirely.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;
    /**
     * Passed to cacheService.loadIfNeeded when the cache service connects; the metadata file below
     * is handed to changeFile right after.
     */
    private static final String CACHE_INDEX_FILENAME = "audio_cache.dat";
    private static final String METADATA_CACHE_FILENAME = "Audio480337_cache.dat";
    /**
     * One file name is given to the playlist manager for load, expand-and-save and save, so all
     * three work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio480337_playlist.json";
    /**
     * Key in getPreferences(MODE_PRIVATE) for the first fully visible row; savePlaylistState
     * writes it and refreshPlaylistView scrolls back to it.
     */
    private static final String LAST_VISITED_TRACK_INDEX_KEY = "listIndex";
    /**
     * Written with the playlist's current index on every pause by savePlaylistState.
     */
    private static final String CURRENT_TRACK_INDEX_KEY = "currentTrack";
    /**
     * Bundle keys for the track info dialog's fields, so an open dialog comes back with the same
     * contents after the activity is recreated.
     */
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    /**
     * Saved only while the info dialog is showing and its scroll view exists; otherwise restore
     * falls back to 0.
     */
    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
    private static boolean featureEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it about the "material" parent.
     */
    private static final ActivityChecker activityChecker = new ActivityChecker();
    
    /**
     * Builds a share line from title plus a parenthesised album, artist and year, each added only
     * when non-empty and separated by commas. Example: title "T", no album, artist "A", year "Y"
     * gives "T (A, Y)"; a URL item then gets a space and its uri appended. An untitled item uses
     * its uri alone, and a null item leaves the description empty.
     */
    private String describeItem(AudioItem item) {
        // Stays empty for a null item or one with neither title nor uri, so the result is then
        // listening_to formatted with an empty argument.
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of the three parts is present, so
                // a bare title stays unchanged.
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    // Album leads when present; otherwise the artist leads, and the year alone is
                    // used only when both are missing.
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title += ")";
                }
                // URL items carry their address after the title, separated by one space, so the
                // shared text includes it.
                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                description = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // listening_to is formatted with the description as its single argument.
        return getString(R.string.listening_to, description);
    }
    
    /**
     * Context-menu groups for cache and playback actions, checked against item.getGroupId() in
     * onContextItemSelected next to the MENU_ID_* groups, whose values lie between 1 and 6.
     */
    private static final int MENU_CACHE_ITEM = 11;
    private static final int MENU_QUEUE_ITEM = 12;
    private static final int MENU_REMOVE_FROM_CACHE_ITEM = 13;
    private static final int MENU_PLAY_ITEM = 14;
    private static final int MENU_PLAY_NOTIFICATION = 15;
    private static final int MENU_PAUSE_ITEM = 16;
    private static final int MENU_STOP_ITEM = 17;
    private static final int MENU_REPLAY_ITEM = 18;
    private static final int MENU_DELETE_ITEM = 19;
    
    /**
     * Each sound type doubles as its permission request code and as the value parked in
     * pendingPermissionType, where -1 means nothing is pending.
     */
    private static final int PERMISSION_KEY_SET_RINGTONE = 1;
    private static final int PERMISSION_KEY_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_KEY_SET_ALARM_SOUND = 3;
    
    /**
     * Request code for the write-settings screen; onActivityResult reacts only to this code.
     */
    private static final int REQUEST_SETTINGS_PERMISSION = 50;
    
    /**
     * -1 until onCreate resolves it; the share actions use it for the app-name fallback text.
     */
    int appNameResId = -1;
    
    /**
     * Set from the toolbar swatch background and painted behind the music controls.
     */
    private int toolbarColor;
    
    /**
     * Carry the requested sound type and playlist position across the rationale dialog, the system
     * prompt or the settings screen, whose results carry only a request code; both go back to -1
     * once the request ends or is declined.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    
    /**
     * Each is non-null exactly while registered: onStart creates and registers it, onStop
     * unregisters and nulls it, so a second onStart never registers twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    
    /**
     * Menu item whose action view is expanded while a refresh runs; null before the menu is built
     * or when refresh was removed from it.
     */
    private MenuItem refreshItem;
 
    /**
     * The running metadata fetch and the track it is for. pendingTrack is set before the progress
     * dialog shows and is what onPrepareDialog reads; it is saved with the instance state, the
     * task is not.
     */
    private MetadataTask metadataTask;
    private AudioItem pendingTrack;
    
    /**
     * Used by the track info callbacks: forgets the finished fetch and its track.
     */
    static void resetTrackInfo(Audio480337 activity) {
        activity.metadataTask = null;
        activity.pendingTrack = null;
    }
    
    /**
     * Used by the track info callbacks once the fields are filled: the dialog opens at its top.
     */
    static void resetTrackInfoScroll(Audio480337 activity) {
        activity.trackInfoScrollY = 0;
    }
    
    /**
     * Used by the track info callbacks before the info dialog opens: the progress dialog is gone.
     */
    static void prepareTrackInfoDialog(Audio480337 activity) {
        // removeDialog dismisses it and also drops it from the managed dialogs, so it is not
        // restored after recreation.
        activity.removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
    }
    
    /**
     * Looked up lazily; updatePlayPauseButtons makes exactly one of the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
     
    /**
     * Set in onCreate; playTrackAt, refreshPlayerUi and the receivers use playlistView without a
     * null check, so onCreate must set it before any of them runs.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Inflated in onCreateDialog and kept because onPrepareDialog and onSaveInstanceState look up
     * its children.
     */
    private View trackInfoView;
       
    /**
     * One Toast is reused by showToast, so rapid toggles replace the message instead of queueing
     * new toasts.
     */
    private Toast toast = null;
    
    private CacheBinding cacheBinding;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * The list this screen shows. It may be replaced by the service's own instance when both are
     * the same playlist, or by the manager's loaded or expanded one, and is handed to the service
     * whenever a track is played.
     */
    private Playlist playlist;

    /**
     * Set first in onCreate because onStart registers and onStop unregisters the receivers through
     * it.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    
    /**
     * Gates for the context-menu entries; onContextItemSelected checks the same flags again before
     * acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    
    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL when unset. valueOf throws on an unknown name
     * and never returns null, so the fallbacks below apply only when the preferences object is
     * null.
     */
    private ShuffleMode getShuffleModePref() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * Same scheme as the shuffle preference, with REPEAT_MODE and OFF as the default; an unknown
     * stored name throws from valueOf.
     */
    private RepeatMode getRepeatModePref() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * This one file, under a fixed name, holds PLAYLIST_MODE and REPEAT_MODE. The scroll position
     * and track index go to getPreferences(MODE_PRIVATE) instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zalretec.ringtonemobilelegendshd.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Created during construction on the main thread, so runnables posted through it run on the UI
     * thread; showTrackInfo relies on that to touch views from a metadata callback.
     */
    private final Handler uiHandler = new Handler();
    
    /**
     * Track info dialog state: showTrackInfo fills the strings, onPrepareDialog copies them into
     * the view, and onSaveInstanceState and onCreate carry them across recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    
    /**
     * Both start equal. applyToolbarTheme replaces them; the active color tints the transport
     * buttons and the title and time text, the inactive one tints shuffle and repeat when they are
     * off.
     */
    int activeColor = 0xdfffffff;
    
    int inactiveColor = 0xdfffffff;
    
    /**
     * True when the resource arrays call for the playlist manager; it selects load-or-build in
     * onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Asks for playback from index 0 once both a playlist and the service exist;
     * onServiceConnected and refreshPlaylistView each consume it, whichever first sees both.
     */
    private boolean autoPlayPending;
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True only when the service is known and holds a playlist equal to ours; most controls act on
     * the service only then.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && 
               playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    boolean configRetained;
    /**
     * refreshAnimating is true when a refresh should animate but the menu item was not there yet,
     * so onCreateOptionsMenu starts it later; refreshNeeded decides whether the refresh item stays
     * in the menu at all.
     */
    private boolean refreshAnimating;
    private boolean refreshNeeded;
    
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing and saved across
     * recreation; it is compared with the no_track string to tell a real title from the
     * placeholder.
     */
    private String statusText;
    
    /**
     * Direct reference taken from the binder, so calls on it run in this process. Set on connect
     * and nulled in onDestroy.
     */
    private AudioService audioService;
    /**
     * serviceBindRequested keeps onStart from binding twice before the connection callback fires,
     * and limits onStop's unbind to cases where a bind was made.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * On connect the controls are refreshed, blinking resumes for a paused service on this
     * playlist, the two playlists are reconciled and any pending auto-play request is served.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // Later steps still check audioService for null after this assignment.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            
            // Runs before the playlist hand-off below, so the controls first reflect whatever the
            // service already holds.
            refreshPlayerUi();
            
            if (audioService != null) {
                // A service paused on this same playlist starts the blinking time label, as a
                // Paused broadcast would.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            
            // With both present: a non-empty service playlist equal to ours is adopted so both
            // share one object; a missing or empty one is replaced by ours. A different non-empty
            // service playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance means index changes made here act on the
                        // very object the service holds.
                        playlist = servicePlaylist;
                        // Every hand-off in this class resets startIndex to 0 and turns auto-play
                        // off; the explicit play intent then chooses the track.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A track index from the launch intent wins over autoPlayPending; both are
                // consumed so the track starts once and not on every reconnect.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            
            // The icons follow the stored preferences rather than the service's own modes.
            updateShuffleIcon(getShuffleModePref());
            updateRepeatIcon(getRepeatModePref());
        }
    
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag drops; audioService keeps its old reference until onDestroy clears it.
            serviceBound = false;
        }
    };
    
    private AudioCacheService cacheService;
    private boolean cacheBound;
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Loads the cache index if the service has not done so yet, then points it at this
        // screen's metadata cache file.
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            cacheService.loadIfNeeded(CACHE_INDEX_FILENAME);
            cacheService.changeFile(METADATA_CACHE_FILENAME);
        }
    
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    private int displayRotation = -1;
    
    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            // Each tick flips the current-time label; blinkVisible starts false, so the first tick
            // hides it and the next shows it again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }
    
    /**
     * Also forces the label visible so stopping never leaves it hidden; nothing happens if the
     * label was never looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Asks the playlist manager service to expand the playlist from the four resource arrays and
     * save it to PLAYLIST_FILENAME. The expander's playlist goes into the manager's static slot
     * before the service starts. path must stay equal to the one used in onCreate. The
     * refresh state lasts until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or until
     * onStop.
     */
    private void startPlaylistExpand() {
        Intent launchIntent = new Intent("com.zalretec.ringtonemobilelegendshd.Audio480337.PlaylistManager.action.EXPAND", 
                                         null, getApplicationContext(),
                                         Audio480337_PlaylistManager.class);
        // The built playlist carries the stored shuffle and repeat modes and this class name as
        // its id.
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Audio480337/playlist_911088_417767_480337";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleModePref();
        expander.repeatMode = getRepeatModePref();
        expander.id = getClass().getName();
        Audio480337_PlaylistManager.setCurrentPlaylist(expander.build());

        // Only resource ids travel in the intent; the manager resolves the four arrays itself.
        launchIntent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILES_RES_ID", 
                R.array.Audio480337_track_files);    
        
        launchIntent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.TITLES_RES_ID", 
                R.array.Audio480337_track_titles);
        
        launchIntent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                R.array.Audio480337_track_descriptions);
        
        launchIntent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                R.array.Audio480337_track_types);
        
        launchIntent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        
        launchIntent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
                
        startService(launchIntent);
        
        // Called after startService; without a menu item yet it just sets refreshAnimating, which
        // onCreateOptionsMenu later honours.
        startRefreshAnimation();
    }
    
    /**
     * Binds the playlist to the list, scrolls back to the saved row, then consumes any pending
     * auto-play request if the service is known.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        
        // The first call creates the adapter with the row layout; later calls only swap its
        // playlist, so the RecyclerView keeps one adapter instance.
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(
                                                       this,
                                                       this,
                                                       this,
                                                       playlist,
                                                       R.layout.audio_list_row_audio480337);
            playlistView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        
        int lastVisibleTrackPosition = -1;
        
        // The saved row defaults to 0, so a first visit starts at the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            lastVisibleTrackPosition = prefs.getInt(LAST_VISITED_TRACK_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastVisibleTrackPosition);
            }
        }
        
        // Auto-play starts only when the service is stopped, or paused on a different playlist;
        // playing, or paused on this same list, is left as it is. Either way the request is
        // consumed.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean playlistsAreSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !playlistsAreSame) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playlistsAreSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !playlistsAreSame) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }
    
    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other mode show
     * the shuffle icon tinted inactive. A null mode is not allowed by the switch.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF share the plain repeat
     * drawable, so the active or inactive tint is what tells them apart.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Finds the seek bar again on each call, since onStop clears it. With the service on this
     * playlist it mirrors duration, position and title and restarts once-a-second polling;
     * otherwise it resets every control to the idle state and repaints the list.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when it is unset or still shows the no_track
                    // placeholder; titleView is nulled in onStop and playTrackAt, which makes this
                    // check refresh the title after either.
                    if (titleView == null || statusText == null || 
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    String timeStr;
                    // -1 from the service means no position yet, so the bar and label show the
                    // start.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeStr = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTimeText(timeStr);
                    
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        timeStr = TimeFormatter.format(totalTime);
                    } else {
                        timeStr = "0:00";
                    }
                    setTotalTimeText(timeStr);
                    
                    if (audioService.isPlaying()) {
                        // Polling starts here; progressUpdater reposts itself only while the
                        // service plays, so it stops on its own at pause or stop.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. Only user drags seek, and only
                // while the service still plays this playlist; the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }                               
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: disabled bar at zero, play button shown, both times 0:00,
                // placeholder title and no blinking.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The list is repainted too, so rows are redrawn for the idle state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Pause shows only when the caller reports playing and the service plays this playlist; in
     * every other case play shows and pause is gone.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Leaves the maximum and enabled state alone; only progress and the current-time label return
     * to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
    
    /**
     * False while no cache service is bound or the path is empty; the file location comes from
     * cacheService.getCachePath.
     */
    private boolean isCachedFileExisting(String path) {
        return cacheService != null && 
               path != null && 
               path.length() > 0 && 
               new File(cacheService.getCachePath(path)).exists();
    }
    
    /**
     * Reconciles the cache service's per-uri state with files on disk and with what the audio
     * service is doing, off the main thread, then repaints the list if anything changed. The task
     * reads the activity's fields directly through activity, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
       
        /**
         * Must be assigned before execute; doInBackground and onPostExecute dereference it.
         */
        Audio480337 activity;
        
        @Override
        protected final Object doInBackground(Object[] params) {
            
            // Turns true only when some state is written, so an unchanged cache skips the repaint.
            boolean repaintRequired = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // With keepDownloaded off, fileExists is always false below, so every downloaded
                // flag is cleared and every DOWNLOADED state drops to NONE.
                boolean autoCache = DownloadPolicy.keepDownloaded();
                boolean queuedDownloadsStarted = DownloadPolicy.downloadQueued();
                if (activity.audioService != null) {
                    // When the service plays another playlist, rows are compared against the empty
                    // item instead of the service's track.
                    boolean playlistsAreSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = 
                        playlistsAreSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        // Checked per row so cancel(true) from onStop ends the scan early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            boolean isPlaying = item.matches(currentItem);
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A downloaded flag whose file is gone, or whose check is off, is
                                // cleared.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = autoCache && activity.isCachedFileExisting(cacheItem.path);
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        repaintRequired = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean fileExists = autoCache && activity.isCachedFileExisting(cacheItem.path);
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheState.NONE);
                                    }
                                    repaintRequired = true;
                                }
                                CacheState cacheState = cacheItem.state;
                                // QUEUED rows are handed to queueDownload once the policy allows
                                // queued downloads, but not for non-cacheable items or live
                                // streams. A row still marked PLAYING or STREAMING that the
                                // service is not on becomes STOPPED.
                                if (queuedDownloadsStarted && cacheState == CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheState.PLAYING || 
                                            cacheState == CacheState.STREAMING) && 
                                           (!playlistsAreSame || !isPlaying))
                                {
                                    activity.cacheService.setState(uri, CacheState.STOPPED);
                                    repaintRequired = true;
                                }
                            }
                            // The row the service is on gets STREAMING, PLAYING or PAUSED, written
                            // even when hasEntry was false above; other service states leave it.
                            if (playlistsAreSame && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(uri, CacheState.PLAYING);
                                    }
                                    repaintRequired = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheState.PAUSED);
                                    repaintRequired = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback states stay as stored.
                    final int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = autoCache && activity.isCachedFileExisting(cacheItem.path);
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        repaintRequired = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean fileExists = autoCache && activity.isCachedFileExisting(cacheItem.path);
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheState.NONE);
                                    }
                                    repaintRequired = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask passes results as Object.
            return new Boolean(repaintRequired);
        }
        
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean needsRepaint = (Boolean)result; 
            
            // A cancelled task never repaints, even if it changed states before stopping.
            if (!isCancelled() && needsRepaint) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();    
                    }
                }
            }
        }
    }

    /**
     * Retains nothing extra; it only records that a configuration change retained an instance.
     */
    @Override    
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Back from stopped: a manager-owned playlist is expanded again if the last stored status is
     * EXPANDED, or reloaded from file with a one-day limit if it was SAVED; any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio480337_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startLoadPlaylist(MAX_SAVED_PLAYLIST_AGE_MILLISECS);
            }
        }
    }
    
    /**
     * Binds the audio service with auto-create and registers the three local receivers; onStop
     * reverses each step, guarded by the same fields.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        // Re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Skips binding while a bind is already pending or the service is connected.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent launchIntent = new Intent("com.zalretec.ringtonemobilelegendshd.audio.action.START",
                                             null, this, AudioService.class);
            launchIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYER_TYPE", 0);
            bindService(launchIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // Audio service broadcasts for state, title, position, track change and error, all
            // handled by AudioServiceReceiver.
            IntentFilter stateChanged = 
                new IntentFilter("com.zalretec.ringtonemobilelegendshd.broadcast.STATE_CHANGED");
            stateChanged.addAction("com.zalretec.ringtonemobilelegendshd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateChanged.addAction("com.zalretec.ringtonemobilelegendshd.broadcast.POSITION_CHANGED");
            stateChanged.addAction("com.zalretec.ringtonemobilelegendshd.broadcast.TRACK_CHANGED");
            stateChanged.addAction("com.zalretec.ringtonemobilelegendshd.broadcast.ERROR");
            stateChanged.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, stateChanged);
            }
        }
        if (ringtoneReceiver == null) {
            // Results from SetRingtoneService, success or error.
            IntentFilter stateChanged = 
                new IntentFilter("com.zalretec.ringtonemobilelegendshd.SetRingtoneService.RINGTONE_SET");
            stateChanged.addAction("com.zalretec.ringtonemobilelegendshd.SetRingtoneService.ERROR");
            stateChanged.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, stateChanged);
            }
        }
        if (playlistReceiver == null) {
            // Replies from the playlist manager: loaded, not loaded, saved, expanded or error,
            // handled by PlaylistManagerReceiver.
            IntentFilter stateChanged = 
                new IntentFilter("com.zalretec.ringtonemobilelegendshd.Audio480337.PlaylistManager.broadcast.PLAYLIST_LOADED");
            stateChanged.addAction("com.zalretec.ringtonemobilelegendshd.Audio480337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            stateChanged.addAction("com.zalretec.ringtonemobilelegendshd.Audio480337.PlaylistManager.broadcast.PLAYLIST_SAVED");
            stateChanged.addAction("com.zalretec.ringtonemobilelegendshd.Audio480337.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            stateChanged.addAction("com.zalretec.ringtonemobilelegendshd.Audio480337.PlaylistManager.broadcast.ERROR");
            stateChanged.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, stateChanged);
            }
        }
        // If the service has not connected yet, this shows the idle state until onServiceConnected
        // refreshes the controls.
        refreshPlayerUi();
    }

    /**
     * Saves the playlist unless the manager is still busy, then tears down in reverse of onStart:
     * cancels the cache scan, unbinds, unregisters receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        // savePlaylist overwrites the manager's static playlist slot, which an ongoing save or
        // expand also uses, so it is skipped while the manager is busy.
        if (playlistExpandable && !Audio480337_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBindRequested) {
            // unbindService throws if nothing is bound, hence the serviceBindRequested guard;
            // audioService itself stays set.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;   
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulled so the next refresh looks these views up again.
        titleView = null;
        seekBar = null;
        
        // Also clears refreshAnimating, so a rebuilt menu does not restart the animation unless a
        // new refresh begins.
        stopRefreshAnimation();
    }
    
    /**
     * Saves the scroll row and playback index on every pause, which covers rotation and leaving
     * the screen alike.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configRetained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onDestroy() {
        // The blink timer posts to the main looper and would keep this screen alive.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Saves the pending fetch track, the info dialog fields and its scroll offset, the refresh
     * flags, the expandable flag and the status text; onCreate reads each key back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the track is saved, never the task, so after recreation a new fetch has to be
        // started for it.
        if (pendingTrack != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrack);
        }
        outState.putString(Last_Bad_7_Html_Key, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The offset is read live from the dialog only while it shows; otherwise no offset is
        // saved and restore yields 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        // refreshAnimating is stored under the StartProgressWhenActionReady key; a restored true
        // makes onCreateOptionsMenu start the animation.
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshNeeded);
        outState.putBoolean(EXPANDABLE_PLAYLIST_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }
    
    @Override 
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Order matters: the broadcast manager is set before onStart registers receivers, the control
     * stub is inflated before its buttons are looked up, and saved state is restored before
     * deciding how to get the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio480337_activity_title);
        
        // The stub is replaced by the music_controls layout; with NO_ID as inflated id the
        // inflated root keeps the id from its own layout.
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        
        // Every control routes to onClick, which dispatches by view id.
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
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        // The layout must provide this RecyclerView; it is used without null checks from here on.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        
        // Row changes never resize the RecyclerView itself, which lets it skip relayout of its own
        // bounds.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        
        // -1 marks the name resource as not resolved yet.
        if (appNameResId == -1) {
            appNameResId = AppNameResolver.getAppNameRes(this);
        }
        
        // Local copy: a restored pending fetch also counts as showing info, which makes the load
        // below pass a maximum age of 0 instead of one day.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            this.showingTrackInfo = showingTrackInfo;
            
            lastBadHtml = savedInstanceState.getString(Last_Bad_7_Html_Key);
            
            pendingTrack = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrack != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The restored title shows at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);    
            }
            
            refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_PLAYLIST_KEY);
        }

        // The AutoPlayTrack extra names a track to start once both service and playlist are ready;
        // -1 means none.
        Intent launchIntent = getIntent();
        
        if (launchIntent != null) {
            autoPlayIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        
        autoPlayPending = false;
        // While the manager is loading or expanding, the activity waits for its broadcast instead
        // of issuing another request.
        if (!Audio480337_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is judged from the track types and files arrays alone.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio480337_track_types, R.array.Audio480337_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A saved playlist up to one day old is accepted; a PLAYLIST_NOT_LOADED reply
                // makes the receiver start a fresh expand.
                startLoadPlaylist(showingTrackInfo ? 0 : MAX_SAVED_PLAYLIST_AGE_MILLISECS);
            } else {
                // A non-expandable list is built synchronously from the resource arrays, with the
                // same path that startPlaylistExpand uses.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.path = "Audio480337/playlist_911088_417767_480337";
                PlaylistExpander withResources = 
                    expander.withResources(this, 
                                           R.array.Audio480337_track_files,
                                           R.array.Audio480337_track_titles,
                                           R.array.Audio480337_track_descriptions,
                                           R.array.Audio480337_track_types);
                withResources.source = PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getShuffleModePref();
                withResources.repeatMode = getRepeatModePref();
                withResources.id = getClass().getName();
                // Built synchronously, so the list shows at once; refreshNeeded is not set on this
                // path, which keeps the refresh item out of the menu.
                playlist = withResources.build();
                refreshPlaylistView();
            }
        } else {
            // The manager's last playlist is shown until its broadcast brings the new one.
            playlist = Audio480337_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshPlaylistView();
            }
            // On a fresh start the flags are derived here; after recreation the restored values
            // stand.
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.isExpandable(this, R.array.Audio480337_track_types, R.array.Audio480337_track_files);
                playlistExpandable = refreshNeeded;
            }
            // Only expanding, not loading, shows the refresh animation.
            if (Audio480337_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
        
        WindowManager windowManager = 
            (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        
        // -1 takes colors from the toolbar theme; onToolbarSwatchReady may apply a swatch color
        // later.
        applyToolbarTheme(-1);
    }

    // -1 means: take the color from the toolbar theme.
    private void applyToolbarTheme(int theColor) {
        // With -1 and no toolbar_theme attribute, activeColor keeps its previous value,
        // initially 0xdfffffff.
        if (theColor == -1) {
            // When the toolbar_theme attribute resolves to a nonzero resource, its primary text
            // color becomes the active color.
            int toolbarTheme = 
                ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                theColor = 
                    ThemeUtils.getPrimaryTextColor(
                            ThemeUtils.wrapTheme(this, toolbarTheme));
                activeColor = theColor;
            }
        } else {
            activeColor = theColor;
        }
        
        // Inactive starts equal to active and is replaced by the theme's secondary text color,
        // with activeColor passed along, when toolbar_theme resolves.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = 
                ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme), activeColor);
        }
        
        // Transport buttons, title and both times take the active color; shuffle and repeat take
        // the inactive color until updateShuffleIcon or updateRepeatIcon recolors them.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }
    
    /**
     * Bundle keys for the refresh flags, the expandable flag and the status text, written in
     * onSaveInstanceState and read in onCreate.
     */
    private final static String START_PROGRESS_WHEN_ACTION_READY = 
        "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private final static String EXPANDABLE_PLAYLIST_KEY = "PlaylistIsExpandable";
    private final static String STATUS_TEXT_KEY = "StatusText";
    
    /**
     * With the menu item present its action view expands at once and nothing is left pending;
     * without it the request is recorded in refreshAnimating.
     */
    private void startRefreshAnimation() {
        boolean prepareRefresh = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            prepareRefresh = false;
        }
        refreshAnimating = prepareRefresh;
    }
    
    /**
     * Collapses the action view if the item exists and always clears the pending flag.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }
    
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; it fits in an int and widens to long for
     * startLoadPlaylist.
     */
    private final static int MAX_SAVED_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    
    /**
     * Asks the manager to load PLAYLIST_FILENAME with the given age limit; the reply arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startLoadPlaylist(long maxAgeMillisecs) {
        Intent launchIntent = new Intent("com.zalretec.ringtonemobilelegendshd.Audio480337.PlaylistManager.action.LOAD", 
                                         null, this, Audio480337_PlaylistManager.class);
        launchIntent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        launchIntent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(launchIntent);
    }
    
    /**
     * The manager takes the playlist from its static slot, so the slot is filled before the
     * service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.zalretec.ringtonemobilelegendshd.Audio480337.PlaylistManager.action.SAVE", 
                                       null, this, Audio480337_PlaylistManager.class);
        saveIntent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio480337_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    
    /**
     * Stores the first fully visible row, falling back to 0, plus the playlist's player state name
     * and current index; commit writes synchronously on the main thread.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }
        int firstVisibleTrackPosition;
        
        firstVisibleTrackPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is completely visible, such as with an empty list.
        if (firstVisibleTrackPosition == -1) {
            firstVisibleTrackPosition = 0;
        }
        
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(LAST_VISITED_TRACK_INDEX_KEY, firstVisibleTrackPosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt(CURRENT_TRACK_INDEX_KEY, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    
    // Hands the newly loaded playlist to the audio service, keeping its current track.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a new list; a service without a playlist
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign playlist = newPlaylist first, so this asks whether the service
                // already holds the new object; if it does, only the playback state is copied.
                if (!servicePlaylist.isSameObject(playlist)) {
                    // A service on an unrelated playlist keeps it, and the new list is not handed
                    // over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if its item is the track the service
                    // reports; otherwise the track is searched in the new list, first as an item,
                    // then by uri. Example: service index 3, but its current item sits at row 5 of
                    // the new list, so 5 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || 
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) 
                    {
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
                    // -1 or an out-of-range index leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets savePlaylistState persist what the service is doing.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist, so every successful sync ends with
            // the service holding the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    
    /**
     * Checks the submenu entries matching the stored modes each time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubMenu != null) {
                MenuItem shuffleModeItem;
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int shuffleItemId = getShuffleModePref() == ShuffleMode.SEQUENTIAL ? 
                                          R.id.shuffle_mode_off : 
                                          R.id.shuffle_mode_on;
                shuffleModeItem = shuffleModeSubMenu.findItem(shuffleItemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubMenu != null) {
                MenuItem repeatModeItem;
                int repeatItemId = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatModePref();
                // OFF and any unknown mode keep repeat_mode_off checked.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                repeatModeItem = repeatModeSubMenu.findItem(repeatItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
    
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Share is pinned as an action with its icon when enabled, or removed. Refresh is kept only
     * when refreshNeeded, and a refresh requested before the menu existed starts animating here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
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
        
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Items left with handled false go to the superclass, and false is returned only when neither
     * handles them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Intent intent;
        boolean handled = true;
        
        switch (item.getItemId()) {

            // Stop goes through startService with the service's stop action rather than a direct
            // call.
            case R.id.stop:
                if (audioService != null) {
                    intent = 
                        new Intent(audioService.getStopAction(),
                                   null, 
                                   this,
                                   audioService.getClass());
                    startService(intent);
                }
                break;
            // Without a playlist the repeat choices are left to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
                
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
                
            // The shuffle mode is applied, and handled stays false, so the superclass also
            // receives the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
 
            // The scroll row is saved first because the expand replaces the playlist and
            // refreshPlaylistView scrolls back to the saved row.
            case R.id.refresh:
                savePlaylistState();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            
            // Share text comes from the service's now-playing text plus the URL when it has a
            // track, else from this list's current item, else the app name; the no_track
            // placeholder is never used as the title.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 && 
                        !titleText.equals(getString(R.string.no_track))) 
                    {
                        shareText = getString(R.string.listening_to, titleText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText += describeItem(playlist.getCurrentItem());
                }
                
                if (shareText.length() == 0) {
                    shareText = 
                        getString(R.string.listening_to, 
                                  AppNameResolver.getAppName(this, appNameResId));
                }
                
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            
            default:
                handled = false;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
            if (!handled) {
                return false;
            }
        }
        return true;
    }

    /**
     * Play always hands this playlist to the service; prev and next drive the service only while
     * it plays this playlist, otherwise they just move the local current index.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play replaces the service's playlist with this one even if it held another,
                    // then asks it to play our current index.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(),
                                        null, 
                                        this,
                                        audioService.getClass());
                    // getCurrentIndex can be -1 when nothing is selected; it is sent to the
                    // service unchanged, and 0 is used only without a playlist.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.TRACK_INDEX", index);
                    intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                                        null, 
                                        this,
                                        audioService.getClass()); 
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), 
                                        null, 
                                        this, 
                                        audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), 
                                        null, 
                                        this, 
                                        audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter(); 
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), 
                                        null, 
                                        this, 
                                        audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter(); 
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the stored preference, not the playlist's field, and toasts the new
                // state.
                boolean isSequential = 
                    getShuffleModePref() == ShuffleMode.SEQUENTIAL;
                if (isSequential) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
                // step.
                RepeatMode repeatMode = getRepeatModePref();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Cached view lookups; seekBar and titleView are cleared in onStop, titleView also in
     * playTrackAt, so the setters below find them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    
    /**
     * -1 means no pending track; set from the launch intent and consumed once playback starts or
     * is declined.
     */
    private int autoPlayIndex = -1;
    private boolean blinkVisible = false;
    
    private void setCurrentTimeText(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }
    
    private void setTotalTimeText(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }
    
    /**
     * Records the text in statusText even when no title view exists, so it can be saved and
     * compared later.
     */
    private void setTrackTitle(String titleStr) {
        statusText = titleStr;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleStr);
        }
    }
    
    private Runnable progressUpdater = new Runnable() {
        // Polls the service position once a second; it stops reposting when the service is not
        // playing, and does nothing without a service or seek bar.
        public void run() {
            if (audioService == null) {
                return;
            }
            
            if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                String timeStr;
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    timeStr = TimeFormatter.format(seekPosition);
                } else {
                    // -1 is passed to setProgress here, which ProgressBar clamps into its range,
                    // so the bar shows 0.
                    seekBar.setProgress(seekPosition);
                    timeStr = "0:00";
                }
                setCurrentTimeText(timeStr);
                
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }   
    };
    
    /**
     * Negative positions are ignored; any other row starts playing at once.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        
        playTrackAt(position);
        
        getEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Each entry uses a MENU_ID_* group and the playlist position as its item id, which
     * onContextItemSelected reads back. Nothing is added for an invalid position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_ID_TRACK_INFO, 
                         position, 
                         0, 
                         R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only where hasPhoneService allows it.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(MENU_ID_RINGTONE, 
                         position, 
                         0, 
                         R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_ID_NOTIFICATION_SOUND, 
                         position, 
                         0, 
                         R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ID_ALARM_SOUND, 
                         position, 
                         0, 
                         R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_ID_SHARE, 
                         position, 
                         0, 
                         R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio480337_activity_title);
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
        // Asks the shared checker whether the "material" parent can be reached from here.
        return activityChecker.isReachable(this, "material");
    }
    
    /**
     * Builds the two managed dialogs: the info dialog around a freshly inflated trackInfoView, and
     * an indeterminate progress dialog whose cancel aborts the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                // Inflated with no parent because the dialog owns it; kept in a field for later
                // lookups.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Both ways of closing clear showingTrackInfo, so the dialog is no longer
                    // saved as showing.
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_ID_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancel cleans up only when a fetch is running; removeDialog makes the
                        // next request build a new progress dialog.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }
    
    /**
     * For the info dialog, copies the saved fields into the view and hides each section whose
     * value is empty. For the progress dialog, starts the fetch that matches pendingTrack: stream
     * status, asset file or HTTP.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView infoTitleText = 
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (infoTitleText != null) {
                        // A null or empty title shows the track_has_no_title string instead.
                        infoTitleText.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
                                trackInfoTitle : 
                                getString(R.string.track_has_no_title));
                    }

                    // Artist, album, year, stream status and description follow one rule: heading,
                    // divider line and text are all visible with a non-empty value, all gone
                    // otherwise.
                    View artistHeading = 
                        trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = 
                        trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = 
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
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
                    
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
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
                    
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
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
                    
                    View shoutcastHeading = 
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = 
                        trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = 
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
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
                    
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = 
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = 
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so it runs after layout has measured the new text;
                                // trackInfoScrollY restores the offset saved before recreation, or
                                // 0 for fresh info.
                                scrollView.post(new Runnable() {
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_ID_GETTING_TRACK_INFO:
                // Read from the field so a track restored from the bundle is fetched too; with
                // none, an error runnable runs instead.
                final AudioItem track = pendingTrack;
                if (track != null) {
                    // For streams, a URL equal to lastBadHtml skips the fetch and shows info with
                    // the empty status; any other URL gets a StreamMetadataTask.
                    if (track.type.isLiveStream()) {
                        if (isNewHtml(track.uri)) {
                            pendingTrack = track;
                            TrackMetadataCallback callback = 
                                new TrackMetadataCallback(this, track);
                            StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{track.uri});
                        } else {
                            showTrackInfo(track, StreamStatus.empty());
                        }
                    } else {
                        pendingTrack = track;
                        TrackInfoDialogCallback callback = 
                            new TrackInfoDialogCallback(this, 
                                                 track);
                        // Asset paths are relative to the playlist's folder when it has one: uri
                        // "a.mp3" with folder "f" opens "f/a.mp3".
                        if (track.isAsset()) {
                            // A dialog restored before the playlist is in waits: the playlist receiver
                            // shows it again.
                            if (playlist == null) {
                                return;
                            }
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            metadataTask = assetTask;
                            try {
                                String filename = track.uri;
                                String folderName = playlist.folder;
                                if (folderName != null && !"".equals(folderName)) {
                                    filename = folderName + "/" + filename;
                                }
                                // openFd fails with an IOException subclass for a missing or
                                // compressed asset; that failure takes the catch path below.
                                AssetFileDescriptor fd = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // The fetch state is cleared before the runnable is posted, so no
                                // dead task is left recorded for this track.
                                metadataTask = null;
                                pendingTrack = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new ShowTrackInfoRunnable(this, track));
                                }
                            }
                        } else {
                            // All remaining tracks are fetched over HTTP by their uri.
                            HttpMetadataTask httpTask = new HttpMetadataTask(callback);
                            metadataTask = httpTask;
                            httpTask.execute(new String[]{track.uri});
                        }
                    }
                } else {
                    // With no pending track, the progress dialog is removed, with a toast, once
                    // onPrepareDialog has returned.
                    if (uiHandler != null) {
                        uiHandler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }
    
    /**
     * Stream URL whose status fetch is skipped, saved and restored with the instance state;
     * volatile makes a write from another thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    private final static String Last_Bad_7_Html_Key = "LastBad7Html";
    private final static String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private final static String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    
    /**
     * False for null and for the remembered URL; every other URL counts as new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }
    
    /**
     * Clears the fetch state at once, then on the UI thread removes the progress dialog, fills the
     * info fields and opens the info dialog. A real stream status adds the now-playing line to the
     * title and a five-line status block.
     */
    void showTrackInfo(final AudioItem trackInfoItem, 
                               final StreamStatus status) 
    {
        metadataTask = null;
        pendingTrack = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    String shoutcastInfoStr = "";
                    
                    String lineSeparator;
                    // StreamStatus.empty() is compared by reference, so only that exact instance
                    // counts as no status.
                    if (status != null && status != StreamStatus.empty()) {
                        lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = trackInfoItem.title;
                        // Example: title "T" with now-playing "N" becomes "T", a blank line, then
                        // "N".
                        if (status.getNowPlaying().length() > 0) {
                            trackInfoTitle += lineSeparator + 
                                              lineSeparator + 
                                              status.getNowPlaying();
                        }
                        
                        // online works as a flag: any nonzero value shows the online string.
                        String statusStr = getString(status.online != 0 ? 
                                                     R.string.metadata_status_online :
                                                     R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners, 
                                                     status.currentListeners,
                                                     status.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, 
                                                         status.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, 
                                                        status.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, 
                                                   status.bitrate);
                        shoutcastInfoStr = statusStr + lineSeparator + 
                                           listeners + lineSeparator + 
                                           peakListeners + lineSeparator + 
                                           maxListeners + lineSeparator + 
                                           bitrate;
                    } else {
                        trackInfoTitle = trackInfoItem.title;
                    }
                    trackInfoShoutcast = shoutcastInfoStr;
                    // Artist, album and year are blanked, so those sections are hidden; only
                    // title, stream status and description show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackInfoItem.description;
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewHtml(trackInfoItem.uri);
                }
            });
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onCreateItemContextMenu.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // Dispatches on the group. Most branches return true directly; only the cache-and-play and
        // play branches break out to the trailing analytics calls.
        switch (item.getGroupId()) {
            case MENU_ID_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        selected.type.isLiveStream();
                        // Setting pendingTrack before showDialog is what lets onPrepareDialog
                        // start the fetch for this row.
                        pendingTrack = selected;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                return true;
                
            case MENU_ID_RINGTONE:
                // Without write-settings access the user is first sent to the settings screen;
                // onActivityResult then continues with the storage-permission step for the parked
                // request.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundWithPermission(PERMISSION_KEY_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsThenSound(PERMISSION_KEY_SET_RINGTONE, index);
                    }
                }
                return true;
                
            case MENU_ID_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundWithPermission(PERMISSION_KEY_SET_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsThenSound(PERMISSION_KEY_SET_NOTIFICATION_SOUND, index);
                    }
                }
                return true;
                
            case MENU_ID_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundWithPermission(PERMISSION_KEY_SET_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsThenSound(PERMISSION_KEY_SET_ALARM_SOUND, index);
                    }
                }
                return true;
                
            // Shares the selected row's describeItem text, with toasts when the playlist or the
            // row is missing.
            case MENU_ID_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    String shareText = "";
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            shareText = describeItem(selected);
                            if (shareText.length() == 0) {
                                shareText = 
                                    getString(R.string.listening_to, 
                                              AppNameResolver.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
                
            case MENU_CACHE_ITEM:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        // Builds a PendingIntent that plays this row once the download finishes;
                        // it carries the playlist id, the manager's action prefix, the title when
                        // present and a second PendingIntent for loading the saved playlist. Fresh
                        // request codes keep repeated requests from reusing an older PendingIntent
                        // with stale extras.
                        int requestCode = PendingIntentIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.zalretec.ringtonemobilelegendshd.audio.action.PLAY", 
                                                       null, 
                                                       this, 
                                                       AudioService.class);
                        playIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYLIST_MANAGER_PREFIX", 
                                            Audio480337_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio480337_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent loadPendingIntent = 
                            PendingIntent.getService(this, 
                                                     PendingIntentIds.next(), 
                                                     loadIntent, 
                                                     0); 
                        playIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent autoplayIntent = 
                            PendingIntent.getService(this, 
                                                     requestCode, 
                                                     playIntent, 
                                                     0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With a bound cache service the download is requested directly; otherwise
                        // the same request goes as a DOWNLOAD intent with auto-play on.
                        if (cacheService != null) {
                            cacheService.download(selected.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = 
                                new Intent("com.zalretec.ringtonemobilelegendshd.AudioCache.action.DOWNLOAD", 
                                           null, 
                                           getApplicationContext(), 
                                           AudioCacheService.class);
                            downloadIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        break;
                    }
                }
                return true;
                
            // Queues a download for cacheable non-stream rows, directly or through a DOWNLOAD
            // intent with auto-play off.
            case MENU_QUEUE_ITEM:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(selected.uri);
                            return true;
                        }
                        Intent downloadIntent = 
                            new Intent("com.zalretec.ringtonemobilelegendshd.AudioCache.action.DOWNLOAD", 
                                       null, 
                                       getApplicationContext(), 
                                       AudioCacheService.class);
                        downloadIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
                
            // Does nothing without a bound cache service.
            case MENU_REMOVE_FROM_CACHE_ITEM:
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                        return true;
                    }
                }
                return true;
                
            // Both play entries start the row and then fall through to the analytics calls below.
            case MENU_PLAY_ITEM:
            case MENU_PLAY_NOTIFICATION:
                playTrackAt(index);
                break;
                
            // Acts only when the service plays this playlist and this row is its current track.
            case MENU_PAUSE_ITEM:
                if (audioService != null && 
                    playlist != null && 
                    playlist.isSamePlaylist(audioService.getPlaylist()) && 
                    playlist.isCurrentIndex(index)) 
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    
                    Intent pauseIntent = 
                        new Intent(audioService.getPauseAction(), 
                                   null, 
                                   this, 
                                   audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
                
            case MENU_STOP_ITEM:
                if (audioService != null && 
                    playlist != null && 
                    playlist.isSamePlaylist(audioService.getPlaylist()) && 
                    playlist.isCurrentIndex(index)) 
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    
                    Intent stopIntent = new Intent(audioService.getStopAction(), 
                                                   null, 
                                                   this, 
                                                   audioService.getClass());
                    startService(stopIntent);
                }
                return true;
                
            // If the row is the playing track, the service seeks to 0 and its cached progress
            // resets; otherwise only the stored progress resets, which needs the cache service.
            // The list repaints when either happened.
            case MENU_REPLAY_ITEM:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) 
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter(); 
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
                
            // Deletes the row's download, directly or through a DELETE intent when the cache
            // service is not bound.
            case MENU_DELETE_ITEM:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(selected.uri);
                            return true;
                        }
                        Intent deleteIntent = 
                            new Intent("com.zalretec.ringtonemobilelegendshd.AudioCache.action.DELETE", 
                                       null, 
                                       getApplicationContext(), 
                                       AudioCacheService.class);
                        deleteIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FROM_URI", selected.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
                
            default:
                return super.onContextItemSelected(item);
                
        }
        getEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Groups added by onCreateItemContextMenu; the item id of each entry carries the playlist
     * position.
     */
    private final static int MENU_ID_RINGTONE = 1;
    private final static int MENU_ID_NOTIFICATION_SOUND = 2;
    private final static int MENU_ID_ALARM_SOUND = 3;
    private final static int MENU_ID_SHARE = 4;
    private final static int MENU_ID_TRACK_INFO = 6;
    
    /**
     * Applies the mode to the service and the local playlist, updates the icon and stores it as
     * REPEAT_MODE so getRepeatModePref returns it; a null or empty toast text shows nothing.
     */
    private void setRepeatMode(RepeatMode repeatMode, 
                               String toastStr) 
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);        
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastStr != null && toastStr.length() > 0) {
            showToast(toastStr);
        }
    }
    
    /**
     * Sets the mode on both playlists and stores it as PLAYLIST_MODE. Switching to SHUFFLE
     * reshuffles the local list, and the service's list only when it is a different playlist or
     * there is no local one.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, 
                                String toastStr) 
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // When both are the same playlist only the local shuffle runs, so a shared playlist is
            // shuffled once.
            if (shuffleMode == ShuffleMode.SHUFFLE &&  (playlist != null ? !servicePlaylist.isSamePlaylist(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastStr != null && toastStr.length() > 0) {
            showToast(toastStr);
        }
    }
    
    /**
     * Reuses one Toast and ignores null or empty messages.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /**
     * Sets the current index, takes that row's item from the adapter and, only if it exists and
     * the service is known, hands over the playlist and asks the service to play the index. Then
     * it binds again if the connection is down, or refreshes the controls at once.
     */
    private void playTrackAt(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so an index outside its rows plays nothing although the
        // playlist index was already set.
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter(); 

        AudioItem item = 
            adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = 
                new Intent(audioService.getPlayAction(), 
                           null, 
                           this, 
                           audioService.getClass());
            intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next refreshPlayerUi rewrites the title for the new track.
            titleView = null;
            // Binding with the play intent reconnects; onServiceConnected then refreshes the
            // controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
    
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zalretec.ringtonemobilelegendshd.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zalretec.ringtonemobilelegendshd.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * A loaded or expanded playlist replaces the local one and is synced to the service; a failed
     * load starts an expand; an expand error ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean setServicePlaylist = true;
            if ("com.zalretec.ringtonemobilelegendshd.Audio480337.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old list, before playlist is replaced: the service gets the
                // new list below only if it exists and holds no playlist or this same one.
                if (audioService == null || 
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) 
                {
                    setServicePlaylist = false;
                }
                // The stored modes override whatever the loaded file carried.
                RepeatMode repeatMode = getRepeatModePref();
                ShuffleMode shuffleMode = getShuffleModePref();
                Playlist loadedPlaylist = Audio480337_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A track-info request that waited for the playlist is resumed now.
                    if (pendingTrack != null && metadataTask == null) {
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                    updateShuffleIcon(getShuffleModePref());
                    updateRepeatIcon(getRepeatModePref());
                    // The loaded list is saved back with the current modes applied.
                    savePlaylist();
                    if (setServicePlaylist) {
                        // audioService is non-null here, because setServicePlaylist is false
                        // whenever it is null.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    // Blinking restarts if the service is paused on this list, as the connection
                    // callback does.
                    if (audioService != null && isPlayingCurrentPlaylist() && 
                        audioService.getPlaybackState() == PlaybackState.Paused) 
                    {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.zalretec.ringtonemobilelegendshd.Audio480337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved playlist falls back to expanding from the resource
                // arrays.
                startPlaylistExpand();
                return;
            }
            if ("com.zalretec.ringtonemobilelegendshd.Audio480337.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || 
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) 
                {
                    setServicePlaylist = false;
                }
                RepeatMode repeatMode = getRepeatModePref();
                ShuffleMode shuffleMode = getShuffleModePref();
                Playlist expandedPlaylist = Audio480337_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (pendingTrack != null && metadataTask == null) {
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                    updateShuffleIcon(getShuffleModePref());
                    updateRepeatIcon(getRepeatModePref());
                    if (setServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation ends on PLAYLIST_EXPANDED even when no playlist was available.
                stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts reach the status switch: ERROR_EXPANDING ends the refresh
            // animation, and the other statuses change nothing.
            if (!"com.zalretec.ringtonemobilelegendshd.Audio480337.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                "com.zalretec.ringtonemobilelegendshd.Audio480337.PlaylistManager.broadcast.ERROR".equals(action)) 
            {
                String status = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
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
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Applies audio service broadcasts to the controls while the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // All broadcasts are ignored while the service plays a different playlist or is
            // unknown.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.zalretec.ringtonemobilelegendshd.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.STATE");
                intent.getIntExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title with pause visible and zero time; Stopped resets
                // the bar and blanks a real title; Playing does a full refresh; Paused shows play
                // and blinks the time. The list repaints after every state.
                switch (PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player clears a real title to empty but leaves the no_track
                        // placeholder as it is.
                        if (statusText != null && 
                            !statusText.equals(getString(R.string.no_track))) 
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.zalretec.ringtonemobilelegendshd.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = 
                        intent.getIntExtra("com.zalretec.ringtonemobilelegendshd.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.zalretec.ringtonemobilelegendshd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = 
                    intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.NOW_PLAYING_TEXT");
                // A non-empty text arriving while stopped blanks a real title instead of showing
                // it; a missing or empty text shows the no_track placeholder.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && 
                        audioService.getPlaybackState() == PlaybackState.Stopped && 
                        statusText != null && 
                        !statusText.equals(getString(R.string.no_track))) 
                    {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // Among the remaining actions only ERROR is handled here: its message, when present,
            // replaces the title.
            if (!"com.zalretec.ringtonemobilelegendshd.broadcast.TRACK_CHANGED".equals(action) &&
                "com.zalretec.ringtonemobilelegendshd.broadcast.ERROR".equals(action)) 
            {
                String errorMessage = 
                    intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundTypeFlag) {
        int sound_type_id;
        switch (soundTypeFlag) {
            case RingtoneManager.TYPE_ALARM:
                sound_type_id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                sound_type_id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
               sound_type_id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundTypeFlag);
        }
        
        return getString(sound_type_id);
    }
    
    /**
     * OK and Cancel share one click listener that switches on the button; dismissing by back goes
     * to the cancel listener.
     */
    private void showPermissionDialog(String message, 
                                      DialogInterface.OnClickListener clickListener, 
                                      DialogInterface.OnCancelListener cancelListener) 
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    
    /**
     * Marks no permission request as pending.
     */
    private void clearPendingPermission() {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Sets a sound once storage permission is held. The permission type doubles as the request
     * code, so the codes are 1, 2 or 3. The track index is parked in
     * pendingTrackIndex because the permission result carries only the code.
     */
    private void requestSoundWithPermission(int permissionType, int index) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = index;
        // Three outcomes: with the permission held the service starts now; if a rationale is due a
        // dialog comes first; otherwise the system prompt runs and onRequestPermissionsResult
        // finishes with the parked index.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
                PackageManager.PERMISSION_GRANTED) 
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                clearPendingPermission();
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio480337.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                                        pendingPermissionType);
                                return;
                            default:
                                clearPendingPermission();
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        clearPendingPermission();
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, 
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            return;
        }
        // Example: type 2 with index 4 starts the service for row 4 as TYPE_NOTIFICATION.
        switch (permissionType) {
            case PERMISSION_KEY_SET_RINGTONE:
                startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_KEY_SET_NOTIFICATION_SOUND:
                startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_KEY_SET_ALARM_SOUND:
                startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Parks the request, explains it, and on OK opens the system write-settings page for this
     * package; onActivityResult resumes with the parked values.
     */
    private void requestWriteSettingsThenSound(int permissionType, int index) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        clearPendingPermission();
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the page for this app directly.
                        intent.setData(Uri.parse("package:com.zalretec.ringtonemobilelegendshd"));
                        startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
                        return;
                    default:
                        clearPendingPermission();
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                clearPendingPermission();
            }
        });
    }
    
    /**
     * Access is re-checked with canWriteSettings rather than trusting resultCode; without access
     * the parked request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Starts the service only on a granted first result; an empty result array leaves it unset.
     * The parked request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_KEY_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_KEY_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_KEY_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Before API 23 there is no runtime check for writing settings, so it reports true.
     */
    private boolean canWriteSettings() {
        boolean permissionGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionGranted = Settings.System.canWrite(this);
        }
        return permissionGranted;
    }
    
    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and for ringtones phone service; each failure shows a toast and stops. The service receives
     * the item, the playlist folder and the sound type.
     */
    private void startSetRingtoneService(int index, int soundType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, 
                           getString(R.string.unable_to_set_no_external_storage,
                           getSoundTypeName(soundType)),
                           Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        
        AudioItem selected = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (selected == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (selected.type.isLiveStream()) {
            Toast.makeText(this, 
                           getString(R.string.unable_to_set_live_stream,
                           getSoundTypeName(soundType)),
                           Toast.LENGTH_LONG).show();
            return;
        }
        // Notification and alarm sounds pass even without phone service.
        if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.zalretec.ringtonemobilelegendshd.SetRingtoneService.AUDIO_ITEM", selected);
        setRingtoneIntent.putExtra("com.zalretec.ringtonemobilelegendshd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.zalretec.ringtonemobilelegendshd.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(setRingtoneIntent);
    }
    
    /**
     * A missing TelephonyManager counts as having phone service, so only PHONE_TYPE_NONE rules out
     * ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = 
            (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || 
               telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * A background of -1 means no swatch color and leaves the controls background alone. A white
     * foreground is -1, which applyToolbarTheme treats as taking the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }
    
    /**
     * The layout must contain the music_controls stub and the recycler that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
