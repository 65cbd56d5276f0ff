/*
 * Keeps per-item download records in memory and persists them in a binary file. Loaders and savers
 * call load and save from worker threads while other code updates entries, so every read or write
 * of the entry map runs under this object's monitor. Setters create missing entries through
 * obtain, while getters fall back to defaults without adding any. mergeFrom folds a newer map in
 * and hands superseded files to FileDeleteTask, whose result reaches deleteListener on the main
 * thread.
 */
package com.brisarix;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records, keyed by the item's address. Saved to and loaded from a file of the app's files dir
 * (an entry count, then key, state, downloaded flag, progress and file name per entry); the downloaded
 * files themselves are kept in a folder on external storage.
 */
public class AudioCacheMap {

    public interface DeleteResultListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /**
     * Any setter called on this shared instance adds entries that every user of EMPTY then sees.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteResultListener deleteListener;
    /**
     * setStatus reads this into a local once, so another thread may set or clear it between calls
     * without affecting a notification in progress.
     */
    CacheDialog.StatusListener statusListener;

    /**
     * Insertion order is kept, so save writes entries in the order they were first added or
     * loaded.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteResultListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.state != state;
            item.state = state;
        }
        // The listener runs outside the lock, so its code can call back into this map, and it
        // fires only on a real change: setting DOWNLOADED twice notifies once.
        CacheDialog.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        // An unknown key reads as NONE and no entry is created.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // For an unknown key this is a fresh record that is never put into the map, so changes
        // made to it are not stored.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).fileName = path;
    }

    /** The absolute path of a key's file; a stored file name (not a key) is resolved against the cache directory. */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // Without an entry the key itself is resolved: an absolute key is returned as it is, and a
        // relative one is placed in the cache directory.
        return resolve(item != null ? item.fileName : key);
    }

    /** A file name for the key that no file in the directory and no entry uses yet. */
    public synchronized String createPath(String key) {
        // URLUtil.guessFileName derives a file name from the address, and the loop below only adds
        // a numeric suffix to it.
        String name = URLUtil.guessFileName(key, null, null);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        // Suffixes count up until a name is free both on disk and among the entries: if "song.mp3"
        // is taken, "song-1.mp3" and then "song-2.mp3" are tried; because of dot > 0, ".hidden"
        // has no extension and becomes ".hidden-1".
        for (int i = 1; new File(resolve(name)).exists() || isUsed(resolve(name)); i++) {
            name = base + "-" + i + extension;
        }
        return name;
    }

    public String getDirectory() {
        // Relative file names of entries are resolved against this folder on every call.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.brisarix/files/audio_cache").getAbsolutePath();
    }

    /** Takes the entries of the newer map: its state and progress win; a file present on either side is kept. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> newer;
        // The other map's entries are copied under its own lock, so the loop below works on a
        // snapshot while that map keeps changing.
        synchronized (other) {
            newer = new LinkedHashMap<String, CacheItem>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : newer.entrySet()) {
            CacheItem item = entry.getValue();
            // The newer record object itself is stored, not a copy, so both maps share it
            // afterwards and the changes below show in both.
            CacheItem old = items.put(entry.getKey(), item);
            // If the old entry has a file a.mp3 on disk and the newer one has none, the newer one
            // adopts a.mp3 and is marked downloaded; if the newer one has its own existing file
            // b.mp3, a.mp3 is deleted in the background; if both resolve to the same path, nothing
            // is deleted.
            if (old != null && hasFile(old)) {
                if (!hasFile(item)) {
                    item.downloaded = true;
                    item.fileName = old.fileName;
                } else if (!resolve(old.fileName).equals(resolve(item.fileName))) {
                    deleteFile(entry.getKey(), resolve(old.fileName));
                }
            }
        }
    }

    public synchronized void load(Context context, String fileName) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            // Reads must mirror save field for field; an unknown state name makes valueOf throw
            // IllegalArgumentException, and a truncated file ends in EOFException; loaded keys
            // overwrite entries with the same key that already exist.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.progress = in.readInt();
                item.fileName = in.readUTF();
                items.put(key, item);
            }
        } finally {
            in.close();
        }
    }

    public synchronized void save(Context context, String fileName) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            // writeUTF throws UTFDataFormatException for any string over 65535 encoded bytes,
            // which ends the save partway through.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.downloaded);
                out.writeInt(item.progress);
                out.writeUTF(item.fileName);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Get-or-create; every caller already holds the monitor.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private String resolve(String name) {
        // A null or empty name gives an empty string rather than the directory path.
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(name).isAbsolute() ? name : new File(getDirectory(), name).getPath();
    }

    private boolean isUsed(String path) {
        // One pass over all entries, resolving each stored name, so createPath pays one pass for
        // each candidate name it tries.
        for (CacheItem item : items.values()) {
            if (path.equals(resolve(item.fileName))) {
                return true;
            }
        }
        return false;
    }

    private boolean hasFile(CacheItem item) {
        // The flag and the file on disk must agree: a file removed outside this map makes its
        // entry count as having none.
        return item.downloaded && new File(resolve(item.fileName)).exists();
    }

    private void deleteFile(final String key, final String path) {
        // The key and path are captured when the deletion starts, but deleteListener is read only
        // when the task completes on the main thread.
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            public void onComplete(boolean deleted) {
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(key, path, deleted);
                }
            }
        }).execute(path);
    }
}
