/*
 * Keeps the cache state of audio tracks keyed by URI, and reads or writes it as a private binary
 * file. Every access to the entries goes through the map's own monitor. Readers get copies so they
 * can use them after the lock is released, and listeners run outside the lock. mergeFrom joins
 * another map's entries into this one and deletes downloaded files that lose their entry,
 * reporting each one through MapDeleteListener. load and save use the same field order, and
 * together they define the file format.
 */
package com.zalretec.ringtonemobilelegendshd;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps a track URI to its CacheItem; one map belongs to one cache file. AudioCacheService and its
 * loader, saver and updater share maps across threads, so every access locks the map. Listeners
 * are called after the lock is released.
 */
public class AudioCacheMap
{
    /**
     * Told about the downloaded files that the map itself deletes.
     */
    public interface MapDeleteListener
    {
        /**
         * @param uri The URI that keys the entry
         * @param path The absolute path of the deleted file
         * @param result File.delete()'s result
         */
        void onDeleted(String uri, String path, boolean result);
    }

    /**
     * The "no map" value; AudioCacheService replaces it before use.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The listener fields are volatile so a listener set on one thread is seen by the next thread
     * that changes a state or finishes a delete, without taking the lock.
     */
    volatile CacheStatusListener statusListener;
    volatile MapDeleteListener deleteListener;

