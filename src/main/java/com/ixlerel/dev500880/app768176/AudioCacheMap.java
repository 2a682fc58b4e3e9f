/*
 * Keeps per-URI cache records (file name, full path, status, a kept-file flag and an int value) in
 * an access-ordered LinkedHashMap capped at maxSize. Every get or put makes an entry the newest,
 * and an overflow evicts the least recently used entry and deletes its file through a
 * FileDeleteTask. Callers read copies and change items only through the synchronized setters;
 * status changes go to statusListener and file deletions to deleteListener. load and save move the
 * whole map to and from a binary app-private file.
 */
package com.ixlerel.dev500880.app768176;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: CacheItems keyed by URI, least recently used first. When it grows past its
 * size the oldest item is dropped and its kept file deleted. It is loaded from and saved to a file
 * in the app's private files.
 */
final class AudioCacheMap {

    /** Told the outcome of deleting the file of an item dropped from the map. */
    interface DeleteListener {
        /**
         * success comes from the FileDeleteTask, and key and fullPath are those of the dropped
         * item.
         */
        void onDeleted(String key, String fullPath, boolean success);
    }

    /** A map that never holds anything; the service replaces it before use. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** First int of a saved map file, so other files are refused. */
    private static final int FILE_MAGIC = 0x41434d31; // "ACM1"

    /**
     * Set from outside and read into a local in setStatus, so it can be swapped at any time.
     */
    CacheBinding.StatusListener statusListener;
    DeleteListener deleteListener;

    /**
     * A maxSize of 0 or less turns every write into a no-op, which is how EMPTY stays empty.
     */
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap() {
        this(AudioCacheService.getCacheSize(), null);
    }

    AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
        // Access order: every get or put moves the key to the newest end.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap calls this after each put: with maxSize 3, putting a fourth key
                // drops the least recently touched entry, and only that one.
                if (size() > AudioCacheMap.this.maxSize) {
                    dropped(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    /** Deletes the kept file of an item that fell out of the map. */
    private void dropped(final String key, final CacheItem item) {
        // A delete starts only for an item flagged as cached whose non-empty path still exists on
        // disk.
        if (!item.flagged || (item.path == null) || (item.path.length() <= 0)) return;
        if (!new File(item.path).exists()) return;

        // The listener and path are captured now, so the result goes to the listener set at
        // eviction time even if it is changed before the delete ends.
        final DeleteListener listener = deleteListener;
        final String path = item.path;
        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
            @Override
            public void onDeleteResult(boolean success) {
                if (listener != null) {
                    listener.onDeleted(key, path, success);
                }
            }
        }).execute(path);
    }

