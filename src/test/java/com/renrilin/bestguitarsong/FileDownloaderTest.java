/*
 * Tests FileDownloader under Robolectric against a local HTTP server whose handler also serves
 * AudioCacheServiceTest. Each test builds a request intent, starts it on the service as the host
 * would and polls the broadcasts it sends, reduced to the last part of their actions, until an end
 * is reached. The server records every Accept header it receives and can hold slow.mp3 midway
 * until the resume latch is released, which lets the tests cancel a download that is still
 * running. tearDown releases the latch, destroys the service and stops the server.
 */
package com.renrilin.bestguitarsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * The body of every fast audio response; tests compare downloaded files with it byte for byte.
     */
    static final byte[] SONG = "not really an mp3".getBytes();
    static final int MIB = 1024 * 1024;

    HttpServer server;
    String base;
    final List<String> acceptHeaders = new ArrayList<>();
    final CountDownLatch resume = new CountDownLatch(1);
    final List<Intent> received = new ArrayList<>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    ServiceController<FileDownloader> controller;
    File dir;

    /** song.mp3 and page.html answer at once; slow.mp3 sends 1 MiB of 4, then waits for resume. */
    static HttpServer startServer(List<String> acceptHeaders, CountDownLatch resume) throws IOException {
        // Port 0 takes any free port, which setUp reads back to build the base URI.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets other requests be answered while a slow.mp3 handler waits on the
        // latch.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Handlers add from pool threads while the test thread reads the list.
            synchronized (acceptHeaders) {
                acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            }
            boolean slow = path.equals("/slow.mp3");
            // Only .html paths answer as text/html, the type the requests mark as unacceptable.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // slow.mp3 declares 4 MiB up front, so the client knows the total while only 1 MiB
                // has arrived.
                exchange.sendResponseHeaders(200, slow ? 4 * MIB : SONG.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (slow) {
                        out.write(new byte[MIB]);
                        out.flush();
                        // Waits at most 10 s, then sends the last 3 MiB; if the client has closed
                        // the connection, the write throws and is ignored.
                        resume.await(10, TimeUnit.SECONDS);
                        out.write(new byte[3 * MIB]);
                    } else {
                        out.write(SONG);
                    }
                } catch (IOException | InterruptedException e) {
                    // The client stopped reading.
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    @Before
    public void setUp() throws IOException {
        server = startServer(acceptHeaders, resume);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The app's files folder serves as the download target in every test.
        dir = RuntimeEnvironment.getApplication().getFilesDir();
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED)) {
            filter.addAction(action);
        }
        // A filter must hold each category an intent carries, so broadcasts sent with the default
        // category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        // Only created; each test starts it with its own intents.
        controller = Robolectric.buildService(FileDownloader.class).create();
    }

    @After
    public void tearDown() {
        // Releases any handler held on slow.mp3 before the server stops.
        resume.countDown();
        controller.destroy();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        server.stop(0);
    }

    Intent request(String name, String toPath) {
        return new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, base + name)
                .putExtra(FileDownloader.EXTRA_TO_PATH, toPath)
                .putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*")
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")))
                .putExtra("tag", name);
    }

    /** Starts the request as the host would and waits for the worker to answer with DOWNLOADED, ERROR or CANCELLED. */
    List<String> run(Intent intent, int startId) throws InterruptedException {
        // Cleared so the returned list covers this request only.
        received.clear();
        controller.withIntent(intent).startCommand(0, startId);
        return await(a -> a.contains("DOWNLOADED") || a.contains("ERROR") || a.contains("CANCELLED"));
    }

    /** The last part of each action received, once done or after 10 s. */
    List<String> await(Predicate<List<String>> done) throws InterruptedException {
        List<String> actions = new ArrayList<>();
        // The condition is checked before each round, so the first round always runs; 500 rounds
        // at 20 ms give up after about 10 s and return what has arrived.
        for (int i = 0; i < 500 && !done.test(actions); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            // The list is rebuilt from received each round, so it always holds every broadcast so
            // far.
            actions.clear();
            for (Intent intent : received) {
                // For example an action ending in ".DOWNLOADED" becomes "DOWNLOADED".
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
        return actions;
    }

    @Test
    public void downloadsIntoAFolderAndKeepsAnExistingFileWithoutOverwrite() throws Exception {
        File file = new File(dir, "song.mp3");

        // With a folder as the target, the file is named after the URI's last part: song.mp3 lands
        // in dir/song.mp3.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), run(request("song.mp3", dir.getPath()), 1));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals(Arrays.asList("audio/*"), acceptHeaders);
        for (Intent intent : received) {
            assertEquals("song.mp3", intent.getStringExtra("tag"));
            assertEquals(base + "song.mp3", intent.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        }
        // The second broadcast is PROGRESS, with bytes done and total both equal to SONG's length,
        // as the server declared it.
        assertEquals(SONG.length, received.get(1).getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(SONG.length, received.get(1).getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertEquals(file.getAbsolutePath(), received.get(2).getStringExtra(FileDownloader.EXTRA_TO_PATH));

        // With overwrite off and the file present, only DOWNLOADED is sent, the file keeps its
        // three bytes and no request reaches the server, so one Accept header stays recorded.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        Intent again = request("song.mp3", file.getPath()).putExtra(FileDownloader.EXTRA_OVERWRITE, false);
        assertEquals(Arrays.asList("DOWNLOADED"), run(again, 2));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
        assertEquals(1, acceptHeaders.size());
    }

    @Test
    public void missingParametersHttpErrorsAndUnacceptableTypesBroadcastError() throws Exception {
        Intent noPath = request("song.mp3", null);
        // A missing target path fails before any DOWNLOADING is sent.
        assertEquals(Arrays.asList("ERROR"), run(noPath, 1));
        assertEquals("Invalid parameters", received.get(0).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));

        File file = new File(dir, "x.mp3");
        // The 404 and the rejected text/html type both fail after DOWNLOADING, with the status or
        // the type in the message and no file left behind.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), run(request("missing.mp3", file.getPath()), 2));
        assertTrue(received.get(1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), run(request("page.html", file.getPath()), 3));
        assertTrue(received.get(1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertEquals("page.html", received.get(1).getStringExtra("tag"));
        assertFalse(file.exists());
    }

    @Test
    public void cancelForTheRunningUriStopsTheDownload() throws Exception {
        File file = new File(dir, "slow.mp3");
        // The task carries timestamp 1000, which later cancels are compared with.
        Intent download = request("slow.mp3", file.getPath()).putExtra(FileDownloader.EXTRA_TIMESTAMP, 1000L);
        controller.withIntent(download).startCommand(0, 1);
        assertEquals(Arrays.asList("DOWNLOADING"), await(a -> !a.isEmpty()));

        // A cancel older than the task, or for another URI, is ignored.
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, base + "slow.mp3");
        controller.withIntent(new Intent(cancel).putExtra(FileDownloader.EXTRA_TIMESTAMP, 999L)).startCommand(0, 2);
        controller.withIntent(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, base + "other.mp3")).startCommand(0, 3);
        // After both ignored cancels only DOWNLOADING has been received and the service has not
        // stopped itself.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());

        // A cancel with the task's own timestamp and URI makes the service stop itself.
        controller.withIntent(new Intent(cancel).putExtra(FileDownloader.EXTRA_TIMESTAMP, 1000L)).startCommand(0, 4);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // Destroyed by hand, since Robolectric does not act on stopSelf.
        controller.destroy(); // as the host does after stopSelf()
        resume.countDown();

        // CANCELLED comes once from the cancel request and once when the download has stopped.
        assertEquals(Arrays.asList("DOWNLOADING", "CANCELLED", "CANCELLED"), await(a -> a.size() == 3));
        assertFalse(file.exists());
    }

    @Test
    public void cancelForAnotherUriReachesTheWorkerAndIsPassedOver() throws Exception {
        File file = new File(dir, "slow.mp3");
        controller.withIntent(request("slow.mp3", file.getPath())).startCommand(0, 1);
        assertEquals(Arrays.asList("DOWNLOADING"), await(a -> !a.isEmpty()));

        // The ignored cancel stays queued behind the running download, then song.mp3 behind it.
        controller.withIntent(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, base + "song.mp3")).startCommand(0, 2);
        // song.mp3 is queued behind the ignored cancel, and it has finished once two DOWNLOADED
        // have arrived.
        controller.withIntent(request("song.mp3", dir.getPath())).startCommand(0, 3);
        resume.countDown();

        List<String> actions = await(a -> Collections.frequency(a, "DOWNLOADED") == 2 || a.contains("ERROR"));
        // PROGRESS broadcasts are dropped, since how many arrive depends on how the 4 MiB are
        // read.
        actions.removeIf("PROGRESS"::equals);
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "DOWNLOADING", "DOWNLOADED"), actions);
        // The ignored cancel did not cut slow.mp3 short: all 4 MiB were written.
        assertEquals(4 * MIB, file.length());
    }
}
