/*
 * Checks, under Robolectric, three things: that durations in milliseconds format as clock text,
 * that an audio item written to a Parcel reads back, and that a playlist saved to a JSON file and
 * loaded by a second loader keeps its fields, current index and items. Items are compared with
 * AudioItem.matches, so the round trips are only as strict as that method.
 */
package com.zalretec.ringtonemobilelegendshd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * Sets fields the constructors don't take, so the round trips also carry them; the year is
     * "19" plus the tag, e.g. tag "99" gives "1999". Returns the same item so it can wrap a
     * constructor call.
     */
    private static AudioItem fill(AudioItem item, String tag)
    {
        item.artist = "artist " + tag;
        item.album = "album " + tag;
        item.year = "19" + tag;
        return item;
    }

    @Test
    public void timeFormatterShowsMinutesSecondsAndHours()
    {
        assertEquals("0:00", TimeFormatter.format(0));
        // 59999 ms gives "0:59", not "1:00", so partial seconds are dropped rather than rounded.
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:01", TimeFormatter.format(61000));
        // Hours show only from 3600000 ms on, and then minutes take two digits.
        assertEquals("1:00:00", TimeFormatter.format(3600000));
    }

    @Test
    public void audioItemSurvivesAParcel()
    {
        AudioItem item = fill(new AudioItem("http://host/a.ogg", "title", "description", AudioItem.TrackType.URL), "99");
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds to the start before reading; without it createFromParcel would read from the end
        // of the written data.
        parcel.setDataPosition(0);
        assertTrue(item.matches(AudioItem.CREATOR.createFromParcel(parcel)));
        parcel.recycle();
    }

    @Test
    public void playlistSurvivesASaveAndLoad() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // The four arrays are parallel: path, title, description and track type name at the same
        // index make one item.
        Playlist playlist = new Playlist.PlaylistExpander("the id", "the name")
                .expand(new String[] { "a.ogg", "http://host/b" }, new String[] { "A", "B" },
                        new String[] { "first", "second" }, new String[] { "ASSET", "LIVE_STREAM" })
                .build();
        playlist.folder = "Audio480325/folder";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.playerState = AudioService.PlaybackState.Paused;
        playlist.setCurrentIndex(1);
        fill(playlist.getItem(0), "70");
        fill(playlist.getItem(1), "80");
        new Playlist.PlaylistLoader(playlist).save(app, "round_trip.json");

        // A fresh loader reads the file back, so nothing can pass through the first loader's
        // memory.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "round_trip.json");
        Playlist loaded = loader.toPlaylist(app);
        assertEquals("the id", loaded.id);
        assertEquals("the name", loaded.name);
        assertEquals("Audio480325/folder", loaded.folder);
        // The test never sets source, yet the loaded playlist is expected to report AUTOMATIC.
        assertEquals(Playlist.PlaylistSource.AUTOMATIC, loaded.source);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(AudioService.PlaybackState.Paused, loaded.playerState);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(2, loaded.size());
        for (int i = 0; i < 2; ++i)
            assertTrue(playlist.getItem(i).matches(loaded.getItem(i)));
    }
}
