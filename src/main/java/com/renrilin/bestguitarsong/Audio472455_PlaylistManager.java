/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * recording each step's PlaylistStatus both in a volatile field and in private shared preferences
 * so that other components can poll it through readStatus and the is... helpers. A load reads a
 * Playlist.PlaylistFile, rejects it as STALE when it is older than the requested age, and on
 * success stores it as the static current playlist and broadcasts its id. An expand rebuilds that
 * current playlist from four string-array resources and can chain into a save. Results and
 * failures go out as local broadcasts carrying the filename, the playlist id or the status name. A
 * cancel intent is handled in onStartCommand on the main thread, which marks the live store and
 * expander so that the worker, after its step, reports a cancelled status instead of a result;
 * expand and save read the playlist set by an earlier load or expand, so they depend on that order
 * of requests.
 */
package com.renrilin.bestguitarsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472455_PlaylistManager extends IntentService {
    /**
     * Last status written by setStatus; broadcastError and the not-loaded broadcast send its name,
     * so each branch sets it before sending either one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These volatile fields are shared between the worker thread, which runs onHandleIntent, and
     * the main thread, which runs onStartCommand and onDestroy.
     */
    private volatile boolean cancelled;
    /**
     * Reader or writer of the request in progress, replaced on each load and save; it is kept in a
     * field so that onStartCommand and onDestroy can mark it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    /**
     * Expander of the most recent expand; the load branch's cancel check also consults it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Every broadcast goes through this manager, so receivers must register with
     * LocalBroadcastManager in the same app to hear them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance: a successful load or expand sets it, and later
     * expand and save intents read it as their input.
     */
    private static Playlist currentPlaylist;

    // Shared preferences holding the last known status.
    private static final String PREFS_NAME = "com.renrilin.bestguitarsong.Audio472455.PlaylistManager";
    /**
     * Key under which setStatus stores the enum's name and readStatus parses it back.
     */
    private static final String PREF_STATUS = "STATUS";

    // Used when a load intent carries no maximum age.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    // Intent actions.
    private static final String ACTION_CANCEL =
        "com.renrilin.bestguitarsong.Audio472455.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD =
        "com.renrilin.bestguitarsong.Audio472455.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.renrilin.bestguitarsong.Audio472455.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.renrilin.bestguitarsong.Audio472455.PlaylistManager.action.SAVE";

    // Broadcast actions.
    static final String BROADCAST_LOADED =
        "com.renrilin.bestguitarsong.Audio472455.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_NOT_LOADED =
        "com.renrilin.bestguitarsong.Audio472455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_EXPANDED =
        "com.renrilin.bestguitarsong.Audio472455.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_SAVED =
        "com.renrilin.bestguitarsong.Audio472455.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR =
        "com.renrilin.bestguitarsong.Audio472455.PlaylistManager.broadcast.ERROR";

    // Intent parameters.
    private static final String EXTRA_FILENAME = "com.renrilin.bestguitarsong.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.renrilin.bestguitarsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.renrilin.bestguitarsong.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.renrilin.bestguitarsong.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renrilin.bestguitarsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renrilin.bestguitarsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renrilin.bestguitarsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast parameters.
    private static final String EXTRA_STATUS = "com.renrilin.bestguitarsong.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.renrilin.bestguitarsong.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * IntentService uses this string to name its worker thread.
     */
    public Audio472455_PlaylistManager() {
        super("Audio472455_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, which makes loadPlaylist skip the staleness
     * check, so a readable file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio472455_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Reads filename into a new playlistStore and converts it to a Playlist, returning null on
     * cancel, failure, staleness, a missing file or an I/O error; except on cancel, the reason is
     * left in status. Example: maxAgeMillisecs 1000 and a stored timestamp 1500 ms before now give
     * an age of 1500, which is over the limit, so the result is STALE and null; a timestamp ahead
     * of now gives a negative age and is also stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        playlistStore = new Playlist.PlaylistFile();
        if (playlistStore == null) {
            return null;
        }
        try {
            // Taken before the read, so the time spent reading does not count toward the measured
            // age.
            long now = System.currentTimeMillis();
            playlistStore.read(this, filename);
            // A cancel returns with the status left as the caller set it, a failure as
            // ERROR_LOADING. onHandleIntent then chooses between a cancelled report and a
            // not-loaded report.
            if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                if (playlistStore.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            long age = now - playlistStore.timestamp;
            // A max age of zero or less turns the age check off.
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                result = null;
            } else {
                result = playlistStore.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService hears of the playlist before onHandleIntent makes it current and
                // broadcasts it.
                AudioService.onPlaylistLoaded(result);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * These helpers read the persisted status rather than the field, so any ContextWrapper can ask
     * without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Matches the shared prefix of the action and broadcast constants above.
     */
    public static String getPrefix() {
        return "com.renrilin.bestguitarsong.Audio472455.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Writes playlist to filename and broadcasts BROADCAST_SAVED with the filename; a null
     * playlist, a null or empty filename, or an IOException instead ends in ERROR_SAVING and an
     * error broadcast. It runs on the worker thread, both for save requests and after an expand.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the write so that onDestroy leaves this store alone while it
        // writes.
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistFile(playlist);
        if (playlistStore == null) {
            return;
        }

        try {
            playlistStore.write(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so once this returns, readStatus from another component sees
     * the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(PREF_STATUS, newStatus.name());
        editor.commit();
    }

    /**
     * Sends the current status name plus whichever of filename and playlistId are not null;
     * callers set the error status first so that receivers can tell which step failed.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onHandleIntent, so the manager exists for every
        // broadcast sent there.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an unfinished load as cancelled when the service goes away, but not while status
        // is SAVING, so a write in progress is left to finish.
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
            (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
            (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed to super and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An intent without this extra gets the default max age; createLoadIntent always puts
            // 0, which turns the check off.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Checked after loading: the cancel flag, a cancelled store or a cancelled expander
            // each turn the outcome, even a loaded playlist, into CANCELLED_LOADING.
            if (cancelled || playlistStore != null && playlistStore.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored as current before the broadcast, so receivers can read it through
                    // getCurrentPlaylist.
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }
            // Load failed.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
            // ERROR_LOADING, so receivers can tell the reasons apart.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
            return;
        }

        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expands the playlist most recently set by a load or expand; with none set, the
            // request fails at once.
            Playlist toExpand = currentPlaylist;
            if (toExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = toExpand.id;
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving is chained only when the flag is set and the filename is not empty; a missing
            // filename is null, which passes this test and is then rejected inside savePlaylist
            // with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expanded = null;
            // Catches a cancel that arrived before expanding started.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, toExpand.id);
                return;
            } else if (toExpand != null) {
                Resources resources = getResources();
                if (resources != null) {
                    playlistExpander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The header fields come from the source playlist; the four resource
                        // arrays are handed to expand.
                        playlistExpander.description = toExpand.description;
                        playlistExpander.version = toExpand.version;
                        playlistExpander.author = toExpand.author;
                        playlistExpander.category = toExpand.category;
                        expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked after building, so a cancel that arrives during expand discards the
            // result.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // As on the load path, AudioService is told before the playlist becomes current
                // and is broadcast.
                AudioService.onPlaylistExpanded(expanded);

                if (expanded != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(expanded);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // The save reports on its own, with its own SAVED or ERROR_SAVING status and
                // broadcast, after BROADCAST_EXPANDED.
                if (saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }

        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // With no current playlist, savePlaylist reports ERROR_SAVING and sends an error
            // broadcast.
            Playlist toSave = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(toSave, filename);
            return;
        }

        if (ACTION_CANCEL.equals(action)) {
            // onStartCommand has already acted on a cancel before it reaches the queue, so nothing
            // is left to do here.
            return;
        }
    }
}
