package com.selsavia.mp3;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by track URI. Downloaded files live in the cache
 * folder under the entry's fileName. Safe to read and change from background threads.
 */
public class AudioCacheMap {

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int FILE_VERSION = 1;

    public interface CacheDeleteListener {
        void onDeleteResult(String filename, String path, boolean success);
    }

    volatile CacheStatusListener statusListener;
    volatile CacheDeleteListener deleteListener;

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the entry itself, or an empty one when the URI has none.
     */
    final CacheItem getItem(String uri) {
        CacheItem item = (uri != null) ? items.get(uri) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * An entry is ready for download results once it has a file name in the cache folder.
     */
    final boolean isReady(String uri) {
        CacheItem item = (uri != null) ? items.get(uri) : null;
        return item != null && item.fileName != null && item.fileName.length() > 0;
    }

    final boolean isRegistered(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /**
     * The full path of the entry's file, or "" when it has no file name or there is no cache
     * folder.
     */
    final String getFilePath(String uri) {
        CacheItem item = (uri != null) ? items.get(uri) : null;
        if (item == null || item.fileName == null || item.fileName.length() == 0)
            return "";
        return getPathOf(item.fileName);
    }

    final String getPathOf(String fileName) {
        String directory = getDirectory();
        if (directory.length() == 0 || fileName == null || fileName.length() == 0)
            return "";
        return new File(directory, fileName).getAbsolutePath();
    }

    final void setFilePath(String uri, String fileName) {
        CacheItem item = obtain(uri);
        if (item != null)
            item.fileName = fileName;
    }

    /**
     * The URI's last path segment, kept to safe characters, after a hash of the whole URI so that
     * equal names from different places do not meet: "http://host/a/b.mp3" gives "1c2d3e4f_b.mp3".
     */
    final String generateFilename(String uri) {
        String name = uri;
        int end = name.indexOf('?');
        if (end >= 0)
            name = name.substring(0, end);
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        String hash = Integer.toHexString(uri.hashCode());
        return (name.length() > 0) ? hash + "_" + name : hash;
    }

    /**
     * The app's folder "audio_cache" on external storage, or "" while there is none.
     */
    final String getDirectory() {
        Context context = ConnectivityChecker.appContext;
        File directory = (context != null) ? context.getExternalFilesDir("audio_cache") : null;
        return (directory != null) ? directory.getAbsolutePath() : "";
    }

    /**
     * Tells statusListener when the state changes.
     */
    final void setStatus(String uri, CacheItem.State state) {
        CacheItem item = obtain(uri);
        if (item != null && item.state != state) {
            item.state = state;
            CacheStatusListener listener = statusListener;
            if (listener != null)
                listener.onStatusChanged(uri, state);
        }
    }

    final CacheItem.State getState(String uri) {
        return getItem(uri).state;
    }

    final void setPinned(String uri, boolean pinned) {
        CacheItem item = obtain(uri);
        if (item != null)
            item.pinned = pinned;
    }

    final void setProgress(String uri, int progress) {
        CacheItem item = obtain(uri);
        if (item != null)
            item.progress = progress;
    }

    final void setDownloaded(String uri, boolean downloaded) {
        CacheItem item = obtain(uri);
        if (item != null)
            item.downloaded = downloaded;
    }

    final void setPlayPosition(String uri, int millis) {
        CacheItem item = obtain(uri);
        if (item != null)
            item.playPosition = millis;
    }

    /**
     * Copies the other map's entries into this one; they replace entries of the same URI, except
     * that a file this map has downloaded is kept when the other entry has none.
     */
    final void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem from = entry.getValue();
            CacheItem mine = items.get(entry.getKey());
            CacheItem item = new CacheItem();
            item.downloaded = from.downloaded;
            item.fileName = from.fileName;
            item.state = from.state;
            item.pinned = from.pinned;
            item.progress = from.progress;
            item.playPosition = from.playPosition;
            if (mine != null && mine.downloaded && !from.downloaded) {
                item.downloaded = true;
                item.fileName = mine.fileName;
            }
            items.put(entry.getKey(), item);
        }
    }

    final void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(FILE_VERSION);
        Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(items);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeUTF(item.state.name());
            out.writeBoolean(item.pinned);
            out.writeInt(item.progress);
            out.writeInt(item.playPosition);
        }
    }

    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        if (in.readInt() != FILE_VERSION)
            throw new IOException("Unknown cache file version");
        AudioCacheMap cache = new AudioCacheMap(null);
        for (int count = in.readInt(); count > 0; --count) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            item.downloaded = in.readBoolean();
            item.fileName = in.readUTF();
            try {
                item.state = CacheItem.State.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.pinned = in.readBoolean();
            item.progress = in.readInt();
            item.playPosition = in.readInt();
            cache.items.put(uri, item);
        }
        return cache;
    }

    private CacheItem obtain(String uri) {
        if (uri == null)
            return null;
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            CacheItem earlier = items.putIfAbsent(uri, item);
            if (earlier != null)
                item = earlier;
        }
        return item;
    }
}
