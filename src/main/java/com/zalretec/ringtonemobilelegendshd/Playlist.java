/*
 * Holds a screen's tracks with a play cursor, an order list used for shuffling, and the repeat and
 * shuffle modes that AudioService consults when it advances. PlaylistExpander builds a Playlist
 * from a screen's resource arrays, replacing M3U entries with the tracks read from assets or the
 * network. PlaylistLoader saves a playlist as JSON with a timestamp and reads it back. The cursor
 * is an item index, -1 for none, and the accessors treat any out-of-range index as none. The
 * service writes repeatMode and playerState straight into the object the screens hold.
 */
package com.zalretec.ringtonemobilelegendshd;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one player screen, with its play cursor and modes. The id is the owning activity's
 * class name, so two playlists with the same id are the same playlist.
 */
public class Playlist
{
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * Why the cursor moves: a user's prev or next, or the end of the current track, which follows
     * the repeat mode.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * Application context of the last caller that passed one, for expanding asset playlist files
     * on the manager's worker thread, where the expander is built without a Context.
     */
    private static Context appContext;

    public String id;
    public String name;
    /**
     * Asset folder of the tracks; an asset track is opened as folder + "/" + uri.
     */
    public String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Copied from AudioService.setState and saved with the playlist.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * items and order grow together only through add, so order lists every item index once.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Play order as item indexes; sequential until shuffle() reorders it.
     */
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * -1 means no current track.
     */
    private int currentIndex = -1;

    /**
     * True when any track type of the screen's arrays is a playlist file, which the manager expands
     * into its tracks.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId)
    {
        // Also records the application context for later expansion; only indexes present in both
        // arrays are checked, e.g. 5 types and 4 files check the first 4, and a type name that is
        // not a TrackType constant throws IllegalArgumentException.
        appContext = context.getApplicationContext();
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        int count = Math.min(types.length, resources.getStringArray(filesResId).length);
        for (int i = 0; i < count; ++i)
        {
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.M3U)
                return true;
        }
        return false;
    }

    /**
     * Called before a playlist is compared with the service's. Playlists hold no resources that
     * need releasing, so there is nothing to do.
     */
    public static void prepare()
    {
    }

    public int size()
    {
        return items.size();
    }

