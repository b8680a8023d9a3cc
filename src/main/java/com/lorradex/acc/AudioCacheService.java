package com.lorradex.acc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheServiceHandle {
    // Broadcast manager
    LocalBroadcastManager broadcastManager;

    // Notification manager
    private NotificationManager notificationManager;

    // Notification builder
    private NotificationCompat.Builder notificationBuilder;

    // Cache table
    AudioCacheMap cacheMap;

    // Currently set cached file name
    private String currentFileName;

    // Cached file to be loaded as soon as current saving operation finishes
    private String pendingFileName;

    // Currently saved cache file name, or empty string
    private String savingFileName;

    // Currently loaded cache file name, or empty string
    private String loadingFileName;

    // Receiver for listening to "com.lorradex.acc.AudioCacheSaver.broadcast..." broadcasts
    private AudioCacheSaverReceiver saverReceiver;

    // Receiver for listening to "com.lorradex.acc.AudioCacheLoader.broadcast..." broadcasts
    private AudioCacheLoaderReceiver loaderReceiver;

    // Receiver for listening to "com.lorradex.acc.AudioCacheUpdater.broadcast..." broadcasts
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Receiver for listening to "com.lorradex.acc.FileDownloader.broadcast..."
    private FileDownloaderReceiver downloaderReceiver;

    // Number of downloads for which the service is waiting
    private int activeDownloads;

    // Time of last cache change
    private long lastChangeTime;

    // Time when cache was saved last time
    private long lastSavedTime;

    // Set of URLs queued for download via the service
    private Set<String> queuedUrls;

    // External status listener. May be null.
    private StatusListener listener;

    // Map of all registered AudioCacheMap instances, keyed by their cache file names.
    private static Map<String, AudioCacheMap> cacheMaps;

    // AudioCacheMap deletion callback
    private AudioCacheMap.DeleteCallback cacheDeleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // Cache table change callback
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            // Every status change stamps the change time. This is what makes hasUnsavedChanges
            // true and triggers the save when downloads finish or the service is destroyed.
            lastChangeTime = System.currentTimeMillis();

            // Broadcast status change
            Intent intent = new Intent();
            intent.setAction("com.lorradex.acc.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.lorradex.acc.extra.STATUS", state.name());
            intent.putExtra("com.lorradex.acc.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Constructor.
     */
    public AudioCacheService() {
        super();

        currentFileName = "";
        pendingFileName = "";

        // Create cache map instance.
        cacheMap = new AudioCacheMap(cacheDeleteCallback);
    }

    /**
     * Register a AudioCacheMap instance in the static global collection.
     * Given audio file name will be associated with the instance.
     * @param fileName Audio file name.
     * @param map AudioCacheMap instance for the file, or null to unregister a file.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        // Null or empty names are ignored entirely. Passing a null map removes the entry. The
        // ConcurrentHashMap is created lazily and shared by all service instances.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                }
                else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Get AudioCacheMap instance for given audio file name.
     * @param fileName Audio file name.
     * @return AudioCacheMap instance, or null if none found.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap map = null;

        if (fileName != null && fileName.length() > 0) {
            // If file name given
            if (cacheMaps != null) {
                // If map collection not null, get map by file name. Can be null here if not found in the map.
                map = cacheMaps.get(fileName);
            }
        }

        return map;
    }

    /**
     * Save cache table if there are unsaved changes.
     */
    private void saveCacheIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Remember that given cache file was not found, so that it is not merged again.
     * @param context Context for accessing shared preferences.
     * @param fileName Cache file name.
     */
    private static void markNotFound(Context context, String fileName) {
        // The flag is written with apply, so it is persisted asynchronously.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Create and return Binder object representing this service to client components.
     * @param intent Intent passed to the service.
     * @return IBinder object representing this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Service object instantiation.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        CachePreferences.cacheDirectory = new File(getFilesDir(), "audio_cache").getPath();

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Create notification channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Hide on lock screen
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // Do not display as icon badge
            channel.setShowBadge(false);
            // Disable all forms of haptic indication
            channel.enableLights(false);
            channel.enableVibration(false);
            // Register channel on notification manager
            notificationManager.createNotificationChannel(channel);
        }

        // Ensure existence of cache table object
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheDeleteCallback);
        }

        // Set table change listener.
        cacheMap.statusListener = statusListener;

        // Create file downloader listener broadcast receiver if required
        if (downloaderReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.lorradex.acc.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lorradex.acc.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lorradex.acc.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lorradex.acc.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lorradex.acc.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Create cache file saver broadcast receiver if required
        if (saverReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.lorradex.acc.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lorradex.acc.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lorradex.acc.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);

                // savingFileName and loadingFileName start empty only when the receivers are
                // created. Before that they are null, which the equals checks tolerate.
                savingFileName = "";
            }
        }

        // Create cache file loader broadcast receiver if required
        if (loaderReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.lorradex.acc.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lorradex.acc.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lorradex.acc.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lorradex.acc.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);

                loadingFileName = "";
            }
        }

        // Create cache updater broadcast receiver if required
        if (updaterReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.lorradex.acc.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lorradex.acc.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lorradex.acc.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Service object destruction.
     */
    @Override
    public void onDestroy() {
        // Disconnect and release broadcast receivers
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save file map before destruction
        saveCacheIfChanged();

        // Release references to any other objects
        if (cacheMap != null) {
            // Detaching callbacks keeps a map that is still held in the static registry from
            // calling back into the destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Delegates to the superclass implementation.
     */
    @Override
    public void onLowMemory() {
        // Call superclass implementation
        super.onLowMemory();
    }

    /**
     * This method is called every time a client starts the service by calling startService.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Service actions.
        String action;

        // Currently requested file name.
        String fileName;

        // A null intent or null action throws here; START_NOT_STICKY below means the system does
        // not restart the service with a null intent.
        action = intent.getAction();
        if (action.equals("com.lorradex.acc.AudioCache.action.START")) {
            // Start service.

            // Do nothing.
        }
        else if (action.equals("com.lorradex.acc.AudioCache.action.SAVE_CACHE")) {
            // Save cache

            // Cache file name.
            fileName = intent.getStringExtra("com.lorradex.acc.extra.FILENAME");
            // An empty FILENAME extra falls back to the active file. If both are empty, saveCache
            // does nothing.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            // With ONLY_IF_CHANGED the save is skipped unless something changed since the last
            // completed save.
            if (!intent.getBooleanExtra("com.lorradex.acc.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                // If necessary, start cache file save operation.
                saveCache(fileName);
            }
        }
        else if (action.equals("com.lorradex.acc.AudioCache.action.LOAD_CACHE")) {
            // Load cache

            // Cache file name.
            fileName = intent.getStringExtra("com.lorradex.acc.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            // If necessary, start cache file load operation.
            loadFile(fileName);
        }
        else if (action.equals("com.lorradex.acc.AudioCache.action.SET_ITEM")) {
            // Set cache item
        }
        else if (action.equals("com.lorradex.acc.AudioCache.action.DOWNLOAD")) {
            // Download file into cache
            String uri;
            boolean overwrite;
            boolean autoplay;
            PendingIntent onSuccess;

            uri = intent.getStringExtra("com.lorradex.acc.extra.FROM_URI");
            overwrite = intent.getBooleanExtra("com.lorradex.acc.extra.OVERWRITE", false);
            autoplay = intent.getBooleanExtra("com.lorradex.acc.extra.AUTOPLAY", false);
            onSuccess = intent.getParcelableExtra("com.lorradex.acc.extra.AUTOPLAY_INTENT");

            startDownload(uri, overwrite, autoplay, onSuccess);
        }
        else if (action.equals("com.lorradex.acc.AudioCache.action.DELETE")) {
            // Delete file from cache
            String uri;

            uri = intent.getStringExtra("com.lorradex.acc.extra.FROM_URI");
            deleteFromCache(uri);
        }

        return START_NOT_STICKY;
    }

    /**
     * This method is called by system when a client removes one service binding.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Return true to indicate the service should receive further onRebind calls.
        return true;
    }

    /**
     * This method is called by system when a task of the application is removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Determine whether the cache table contains unsaved changes.
     * @return true if there are unsaved changes, otherwise false.
     */
    private boolean hasUnsavedChanges() {
        // If time of last change is later than the start of the last completed save operation,
        // there should be unsaved changes.
        return (lastChangeTime > lastSavedTime);
    }

    /**
     * Get/create notification builder object.
     * @return NotificationCompat.Builder object.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The builder is shared, so each caller overwrites text and progress set earlier. The
            // "audio_cache" ID matches the channel created in onCreate.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }

        return notificationBuilder;
    }

    /**
     * Start cache file save operation for given file and cache map.
     * @param fileName Cache file name.
     * @param cacheMap AudioCacheMap to be associated with the file.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap) {
        // A save is skipped while the same file is already being saved; savingFileName holds one
        // name, so starting a save for a different file replaces it and results for the earlier
        // file are then ignored.
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName)) {
            Intent intent;

            intent = new Intent(this, AudioCacheSaver.class);

            // Register given map for further saving operations
            registerCacheMap(fileName, cacheMap);

            intent.putExtra("com.lorradex.acc.extra.FILENAME", fileName);
            // The saver hands this back with SAVED: changes made after it are still unsaved.
            intent.putExtra("com.lorradex.acc.extra.TIMESTAMP", System.currentTimeMillis());

            savingFileName = fileName;
            // startForegroundService is used here, so the saver must call startForeground promptly
            // on Android O and later.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Start saving current cache table into given file.
     * @param fileName Cache file name.
     */
    private void saveCache(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * Add given URL as new queued download.
     * @param uri URL string.
     */
    private void addQueuedUrl(String uri) {
        if (queuedUrls == null) {
            queuedUrls = new ArraySet<String>();
        }
        queuedUrls.add(uri);
    }

    /**
     * Start cache file loading operation for given file name.
     * @param fileName Cache file name.
     */
    final void loadFile(String fileName) {
        // A second load of the file currently loading is ignored until loadingFileName is reset by
        // a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR broadcast.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent;

            intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lorradex.acc.extra.FILENAME", fileName);

            // Store requested file name
            loadingFileName = fileName;

            startService(intent);

            // If given file was requested to be loaded as soon as current saving operation finishes,
            // clear the pending file name.
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Switch active cache file. Optionally merge current cache table into the new one.
     * @param fileName Cache file name.
     * @param merge true to merge current cache into new table, otherwise false.
     */
    private void switchCurrentFile(String fileName, boolean merge) {
        AudioCacheMap map;

        // An existing registered map is reused instead of loaded again, so it keeps any unsaved
        // in-memory state.
        map = getCacheMap(fileName);
        if (map == null) {
            // No map instance found, create new instance, merging the current table if specified.
            AudioCacheMap previous = cacheMap;
            cacheMap = new AudioCacheMap(cacheDeleteCallback);
            cacheMap.statusListener = statusListener;
            if (merge && previous != null) {
                cacheMap.merge(previous);
            }
            registerCacheMap(fileName, cacheMap);

            // Load map from file.
            loadFile(fileName);
        }
        else {
            // Map found, switch cache file name.

            // Set callback on the found cache table object
            map.deleteCallback = cacheDeleteCallback;
            map.statusListener = statusListener;

            // Merge current cache table into the new if specified
            if (merge && cacheMap != null && map != cacheMap) {
                // Entries of the previous active table are merged into the target table, not the
                // other way round.
                map.merge(cacheMap);
            }

            // Activate new map
            cacheMap = map;
        }
        // Store new file name
        currentFileName = fileName;
    }

    /**
     * Start cache file loading and ensure merging and deleting it.
     * @param fileName Cache file name.
     */
    public final void loadAndMerge(String fileName) {
        // fileName must be non-null; a null argument throws here.
        if (fileName.length() > 0) {
            // If file name not empty, attempt merge.
            boolean doMerge;
            SharedPreferences preferences;

            // Determine whether merging should be performed
            doMerge = true;
            if (fileName.length() > 0) {
                preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    // If file was not found on previous attempt, skip it.
                    doMerge = !preferences.getBoolean("notfound_" + fileName, false);
                }
            }

            // Do not merge current file into itself.
            if (doMerge && !fileName.equals(currentFileName)) {
                Intent intent;

                // Create and run cache loader service
                intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.lorradex.acc.extra.FILENAME", fileName);
                // MERGE_AND_DELETE makes the loader reply with a flagged broadcast, which the
                // loader receiver handles by merging into the active table and deleting the file.
                intent.putExtra("com.lorradex.acc.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    /**
     * Start downloading given audio file URL. If given URL is already queued for download to the cache,
     * the method does nothing.
     * @param uri Audio file URL.
     * @param overwrite true to overwrite existing file, otherwise do not overwrite.
     * @param autoplay true to start playback after successful download, otherwise do not start.
     * @param onSuccess Pending intent to process when download finishes successfully.
     * @return true if download started successfully, otherwise false.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent onSuccess) {
        boolean result;

        result = false;
        // A URL already in queuedUrls reports success without touching the notification or the
        // counter, so repeated requests for one URL count as a single download.
        if (isQueued(uri)) {
            // Already queued.
            result = true;
        }
        else {
            if (cacheMap != null && uri != null && uri.length() > 0) {
                if (!overwrite && cacheMap.isCached(uri)) {
                    // Already cached
                    String path;

                    // Create path.
                    path = cacheMap.getPath(uri);
                    // getPath is assumed non-null here; a cached item whose file is missing falls
                    // through to a fresh download.
                    if (new File(path).exists()) {
                        // File exists, consider cached already. Notify listeners that file is already in cache.
                        Intent intent;

                        // Store in URL map
                        cacheMap.setStatus(uri, CacheItem.CacheState.READY);

                        // Broadcast download completion
                        intent = new Intent();
                        intent.setAction("com.lorradex.acc.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.lorradex.acc.extra.FROM_URI", uri);
                        intent.putExtra("com.lorradex.acc.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(intent);

                        result = true;
                    }
                }

                // result is still false here either when the item was not cached or when it was
                // marked cached but its file is gone from disk; the second case re-downloads it.
                if (!result && CachePreferences.isCacheEnabled()) {
                    // Not cached, download into cache.
                    File dir;
                    String path;
                    Intent downloadIntent;
                    ArrayList<String> unacceptable;

                    // Set queued status.
                    cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);

                    // Create directory
                    dir = new File(cacheMap.getDirectory());
                    dir.mkdirs();

                    // Create path for file.
                    path = cacheMap.createPath(uri);

                    // The path is stored in the map before the downloader starts, so the intent
                    // below reads it back from the map rather than from the local value.
                    cacheMap.setPath(uri, path);

                    // Create download intent.
                    downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.lorradex.acc.extra.FROM_URI", uri);
                    downloadIntent.putExtra("com.lorradex.acc.extra.TO_PATH", cacheMap.getPath(uri));
                    downloadIntent.putExtra("com.lorradex.acc.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.lorradex.acc.extra.AUTOPLAY", autoplay);
                    // The active cache file name is stamped on the download so the receiver can
                    // tell, even after a file switch, which table the completion belongs to.
                    downloadIntent.putExtra("com.lorradex.acc.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloadIntent.putExtra("com.lorradex.acc.extra.TIMESTAMP", System.currentTimeMillis());
                    if (onSuccess != null) {
                        downloadIntent.putExtra("com.lorradex.acc.extra.AUTOPLAY_INTENT", onSuccess);
                    }
                    // Do not overwrite existing files.
                    downloadIntent.putExtra("com.lorradex.acc.extra.OVERWRITE", false);
                    // Reject HTML responses.
                    unacceptable = new ArrayList<String>();
                    unacceptable.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.lorradex.acc.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                    // Create and display foreground service notification.
                    // Only a started download raises the counter; its end lowers it again.
                    Notification notification;

                    notification = getNotificationBuilder()
                            .setContentText("")
                            .build();

                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);

                    // Start service.
                    startService(downloadIntent);

                    // Add given url to downloads queue, if not already added there.
                    addQueuedUrl(uri);

                    // Report success.
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Determine whether given URL is queued for download via this service.
     * @param uri URL string.
     * @return true if URL is queued, otherwise false.
     */
    final boolean isQueued(String uri) {
        return (queuedUrls != null && uri != null && queuedUrls.contains(uri));
    }

    /**
     * Download file, associated with the URI, into the cache directory.
     * Do not overwrite if file already exists.
     * @param uri URL string.
     * @return true if asynchronous download operation has started, or the file is already in cache,
     * otherwise false.
     */
    public final boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Cancel downloading of given URL via AudioCache service. No action if given file is not
     * queued for download or downloading.
     * @param uri File URI.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState status;
            // Only queued or downloading items are cancelled. The counter is adjusted later by the
            // CANCELLED broadcast, not here.
            status = cacheMap.getStatus(uri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent;

                intent = new Intent("com.lorradex.acc.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.lorradex.acc.extra.FROM_URI", uri);
                intent.putExtra("com.lorradex.acc.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.lorradex.acc.extra.AUDIO_CACHE_FILENAME", currentFileName);

                startService(intent);
            }
        }
    }

    /**
     * Delete given file from cache.
     * @param key File URI.
     * @return true if the item is cached and deletion was handled, otherwise false.
     */
    public final boolean deleteFromCache(final String key) {
        // Returns false when caching is disabled or the key is not cached. Returns true whether
        // the deletion runs asynchronously, needs no file, or is skipped because the path is
        // empty.
        if (cacheMap != null && key != null && key.length() > 0 && CachePreferences.isCacheEnabled() && cacheMap.isCached(key)) {
            final String path = cacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    FileDeleteTask fileDeleteTask;

                    // Create asynchronous file deletion task with callback, which
                    // will update download status and broadcast deletion result.
                    fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                // Clear downloaded status in cache map.
                                cacheMap.setDownloaded(key, false);

                                // Set item status in cache map to indicate not cached, not downloaded.
                                cacheMap.setStatus(key, CacheItem.CacheState.READY);

                                // Broadcast file deletion to main activity and URL-specific components.
                                broadcastDeleted(key, path);
                            }
                            else {
                                // File not deleted - broadcast error.
                                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    // Execute file deletion task.
                    fileDeleteTask.execute(path);
                    return true;
                }

                // No file exists, no need for physical deletion.

                // Clear downloaded status in cache map.
                cacheMap.setDownloaded(key, false);

                // Set item status in cache map to indicate not cached, not downloaded.
                cacheMap.setStatus(key, CacheItem.CacheState.READY);
            }
            return true;
        }

        return false;
    }

    /**
     * Retrieve cache item associated with given key from the cache table.
     * @param key Cache item key.
     * @return CacheItem object.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        else {
            // Without a table, a placeholder item is returned instead of null.
            return CacheItem.empty();
        }
    }

    /**
     * Determine whether given URL is tracked by the service.
     * @param uri URL string.
     * @return true if URI is tracked, otherwise false.
     */
    public final boolean isTracked(String uri) {
        if (cacheMap != null) {
            return cacheMap.isTracked(uri);
        }
        else {
            return false;
        }
    }

    /**
     * Determine whether the cache table contains item for given URL.
     * @param uri URL string.
     * @return true if given URL found in the cache, otherwise false.
     */
    public final boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        else {
            return false;
        }
    }

    /**
     * Returns path associated with the URI in the cache table, or empty string
     * if there is no cache table.
     * @param key File URI.
     * @return File path.
     */
    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        else {
            return "";
        }
    }

    /**
     * Broadcast a cache error without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lorradex.acc.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorradex.acc.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast completion of a download.
     * @param uri Source URL.
     * @param path Destination path.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.lorradex.acc.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorradex.acc.extra.FROM_URI", uri);
        intent.putExtra("com.lorradex.acc.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast deletion of a cached file.
     * @param uri Source URL.
     * @param path Deleted file path.
     */
    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.lorradex.acc.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorradex.acc.extra.FROM_URI", uri);
        intent.putExtra("com.lorradex.acc.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a cache error for given file with given message.
     * @param file File identifier.
     * @param message Error message.
     */
    final void broadcastFileError(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.lorradex.acc.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorradex.acc.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.lorradex.acc.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that a cache file was loaded.
     * @param fileName Cache file name.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lorradex.acc.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorradex.acc.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that a cache file operation was cancelled.
     * @param fileName Cache file name.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lorradex.acc.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorradex.acc.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Set given status for given URI.
     * @param uri URL string.
     * @param status File status.
     */
    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    /**
     * Set download status for given URI.
     * @param uri URL string.
     * @param status Download status value.
     */
    public final void setDownloaded(String uri, boolean status) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(uri, status);
        }
    }

    /**
     * Set download progress for given URI.
     * @param uri URL string.
     * @param progress Progress value.
     */
    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    /**
     * Set currently active cache file to given file.
     * @param fileName Filename string.
     */
    public final void setCurrentFile(String fileName) {
        // fileName must be non-null. When cacheMap is null, the code goes straight to
        // switchCurrentFile without saving.
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                // Check whether given file is already set before setting.
                if (fileName.equals(currentFileName)) {
                    return;
                }

                // No active cache file yet: switch and merge current table into the new one.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCurrentFile(fileName, true);
                    return;
                }

                // Save existing cache to file when switching current map to new one.
                registerCacheMap(currentFileName, cacheMap);

                // Start saving current cache table.
                saveCache(currentFileName);
            }

            // Switch active cache file instance without merging.
            switchCurrentFile(fileName, false);
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * This method is called when the broadcast receiver is receiving an Intent broadcast.
         * @param context Global information about an application environment.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String uri, toPath, fromUri, action, audioCacheFile;
            long progressBytes, totalBytes;
            boolean isCurrent;

            action = intent.getAction();

            audioCacheFile = intent.getStringExtra("com.lorradex.acc.extra.AUDIO_CACHE_FILENAME");

            isCurrent = false;
            // isCurrent is true only when the broadcast names the active cache file; a null or
            // missing file name makes it false, so the event is then handled only if cacheMap
            // already tracks the URL.
            if (audioCacheFile != null && audioCacheFile.equals(currentFileName)) {
                isCurrent = true;
            }

            if ("com.lorradex.acc.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // File downloading started
                uri = intent.getStringExtra("com.lorradex.acc.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.isTracked(uri))) {
                    toPath = intent.getStringExtra("com.lorradex.acc.extra.TO_PATH");

                    // Store in URL map
                    cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);

                    // Add given url to downloads queue, if not already added there.
                    addQueuedUrl(uri);

                    // Broadcast download start
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.lorradex.acc.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.lorradex.acc.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.lorradex.acc.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.lorradex.acc.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // File successfully downloaded
                fromUri = intent.getStringExtra("com.lorradex.acc.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(fromUri)) {
                        boolean notify;
                        String downloadedPath;

                        downloadedPath = intent.getStringExtra("com.lorradex.acc.extra.TO_PATH");

                        // Update status map
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.lorradex.acc.extra.AUTOPLAY", false)) {
                            PendingIntent onSuccess;
                            onSuccess = intent.getParcelableExtra("com.lorradex.acc.extra.AUTOPLAY_INTENT");
                            if (onSuccess != null) {
                                try {
                                    onSuccess.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // Do nothing.
                                }
                            }
                        }

                        notify = false;
                        // Must be evaluated before the URL is removed from queuedUrls below,
                        // otherwise isQueued would always be false for the last queued item.
                        if (isCurrent || isQueued(fromUri)) {
                            notify = true;
                        }

                        // Remove URL from downloads queue.
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        broadcastDownloaded(fromUri, downloadedPath);

                        // Only downloads started or taken up by this service (current file or
                        // queued URL) count toward activeDownloads, so foreign downloads never
                        // pull the service out of the foreground.
                        if (notify) {
                            // Update download count and stop foreground service notification if no more downloads are taking place.
                            activeDownloads--;
                            // The counter is clamped at zero because unmatched completions could
                            // otherwise drive it negative and keep it from ever reaching zero
                            // again. The save runs before stopForeground so the table is written
                            // while the service is still in the foreground.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // Save cache table if changed and leave foreground state.
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // This runs even when the current map also tracked the URL, so a download
                    // stamped with another cache file name updates both the active table and that
                    // file's table.
                    if (!isCurrent) {
                        // Download belongs to another cache file: update that file's cache map.
                        Intent updaterIntent;
                        String downloadedPath;

                        downloadedPath = intent.getStringExtra("com.lorradex.acc.extra.TO_PATH");
                        // All three values are required by the updater; with any of them null or
                        // empty the whole receiver returns here, so later action checks in this
                        // call are skipped.
                        if (audioCacheFile == null || audioCacheFile.isEmpty() || fromUri == null ||
                                fromUri.isEmpty() || downloadedPath == null || downloadedPath.isEmpty()) {
                            // Cannot write, not enough information.
                            return;
                        }

                        updaterIntent = new Intent("com.lorradex.acc.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                        // Pass extras from file downloader broadcast, for processing when updating is finished.
                        if (intent != null) {
                            // The downloader's extras are copied first so AUTOPLAY and
                            // AUTOPLAY_INTENT travel to the updater and come back in its SAVED
                            // broadcast; the explicit extras below then override any same-named
                            // keys.
                            updaterIntent.putExtras(intent.getExtras());
                        }

                        // Specify download map file name
                        updaterIntent.putExtra("com.lorradex.acc.extra.AUDIO_CACHE_FILENAME", audioCacheFile);

                        updaterIntent.putExtra("com.lorradex.acc.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.lorradex.acc.extra.PATH", downloadedPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }

            if ("com.lorradex.acc.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // File download progress notification
                uri = intent.getStringExtra("com.lorradex.acc.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.isTracked(uri))) {
                    // Retrieve downloaded and total sizes in bytes.
                    progressBytes = intent.getLongExtra("com.lorradex.acc.extra.PROGRESS_BYTES", 0L);
                    totalBytes = intent.getLongExtra("com.lorradex.acc.extra.TOTAL_BYTES", 0L);

                    // Directory-stripped filename of the downloaded file.
                    toPath = intent.getStringExtra("com.lorradex.acc.extra.TO_PATH");
                    if (toPath == null) {
                        toPath = "";
                    }
                    else {
                        // Extract the base file name.
                        int lastSeparatorIndex;
                        lastSeparatorIndex = toPath.lastIndexOf('/');
                        // Falls back to a backslash only when no forward slash exists; for example
                        // "a/b\\c.mp3" yields "b\\c.mp3". The file name is shown as the
                        // notification text.
                        if (lastSeparatorIndex < 0) {
                            // Windows path separator
                            lastSeparatorIndex = toPath.lastIndexOf('\\');
                        }
                        if (lastSeparatorIndex >= 0) {
                            toPath = toPath.substring(lastSeparatorIndex + 1);
                        }
                    }

                    // Update foreground service notification.
                    Notification notification = getNotificationBuilder()
                            .setContentText(toPath)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.lorradex.acc.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // File downloading was cancelled by user
                fromUri = intent.getStringExtra("com.lorradex.acc.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isTracked(fromUri))) {
                    boolean notify;

                    // Store item status in cache map.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                    notify = false;
                    if (isCurrent || isQueued(fromUri)) {
                        notify = true;
                    }

                    // Remove URL from downloads queue.
                    if (queuedUrls != null) {
                        queuedUrls.remove(fromUri);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }

                    if (notify) {
                        // Update download count and stop foreground service notification if no more downloads are taking place.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // Save cache table if changed and leave foreground state.
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.lorradex.acc.FileDownloader.broadcast.ERROR".equals(action)) {
                // File downloading failed with an error
                fromUri = intent.getStringExtra("com.lorradex.acc.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isTracked(fromUri))) {
                    String errorMessage;

                    // Store item status in cache map.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                    errorMessage = intent.getStringExtra("com.lorradex.acc.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // Broadcast cache error to main activity, reporting specified error message.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.lorradex.acc.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.lorradex.acc.extra.ERROR_MESSAGE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        // Broadcast cache error to main activity, using default error message.
                        broadcastError();
                    }

                    boolean notify;

                    notify = false;
                    if (isCurrent || isQueued(fromUri)) {
                        notify = true;
                    }

                    // Remove URL from downloads queue.
                    if (queuedUrls != null) {
                        queuedUrls.remove(fromUri);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }

                    if (notify) {
                        // Update download count and stop foreground service notification if no more downloads are taking place.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // Save cache table if changed and leave foreground state.
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
         * @param context Global information about an application environment.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action, fileName;

            action = intent.getAction();
            if ("com.lorradex.acc.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Cache file was saved
                fileName = intent.getStringExtra("com.lorradex.acc.extra.FILENAME");
                // Results for a save other than the one being tracked are ignored, so
                // lastSavedTime moves only for the tracked file.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Update time of last save to when the save started
                    lastSavedTime = intent.getLongExtra("com.lorradex.acc.extra.TIMESTAMP", System.currentTimeMillis());

                    // Notify listeners that the cache file was saved
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.lorradex.acc.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.lorradex.acc.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);

                    // Clear name of saved file.
                    savingFileName = "";

                    // If a file was requested to be loaded as soon as saving completes, load it.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if ("com.lorradex.acc.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Cache file saving was cancelled
                fileName = intent.getStringExtra("com.lorradex.acc.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Notify listeners that the cache file saving was cancelled and clear
                    // name of saved file.
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    // If a file was requested to be loaded as soon as saving completes, load it.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if ("com.lorradex.acc.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Cache file saving failed with an error
                fileName = intent.getStringExtra("com.lorradex.acc.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Notify listeners that the cache file saving failed and clear
                    // name of saved file.
                    broadcastError();
                    savingFileName = "";

                    // If a file was requested to be loaded as soon as saving completes, load it.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
         * @param context Global information about an application environment.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action, fileName;

            action = intent.getAction();
            if ("com.lorradex.acc.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Cache file loading succeeded
                fileName = intent.getStringExtra("com.lorradex.acc.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.lorradex.acc.extra.MERGE_AND_DELETE", false)) {
                        // Cache load file operation should merge into current table and delete cache file.

                        // If file name given and not equal to current, proceed with merge.
                        boolean merge;
                        merge = false;
                        // The inner null and emptiness checks repeat the outer ones. Merging a
                        // file into itself is excluded by the currentFileName comparison.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap nextMap;

                            nextMap = getCacheMap(fileName);
                            if (nextMap != null) {
                                if (nextMap != null) {
                                    // Set callback on the found cache table object
                                    nextMap.deleteCallback = cacheDeleteCallback;
                                    nextMap.statusListener = statusListener;

                                    // Merge current cache table into the loaded one
                                    if (nextMap != cacheMap && cacheMap != null) {
                                        nextMap.merge(cacheMap);
                                    }

                                    cacheMap = nextMap;
                                    // Register merged map under the current file name
                                    registerCacheMap(currentFileName, cacheMap);
                                }

                                // Delete file. AudioCacheLoader has already loaded contents.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            // Result is ignored.
                                        }
                                    });
                                    task.execute(path);
                                }

                                // Remove cache map instance associated with this file
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }

                                // Set to indicate successful merge.
                                merge = true;
                            }
                        }

                        if (merge) {
                            // Update time of last change
                            lastChangeTime = System.currentTimeMillis();

                            // Notify listeners that the cache file was loaded
                            broadcastLoaded(fileName);
                        }
                    }
                    else {
                        // Broadcast is for a separate file

                        // If given file name is still requested,
                        // create active cache file with given name. Set destination
                        // list object and activity listener to the cache file object.
                        if (fileName.equals(currentFileName)) {
                            switchCurrentFile(fileName, true);

                            // If given file was requested to be loaded as soon as current file
                            // name changes, reset the pending file name to empty string.
                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }

                            // Update time of last change
                            lastChangeTime = System.currentTimeMillis();

                            // Notify listeners that the cache file was loaded and that it is active
                            broadcastLoaded(fileName);

                            // Reset requested file name
                            loadingFileName = "";
                        }
                    }
                }
            }

            if ("com.lorradex.acc.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Cache file loading was cancelled
                fileName = intent.getStringExtra("com.lorradex.acc.extra.FILENAME");
                // If given file name is the one that was requested to be loaded, notify listeners.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);

                    // Reset requested file name
                    loadingFileName = "";
                }
            }

            if ("com.lorradex.acc.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // Cache file does not exist
                fileName = intent.getStringExtra("com.lorradex.acc.extra.FILENAME");
                // For merge loads a missing file is only recorded, not reported, because the merge
                // is opportunistic.
                if (intent.getBooleanExtra("com.lorradex.acc.extra.MERGE_AND_DELETE", false)) {
                    // If there was an attempt to merge, mark the file as not found to avoid
                    // further attempts.
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    // Send cache load error broadcast.
                    broadcastError();

                    // Reset requested file name
                    loadingFileName = "";
                }
            }

            if ("com.lorradex.acc.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Loading failed with an error
                fileName = intent.getStringExtra("com.lorradex.acc.extra.FILENAME");
                // Load errors during a merge are deliberately silent; only explicit loads report
                // an error.
                if (!intent.getBooleanExtra("com.lorradex.acc.extra.MERGE_AND_DELETE", false)) {
                    // If given file name is the one that was requested to be loaded
                    // broadcast cache error message.
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        // Broadcast cache error to main activity, using default error message.
                        broadcastError();

                        // Reset requested file name
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action, fromUri, toPath;
            PendingIntent onSuccess;

            action = intent.getAction();

            if ("com.lorradex.acc.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Cache file was saved
                fromUri = intent.getStringExtra("com.lorradex.acc.extra.KEY");
                if (fromUri == null || fromUri.length() == 0) {
                    // Return if no usable identifier is specified
                    return;
                }

                toPath = intent.getStringExtra("com.lorradex.acc.extra.PATH");

                // Autoplay fires here for downloads that completed while their cache file was not
                // current, since the downloader receiver skips those unless the URL is tracked.
                if (intent.getBooleanExtra("com.lorradex.acc.extra.AUTOPLAY", false)) {
                    onSuccess = intent.getParcelableExtra("com.lorradex.acc.extra.AUTOPLAY_INTENT");
                    if (onSuccess != null) {
                        try {
                            onSuccess.send();
                        }
                        catch (PendingIntent.CanceledException e) {
                            // Do nothing.
                        }
                    }
                }

                // Only updater results for URLs queued here adjust activeDownloads; others are
                // just rebroadcast as downloaded.
                if (isQueued(fromUri)) {
                    // Remove URL from downloads queue.
                    if (queuedUrls != null) {
                        queuedUrls.remove(fromUri);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }

                    broadcastDownloaded(fromUri, toPath);

                    // Update download count and stop foreground service notification if no more downloads or saves are taking place.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        // Save cache table if changed and leave foreground state.
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
                else {
                    broadcastDownloaded(fromUri, toPath);
                }
            }

            if ("com.lorradex.acc.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cache map update attempt cancelled
                fromUri = intent.getStringExtra("com.lorradex.acc.extra.KEY");
                if (fromUri == null || fromUri.length() == 0) {
                    // Return if no usable identifier is specified
                    return;
                }

                if (!isQueued(fromUri)) {
                    // Return if URL not queued for download
                    return;
                }

                // Remove URL from downloads queue.
                if (queuedUrls != null) {
                    queuedUrls.remove(fromUri);
                    if (queuedUrls.isEmpty()) {
                        queuedUrls = null;
                    }
                }

                // Update download count and stop foreground service notification if no more downloads or saves are taking place.
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;

                    // Save cache table if changed and leave foreground state.
                    saveCacheIfChanged();
                    stopForeground(true);
                }
            }

            if ("com.lorradex.acc.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Cache map update attempt failed
                fromUri = intent.getStringExtra("com.lorradex.acc.extra.KEY");
                if (fromUri == null || fromUri.length() == 0) {
                    // Return if no usable identifier is specified
                    return;
                }

                if (!isQueued(fromUri)) {
                    // Return if URL not queued for download
                    return;
                }

                // Remove URL from downloads queue.
                if (queuedUrls != null) {
                    queuedUrls.remove(fromUri);
                    if (queuedUrls.isEmpty()) {
                        queuedUrls = null;
                    }
                }

                // Update download count and stop foreground service notification if no more downloads or saves are taking place.
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;

                    // Save cache table if changed and leave foreground state.
                    saveCacheIfChanged();
                    stopForeground(true);
                }
            }
        }
    }
}
