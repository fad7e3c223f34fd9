/*
 * Drives each of the nine playlist managers through the intents an activity would send, running
 * them with Robolectric's IntentService controller and collecting their local broadcasts in
 * received. A test builds the skeleton playlist the activities build and stores it through the
 * manager's static setter. It then sends LOAD, EXPAND or CANCEL intents named after the screen and
 * checks three things: the broadcast sequence, the status the manager reports, and the static
 * playlist the manager holds. The M record papers over the managers' differing names for their
 * static accessors. The last test pairs a manager with an AudioService to see which playlist a
 * waiting PLAY receives.
 */
package com.zalretec.ringtonemobilelegendshd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The nine playlist managers, driven as the host drives an IntentService; the test plays the
 * activity's part (skeleton playlist, intents, a local broadcast receiver).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private static final String P = "com.zalretec.ringtonemobilelegendshd.";
    /**
     * Every extra name starts with this prefix, for example X + "FILENAME".
     */
    private static final String X = P + "PlaylistManager.extra.";

    /** A manager with its own names for the static current-playlist setter/getter and status reader. */
    private record M(Class<? extends IntentService> type, Consumer<Playlist> set, Supplier<Playlist> get,
            Function<ContextWrapper, PlaylistStatus> status)
    {
        /**
         * Drops the suffix, so Audio480325_PlaylistManager becomes Audio480325. That name also
         * prefixes the screen's resources, files and intent actions.
         */
        String screen()
        {
            return type.getSimpleName().replace("_PlaylistManager", "");
        }
    }

    /**
     * Kept as constants so single-manager tests can name them; all three are also in MANAGERS.
     */
    private static final M M25 = new M(Audio480325_PlaylistManager.class, Audio480325_PlaylistManager::setCurrentPlaylist, Audio480325_PlaylistManager::getCurrentPlaylist, Audio480325_PlaylistManager::getStatus);
    private static final M M26 = new M(Audio480326_PlaylistManager.class, Audio480326_PlaylistManager::setCurrentPlaylist, Audio480326_PlaylistManager::getCurrentPlaylist, Audio480326_PlaylistManager::loadStatus);
    private static final M M35 = new M(Audio480335_PlaylistManager.class, Audio480335_PlaylistManager::setCurrentPlaylist, Audio480335_PlaylistManager::getCurrentPlaylist, Audio480335_PlaylistManager::getStatus);
    private static final M[] MANAGERS = {
        M25, M26,
        new M(Audio480329_PlaylistManager.class, Audio480329_PlaylistManager::setLoadedPlaylist, Audio480329_PlaylistManager::getLoadedPlaylist, Audio480329_PlaylistManager::readStatus),
        new M(Audio480330_PlaylistManager.class, Audio480330_PlaylistManager::setLastPlaylist, Audio480330_PlaylistManager::getLastPlaylist, Audio480330_PlaylistManager::getStatus),
        new M(Audio480331_PlaylistManager.class, Audio480331_PlaylistManager::setCurrentPlaylist, Audio480331_PlaylistManager::getCurrentPlaylist, Audio480331_PlaylistManager::getStatus),
        new M(Audio480334_PlaylistManager.class, Audio480334_PlaylistManager::setCurrentPlaylist, Audio480334_PlaylistManager::getCurrentPlaylist, Audio480334_PlaylistManager::readStatus),
        M35,
        new M(Audio480336_PlaylistManager.class, Audio480336_PlaylistManager::setCurrentPlaylist, Audio480336_PlaylistManager::getCurrentPlaylist, Audio480336_PlaylistManager::readStatus),
        new M(Audio480337_PlaylistManager.class, Audio480337_PlaylistManager::setCurrentPlaylist, Audio480337_PlaylistManager::getCurrentPlaylist, Audio480337_PlaylistManager::readStatus),
    };

    private final Application app = RuntimeEnvironment.getApplication();
    /** Action suffixes ("broadcast.X") and STATUS extras of the broadcasts received, in order. */
    private final List<String> received = new ArrayList<String>();

    /**
     * Each call clears received and adds a new receiver. Actions contain the screen name, so
     * receivers left over from earlier managers ignore this manager's broadcasts.
     */
    private void listen(M m)
    {
        received.clear();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
            filter.addAction(P + m.screen() + ".PlaylistManager.broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                String status = intent.getStringExtra(X + "STATUS");
                // For example, a broadcast.PLAYLIST_NOT_LOADED action with STATUS NOT_FOUND is
                // stored as "PLAYLIST_NOT_LOADED NOT_FOUND". Without a STATUS extra, only the
                // suffix is stored.
                received.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private Intent intent(M m, String action, String filename)
    {
        // An explicit component plus a screen-specific action, such as
        // ...Audio480325.PlaylistManager.action.LOAD. The filename may be null, as it is for
        // CANCEL.
        return new Intent(P + m.screen() + ".PlaylistManager.action." + action, null, app, m.type()).putExtra(X + "FILENAME", filename);
    }

    private Intent load(M m, String filename, long maxAge)
    {
        // A file saved just before loads as FRESH with a max age of 0. A max age of 10 ms against
        // a file 20 ms old gives STALE.
        return intent(m, "LOAD", filename).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    /** The skeleton that the activities hand to their manager before EXPAND. */
    private Playlist skeleton(M m)
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // Same folder scheme the screens use, for example
        // Audio480325/playlist_911088_417767_480325.
        expander.path = m.screen() + "/playlist_911088_417767_" + m.screen().substring(5);
        expander.id = P + m.screen();
        Playlist playlist = expander.build();
        // The skeleton goes into the manager's static slot, where the EXPAND finds it, so this
        // must happen before EXPAND runs.
        m.set().accept(playlist);
        return playlist;
    }

    private Intent expand(M m)
    {
        String screen = m.screen();
        // With SAVE_AFTER_EXPANDING, the manager writes <screen>_playlist.json and sends
        // PLAYLIST_SAVED after PLAYLIST_EXPANDED.
        return intent(m, "EXPAND", screen + "_playlist.json").putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", array(screen + "_track_files"))
                .putExtra(X + "TITLES_RES_ID", array(screen + "_track_titles"))
                .putExtra(X + "DESCRIPTIONS_RES_ID", array(screen + "_track_descriptions"))
                .putExtra(X + "TRACK_TYPES_RES_ID", array(screen + "_track_types"));
    }

    private int array(String name)
    {
        // Returns 0 when no array has that name.
        return app.getResources().getIdentifier(name, "array", app.getPackageName());
    }

    private void run(M m, Intent intent)
    {
        // handleIntent runs onHandleIntent synchronously. The idle then delivers the local
        // broadcasts, which LocalBroadcastManager hands out through the main looper.
        Robolectric.buildIntentService(m.type(), intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertSameTracks(Playlist expected, Playlist actual)
    {
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); ++i)
            assertTrue(expected.getItem(i).matches(actual.getItem(i)));
    }

    private Playlist expandSaveAndLoad(M m)
    {
        Playlist skeleton = skeleton(m);
        listen(m);
        run(m, expand(m));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received);
        assertEquals(PlaylistStatus.SAVED, m.status().apply(app));
        assertTrue(new File(app.getFilesDir(), m.screen() + "_playlist.json").isFile());
        Playlist expanded = m.get().get();
        assertEquals(skeleton.id, expanded.id);
        assertEquals(skeleton.folder, expanded.folder);
        // At least as many tracks as file entries, because a playlist-file entry expands into the
        // tracks it lists.
        assertTrue(expanded.size() >= app.getResources().getStringArray(array(m.screen() + "_track_files")).length);

        // Clearing the static slot proves the next playlist comes from the file, not from the
        // expansion left behind.
        m.set().accept(null);
        received.clear();
        // A max age of 0 still loads the file just written, and the status below is FRESH.
        run(m, load(m, m.screen() + "_playlist.json", 0L));
        assertEquals(List.of("PLAYLIST_LOADED"), received);
        assertEquals(PlaylistStatus.FRESH, m.status().apply(app));
        Playlist loaded = m.get().get();
        assertEquals(expanded.id, loaded.id);
        assertSameTracks(expanded, loaded);
        return loaded;
    }

    @Test
    public void everyManagerExpandsSavesAndLoadsItsScreensPlaylist()
    {
        for (M m : MANAGERS)
            expandSaveAndLoad(m);
        // Audio480326's M3U entry is replaced by the tracks that it lists, after the plain tracks.
        Playlist playlist = Audio480326_PlaylistManager.getCurrentPlaylist();
        // After expansion, Audio480326 holds four tracks whose URIs run tone_1.ogg to tone_4.ogg
        // in order.
        assertEquals(4, playlist.size());
        for (int i = 0; i < 4; ++i)
            assertEquals("tone_" + (i + 1) + ".ogg", playlist.getUri(i));
        assertEquals("Tone 3 (277 Hz)", playlist.getItem(2).title);
        assertEquals("Tone 4 (294 Hz)", playlist.getItem(3).title);
    }

    @Test
    public void missingStaleAndMalformedFilesAreNotLoaded() throws Exception
    {
        listen(M35);
        // A file that does not exist gives NOT_FOUND, both in the status and in the broadcast's
        // STATUS extra.
        run(M35, load(M35, "missing.json", 0L));
        assertEquals(PlaylistStatus.NOT_FOUND, M35.status().apply(app));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), received);

        // Saves the skeleton directly through PlaylistLoader, then sleeps so the file is older
        // than the 10 ms max age used next.
        new Playlist.PlaylistLoader(skeleton(M35)).save(app, "old.json");
        Thread.sleep(20);
        received.clear();
        run(M35, load(M35, "old.json", 10L));
        assertEquals(PlaylistStatus.STALE, M35.status().apply(app));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), received);
    }

    /** A file that the loader cannot parse (it throws nothing) ends the load in ERROR_LOADING. */
    @Test
    public void aMalformedFileEndsTheLoadInErrorLoading() throws Exception
    {
        try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE))
        {
            // A JSON object cut off after its first key. Every manager reads this same file from
            // the app's files directory in turn.
            out.write("{\"timestamp\": ".getBytes("UTF-8"));
        }
        for (M m : MANAGERS)
        {
            listen(m);
            run(m, load(m, "bad.json", 0L));
            assertEquals(m.screen(), PlaylistStatus.ERROR_LOADING, m.status().apply(app));
            assertEquals(m.screen(), List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), received);
        }
    }

    /** An EXPAND handled after a CANCEL reports the cancel once and stops there. */
    @Test
    public void cancelStopsAnExpansion()
    {
        for (M m : MANAGERS)
        {
            Playlist skeleton = skeleton(m);
            listen(m);
            IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(m.type(), expand(m)).create();
            // CANCEL reaches the service through onStartCommand before handleIntent processes the
            // EXPAND the service was built with. The cancel is therefore already recorded when
            // expansion begins.
            service.get().onStartCommand(intent(m, "CANCEL", null), 0, 1);
            service.handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(m.screen(), List.of("ERROR CANCELLED_EXPANDING"), received);
            assertEquals(m.screen(), PlaylistStatus.CANCELLED_EXPANDING, m.status().apply(app));
            // After a cancel, the skeleton is still the current playlist and no playlist file is
            // written.
            assertSame(skeleton, m.get().get());
            assertFalse(new File(app.getFilesDir(), m.screen() + "_playlist.json").exists());
        }
    }

    /**
     * A PLAY that waits for its playlist takes the one that the manager handed the service last:
     * here an EXPAND ran before the main thread got PLAYLIST_LOADED, so the expanded one plays.
     */
    @Test
    public void aWaitingPlayGetsTheExpandedPlaylist() throws Exception
    {
        // Gives every source a 1000 ms duration, so the AudioService can play whatever playlist it
        // receives.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        for (M m : MANAGERS)
        {
            // The LOAD built next will find this saved skeleton.
            new Playlist.PlaylistLoader(skeleton(m)).save(app, "saved.json");
            Intent load = load(m, "saved.json", 0L);
            AudioService audio = Robolectric.buildService(AudioService.class).create().get();
            // The PLAY carries a playlist id, the manager's broadcast prefix and a PendingIntent
            // for the LOAD, but no playlist. The service has to wait for the manager to provide
            // one.
            audio.onStartCommand(new Intent(audio.getPlayAction()).putExtra(P + "extra.PLAYLIST_ID", P + m.screen())
                    .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", P + m.screen() + ".PlaylistManager.")
                    .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
            // The worker thread handles the LOAD and a Refresh's EXPAND back to back;
            // handleIntent() would run the main looper in between.
            IntentService manager = Robolectric.buildIntentService(m.type(), load).create().get();
            // onHandleIntent is called directly through reflection, so the main looper does not
            // run between the LOAD and the EXPAND.
            ReflectionHelpers.callInstanceMethod(IntentService.class, manager, "onHandleIntent", ClassParameter.from(Intent.class, load));
            // Puts a fresh skeleton in the static slot, as an activity does before it sends
            // EXPAND.
            skeleton(m);
            ReflectionHelpers.callInstanceMethod(IntentService.class, manager, "onHandleIntent", ClassParameter.from(Intent.class, expand(m)));
            shadowOf(Looper.getMainLooper()).idle();
            // Identity check: the service's current item is the first item of the playlist the
            // manager now holds, which is the expanded one.
            assertSame(m.screen(), m.get().get().getItem(0), audio.getCurrentItem());
        }
    }
}
