package com.renrilin.bestguitarsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs intents one at a time on a worker thread. A CANCEL intent is acted on in
 * onStartCommand, on the main thread, so it can reach a load or expansion that is already running.
 */
public class Audio472457_PlaylistManager extends IntentService {
    /**
     * Static so the playlist outlives each service instance. It is shared by the load, expand and
     * save actions and by getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because they are shared between the worker thread (onHandleIntent) and the main
     * thread (onStartCommand, onDestroy).
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;
    /**
     * setStatus writes this field to shared preferences as well, so readStatus can see it from
     * other components.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio472457_PlaylistManager() {
        super("Audio472457_PlaylistManager");
    }

    /*
     * Creation methods.
     */

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio472457_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. The one-day default in
        // onHandleIntent applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Action names.
     */

    private final static String ACTION_PREFIX = "com.renrilin.bestguitarsong.Audio472457.PlaylistManager.";

    /** Action to load a playlist from a file in local storage. */
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    /** Action to expand files to tracks for a loaded playlist. */
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    /** Action to save a loaded playlist to a file in local storage. */
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    /** Action to cancel a playlist load or expansion currently in progress. */
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /** Action to broadcast when a playlist was loaded from a file. */
    static final String BROADCAST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /** Action to broadcast when a playlist was not loaded from a file. */
    static final String BROADCAST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /** Action to broadcast when a playlist was expanded. */
    static final String BROADCAST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /** Action to broadcast when a playlist was saved to a file. */
    static final String BROADCAST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /** Action to broadcast when an error occurred. */
    static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    /** Extra name constants. */

    private static final String EXTRA_PREFIX = "com.renrilin.bestguitarsong.PlaylistManager.extra.";

    /** The name of the file from which a playlist is loaded or to which it is saved. */
    static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    /**
     * The maximum age (ms) of the saved playlist filename to load, if it is
     * available.
     */
    static final String EXTRA_MAX_AGE =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /** The {@link PlaylistStatus} of the playlist manager. */
    static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    /** A unique ID for a playlist. */
    static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * The resource ID of the string array of files with which to expand the
     * loaded playlist.
     */
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";

    /**
     * The resource ID of the string array of titles for the tracks created
     * from the files.
     */
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";

    /**
     * The resource ID of the string array of descriptions for the tracks
     * created from the files.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /**
     * The resource ID of the string array of track types for the tracks
     * created from the files.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * The flag indicating whether an expanded playlist should be
     * saved after expansion.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Returns the prefix used with all actions.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /*
     * Methods.
     */

