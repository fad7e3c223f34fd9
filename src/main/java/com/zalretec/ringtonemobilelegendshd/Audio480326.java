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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The click listener serves the control strip buttons; the two adapter interfaces deliver row taps
 * (onItemClick) and row context menus (onCreateItemContextMenu), both keyed by the row's position
 * in the playlist.
 */
public class Audio480326 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Used as the expander path both when onCreate builds the list from resources and when
     * expandPlaylist asks the manager to expand it, so both routes produce a playlist under the
     * same key.
     */
    private static final String PLAYLIST_CACHE_KEY = "Audio480326/playlist_911088_417767_480326";

    /**
     * These three codes do double duty: they are stored in permissionRequest, passed to
     * requestPermissions as the request code, and switched on in setSoundWithPermission and
     * onRequestPermissionsResult to pick the RingtoneManager type.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it, and it is
     * kept apart from the 1 to 3 range used for runtime permission requests.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the legacy managed dialogs handled by onCreateDialog and onPrepareDialog;
     * DIALOG_GETTING_TRACK_INFO is removed with removeDialog once the fetch ends so the next
     * request builds a fresh progress dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids: onContextItemSelected dispatches on the group, while every entry's
     * item id carries the playlist row index it was built for.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD = 11;
    private static final int MENU_GROUP_QUEUE_DOWNLOAD = 12;
    private static final int MENU_GROUP_STOP_CACHING = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_URI = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE_CACHED = 19;

    /**
     * -1 means not resolved yet; onCreate looks it up once through AppNameResolver and the share
     * paths use it as the fallback text.
     */
    int appNameRes = -1;

    private static boolean firstRun = true;

    /**
     * Static, so one checker instance serves every instance of this activity; isParentReachable
     * asks it about the "material" parent.
     */
    private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();

    private int toolbarColor;
    /**
     * Pending sound request (one of the REQUEST_PERMISSION_* codes) and the row it was made for;
     * -1 in both means nothing is pending. They survive the trip through the write-settings screen
     * or the permission dialog and are reset once that trip ends.
     */
    private int permissionRequest = -1;
    private int permissionItem = -1;
    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Created once by showToast and then reused, so quick successive messages replace one another
     * instead of queuing up.
     */
    private Toast toast = null;
    /**
     * Starting tints for the control strip; applyThemeColors replaces both once the theme or
     * toolbar swatch is known, and the shuffle and repeat icon updaters read them.
     */
    private int controlColor = -536870913;
    private int indicatorColor = -536870913;

    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing; several checks
     * compare it against the no_track string to decide whether the title may be replaced or
     * cleared.
     */
    private String statusText;
    /**
     * View lookups cached lazily; titleText and seekBar are nulled in playTrack and onStop so the
     * next update looks them up again, and a null titleText also lets updatePlayback rewrite the
     * title.
     */
    private TextView titleText;
    private TextView currentTimeText;
    private TextView totalTimeText;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * serviceBindRequested turns true as soon as bindService is called and keeps onStart from
     * binding twice; serviceBound only turns true when the connection callback arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * The list this screen shows and hands to the service; it is swapped out whole when the
     * playlist manager reports a load or expansion, or adopted from the service when the service
     * already holds the same list.
     */
    private Playlist playlist;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Feature switches for the row context menu; each is checked both when the menu is built and
     * again when its entry is handled.
     */
    private boolean ringtoneMenu = true;
    private boolean notificationMenu = true;
    private boolean alarmMenu = true;
    private boolean shareMenu = true;
    private boolean showShare = true;

    /**
     * Next visibility the blink runnable applies; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the UI
     * thread, which lets track info callbacks touch dialogs.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position, both only while it is non-null.
     */
    private View infoView;

    /**
     * Display rotation captured once in onCreate.
     */
    private int rotation = -1;

    /**
     * Non-null while a metadata fetch is in flight; the progress dialog's cancel and onDestroy
     * cancel it, and the playlist receivers re-show the progress dialog only when it is null.
     */
    private MetadataTask metadataTask;

    // For keeping track of where we are in the load/expand process:
    private boolean needRefresh;
    private boolean playlistExpandable;
    /**
     * Row to start playing once the service connects or the list loads; -1 means none, and it is
     * reset to -1 after one use so a recreated screen doesn't play again.
     */
    private int autoPlayTrack = -1;
    private boolean playFirstOnLoad;

    // For keeping track of the refresh action item:
    private MenuItem refreshItem;
    /**
     * Set when a refresh starts before the options menu exists; onCreateOptionsMenu then starts
     * the spinner once refreshItem is available. It is also saved across recreation.
     */
    private boolean startProgressOnReady;

    // For keeping track of the track info we're showing:
    boolean showingTrackInfo;
    /**
     * Text shown by the track info dialog; setTrackInfo fills it, onPrepareDialog shows each
     * non-empty part, and all of it is saved in and restored from the instance state bundle.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String shoutcastInfo;
    String infoDescription;
    int infoScrollY;

    /**
     * Item whose info is being fetched or about to be. It is saved in the bundle, so after
     * recreation onCreate asks for a fresh playlist and the playlist receivers re-show the
     * progress dialog, which restarts the fetch.
     */
    AudioItem pendingItem;

    /**
     * Used by the track info callbacks: forgets the finished fetch and its item.
     */
    static void resetTrackInfo(Audio480326 activity) {
        // Clearing metadataTask lets the playlist receivers call showDialog again if a new
        // pendingItem is set later.
        activity.metadataTask = null;
        activity.pendingItem = null;
    }

    /**
     * Used by the track info callbacks once the fields are filled: the dialog opens at its top.
     */
    static void resetTrackInfoScroll(Audio480326 activity) {
        // Zero makes onPrepareDialog's posted scrollTo land at the top of the description.
        activity.infoScrollY = 0;
    }

    /**
     * Used by the track info callbacks before the info dialog opens: the progress dialog is gone.
     */
    static void prepareTrackInfoDialog(Audio480326 activity) {
        // The progress dialog is destroyed rather than dismissed, so the next track info request
        // goes through onCreateDialog again.
        activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
    }

    // For making sure we don't ask for track info over and over again for
    // a stream that gave us no usable metadata:
    volatile String lastBadHtml;

    /**
     * Cancelled and dropped in onStop.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Each receiver field is non-null exactly while it is registered with broadcastManager:
     * onStart creates and registers it, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private boolean cacheBound;
    private CacheBinding cacheBinding;
    /**
     * Turned on in onRetainCustomNonConfigurationInstance and off again in onPause.
     */
    private boolean configChanging;

    /**
     * Binding to AudioService: on connect it syncs the UI and playlists with the service and
     * performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder whose serviceReference yields the service; later steps
            // check audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Syncing the seek bar, title and buttons first means the strip reflects the service
            // even when nothing below applies.
            updatePlayback();

            // A service that is already paused on our list blinks the time right away, as the
            // PAUSED broadcast would do.
            if (audioService != null && isPlaylistActive() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist is treated the same as none: ours is handed over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service's playlist is the same as ours, so use the already-loaded one
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance keeps its current index and player
                        // state, and the adapter gets the same object so rows and playback agree
                        // on positions.
                        playlist = servicePlaylist;
                        // The same reset playTrack performs each time it gives the service a
                        // playlist.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Tell the RecyclerView, too, so we get safe access to the playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The service has no playlist yet, so send off ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // autoPlayTrack wins over playFirstOnLoad; both are consumed here so a later
                // refreshList doesn't start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1; // Make sure we don't auto-play again on orientation changes.
                    playFirstOnLoad = false; // Since we're auto-playing we don't need to play the first one on load too.
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }

            // The stored modes are shown, not the service's, since getShuffleMode and
            // getRepeatMode read preferences first.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still points at the old instance until
            // onDestroy, so null checks alone don't prove the service is connected.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // On connect the cache service loads the shared cache file if it hasn't yet, then
            // switches to this screen's own file name; the two calls run in this order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.loadIfNeeded("audio_cache.dat");
            audioCacheService.changeFile("Audio480326_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheBinding is dropped with the connection.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for its position and reschedules itself one second later only while the
     * service is playing, so the loop ends on its own at pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; ProgressBar clamps an out-of-range
                    // progress to its minimum, and the time text is forced to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio480326_activity_title);
    }

    /**
     * Analytics helper used to build the event name for this activity.
     */
    private static String getEventName() {
        // "Audio" lowercased gives "audio", so the result is always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The layout holds the music_controls ViewStub and the recycler that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the "material" parent screen can be reached from here.
        return activityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * -1 for rgb means no swatch, so the controls keep their background; titleTextColor goes to
     * applyThemeColors, which treats -1 as "resolve from the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    /**
     * Get an instance of the {@link SharedPreferences} we use for persistence.
     *
     * @return A {@link SharedPreferences} instance, or null if there was an error.
     */
    private SharedPreferences getSettings() {
        // Shuffle and repeat modes are stored in this named file under PLAYLIST_MODE and
        // REPEAT_MODE, apart from getPreferences, which holds the list position and player state.
        return getSharedPreferences("com.zalretec.ringtonemobilelegendshd.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gets the current shuffle mode from persistent storage.
     *
     * @return The current shuffle mode, or {@link Playlist.ShuffleMode#SEQUENTIAL} if nothing was stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Reads the stored name and maps it with valueOf, which throws IllegalArgumentException
        // for a name that is not a ShuffleMode constant. With nothing stored the default name
        // gives SEQUENTIAL; the playlist and service fallbacks apply only when there is no
        // settings object.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSettings();
        if (settings != null) {
            String modeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) return playlist.shuffleMode;
            if (audioService != null) return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Get the current repeat mode from persistent storage.
     *
     * @return The current repeat mode, or {@link Playlist.RepeatMode#OFF} if nothing was stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Same lookup as getShuffleMode for REPEAT_MODE: an empty store yields OFF, an unknown
        // stored name makes valueOf throw, and the playlist and service are only asked when there
        // is no settings object.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSettings();
        if (settings != null) {
            String modeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (repeatMode == null) {
            if (playlist != null) return playlist.repeatMode;
            if (audioService != null) return audioService.getRepeatMode();
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Save the list position, playback state and current track
     * so we can properly restore them when we restart.
     */
    private void savePosition() {
        // Keep track of where we are in our list. This isn't quite
        // the same as getting the selection position with the list,
        // because we may have scrolled to the end such that our last
        // item is at the top of the screen.
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row fits fully on
            // screen, for example with an empty list or a row taller than the view, and 0 is
            // stored then. refreshList scrolls back to this index.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state is saved by enum name and the current track by playlist
                        // index, only when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    // For tracking whether the audio service is playing our playlist
    private boolean isPlaylistActive() {
        // True only when the service holds a playlist that isSamePlaylist counts as ours; seeking,
        // play/pause display, prev/next routing and every AudioServiceReceiver update are gated on
        // it.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Check if we can write the system settings, so we can set the ringtone, etc.
     *
     * @return True we can do what we need, and false otherwise.
     */
    private boolean canWriteSettings() {
        // Before Android 6.0 WRITE_SETTINGS is granted at install time, so only newer systems need
        // the runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Helper to save the playlist via the intent service.
     */
    private void savePlaylist() {
        // The playlist itself travels through the static setCurrentPlaylist, not the intent, so it
        // has to be set before startService; the intent carries only the action and file name.
        Intent intent = new Intent("com.zalretec.ringtonemobilelegendshd.Audio480326.PlaylistManager.action.SAVE", null, this, Audio480326_PlaylistManager.class);
        intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME", "Audio480326_playlist.json");
        Audio480326_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Helper to return whether we have cellular telephony. We don't allow setting the ringtone on WiFi-only devices. */
    private boolean hasCellular() {
        // A missing TelephonyManager counts as cellular; only a device reporting PHONE_TYPE_NONE
        // is treated as having no phone radio.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /** Helper to start blinking the current time. */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /** Helper to stop blinking the current time and leave it visible. */
    private void stopBlink() {
        // Blinking can end with the time hidden, so stopping also forces it visible.
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /** Helper to refresh the shuffle and repeat indicators from the stored modes. */
    private void updateModeIcons() {
        // Both icons follow the stored modes, which setShuffleMode and setRepeatMode keep in step
        // with the playlists.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /** Whether the cached file at the given path exists on disk. */
    private boolean isCachedFilePresent(String filePath) {
        // Called from PlaylistCacheTask on its background thread; false for a null or empty path
        // or an unbound cache service, otherwise it checks that the path mapped by getCachePath
        // exists on disk.
        return audioCacheService != null && filePath != null && filePath.length() > 0 && new File(audioCacheService.getCachePath(filePath)).exists();
    }

    /**
     * The view is looked up again whenever the cached field is null, and the call is a no-op if
     * the layout lacks it.
     */
    private void setCurrentTime(final String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTime(final String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type, such as
     * TYPE_ALL, throws IllegalArgumentException. applySound, its caller, only receives the three
     * handled types.
     */
    private String getSoundTypeName(final int soundType) {
        int typeNameRes;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                typeNameRes = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeNameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameRes = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(typeNameRes);
    }

    /**
     * statusText is recorded before the view lookup, so checks against it still see the requested
     * text if the view is missing.
     */
    private void setTrackTitle(final String text) {
        statusText = text;

        if (titleText == null) {
            titleText = (TextView)findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    /**
     * Helper to ask the user for the WRITE_SETTINGS permission.
     *
     * @param soundType The permission request code for the type of sound.
     * @param menuItemId The menu item the user selected.
     */
    private void requestWriteSettings(final int soundType, final int menuItemId) {
        // The request is stored before the dialog appears because the answer arrives later: OK
        // opens the system write-settings screen for this package with REQUEST_WRITE_SETTINGS and
        // onActivityResult resumes from the stored values, while Cancel or back clears them.
        permissionRequest = soundType;
        permissionItem = menuItemId;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zalretec.ringtonemobilelegendshd"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequest = -1;
                        permissionItem = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                permissionRequest = -1;
                permissionItem = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Helper to check whether we can save the ringtone file, etc.
     *
     * @param soundType The permission request code for the type of sound to set.
     * @param menuItemId The menu item the user selected.
     */
    private void setSoundWithPermission(final int soundType, final int menuItemId) {
        // Storage permission check with three outcomes: explain first when the system asks for a
        // rationale, request directly otherwise (the sound type doubles as the request code so
        // onRequestPermissionsResult knows what to apply), or apply right away when already
        // granted.
        permissionRequest = soundType;
        permissionItem = menuItemId;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field still holds the soundType stored above unless another
                                // request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio480326.this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequest = -1;
                                permissionItem = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        permissionRequest = -1;
                        permissionItem = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, soundType);
            }
            // The answer comes later through onRequestPermissionsResult, so the pending values
            // must stay set here.
            return;
        }

        // We already have permission, so map the request code to the RingtoneManager type.
        switch (soundType) {
            case REQUEST_PERMISSION_RINGTONE: applySound(menuItemId, RingtoneManager.TYPE_RINGTONE); break;
            case REQUEST_PERMISSION_NOTIFICATION: applySound(menuItemId, RingtoneManager.TYPE_NOTIFICATION); break;
            case REQUEST_PERMISSION_ALARM: applySound(menuItemId, RingtoneManager.TYPE_ALARM); break;
            default:
        }
        permissionRequest = -1;
        permissionItem = -1;
    }

    /**
     * Helper to actually set the sound to a file.
     *
     * @param menuItemId The ID of the menu item we were called with (the RecyclerView position).
     * @param soundType The {@link RingtoneManager} type.
     */
    private void applySound(final int menuItemId, final int soundType) {
        // Order of checks: external storage must be mounted, a playlist must exist, the index must
        // be valid, the item must not be a live stream, and a ringtone needs a phone radio.
        // Example: a notification sound on a Wi-Fi-only tablet still goes ahead, since only
        // TYPE_RINGTONE requires cellular.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(menuItemId)) item = playlist.getItem(menuItemId);

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        // The ringtone can only be set on devices with telephony.
                        if (hasCellular() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            // The item, the playlist folder and the RingtoneManager type travel as
                            // extras to SetRingtoneService; its result comes back as RINGTONE_SET
                            // or ERROR broadcasts to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.zalretec.ringtonemobilelegendshd.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.zalretec.ringtonemobilelegendshd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zalretec.ringtonemobilelegendshd.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    // Helper to show a confirmation dialog with OK and Cancel buttons
    private void showConfirmDialog(final String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by `which`; back or a touch
        // outside goes to cancelListener instead.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    // Helper to show a short message, reusing the same toast
    private void showToast(String message) {
        // Null or empty messages are ignored; otherwise the single toast's text is swapped and
        // shown again.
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

    // Helper to start a refresh cycle
    private void startRefreshing() {
        // With the menu already built the refresh item's action view is expanded now; otherwise
        // the start is deferred through startProgressOnReady until onCreateOptionsMenu.
        boolean startOnReady;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startOnReady = false;
        } else {
            startOnReady = true;
        }
        startProgressOnReady = startOnReady;
    }

    // Helper to stop a refresh cycle
    private void stopRefreshing() {
        // Also clears any deferred start, so a menu built later won't spin.
        if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
        startProgressOnReady = false;
    }

    // Helper to load the remote playlist
    private void loadPlaylist(long maxAge) {
        // maxAge is the maximum age in milliseconds of the saved file before it is reloaded.
        Intent intent = new Intent("com.zalretec.ringtonemobilelegendshd.Audio480326.PlaylistManager.action.LOAD", null, this, Audio480326_PlaylistManager.class);
        // The manager answers with PLAYLIST_LOADED, which installs the list, or
        // PLAYLIST_NOT_LOADED, which falls back to expandPlaylist. onCreate passes 0 while track
        // info is shown or pending and a day otherwise, and onRestart passes a day.
        intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME", "Audio480326_playlist.json");
        intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Helper to expand the playlist via the intent service.
     */
    private void expandPlaylist() {
        // Unlike the non-expandable path in onCreate, withResources isn't called here. The track
        // arrays travel as resource IDs in the extras below.
        Intent intent = new Intent("com.zalretec.ringtonemobilelegendshd.Audio480326.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio480326_PlaylistManager.class);
        // The playlist built here carries the cache key, source, stored modes and an id equal to
        // the class name, like the one onCreate builds from resources; it is handed over through
        // setCurrentPlaylist before startService.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_CACHE_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio480326_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILES_RES_ID",          R.array.Audio480326_track_files);
        intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.TITLES_RES_ID",         R.array.Audio480326_track_titles);
        intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.DESCRIPTIONS_RES_ID",   R.array.Audio480326_track_descriptions);
        intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.TRACK_TYPES_RES_ID",    R.array.Audio480326_track_types);
        intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME",              "Audio480326_playlist.json");
        // The manager saves the expanded list itself, so the PLAYLIST_EXPANDED handler does not
        // call savePlaylist; that handler, or an ERROR with ERROR_EXPANDING, stops the spinner
        // started below.
        intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.SAVE_AFTER_EXPANDING",  true);
        startService(intent);

        // Spin the refresh item so the user knows the tracks are changing.
        startRefreshing();
    }

    /**
     * Update the whole list based on loading a new playlist.
     */
    private void refreshList() {
        // If the recycler hasn't been created, there is nothing to do.
        if (recycler == null) return;

        // The adapter is created on the first call and only has its playlist swapped afterwards,
        // which keeps the RecyclerView's adapter instance stable.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio480326));
        } else {
            // Update the adapter with the newly loaded playlist
            PlaylistAdapter myAdapter = (PlaylistAdapter)recycler.getAdapter();
            if (myAdapter != null) {
                myAdapter.setPlaylist(playlist);
            }
        }

        // Scroll to where we were when the activity was stopped.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // Restores the index savePosition stored, 0 if none was stored.
            int scrollToPosition = settings.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(scrollToPosition);
        }

        // If we were waiting for the playlist to load so we could play a specific track,
        // go ahead and tell the service to play the indicated track.
        if (playlist != null && audioService != null) {
            // Auto-play only takes over a stopped service or one paused on another list, so a
            // service paused on our own list keeps its place. Example: autoPlayTrack 2 with the
            // service paused on a different list plays row 2; paused on ours, nothing plays and
            // the request is still cleared.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1; // Make sure we don't auto-play again on orientation changes.
            } else {
                // Returning here leaves playFirstOnLoad false, as it already is.
                if (!playFirstOnLoad) return;
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Only start the first track if the player is stopped, or paused on another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            playFirstOnLoad = false;
        }
    }

    /**
     * Send a playback intent to the audio service with the current settings
     *
     * @param position The zero-based index position in the playlist to play
     */
    private void playTrack(int position) {
        // The current index moves even when nothing can be played, so the list highlight follows
        // the tap.
        if (playlist != null) playlist.setCurrentIndex(position);

        // Use the adapter so we safely access the up-to-date playlist
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        // The item comes from the adapter's playlist, the same instance the rows show; recycler
        // must already exist, which onCreate ensures.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The play request goes out as a started-service intent with the row in TRACK_INDEX,
            // so the service runs even without a binding.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // Nulling the cached view lets updatePlayback write the new track's title.
            titleText = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                // Binding with the same intent; onServiceConnected then runs updatePlayback, so it
                // is skipped here.
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayback();
        }
    }

    // Update the playback seek bar and track title
    private void updatePlayback() {
        // The seek bar is looked up again on every call. When our list is active the bar's max
        // becomes the duration and position and times come from the service, with -1 shown as
        // "0:00"; otherwise the whole strip is reset to its idle state.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The max is the duration
                    seekBar.setMax(audioService.getDuration());

                    // Only set the track title if we don't have one yet.
                    if (titleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Starts the one-second progress loop; progressRunnable keeps rescheduling
                    // itself only while the service plays.
                    if (audioService.isPlaying()) {
                        // Trigger an update once a second
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. User drags always move the time text, but
                // only reach the service while our playlist is the active one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Show either the play or pause button, depending on playback state
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            // Forces the time visible again in case a paused blink left it hidden.
            stopBlink();

            // Update the list to remove the playback indicators.
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Fill in the track info fields for the given item and metadata.
     */
    private void setTrackInfo(final AudioItem item, final StreamStatus metadata) {
        // Builds the dialog text. Example: title "Track 1" with now-playing text "Song A" gives
        // "Track 1", two line breaks, then "Song A", plus status, listener, peak, maximum and
        // bitrate lines; without metadata only the title and description remain.
        String info;
        // The check uses ==, so only the exact instance returned by empty() counts as empty
        // metadata.
        if (metadata != null && metadata != StreamStatus.empty()) {
            String newline = System.getProperty("line.separator");
            infoTitle = metadata.getNowPlaying().length() > 0 ? item.title + newline + newline + metadata.getNowPlaying() : item.title;
            info = new StringBuilder()
                .append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(newline)
                .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newline)
                .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newline)
                .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            infoTitle = item.title;
            info = "";
        }
        shoutcastInfo = info;
        // Artist, album and year are blanked on every call, so onPrepareDialog hides those
        // sections.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Replace the "getting track info" dialog with the track info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus metadata) {
        // The task state is cleared at once; the dialog work is posted to the UI thread through
        // the handler. Removing the progress dialog comes before showing the info dialog, and
        // showingTrackInfo must be true before showDialog because onPrepareDialog only fills the
        // view when it is set.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Hand our playlist to the audio service, keeping the service's current track
     * selected in it when the service is playing the same playlist.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the service's playing track selected. If
        // the service holds a different list that isSamePlaylist doesn't match, nothing changes;
        // with no service playlist the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service still holds our previous playlist object, the index search is
                // skipped and only the player state is copied.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only while it still points at the
                    // item being played; otherwise the item is searched in the new list, by object
                    // first and then by URI. Example: a reloaded list built from new objects may
                    // give -1 by object, and the URI lookup then finds the row.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            // First check on object equality and then on URI
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1) index = newPlaylist.indexOfUri(playingItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied so rows render the service's current playback state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Whether the given URI is not the one that last gave us no usable metadata
    private boolean isNewHtml(String uri) {
        // A null URI returns false, so such a stream is treated like one already known to have no
        // metadata.
        return (uri != null && !uri.equals(lastBadHtml));
    }

    // Helper to show the play button or pause button, depending on what we're currently doing
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing on another list still shows the play button, because the strip only reflects our
        // own playlist.
        if (isPlaying && isPlaylistActive()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    // Helper to update the shuffle indicator
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL shows the shuffle icon with the dimmer indicator tint, SHUFFLE keeps the
        // current drawable with the control tint. The mode must not be null, since a switch on a
        // null enum throws NullPointerException.
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Helper to update the repeat indicator
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF shows the repeat icon with the indicator tint; ONE_TRACK shows the repeat-one icon
        // and ALL_TRACKS the repeat icon, both finally tinted with controlColor at the end.
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Change the shuffle mode everywhere and remember it
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The local list is reshuffled when shuffle turns on. The service's list gets the new mode
        // too but is shuffled here only when it isn't our playlist (or we have none). The choice
        // is then committed to preferences, and the toast only appears for the button path, since
        // menu items pass null.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSamePlaylist(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences settings = getSettings();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Change the repeat mode everywhere and remember it
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service is told first, then the local playlist, then the icon and preferences; all
        // of it also works with no service or playlist.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getSettings();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Helper to update the multiply-colored images
    private void applyThemeColors(int primaryTextColor) {
        // -1 asks for the text color of the toolbar theme; if that theme attribute resolves to 0
        // the previous controlColor stays. indicatorColor is then derived from controlColor as the
        // theme's secondary text color, and every control strip view is tinted.
        if (primaryTextColor == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, theme));
                controlColor = primaryTextColor;
            }
        } else {
            controlColor = primaryTextColor;
        }

        // A tinted shade of the controlColor for the indicators:
        indicatorColor = controlColor;
        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, theme), controlColor);
        }

        // These all use the controlColor:
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(controlColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(controlColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        // Use the indicatorColor for the shuffle and repeat buttons
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(controlColor);
    }

    /**
     * Creates the string we use for sharing.
     *
     * @param item The AudioItem that we want the string for.
     * @return A string with the track title, the album, artist and year, and the track URI (as applicable).
     */
    private String buildNowPlaying(AudioItem item) {
        // Builds the share text: the title, then album, artist and year in brackets, then the URI
        // for URL items. Example: title "Intro", album "X", artist "Y", no year gives "Intro (X,
        // Y)"; with no title the URI alone is used, and the result is always wrapped in the
        // listening_to string.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) details += (", " + artist);
                        if (hasYear) details += (", " + year);
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) details += (", " + year);
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                if (item.isUrl()) {
                    nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    nowPlaying = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Setup order matters: the control strip must be inflated before its buttons are wired, the
     * recycler and layout manager must exist before refreshList runs, and saved state must be
     * restored before the playlist source is chosen because the load age depends on the track info
     * flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio480326_activity_title);

        // We need to inflate the playback control strip
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated layout keeps the id its own root already has.
            viewStub.setInflatedId(View.NO_ID);

            // The strip's buttons below only exist after the stub has been inflated.
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) viewStub.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        recycler = (RecyclerView)findViewById(R.id.recycler);
        // recycler is used without null checks from here on, so the layout must provide it.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Precalculate the app name
        if (appNameRes == -1) {
            appNameRes = AppNameResolver.getAppNameRes(this);
        }

        boolean showInfo = false;
        if (savedInstanceState != null) {
            // Keys must match the ones written in onSaveInstanceState.
            showInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress counts as showing info, which makes the playlist load
            // below use a max age of 0.
            if (pendingItem != null) showInfo = true;

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            shoutcastInfo = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title early keeps updatePlayback from replacing it, since it only
            // fills a missing or placeholder title.
            if (statusText != null) setTrackTitle(statusText);

            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Absent extra gives -1; any value of 0 or more is consumed by onServiceConnected or
            // refreshList, whichever sees the service and playlist first.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1); // Positive value will auto-play when service connects
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnLoad = false;
        // When the manager is already working, a second request isn't started; its result will
        // arrive by broadcast.
        if (!Audio480326_PlaylistManager.isLoadingOrExpanding(this)) {
            // The answer depends on the track type and file arrays; an expandable list goes
            // through the manager and a plain one is built right here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio480326_track_types, R.array.Audio480326_track_files);
            if (playlistExpandable) {
                // 0 forces a reload when track info is shown or was being fetched.
                needRefresh = true;
                // Load the playlist at least once a day, or right away when showing track info.
                loadPlaylist(!showingTrackInfo && !showInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The resource-built list carries the same key, source, stored modes and id that
                // expandPlaylist uses; the service isn't bound yet, so onServiceConnected does the
                // hand-off.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_CACHE_KEY;
                Playlist.PlaylistExpander withTracks = expander.withResources(this, R.array.Audio480326_track_files,
                    R.array.Audio480326_track_titles, R.array.Audio480326_track_descriptions, R.array.Audio480326_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.id = getClass().getName();
                playlist = withTracks.build();
                refreshList();
            }
        } else {
            // The PlaylistManager was already busy before we came into existence. Its last playlist
            // is shown until its broadcast brings the new one.
            playlist = Audio480326_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) refreshList();
            // On a fresh start the expandable flag is computed here; after recreation the saved
            // values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio480326_track_types, R.array.Audio480326_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the spinner for an expansion already under way.
            if (Audio480326_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize and load the contentAdView:
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Determine the screen orientation:
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors resolve the colors from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Writes the keys onCreate reads back; pendingItem is only written when set, so its absence
     * restores as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save information we need for getting the track info
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);

        // For tracking whether we're showing the track info
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // If the user scrolled the track info, we need to restore the Y position
        if (showingTrackInfo && infoView != null) {
            // The scroll position is read from the live dialog view because nothing else tracks it
            // while the user scrolls.
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", shoutcastInfo);
        outState.putString("TrackInfoDescription", infoDescription);

        // For making sure our action bar refresh item updates properly
        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The list position is written on every pause, so refreshList can restore it even if the
     * process is killed later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        configChanging = false;
    }

    /**
     * Called each time a managed dialog is shown. For track info it fills the inflated view,
     * hiding each empty section with its heading and rule; for the progress dialog it starts the
     * metadata fetch that ends in showTrackInfo or an error runnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && infoView != null) {
                TextView text = (TextView)infoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty or missing title falls back to the track_has_no_title string.
                    text.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                }

                // Show or hide the artist
                View divider = infoView.findViewById(R.id.artist_heading);
                View rule = infoView.findViewById(R.id.artist_line);
                text = (TextView)infoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (rule != null) rule.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(infoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (rule != null) rule.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                // Show or hide the album
                divider = infoView.findViewById(R.id.album_heading);
                rule = infoView.findViewById(R.id.album_line);
                text = (TextView)infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (rule != null) rule.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(infoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (rule != null) rule.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                // Show or hide the year
                divider = infoView.findViewById(R.id.year_heading);
                rule = infoView.findViewById(R.id.year_line);
                text = (TextView)infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (rule != null) rule.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(infoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (rule != null) rule.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                // Show or hide ShoutCast info
                divider = infoView.findViewById(R.id.shoutcast_heading);
                rule = infoView.findViewById(R.id.shoutcast_line);
                text = (TextView)infoView.findViewById(R.id.shoutcast_text);
                if (shoutcastInfo != null && shoutcastInfo.length() > 0) {
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (rule != null) rule.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(shoutcastInfo);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (rule != null) rule.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                // Show or hide the description
                divider = infoView.findViewById(R.id.description_heading);
                rule = infoView.findViewById(R.id.description_line);
                text = (TextView)infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (rule != null) rule.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(infoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the view is laid out
                        final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (rule != null) rule.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams go through StreamMetadataTask unless isNewHtml reports the URI as
            // already tried; asset items are read from the APK; any other item is fetched over
            // HTTP.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        // The stream callback is handed this activity and the item, and
                        // metadataTask is stored before execute so the progress dialog's cancel
                        // can stop it.
                        StreamMetadataTask streamTask = new StreamMetadataTask(new Audio480326_TrackMetadataCallback(this, item));
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{ item.uri });
                        return;
                    }
                    // We already know this stream has no metadata, so just show the generic info.
                    showTrackInfo(item, StreamStatus.empty());
                    return;
                }
                pendingItem = item;
                Audio480326_TrackInfoDialogCallback listener = new Audio480326_TrackInfoDialogCallback(this, item);
                if (item.isAsset()) {
                    // A dialog restored before the playlist is in waits: the playlist receiver
                    // shows it again.
                    if (playlist == null) return;
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    metadataTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // Example: folder "sounds" and uri "a.mp3" open "sounds/a.mp3"; an empty
                        // or null folder opens "a.mp3" as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws an IOException for a missing asset or one stored
                        // compressed, and the catch below handles that case.
                        assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            // The info is still shown, posted through the handler, after the task
                            // state is cleared.
                            handler.post(new Audio480326_ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                HttpMetadataTask httpTask = new HttpMetadataTask(listener);
                metadataTask = httpTask;
                httpTask.execute(new String[]{ item.uri });
                return;
            }
            if (handler != null) {
                // With no pending item the error runnable is posted instead.
                handler.post(new Audio480326_TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // infoView is replaced each time this dialog is created, which onPrepareDialog and
                // onSaveInstanceState then read.
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                infoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear the flag, so a later recreation doesn't
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                // The spinner runs without progress because the fetch reports none.
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel only acts while a task is in flight: it stops the task, forgets
                        // the item and destroys the dialog so the next request builds a new one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default: return super.onCreateDialog(id);
        }
    }

    /* Creates the menu items */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh item is kept only when needRefresh is set; a refresh that started before the
        // menu existed is replayed here through startProgressOnReady.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            // Get the menu item so we can change it to update the user on the status
            refreshItem = menu.findItem(R.id.refresh);
            // startRefreshing now finds refreshItem set and expands it instead of deferring again.
            if (startProgressOnReady) startRefreshing();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry that matches the stored modes each time the menu opens; any shuffle
     * mode other than SEQUENTIAL checks shuffle_mode_on, and any repeat mode other than ONE_TRACK
     * or ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again into the same container once delayed ads are allowed.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The repeat entries act only once a playlist exists; the shuffle entries change the mode but
     * still report unhandled so the superclass also sees them, and anything unhandled here is
     * passed to super as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false; // Let the superclass have it.
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false; // Let the superclass have it.
        } else if (id == R.id.refresh) {
            // The list position is saved before the expansion replaces the list, so refreshList
            // can scroll back to it.
            savePosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        } else if (id == R.id.share) {
            String nowPlaying = "";
            // The service's track is shared when it has one, even if it plays another list;
            // otherwise our current item is used, and with neither the app name goes into the
            // listening_to text.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                // The no_track placeholder is never shared as a title.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) nowPlaying = getString(R.string.listening_to, title);
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isUrl()) {
                    if (nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = buildNowPlaying(playlist.getCurrentItem());
            }

            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameRes));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            handled = true;
        }

        if (!handled && super.onOptionsItemSelected(item)) {
            handled = true;
        }
        return handled;
    }

    /**
     * Event Handling for Individual menu items
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every entry's item id is the playlist row it was built for; -1 means the entry was not
        // built by this screen's menu and goes to super.
        int selectedItem = item.getItemId();
        if (selectedItem == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(selectedItem);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        // Setting pendingItem before showDialog is what lets onPrepareDialog start
                        // the fetch for this row.
                        pendingItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case MENU_GROUP_RINGTONE: {
                // Save the ringtone after checking permissions, if required:
                if (ringtoneMenu) {
                    // Write-settings access is checked first; only after it is granted does
                    // setSoundWithPermission check storage permission.
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_PERMISSION_RINGTONE, selectedItem);
                    } else {
                        requestWriteSettings(REQUEST_PERMISSION_RINGTONE, selectedItem);
                    }
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION: {
                // Save the notification sound after checking permissions, if required:
                if (notificationMenu) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_PERMISSION_NOTIFICATION, selectedItem);
                    } else {
                        requestWriteSettings(REQUEST_PERMISSION_NOTIFICATION, selectedItem);
                    }
                }
                break;
            }
            case MENU_GROUP_ALARM: {
                // Save the alarm sound after checking permissions, if required:
                if (alarmMenu) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_PERMISSION_ALARM, selectedItem);
                    } else {
                        requestWriteSettings(REQUEST_PERMISSION_ALARM, selectedItem);
                    }
                }
                break;
            }
            case MENU_GROUP_SHARE: {
                if (shareMenu) {
                    Intent intent = null;
                    if (playlist != null) {
                        // Uses the same text builder as the share action, for the selected row
                        // rather than the current one.
                        AudioItem audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlaying(audioItem);

                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case MENU_GROUP_DOWNLOAD: {
                if (playlist == null) break;
                final AudioItem downloadItem = playlist.getItem(selectedItem);
                // Only cacheable, non-live items can be downloaded; other rows do nothing.
                if (downloadItem == null || !downloadItem.isCacheable() || downloadItem.type.isLiveStream()) break;

                // Build the intent that starts playback once the download completes.
                int downloadId = PendingIntentIds.next();
                Playlist pl = playlist;
                String audioTitle = downloadItem.title;
                // This play request, wrapped below, is handed to the cache service as its autoplay
                // intent; it names the row, the playlist id, the manager's action prefix, the
                // title and a nested PendingIntent that reloads the saved playlist file.
                Intent playIntent = new Intent("com.zalretec.ringtonemobilelegendshd.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.TRACK_INDEX", selectedItem);
                playIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYER_TYPE", 0);
                if (pl != null) playIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYLIST_ID", pl.id);
                playIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYLIST_MANAGER_PREFIX", Audio480326_PlaylistManager.getActionPrefix());
                if (audioTitle != null && !audioTitle.isEmpty()) playIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.TITLE", audioTitle);
                Intent loadIntent = Audio480326_PlaylistManager.buildLoadIntent(this, "Audio480326_playlist.json");
                playIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, downloadId, playIntent, 0);

                if (pendingIntent == null) {
                    // The user is told and the selection is consumed without starting a download.
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                if (audioCacheService != null) {
                    audioCacheService.download(downloadItem.uri, false, true, pendingIntent);
                } else {
                    // Without a bound cache service the download goes through a started-service
                    // intent with the same URI and autoplay PendingIntent.
                    Intent cacheIntent = new Intent("com.zalretec.ringtonemobilelegendshd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FROM_URI", downloadItem.uri);
                    cacheIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(cacheIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case MENU_GROUP_QUEUE_DOWNLOAD: {
                if (playlist == null) break;
                final AudioItem queueItem = playlist.getItem(selectedItem);
                if (queueItem != null && queueItem.isCacheable() && !queueItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.queueDownload(queueItem.uri);
                    } else {
                        Intent cacheIntent = new Intent("com.zalretec.ringtonemobilelegendshd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FROM_URI", queueItem.uri);
                        // AUTOPLAY is false, so the queued download only downloads.
                        cacheIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.AUTOPLAY", false); // Download only, without playing.
                        startService(cacheIntent);
                    }
                }
                break;
            }
            case MENU_GROUP_STOP_CACHING: {
                // Cancelling needs a bound cache service; without one the entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem stopCacheItem = playlist.getItem(selectedItem);
                    if (stopCacheItem != null) audioCacheService.cancelDownload(stopCacheItem.uri);
                }
                break;
            }
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_URI: {
                playTrack(selectedItem);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case MENU_GROUP_PAUSE: {
                // Pause and stop apply only when this row is the current track of our list in the
                // service; for any other row nothing happens.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case MENU_GROUP_STOP: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case MENU_GROUP_RESTART: {
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    // The current track is rewound in the service and its stored progress reset;
                    // for another row only the stored progress is reset, which needs the cache
                    // service. The list is then redrawn to show the cleared progress.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) audioCacheService.setProgress(playlist.getUri(selectedItem), 0);
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(selectedItem), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case MENU_GROUP_DELETE_CACHED: {
                // Deletion goes to the bound cache service or, failing that, a started-service
                // intent with DELETE and the URI.
                if (playlist == null) break;
                final AudioItem deleteItem = playlist.getItem(selectedItem);
                if (deleteItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteDownload(deleteItem.uri);
                    } else {
                        Intent cacheIntent = new Intent("com.zalretec.ringtonemobilelegendshd.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FROM_URI", deleteItem.uri);
                        startService(cacheIntent);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /* Inflates the player menu for an individual playlist entry */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // An invalid index leaves the menu empty. Each entry's item id is the row index, which
        // onContextItemSelected reads back, and the ringtone entry is also left out on devices
        // without a phone radio.
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenu && hasCellular()) {
                menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenu) {
                menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenu) {
                menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenu) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Play hands our playlist to the service and plays its current index (0 with no playlist);
     * prev and next go to the service only while our list is active, otherwise they just move the
     * local current index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        serviceIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    if (isPlaylistActive()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlaylistActive()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle: {
                    // Change the shuffle mode
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode; the
                        // toast confirms the new state.
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Cycle through the repeat modes
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code from the settings screen isn't checked; canWriteSettings is asked again,
        // and on success the stored request resumes through setSoundWithPermission, which may
        // still ask for storage permission.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequest != -1 && permissionItem != -1) setSoundWithPermission(permissionRequest, permissionItem);
            } else {
                permissionRequest = -1;
                permissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 come from setSoundWithPermission, and permissionItem still holds the row. Both
     * pending values are cleared afterwards for every request code, including ones passed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(permissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(permissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(permissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequest = -1;
        permissionItem = -1;
    }

    /**
     * Binds once per started period; BIND_AUTO_CREATE creates AudioService if it isn't running.
     * The receivers use the local broadcast manager, so they only hear broadcasts sent inside this
     * process.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.zalretec.ringtonemobilelegendshd.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive changes in the play state
        if (audioReceiver == null) {
            // Play state, now-playing text, position, track change and error broadcasts all go to
            // AudioServiceReceiver, which ignores them unless our list is active.
            IntentFilter filter = new IntentFilter("com.zalretec.ringtonemobilelegendshd.broadcast.STATE_CHANGED");
            filter.addAction("com.zalretec.ringtonemobilelegendshd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalretec.ringtonemobilelegendshd.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalretec.ringtonemobilelegendshd.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalretec.ringtonemobilelegendshd.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalretec.ringtonemobilelegendshd.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalretec.ringtonemobilelegendshd.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            // Load, not-loaded, saved, expanded and error results from this screen's playlist
            // manager.
            IntentFilter filter = new IntentFilter("com.zalretec.ringtonemobilelegendshd.Audio480326.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalretec.ringtonemobilelegendshd.Audio480326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalretec.ringtonemobilelegendshd.Audio480326.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalretec.ringtonemobilelegendshd.Audio480326.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalretec.ringtonemobilelegendshd.Audio480326.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Syncs the strip with whatever the service reference currently reports.
        updatePlayback();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is written back on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio480326_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind that is still pending is released too, so the next onStart binds again.
        if (serviceBindRequested) {
            // Both flags are reset so the next onStart binds again.
            unbindService(audioConnection);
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
        // Cached views are dropped so lookups after restart find fresh ones.
        titleText = null;
        seekBar = null;

        stopRefreshing();
    }

    @Override
    protected void onDestroy() {
        // The blink timer posts to the main looper and would keep this screen alive.
        if (blinkTimer != null) {
            // Stopping the timer removes its pending ticks.
            blinkTimer.stop();
        }
        // An unfinished fetch is cancelled so its callback doesn't reach a destroyed screen.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        // Only expandable lists refresh on restart: after an expansion the list is expanded again,
        // and after a save it is reloaded if the saved file is older than a day.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio480326_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag marks recreation for a configuration change; onPause turns it off again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles play state, now-playing text, position and error broadcasts from the
            // service, all only while the service plays our list.
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                // We're only interested in messages about our own playlist.
                return;
            }
            if ("com.zalretec.ringtonemobilelegendshd.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.STATE");
                intent.getIntExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYER_TYPE", 0);

                // Update the play/pause button
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // While preparing, the title comes from the service and the pause button
                    // shows; the bar and time go back to zero because the previous track's
                    // position no longer applies.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        // We might have switched from playing to loading, so reset the seek bar progress here:
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // On stop a real title is cleared to empty, but the no_track placeholder
                        // stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;
                    case Playing:
                        updatePlayback();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        // Pausing blinks the current time until playback resumes or stops.
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // The list shows which item is playing, paused or stopped, so refresh it.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            if ("com.zalretec.ringtonemobilelegendshd.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar and current time
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0; nothing is updated until
                    // updatePlayback has found the seek bar.
                    int position = intent.getIntExtra("com.zalretec.ringtonemobilelegendshd.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.zalretec.ringtonemobilelegendshd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; while stopped, a title that was
                // already cleared stays cleared.
                if (title != null && title.length() != 0) {
                    // If we're stopped, keep the title cleared
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }

                setTrackTitle(title);
                return;
            }
            // Only ERROR reaches the body of this check; its message replaces the title when
            // present.
            if (!"com.zalretec.ringtonemobilelegendshd.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zalretec.ringtonemobilelegendshd.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Show the error in the track title.
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receiver for cache progress.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver to listen for playlist load progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts on load, not-loaded, expanded and error results from the playlist manager; the
            // load and expand paths install the new list in the adapter and the service.
            String action = intent.getAction();
            if ("com.zalretec.ringtonemobilelegendshd.Audio480326.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only replace the service's playlist if it has none or already has ours.
                boolean replacePlaying = true;
                // Decided before the playlist field is replaced, because the check compares the
                // service's list with our previous one.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) replacePlaying = false;

                // Pass off the saved modes to the new playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio480326_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    // Regenerate the list
                    refreshList();
                    updateModeIcons();
                    // A track info request restored before the list arrived is re-shown here,
                    // which restarts its fetch in onPrepareDialog.
                    if (pendingItem != null && metadataTask == null) showDialog(DIALOG_GETTING_TRACK_INFO);
                    savePlaylist();

                    // When the service had no list or ours, it receives the new one even if
                    // updateServicePlaylist already handed it over.
                    if (replacePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayback();
                    if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.zalretec.ringtonemobilelegendshd.Audio480326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that couldn't be loaded is rebuilt by expansion, whose result arrives as
                // PLAYLIST_EXPANDED.
                expandPlaylist();
                return;
            }
            if ("com.zalretec.ringtonemobilelegendshd.Audio480326.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, without saving, playback sync or blink, and with
                // the refresh spinner stopped at the end.
                boolean replacePlaying = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) replacePlaying = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio480326_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    // Regenerate the list
                    refreshList();
                    updateModeIcons();
                    if (pendingItem != null && metadataTask == null) showDialog(DIALOG_GETTING_TRACK_INFO);

                    if (replacePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshing();
                return;
            }
            if (!"com.zalretec.ringtonemobilelegendshd.Audio480326.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zalretec.ringtonemobilelegendshd.Audio480326.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that isn't a PlaylistStatus constant; only
                    // ERROR_EXPANDING changes the screen, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Receiver for the result of setting the ringtone from the service.
     */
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
     * Task for bringing the cache states of the playlist items up to date.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the activity's playlist and
         * services from its background thread.
         */
        Audio480326 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Walks the playlist and brings each cache entry's flags in line with the download
            // policy, the files on disk and the current playback state; the result reports whether
            // anything changed so onPostExecute can redraw the rows.
            Playlist playlist = activity.playlist;
            boolean hasChanges = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean keepFiles = DownloadPolicy.keepDownloaded();
                boolean startQueued = DownloadPolicy.downloadQueued();

                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the placeholder from AudioItem.empty()
                    // stands in for the playing item.
                    AudioItem playingItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each step, so onStop's cancel ends the walk
                    // early.
                    for (int pos = 0; pos < count && !isCancelled(); pos++) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean isSameItem = item.matches(playingItem);
                        if (activity.audioCacheService.hasEntry(uri)) {
                            CacheItem file = activity.audioCacheService.getCacheItem(uri);
                            if (file.downloaded) {
                                // Release a kept file that is no longer wanted or no longer exists.
                                if (!(keepFiles && activity.isCachedFilePresent(file.path))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    hasChanges = true;
                                }
                            } else if (file.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepFiles && activity.isCachedFilePresent(file.path)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                hasChanges = true;
                            }

                            CacheItem.CacheState state = file.state;
                            // Queued downloads are started only when the policy allows, and only
                            // for cacheable, non-live items.
                            if (startQueued && state == CacheItem.CacheState.QUEUED) {
                                // Start the queued download
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!sameList || !isSameItem)) {
                                // Not the item being played any more
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                hasChanges = true;
                            }
                        }

                        // Mark the item being played with the current playback state
                        if (sameList && isSameItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            } else continue;
                            hasChanges = true;
                        }
                    }
                } else {
                    // Without a service there is no current item to match.
                    int count = activity.playlist.size();
                    for (int pos = 0; pos < count && !isCancelled(); pos++) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (activity.audioCacheService.hasEntry(uri)) {
                            CacheItem file = activity.audioCacheService.getCacheItem(uri);
                            if (file.downloaded) {
                                if (keepFiles && activity.isCachedFilePresent(file.path)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(uri, false);
                            } else {
                                if (file.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepFiles && activity.isCachedFilePresent(file.path)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            hasChanges = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Always returns a Boolean, which onPostExecute unboxes.
            return new Boolean(hasChanges);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Rows are redrawn only for a run that wasn't cancelled and changed something, and
            // only while the recycler exists.
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
