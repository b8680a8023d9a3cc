package com.lorradex.acc;

/**
 * Offline cache settings, with their defaults.
 */
public final class CachePreferences {
    // Folder of the downloaded tracks; AudioCacheService sets it from its context.
    static String cacheDirectory;
    static boolean cacheEnabled = true;
    static boolean fileCheckEnabled = true;
    static boolean autoDownloadEnabled = false;

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public static boolean isFileCheckEnabled() {
        return fileCheckEnabled;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
