package com.lorradex.acc;

/**
 * Told of each change of a cache item's state.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
