package com.lorradex.acc;

/**
 * Cache state of one track: its state, whether its file is downloaded, and the file's path.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String filePath = "";
    public int progress;

    /**
     * @return a new item for a track the cache does not track.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
