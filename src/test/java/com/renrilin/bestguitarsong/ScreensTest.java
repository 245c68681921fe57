/*
 * Drives each of six AudioScreen activities end to end under Robolectric. start sets up an
 * activity, takes each service start it queued on the shadow application and runs that service in
 * a controller until it stops itself. It then idles the main looper so the screen gets the
 * broadcasts. The tests check which actions start-up sends, which rows the track list shows and
 * what tapping a row displays. STARTED is static because start is static and is shared with
 * ShowScreen; destroyScreens empties it after each test.
 */
package com.renrilin.bestguitarsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    static final List<Class<? extends AudioScreen>> SCREENS = Arrays.asList(Audio471013.class,
            Audio472452.class, Audio472455.class, Audio472457.class, Audio472459.class,
            Audio472461.class);
    private static final List<String> TITLES = Arrays.asList("Track 1", "Track 2", "Track 3");
    /**
     * Every controller passed to start, kept so destroyScreens can take them down.
     */
    private static final List<ActivityController<? extends AudioScreen>> STARTED = new ArrayList<>();

    /** Destroyed screens no longer receive the managers' broadcasts in later tests. */
    @After
    public void destroyScreens() {
        for (ActivityController<? extends AudioScreen> screen : STARTED) {
            // Skips screens a test has already destroyed itself.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        STARTED.clear();
    }

    /** Starts the screen and runs each service it starts as the host would; returns their actions. */
    static List<String> start(ActivityController<? extends AudioScreen> screen) throws Exception {
        // setup runs the activity through create, start and resume, which queues the manager
        // intents.
        STARTED.add(screen.setup());
        Application app = RuntimeEnvironment.getApplication();
        List<String> actions = new ArrayList<>();
        // Loops until no started service is left, so services started while earlier ones ran are
        // also handled.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Keeps the part after the last dot, so an action ending in ".LOAD" is recorded as
            // "LOAD".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> manager = (Class<? extends IntentService>)
                    Class.forName(intent.getComponent().getClassName());
            IntentServiceController<? extends IntentService> service =
                    Robolectric.buildIntentService(manager, intent).create().startCommand(0, 1);
            await(() -> shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
            // Delivers the service's broadcasts to the screen before the next service runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return actions;
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static List<String> rows(AudioScreen screen) {
        RecyclerView list = screen.findViewById(R.id.track_list);
        List<String> rows = new ArrayList<>();
        // Reads only the rows the RecyclerView has laid out as children.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistNextStartLoadsIt() throws Exception {
        // The six screen titles and the app name must all differ, giving seven entries.
        java.util.Set<String> titles = new java.util.HashSet<>();
        for (Class<? extends AudioScreen> cls : SCREENS) {
            ActivityController<? extends AudioScreen> first = Robolectric.buildActivity(cls);
            // With no saved file the LOAD fails and an EXPAND follows; the file that expansion
            // saves makes the second start need only LOAD.
            assertEquals(cls.getSimpleName(), Arrays.asList("LOAD", "EXPAND"), start(first));
            titles.add(first.get().getTitle().toString());
            assertEquals(cls.getSimpleName(), TITLES, rows(first.get()));
            first.pause().stop().destroy();

            ActivityController<? extends AudioScreen> next = Robolectric.buildActivity(cls);
            assertEquals(cls.getSimpleName(), Arrays.asList("LOAD"), start(next));
            assertEquals(cls.getSimpleName(), TITLES, rows(next.get()));
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        assertEquals(6, app.getPackageManager().queryIntentActivities(launcher, 0).size());
        titles.add(app.getString(R.string.app_name));
        assertEquals(7, titles.size());
    }

    @Test
    public void tappingATrackShowsItsInfoOrTheToast() throws Exception {
        // Only track1 has metadata, and reading track3 throws, which leads to the toast.
        ShadowMediaMetadataRetriever.addMetadata("track1.mp3",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
        ShadowMediaMetadataRetriever.addMetadata("track1.mp3",
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album B");
        ShadowMediaMetadataRetriever.addMetadata("track1.mp3",
                MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre C");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("track3.mp3"),
                new IllegalArgumentException("unreadable"));
        for (Class<? extends AudioScreen> cls : SCREENS) {
            ActivityController<? extends AudioScreen> controller = Robolectric.buildActivity(cls);
            start(controller);
            AudioScreen screen = controller.get();

            // Audio472461 shows a track's description where the others show its path.
            boolean described = screen instanceof Audio472461;
            assertEquals(cls.getSimpleName(), "Track 1\nArtist A\nAlbum B\nGenre C\n"
                    + (described ? "Description 1" : "track1.mp3"), tap(screen, 0));
            assertEquals(cls.getSimpleName(), "Track 2\n"
                    + (described ? "Description 2" : "track2.mp3"), tap(screen, 1));

            int toasts = ShadowToast.shownToastCount();
            // null means the latest AlertDialog is still the ProgressDialog, so no info dialog was
            // shown.
            assertEquals(cls.getSimpleName(), null, tap(screen, 2));
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals(screen.getString(R.string.unable_to_get_track_info),
                    ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aTrackWithoutPathIsReportedAndLoadingStillEnds() throws Exception {
        List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<>();
        // A track with no path must report error -1 and still call onLoaded with code -1 and null
        // details, in that order.
        ItemLoader.load(new AudioItem("Track", null, "", ""), new ItemLoader.Callback() {
            @Override
            public void onLoaded(LoadResult result) {
                calls.add("loaded " + result.code + " " + result.details);
            }

            @Override
            public void onError(String message, int code) {
                calls.add("error " + code);
            }
        });
        await(() -> calls.size() == 2);
        assertEquals(Arrays.asList("error -1", "loaded -1 null"), calls);
    }

    /** Taps the row and returns the text of the info dialog then showing, if any. */
    private static String tap(AudioScreen screen, int row) throws Exception {
        RecyclerView list = screen.findViewById(R.id.track_list);
        list.getChildAt(row).performClick();
        // Dialog id 3 is the progress dialog the screen shows as soon as a row is tapped.
        assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
        // Robolectric's removeDialog drops the dialog without dismissing it.
        await(() -> shadowOf(screen).getDialogById(3) == null);
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so it would otherwise be taken for the info dialog.
        return latest instanceof ProgressDialog ? null : shadowOf(latest).getMessage().toString();
    }
}
