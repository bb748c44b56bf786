package com.selsavia.mp3;

/**
 * What the screen reads the cache through: a track's entry and the changes of its state.
 */
public interface CacheStatusSource {
    CacheItem getItem(String uri);

    void setStatusListener(CacheStatusListener listener);
}
