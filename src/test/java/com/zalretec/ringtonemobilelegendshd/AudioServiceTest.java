/*
 * Robolectric tests of AudioService driven by intents sent to onStartCommand. setUp gives every
 * ShadowMediaPlayer source a one-second duration and records each local broadcast in events as one
 * string: the STATE extra, else "text:" plus the now-playing text, else the error message. Helpers
 * build the 325 or 326 playlist from its resource arrays, send an action with a track index, and
 * advance the clock by one track length. The tests check state order, the notification, seeking,
 * skipping, repeat and shuffle at a track's end, a missing asset, and a play that must wait for
 * its playlist to load.
 */
package com.zalretec.ringtonemobilelegendshd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    private static final String P = "com.zalretec.ringtonemobilelegendshd.";
    private static final String ID = P + "Audio480325";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<String>();
    private AudioService service;

    @Before
    public void setUp()
    {
        // MediaInfo(1000, 0) means a 1000 ms duration and no preparation delay, so finishTrack's
        // one-second idle plays a track to its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        // An intent's categories must all appear in the filter, so adding CATEGORY_DEFAULT lets
        // broadcasts that carry it through, as the loaded-playlist broadcast below does.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                String state = intent.getStringExtra(P + "extra.STATE");
                String text = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
                events.add(state != null ? state : text != null ? "text:" + text : intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    private Playlist playlist(String screen)
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // For Audio480325 this gives the path Audio480325/playlist_911088_417767_480325, because
        // substring(5) drops the leading Audio.
        expander.path = screen + "/playlist_911088_417767_" + screen.substring(5);
        expander.id = P + screen;
        // Only Audio480326 is matched here, and any other name gets Audio480325's arrays.
        return screen.equals("Audio480326")
                ? expander.withResources(context, R.array.Audio480326_track_files, R.array.Audio480326_track_titles, R.array.Audio480326_track_descriptions, R.array.Audio480326_track_types).build()
                : expander.withResources(context, R.array.Audio480325_track_files, R.array.Audio480325_track_titles, R.array.Audio480325_track_descriptions, R.array.Audio480325_track_types).build();
    }

    private void send(String action, int index)
    {
        // Tests pass -1 where the action needs no track index.
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        // Idling runs the service's posted work and broadcasts before the next assertion.
        ShadowLooper.idleMainLooper();
    }

    /** Plays to the end of the current track and returns the index that follows it. */
    private int finishTrack()
    {
        shadowOf(context.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Returns -1 when playback stopped instead of moving on, and otherwise the index the
        // playlist moved to.
        return service.isStopped() ? -1 : service.getPlaylist().getCurrentIndex();
    }

    @Test
    public void playPauseSeekSkipAndStop()
    {
        Playlist playlist = playlist("Audio480325");
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        // The now-playing text is sent before the Preparing and Playing states.
        assertEquals(Arrays.asList("text:Tone 1 (220 Hz)", "Preparing", "Playing"), events);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Tone 1 (220 Hz)", shadowOf(notification).getContentTitle());
        // The notification's content intent opens the Audio480325 screen with fromNotification set
        // to true.
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ID, screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        service.seekTo(500);
        ShadowLooper.idleMainLooper();
        assertEquals(500, service.getPosition());
        send(service.getPlayAction(), -1);
        assertEquals("Playing", events.get(events.size() - 1));
        // Resumed where it was paused, not from the start.
        assertTrue(service.getPosition() >= 500);

        send(service.getNextAction(), -1);
        assertEquals("Tone 2 (233 Hz)", service.getCurrentItem().title);
        send(service.getPreviousAction(), -1);
        assertEquals(playlist.getItem(0), service.getCurrentItem());
        send(service.getStopAction(), -1);
        // Stop sends Stopped and then an empty text, and it also leaves the foreground.
        assertEquals(Arrays.asList("Stopped", "text:"), events.subList(events.size() - 2, events.size()));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void trackEndFollowsRepeatMode()
    {
        service.setPlaylist(playlist("Audio480325"));
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 0);
        // With OFF, the end of track 0 moves to index 1, and the end of track 1 stops playback.
        assertEquals(1, finishTrack());
        assertEquals(-1, finishTrack());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        // ONE_TRACK replays index 1. Switching to ALL_TRACKS then wraps from 1 back to 0.
        assertEquals(1, finishTrack());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(0, finishTrack());
    }

    @Test
    public void shufflePlaysEveryTrackOncePerRound()
    {
        Playlist playlist = playlist("Audio480326");
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        // The order is shuffled with index 2 current, and play with -1 starts there, so 2 is
        // recorded first.
        playlist.shuffle();
        service.setPlaylist(playlist);
        send(service.getPlayAction(), -1);
        List<Integer> played = new ArrayList<Integer>(Arrays.asList(2));
        for (int i = 1; i < 8; ++i)
            played.add(finishTrack());
        // The first four indices are 0 to 3 in some order, and the next four repeat that order
        // exactly, so with ALL_TRACKS one shuffled order serves every round.
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 3)), new HashSet<Integer>(played.subList(0, 4)));
        assertEquals(played.subList(0, 4), played.subList(4, 8));
    }

    @Test
    public void missingAssetReportsErrorAndStops()
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio480325/playlist_911088_417767_480325";
        // One ASSET entry whose file is not among the assets.
        service.setPlaylist(expander.expand(new String[] { "missing.ogg" }, new String[] { "Missing" }, new String[] { "" }, new String[] { "ASSET" }).build());
        send(service.getPlayAction(), 0);
        // The error message arrives last, after Stopped and the cleared text.
        assertEquals(Arrays.asList("text:Missing", "Stopped", "text:", "Unable to play Missing"), events);
        assertTrue(service.isStopped());
    }

    @Test
    public void playWaitsForItsPlaylistToLoad()
    {
        // The load intent targets Audio480325_PlaylistManager, and wrapping it in a PendingIntent
        // lets the service start it itself.
        Intent load = new Intent(P + "Audio480325.PlaylistManager.action.LOAD").setClassName(context, ID + "_PlaylistManager");
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", ID)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", P + "Audio480325.PlaylistManager.")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, load, 0)), 0, 1);
        // With no playlist yet, play must first start the load intent.
        assertEquals(load.getAction(), shadowOf(context).getNextStartedService().getAction());

        Playlist playlist = playlist("Audio480325");
        // The playlist is handed over through onPlaylistLoaded, and the broadcast after it carries
        // only the id. The service then plays index 1, as the waiting play intent asked.
        AudioService.onPlaylistLoaded(playlist);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(P + "Audio480325.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "PlaylistManager.extra.PLAYLIST_ID", ID));
        ShadowLooper.idleMainLooper();
        assertEquals(playlist, service.getPlaylist());
        assertEquals(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }
}
