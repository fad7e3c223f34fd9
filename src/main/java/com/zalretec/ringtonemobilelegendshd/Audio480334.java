/*
 * Runs a playlist screen that shows audio tracks in a RecyclerView and controls a bound
 * AudioService through start intents. It listens for local broadcasts from the audio service, the
 * ringtone service and Audio480334_PlaylistManager. The playlist is either built directly from
 * resource arrays or, when expandable, loaded or expanded by the manager service, which passes the
 * result back through its static current playlist and a broadcast. Setting a ringtone,
 * notification or alarm sound first passes a system-settings write check and then a storage
 * permission check, carrying the request through the pending code and index fields. Track-info
 * lookups run in an async task, and callbacks fill the trackInfo fields before the info dialog is
 * shown. onStart binds and registers and onStop saves, unbinds and unregisters, so these calls
 * come in pairs.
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
 * Acts as its own click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener. Most methods read the shared playlist and audioService fields, and both
 * can be null until loading and binding finish.
 */
public class Audio480334 extends AndromoActivity

    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids used with showDialog and removeDialog: onCreateDialog builds each dialog once,
     * and onPrepareDialog fills it or starts its lookup every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this id starts a metadata lookup from onPrepareDialog for the item held in
     * trackInfoItem, so trackInfoItem must be set before showDialog is called.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to resume
     * a pending ringtone, notification or alarm request.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE = 50;

    /**
     * Also stored in pendingPermissionRequestCode. onRequestPermissionsResult and
     * checkStoragePermissionThenSet map 1, 2 and 3 to RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int PERMISSION_REQUEST_FILE_SAVE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_FILE_SAVE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_FILE_SAVE_ALARM_SOUND = 3;

    /**
     * Context-menu group ids. Each added item uses its playlist index as the item id, so
     * onContextItemSelected reads the action from getGroupId and the track from getItemId.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_STREAM = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_PRIORITY = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable uses it.
	 */
	private static ActivityChecker activityChecker = new ActivityChecker();

    /**
     * Background color for the audio controls, set only when onToolbarSwatchReady gets a value
     * other than -1.
     */
    private int toolbarColor;
    /**
     * Text last shown as the track title. setTrackTitle keeps it even when the view is missing, it
     * goes into the saved bundle, and checks against the no_track string read it.
     */
    private String statusText;
    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy; it is null before the
     * service connects.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only by cacheServiceConnection; several context actions fall back to starting
     * AudioCacheService with an intent while it is null.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop so a background reconcile does not outlive the visible
	 * screen.
	 */
	private PlaylistCacheTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog. It is saved under TrackInfoScrollY and applied
	 * through a posted scrollTo when the description row is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Dialog contents. onPrepareDialog hides the heading, rule and text of any section whose
	 * string is null or empty, except the title, which falls back to track_has_no_title.
	 */
	String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	AudioItem trackInfoItem;  // Track currently being looked up (not yet received)
	/**
	 * Running lookup started by onPrepareDialog. It is cancelled from the progress dialog or
	 * onDestroy, and while it is non-null the playlist receivers do not reopen the progress
	 * dialog.
	 */
	MetadataTask trackInfoTask;

	/**
	 * Used by the track info callbacks: forgets the finished lookup and its item.
	 */
	static void resetTrackInfo(Audio480334 activity) {
		// With both cleared, onSaveInstanceState skips GettingTrackInfo and the playlist receivers
		// stop reopening the progress dialog for this item.
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
	}

	/**
	 * Used by the track info callbacks once the fields are filled: the dialog opens at its top.
	 */
	static void resetTrackInfoScroll(Audio480334 activity) {
		// A zero offset makes the posted scrollTo in onPrepareDialog land at the top of the
		// description.
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Used by the track info callbacks before the info dialog opens: the progress dialog is gone.
	 */
	static void prepareTrackInfoDialog(Audio480334 activity) {
		// removeDialog also drops the cached dialog, so the next showDialog for this id goes
		// through onCreateDialog again.
		activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
	}

    /**
     * A URL that isNewBadHtml compares against. When a stream item's uri equals it, the stream
     * lookup is skipped and the dialog is shown with StreamStatus.empty(). It is saved and
     * restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    private boolean playlistExpandable;  // True if expanded playlist should be cached
    private boolean resumePending;       // true if "resume" requested before a playlist loaded

	private boolean retainingInstance;  // true if retaining instance for orientation change
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;  // Saved so we can update menu conditionally
	/**
	 * Set by showRefreshAction when no refresh menu item exists yet; onCreateOptionsMenu then
	 * expands the item once it is created. It is kept across recreation in the bundle.
	 */
	private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
	/**
	 * True while the info dialog is open. OK and cancel clear it. When restored as true, onCreate
	 * passes a max age of 0 to the playlist load.
	 */
	boolean showingTrackInfo;

	/**
	 * Playlist shown in the list. It is replaced from manager broadcasts, and in
	 * onServiceConnected it can be swapped for the service's own object when isSamePlaylist
	 * matches.
	 */
	private Playlist playlist;
    private CacheBinding cacheBinding;

	/**
	 * Widget references looked up lazily by their setters. onStop clears seekBar and
	 * trackTitleView, so later updates look them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

	/**
	 * -1 means not yet resolved; onCreate resolves it once through AppNameResolver for the share
	 * fallbacks.
	 */
	int appNameResId = -1;

    /**
     * -1 means no permission request is pending.
     */
    private int pendingPermissionRequestCode = -1;
    /**
     * Playlist index for the pending ringtone request. It is set and cleared together with
     * pendingPermissionRequestCode, so both are -1 or both are set.
     */
    private int pendingPermissionTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused, so a new message replaces the text of the visible one instead of
	 * queuing another.
	 */
	private Toast toast = null;

    /**
     * Icon tint colors. applyToolbarColors overwrites them at the end of onCreate, and again when
     * the toolbar swatch arrives.
     */
    private int defaultIconColor = -536870913;
    private int activeIconColor = -536870913;

    /**
     * serviceBindRequested is set before bindService, so onStart does not bind twice while a
     * connection is pending. onStop unbinds whenever a bind was requested, even if the service
     * never connected.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

	/**
	 * Each flag both adds its context-menu entry and is checked again when the entry is chosen.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

    /**
     * When true the share item is pinned to the toolbar; when false it is removed from the options
     * menu.
     */
    private boolean showShareAction = true;

    /**
     * Flipped on every blink tick, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkState = false;
    /**
     * Created while the activity is constructed, so posted runnables run on the main thread, where
     * dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;  // Display.ROTATION_xxx
    /**
     * Track index from the AutoPlayTrack extra, -1 for none. refreshList or onServiceConnected
     * uses it once and then sets it back to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio480334_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

	@Override
	protected boolean isDetailActivity() {
		return false;   // This is a TOP-level activity
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int bg, int fg) {
        // Background color for audio controls
        if(bg != -1) {
            toolbarColor = bg;
            final LinearLayout audioLayout = (LinearLayout) findViewById(R.id.music_controls);
            if(audioLayout != null) {
                audioLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(fg);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;  // We'll handle it in onToolbarSwatchReady
    }

	@Override
	public String[] getParentClassNamesArray() {
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

    @Override
    protected boolean isParentReachable() {
        // Checks this screen's parent against the shared checker with the "material" key.
        return (activityChecker.isReachable(this, "material"));
    }

    @Override
    public void onDelayedAdLoad() {
        // Ads are loaded here and also at the end of onCreate, both into contentAdLayout.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, adLayout);
    }

    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Fetched first because onStart registers all three receivers with it and onStop
        // unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio480334_activity_title);

		// Inflate the audio controls
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if(viewStub != null) {
            // Inflates the control bar in place of the stub. NO_ID keeps the id that the inflated
            // layout declares for its root.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            // A null inflation result hides the stub so no empty space is left for the controls.
            if(view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up and wired only if the layout has it; a missing button is
        // skipped.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

		// Find Views and set list properties
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Called without a null check, so the audio_main layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appNameResId == -1) {
            appNameResId = AppNameResolver.getAppNameRes(this);
        }

        // Check for saved status
        boolean trackInfoPending;
        // trackInfoPending becomes true when the info dialog was open or a lookup was under way,
        // shown by a saved GettingTrackInfo item.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored item with no task makes the playlist receivers call showDialog for the
            // progress dialog again once a playlist arrives.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is put on screen at once, before the service reports its own
            // text.
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Check for auto-play flag
        Intent intent = getIntent();
        if(intent != null) {
            // autoPlayTrack stays -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        resumePending = false;

        // The manager is not already busy, so this screen decides how to get its playlist: load an
        // expandable one from the cached file, or build a static one from resources.
        if(!Audio480334_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio480334_track_types, R.array.Audio480334_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Try loading from cache, expire after a day unless track info is being shown
                long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                requestPlaylistLoad(maxAge);
            } else {
                // Create a new static playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The path and the id, which is this class's full name, are the same values
                // expandPlaylist uses, so the static and expanded builds carry the same id.
                expander.path = "Audio480334/playlist_911088_417767_480334";
                expander = expander.withResources(this, R.array.Audio480334_track_files, R.array.Audio480334_track_titles,
                                                  R.array.Audio480334_track_descriptions, R.array.Audio480334_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = this.getClass().getName();
                playlist = expander.build();

                // Display the static playlist
                refreshList();
            }
        } else {
            // The manager's last playlist is shown until its broadcast brings the new one.
            playlist = Audio480334_PlaylistManager.getCurrentPlaylist();
            if(playlist != null) {
                refreshList();
            }

            // Restore flag if necessary
            if(savedInstanceState == null) {
                // Only a fresh start recomputes the flags; a restore keeps the values read from
                // the bundle above.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio480334_track_types, R.array.Audio480334_track_files);
            }

            // Update the refresh action if necessary
            if(Audio480334_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Sets the hardware music volume control so it adjusts the volume of the music being played by this Activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

        // Remember orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // Update icon colors with default since we don't have toolbar swatch yet
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            default:
                dialog = super.onCreateDialog(id);
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the rows
                // and the scroll view later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Clearing the flag makes the next onSaveInstanceState record the
                            // dialog as closed, so it is not reopened after recreation.
                            showingTrackInfo = false;
                        }})
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }});

                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and forgets the item.
                // removeDialog makes a later request build a fresh progress dialog. Nothing
                // happens here when no task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }});
                dialog = progressDialog;
                break;
        }

        return (dialog);
    }

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list scroll position and the player state to this activity's preferences each
		// time the screen leaves the foreground.
		savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists react. EXPANDED status starts a new expansion, SAVED reloads
		// the file with a one-day max age, and any other status leaves the current list as it is.
		if(playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio480334_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys match the reads in onCreate. GettingTrackInfo is written only while a lookup is
        // pending, so its absence restores trackInfoItem as null.
        super.onSaveInstanceState(savedInstanceState);

		// Save status if necessary
        if(trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open. Otherwise
        // the key is left out and restores as 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Bind to the audio service
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding with BIND_AUTO_CREATE creates the service if needed. The PLAYER_TYPE extra is
        // always 0 here, whatever playerType holds.
        if(!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent audioIntent = new Intent("com.zalretec.ringtonemobilelegendshd.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start listening for audio events
        if(audioServiceReceiver == null) {
            // Registered with LocalBroadcastManager, so only broadcasts sent inside this process
            // through the same manager arrive. onStop unregisters it and sets the field to null,
            // so the next onStart registers again.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zalretec.ringtonemobilelegendshd.broadcast.STATE_CHANGED");
            filter.addAction("com.zalretec.ringtonemobilelegendshd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalretec.ringtonemobilelegendshd.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalretec.ringtonemobilelegendshd.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalretec.ringtonemobilelegendshd.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Start listening for ringtone events
        if(setRingtoneReceiver == null) {
            // Ringtone results come from SetRingtoneService, which setRingtoneOrSound starts.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zalretec.ringtonemobilelegendshd.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalretec.ringtonemobilelegendshd.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Start listening for playlist manager events
        if(playlistManagerReceiver == null) {
            // These are the manager's replies to the LOAD, EXPAND and SAVE requests this screen
            // sends.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zalretec.ringtonemobilelegendshd.Audio480334.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalretec.ringtonemobilelegendshd.Audio480334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalretec.ringtonemobilelegendshd.Audio480334.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalretec.ringtonemobilelegendshd.Audio480334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalretec.ringtonemobilelegendshd.Audio480334.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update display with current playlist
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist
        if(playlistExpandable) {
            // Expandable playlists are saved on every stop, unless the manager is already saving
            // or expanding.
            if(!Audio480334_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Stop the cache sync task
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

		// Unbind the audio service
        if(serviceBindRequested) {
            // The unbind runs whenever a bind was requested. audioService keeps its reference
            // until onDestroy, but serviceBound turns false, so playTrack binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
			serviceBindRequested = false;
        }

        // Stop listening for audio events
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop listening for ringtone events
        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Stop listening for playlist manager events
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear UI widget references because we won't get update events
        trackTitleView = null;
        seekBar = null;

        // Collapses the progress action and clears startProgressWhenReady so a stopped screen does
        // not keep a spinner request.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // The blink timer posts to the main looper and would keep this screen alive.
        if(blinkHandler != null) {
            blinkHandler.stop();
        }
        // A lookup still running would deliver into a destroyed screen, so it is cancelled here.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

		switch(id) {
			case DIALOG_TRACK_INFO:
                if(showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View label = trackInfoView.findViewById(R.id.artist_heading);
                    View rule = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // The artist, album, year, trackInfoShoutcast and description sections follow
                    // one rule: a non-empty string shows heading, rule and text, and null or empty
                    // hides all three.
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if(rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if(rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.album_heading);
                    rule = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if(rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
					} else {
						if(label != null) {
							label.setVisibility(View.GONE);
						}
						if(rule != null) {
							rule.setVisibility(View.GONE);
						}
						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

                    label = trackInfoView.findViewById(R.id.year_heading);
                    rule = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if(rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if(rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.shoutcast_heading);
                    rule = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if(rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if(rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.description_heading);
                    rule = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if(rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scroll to correct position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }});
                            }
                        }
                    } else {
                        if(label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if(rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
				break;

            case DIALOG_GETTING_TRACK_INFO:
                // Create and execute async task to get track info
				final AudioItem item = trackInfoItem;
                if(item != null) {
                    boolean isStream = item.type.isLiveStream();
                    if(!isStream) {
						trackInfoItem = item;
                        Audio480334_TrackInfoDialogCallback listener = new Audio480334_TrackInfoDialogCallback(this, item);
                        if(item.isAsset()) {
                            // A dialog restored before the playlist is in waits: the playlist receiver
                            // shows it again.
                            if(playlist == null) {
                                // The progress dialog stays open and trackInfoItem stays set with
                                // no task, which is the condition the playlist receivers test
                                // before showing the dialog again.
                                return;
                            }
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String url = item.uri;
                                String folder = playlist.folder;
                                // Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3". A
                                // null or empty folder leaves the uri alone.
                                if(folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a descriptor, for instance when it is stored
                                // compressed.
                                AssetFileDescriptor afd = getAssets().openFd(url);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // On failure the lookup state is cleared before the runnable is
                                // posted, which opens the dialog for the item without tag data.
                                trackInfoTask = null;
                                trackInfoItem = null;

								if(handler != null) {
									handler.post(new Audio480334_ShowTrackInfoRunnable(this, item));
								}
                            }

                        } else {
                            HttpMetadataTask httpTask = new HttpMetadataTask(listener);
                            trackInfoTask = httpTask;
                            httpTask.execute(new String[]{item.uri});
                        }

                    } else {
						// For example, when lastBadHtml is null any non-null uri counts as new and
						// is queried. A uri equal to lastBadHtml skips the network and uses the
						// empty status.
						if(isNewBadHtml(item.uri)) {
							trackInfoItem = item;

							Audio480334_TrackMetadataCallback streamListener = new Audio480334_TrackMetadataCallback(this, item);
							StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						} else {
							// Passing the instance from StreamStatus.empty() makes showTrackInfo
							// take its no-metadata branch.
							showTrackInfo(item, StreamStatus.empty());
                        }
                    }

                } else {
                    // No item means there is nothing to look up, so an error runnable is posted
                    // for the main thread.
                    if(handler != null) {
                        handler.post(new Audio480334_TrackInfoErrorRunnable(this));
                    }
                }
                break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon only when showShareAction is true.
        if(showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, so showRefreshAction can expand
        // it later. When progress was requested before the menu existed, it starts now.
        if (this.needRefreshAction) {
            // Save for use when playlist expanding conditionally
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            // Start showing progress if playlist is expanding
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Refresh action is not used, don't save
            this.refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Updates checked item for:

        // Shuffle mode
        MenuItem group = menu.findItem(R.id.shuffle_mode);
        if(group != null) {
            SubMenu submenu = group.getSubMenu();
            if(submenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                boolean shuffleOn = getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL;
                int id = shuffleOn ? R.id.shuffle_mode_on : R.id.shuffle_mode_off;
                MenuItem item = submenu.findItem(id);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Repeat mode
        group = menu.findItem(R.id.repeat_mode);
        if(group != null) {
            SubMenu submenu = group.getSubMenu();
            if(submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any unlisted repeat mode check the "off" entry.
                int id = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }

                MenuItem item = submenu.findItem(id);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a granted permission continues with the
        // storage check using the stored code and index. A refusal drops the pending request.
        if(requestCode == REQUEST_CODE_MANAGE_WRITE) {
            if(canWriteSettings()) {
                if(pendingPermissionRequestCode != -1 && pendingPermissionTrackIndex != -1) {
                    checkStoragePermissionThenSet(pendingPermissionRequestCode, pendingPermissionTrackIndex);
                }
            } else {
                pendingPermissionRequestCode = -1;
                pendingPermissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch(requestCode) {
            case PERMISSION_REQUEST_FILE_SAVE_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingPermissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_FILE_SAVE_NOTIFICATION_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingPermissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_FILE_SAVE_ALARM_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingPermissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear request code and track index
        pendingPermissionRequestCode = -1;
        pendingPermissionTrackIndex = -1;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Playlist.ShuffleMode newMode;
        Playlist.RepeatMode newRepeatMode;
		switch (item.getItemId()) {
			case R.id.stop:
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

			case R.id.refresh:
				// The list position is saved before expansion, because refreshList scrolls back to
				// it when the expanded playlist arrives.
				savePlaylistPosition();
                expandPlaylist();

                // Analytics
                getAnalyticsEventTag();
                getActivityTitleForAnalytics();
                handled = true;
				break;

            case R.id.share:
                // Text is chosen in order: the now-playing title as "listening to" plus the URL
                // for URL items; then the playlist's current item description; then the app name.
                String text = "";
                if(audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // A title equal to the no_track string counts as no title.
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.isUrl()) {
                        if(text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }

                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackDescription(playlist.getCurrentItem());
                }

                // No description or URL, share the app name instead
                if(text.length() == 0) {
                    text = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newMode, null);
                break;

            case R.id.shuffle_mode_on:
                newMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newMode, null);
                break;

            case R.id.repeat_mode_off:
                if(playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // This item always shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
				break;

            default:
                break;
		}

		// Items left unhandled, such as a repeat entry chosen with no playlist, go to the
		// superclass.
		if(!handled) {
			return (super.onOptionsItemSelected(item));
		}

		return (true);
	}

	@Override
    public void onBackPressed() {
		super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }

        int id = view.getId();
        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                // Analytics
                getAnalyticsEventTag();
                getActivityTitleForAnalytics();
            }
        } else if(id == R.id.pause) {
            if(audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if(id == R.id.stop) {
            if(audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if(id == R.id.prev) {
            if(isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.next) {
            if(isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if(playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE. The repeat button cycles
            // OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if(id == R.id.indicator_repeat) {
            switch(getRepeatMode()) {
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
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices, such as a row that is no longer bound, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);

        // Analytics
        getAnalyticsEventTag();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        // No menu entries are added when the playlist is missing or the index is out of range.
        if (this.playlist == null) {
            return;
        }
        if (!this.playlist.isValidIndex(index)) {
            return;
        }

        AudioItem audioItem = this.playlist.getItem(index);
        if (audioItem != null) {
            // The track-info entry is added only when the item exists; otherwise the header uses
            // the generic menu title.
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone
        if(ringtoneMenuEnabled && hasTelephony()) {
            contextMenu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0,
                    R.string.audio_context_menu_ringtone);
        }

        // Notification sound
        if (notificationMenuEnabled) {
            contextMenu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        // Alarm sound
        if (alarmMenuEnabled) {
            contextMenu.add(CONTEXT_MENU_GROUP_ALARM, index, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        // Share
        if (shareMenuEnabled) {
            contextMenu.add(CONTEXT_MENU_GROUP_SHARE, index, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if(index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if(playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        item.type.isLiveStream();
                        // Setting trackInfoItem before showDialog is required: onPrepareDialog
                        // reads it to start the lookup.
                        trackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_RINGTONE:
				if(ringtoneMenuEnabled) {
					// The write-settings check comes first. When it passes, the storage permission
					// check follows; either path stores the request code and index for later
					// callbacks.
					if(canWriteSettings()) {
						checkStoragePermissionThenSet(PERMISSION_REQUEST_FILE_SAVE_RINGTONE, index);
					} else {
						checkWriteSettingsThenSet(PERMISSION_REQUEST_FILE_SAVE_RINGTONE, index);
					}
				}
                return true;

            case CONTEXT_MENU_GROUP_NOTIFICATION:
				if(notificationMenuEnabled) {
					if(canWriteSettings()) {
						checkStoragePermissionThenSet(PERMISSION_REQUEST_FILE_SAVE_NOTIFICATION_SOUND, index);
					} else {
						checkWriteSettingsThenSet(PERMISSION_REQUEST_FILE_SAVE_NOTIFICATION_SOUND, index);
					}
				}
                return true;

            case CONTEXT_MENU_GROUP_ALARM:
				if(alarmMenuEnabled) {
					if(canWriteSettings()) {
						checkStoragePermissionThenSet(PERMISSION_REQUEST_FILE_SAVE_ALARM_SOUND, index);
					} else {
						checkWriteSettingsThenSet(PERMISSION_REQUEST_FILE_SAVE_ALARM_SOUND, index);
					}
				}
                return true;

            case CONTEXT_MENU_GROUP_SHARE:
                if(shareMenuEnabled) {
                    // Send the description and URL for an item
                    Intent intent = null;

                    if(playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // When the description is empty, the app-name text is shared instead.
                            String text = buildTrackDescription(item);
                            if(text.length() == 0) {
                                text = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);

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
                return true;

            case CONTEXT_MENU_GROUP_DOWNLOAD:
                // Only allow download if item is playable and not a live stream
                if(playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // A fresh request code per PendingIntent keeps the system from reusing an
                        // earlier intent with equal extras under the same code.
                        final int requestCode = PendingIntentIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;

                        Intent intent = new Intent("com.zalretec.ringtonemobilelegendshd.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.TRACK_INDEX", index);
                        intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio480334_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.TITLE", title);
                        }

                        // The play intent also carries a PendingIntent that reloads the saved
                        // playlist file, so the service can rebuild the playlist before playing
                        // the downloaded track.
                        Intent playlistIntent = Audio480334_PlaylistManager.
                                createLoadIntent(this, "Audio480334_playlist.json");
                        intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, PendingIntentIds.next(), playlistIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playIntent != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise the same URI and autoplay data go to AudioCacheService
                            // through a DOWNLOAD intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.zalretec.ringtonemobilelegendshd.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }

                            // Analytics
                            getAnalyticsEventTag();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_DOWNLOAD_ONLY:
                // Only allow download if item is playable and not a live stream
                if(playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    // Items that are not cacheable and live streams are ignored.
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(item.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.zalretec.ringtonemobilelegendshd.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; without one the choice does nothing.
                if(playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_PLAY_STREAM:
                playTrack(index);

                // Analytics
                getAnalyticsEventTag();
                getActivityTitleForAnalytics();
                return true;

            case CONTEXT_MENU_GROUP_PAUSE:
                // Pause and stop act only when the service holds this playlist and the chosen
                // index is its current track.
                if(audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;

            case CONTEXT_MENU_GROUP_STOP:
                if(audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;

            case CONTEXT_MENU_GROUP_PRIORITY:
                // Reset the item to default cache priority
                if(audioService != null && playlist != null) {
                    boolean changed = false;
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if(audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_DELETE:
                if(playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // Deletion goes through the bound cache service, or through a DELETE
                        // intent when none is bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.zalretec.ringtonemobilelegendshd.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }
    }

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on
		// devices without a phone radio, gives false.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service's playlist matches this screen's playlist by isSamePlaylist.
		// Many UI updates and all audio broadcasts depend on it.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void requestPlaylistLoad(long maxAge) {
		// The manager loads the saved JSON file if it is no older than maxAge and answers with
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles.
		Intent intent = new Intent("com.zalretec.ringtonemobilelegendshd.Audio480334.PlaylistManager.action.LOAD",
				null, this, Audio480334_PlaylistManager.class);
		intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME", "Audio480334_playlist.json");
		intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.zalretec.ringtonemobilelegendshd.Audio480334.PlaylistManager.action.SAVE", null,
				this, Audio480334_PlaylistManager.class);
		intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME", "Audio480334_playlist.json");
		// The playlist is handed to the manager through its static current playlist, set before
		// the SAVE request starts.
		Audio480334_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void applyToolbarColors(int color) {
		// -1 means no swatch color. The theme's primary text color is used then, and if the theme
		// attribute is missing, defaultIconColor keeps its previous value.
		if(color == -1) {
            // No toolbar color available for icons, use accent color of the toolbar theme
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, themeId));
                defaultIconColor = color;
            }
        } else {
		    defaultIconColor = color;
        }

        activeIconColor = defaultIconColor;

		// Find suitable contrast color to use for active icons
		int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if(themeId != 0) {
            // The active color is the theme's secondary text color chosen against the default.
            // Shuffle and repeat indicators use it; the other controls use the default color.
            activeIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeId), defaultIconColor);
		}

		// Recolor audio controls
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(defaultIconColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(defaultIconColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if(prev != null) {
            prev.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if(next != null) {
            next.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(defaultIconColor);
        }
	}

	private boolean canWriteSettings() {
        boolean canWrite = true;

        // Below API 23 there is no runtime write-settings grant, so the check always passes there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return (canWrite);
    }

    private void checkWriteSettingsThenSet(final int requestCode, int index) {
        // The request is stored before the dialog, because the answer arrives later in
        // onActivityResult.
        this.pendingPermissionRequestCode = requestCode;
        this.pendingPermissionTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener proceedListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int button) {
                // showConfirmDialog gives this listener to both buttons, so any button other than
                // positive drops the pending request.
                switch(button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Points the system write-settings screen at this app's own package entry.
                        intent.setData(Uri.parse("package:com.zalretec.ringtonemobilelegendshd"));
                        startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE);
                        break;

                    default:
                        // User denied permission, no more requests
                        pendingPermissionRequestCode = -1;
                        pendingPermissionTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // User cancelled permission dialog, no more requests
                pendingPermissionRequestCode = -1;
                pendingPermissionTrackIndex = -1;
            }
        };

        showConfirmDialog(message, proceedListener, cancelListener);
    }

    /**
     * Records the request code and track index before asking, because the permission result
     * arrives later in onRequestPermissionsResult.
     */
    private void checkStoragePermissionThenSet(final int requestCode, int index) {
        // Queue-up permission request code and track index, will retry in onRequestPermissionsResult
        this.pendingPermissionRequestCode = requestCode;
        this.pendingPermissionTrackIndex = index;

        boolean isGranted = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if(!isGranted) {
            // When the system advises a rationale, a confirm dialog comes first. Otherwise the
            // system permission prompt is shown at once with the same request code.
            boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (rationale) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener proceedListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        switch(button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User accepted permission, proceed with request
                                ActivityCompat.requestPermissions(Audio480334.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequestCode);
                                break;

                            default:
                                // User denied permission, no more requests
                                pendingPermissionRequestCode = -1;
                                pendingPermissionTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // User cancelled permission dialog, no more requests
                        pendingPermissionRequestCode = -1;
                        pendingPermissionTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, proceedListener, cancelListener);

            } else {
                // Request permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

        } else {
            // Permission already granted
            switch(requestCode) {
                // With the permission already granted the sound is set at once. Unknown codes fall
                // to default and only clear the pending fields.
                default:
                    break;

                case PERMISSION_REQUEST_FILE_SAVE_RINGTONE:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_FILE_SAVE_NOTIFICATION_SOUND:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_FILE_SAVE_ALARM_SOUND:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear request code and track index
            pendingPermissionRequestCode = -1;
            pendingPermissionTrackIndex = -1;
        }
    }

	private void showControlsIfReady() {
        // Stops the paused blink and leaves the time visible. This needs currentTimeView to have
        // been looked up by setCurrentTimeText first.
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasCachedFile(String path) {
        // True only when the cache service is bound, the path is non-empty and the file at the
        // service's cache path exists on disk.
        return (audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists());
    }

    /**
     * The activity field must be set before execute, because doInBackground reads the activity's
     * playlist and services from the worker thread. The result is a Boolean: true makes
     * onPostExecute redraw the list on the main thread unless the task was cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio480334 activity;

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if(!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            if(playlist != null && cacheService != null) {
                // The download policy decides whether downloaded files are kept and whether queued
                // items start downloading on their own.
                boolean keepCachedFiles = DownloadPolicy.keepDownloaded();
                boolean autoDownload = DownloadPolicy.downloadQueued();

                AudioService service = activity.audioService;
                if(service != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(service.getPlaylist());
                    // When the service plays another playlist, the empty item stands in for the
                    // current one.
                    AudioItem currentItem = samePlaylist ? service.getCurrentItem() : AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    for(int i = 0; i < playlistSize; ++i) {
                        if(isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if(cacheService.hasEntry(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                // A pinned entry keeps its flag only while the policy keeps files
                                // and the file still exists. A DOWNLOADED entry without the flag
                                // is pinned when its file is kept, and otherwise reset to NONE.
                                if(cacheItem.downloaded) {
                                    // Pinned item, verify that its file still exists
                                    if(!(keepCachedFiles && activity.hasCachedFile(cacheItem.path))) {
                                        cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCachedFiles && activity.hasCachedFile(cacheItem.path)) {
                                        cacheService.setDownloaded(url, true);
                                    } else {
                                        cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Start downloading queued items
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only under auto-download, and
                                // only when they are cacheable and not live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cacheService.queueDownload(item.uri);
                                    }
                                } else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Item is not playing from the current playlist any more
                                    if(!samePlaylist || !isCurrentItem) {
                                        cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Set state of the current item
                            if(samePlaylist && isCurrentItem) {
                                if(service.isPlaying()) {
                                    CacheItem.CacheState newState = CacheItem.CacheState.PLAYING;
                                    if(service.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    cacheService.setState(url, newState);
                                    changed = true;
                                } else if(service.isPaused()) {
                                    cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same as above, without the audio service state
                    int playlistSize = activity.playlist.size();
                    for(int i = 0; i < playlistSize; ++i) {
                        if(isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String url = item.uri;

                            if(cacheService.hasEntry(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if(cacheItem.downloaded) {
                                    if(!(keepCachedFiles && activity.hasCachedFile(cacheItem.path))) {
                                        cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(keepCachedFiles && activity.hasCachedFile(cacheItem.path)) {
                                        cacheService.setDownloaded(url, true);
                                    } else {
                                        cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return (new Boolean(changed));
        }

        @Override
        protected void onCancelled() {
        }
    }

	void showTrackInfo(final AudioItem item, final StreamStatus status) {
		// The lookup state is cleared at once, so a save or a playlist broadcast arriving before
		// the posted runnable does not start the lookup again.
		trackInfoTask = null;
		trackInfoItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Hide progress dialog, safe to call even if not already shown
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// The check is by reference, so only the exact instance returned by
					// StreamStatus.empty() counts as having no metadata.
					if(status != null && status != StreamStatus.empty()) {
						String eol = System.getProperty("line.separator");

						String title = item.title;
						String nowPlaying = status.getNowPlaying();
						// Example: title "Song" with now-playing "A - B" becomes "Song", two line
						// separators, then "A - B". An empty now-playing string leaves the title
						// alone.
						if(nowPlaying.length() > 0) {
							title = title + eol + eol + nowPlaying;
						}
						trackInfoTitle = title;

						// Any non-zero online value counts as online.
						String onlineInfo = getString(status.online != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline);
						String text = onlineInfo + eol;
						text += getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + eol;
						text += getString(R.string.metadata_peak_listeners, status.peakListeners) + eol;
						text += getString(R.string.metadata_max_listeners, status.maxListeners) + eol;
						text += getString(R.string.metadata_bitrate, status.bitrate);
						trackInfoShoutcast = text;

					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are set to empty, so onPrepareDialog hides those
					// three sections for this lookup.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// Show the dialog
					showingTrackInfo = true;
					// showDialog triggers onPrepareDialog, which fills the rows from the fields
					// just set.
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private boolean isNewBadHtml(String url) {
		// A null URL is never new. Any other URL is new unless it equals lastBadHtml; a null
		// lastBadHtml makes every non-null URL new.
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Example: title "T", no album, artist "B", year "Y" gives "T (B, Y)". With no title the uri
	 * alone is used. The result is always wrapped in the listening_to format, even when empty.
	 */
	private String buildTrackDescription(AudioItem item) {
        String description = "";

        if(item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String metadata = title + " (";
                    if (hasAlbum) {
                        metadata += album;
                        if (hasArtist) {
                            metadata += ", " + artist;
                        }
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasArtist) {
                        metadata += artist;
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasYear) {
                        metadata += year;
                    }

                    title = metadata + ")";
                }
                description = title;

                // Only URL items append their uri, after one space.
                if (item.isUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }

            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }

		return (getString(R.string.listening_to, description));
	}

    private void expandPlaylist() {
		// Playlist expansion happens in the playlist manager service
		Intent intent = new Intent("com.zalretec.ringtonemobilelegendshd.Audio480334.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audio480334_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio480334/playlist_911088_417767_480334";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        Audio480334_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio480334_track_files);
        intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio480334_track_titles);
        intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio480334_track_descriptions);
        intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio480334_track_types);

		intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME", "Audio480334_playlist.json");
        intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Shows progress on the refresh action, or defers it until the options menu exists.
		showRefreshAction();
	}

    private void refreshList() {
        // The adapter is created on the first call and reused after that, with only its playlist
        // replaced.
        if(recyclerView == null) {
            // Called too early
            return;
        }

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio480334));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the last location
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
		}

        // Auto-play needs both a playlist and a bound service. Without them the pending flags stay
        // set for onServiceConnected.
        if(playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matchesCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Start playing the selected track if audio service isn't already playing
                if (audioService.isStopped() || (audioService.isPaused() && !matchesCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else {
                // Without a resume request there is nothing to start; resumePending is already
                // false in that case.
                if (!resumePending) {
                    return;
                }

                boolean matchesCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !matchesCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            resumePending = false;
        }
    }

	/**
	 * The saved name wins. An absent key gives SEQUENTIAL, and a name that matches no constant
	 * makes valueOf throw IllegalArgumentException. The playlist and service fallbacks apply only
	 * if no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = this.getPreferences();
		if(prefs != null) {
			String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeString);
		}

		if(mode == null) {
			if(playlist != null) {
				mode = playlist.shuffleMode;
			} else if(audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return (mode);
	}

	/**
	 * Same order as getShuffleMode: saved REPEAT_MODE, defaulting to OFF, then the playlist, then
	 * the service.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = this.getPreferences();
		if(prefs != null) {
			String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeString);
		}

		if(mode == null) {
			if(playlist != null) {
				mode = playlist.repeatMode;
			} else if(audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return (mode);
	}

	private SharedPreferences getPreferences() {
		// Named shared file holding PLAYLIST_MODE and REPEAT_MODE, separate from the per-activity
		// file used for list position.
		return (getSharedPreferences("com.zalretec.ringtonemobilelegendshd.AudioActivity", Context.MODE_PRIVATE));
	}

	private void savePlaylistPosition() {
		if(layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, so 0 is stored instead.
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the position is on disk before onPause
                    // returns.
                    prefsEditor.commit();
                }
            }
        }
	}

	private void showRefreshAction() {
		boolean deferStartProgress = false;
		// With no refresh menu item yet, the request is kept in startProgressWhenReady for
		// onCreateOptionsMenu.
		if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			deferStartProgress = true;
		}

		startProgressWhenReady = deferStartProgress;
	}

	private void hideRefreshAction() {
		if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener proceedListener,
								   DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons, so callers tell them apart by the button
		// argument; a back-press cancel goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, proceedListener).
                setNegativeButton(android.R.string.cancel, proceedListener).
                setOnCancelListener(cancelListener).
                create().
                show();
	}

	private void setRingtoneOrSound(int index, final int type) {
        AudioItem item = null;

        // Checks run in order: storage mounted, playlist present, index valid, not a live stream,
        // and telephony for ringtones. The first failure shows a toast and stops.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;  // Return without setting
        }

		if(playlist != null) {
			if(playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}

			if(item != null) {
				if(item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;  // Return without setting
				}

				if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;  // Return without setting
				}

				// Set ringtone from background service
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.zalretec.ringtonemobilelegendshd.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.zalretec.ringtonemobilelegendshd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.zalretec.ringtonemobilelegendshd.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if(playlist != null) {
            // The local playlist is reshuffled each time SHUFFLE is chosen; SEQUENTIAL only
            // changes the mode field.
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle if service playlist has different tracks than local playlist
                boolean different = true;
                if(playlist != null) {
                    different = !servicePlaylist.isSamePlaylist(playlist);
                }
                if(different) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPreferences();
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                // Saved by name so getShuffleMode can read it back with valueOf.
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            // An unknown mode is drawn like SEQUENTIAL, since default falls through to that case.
            switch(mode) {
                default:
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        // The service, the local playlist, the indicator and the saved preference are all updated,
        // each only where present.
        AudioService service = this.audioService;
        if(service != null) {
            service.setRepeatMode(newMode);
        }

        if(playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getPreferences();
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", newMode.name());
                prefsEditor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            // OFF uses the active color. ONE_TRACK switches to the single-repeat icon and
            // ALL_TRACKS keeps the plain icon, both in the default color.
            switch(mode) {
                default:
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, so it survives into the saved bundle
        // and can be shown later.
        statusText = title;

        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if(totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void showMessage(String message) {
        if(message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when the service is playing this playlist; otherwise play is shown.
        // Exactly one of the two is visible.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

	private String getRingtoneTypeName(int type) {
		String typeName = "";

		switch(type) {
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
				// Any type other than ringtone, notification or alarm throws, so callers must pass
				// one of the three RingtoneManager constants.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return (typeName);
	}

	private static String getAnalyticsEventTag() {
		String eventName = "Audio".toLowerCase() + "_event";

		return (eventName);
	}

    private void updatePlaybackUi() {
        // The seek bar is looked up on every call. Nothing here runs when the layout has no seek
        // bar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Enable seek-bar only if this playlist is in the audio service
            if(audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if(audioService.hasTrack()) {
                    int totalTime = audioService.getDuration();
                    seekBar.setMax(totalTime);

                    // Update track title if necessary
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

					// Update position marker
					int seekPosition = audioService.getPosition();
					String timeText;
					// A position of -1 means unknown and shows 0:00.
					if(seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						timeText = TimeFormatter.format(seekPosition);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);

					// Set total track time
					totalTime = audioService.getDuration();
					setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

                    // Update position periodically
                    if(audioService.isPlaying()) {
                        // Starts the self-reposting progress updater only while playing.
                        seekBar.postDelayed(progressUpdater, 1000);  // Update 1/second
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // Listen for seek-drags
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if(isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // No action
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // No action
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // Disable seek-bar if this playlist isn't playing
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);  // Show Play, hide Pause

				// Reset track time display
                setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				// Reset track title display
                setTrackTitle(getString(R.string.no_track));

                showControlsIfReady();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void playTrack(final int index) {
        if(playlist != null) {
            // The index is set on the playlist before the service gets it, so the service starts
            // from the selected track.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = adapter.getItem(index);
        }
        // Playback needs both an item at the index and a service reference; otherwise only the
        // playlist cursor moves.
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.TRACK_INDEX", index);
            startService(playIntent);

			// Force displayed track title to update
			trackTitleView = null;

            // If the connection was dropped, the play intent is also used to bind.
            // onServiceConnected then refreshes the UI, so this call returns early.
            if(!serviceBound) {
				serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Make sure new title and state is shown
            updatePlaybackUi();
        }
    }

    // Moves a newly loaded playlist's current index to the track the audio service is playing
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this screen's playlist object, no index matching
                // is needed. A different playlist per isSamePlaylist leaves the service untouched.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept if its item still matches the playing item.
                    // Otherwise the new playlist is searched by item, then by URI alone. Example:
                    // index 3 no longer matches, indexOf finds 5, and the new playlist's current
                    // index becomes 5.
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                // Try matching just the URL
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Runs even when the service had no playlist, so the service always ends up holding
            // the newly loaded one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The audio service
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder actualBinder = (ServiceBinder)binder;
            // The referenced service may be gone, so the null checks below guard every use.
            audioService = (AudioService)actualBinder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

			// Start blinking the time if paused
			if(audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if(blinkHandler != null) {
					blinkHandler.start();
				}
			}

            // If service defines a playlist, sync it with current playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that matches this one replaces the local object, so
				// screen and service share one cursor. An empty or missing one is replaced by the
				// local playlist.
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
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
					// Tell AudioService about current playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A pending auto-play track takes precedence over a resume request; both are
				// cleared once used.
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					resumePending = false;
				} else if (resumePending) {
					playTrack(0);
					resumePending = false;
				}
            }

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder actualBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)actualBinder.serviceReference.get();
            cacheServiceBound = true;

            // Loads the shared cache index if not already loaded, then switches to this screen's
            // own cache file.
            audioCacheService.loadIfNeeded("audio_cache.dat");
            audioCacheService.changeFile("Audio480334_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Only the bound flag and binding are cleared; audioCacheService keeps its last
            // reference.
            cacheBinding = null;
        }
    };

    /**
     * Blink the current time (paused indicator)
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the time view has been looked up. Each tick flips blinkState, so
            // the view alternates visibility.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Broadcast receiver for AudioCacheService update events
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache events need no handling here
        }
    }

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

            if ("com.zalretec.ringtonemobilelegendshd.Audio480334.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean samePlaylist = true;
				// && binds tighter than ||, so the test reads: no service, or the service has a
				// playlist that differs. Example: a service with a null playlist keeps
				// samePlaylist true.
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					samePlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio480334_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    // Modes from preferences override whatever the loaded file carried, so the
                    // user's last choice wins.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    // A lookup restored before the playlist existed is restarted here, now that
                    // onPrepareDialog can resolve asset paths.
                    if(trackInfoItem != null && trackInfoTask == null) {
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved right back through the manager.
                    savePlaylist();

					// samePlaylist can only be true with a non-null service, because a null
					// service sets it false above.
					if(samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Update display with current playlist
					updatePlaybackUi();

					// Restart blinking if paused
					if(audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if(blinkHandler != null) {
							blinkHandler.start();
						}
					}
                }

            } else if("com.zalretec.ringtonemobilelegendshd.Audio480334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist, cache it, and display it
                expandPlaylist();

            } else if("com.zalretec.ringtonemobilelegendshd.Audio480334.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, without the save, because the expansion was sent with
				// SAVE_AFTER_EXPANDING. The progress action is collapsed whether or not a playlist
				// arrived.
				boolean samePlaylist = true;
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					samePlaylist = false;
				}

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio480334_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    if(trackInfoItem != null && trackInfoTask == null) {
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

					if(samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
                }

				hideRefreshAction();

            } else if("com.zalretec.ringtonemobilelegendshd.Audio480334.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do

            } else if("com.zalretec.ringtonemobilelegendshd.Audio480334.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that matches no constant.
                    // Only ERROR_EXPANDING changes the UI, by stopping the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
		}
	}

    /**
     * Handlers for audio events
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every audio event is ignored unless the service holds this screen's playlist.
            if(!isPlayingThisPlaylist()) {
                return;
            }

            if("com.zalretec.ringtonemobilelegendshd.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.STATE");
				intent.getIntExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {
                    // Preparing shows the new title and the pause button and resets progress to
                    // 0:00 until playback starts.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        showControlsIfReady();

                        // Set progress to zero until preparing completes
                        if(seekBar != null) {
							seekBar.setProgress(0);
                        }

						setCurrentTimeText("0:00");
                        break;

                    case Stopped:
						// Set progress to zero
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        showControlsIfReady();

						// Blank-out the track title
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        showControlsIfReady();
                        break;

                    // Paused shows play and starts blinking the time; showControlsIfReady stops
                    // the blink when play resumes.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if(blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;

                    default:
                        break;
                }

				// Every state change redraws the list so row state icons follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}

            } else if("com.zalretec.ringtonemobilelegendshd.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.zalretec.ringtonemobilelegendshd.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if("com.zalretec.ringtonemobilelegendshd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the track title display
                String nowPlayingText = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A stopped service with a real title on screen
                // shows blank instead of the new text.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);

            } else if("com.zalretec.ringtonemobilelegendshd.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do

            } else if("com.zalretec.ringtonemobilelegendshd.broadcast.ERROR".equals(action)) {
                // Show the error
                String message = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.ERROR_MESSAGE");
                // The error message replaces the track title; without a message the title is kept.
                if(message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both results are received and ignored on this screen.
            if("com.zalretec.ringtonemobilelegendshd.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do

            } else if("com.zalretec.ringtonemobilelegendshd.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Reposts itself every 1000 ms while the service plays. It stops once playback stops or onStop
     * clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
        		if(seekBar != null) {
					int seekPosition = audioService.getPosition();
					// A position of -1 shows 0:00; any other value is formatted by TimeFormatter.
					if(seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
            }
        }
    };
}
