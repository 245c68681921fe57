package com.renrilin.bestguitarsong;

import static com.renrilin.bestguitarsong.PlaylistStatus.*;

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
 * IntentService, so intents are handled one at a time on a worker thread. Each status change is
 * persisted for readStatus, and results go out as local broadcasts.
 */
public class Audio471013_PlaylistManager extends IntentService {

  /**
   * The volatile fields are shared between the worker thread, which runs onHandleIntent, and the
   * main thread, which runs onStartCommand and onDestroy.
   */
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  private volatile PlaylistStatus status = UNKNOWN;

  /**
   * Static, so it outlives this service instance; EXPAND and SAVE both work from it.
   */
  private static Playlist currentPlaylist;
  static final String ACTION_LOAD = "com.renrilin.bestguitarsong.Audio471013.PlaylistManager.action.LOAD";
  static final String ACTION_EXPAND = "com.renrilin.bestguitarsong.Audio471013.PlaylistManager.action.EXPAND";
  static final String ACTION_SAVE = "com.renrilin.bestguitarsong.Audio471013.PlaylistManager.action.SAVE";
  static final String ACTION_CANCEL = "com.renrilin.bestguitarsong.Audio471013.PlaylistManager.action.CANCEL";
  static final String ACTION_PLAYLIST_LOADED = "com.renrilin.bestguitarsong.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String ACTION_PLAYLIST_SAVED = "com.renrilin.bestguitarsong.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static final String ACTION_PLAYLIST_EXPANDED = "com.renrilin.bestguitarsong.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static final String ACTION_PLAYLIST_NOT_LOADED = "com.renrilin.bestguitarsong.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String ACTION_ERROR = "com.renrilin.bestguitarsong.Audio471013.PlaylistManager.broadcast.ERROR";
  static final String EXTRA_FILENAME = "com.renrilin.bestguitarsong.PlaylistManager.extra.FILENAME"; 
  static final String EXTRA_STATUS = "com.renrilin.bestguitarsong.PlaylistManager.extra.STATUS";
  static final String EXTRA_MAX_AGE_MSECS = "com.renrilin.bestguitarsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_PLAYLIST_ID = "com.renrilin.bestguitarsong.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_FILES_RES_ID = "com.renrilin.bestguitarsong.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = "com.renrilin.bestguitarsong.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renrilin.bestguitarsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = "com.renrilin.bestguitarsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renrilin.bestguitarsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  static final String PREF_STATUS = "STATUS";
  
  public Audio471013_PlaylistManager() {
    super("Audio471013_PlaylistManager");
  }

  static Intent createLoadIntent(final Context context, final String fileName) {
    final Intent intent = new Intent(ACTION_LOAD, null, context, Audio471013_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    // An age of 0 disables the staleness check, overriding the one-day default used when the extra
    // is absent.
    intent.putExtra(EXTRA_MAX_AGE_MSECS, 0L);
    return intent;
  }
  
  private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
    
    Playlist playlist = null;
    
    loader = new Playlist.PlaylistFile();
    if (loader != null) {
    
      try {
        // Taken before reading, so the time spent reading does not count toward the age.
        long now = System.currentTimeMillis();
        
        loader.read(this, fileName);
        // A cancelled read returns null without changing status; a failed one is ERROR_LOADING.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long age = now - loader.timestamp;
          // A timestamp in the future also counts as stale. Example: with a one-day limit, a file
          // written 25 hours ago has an age of 90000000 and is STALE.
          if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
            setStatus(STALE);
            return null;
          }
          playlist = loader.toPlaylist(this);
          
          setStatus(FRESH);

          AudioService.onPlaylistLoaded(playlist);
        } else if (loader.hasFailed()) {
          setStatus(ERROR_LOADING);
        }
        
      } catch (FileNotFoundException e) {
        setStatus(NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(ERROR_LOADING);
      }
    }
    
