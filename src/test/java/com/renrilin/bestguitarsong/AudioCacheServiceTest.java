/*
 * Drives AudioCacheService under Robolectric against the local HTTP server from
 * FileDownloaderTest, collecting its local broadcasts in received. Tests call the service directly
 * or send it commands, then wait in await, which replays every service start the app asked for on
 * one instance per class and runs the main looper until a matching broadcast shows up. The running
 * map, the startId counter and the resume latch are shared across a test; tearDown releases the
 * latch so a held slow.mp3 response ends, destroys every service built and stops the server.
 */
package com.renrilin.bestguitarsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Action and broadcast prefixes and extra keys are written out as plain strings, so they must
     * match the names the service sends and reads, or every await times out.
     */
    static final String ACTION = "com.renrilin.bestguitarsong.AudioCache.action.";
    static final String BROADCAST = "com.renrilin.bestguitarsong.AudioCache.broadcast.";
    static final String FROM_URI = "com.renrilin.bestguitarsong.extra.FROM_URI";
    static final String TO_PATH = "com.renrilin.bestguitarsong.extra.TO_PATH";
    static final String FILENAME = "com.renrilin.bestguitarsong.extra.FILENAME";
    static final String STATUS = "com.renrilin.bestguitarsong.extra.STATUS";

    Application app;
    HttpServer server;
    String base;
    /**
     * Holds the slow.mp3 response after its first MiB until counted down; counting it again once
     * already at zero does nothing.
     */
    final CountDownLatch resume = new CountDownLatch(1);
    /**
     * Broadcasts in arrival order; it fills only when the main looper runs, and tests clear it
     * when an older broadcast of the same action would match too early.
     */
    final List<Intent> received = new ArrayList<>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /** The running instance of each service, as the host keeps one. */
    final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Replaced in the test that simulates a new process, so command always targets the current
     * instance.
     */
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    /**
     * One counter for commands from the tests and from await, so each start command gets a new id.
     */
    int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Reuses FileDownloaderTest's server; the list of Accept headers it records is not checked
        // here.
        server = FileDownloaderTest.startServer(new ArrayList<>(), resume);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        // Every broadcast action a test may await; an action left out here would never reach
        // received.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "STATUS_CHANGE", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        // A filter must hold each category an intent carries, so broadcasts sent with the default
        // category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only created, not started; tests start it through command or by calling its methods.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Registering it lets await hand intents addressed to the cache service to this instance
        // instead of building a second one.
        running.put(AudioCacheService.class, controller);
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Lets a blocked slow.mp3 handler finish before the server stops.
        resume.countDown();
        for (ServiceController<? extends Service> c : running.values()) {
            c.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    void command(Intent intent) {
        // The intent goes to the current controller with the next start id, as the host would
        // deliver a startService call.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs the services the app starts through their running instances until a matching broadcast arrives. */
    Intent await(Predicate<Intent> match) throws Exception {
        // 500 rounds with a 20 ms pause each, about 10 s, before the test fails.
        for (int i = 0; i < 500; i++) {
            Intent started;
            // Robolectric records startService calls without running them; each recorded intent is
            // replayed here, building and creating a service class on its first start, such as the
            // downloader the cache service starts.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                if (!running.containsKey(type)) {
                    running.put(type, Robolectric.buildService(type).create());
                }
                running.get(type).withIntent(started).startCommand(0, ++startId);
            }
            // Runs work posted to the main thread, including delivery of local broadcasts into
            // received.
            shadowOf(Looper.getMainLooper()).idle();
            // Scans every broadcast kept so far, not only new ones, so one that arrived before
            // this call still matches.
            for (Intent intent : received) {
                if (match.test(intent)) {
                    return intent;
                }
            }
            // Gives download and file threads time to make progress before the next round.
            Thread.sleep(20);
        }
        throw new AssertionError("no matching broadcast");
    }

    Intent await(String action) throws Exception {
        return await(intent -> intent.getAction().equals(BROADCAST + action));
    }

    @Test
    public void downloadCachesTheItemAndSavesTheCacheWhenTheLastDownloadEnds() throws Exception {
        String uri = base + "song.mp3";
        service.changeFile("download.cache");
        await("ERROR"); // the new file is not found yet

        // A request that starts no download neither counts nor shows the notification.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the request starts no download, so queueDownload returns false
        // and no foreground notification appears.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.queueDownload(uri));
        assertNull(shadowOf(service).getLastForegroundNotification());
        // The earlier network is restored so the download below can start.
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // Right after the command the item is QUEUED and the service is in the foreground, before
        // any worker has run.
        command(new Intent(ACTION + "DOWNLOAD").putExtra(FROM_URI, uri));
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(uri).status);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Because await matches on anything received so far, the order of DOWNLOADED and
        // DOWNLOADING is not checked here, only that both arrive.
        assertEquals(service.getCachePath(uri), await("DOWNLOADED").getStringExtra(TO_PATH));
        await("DOWNLOADING");
        // The status change broadcast for the same download carries DOWNLOADED in its status
        // extra.
        await(intent -> "DOWNLOADED".equals(intent.getStringExtra(STATUS)));
        // The cache file is saved under the current file name once the last download has ended.
        assertEquals("download.cache", await("SAVED").getStringExtra(FILENAME));
        assertTrue(service.isCachedItem(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);
        assertArrayEquals(FileDownloaderTest.SONG, Files.readAllBytes(new File(service.getCachePath(uri)).toPath()));
        assertTrue(service.getCachePath(uri).startsWith(app.getFilesDir().getPath()));
        // The foreground state is dropped once nothing is downloading.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(app.getFileStreamPath("download.cache").exists());

        // Cleared so the next await sees only the answer to the repeat request.
        received.clear();
        // A repeat request for a cached item counts as accepted but starts nothing: it broadcasts
        // ALREADY_IN_CACHE, marks the item READY and leaves no service start behind.
        assertTrue(service.queueDownload(uri));
        assertEquals(service.getCachePath(uri), await("ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelDownloadEndsTheRunningDownloadCancelled() throws Exception {
        String uri = base + "slow.mp3";
        // A cancel for a URI that is neither queued nor running starts no service.
        service.cancelDownload(uri); // neither queued nor running
        assertNull(shadowOf(app).getNextStartedService());

        service.queueDownload(uri);
        // slow.mp3 sends its first MiB and then waits, so the download is still running when
        // cancelled.
        await("DOWNLOADING");
        service.cancelDownload(uri);
        await(intent -> "CANCELLED".equals(intent.getStringExtra(STATUS)));
        // The downloader is destroyed by hand, since Robolectric does not act on stopSelf.
        running.remove(FileDownloader.class).destroy(); // as the host does after the downloader's stopSelf()
        // Releases the server thread so it can end the response.
        resume.countDown();

        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(uri).status);
        assertFalse(service.isCachedItem(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndUncachesTheItem() throws Exception {
        String key = base + "gone.mp3";
        // The item is set up directly in the map, with a file written where getCachePath points,
        // instead of downloading it.
        service.cacheMap.setFilename(key, "gone.mp3");
        service.setItemFlag(key, true);
        File file = new File(service.getCachePath(key));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), FileDownloaderTest.SONG);

        command(new Intent(ACTION + "DELETE").putExtra(FROM_URI, key));
        // DELETED carries both the key and the path of the removed file.
        Intent deleted = await("DELETED");
        assertEquals(key, deleted.getStringExtra(FROM_URI));
        assertEquals(file.getPath(), deleted.getStringExtra(TO_PATH));
        assertFalse(file.exists());
        assertFalse(service.isCachedItem(key));
    }

    @Test
    public void whatTheSaverWritesTheLoaderReadsBackInANewService() throws Exception {
        String key = base + "kept.mp3";
        service.changeFile("kept.cache");
        await("ERROR"); // the new file is not found yet
        service.cacheMap.setFilename(key, "kept.mp3");
        // Flag, file name and status are set directly, so the save below has a DOWNLOADED item to
        // write.
        service.setItemFlag(key, true);
        service.setItemStatus(key, CacheItem.Status.DOWNLOADED);
        String path = service.getCachePath(key);
        command(new Intent(ACTION + "SAVE_CACHE"));
        assertEquals("kept.cache", await("SAVED").getStringExtra(FILENAME));

        // A new process: no map in memory, a new service.
        running.remove(AudioCacheService.class).destroy();
        // Dropping the in-memory map for this name forces the new service to read the file.
        AudioCacheService.putCacheMap("kept.cache", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class, controller);
        service = controller.get();
        command(new Intent(ACTION + "LOAD_CACHE").putExtra(FILENAME, "kept.cache"));
        service.changeFile("kept.cache");
        // Straight after the load and switch the key is not yet managed; it becomes so only once
        // LOADED arrives.
        assertFalse(service.isManaged(key));

        assertEquals("kept.cache", await("LOADED").getStringExtra(FILENAME));
        assertTrue(service.isCachedItem(key));
        // The path read back equals the path before the save, so the stored file name survives the
        // round trip.
        assertEquals(path, service.getCachePath(key));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(key).status);
    }

    @Test
    public void changeFileSwitchesMapsAndMergeAndDeleteFoldsAnotherFileIn() throws Exception {
        String x = base + "x.mp3";
        String y = base + "y.mp3";
        service.changeFile("a.cache");
        await("ERROR"); // the new file is not found yet
        // x is entered into a.cache's map, which is then current.
        service.setItemFlag(x, true);
        received.clear();
        // Switching away saves a.cache, and the new b.cache is not found yet, hence SAVED then
        // ERROR; x is at once unmanaged.
        service.changeFile("b.cache");
        assertFalse(service.isManaged(x));
        assertEquals("a.cache", await("SAVED").getStringExtra(FILENAME));
        await("ERROR");

        service.setItemFlag(y, true);
        received.clear();
        // Switching back shows x again without waiting, while y stays in b.cache, which is saved
        // in turn.
        service.changeFile("a.cache");
        assertTrue(service.isCachedItem(x));
        assertFalse(service.isManaged(y));
        assertEquals("b.cache", await("SAVED").getStringExtra(FILENAME));

        // Merging b.cache brings y into a.cache's map, removes b.cache's map from memory and
        // deletes its file.
        service.startMergeAndDelete("b.cache");
        assertEquals("b.cache", await("LOADED").getStringExtra(FILENAME));
        assertTrue(service.isCachedItem(x));
        assertTrue(service.isCachedItem(y));
        assertNull(AudioCacheService.getCacheMap("b.cache"));
        // The file may be deleted after LOADED, so this polls up to 250 times at 20 ms.
        for (int i = 0; i < 250 && app.getFileStreamPath("b.cache").exists(); i++) {
            Thread.sleep(20);
        }
        assertFalse(app.getFileStreamPath("b.cache").exists());
    }

    @Test
    public void aDownloadEndingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        String uri = base + "song.mp3";
        service.changeFile("first.cache");
        await("ERROR"); // the new file is not found yet
        // The download is queued while first.cache is current; the switch then happens before it
        // ends.
        assertTrue(service.queueDownload(uri));
        service.changeFile("second.cache");

        await("DOWNLOADED");
        // Once the download ends it is absent from second.cache's map.
        assertFalse(service.isManaged(uri));
        // It is recorded in first.cache on disk as cached and DOWNLOADED, with the same path as
        // first.cache's map in memory and an existing file.
        AudioCacheMap saved = AudioCacheLoader.read(app, "first.cache");
        assertTrue(saved.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(uri));
        assertEquals(AudioCacheService.getCacheMap("first.cache").getPath(uri), saved.getPath(uri));
        assertTrue(new File(saved.getPath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aBoundClientReadsItemState() {
        String key = base + "bound.mp3";
        service.cacheMap.setFilename(key, "bound.mp3");
        service.setItemFlag(key, true);
        service.setItemStatus(key, CacheItem.Status.DOWNLOADED);

        // onBind returns a ServiceBinder whose service is used as the client, so the cast cannot
        // be checked at compile time.
        AudioCacheOperations client = ((ServiceBinder<AudioCacheOperations>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        assertTrue(client.isManaged(key));
        assertTrue(client.isCachedItem(key));
        assertEquals(CacheItem.Status.DOWNLOADED, client.getCacheItem(key).status);
        // A cached item's path is its file name inside the audio_cache folder under the app's
        // files folder.
        assertEquals(new File(new File(app.getFilesDir(), "audio_cache"), "bound.mp3").getPath(), client.getCachePath(key));

        String other = base + "other.mp3";
        // An unknown key is unmanaged and uncached, and its path is an empty string rather than
        // null.
        assertFalse(client.isManaged(other));
        assertFalse(client.getCacheItem(other).cached);
        assertEquals("", client.getCachePath(other));
    }
}