    /**
     * HashMap is not thread-safe, so it is only touched inside synchronized code.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    /**
     * deleteListener may be null, in which case mergeFrom still deletes orphaned files but reports
     * nothing.
     */
    public AudioCacheMap(MapDeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * The entry of uri, created as NONE when there is none. The caller holds the lock.
     */
    private CacheItem entry(String uri)
    {
        // Every setter goes through here, so setting any field of an unknown URI creates an entry
        // whose other fields keep CacheItem's defaults.
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean hasEntry(String uri)
    {
        // This is also true for an entry that a setter created and that is still NONE.
        return items.containsKey(uri);
    }

    /**
     * True when the entry is marked downloaded; whether its file still exists is not checked.
     */
    public synchronized boolean isInCache(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    /**
     * A copy of the entry, so the caller reads it without the lock; CacheItem.empty() when there is
     * no entry.
     */
    public synchronized CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String uri)
    {
        CacheItem item = items.get(uri);
        // A missing entry reads as NONE, like a fresh one, without being created.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Sets the state and tells statusListener, even when the state is the same.
     */
    public void setState(String uri, CacheItem.CacheState state)
    {
        // The lock is released before the listener runs, so a listener may call back into the map
        // or block without holding this map's lock.
        synchronized (this)
        {
            entry(uri).state = state;
        }
        // The listener is read once into a local, so a concurrent change to statusListener cannot
        // turn it null between the check and the call.
        CacheStatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, state);
    }

    public synchronized void setDownloaded(String uri, boolean downloaded)
    {
        entry(uri).downloaded = downloaded;
    }

    public synchronized void setProgress(String uri, int progress)
    {
        // Progress is stored as given, and no range is enforced here.
        entry(uri).progress = progress;
    }

    /**
     * The absolute path of the entry's file, or "" when it has none.
     */
    public synchronized String getPath(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null ? item.path : "";
    }

    public synchronized void setPath(String uri, String path)
    {
        entry(uri).path = path;
    }

    /**
     * A path for a new download of uri in the cache directory, unique by the time it is made and
     * ending in the URI's last path segment. Nothing is created on disk.
     */
    public String newPath(String uri)
    {
        String name = Uri.parse(uri).getLastPathSegment();
        return new File(getCacheDirectory(), System.currentTimeMillis() + "_" + (name != null ? name : "audio")).getAbsolutePath();
    }

    /**
     * The app's cache directory's "audio_cache" folder. Android sets java.io.tmpdir to the app's
     * cache directory when it starts the app, and the map has no Context of its own.
     */
    public String getCacheDirectory()
    {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * Copies of all entries, to be read without the lock.
     */
    private synchronized Map<String, CacheItem> snapshot()
    {
        Map<String, CacheItem> copy = new HashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> e : items.entrySet())
            copy.put(e.getKey(), new CacheItem(e.getValue()));
        return copy;
    }

    /**
     * Takes in the entries of other. An entry of other replaces this map's entry for the same URI,
     * but a downloaded entry is kept over one that is not. When both are downloaded to different
     * files, this map's file is left without an entry, so it is deleted and reported to
     * deleteListener. Runs on the main thread, where FileDeleteTask reports.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        // Other's entries are copied under other's lock first, and that lock is released before
        // this map's lock is taken. The two locks are never held together, so two maps merging
        // into each other cannot deadlock.
        Map<String, CacheItem> incoming = other.snapshot();
        final List<String> orphanUris = new ArrayList<String>();
        final List<String> orphanPaths = new ArrayList<String>();
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> e : incoming.entrySet())
            {
                CacheItem mine = items.get(e.getKey());
                CacheItem theirs = e.getValue();
                // For example, if mine is downloaded at /a and theirs at /b, theirs is stored and
                // /a is queued for deletion. If mine is downloaded and theirs is not, mine stays.
                // If mine is missing or not downloaded, theirs is stored.
                if (mine != null && mine.downloaded)
                {
                    if (!theirs.downloaded)
                        continue;
                    if (!mine.path.equals(theirs.path))
                    {
                        orphanUris.add(e.getKey());
                        orphanPaths.add(mine.path);
                    }
                }
                // theirs came from snapshot, so the stored object is a copy that is not shared
                // with other.
                items.put(e.getKey(), theirs);
            }
        }
        // Deletions start only after the lock is released. Each callback reads deleteListener when
        // it fires, so a listener set in the meantime still gets the report.
        for (int i = 0; i < orphanPaths.size(); ++i)
        {
            final String uri = orphanUris.get(i);
            final String path = orphanPaths.get(i);
            new FileDeleteTask(new FileDeleteTask.DeleteCallback()
            {
                @Override
                public void onDeleted(boolean result)
                {
                    MapDeleteListener listener = deleteListener;
                    if (listener != null)
                        listener.onDeleted(uri, path, result);
                }
            }).execute(path);
        }
    }

    /**
     * Reads the private file fileName into this map. Throws FileNotFoundException when there is no
     * such file.
     */
    void load(Context context, String fileName) throws IOException
    {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try
        {
            // The count comes first. A file cut short makes a later read throw EOFException, which
            // is an IOException.
            int count = in.readInt();
            // Each entry is put as soon as it is read, so entries read before a failure stay in
            // the map.
            synchronized (this)
            {
                for (int i = 0; i < count; ++i)
                {
                    String uri = in.readUTF();
                    CacheItem item = new CacheItem();
                    // valueOf throws IllegalArgumentException, not an IOException, for a name that
                    // is not a CacheState constant.
                    item.state = CacheItem.CacheState.valueOf(in.readUTF());
                    item.downloaded = in.readBoolean();
                    item.path = in.readUTF();
                    item.progress = in.readInt();
                    items.put(uri, item);
                }
            }
        }
        finally
        {
            // Closing in finally releases the file even when a read throws.
            in.close();
        }
    }

    /**
     * Writes the map to the private file fileName: the entry count, then for each entry its URI,
     * state name, downloaded flag, path and progress.
     */
    void save(Context context, String fileName) throws IOException
    {
        // The map is written from a copy, so the lock is not held during file I/O while other
        // threads keep changing it.
        Map<String, CacheItem> copy = snapshot();
        // MODE_PRIVATE without MODE_APPEND replaces any earlier contents of the file.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try
        {
            out.writeInt(copy.size());
            for (Map.Entry<String, CacheItem> e : copy.entrySet())
            {
                CacheItem item = e.getValue();
                out.writeUTF(e.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.downloaded);
                // writeUTF throws NullPointerException on null and UTFDataFormatException above
                // 65535 encoded bytes. These limits apply to the URI, state name and path alike.
                out.writeUTF(item.path);
                out.writeInt(item.progress);
            }
        }
        finally
        {
            // close also flushes the BufferedOutputStream. Without it, the buffered tail of the
            // data would never reach the file.
            out.close();
        }
    }
}
