package com.lorradex.acc;

/**
 * Marks the audio cache service for the screens that hold it.
 */
public interface AudioCacheServiceHandle {
}
