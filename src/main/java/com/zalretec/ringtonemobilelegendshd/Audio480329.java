/*
 * Shows a playlist of audio tracks with transport controls, drives a bound audio playback service,
 * and lets the user set a track as ringtone, notification or alarm sound. The playlist is either
 * built directly from resource arrays or loaded, expanded and saved by a playlist manager service
 * that replies with local broadcasts; PlaylistManagerReceiver adopts each result and hands it to
 * the audio service. onStart binds the audio service and registers the broadcast receivers, and
 * onStop unbinds and unregisters them, so service-driven UI updates flow only while the screen is
 * started. Setting a sound passes through a write-settings step and a storage permission step,
 * with the pending request carried between callbacks in permissionRequestCode and
 * permissionTrackIndex. Track info uses dialog 3 as a progress dialog while a metadata task runs,
 * then dialog 2 to show the result.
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

// Audio player activity
public class Audio480329 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Static, so one checker is shared by every instance of this screen; only isParentReachable
	 * consults it.
	 */
	private static AndromoActivity.ActivityChecker activityHelper = new AndromoActivity.ActivityChecker();

	/**
	 * Background color last applied to the music controls bar by onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved in the instance state, and it is compared
	 * with the no_track string to decide whether the title still needs filling from the service.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. It is null until the
	 * first bind completes, which is why nearly every use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Set by cacheConnection. When it is null, the download, download-and-play and delete menu
	 * actions fall back to starting the cache service with an intent.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop so a sync never outlives the started state.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog; onSaveInstanceState
	 * reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. It is saved in the instance state and
	 * reapplied once the description section is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are what dialog 2 shows; onPrepareDialog hides any section whose
	 * string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It survives recreation through the saved state so dialog
	 * 3 can start the fetch again, and the playlist receiver reopens dialog 3 while it is set and
	 * no task runs.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task. It is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	MetadataTask infoTask;
	/**
	 * Volatile because it can be read off the main thread. isNewHtml compares it with a live
	 * stream URI to decide whether a metadata fetch is started, and it is carried through the
	 * saved state.
	 */
	volatile String lastBadHtml;

	/**
	 * Used by the track info callbacks: forgets the finished fetch and its item.
	 */
	static void resetTrackInfo(Audio480329 activity)
	{
		// Clearing both means a later playlist broadcast sees no pending item and does not reopen
		// the progress dialog.
		activity.infoTask = null;
		activity.pendingItem = null;
	}

	/**
	 * Used by the track info callbacks once the fields are filled: the dialog opens at its top.
	 */
	static void resetTrackInfoScroll(Audio480329 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Used by the track info callbacks before the info dialog opens: the progress dialog is gone.
	 */
	static void prepareTrackInfoDialog(Audio480329 activity)
	{
		// removeDialog rather than dismissDialog, so the next showDialog(3) goes through
		// onCreateDialog and builds a fresh progress dialog.
		activity.removeDialog(3);
	}

	/**
	 * True when the track resources describe a playlist that the manager service must expand. It
	 * gates the JSON load in onCreate, the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first moment both the playlist and the service are present plays track 0;
	 * onCreate starts it as false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, and also null when needsRefresh is
	 * false.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh animation should run. It is kept while the menu item is missing so
	 * onCreateOptionsMenu can start it, and it survives recreation in the saved state.
	 */
	private boolean progressActive;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item.
	 */
	private boolean needsRefresh;
	/**
	 * True while dialog 2 is meant to be visible. The OK and cancel handlers clear it, and
	 * onCreate uses it to shorten the playlist load age.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheBinding cacheBinding;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the app name resource has not been resolved yet; onCreate resolves it once.
	 */
	int appNameRes = -1;
	/**
	 * Pending ringtone request, where 1 is ringtone, 2 is notification and 3 is alarm, along with
	 * the track position. Both are -1 when nothing is pending, and they are kept across the
	 * permission dialogs and the settings screen.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	/**
	 * Refreshed from preferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * ARGB tint used for active controls and icons; applyToolbarTheme replaces both defaults.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * serviceBound follows the connection callbacks, while bindingRequested follows bindService
	 * calls. onStop unbinds only when bindingRequested is set, keeping bind and unbind paired even
	 * if the connection never arrived.
	 */
	private boolean serviceBound = false;
	private boolean bindingRequested = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Visibility the blink runnable applies on its next tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread. Dialog work from metadata callbacks is posted
	 * through it so it runs there.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, or -1. It is reset after use so a
	 * later rebind or refresh does not play it again.
	 */
	private int autoPlayIndex = -1;

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The service is read through the binder's reference, so audioService can still be
			// null here; the checks below guard for that.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// Fills the seek bar, times, title and buttons now that service state can be read.
			updatePlaybackUi();

			// A service already paused on this playlist, for example after the screen was
			// recreated, resumes blinking the current time.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlink();
			}

			// Reconciles playlists: when the service holds the same playlist, that object is
			// adopted so both sides share the current index and state; when it holds none, it gets
			// ours. A different non-empty service playlist is left alone.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Replace the loaded playlist with the one currently set in the audio service.
						playlist = servicePlaylist;
						// startIndex is zeroed and auto-play turned off on every hand-over, so
						// the service waits for an explicit play request instead of resuming on
						// its own.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// The service playlist was empty.  Set it with the one we have.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A launch-requested track takes precedence over the generic pending auto-play of
				// track 0.
				if (autoPlayIndex >= 0)
				{
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Icons follow the stored modes, which may differ from what was shown before binding.
			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag changes here. audioService keeps its last reference, and
			// bindingRequested stays set so onStop still unbinds.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// The shared cache file is loaded when not yet loaded, and the service is then pointed
			// at this screen's own cache file.
			audioCacheService.loadIfNeeded("audio_cache.dat");
			audioCacheService.changeFile("Audio480329_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// The binding is dropped with it, since the service it came from is gone.
			cacheBinding = null;
		}
	};

	// toggles the current time view while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// runs without a timer by reposting this runnable at the end of the run.
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// -1 means the service has no position yet, so the time shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text from a playlist item. The label is the title with its details, falling
	 * back to the URI when there is no title, or empty when there is neither; it is always wrapped
	 * in the listening_to string.
	 */
	private String describeItem(AudioItem item)
	{
		String label = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// With artist "X", album "A" and year "B", the result is "T (X, A, B)"; with only
				// artist "X" it is "T (X)".
				if (hasArtist || hasAlbum || hasYear)
				{
					// Builds "title (artist, album, year)", skipping empty parts. For example,
					// title "T" with only a year "B" gives "T (B)", and with album "A" and
					// year "B" it gives "T (A, B)".
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (!hasAlbum)
					{
						if (hasYear)
						{
							details = details + year;
						}
					}
					else
					{
						details = details + album;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}

				// URL items also show their URI after the title.
				if (item.isUrl())
				{
					// For example, "T (X)" followed by a space and the item's URI; an empty title
					// would give the bare URI.
					label = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else
				{
					label = title;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					label = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, label);
	}

	/**
	 * Second step of setting a sound. The request is stored first because the permission callbacks
	 * only receive the request code. The request code doubles as the permission request code, so
	 * onRequestPermissionsResult maps 1, 2 and 3 back to the same sound types.
	 */
	private void checkPermissionAndSetRingtone(int requestCode, int position)
	{
		permissionRequestCode = requestCode;
		permissionTrackIndex = position;

		// Without storage permission, the request either goes through a rationale dialog or
		// straight to the system prompt; either way it ends in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Audio480329.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								// Declining clears the pending request so a later settings-screen
								// return does not replay it.
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		// request codes: 1 ringtone, 2 notification, 3 alarm
		switch (requestCode)
		{
			case 1:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}
		// Clearing here makes a granted, completed request one-shot.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * The manager replies by local broadcast, which PlaylistManagerReceiver handles only while it
	 * is registered between onStart and onStop. onCreate passes a day as the maximum age, or 0
	 * while track info is shown or being fetched.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		// This results in PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.zalretec.ringtonemobilelegendshd.Audio480329.PlaylistManager.action.LOAD", null, this, Audio480329_PlaylistManager.class);
		intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME", "Audio480329_playlist.json");
		intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the fields dialog 2 reads. Artist, album and year are always emptied, so those
	 * sections hide; the SHOUTcast section is filled only for real stream metadata.
	 */
	private void setTrackInfo(AudioItem item, StreamStatus metadata)
	{
		String shoutcast;
		// The comparison with StreamStatus.empty() is by reference, so only that exact object
		// counts as no metadata.
		if (metadata != null && metadata != StreamStatus.empty())
		{
			String newline = System.getProperty("line.separator");
			// With title "T" and now-playing "N", the title becomes T, a blank line and N; an
			// empty now-playing leaves just "T".
			trackInfoTitle = metadata.getNowPlaying().length() > 0 ? item.title + newline + newline + metadata.getNowPlaying() : item.title;
			// Five lines: online or offline status, current and unique listeners, peak listeners,
			// maximum listeners and bitrate.
			shoutcast = new StringBuilder()
					.append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(newline)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newline)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newline)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called when a metadata fetch finishes. The task fields are cleared at once, while dialog
	 * work is posted to the main thread. Fields are set before showDialog(2) because
	 * onPrepareDialog copies them into the view.
	 */
	void showTrackInfo(final AudioItem item, final StreamStatus metadata)
	{
		infoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed first, so both dialogs are never shown
					// together.
					removeDialog(3);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE tints the icon with the primary color and keeps its drawable; SEQUENTIAL and
	 * anything else reset the drawable and use the secondary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			int color;
			switch (mode)
			{
				case SEQUENTIAL:
				{
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				}

				case SHUFFLE:
				{
					color = primaryColor;
					break;
				}

				default:
				{
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to our playlist and to the service's playlist, updates the icon, stores the
	 * mode and optionally shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
		if (serviceList != null)
		{
			// Set it even if playlist is not.
			serviceList.shuffleMode = mode;

			// The service's list is shuffled only when ours is null or is not the same playlist by
			// isSamePlaylist.
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
				((playlist != null) ? !serviceList.isSamePlaylist(playlist) : true))
			{
				serviceList.shuffle();
			}
		}

		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored as the enum name and read back with valueOf, so a renamed constant would
				// make getShuffleMode throw IllegalArgumentException for an older stored value.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			int color;
			switch (mode)
			{
				case OFF:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				}

				case ONE_TRACK:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				}

				case ALL_TRACKS:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				}

				default:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is updated first, so playback follows the new mode even when no playlist is
	 * loaded; the stored name is read back by getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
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
		{
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument. The cancel
	 * listener covers back presses and outside touches, which reach neither button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of the play and pause buttons is visible. Pause shows only when playing is true
	 * and the service holds this screen's playlist, so another playlist's playback shows Play
	 * here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * service's cache path for it.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * False for a null URI or for one equal to lastBadHtml. onPrepareDialog uses it to decide
	 * whether a live stream's metadata is fetched.
	 */
	private boolean isNewHtml(String sourceUri)
	{
		return sourceUri != null && !sourceUri.equals(lastBadHtml);
	}

	/**
	 * Positions and durations arrive in milliseconds from the service.
	 */
	private static String formatTime(int ms)
	{
		return TimeFormatter.format(ms);
	}

	/**
	 * First step of setting a sound when the app cannot write system settings. It opens the system
	 * screen for this package with request code 50, and onActivityResult resumes from the stored
	 * fields.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		permissionRequestCode = requestCode;
		permissionTrackIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.zalretec.ringtonemobilelegendshd"));
						startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
					}
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	// Hands a freshly loaded playlist to the audio service, keeping its current track and state.
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// When the service's list is a different object from ours, it is kept only if it
				// matches the loaded one; otherwise the service keeps its own playlist untouched.
				Playlist.prepare();
				if (!servicePlaylist.isSameObject(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
					{
						return;
					}
					// The current index is taken from the service list only when it still points
					// at the item the service is playing. Otherwise the playing item is looked up
					// in the loaded list, first as the same object and then by URI; for example, a
					// playing item found by URI at index 5 makes 5 current.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem nowPlayingItem = audioService.getCurrentItem();
						if (nowPlayingItem != null)
						{
							// First try to find it by object, then by URI.
							currentIndex = loadedPlaylist.indexOf(nowPlayingItem);
							if (currentIndex == -1)
							{
								currentIndex = loadedPlaylist.indexOfUri(nowPlayingItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					// An index of -1 or one outside the loaded list leaves its current index as it
					// was.
					if (loadedPlaylist.isValidIndex(currentIndex))
					{
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The playback state is copied so the list shows the same playing or paused state
				// as the service.
				loadedPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast is reused, so rapid messages replace the shown text instead of queuing behind each
	 * other.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means the primary color comes from the toolbar theme's primary text color; without that
	 * theme the previous primaryColor stays. The secondary color is derived from the theme
	 * relative to the primary, or equals it when no theme is found.
	 */
	private void applyToolbarTheme(int newColor)
	{
		if (newColor == -1)
		{
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				newColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, themeId));
				primaryColor = newColor;
			}
		}
		else
		{
			primaryColor = newColor;
		}
		secondaryColor = primaryColor;

		int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeId), primaryColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null)
		{
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
		{
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(primaryColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(primaryColor);
		}

		view = (ImageView) findViewById(R.id.prev);
		if (view != null)
		{
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.next);
		if (view != null)
		{
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with the secondary tint; updateIndicators later gives active
		// modes the primary tint.
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid item, not a live
	 * stream, and telephony for ringtones. Each failure shows a long toast, and only a passing
	 * request starts SetRingtoneService with the item, folder and type.
	 */
	private void setRingtone(int position, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				else
				{
					item = null;
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.zalretec.ringtonemobilelegendshd.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.zalretec.ringtonemobilelegendshd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.zalretec.ringtonemobilelegendshd.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	// Start service for specified list index in the current playlist.
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.TRACK_INDEX", index);
			startService(intent);

			// Clear old reference.
			titleView = null;

			// When not yet bound, the same play intent is used to bind; onServiceConnected then
			// refreshes the UI.
			if (!serviceBound)
			{
				bindingRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private static String getAnalyticsEventName()
	{
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types have names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type)
	{
		int nameRes;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameRes = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameRes = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameRes = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameRes);
	}

	/**
	 * Stores the text before touching the view, so statusText holds it even when the view is not
	 * found.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	/**
	 * Publishes a skeleton playlist with the current modes in the manager's static slot. The
	 * manager then expands it from the four resource arrays and saves the JSON afterwards. The
	 * refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		// This results in PLAYLIST_EXPANDED
		Intent intent = new Intent("com.zalretec.ringtonemobilelegendshd.Audio480329.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio480329_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio480329/playlist_911088_417767_480329";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio480329_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio480329_track_files);
		intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio480329_track_titles);
		intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio480329_track_descriptions);
		intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio480329_track_types);
		intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME", "Audio480329_playlist.json");
		intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Binds the playlist to the list, creating the adapter on first use, and restores the scroll
	 * position saved by savePlaylistState. With the service bound it then handles any requested
	 * auto-play.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio480329));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// scroll the playlist to the last index
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayIndex >= 0)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play fires only when the service is stopped, or paused on another playlist,
				// so it never interrupts playback or restarts this playlist's paused track;
				// autoPlayIndex is consumed either way.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			}
			else
			{
				if (!autoPlayPending)
				{
					return;
				}
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * This named file holds the shuffle and repeat modes, while getPreferences holds this
	 * activity's list position and player state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.zalretec.ringtonemobilelegendshd.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name defaults to OFF's name when missing. The playlist and service fallbacks are
	 * reached only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else
		{
			mode = null;
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.repeatMode;
			}
			if (audioService != null)
			{
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, stored under PLAYLIST_MODE and defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else
		{
			mode = null;
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row so refreshList can scroll back to it, along with the
	 * playlist's player state and current track. NO_POSITION, for example with an empty list, is
	 * stored as 0.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
			{
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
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

	/**
	 * True whenever the service holds a playlist matching ours, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 (API 23), writing system settings is not a runtime grant, so it counts as
	 * allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE, as on a
	 * Wi-Fi-only device, counts as none.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * When the refresh item does not exist yet, progressActive records the request so
	 * onCreateOptionsMenu starts the animation once the item is built.
	 */
	private void startRefreshAnimation()
	{
		boolean pending;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
		{
			pending = true;
		}
		progressActive = pending;
	}

	/**
	 * Zeroes the seek bar and the current time, for example after a stop.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}

	/**
	 * The seek bar is looked up on every call because onStop nulls it. If the service holds our
	 * playlist, the seek bar is enabled and filled; otherwise it is disabled and reset, with
	 * no_track shown, blinking stopped and the list redrawn.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view was found yet or it shows the
					// placeholder, so text set by broadcasts is kept.
					if (titleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String time;
					if (position != -1)
					{
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);

					int length = audioService.getDuration();
					// A duration of -1, meaning unknown, shows as 0:00.
					setTotalTime((length != -1) ? TimeFormatter.format(length) : "0:00");

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					// audio service hasn't loaded a track yet
					seekBar.setProgress(0);
				}

				// The listener is replaced on each call. Only user drags seek, and only while the
				// service plays our playlist; otherwise just the label moves.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// seek in real time while the user drags the slider
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist goes into the manager's static slot before the intent, so the service saves
	 * this object; the reply is PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.zalretec.ringtonemobilelegendshd.Audio480329.PlaylistManager.action.SAVE", null, this, Audio480329_PlaylistManager.class);
		intent.putExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.FILENAME", "Audio480329_playlist.json");
		Audio480329_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void startBlink()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	// Stops blinking and leaves the current time visible.
	private void stopBlink()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both modes are read from preferences, so the icons show the stored modes.
	 */
	private void updateIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public final void onItemClick(int pos)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (pos < 0)
		{
			return;
		}

		playTrack(pos);

		// we consumed the click, so need to do some analytics ourselves
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the playlist position, which onContextItemSelected uses to find the
	 * track again. The ringtone entry appears only on devices with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int pos)
	{
		// group ids: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info
		if (playlist != null && playlist.isValidIndex(pos))
		{
			AudioItem item = playlist.getItem(pos);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled)
			{
				menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled)
			{
				menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled)
			{
				menu.add(4, pos, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio480329_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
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

	/**
	 * On return from the write-settings screen, a granted pending request moves on to the storage
	 * step; if writing is still not allowed, the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50: returning from the system's write settings screen
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && permissionTrackIndex != -1)
				{
					checkPermissionAndSetRingtone(permissionRequestCode, permissionTrackIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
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
	 * Play sends our playlist to the service and starts it at the playlist's current index, or 0
	 * without a playlist. Prev and next go to the service only when it holds our playlist;
	 * otherwise they just move the playlist's cursor and redraw.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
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
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// -1 identifies an item from the options menu rather than a track row, so it goes straight
		// to super.
		if (itemId == -1)
		{
			// options menu
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Track info: the item is stored and the progress dialog opens; onPrepareDialog starts the
		// actual fetch.
		if (groupId == 6)
		{
			// show track info
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(itemId);
				if (track != null)
				{
					track.type.isLiveStream();
					pendingItem = track;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId)
		{
			case 1:
			{
				// ringtone
				if (ringtoneMenuEnabled)
				{
					// Ringtone, notification and alarm each check write-settings access first,
					// then storage permission, and finally call setRingtone.
					if (canWriteSettings())
					{
						checkPermissionAndSetRingtone(1, itemId);
					}
					else
					{
						requestWriteSettingsPermission(1, itemId);
					}
				}
				return true;
			}

			case 2:
			{
				// notification sound
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						checkPermissionAndSetRingtone(2, itemId);
					}
					else
					{
						requestWriteSettingsPermission(2, itemId);
					}
				}
				return true;
			}

			case 3:
			{
				// alarm sound
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						checkPermissionAndSetRingtone(3, itemId);
					}
					else
					{
						requestWriteSettingsPermission(3, itemId);
					}
				}
				return true;
			}

			case 4:
			{
				// share
				if (shareMenuEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(itemId);
						if (track != null)
						{
							String text = describeItem(track);
							String shareText = text.length() == 0
									? getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameRes)) : text;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				return true;
			}

			// Group ids from 11 on act on the track's cache and playback, with the item id as the
			// track position.
			case 11:
			{
				// download the track and play it when ready
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemId);
					if (track != null && track.isCacheable() && !track.type.isLiveStream())
					{
						// Each PendingIntent gets a fresh request code. With flags 0, a matching
						// earlier PendingIntent would otherwise be reused with its old extras,
						// such as another track's index.
						int requestId = PendingIntentIds.next();
						Playlist currentPlaylist = playlist;
						String title = track.title;

						Intent playIntent = new Intent("com.zalretec.ringtonemobilelegendshd.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYLIST_MANAGER_PREFIX", Audio480329_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.TITLE", title);
						}

						// Tell the service how to load the playlist.
						Intent loadIntent = Audio480329_PlaylistManager.createLoadIntent(this, "Audio480329_playlist.json");
						// The pending load intent lets the audio service load this playlist itself
						// when the download fires the play intent.
						playIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, 0));

						PendingIntent autoPlay = PendingIntent.getService(this, requestId, playIntent, 0);
						if (autoPlay == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly; otherwise the same request
						// travels by intent with AUTOPLAY true.
						if (audioCacheService != null)
						{
							audioCacheService.download(track.uri, false, true, autoPlay);
						}
						else
						{
							Intent cacheIntent = new Intent("com.zalretec.ringtonemobilelegendshd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FROM_URI", track.uri);
							cacheIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.AUTOPLAY_INTENT", autoPlay);
							startService(cacheIntent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				return true;
			}

			case 12:
			{
				// download
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemId);
					if (track != null && track.isCacheable() && !track.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.queueDownload(track.uri);
							return true;
						}
						Intent intent = new Intent("com.zalretec.ringtonemobilelegendshd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FROM_URI", track.uri);
						intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				return true;
			}

			case 13:
			{
				// cancel download
				if (playlist != null && audioCacheService != null)
				{
					AudioItem track = playlist.getItem(itemId);
					if (track != null)
					{
						audioCacheService.cancelDownload(track.uri);
					}
				}
				return true;
			}

			case 14:
			case 15:
			{
				// start playback / play track
				playTrack(itemId);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			case 16:
			{
				// pause, only if this is the current track of the playing playlist
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return true;
			}

			case 17:
			{
				// stop, only if this is the current track of the playing playlist
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			}

			case 18:
			{
				// reset playback position
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					// For the current track, playback seeks to 0 as well; other tracks only reset
					// the stored progress, which needs the cache service.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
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
				return true;
			}

			case 19:
			{
				// remove cached track
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemId);
					if (track != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteDownload(track.uri);
							return true;
						}
						Intent intent = new Intent("com.zalretec.ringtonemobilelegendshd.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FROM_URI", track.uri);
						startService(intent);
						return true;
					}
				}
				return true;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores saved state, then picks the
	 * playlist route. The three routes are: use the manager's last playlist while it is busy, load
	 * the expandable playlist from JSON, or build it directly from resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio480329_activity_title);

		// set up the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated layout keep its own id, which onToolbarSwatchReady looks up as
			// R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		// set up the track list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1)
		{
			appNameRes = AppNameResolver.getAppNameRes(this);
		}

		boolean gettingTrackInfo;
		if (savedInstanceState != null)
		{
			// Keys read here must match those written in onSaveInstanceState.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a fetch was interrupted, so info counts as being fetched.
			if (pendingItem != null)
			{
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			// The value read here is not kept.
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		if (!Audio480329_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio480329_track_types, R.array.Audio480329_track_files);
			if (playlistExpandable)
			{
				// we'll probably need to refresh, set that up now.
				needsRefresh = true;
				// A reload while track info is shown or being fetched passes 0 instead of a day.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// Create the local playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio480329/playlist_911088_417767_480329";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio480329_track_files, R.array.Audio480329_track_titles,
						R.array.Audio480329_track_descriptions, R.array.Audio480329_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		}
		else
		{
			// The manager's last playlist is shown until its broadcast brings the new one.
			playlist = Audio480329_PlaylistManager.getLoadedPlaylist();
			if (playlist != null)
				refreshList();
			if (savedInstanceState == null)
			{
				// Only a fresh start recomputes these; a recreation keeps the restored values.
				needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio480329_track_types, R.array.Audio480329_track_files);
			}
			if (Audio480329_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Volume keys then adjust music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		// -1 takes the colors from the toolbar theme until a swatch arrives.
		applyToolbarTheme(-1);
	}

	/**
	 * Dialog 2 shows the track info and dialog 3 the indeterminate progress while it is fetched.
	 * Cancelling dialog 3 cancels the task and clears the pending item, so the fetch is not
	 * restarted.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
			{
				// track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// Clearing the flag on OK or cancel keeps a recreated activity
								// from reopening the dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			}

			case 3:
			{
				// getting track info
				ProgressDialog gettingInfoDialog = new ProgressDialog(this);
				gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
				gettingInfoDialog.setIndeterminate(true);
				gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;

							removeDialog(3);
						}
					}
				});
				return gettingInfoDialog;
			}

			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * Share is shown as a permanent action when enabled. Refresh is kept only when needsRefresh is
	 * set, and a recorded refresh request starts now that its item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needsRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// The blink timer posts to the main looper and would keep this screen alive.
		if (blinker != null)
			blinker.stop();
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Repeat items count as handled only with a playlist. The shuffle items report false, so after
	 * applying the mode the item also reaches super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			}

			case R.id.refresh:
			{
				savePlaylistState();
				expandPlaylist();

				// we consumed the click, so need to do some analytics ourselves
				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				consumed = true;
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
					break;
				}
				consumed = false;
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
					break;
				}
				consumed = false;
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
					break;
				}
				consumed = false;
				break;
			}

			case R.id.share:
			{
				String text = "";

				// The service's now-playing text is shared only when it is not the placeholder.
				// URL items also get their URI appended.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}

					AudioItem serviceItem = audioService.getCurrentItem();
					if (serviceItem != null && serviceItem.isUrl())
					{
						if (text.length() > 0)
						{
							text = text + " ";
						}
						text = text + serviceItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// describeItem always wraps the label in listening_to, so this branch never
					// leaves text empty.
					text = describeItem(playlist.getCurrentItem());
				}

				String shareText = text.length() == 0
						? getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameRes)) : text;

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);

				consumed = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				consumed = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				consumed = false;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				consumed = true;
				break;
			}

			default:
			{
				consumed = false;
				break;
			}
		}

		if (!consumed)
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position and player state are saved every time the screen leaves the
		// foreground.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// Each of the five sections is shown only when its text is non-empty, and otherwise
			// its heading, line and text are all hidden.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// restore the saved scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the restored text is laid out; an
							// immediate scroll could be clamped to the old height.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// A live stream's metadata is fetched unless its URI equals lastBadHtml, in which
				// case the dialog opens at once with empty status.
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						pendingItem = item;
						StreamMetadataTask streamTask = new StreamMetadataTask(new Audio480329_TrackMetadataCallback(this, item));
						infoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamStatus.empty());
					return;
				}

				pendingItem = item;
				if (item.isAsset())
				{
					// A dialog restored before the playlist is in waits: the playlist receiver
					// shows it again.
					if (playlist == null)
						return;
					AssetMetadataTask assetTask = new AssetMetadataTask(new Audio480329_TrackInfoDialogCallback(this, item));
					infoTask = assetTask;
					try
					{
						String uri = item.uri;
						String folder = playlist.folder;
						// With folder "f" and URI "a.mp3" the path is "f/a.mp3"; a null or empty
						// folder leaves "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						// An asset that cannot be opened clears the fetch and posts the show
						// runnable for the item instead.
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Audio480329_ShowTrackInfoRunnable(this, item));
						}
						return;
					}
				}

				HttpMetadataTask httpTask = new HttpMetadataTask(new Audio480329_TrackInfoDialogCallback(this, item));
				infoTask = httpTask;
				httpTask.execute(new String[]{item.uri});
				return;
			}

			// No pending item leaves nothing to fetch, so the error runnable is posted.
			if (handler != null)
			{
				handler.post(new Audio480329_TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				MenuItem subItem = shuffleSubMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = (repeatMode == Playlist.RepeatMode.ALL_TRACKS) ? R.id.repeat_mode_all :
						 (repeatMode == Playlist.RepeatMode.ONE_TRACK) ? R.id.repeat_mode_single :
						 R.id.repeat_mode_off;

				MenuItem subItem = repeatSubMenu.findItem(id);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared for every code, whether granted, denied or unknown.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On return to an expandable playlist, the manager's status decides the next step:
		// EXPANDED expands again, and SAVED reloads the JSON with a one-day maximum age.
		if (playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus status = Audio480329_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The pending item is written only when set, so onCreate reads null otherwise.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live view only while dialog 2 is showing; otherwise
		// no offset is written and onCreate restores 0.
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
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the audio service and registers the three local receivers. bindingRequested keeps
	 * this from binding twice when playTrack has already bound. The UI is then refreshed from
	 * whatever service state is known.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindingRequested)
		{
			bindingRequested = true;

			// bind the service and start it.
			Intent intent = new Intent("com.zalretec.ringtonemobilelegendshd.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.zalretec.ringtonemobilelegendshd.broadcast.STATE_CHANGED");
			filter.addAction("com.zalretec.ringtonemobilelegendshd.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalretec.ringtonemobilelegendshd.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalretec.ringtonemobilelegendshd.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalretec.ringtonemobilelegendshd.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.zalretec.ringtonemobilelegendshd.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zalretec.ringtonemobilelegendshd.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.zalretec.ringtonemobilelegendshd.Audio480329.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalretec.ringtonemobilelegendshd.Audio480329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalretec.ringtonemobilelegendshd.Audio480329.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalretec.ringtonemobilelegendshd.Audio480329.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalretec.ringtonemobilelegendshd.Audio480329.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio480329_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding mirrors the bind in onStart or playTrack, and both flags are reset so the next
		// onStart binds again.
		if (bindingRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindingRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached views makes the next use look them up again.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// -1 means the swatch supplied no color, so only the text tint is applied.
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
		// do nothing - the audio keeps playing in the background.
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.zalretec.ringtonemobilelegendshd.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.zalretec.ringtonemobilelegendshd.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED adopt the manager's playlist and keep the stored modes, NOT_LOADED falls
	 * back to expanding, and an ERROR with ERROR_EXPANDING stops the refresh animation.
	 * PLAYLIST_SAVED needs no action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.zalretec.ringtonemobilelegendshd.Audio480329.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced. It is true when the service exists and
				// holds either no playlist or one matching the old playlist, so another playlist
				// the service is playing is not overwritten.
				boolean updateService = !(audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

				// preserve existing repeat/shuffle mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio480329_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					// A track info request that arrived before the playlist is resumed now.
					if (pendingItem != null && infoTask == null)
						showDialog(3);
					updateIndicators();
					// The loaded list is saved back, keeping the stored JSON in step with the
					// applied modes.
					savePlaylist();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlink();
					}
				}
				return;
			}

			if ("com.zalretec.ringtonemobilelegendshd.Audio480329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}

			if ("com.zalretec.ringtonemobilelegendshd.Audio480329.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateService = !(audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

				// preserve existing repeat/shuffle mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio480329_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (pendingItem != null && infoTask == null)
						showDialog(3);
					updateIndicators();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
				return;
			}

			if (!"com.zalretec.ringtonemobilelegendshd.Audio480329.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.zalretec.ringtonemobilelegendshd.Audio480329.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					if (status == PlaylistStatus.ERROR_EXPANDING)
					{
						stopRefreshAnimation();
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Mirrors the audio service's broadcasts on this screen, but only while the service holds this
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
			{
				// our playlist isn't playing.  ignore broadcast.
				return;
			}

			if ("com.zalretec.ringtonemobilelegendshd.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.STATE");
				intent.getIntExtra("com.zalretec.ringtonemobilelegendshd.extra.PLAYER_TYPE", 0);

				// valueOf throws for a null or unknown state name, so the service must send a
				// PlaybackState constant name.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// The title is blanked when it was a real title; an existing no_track
					// placeholder is kept.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					// Paused shows Play and blinks the current time until playback resumes or
					// stops.
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;

					default:
						break;
				}
				// The list is redrawn after every state change so the rows show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.zalretec.ringtonemobilelegendshd.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position defaults to 0 when the extra is missing.
					int position = intent.getIntExtra("com.zalretec.ringtonemobilelegendshd.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(formatTime(position));
				}
				return;
			}

			if ("com.zalretec.ringtonemobilelegendshd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0)
				{
					// A stopped service's text is ignored once a title is already shown.
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					// An empty or missing text shows the no_track placeholder.
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}

			if (!"com.zalretec.ringtonemobilelegendshd.broadcast.TRACK_CHANGED".equals(action)
					&& "com.zalretec.ringtonemobilelegendshd.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; TRACK_CHANGED needs no action here.
				String msg = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.ERROR_MESSAGE");
				if (msg != null)
				{
					setTrackTitle(msg);
				}
			}
		}
	}

	// Brings the cache states of the playlist's tracks in line with the files and the player.
	final class CacheSyncTask extends AsyncTask<Object, Void, Object>
	{
		/**
		 * Must be assigned before execute, because doInBackground dereferences it.
		 */
		Audio480329 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean needNotify = false;

			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				boolean downloadingAllowed = DownloadPolicy.keepDownloaded();
				boolean autoDownloadingAllowed = DownloadPolicy.downloadQueued();

				if (activity.audioService != null)
				{
					boolean isActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another playlist, tracks are compared with an empty
					// item instead of the service's current one.
					AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// Cancellation is checked between tracks, so a cancelled sync stops after the
					// track in progress.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;
							boolean isCurrent = track.matches(currentItem);
							if (activity.audioCacheService.hasEntry(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									// A downloaded flag is cleared when downloads are not kept or
									// the file is gone.
									if (!(downloadingAllowed && activity.isCachedFilePresent(cacheItem.path)))
									{
										activity.audioCacheService.setDownloaded(uri, false);
										needNotify = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (downloadingAllowed && activity.isCachedFilePresent(cacheItem.path))
									{
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									needNotify = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								if (autoDownloadingAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (track.isCacheable() && !track.type.isLiveStream())
									{
										activity.audioCacheService.queueDownload(track.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActive || !isCurrent))
								{
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									needNotify = true;
								}
							}

							if (isActive && isCurrent)
							{
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									// A current track that is neither playing nor paused keeps its
									// cache state.
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setState(uri, newState);
								needNotify = true;
							}
						}
					}
				}
				else
				{
					// just sync the cache states with the filesystem
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;
							if (activity.audioCacheService.hasEntry(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									if (downloadingAllowed && activity.isCachedFilePresent(cacheItem.path))
									{
										continue;
									}
									activity.audioCacheService.setDownloaded(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (downloadingAllowed && activity.isCachedFilePresent(cacheItem.path))
									{
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								needNotify = true;
							}
						}
					}
				}
			}

			// Boxed because the AsyncTask result type is Object.
			return new Boolean(needNotify);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean needNotify = (Boolean) result;
			// Runs on the main thread, and redraws only for a sync that changed something and was
			// not cancelled.
			if (!isCancelled() && needNotify && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
