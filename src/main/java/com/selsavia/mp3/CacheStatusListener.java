package com.selsavia.mp3;

/**
 * Told of each change of a cache entry's state. It may be called from any thread.
 */
public interface CacheStatusListener {
    void onStatusChanged(String uri, CacheItem.State state);
}
