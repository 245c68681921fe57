/*
 * Runs playlist work on an IntentService worker thread: onHandleIntent picks loading, expanding or
 * saving from the intent action, and each path ends in a local broadcast that carries filename,
 * playlist id or status extras. Each step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so the static isLoading, isExpanding and isSaving helpers can query
 * progress from any ContextWrapper. A loaded or expanded playlist becomes the static
 * currentPlaylist, which EXPAND takes as input and SAVE writes out. A LOAD or a setCurrentPlaylist
 * call must therefore come first. CANCEL is acted on in onStartCommand on the main thread, by
 * flagging the live loader, the expander and the cancelled field.
 */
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

public class Audio472459_PlaylistManager extends IntentService
{
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy on the
     * main thread read them to cancel the work in progress.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by every instance and outlives a single service run within the
     * process; EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Only ever set to true, in onStartCommand; once set, every later LOAD or EXPAND handled by
     * this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Kept in step with the persisted copy by setStatus; broadcastError reads this field for its
     * STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio472459_PlaylistManager()
    {
        super("Audio472459_PlaylistManager");
    }

    /**
     * Returns null when the playlist is stale, missing or fails to read, and also when the loader
     * reports cancelled (no status is set) or failed (ERROR_LOADING). A maxAgeMillisecs of 0 or less
     * disables the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        // A fresh PlaylistFile per load, stored in the field so a CANCEL arriving during read can
        // mark this exact loader.
        loader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (loader != null)
        {
            try
            {
                // Taken before read, so the age is measured against the moment reading began and
                // not when it finished.
                long startTime = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // A negative age means timestamp is later than startTime and is also treated
                    // as stale. Example: start 10,000, timestamp 4,000, max age 5,000 gives an age
                    // of 6,000, so the result is STALE.
                    long ageMillisecs = startTime - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
                    // playlist is too old, return null
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    // playlist loaded successfully
                    {
                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation, so it can receive a playlist that onHandleIntent then
                        // drops.
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e)
            {
                // file not found, return null
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e)
            {
                // catch other IO exceptions, return null
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * MAX_AGE of 0 makes loadPlaylist skip the age check; an intent built elsewhere without this
     * extra gets the one-day default from onHandleIntent instead. The extra keys must match the
     * ones onHandleIntent reads.
     */
    static Intent buildLoadIntent(Context context, String filename)
    {
        final long MAX_AGE = 0;  // playlist can be any age and still be used
        Intent intent = new Intent("com.renrilin.bestguitarsong.Audio472459.PlaylistManager.action.LOAD", null, context, Audio472459_PlaylistManager.class);
        intent.putExtra("com.renrilin.bestguitarsong.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.renrilin.bestguitarsong.PlaylistManager.extra.MAX_AGE_MILLISECS", MAX_AGE);
        return intent;
    }

    /**
     * Reads the persisted status, so the value can come from an earlier run of the service;
     * valueOf throws IllegalArgumentException for a stored string that names no PlaylistStatus
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.renrilin.bestguitarsong.Audio472459.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null)
        {
            if (sp.contains("STATUS"))
            {
                result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Shared by the action and broadcast names, for example the prefix plus "action.LOAD"; the
     * extra keys use a different prefix that lacks the Audio472459 part.
     */
    public static String getActionPrefix()
    {
        return "com.renrilin.bestguitarsong.Audio472459.PlaylistManager.";
    }