    /** The item for key, made if missing; null for a bad key or the EMPTY map. */
    private CacheItem itemFor(String key) {
        // A new item made here is put at once, which may evict the oldest entry and start its file
        // delete while the caller holds the lock.
        if ((key == null) || (key.length() <= 0) || (maxSize <= 0)) return null;

        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean contains(String key) {
        // containsKey does not count as an access, so unlike the getters below it leaves the order
        // unchanged.
        return (key != null) && items.containsKey(key);
    }

    /** A copy of the item, or an empty item when key is not in the map. */
    synchronized CacheItem getItem(String key) {
        // get counts as an access, so reading an item makes it the newest and the last to be
        // evicted.
        final CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    synchronized CacheItem.CacheStatus getStatus(String key) {
        final CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.status : CacheItem.CacheStatus.NONE;
    }

    /** Adds the item when missing. The status listener hears only real changes. */
    void setStatus(String key, CacheItem.CacheStatus status) {
        if (status == null) return;

        boolean changed = false;
        synchronized (this) {
            final CacheItem item = itemFor(key);
            if ((item != null) && (item.status != status)) {
                item.status = status;
                changed = true;
            }
        }

        final CacheBinding.StatusListener listener = statusListener;
        // The listener is called after the lock is released, through the local copy read once
        // above.
        if (changed && (listener != null)) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized boolean isCached(String key) {
        final CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) && item.flagged;
    }

    synchronized void setCached(String key, boolean cached) {
        final CacheItem item = itemFor(key);
        if (item != null) {
            item.flagged = cached;
        }
    }

    synchronized void setValue(String key, int value) {
        final CacheItem item = itemFor(key);
        if (item != null) {
            item.value = value;
        }
    }

    void setValue(String key, int value, CacheItem.CacheStatus status) {
        // These are two separately locked steps, so another thread may see the new value before
        // the new status.
        setValue(key, value);
        setStatus(key, status);
    }

    /** The item's full path, or empty when it has none. */
    synchronized String getPath(String key) {
        final CacheItem item = (key != null) ? items.get(key) : null;
        return ((item != null) && (item.path != null)) ? item.path : "";
    }

    /** Sets the full path; the file name follows from it. */
    synchronized void setPath(String key, String path) {
        final CacheItem item = itemFor(key);
        if ((item != null) && (path != null)) {
            item.path = path;
            // For example, the path "dir/a.mp3" gives the file name "a.mp3".
            item.filename = new File(path).getName();
        }
    }

    /** The item's file name in the cache directory, or empty. */
    synchronized String getName(String key) {
        final CacheItem item = (key != null) ? items.get(key) : null;
        return ((item != null) && (item.filename != null)) ? item.filename : "";
    }

    /** Sets the file name; the path becomes that name in the cache directory. */
    synchronized void setFileName(String key, String filename) {
        final CacheItem item = itemFor(key);
        if ((item != null) && (filename != null)) {
            item.filename = filename;
            // The path comes from getFilePath, so an empty name gives an empty path.
            item.path = getFilePath(filename);
        }
    }

    String getDirectory() {
        return Storage.getDirectory();
    }

    /** The path of a file name in the cache directory; empty for no name. */
    String getFilePath(String filename) {
        if ((filename == null) || (filename.length() <= 0)) return "";
        return new File(getDirectory(), filename).getPath();
    }

    /**
     * A file name for the URI that no other item uses: the hash of the whole URI, then its last
     * path segment made safe, e.g. "1f3a09c2_episode-1.mp3".
     */
    synchronized String createFileName(String uri) {
        String segment = null;
        if (uri != null) {
            segment = Uri.parse(uri).getLastPathSegment();
        }
        if ((segment == null) || (segment.length() <= 0)) {
            segment = "audio";
        }
        // Every character other than letters, digits, dot, underscore and dash becomes an
        // underscore, e.g. "my song!.mp3" becomes "my_song_.mp3".
        segment = segment.replaceAll("[^A-Za-z0-9._-]", "_");
        if (segment.length() > 64) {
            // Keeps the last 64 characters, so the extension survives a long segment.
            segment = segment.substring(segment.length() - 64);
        }

        final String base = Integer.toHexString((uri != null) ? uri.hashCode() : 0) + "_" + segment;
        String filename = base;
        // A name held by a different key gets a counter in front, "1_" + base, then "2_" + base,
        // until one is free; the URI's own item may keep its name.
        for (int n = 1; isNameTaken(uri, filename); n++) {
            filename = n + "_" + base;
        }
        return filename;
    }

    private boolean isNameTaken(String uri, String filename) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Iterating the entry set does not count as an access, so the order is unchanged.
            if (filename.equals(entry.getValue().filename) && !entry.getKey().equals(uri)) {
                return true;
            }
        }
        return false;
    }

