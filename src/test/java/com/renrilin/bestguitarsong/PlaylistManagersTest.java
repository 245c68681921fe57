/*
 * Runs one set of tests against each of six playlist manager IntentServices, picked by key,
 * through an M entry of method references that hides how each manager names its statics. A test
 * sends action intents built from the manager's prefix, either straight through onHandleIntent on
 * the test thread or on a background thread. It then idles the main looper so the receiver can
 * turn the local broadcasts into short strings in got. To watch a job part-way through, a test
 * holds the worker at a named pipe made with mkfifo or by locking the service's AssetManager.
 * setUp registers the receiver and clears the current playlist, and tearDown unregisters it and
 * destroys every service controller created.
 */
package com.renrilin.bestguitarsong;

import static com.renrilin.bestguitarsong.PlaylistStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/** Each job of the six playlist managers, run as the host runs them: intents to an IntentService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra keys such as FILENAME, STATUS and PLAYLIST_ID are appended to this prefix, which is
     * the same for all six managers, while action names use each manager's own prefix.
     */
    private static final String EXTRA = "com.renrilin.bestguitarsong.PlaylistManager.extra.";

    /** What differs between the managers: class, action prefix and the names of their statics. */
    private static final class M {
        final Class<? extends IntentService> cls;
        final String prefix;
        /**
         * Builds a LOAD intent for a filename; the managers name this factory differently.
         */
        final BiFunction<Context, String, Intent> loadIntent;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        /**
         * Reads the stored PlaylistStatus; the three predicates below are the manager's flag
         * helpers, checked together in assertStatus.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        final Predicate<ContextWrapper> expanding, loading, saving;

        M(Class<? extends IntentService> cls, String prefix, BiFunction<Context, String, Intent> loadIntent,
                Supplier<Playlist> current, Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status,
                Predicate<ContextWrapper> expanding, Predicate<ContextWrapper> loading, Predicate<ContextWrapper> saving) {
            this.cls = cls; this.prefix = prefix; this.loadIntent = loadIntent; this.current = current;
            this.setCurrent = setCurrent; this.status = status;
            this.expanding = expanding; this.loading = loading; this.saving = saving;
        }
    }

    /**
     * Insertion order is kept; every key listed in managers() must be here, or the constructor
     * stores null and setUp fails on m.prefix.
     */
    private static final Map<String, M> MANAGERS = new LinkedHashMap<>();
    static {
        MANAGERS.put("471013", new M(Audio471013_PlaylistManager.class, Audio471013_PlaylistManager.getActionPrefix(),
                Audio471013_PlaylistManager::createLoadIntent, Audio471013_PlaylistManager::getCurrentPlaylist,
                Audio471013_PlaylistManager::setCurrentPlaylist, Audio471013_PlaylistManager::readStatus,
                Audio471013_PlaylistManager::isExpanding, Audio471013_PlaylistManager::isLoadingOrExpanding,
                Audio471013_PlaylistManager::isSavingOrExpanding));
        MANAGERS.put("472452", new M(Audio472452_PlaylistManager.class, Audio472452_PlaylistManager.getActionPrefix(),
                Audio472452_PlaylistManager::createLoadIntent, Audio472452_PlaylistManager::getCurrentPlaylist,
                Audio472452_PlaylistManager::setCurrentPlaylist, Audio472452_PlaylistManager::getStatus,
                Audio472452_PlaylistManager::isExpanding, Audio472452_PlaylistManager::isLoadingOrExpanding,
                Audio472452_PlaylistManager::isSavingOrExpanding));
        // This manager exposes its action prefix as getPrefix rather than getActionPrefix.
        MANAGERS.put("472455", new M(Audio472455_PlaylistManager.class, Audio472455_PlaylistManager.getPrefix(),
                Audio472455_PlaylistManager::createLoadIntent, Audio472455_PlaylistManager::getCurrentPlaylist,
                Audio472455_PlaylistManager::setCurrentPlaylist, Audio472455_PlaylistManager::readStatus,
                Audio472455_PlaylistManager::isExpanding, Audio472455_PlaylistManager::isLoadingOrExpanding,
                Audio472455_PlaylistManager::isSavingOrExpanding));
        // Here the loading and saving helpers are isLoading and isSaving, yet assertStatus still
        // expects both to be true during an expansion.
        MANAGERS.put("472457", new M(Audio472457_PlaylistManager.class, Audio472457_PlaylistManager.getActionPrefix(),
                Audio472457_PlaylistManager::createLoadIntent, Audio472457_PlaylistManager::getLoadedPlaylist,
                Audio472457_PlaylistManager::setLoadedPlaylist, Audio472457_PlaylistManager::readStatus,
                Audio472457_PlaylistManager::isExpanding, Audio472457_PlaylistManager::isLoading,
                Audio472457_PlaylistManager::isSaving));
        MANAGERS.put("472459", new M(Audio472459_PlaylistManager.class, Audio472459_PlaylistManager.getActionPrefix(),
                Audio472459_PlaylistManager::buildLoadIntent, Audio472459_PlaylistManager::getCurrentPlaylist,
                Audio472459_PlaylistManager::setCurrentPlaylist, Audio472459_PlaylistManager::readStatus,
                Audio472459_PlaylistManager::isExpanding, Audio472459_PlaylistManager::isLoading,
                Audio472459_PlaylistManager::isSaving));
        MANAGERS.put("472461", new M(Audio472461_PlaylistManager.class, Audio472461_PlaylistManager.getActionPrefix(),
                Audio472461_PlaylistManager::loadIntent, Audio472461_PlaylistManager::getCurrentPlaylist,
                Audio472461_PlaylistManager::setCurrentPlaylist, Audio472461_PlaylistManager::readStatus,
                Audio472461_PlaylistManager::isExpanding, Audio472461_PlaylistManager::isLoadingOrExpanding,
                Audio472461_PlaylistManager::isSavingOrExpanding));
    }

    /**
     * Each parameter set is labelled by its key, so a failure names the manager.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Same keys and order as MANAGERS; each becomes the constructor's name argument.
        return Arrays.asList(new Object[][] {{"471013"}, {"472452"}, {"472455"}, {"472457"}, {"472459"}, {"472461"}});
    }

    private final M m;
    private Application app;
    private final List<String> got = new ArrayList<>();
    private final List<IntentServiceController<?>> controllers = new ArrayList<>();
    /**
     * Written by a background worker and read by finish on the test thread, hence volatile.
     */
    private volatile Throwable workerFailure;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // Keeps the part of the action after the broadcast prefix, then the STATUS and
            // PLAYLIST_ID extras: a PLAYLIST_LOADED broadcast with id "id-1" becomes
            // "PLAYLIST_LOADED #id-1", and PLAYLIST_NOT_LOADED with status NOT_FOUND becomes
            // "PLAYLIST_NOT_LOADED NOT_FOUND".
            got.add(intent.getAction().substring(m.prefix.length() + "broadcast.".length())
                    + (status != null ? " " + status : "") + (id != null ? " #" + id : ""));
        }
    };

    public PlaylistManagersTest(String name) {
        m = MANAGERS.get(name);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // An intent matches only if all its categories are in the filter, so adding DEFAULT lets
        // broadcasts that carry it still arrive; broadcasts without categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(m.prefix + "broadcast." + b);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The current playlist is static, so each test starts with none.
        m.setCurrent.accept(null);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Destroys every service built by create, including those run in the background.
        for (IntentServiceController<?> c : controllers)
            c.destroy();
    }

    @Test
    public void saveWritesCurrentPlaylistOrReportsError() throws Throwable {
        m.setCurrent.accept(sample());
        // With a current playlist and a filename, saving writes a non-empty file.
        run(save("p.pls"));
        assertEquals(list("PLAYLIST_SAVED"), take());
        assertTrue(app.getFileStreamPath("p.pls").length() > 0);

        // SAVE without a FILENAME extra must report ERROR_SAVING.
        run(intent("SAVE"));
        assertEquals(list("ERROR ERROR_SAVING"), take());

        // With no current playlist, saving reports an error and creates no file.
        m.setCurrent.accept(null);
        run(save("q.pls"));
        assertEquals(list("ERROR ERROR_SAVING"), take());
        assertFalse(app.getFileStreamPath("q.pls").exists());
    }

    @Test
    public void loadReadsSavedFileBackAsCurrent() throws Throwable {
        m.setCurrent.accept(sample());
        run(save("p.pls"));
        take();
        m.setCurrent.accept(null);

        // The current playlist was cleared, so it can only come back from the file.
        run(m.loadIntent.apply(app, "p.pls"));
        assertEquals(list("PLAYLIST_LOADED #id-1"), take());
        // A successful load leaves the status FRESH and registers the loaded playlist with
        // AudioService.
        assertEquals(FRESH, m.status.apply(app));
        Playlist loaded = m.current.get();
        assertEquals(dump(sample()), dump(loaded));
        assertTrue(AudioService.playlists.contains(loaded));
    }

    @Test
    public void loadReportsMissingStaleUnreadableAndForeignFiles() throws Throwable {
        Playlist kept = sample();
        m.setCurrent.accept(kept);
        run(m.loadIntent.apply(app, "missing.pls"));
        assertEquals(list("PLAYLIST_NOT_LOADED NOT_FOUND"), take());

        run(save("p.pls"));
        take();
        // The file is at least 30 ms old, so a 10 ms maximum age makes the load report STALE.
        Thread.sleep(30);
        run(m.loadIntent.apply(app, "p.pls").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals(list("PLAYLIST_NOT_LOADED STALE"), take());

        byte[] bytes = Files.readAllBytes(app.getFileStreamPath("p.pls").toPath());
        // Dropping the last three bytes of a valid file must give ERROR_LOADING rather than a
        // partial playlist.
        Files.write(app.getFileStreamPath("cut.pls").toPath(), Arrays.copyOf(bytes, bytes.length - 3));
        run(m.loadIntent.apply(app, "cut.pls"));
        assertEquals(list("PLAYLIST_NOT_LOADED ERROR_LOADING"), take());

        // A file holding no playlist leaves the loader failed, which is an error.
        Files.write(app.getFileStreamPath("text.pls").toPath(), "just some text".getBytes("UTF-8"));
        run(m.loadIntent.apply(app, "text.pls"));
        assertEquals(list("PLAYLIST_NOT_LOADED ERROR_LOADING"), take());
        // None of the failed loads may replace the playlist that was current.
        assertSame(kept, m.current.get());
    }

    @Test
    public void expandMakesExpandedPlaylistCurrentAndSavesIt() throws Throwable {
        Playlist old = sample();
        m.setCurrent.accept(old);
        // Registers the old playlist so the test can check that expansion swaps it out of
        // AudioService.playlists.
        AudioService.onPlaylistLoaded(old);
        // With SAVE_AFTER_EXPANDING and a FILENAME, the EXPANDED broadcast must come before SAVED.
        run(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "e.pls"));
        assertEquals(list("PLAYLIST_EXPANDED #id-1", "PLAYLIST_SAVED"), take());
        assertEquals(SAVED, m.status.apply(app));

        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.playlist_files);
        String[] titles = res.getStringArray(R.array.playlist_titles);
        String[] descriptions = res.getStringArray(R.array.playlist_descriptions);
        String[] types = res.getStringArray(R.array.playlist_track_types);
        // Needs at least two tracks so that index pairing across the four arrays is exercised.
        assertTrue(files.length > 1);
        // The expanded playlist keeps the old header fields, and its tracks come from element i of
        // each resource array.
        Playlist expected = fields(new Playlist("id-1", "Name"));
        for (int i = 0; i < files.length; i++)
            expected.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], types[i]));
        assertEquals(dump(expected), dump(m.current.get()));
        assertFalse(AudioService.playlists.contains(old));
        assertTrue(AudioService.playlists.contains(m.current.get()));
        assertTrue(app.getFileStreamPath("e.pls").length() > 0);

        // Expanding with no current playlist reports ERROR_EXPANDING.
        m.setCurrent.accept(null);
        run(expand());
        assertEquals(list("ERROR ERROR_EXPANDING"), take());
    }

    @Test
    public void cancelEndsLoadOrExpansionUnderWay() throws Throwable {
        Playlist kept = sample();
        m.setCurrent.accept(kept);
        // Captured before the pipe exists, so the writer can supply a complete, valid file.
        byte[] bytes = savedBytes();

        // The load is held opening a pipe until the cancel has arrived on the main thread.
        File pipe = fifo("pipe.pls");
        IntentService service = create();
        Thread worker = background(service, m.loadIntent.apply(app, "pipe.pls"));
        // Opening a FIFO for reading blocks until a writer opens it, so the load is stalled inside
        // FileInputStream.
        awaitFrame(worker, "java.io.FileInputStream");
        // The cancel is delivered through onStartCommand while the load is still blocked, so the
        // manager must record it without waiting for that job.
        service.onStartCommand(intent("CANCEL"), 0, 2);
        // Opening the write end releases the load, and writing the whole file means the outcome
        // comes from the cancel, not from a read error.
        try (OutputStream out = new FileOutputStream(pipe)) {
            out.write(bytes);
        }
        finish(worker);
        assertEquals(list("ERROR CANCELLED_LOADING"), take());
        assertSame(kept, m.current.get());

        // The expansion is held reading the arrays until the cancel has arrived.
        service = create();
        // The worker reads the resource arrays through this AssetManager, so holding its monitor
        // blocks the expansion.
        Object assets = service.getResources().getAssets();
        synchronized (assets) {
            worker = background(service, expand());
            // Polls for up to 1000 × 10 ms until the worker is blocked on the monitor.
            for (int i = 0; i < 1000 && worker.getState() != Thread.State.BLOCKED; i++)
                Thread.sleep(10);
            assertEquals(Thread.State.BLOCKED, worker.getState());
            service.onStartCommand(intent("CANCEL"), 0, 2);
        }
        finish(worker);
        // A cancelled expansion reports the id of the playlist it was expanding and leaves the
        // current one in place.
        assertEquals(list("ERROR CANCELLED_EXPANDING #id-1"), take());
        assertSame(kept, m.current.get());
    }

    @Test
    public void statusHelpersReportStoredStatus() throws Throwable {
        // Before any job has run, the status is UNKNOWN and no flag is set.
        assertStatus(UNKNOWN, false, false, false);
        m.setCurrent.accept(sample());
        // savedBytes runs a SAVE, so the status afterwards is SAVED.
        byte[] bytes = savedBytes();
        assertStatus(SAVED, false, false, false);

        File pipe = fifo("in.pls");
        Thread worker = background(create(), m.loadIntent.apply(app, "in.pls"));
        awaitFrame(worker, "java.io.FileInputStream");
        // While a load is blocked at the pipe, only the loading flag is set.
        assertStatus(LOADING, false, true, false);
        try (OutputStream out = new FileOutputStream(pipe)) {
            out.write(bytes);
        }
        finish(worker);
        assertStatus(FRESH, false, false, false);

        pipe = fifo("out.pls");
        worker = background(create(), save("out.pls"));
        // Opening a FIFO for writing blocks until a reader opens it, so the save is stalled.
        awaitFrame(worker, "java.io.FileOutputStream");
        assertStatus(SAVING, false, false, true);
        // Reads to end of stream so the save can write everything and close.
        try (InputStream in = new FileInputStream(pipe)) {
            while (in.read() >= 0) {
            }
        }
        finish(worker);
        assertStatus(SAVED, false, false, false);

        IntentService service = create();
        synchronized (service.getResources().getAssets()) {
            worker = background(service, expand());
            for (int i = 0; i < 1000 && worker.getState() != Thread.State.BLOCKED; i++)
                Thread.sleep(10);
            // During an expansion the expanding, loading and saving flags all report true.
            assertStatus(EXPANDING, true, true, true);
        }
        finish(worker);
        assertStatus(EXPANDED, false, false, false);
        // Drains the broadcasts from these jobs without checking them.
        take();
    }

    private void assertStatus(PlaylistStatus status, boolean expanding, boolean loading, boolean saving) {
        assertEquals(status, m.status.apply(app));
        // The three flags are compared as one list, so a failure shows all of them together.
        assertEquals(Arrays.asList(expanding, loading, saving),
                Arrays.asList(m.expanding.test(app), m.loading.test(app), m.saving.test(app)));
    }

    private static Playlist fields(Playlist p) {
        p.description = "About";
        p.category = "Rock";
        p.version = "2";
        p.author = "Someone";
        return p;
    }

    private static Playlist sample() {
        Playlist p = fields(new Playlist("id-1", "Name"));
        p.tracks.add(new AudioItem("One", "one.mp3", "First", "audio/mpeg"));
        // A null description checks that a missing field survives a save and load.
        p.tracks.add(new AudioItem("Two", "two.ogg", null, "audio/ogg"));
        return p;
    }

    private static String dump(Playlist p) {
        // Null fields appear as "null", so a null that comes back as an empty string still fails
        // the comparison.
        StringBuilder s = new StringBuilder(String.join("|", p.id, p.name, p.description, p.category, p.version, p.author));
        for (AudioItem t : p.tracks)
            s.append("\n").append(t.title).append("|").append(t.path).append("|").append(t.description).append("|").append(t.type);
        return s.toString();
    }

    private static List<String> list(String... items) {
        return Arrays.asList(items);
    }

    private List<String> take() {
        // Local broadcasts are delivered on the main looper, so they reach got only once it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> result = new ArrayList<>(got);
        got.clear();
        return result;
    }

    private Intent intent(String action) {
        // For example, "SAVE" becomes the manager's prefix followed by "action.SAVE".
        return new Intent(m.prefix + "action." + action);
    }

    private Intent save(String filename) {
        return intent("SAVE").putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand() {
        // Passes the resource ids of the four parallel arrays that an expansion reads.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /** The bytes of the current playlist as SAVE writes them. */
    private byte[] savedBytes() throws Throwable {
        run(save("saved.pls"));
        take();
        return Files.readAllBytes(app.getFileStreamPath("saved.pls").toPath());
    }

    private File fifo(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        // Requires the mkfifo command on the host; a non-zero exit, for instance because the name
        // already exists, fails the test.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        return file;
    }

    private IntentService create() {
        // Keeps the controller so tearDown can destroy the service.
        IntentServiceController<? extends IntentService> c = Robolectric.buildIntentService(m.cls).create();
        controllers.add(c);
        return c.get();
    }

    private void run(Intent intent) throws Throwable {
        // Runs the job to completion on the test thread with a new service.
        handle(create(), intent);
    }

    private static void handle(IntentService service, Intent intent) throws Throwable {
        // onHandleIntent is protected, so it is called reflectively; getDeclaredMethod finds it
        // only if the manager class itself declares it.
        Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        try {
            onHandleIntent.invoke(service, intent);
        } catch (InvocationTargetException e) {
            // Rethrows the real exception, so assertion errors and crashes inside the job surface
            // as themselves.
            throw e.getCause();
        }
    }

    /** Runs the intent on a worker thread, as IntentService does. */
    private Thread background(IntentService service, Intent intent) {
        Thread worker = new Thread(() -> {
            try {
                handle(service, intent);
            } catch (Throwable e) {
                // Kept for finish to rethrow on the test thread.
                workerFailure = e;
            }
        });
        // A daemon thread so that a worker stuck on a pipe cannot keep the JVM running.
        worker.setDaemon(true);
        worker.start();
        return worker;
    }

    /** Waits until the worker is opening a file, where a pipe holds it until this end opens. */
    private static void awaitFrame(Thread worker, String cls) throws InterruptedException {
        // Polls the worker's stack for up to about ten seconds, looking for the native open0 of
        // the given stream class.
        for (int i = 0; i < 1000; i++) {
            for (StackTraceElement e : worker.getStackTrace())
                if (e.getClassName().equals(cls) && e.getMethodName().equals("open0"))
                    return;
            Thread.sleep(10);
        }
        fail("worker never opened the file");
    }

    private void finish(Thread worker) throws Throwable {
        // Waits up to ten seconds, then fails if the worker is still running or threw.
        worker.join(10000);
        assertFalse(worker.isAlive());
        if (workerFailure != null)
            throw workerFailure;
    }
}
