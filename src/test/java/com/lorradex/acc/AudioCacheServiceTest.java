/*
 * Tests the cache service under Robolectric against a local TrackServer that serves the files in
 * src/test/tracks. Each test sends action intents through the service controller, then runs by
 * hand any services those intents start, because Robolectric only records a started service. A
 * local broadcast receiver keeps the suffix of each cache broadcast in arrival order, so a test
 * can compare the whole sequence as one string. Results are read from the service's getters and
 * from the files on disk. setUp and tearDown pair server start and stop, receiver register and
 * unregister, and service create and destroy.
 */
package com.lorradex.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import server.TrackServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the service's action names; download and the DELETE request append the action word
     * to it.
     */
    private static final String ACTION = "com.lorradex.acc.AudioCache.action.";
    /**
     * Prefix of the cache broadcasts; the receiver cuts it off, so broadcasts holds suffixes such
     * as DOWNLOADED.
     */
    private static final String BROADCAST = "com.lorradex.acc.AudioCache.broadcast.";
    private static final String FROM_URI = "com.lorradex.acc.extra.FROM_URI";

    /**
     * Suffixes in arrival order; tests compare its toString, e.g. "[DOWNLOADED,
     * ALREADY_IN_CACHE]", so both order and repeats count.
     */
    private final List<String> broadcasts = new ArrayList<String>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction().substring(BROADCAST.length()));
        }
    };
    private Application app;
    private TrackServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Drops the shared LocalBroadcastManager instance, so receivers registered by earlier
        // tests miss this test's broadcasts.
        Host.forgetBroadcastReceivers();
        app = RuntimeEnvironment.getApplication();
        // Serves the files under src/test/tracks; track builds request URLs from this server's
        // port.
        server = new TrackServer(0, new File("src/test/tracks"), "Stub Band - Quiet Song.mp3");
        server.start();
        IntentFilter filter = new IntentFilter();
        // Listens for the five cache broadcasts that the tests check.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED"})
            filter.addAction(BROADCAST + action);
        // An intent filter matches only if it holds every category the broadcast carries, so
        // broadcasts tagged with the default category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        startCacheService();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop();
    }

    /**
     * Also called mid-test to stand for a restart, which replaces both controller and service.
     */
    private void startCacheService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    private String track(String name) {
        return "http://127.0.0.1:" + server.getPort() + "/tracks/" + name;
    }

    /**
     * A DOWNLOAD request for one URI; the cache service keys its items by that URI string.
     */
    private static Intent download(String uri) {
        return new Intent(ACTION + "DOWNLOAD").putExtra(FROM_URI, uri);
    }

    // Sends the intent to the cache service, then runs the services it starts as the system would.
    private void send(Intent intent) throws Exception {
        // Every command gets start id 1 and flags 0.
        controller.withIntent(intent).startCommand(0, 1);
        runStartedServices();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void runStartedServices() throws Exception {
        // Idles the looper first so that work the service posted runs, and any services it starts
        // are recorded, before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes started services one at a time and idles the looper after each, so services
        // started from posted work join the queue; the loop ends once none is left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            // The class is loaded from the component, so each started intent must name an explicit
            // component.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            ServiceController started = Robolectric.buildService((Class<Service>) type, intent).create();
            // getDeclaredMethod on the concrete type needs that class to declare onHandleIntent
            // itself; the handler then runs on the test thread, not on a worker thread.
            Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(started.get(), intent);
            // Each built service handles its one intent and is then destroyed.
            started.destroy();
        }
    }

    @Test
    public void downloadLandsInCacheAndSendsAutoplayIntent() throws Exception {
        String uri = track("a.wav");
        // Immutable broadcast PendingIntent with action "play"; the test expects the service to
        // fire it once the download ends.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        send(download(uri).putExtra("com.lorradex.acc.extra.AUTOPLAY", true)
                .putExtra("com.lorradex.acc.extra.AUTOPLAY_INTENT", play));

        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        // Equal byte counts of source and cached copy show that the whole file arrived.
        assertEquals(new File("src/test/tracks/a.wav").length(), new File(item.filePath).length());
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // DOWNLOADED is the only cache broadcast of this request.
        assertEquals("[DOWNLOADED]", broadcasts.toString());
        // The service has left the foreground once the download is over.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadOfCachedTrackAnswersAlreadyInCache() throws Exception {
        String uri = track("a.wav");
        send(download(uri));
        send(download(uri));

        assertNull(shadowOf(app).getNextStartedService());
        // After the answer from the cache the item reads READY, not DOWNLOADED as after the first
        // request.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
        assertEquals("[DOWNLOADED, ALREADY_IN_CACHE]", broadcasts.toString());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        // A track server that sends the first byte, then waits for the cancel before the last one.
        final CountDownLatch started = new CountDownLatch(1), cancelled = new CountDownLatch(1);
        // Port 0 binds a free loopback port, which the request URI reads back.
        HttpServer slowServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slowServer.createContext("/", exchange -> {
            // Announces a two-byte body, so the client keeps waiting for the second byte instead
            // of seeing the end of the stream after the first.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write(0);
            exchange.getResponseBody().flush();
            // Tells the test the transfer is under way, so the cancel arrives in the middle of it.
            started.countDown();
            try {
                cancelled.await();
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so the interrupt is wrapped in one.
                throw new IOException(e);
            }
            exchange.getResponseBody().write(0);
            exchange.close();
        });
        slowServer.start();
        String uri = "http://127.0.0.1:" + slowServer.getAddress().getPort() + "/tracks/b.wav";
        // Starts the download without running started services, so the downloader can be driven by
        // hand.
        controller.withIntent(download(uri)).startCommand(0, 1);
        final Intent request = shadowOf(app).getNextStartedService();
        // The downloader is built from the DOWNLOAD request that the cache service started.
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // The transfer blocks on the server, so it runs on its own thread while this thread sends
        // the cancel.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        started.await();

        // cancelDownload starts another request; it goes with start id 2 to the same downloader
        // instance while its onHandleIntent still blocks.
        service.cancelDownload(uri);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Only now does the server send the last byte, so the transfer ends after the cancel was
        // delivered.
        cancelled.countDown();
        worker.join();
        // Runs whatever the ended download started before the state is read.
        runStartedServices();
        slowServer.stop(0);

        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).state);
        // No partial file is left behind.
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        // Runnable::run makes any AsyncTask execute at once on the calling thread, so its work is
        // done when send returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String uri = track("c.mp3");
        send(download(uri));
        // The path is read before the delete, while the item still holds it.
        String path = service.getFilePath(uri);
        send(new Intent(ACTION + "DELETE").putExtra(FROM_URI, uri));

        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // The deleted item stays in the table, back in the READY state.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
        assertEquals("[DOWNLOADED, DELETED]", broadcasts.toString());
    }

    @Test
    public void cacheFileIsReadBackAfterRestart() throws Exception {
        String uri = track("d.wav");
        // Runs what the file switch started before the download is sent.
        service.setCurrentFile("restart_cache.dat");
        runStartedServices();
        send(download(uri));
        controller.destroy();
        // A new process holds no cache table in memory.
        AudioCacheService.registerCacheMap("restart_cache.dat", null);

        startCacheService();
        service.setCurrentFile("restart_cache.dat");
        runStartedServices();

        // State and file survive the restart, and reading the file is reported with LOADED.
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        assertTrue(new File(service.getFilePath(uri)).exists());
        assertTrue(broadcasts.contains("LOADED"));
    }

    @Test
    public void downloadFinishedAfterFileSwitchUpdatesItsOwnCacheFile() throws Exception {
        String uri = track("e.wav");
        service.setCurrentFile("first_cache.dat");
        // The download is requested while first_cache.dat is current, and the file changes before
        // the downloader runs, so the result arrives after the switch.
        controller.withIntent(download(uri)).startCommand(0, 1);
        service.setCurrentFile("second_cache.dat");
        runStartedServices();

        // The finished item is recorded in the map registered for the file that was current when
        // it was requested.
        assertEquals(CacheItem.CacheState.DOWNLOADED, AudioCacheService.getCacheMap("first_cache.dat").getItem(uri).state);
        // The table of second_cache.dat does not track the URI.
        assertFalse(service.isTracked(uri));
        assertTrue(broadcasts.contains("DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadEndsInError() throws Exception {
        String uri = track("missing.txt");
        // This request fails: state ERROR, no file on disk and ERROR as the only broadcast.
        send(download(uri));

        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertEquals("[ERROR]", broadcasts.toString());
    }

    @Test
    public void downloadBeforeAnyCacheFileIsKeptInTheFirstOne() throws Exception {
        String uri = track("a.wav");
        send(download(uri));
        // The download ended before any cache file was set; setting one afterwards still counts
        // the URI as cached.
        service.setCurrentFile("first_set_cache.dat");
        runStartedServices();

        assertTrue(service.isCached(uri));
    }

    @Test
    public void downloaderNamesAFileInAFolderAfterItsSourceAndCancelsWithoutAUri() throws Exception {
        // getDir makes a private folder named downloads; TO_PATH points the downloader at it.
        File folder = app.getDir("downloads", 0);
        Intent request = new Intent(app, FileDownloader.class).putExtra(FROM_URI, track("a.wav"))
                .putExtra("com.lorradex.acc.extra.TO_PATH", folder.getPath());
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // Runs on this thread; the saved file takes the last segment of the URI, a.wav, as its
        // name.
        downloader.onHandleIntent(request);
        assertTrue(new File(folder, "a.wav").exists());

        // a cancel request with no URI cancels whatever runs
        downloader.onStartCommand(new Intent("com.lorradex.acc.FileDownloader.action.CANCEL"), 0, 2);
        assertTrue(shadowOf(downloader).isStoppedBySelf());
    }
}
