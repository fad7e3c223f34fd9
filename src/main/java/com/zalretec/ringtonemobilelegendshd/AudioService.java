/*
 * Plays one Playlist at a time through a MediaPlayer that is rebuilt for every track, driven by
 * start intents and by calls from bound screens. PLAY naming a playlist id the service does not
 * hold goes through loadAndPlay: it registers for the manager's PLAYLIST_LOADED broadcast, fires
 * the manager's load PendingIntent, and plays once the static loadedPlaylist carries the pending
 * id. Every change of track, title, state and position goes out as a local broadcast with the
 * default category. setState also copies the state into the playlist and keeps the service in the
 * foreground while a track plays.
 */
package com.zalretec.ringtonemobilelegendshd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's playlist, started with the actions below and bound by the screens. Its state,
 * position, title and errors go out as local broadcasts; while a track plays it runs in the
 * foreground with a notification that opens the playlist's screen.
 */
public class AudioService extends Service
{
    /**
     * isPrepared counts only Playing and Paused; Preparing covers the gap between prepareAsync and
     * onPrepared, when position and duration report -1.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Prefix of every action, extra and broadcast name here; receivers must use the same full
     * strings, and every broadcast carries CATEGORY_DEFAULT.
     */
    private static final String PREFIX = "com.zalretec.ringtonemobilelegendshd.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    /**
     * The channel is created on Android O and later each time a notification is built; the fixed
     * NOTIFICATION_ID makes each startForeground replace the same notification.
     */
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The playlist that a manager loaded or expanded last, handed to the service on the manager's
     * worker thread. A PLAY that waits for its playlist takes it when PLAYLIST_LOADED arrives.
     */
    private static volatile Playlist loadedPlaylist;

    /**
     * Written by the screens after setPlaylist; a pending autoplay plays this index once its
     * playlist is loaded.
     */
    public int startIndex;

    /**
     * Main-thread handler that drives positionUpdater; setState removes the pending update before
     * posting again, so at most one chain of updates runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One listener object serves prepared, completion and error events for every MediaPlayer the
     * service creates.
     */
    private final PlayerListener playerListener = new PlayerListener();
    private LocalBroadcastManager broadcastManager;
    /**
     * Null before the first track and after releasePlayer; startTrack makes a new one for each
     * track.
     */
    private MediaPlayer player;
    /**
     * Set by a bound screen through setPlaylist or by the load receiver; PLAY, PREVIOUS and NEXT
     * do nothing while it is null.
     */
    private Playlist playlist;
    /**
     * The item the player was opened for, kept apart from the playlist's cursor; play compares the
     * two by reference to decide whether a paused track may resume.
     */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True while a PLAY waits for its playlist to load; a screen that takes over clears it.
     */
    private boolean autoPlay;
    /**
     * Id the load receiver waits for; loaded broadcasts and handed-over playlists with any other
     * id are ignored.
     */
    private String pendingPlaylistId;
    /**
     * At most one is registered: a new loadAndPlay unregisters the previous one, and onDestroy
     * unregisters a leftover.
     */
    private BroadcastReceiver loadReceiver;

