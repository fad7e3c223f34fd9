package com.zalretec.ringtonemobilelegendshd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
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
    private static final String X = P + "PlaylistManager.extra.";

    /** A manager with its own names for the static current-playlist setter/getter and status reader. */
    private record M(Class<? extends IntentService> type, Consumer<Playlist> set, Supplier<Playlist> get,
            Function<ContextWrapper, PlaylistStatus> status)
    {
        String screen()
        {
            return type.getSimpleName().replace("_PlaylistManager", "");
        }
    }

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
                received.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private Intent intent(M m, String action, String filename)
    {
        return new Intent(P + m.screen() + ".PlaylistManager.action." + action, null, app, m.type()).putExtra(X + "FILENAME", filename);
    }

    private Intent load(M m, String filename, long maxAge)
    {
        return intent(m, "LOAD", filename).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    /** The skeleton that the activities hand to their manager before EXPAND. */
    private Playlist skeleton(M m)
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = m.screen() + "/playlist_911088_417767_" + m.screen().substring(5);
        expander.id = P + m.screen();
        Playlist playlist = expander.build();
        m.set().accept(playlist);
        return playlist;
    }

    private Intent expand(M m)
    {
        String screen = m.screen();
        return intent(m, "EXPAND", screen + "_playlist.json").putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", array(screen + "_track_files"))
                .putExtra(X + "TITLES_RES_ID", array(screen + "_track_titles"))
                .putExtra(X + "DESCRIPTIONS_RES_ID", array(screen + "_track_descriptions"))
                .putExtra(X + "TRACK_TYPES_RES_ID", array(screen + "_track_types"));
    }

    private int array(String name)
    {
        return app.getResources().getIdentifier(name, "array", app.getPackageName());
    }

    private void run(M m, Intent intent)
    {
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
        assertTrue(expanded.size() >= app.getResources().getStringArray(array(m.screen() + "_track_files")).length);

        m.set().accept(null);
        received.clear();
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
        run(M35, load(M35, "missing.json", 0L));
        assertEquals(PlaylistStatus.NOT_FOUND, M35.status().apply(app));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), received);

        new Playlist.PlaylistLoader(skeleton(M35)).save(app, "old.json");
        Thread.sleep(20);
        received.clear();
        run(M35, load(M35, "old.json", 10L));
        assertEquals(PlaylistStatus.STALE, M35.status().apply(app));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), received);

        try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE))
        {
            out.write("{\"timestamp\": ".getBytes("UTF-8"));
        }
        received.clear();
        run(M35, load(M35, "bad.json", 0L));
        assertNotEquals(PlaylistStatus.FRESH, M35.status().apply(app));
        assertEquals(1, received.size());
        assertTrue(received.get(0).startsWith("PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void cancelStopsAnExpansion()
    {
        Playlist skeleton = skeleton(M25);
        listen(M25);
        IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(M25.type(), expand(M25)).create();
        service.get().onStartCommand(intent(M25, "CANCEL", null), 0, 1);
        service.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.contains("ERROR CANCELLED_EXPANDING"));
        assertTrue(received.stream().noneMatch(r -> r.startsWith("PLAYLIST_")));
        assertSame(skeleton, M25.get().get());
        assertFalse(new File(app.getFilesDir(), "Audio480325_playlist.json").exists());
    }
}