    /**
     * Lets other code seed the playlist that EXPAND and SAVE act on without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from write all end in
     * ERROR_SAVING and an ERROR broadcast; only a write that returns normally gives SAVED and a
     * PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean err = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set before the write so onDestroy sees SAVING and leaves the loader uncancelled
            // while the file is written.
            setStatus(PlaylistStatus.SAVING);
            // Replaces any load-mode loader in the field with one wrapping the playlist to be
            // written.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.renrilin.bestguitarsong.Audio472459.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.renrilin.bestguitarsong.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    err = true;
                }
            }
        } else {
            err = true;
        }
        if (err) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // fileName may itself be null here, in which case the FILENAME extra is left out.
            broadcastError(filename, null);
        }
    }

    /**
     * The field is written first so that a broadcastError called right after reads the new status;
     * commit writes synchronously, so readStatus on any thread sees the value once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences sp = this.getSharedPreferences("com.renrilin.bestguitarsong.Audio472459.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null)
            {
                spe.putString("STATUS", status.name());
                spe.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current status field, so callers run setStatus before this;
     * null arguments are left out of the intent rather than stored as null extras.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.renrilin.bestguitarsong.Audio472459.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renrilin.bestguitarsong.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
        {
            intent.putExtra("com.renrilin.bestguitarsong.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.renrilin.bestguitarsong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (Audio472459_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading; readStatus reads the stored value, so a run that stopped
     * mid-load still reads as loading until the next setStatus.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus savedStatus = Audio472459_PlaylistManager.readStatus(context);
        return (savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING);
    }
    /**
     * EXPANDING also counts as saving, so while expanding, isExpanding, isLoading and isSaving all
     * return true.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus savedStatus = Audio472459_PlaylistManager.readStatus(context);
        return (savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Get local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While status is SAVING the loader is not marked cancelled.
     */
    @Override
    public void onDestroy()
    {
        // force cancellation of any current loads or expansions
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning()))
        {
            // The loader state is set directly, which is the same route onStartCommand uses for
            // CANCEL.
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This processes the Intent object for this IntentService.
     * After execution completes, the Service is automatically stopped.
     *
     * @param intent  (Intent) Intent that started this Service object.
     *                Its action selects the work to do; its extras carry the parameters.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            // Action: load known playlists
            if ("com.renrilin.bestguitarsong.Audio472459.PlaylistManager.action.LOAD".equals(action))
            {
                // Persisted before any file work so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String filename = intent.getStringExtra("com.renrilin.bestguitarsong.PlaylistManager.extra.FILENAME");
                // default maximum age is one day
                long maxAgeMillisecs = intent.getLongExtra("com.renrilin.bestguitarsong.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty filename gives ERROR_LOADING and an ERROR broadcast with no
                // FILENAME extra, since broadcastError omits null values.
                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation, a cancelled loader or a cancelled expander take precedence over a
                    // parsed playlist, which is then dropped without becoming current.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    // signal the service with the result
                    else if (playlist != null)
                    {
                        // notify the client of success
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.renrilin.bestguitarsong.Audio472459.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on this success path; a failed,
                            // stale or cancelled load leaves the previous playlist in place.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.renrilin.bestguitarsong.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.renrilin.bestguitarsong.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    // ... otherwise, notify the client of failure
                    else
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.renrilin.bestguitarsong.Audio472459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.renrilin.bestguitarsong.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.renrilin.bestguitarsong.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            // Action: expand current playlist, optionally save
            else if ("com.renrilin.bestguitarsong.Audio472459.PlaylistManager.action.EXPAND".equals(action))
            {
                // Persisted first so isExpanding, isLoading and isSaving all report true while the
                // expansion runs.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist oldPlaylist = Audio472459_PlaylistManager.currentPlaylist;
                if (oldPlaylist != null)
                {
                    String playlistId = oldPlaylist.id;
                    // All four resource ids default to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for id 0, so each of these extras must be
                    // supplied.
                    int filesResId   = intent.getIntExtra("com.renrilin.bestguitarsong.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.renrilin.bestguitarsong.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.renrilin.bestguitarsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.renrilin.bestguitarsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename = intent.getStringExtra("com.renrilin.bestguitarsong.PlaylistManager.extra.FILENAME");
                    // A missing FILENAME gives null, which passes the empty-string test. For
                    // example, with no FILENAME and SAVE_AFTER_EXPANDING true, saveAfterExpanding
                    // is true and savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFilename) &&
                            intent.getBooleanExtra("com.renrilin.bestguitarsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL handled earlier stops the expansion before any resource is read,
                    // and the method returns without going further.
                    if (cancelled)
                    {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else if (oldPlaylist != null)
                    {
                        Resources res = this.getResources();
                        if (res != null)
                        {
                            // expand the playlist
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null)
                            {
                                // grab data from resources
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // copy description, category, version, author
                                // from old playlist
                                expander.description = oldPlaylist.description;
                                expander.category = oldPlaylist.category;
                                expander.version = oldPlaylist.version;
                                expander.author = oldPlaylist.author;
                                playlist = expander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked after the build and wins even when a playlist was
                    // produced, which is then discarded.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // signal the service with the result
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist; currentPlaylist is
                        // replaced just below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null)
                        {
                            // notify the client of success
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.renrilin.bestguitarsong.Audio472459.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.renrilin.bestguitarsong.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Runs after the PLAYLIST_EXPANDED broadcast. Status therefore moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and a client can
                        // see the expansion succeed before the save fails.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, saveFilename);
                        }
                    } else {
                        // notify the client of failure
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // no current playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            // Action: save current playlist to file
            else if ("com.renrilin.bestguitarsong.Audio472459.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING again once it accepts its arguments; a null
                // currentPlaylist or a missing filename leads to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String saveFilename = intent.getStringExtra("com.renrilin.bestguitarsong.PlaylistManager.extra.FILENAME");
                savePlaylist(Audio472459_PlaylistManager.currentPlaylist, saveFilename);
            }
            // Action: cancel playlist expanding
            else if ("com.renrilin.bestguitarsong.Audio472459.PlaylistManager.action.CANCEL".equals(action))
            {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int intentFlags, int startId)
    {
        // The intent can be null when the system restarts the service, hence the guarded read.
        String action = intent != null ? intent.getAction() : null;
        if (action != null)
        {
            // Runs on the main thread, so cancellation can reach a load or expansion already
            // running on the worker thread. The volatile fields make the flags visible there, and
            // stopSelf leads to onDestroy.
            if ("com.renrilin.bestguitarsong.Audio472459.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The base IntentService queues every intent for onHandleIntent, CANCEL included; there it
        // matches the empty CANCEL branch and does nothing.
        return super.onStartCommand(intent, intentFlags, startId);
    }
}