    public AudioItem getItem(int index)
    {
        // null for any index outside 0 to size - 1, -1 included.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        // An out-of-range index clears the cursor instead of throwing; e.g. 3 in a 3-track list
        // gives -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index)
    {
        // -1 never counts as current, even while the cursor is -1.
        return index != -1 && index == currentIndex;
    }

    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); ++i)
        {
            // Matching uses AudioItem.matches, not equals or identity.
            if (items.get(i).matches(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); ++i)
        {
            // A null uri matches nothing.
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other)
    {
        // Compares ids only, so a reloaded copy counts as the same playlist; a null id matches
        // nothing.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameObject(Object other)
    {
        return this == other;
    }

    /**
     * Draws a new random play order. The current track, if any, is played first.
     */
    public void shuffle()
    {
        // Reorders order only; advance follows it in SHUFFLE mode, while previous walks order
        // whatever the shuffle mode.
        Collections.shuffle(order);
        if (currentIndex != -1)
        {
            // Integer.valueOf makes remove take the value rather than a position; e.g. order
            // [2,0,1] with current 0 becomes [0,2,1].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * Moves the cursor to the track before the current one in play order, wrapping to the last.
     */
    public boolean previous()
    {
        if (items.isEmpty())
            return false;
        // With no current track indexOf gives -1, and like position 0 this wraps to the last entry
        // of order.
        int position = order.indexOf(currentIndex);
        currentIndex = order.get(position <= 0 ? order.size() - 1 : position - 1);
        return true;
    }

    /**
     * Moves the cursor to the next track in play order. A manual advance wraps. At the end of a
     * track the repeat mode decides: ONE_TRACK stays, ALL_TRACKS wraps, and OFF returns false after
     * the last track.
     */
    public boolean advance(AdvanceReason reason)
    {
        if (items.isEmpty())
            return false;
        // ONE_TRACK keeps the cursor only while a track is current; with -1 the code falls through
        // and picks the first track in play order.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
            return true;
        // In sequential mode the list 0 to size - 1 is rebuilt on each call, so a shuffled order
        // is ignored then.
        List<Integer> playOrder = shuffleMode == ShuffleMode.SHUFFLE ? order : sequence();
        // A cursor of -1 gives position 0; e.g. with 3 tracks and current 2, position 3 ends an
        // OFF playlist at track end, while ALL_TRACKS or a manual advance wraps to the first.
        int position = playOrder.indexOf(currentIndex) + 1;
        if (position >= playOrder.size())
        {
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF)
                return false;
            position = 0;
        }
        currentIndex = playOrder.get(position);
        return true;
    }

    private List<Integer> sequence()
    {
        List<Integer> sequence = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); ++i)
            sequence.add(i);
        return sequence;
    }

    private void add(AudioItem item)
    {
        // The index is taken before the item is added, so it names the new item.
        order.add(items.size());
        items.add(item);
    }

    /**
     * JSONObject.put with a null value removes the key, so null fields are simply absent from the
     * file.
     */
    private JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("folder", folder);
        json.put("source", source.name());
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("playerState", playerState.name());
        json.put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items)
        {
            JSONObject entry = new JSONObject();
            entry.put("uri", item.uri);
            entry.put("title", item.title);
            entry.put("description", item.description);
            entry.put("artist", item.artist);
            entry.put("album", item.album);
            entry.put("year", item.year);
            entry.put("type", item.type.name());
            array.put(entry);
        }
        json.put("items", array);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException
    {
        Playlist playlist = new Playlist();
        // Keys that are absent because their value was null come back as null through the
        // fallback.
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.folder = json.optString("folder", null);
        // The enum fields use getString and valueOf, so a missing key throws JSONException and an
        // unknown name throws IllegalArgumentException.
        playlist.source = PlaylistSource.valueOf(json.getString("source"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); ++i)
        {
            JSONObject entry = array.getJSONObject(i);
            AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                    entry.optString("description", null), AudioItem.TrackType.valueOf(entry.getString("type")));
            item.artist = entry.optString("artist", null);
            item.album = entry.optString("album", null);
            item.year = entry.optString("year", null);
            // order is not saved; a loaded playlist starts with the sequential order that add
            // builds.
            playlist.add(item);
        }
        // Set after the items are added so the range check sees them; a saved index out of range
        // loads as -1.
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's private files. A missing
     * file throws FileNotFoundException; a file that cannot be parsed leaves hasFailed() true.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Written by the managers from the main thread to cancel.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the loaded file was saved, in epoch milliseconds.
         */
        public long timestamp;

        private final Playlist playlist;
        /**
         * The parsed file, kept so toPlaylist can build a new Playlist on each call; null until a
         * load succeeds.
         */
        private JSONObject loaded;

        public PlaylistLoader()
        {
            playlist = null;
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException
        {
            state = LoaderState.LOADING;
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            try
            {
                String line;
                // Reading stops between lines once a manager sets CANCELLED, and the partial text
                // is then dropped.
                while ((line = reader.readLine()) != null && state != LoaderState.CANCELLED)
                    text.append(line).append('\n');
            }
            finally
            {
                reader.close();
            }
            // A cancelled load keeps CANCELLED, and loaded stays null.
            if (state == LoaderState.CANCELLED)
                return;
            try
            {
                JSONObject json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                // The result is discarded; parsing here only lets a malformed playlist mark the
                // load FAILED, and toPlaylist parses again.
                fromJson(json.getJSONObject("playlist"));
                loaded = json;
                state = LoaderState.DONE;
            }
            catch (JSONException e)
            {
                state = LoaderState.FAILED;
            }
        }

        public Playlist toPlaylist(Context context)
        {
            try
            {
                // Returns null before a successful load; context is not used.
                return loaded != null ? fromJson(loaded.getJSONObject("playlist")) : null;
            }
            catch (JSONException e)
            {
                return null;
            }
        }

        public void save(Context context, String filename) throws IOException
        {
            state = LoaderState.SAVING;
            String text;
            try
            {
                JSONObject json = new JSONObject();
                // The save time, read back into timestamp by load.
                json.put("timestamp", System.currentTimeMillis());
                json.put("playlist", playlist.toJson());
                text = json.toString();
            }
            catch (JSONException e)
            {
                state = LoaderState.FAILED;
                // JSON errors reach the caller as IOException with the original as cause, after
                // FAILED is set.
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing file of that name.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try
            {
                out.write(text.getBytes("UTF-8"));
            }
            finally
            {
                out.close();
            }
            state = LoaderState.DONE;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading()
        {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving()
        {
            return state == LoaderState.SAVING;
        }
    }

    /**
     * Builds a playlist from a screen's four parallel track arrays. A playlist file entry (M3U, an
     * asset under the folder or a URL) is replaced by the tracks that it lists.
     */
    public static class PlaylistExpander
    {
        /**
         * The screen's asset folder, set by the activity; the manager copies folder instead.
         */
        public String path;
        public String id;
        public String name;
        public String folder;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Collected by expand and copied into each Playlist that build makes, so build may be
         * called more than once.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * These flags are volatile so that a cancel or a status check from another thread sees the
         * expanding thread's writes.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean done;

        public PlaylistExpander(Context context)
        {
            // Only records the context for asset reads; id and name stay null until set.
            appContext = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
        {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            running = true;
            // Checked before each entry, so a cancel keeps the tracks already added, and running
            // still ends false with done true.
            for (int i = 0; i < files.length && !cancelled; ++i)
            {
                // The arrays are parallel: entry i uses files[i], titles[i], descriptions[i] and
                // types[i], so the other three must be at least as long as files.
                AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                if (type == AudioItem.TrackType.M3U)
                    expandPlaylistFile(files[i], descriptions[i]);
                else
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
            }
            running = false;
            done = true;
            return this;
        }

        /**
         * Adds the entries of an M3U file. "#EXTINF:seconds,title" names the entry after it; an
         * unreadable file adds nothing.
         */
        private void expandPlaylistFile(String file, String description)
        {
            // A remote file is read over the network on the calling thread, so expand must run off
            // the main thread.
            boolean remote = AudioItem.isUrl(file);
            String folder = getFolder();
            try
            {
                InputStream in;
                if (remote)
                    in = new URL(file).openStream();
                else
                    in = appContext.getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + file : file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                try
                {
                    String line;
                    String entryTitle = null;
                    while (!cancelled && (line = reader.readLine()) != null)
                    {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:"))
                        {
                            int comma = line.indexOf(',');
                            // E.g. "#EXTINF:123,Intro" gives the title Intro; a line without a
                            // comma clears any pending title.
                            entryTitle = comma != -1 ? line.substring(comma + 1).trim() : null;
                        }
                        else if (line.length() > 0 && !line.startsWith("#"))
                        {
                            // Relative entries of a remote list are resolved against the list's
                            // URL, so a bare file name lands in the list's directory; entries of
                            // an asset list stay as written and open under the folder.
                            String uri = remote && !AudioItem.isUrl(line) ? new URL(new URL(file), line).toString() : line;
                            // The type follows the resolved uri, so a URL entry inside an asset
                            // list becomes a URL track.
                            AudioItem.TrackType type = AudioItem.isUrl(uri) ? AudioItem.TrackType.URL : AudioItem.TrackType.ASSET;
                            // With no EXTINF the line itself becomes the title; entryTitle is
                            // reset so it names only one entry.
                            tracks.add(new AudioItem(uri, entryTitle != null ? entryTitle : line, description, type));
                            entryTitle = null;
                        }
                    }
                }
                finally
                {
                    reader.close();
                }
            }
            catch (IOException e)
            {
                // Tracks read before the error stay added.
                e.printStackTrace();
            }
        }

        private String getFolder()
        {
            // folder takes precedence over path when both are set.
            return folder != null ? folder : path;
        }

        /**
         * Works with no tracks too: the activities build an empty skeleton for the manager.
         */
        public Playlist build()
        {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            // Taken through getFolder, so a playlist built from path alone still knows where its
            // asset tracks lie.
            playlist.folder = getFolder();
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            for (AudioItem track : tracks)
                playlist.add(track);
            return playlist;
        }

        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public boolean isRunning()
        {
            return running;
        }

        public boolean isPending()
        {
            // Pending means expand has not started and no cancel has come.
            return !running && !done && !cancelled;
        }
    }
}