    /** Copies every item of other into this map; other's items replace those with the same key. */
    void mergeFrom(AudioCacheMap other) {
        if ((other == null) || (other == this)) return;

        // The snapshot is taken under other's lock, which is released before this lock is taken,
        // so the two locks are never held together.
        final ArrayList<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this) {
            if (maxSize <= 0) return;
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Entries go in oldest first, so other's order is kept at the newest end; this
                // map's oldest entries may be evicted, files included, to stay within maxSize.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Copies of all entries, oldest first. */
    private synchronized ArrayList<Map.Entry<String, CacheItem>> snapshot() {
        final ArrayList<Map.Entry<String, CacheItem>> entries = new ArrayList<Map.Entry<String, CacheItem>>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Items are copied so the list can be read after the lock is released while the map
            // keeps changing.
            entries.add(new AbstractMap.SimpleEntry<String, CacheItem>(entry.getKey(), entry.getValue().copy()));
        }
        return entries;
    }

    /**
     * Replaces the contents with the app private file filename. A missing file throws
     * FileNotFoundException. When task is cancelled the load stops and the map holds what was read.
     */
    void load(Context context, String filename, Cancellable task) throws IOException {
        // File format: an int magic number and an int count, then for each item the key, file
        // name, path and status name as UTF strings, a boolean flag and an int value.
        final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            if (in.readInt() != FILE_MAGIC) {
                throw new IOException("Not an audio cache file: " + filename);
            }
            final int count = in.readInt();
            if (count < 0) {
                throw new IOException("Damaged audio cache file: " + filename);
            }

            synchronized (this) {
                // The map is emptied under the lock but filled one item at a time, so other
                // threads can see it partly loaded.
                items.clear();
            }
            for (int i = 0; i < count; i++) {
                // Checked once per item, before that item is read.
                if ((task != null) && task.isCancelled()) return;

                final String key = in.readUTF();
                final CacheItem item = CacheItem.empty();
                item.filename = in.readUTF();
                item.path = in.readUTF();
                try {
                    // A status name that is not a CacheStatus constant becomes NONE instead of
                    // failing the load.
                    item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    item.status = CacheItem.CacheStatus.NONE;
                }
                item.flagged = in.readBoolean();
                item.value = in.readInt();

                synchronized (this) {
                    // Items with empty keys are still read, which keeps the stream in step, but
                    // they are not stored; a truncated file throws EOFException from the reads
                    // above.
                    if ((maxSize > 0) && (key.length() > 0)) {
                        items.put(key, item);
                    }
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes the map to the app private file filename, oldest item first. It goes to a temporary
     * file first, so a cancelled or failed save leaves the previous file as it was.
     */
    void save(Context context, String filename, Cancellable task) throws IOException {
        // The snapshot is taken first, so the file is written without holding the lock.
        final ArrayList<Map.Entry<String, CacheItem>> entries = snapshot();
        final String tempName = filename + ".tmp";
        final File tempFile = context.getFileStreamPath(tempName);

        boolean written = false;
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(tempName, Context.MODE_PRIVATE)));
        try {
            out.writeInt(FILE_MAGIC);
            // The count is written before the items, so a save cut short must never be renamed
            // into place; the written flag and the cancel checks keep that rule.
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Returning here skips written = true, so the finally block deletes the partial
                // temp file.
                if ((task != null) && task.isCancelled()) return;

                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // Null names and paths are saved as empty strings, and load reads them back as
                // empty rather than null.
                out.writeUTF((item.filename != null) ? item.filename : "");
                out.writeUTF((item.path != null) ? item.path : "");
                out.writeUTF(item.status.name());
                out.writeBoolean(item.flagged);
                out.writeInt(item.value);
            }
            out.flush();
            written = true;
        } finally {
            out.close();
            if (!written) {
                tempFile.delete();
            }
        }

        // A cancel that comes after the last item still keeps the previous file.
        if ((task != null) && task.isCancelled()) {
            tempFile.delete();
            return;
        }
        // renameTo replaces the old file; when it fails, the temp file is deleted and the save
        // reports an IOException.
        if (!tempFile.renameTo(context.getFileStreamPath(filename))) {
            tempFile.delete();
            throw new IOException("Unable to write " + filename);
        }
    }
}
