package com.selsavia.mp3;

/**
 * One track's entry in an AudioCacheMap. fileName is the name of the downloaded file inside the
 * cache folder; the map gives its full path.
 */
public class CacheItem {

    boolean downloaded;
    String fileName = "";
    State state = State.NONE;
    boolean pinned;
    int progress;
    int playPosition;

    static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Marked downloaded, or just downloaded and not yet marked.
     */
    final boolean isDownloaded() {
        return downloaded || state == State.DOWNLOADED;
    }

    /**
     * The entry's download and play state.
     */
    public enum State { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }
}