    return playlist;
  }
  
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus result = UNKNOWN;

    final SharedPreferences preferences = 
        context.getSharedPreferences("com.renrilin.bestguitarsong.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
    // A missing key yields UNKNOWN.
    if (preferences != null && preferences.contains(Audio471013_PlaylistManager.PREF_STATUS)) {
      result = PlaylistStatus.valueOf(preferences.getString(Audio471013_PlaylistManager.PREF_STATUS, 
          PlaylistStatus.UNKNOWN.name()));
    }
    
    return result;
  }
  
  static boolean isExpanding(final ContextWrapper context) {
    final PlaylistStatus status = Audio471013_PlaylistManager.readStatus(context);
    return (status == EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = Audio471013_PlaylistManager.readStatus(context);
    return (status == LOADING || status == EXPANDING);
  }
  
  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = Audio471013_PlaylistManager.readStatus(context);
    return (status == SAVING || status == EXPANDING);
  }
  
  public static String getActionPrefix() {
    return "com.renrilin.bestguitarsong.Audio471013.PlaylistManager.";
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  private void savePlaylist(final Playlist playlist, final String fileName) {

    // A null or empty file name reports ERROR_SAVING, with no filename extra when it is null.
    if (playlist == null || fileName == null || "".equals(fileName)) {
      setStatus(ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    
    // SAVING stops onDestroy from cancelling the writer.
    setStatus(SAVING);
    
    // Write playlist to the given file.
    this.loader = new Playlist.PlaylistFile(playlist);
    if (loader != null) {
    
      try {
        loader.write(this, fileName);
        
        // Playlist is saved
        setStatus(SAVED);
        Intent saveIntent = new Intent();
        saveIntent.setAction(ACTION_PLAYLIST_SAVED);
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Indicate original identifier as extra,
        // in order for recipient to filter on matching EXTRA_FILENAME.
        saveIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(saveIntent);
        
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(ERROR_SAVING);
        broadcastError(fileName, null);
      }
    }
  }
  
  /**
   * Every status is persisted so other components can query it through readStatus.
   */
  private void setStatus(final PlaylistStatus newStatus) {
   
    this.status = newStatus;
    
    // Persist the last status to preferences
    final SharedPreferences preferences = getSharedPreferences("com.renrilin.bestguitarsong.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(Audio471013_PlaylistManager.PREF_STATUS, newStatus.name());
        editor.commit();
      }
    }
  }
  
  private void broadcastError(final String fileName, final String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Include identifier and type as extras so recipient knows playlist id failed,
    // and to filter on relevant EXTRA_FILENAME and EXTRA_STATUS values.
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (fileName != null)
      intent.putExtra(EXTRA_FILENAME, fileName);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcaster.sendBroadcast(intent);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // onCreate runs before any onHandleIntent, so broadcaster is always set when used.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {

    // A save in progress is left to finish.
    if (this.status != SAVING && loader != null && (loader.isPending() || loader.isRunning()))
      loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    if (expander != null && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(final Intent intent) {

    if (intent == null)
      return;
    final String action = intent.getAction();
    
    if (ACTION_LOAD.equals(action)) {
      // Loads the playlist file indicated in the extra intent.
      setStatus(LOADING);
      final String fileName = intent.getStringExtra(EXTRA_FILENAME);
      // The maximum age of the playlist to use before issuing an STALE status instead (default one day).
      final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MSECS, DateUtils.DAY_IN_MILLIS);

      if (fileName == null || "".equals(fileName)) {
        setStatus(ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
   
      // Attempt to read the playlist file.
      Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
      
      // Don't proceed if load was cancelled
      if (cancelled || (loader != null && loader.isCancelled())
          || (expander != null && expander.isCancelled())) {
        setStatus(CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      
      // Signal loaded or error broadcast message,
      // depending on presence of loaded playlist.
      if (playlist != null) {
        // Playlist is loaded.
        if (playlist != null) {
          Intent loadIntent = new Intent();
          loadIntent.setAction(ACTION_PLAYLIST_LOADED);
          loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // currentPlaylist is replaced only after a successful, uncancelled load.
          currentPlaylist = playlist;
          // Include file name and playlist identifier as extras for filtering by the recipient.
          loadIntent.putExtra(EXTRA_FILENAME, fileName);
          loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcaster.sendBroadcast(loadIntent);
        }
        
      } else {
        // Playlist could not be loaded.
        // Include status and file name extras so the recipient knows which load failed and why.
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Here the status is STALE, NOT_FOUND, or ERROR_LOADING.
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        errorIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(errorIntent);
      }
   
    } else if (ACTION_EXPAND.equals(action)) {
      // Expands the active playlist with items from the resources indicated in the extra intent.
      setStatus(EXPANDING);
      
      // Refer to current loaded playlist for attributes to use in the new expanded copy.
      final Playlist current = currentPlaylist;
      if (current == null) {
        setStatus(ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }

      final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      final String fileName = intent.getStringExtra(EXTRA_FILENAME);
      // Saving needs the extra set to true and a non-empty name; a null name passes this test and
      // savePlaylist then reports ERROR_SAVING.
      final boolean saveAfterExpanding = (!("".equals(fileName)) && 
          intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
 
      Playlist expandedPlaylist = null;

      // Don't expand if cancelled, or if the available
      // resources could not be loaded.
      if (cancelled) {
        setStatus(CANCELLED_EXPANDING);
        broadcastError(null, current.id);
        return;
      } else {
        if (current != null) {
          Resources resources = getResources();
          if (resources != null) {
            // Load the available resources.
            this.expander = new Playlist.PlaylistExpander(current.id, current.name);
            if (this.expander != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              
              // Set up PlaylistExpander variables to match the current playlist being expanded.
              Playlist.PlaylistExpander exp = this.expander;
              // The expanded playlist takes these from the current one.
              exp.description = current.description;
              exp.category = current.category;
              exp.version = current.version;
              exp.author = current.author;
              
              expandedPlaylist = exp.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
      }
      
      // Don't proceed if expansion was cancelled.
      if (this.expander != null && this.expander.isCancelled()) {
        setStatus(CANCELLED_EXPANDING);
        broadcastError(null, current.id);
        return;
      }

      // Return the updated playlist that was expanded back to the dispatcher.
      if (expandedPlaylist != null) {
        // Playlist was expanded successfully.
        setStatus(EXPANDED);
        
        // Pass the expanded playlist to the audio service.
        AudioService.onPlaylistExpanded(expandedPlaylist);
        
        if (expandedPlaylist != null) {
          Intent expandIntent = new Intent();
          expandIntent.setAction(ACTION_PLAYLIST_EXPANDED);
          expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Assign the updated playlist instance.
          currentPlaylist = expandedPlaylist;
          // Indicate expanded identifier as extra.
          expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
          broadcaster.sendBroadcast(expandIntent);
        }
        
        // Save the expanded playlist if requested.
        if (saveAfterExpanding)
          savePlaylist(expandedPlaylist, fileName);
        
      } else {
        // Playlist was not expanded.
        setStatus(ERROR_EXPANDING);
        broadcastError(null, current.id);
      }
      
    } else if (ACTION_SAVE.equals(action)) {
      // Set here and again inside savePlaylist unless its arguments are rejected.
      setStatus(SAVING);
      final Playlist playlist = currentPlaylist;
      final String fileName = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(playlist, fileName);
      
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancellation is handled in onStartCommand().
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) { 
      final String action = intent.getAction();
      // onStartCommand runs immediately on the main thread, unlike queued work, so a job already
      // running sees the flags.
      if (action != null && ACTION_CANCEL.equals(action)) {
        // Set flags immediately to break out of current operations.
        cancelled = true;
        if (loader!= null)
          loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        if (expander != null)
          expander.cancel();
        // Stop the service.
        stopSelf();
      }
    }
    // The cancel intent is still queued for onHandleIntent, where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