    /**
     * Sends the position once a second while playing.
     */
    private final Runnable positionUpdater = new Runnable()
    {
        // Stops rescheduling itself once state leaves Playing, so pausing or stopping needs no
        // separate cancel; e.g. at 12 s in it sends about 12000, then about 13000 a second later.
        public void run()
        {
            if (state == PlaybackState.Playing)
            {
                sendPosition(player.getCurrentPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Called from the manager's worker thread; the volatile field lets the main-thread receiver
     * see the playlist written here.
     */
    static void onPlaylistLoaded(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Same hand-over as onPlaylistLoaded; the receiver treats an expanded playlist exactly like a
     * loaded one.
     */
    static void onPlaylistExpanded(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set before any send or receiver registration, all of which happen after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder built around this instance.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_NOT_STICKY, returned below, keeps the system from restarting the service with a
        // null intent after killing it.
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action))
        {
            // -1, the default when the extra is missing, lets play choose the current track or the
            // first.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            // E.g. holding playlist A, PLAY with id B loads B first, while PLAY with id A or with
            // no id plays from A at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
                loadAndPlay(intent, playlistId, index);
            else
                play(index);
        }
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_PREVIOUS.equals(action))
        {
            // previous wraps to the last track, so on a non-empty playlist it returns true and a
            // fresh player starts.
            if (playlist != null && playlist.previous())
                startTrack();
        }
        else if (ACTION_NEXT.equals(action))
        {
            // A manual advance ignores the repeat mode and wraps past the last track.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
                startTrack();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // The updater is removed before the player is released, so it cannot run against a
        // released player.
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        if (loadReceiver != null)
            broadcastManager.unregisterReceiver(loadReceiver);
        super.onDestroy();
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /**
     * True when the current track comes from the network rather than the app's assets.
     */
    public boolean isStreaming()
    {
        return currentItem != null && !currentItem.isAsset();
    }

    public boolean hasTrack()
    {
        return currentItem != null;
    }

    /**
     * The current track's title, or "" when there is none.
     */
    public String getNowPlayingText()
    {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /**
     * Milliseconds into the track, or -1 while no track is prepared.
     */
    public int getPosition()
    {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * The track's length in milliseconds, or -1 while unknown.
     */
    public int getDuration()
    {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int ms)
    {
        if (isPrepared())
        {
            // The position broadcast carries the requested value at once instead of waiting for
            // the next one-second update.
            player.seekTo(ms);
            sendPosition(ms);
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // With no playlist the defaults OFF here and SEQUENTIAL for shuffle are reported.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Sets the repeat mode of the held playlist, which decides what follows the end of a track.
     */
    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    /**
     * False cancels a PLAY that still waits for its playlist to load.
     */
    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    /**
     * Plays the track at index, -1 meaning the playlist's current one (or the first). A paused
     * current track resumes.
     */
    private void play(int index)
    {
        // A PLAY that arrives before setPlaylist or before a load finishes is dropped.
        if (playlist == null)
            return;
        if (index == -1)
            index = Math.max(playlist.getCurrentIndex(), 0);
        // Resuming needs all three: Paused, the same index, and the same AudioItem object; the
        // reference check stops a replaced playlist from resuming a different track at that index.
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex() && currentItem == playlist.getItem(index))
        {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // An invalid index clears the cursor to -1, so nothing starts and any old player keeps its
        // state; e.g. index 7 in a 5-track playlist does nothing.
        playlist.setCurrentIndex(index);
        if (playlist.getCurrentItem() != null)
            startTrack();
    }

    /**
     * Asks the manager named in the intent to load the playlist, and plays the track once the
     * manager has handed it over.
     */
    private void loadAndPlay(Intent intent, String playlistId, int index)
    {
        // The receiver below reads these fields; a screen that clears autoPlay before the playlist
        // arrives keeps the service from taking the loaded playlist and from playing.
        pendingPlaylistId = playlistId;
        startIndex = index;
        autoPlay = true;
        if (loadReceiver != null)
            broadcastManager.unregisterReceiver(loadReceiver);
        loadReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent broadcast)
            {
                // Read once so the id check and the assignment use the same playlist, even if a
                // manager hands over another one meanwhile.
                Playlist loaded = loadedPlaylist;
                // Both the broadcast and the handed-over playlist must carry the pending id;
                // otherwise the receiver stays registered for a later broadcast.
                if (!pendingPlaylistId.equals(broadcast.getStringExtra(PREFIX + "PlaylistManager.extra.PLAYLIST_ID"))
                        || loaded == null || !pendingPlaylistId.equals(loaded.id))
                    return;
                // Unregistered on the first match, so a later PLAYLIST_LOADED for the same id does
                // not start playback again.
                broadcastManager.unregisterReceiver(this);
                loadReceiver = null;
                if (autoPlay)
                {
                    autoPlay = false;
                    playlist = loaded;
                    play(startIndex);
                }
            }
        };
        // The action is the manager's own prefix, taken from the intent, followed by
        // broadcast.PLAYLIST_LOADED; because the filter lists CATEGORY_DEFAULT, broadcasts sent
        // with that category still match.
        IntentFilter filter = new IntentFilter(intent.getStringExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX") + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(loadReceiver, filter);
        // The receiver is registered before the load is requested, so a manager that answers at
        // once is not missed; a cancelled PendingIntent is only logged, and the receiver keeps
        // waiting.
        try
        {
            ((PendingIntent)intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT")).send();
        }
        catch (PendingIntent.CanceledException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Opens and prepares the playlist's current item. Asset tracks lie under the playlist's folder.
     */
    private void startTrack()
    {
        // The old player is released first, so only one MediaPlayer exists; TRACK_CHANGED and the
        // new title go out before preparing starts.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        sendNowPlayingText();
        player = new MediaPlayer();
        player.setOnPreparedListener(playerListener);
        player.setOnCompletionListener(playerListener);
        player.setOnErrorListener(playerListener);
        try
        {
            if (currentItem.isAsset())
            {
                String folder = playlist.folder;
                // A null or empty folder opens the uri as given; e.g. folder "sounds" and uri
                // "a.mp3" open "sounds/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri);
                // The offset and length pick the track out of the asset's file; the descriptor may
                // be closed once the data source is set.
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            else
                player.setDataSource(currentItem.uri);
            // Preparing is broadcast before prepareAsync; onPrepared starts playback later, and
            // position and duration read -1 until then.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        }
        catch (IOException e)
        {
            // An asset that cannot be opened or a data source that is refused ends in fail, which
            // stops and broadcasts ERROR.
            fail();
        }
    }

    private void pause()
    {
        // Only a playing track pauses; during Preparing the call is ignored, so the track still
        // starts once prepared.
        if (state == PlaybackState.Playing)
        {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        releasePlayer();
        // Clearing currentItem makes the title broadcast below carry "", and stopForeground(true)
        // also removes the notification.
        currentItem = null;
        setState(PlaybackState.Stopped);
        sendNowPlayingText();
        stopForeground(true);
    }

    /**
     * Stops, then reports that the current track cannot be played.
     */
    private void fail()
    {
        // The message is built before stop because stop clears currentItem, which would leave the
        // title empty.
        String message = getString(R.string.error_unable_to_play, getNowPlayingText());
        stop();
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        send(intent);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            // Releasing frees the native player; nulling the field lets the null check above skip
            // a second release.
            player.release();
            player = null;
        }
    }

    private boolean isPrepared()
    {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        // The state is copied into the playlist so screens holding the same Playlist object see
        // it, and toJson saves it.
        if (playlist != null)
            playlist.playerState = newState;
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        // PLAYER_TYPE is always STREAM's ordinal, the enum's only value.
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
        send(intent);
        // Every transition cancels the pending update; only Playing starts a new chain, which
        // sends the position at once.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing)
        {
            handler.post(positionUpdater);
            // Runs on every entry to Playing, resume included, and rebuilds the notification with
            // the current title.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void sendNowPlayingText()
    {
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        send(intent);
    }

    private void sendPosition(int ms)
    {
        Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", ms);
        send(intent);
    }

    private void send(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The playing notification; it opens the playlist's screen, whose class name is the playlist id.
     */
    private Notification buildNotification()
    {
        // Channels exist only from Android O on; creating one with an existing id again is
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // playlist.id is used as an activity class name in this package; with request code 0 and
        // FLAG_UPDATE_CURRENT each new notification reuses the same PendingIntent with updated
        // extras.
        Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }

    /**
     * Starts a prepared track, goes on by the playlist's repeat and shuffle modes when one ends,
     * and stops with an error when the player fails.
     */
    private class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
    {
        @Override
        public void onPrepared(MediaPlayer mp)
        {
            // Playback starts here rather than in startTrack, which is what lets prepareAsync
            // leave the main thread free.
            mp.start();
            setState(PlaybackState.Playing);
        }

        @Override
        public void onCompletion(MediaPlayer mp)
        {
            // TRACK_ENDED lets the repeat mode decide: ONE_TRACK replays the same index through a
            // fresh player, and OFF stops after the last track.
            if (playlist.advance(Playlist.AdvanceReason.TRACK_ENDED))
                startTrack();
            else
                stop();
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra)
        {
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion.
            fail();
            return true;
        }
    }
}