    /**
     * Sets the Playlist static field.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audio472457_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Save the given playlist to the given filename.
     *
     * @param playlist the playlist to save
     * @param filename the name of the file to which to save the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Starts true so that a null playlist, an empty filename or an IOException all end in
        // ERROR_SAVING and an error broadcast.
        boolean errorSaving = true;

        if (playlist != null && filename != null && !"".equals(filename)) {
            // A playlist was obtained.
            this.setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistFile(playlist);
            if (fileLoader == null) {
                // Cannot save the playlist for some reason; doing nothing.
                return;
            }
            try {
                this.fileLoader.write(this,
                        filename);
                // Cleared only after write returns without throwing.
                errorSaving = false;
                this.setStatus(PlaylistStatus.SAVED);

                // Send the saved broadcast.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                // LocalBroadcastManager delivers only to receivers in this app's process.
                this.broadcastManager.sendBroadcast(broadcastIntent);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (errorSaving) {
            // The playlist was not saved; reporting the error.
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Loads a saved playlist.
     *
     * @param filename name of the file from which to load a saved playlist
     * @param maxAgeMilliseconds the maximum age (ms) of the saved playlist
     * to load, if it is available
     * @return the loaded playlist, or {@code null} if none was loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        this.fileLoader = new Playlist.PlaylistFile();
        if (this.fileLoader == null) {
            // Cannot load a previously saved playlist for some reason; doing
            // nothing.
        }
        else {
            PlaylistStatus errorStatus;
            try {
                // The clock is read before the file is read, so the time spent reading does not
                // add to the playlist's age.
                long currentTimeMilliseconds = System.currentTimeMillis();
                this.fileLoader.read(this, filename);
                // Returns null, with ERROR_LOADING if the file holds no playlist. onHandleIntent
                // then decides between CANCELLED_LOADING and NOT_LOADED.
                if (this.fileLoader.isCancelled() || this.fileLoader.hasFailed()) {
                    // Cancelled, or the file holds no playlist.
                    if (this.fileLoader.hasFailed())
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                long ageMilliseconds = currentTimeMilliseconds - this.fileLoader.timestamp;
                // A max age of 0 or less skips this check. A negative age, meaning the saved time
                // is later than now, also counts as stale. Example: max age 86400000 and an age of
                // 90000000 gives STALE.
                if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 ||
                        ageMilliseconds > maxAgeMilliseconds)) {
                    // Cached playlist is too old to use.
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Playlist was loaded.
                playlist = this.fileLoader.toPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);

                // Notifying the AudioService of the loaded playlist.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(errorStatus);
        }

        return playlist;
    }

    /**
     * Whether a playlist is being expanded.
     *
     * @param contextWrapper the context from which to read the saved status
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Whether any playlist is loading or expanding.
     *
     * @param contextWrapper the context from which to read the saved status
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Whether any playlist is saving or expanding.
     *
     * @param contextWrapper the context from which to read the saved status
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
     * stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Get the preferences for this context.
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // Preferences and current status was found; using it.
            status = PlaylistStatus.valueOf(
                    preferences.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Set the status of this manager.
     *
     * @param status the {@link PlaylistStatus} of the current process to set
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads this.status.
        this.status = status;

        // Get the preferences for this context.
        SharedPreferences preferences = getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferenceEditor = preferences.edit();
            if (preferenceEditor != null) {
                // Persisting the status so that it can be read later.
                preferenceEditor.putString("STATUS", status.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                preferenceEditor.commit();
            }
        }
    }

    /**
     * Broadcast an error from this service.
     *
     * @param filename the playlist filename name that caused an error, if any
     * @param playlistID the ID of the expanded playlist that caused an error,
     * if any
     */
    private void broadcastError(String filename, String playlistID) {
        // Send the error broadcast.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the error status before calling this method, so the broadcast carries the
        // specific failure.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the loaded playlist.
     *
     * @return the loaded playlist, or {@code null} for none
     */
    static Playlist getLoadedPlaylist() {
        return Audio472457_PlaylistManager.loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a file loader doing something other than
        // saving is marked cancelled.
        if (this.status != PlaylistStatus.SAVING &&
                this.fileLoader != null &&
                (this.fileLoader.isPending() || this.fileLoader.isRunning())) {
            this.fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (this.expander != null &&
                (this.expander.isPending() || this.expander.isRunning())) {
            // Cancelling any currently ongoing process.
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the read so that isLoading reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    // Empty or null filename; reporting an error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // Note that the filename playlist was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // A playlist was loaded.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast so that receivers
                            // calling getLoadedPlaylist get the new playlist.
                            Audio472457_PlaylistManager.loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Broadcasting that no playlist was loaded.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING also makes isLoading and isSaving report true.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist loadedPlaylist = Audio472457_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist == null) {
                    // No loaded playlist; reporting an error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The ID is taken before expansion so every error broadcast below can name the
                    // playlist.
                    final String playlistID = loadedPlaylist.id;
                    // All four array extras are required. getStringArray fails on the default ID
                    // of 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID , 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save needs the flag and a non-empty filename. A null filename still passes
                    // this check, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist playlist = null;
                    // Set by an earlier CANCEL in onStartCommand. The flag is never cleared for
                    // this service instance.
                    if (this.cancelled) {
                        // Cancelled; reporting it without expanding.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else {
                        // Expanding the loaded playlist.
                        if (loadedPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                this.expander = new Playlist.PlaylistExpander(
                                        loadedPlaylist.id, loadedPlaylist.name);
                                if (this.expander != null) {
                                    // Creating the information needed for the expanded playlist.
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titleResId);
                                    String[] descriptions = res.getStringArray(descriptionResId);
                                    String[] trackTypes = res.getStringArray(trackTypeResId);
                                    this.expander.description = loadedPlaylist.description;
                                    this.expander.author = loadedPlaylist.author;
                                    this.expander.category = loadedPlaylist.category;
                                    this.expander.version = loadedPlaylist.version;

                                    playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation takes priority, so a result from a cancelled expansion is never
                    // published or saved.
                    if (this.expander != null && this.expander.isCancelled()) {
                        // Note that the playlist was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist == null) {
                        // Playlist could not be generated.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notifying the AudioService of the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            // Send the created broadcast.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is replaced before the broadcast so that receivers
                            // read the expanded playlist.
                            Audio472457_PlaylistManager.loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast. The status then moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // Saving the expanded playlist.
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(Audio472457_PlaylistManager.getLoadedPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, not after the queued intents.
        // stopSelf also drops any queued intents that have not been handled yet.
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            // Note the cancellation.
            this.cancelled = true;

            // Stopping any ongoing file operation and expansion.
            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Stop this service.
            stopSelf();
        }
        // super still queues the CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
