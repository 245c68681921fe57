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

/**
 * Handles loading and expanding playlists off the main thread and 
 * asynchronously, saving them off the main thread and asynchronously, 
 * if needed, and broadcasting the results through an intent.
 */
public class Audio472452_PlaylistManager extends IntentService {
	/** Identifies an intent that triggers the loading of a playlist. */
	public static final String ACTION_LOAD = "com.renrilin.bestguitarsong.Audio472452.PlaylistManager.action.LOAD";
	/** Identifies an intent that triggers the playlist to be expanded with track data from resource arrays. */
	public static final String ACTION_EXPAND = "com.renrilin.bestguitarsong.Audio472452.PlaylistManager.action.EXPAND";
	/** Identifies an intent that triggers the playlist to be saved. */
	public static final String ACTION_SAVE = "com.renrilin.bestguitarsong.Audio472452.PlaylistManager.action.SAVE";
	/** Identifies an intent that triggers the playlist op to be cancelled. */
	public static final String ACTION_CANCEL = "com.renrilin.bestguitarsong.Audio472452.PlaylistManager.action.CANCEL";
	/** Identifies the parameter that specifies the filename of the playlist. */
	public static final String EXTRA_FILENAME = "com.renrilin.bestguitarsong.PlaylistManager.extra.FILENAME";
	/** 
	 * Identifies the parameter that specifies the maximum age, in milliseconds, the saved
	 * playlist may be and still be loaded.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.renrilin.bestguitarsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Identifies the parameter that specifies whether to save playlist after expanding. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renrilin.bestguitarsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Identifies the string identifier of the files array. */
	public static final String EXTRA_FILES_RES_ID = "com.renrilin.bestguitarsong.PlaylistManager.extra.FILES_RES_ID";
	/** Identifies the string identifier of the track titles array. */
	public static final String EXTRA_TITLES_RES_ID = "com.renrilin.bestguitarsong.PlaylistManager.extra.TITLES_RES_ID";
	/** Identifies the string identifier of the track descriptions array. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renrilin.bestguitarsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Identifies the string identifier of the track types array. */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.renrilin.bestguitarsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Identifies the parameter that specifies the status of the last operation. */
	public static final String EXTRA_STATUS = "com.renrilin.bestguitarsong.PlaylistManager.extra.STATUS";
	/** Identifies the parameter that specifies the playlist identifier of the last playlist operation. */
	public static final String EXTRA_PLAYLIST_ID = "com.renrilin.bestguitarsong.PlaylistManager.extra.PLAYLIST_ID";
	/** Broadcast message indicating that the playlist was successfully loaded. */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.renrilin.bestguitarsong.Audio472452.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Broadcast message indicating that the playlist was not successfully loaded. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.renrilin.bestguitarsong.Audio472452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast message indicating that the playlist was successfully expanded. */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.renrilin.bestguitarsong.Audio472452.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Broadcast message indicating that the playlist was successfully saved. */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.renrilin.bestguitarsong.Audio472452.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** Broadcast message indicating that a playlist load, expand or save failed or was cancelled. */
	public static final String BROADCAST_ERROR = "com.renrilin.bestguitarsong.Audio472452.PlaylistManager.broadcast.ERROR";
	/**
	 *  Status of the latest playlist operation handled by this instance; UNKNOWN before the
	 *  first one.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Flags to indicate that thread should be halted and job attempted to be cancelled. */
	private volatile boolean cancelled;
	/** Used to broadcast information to activities and receivers. */
	private LocalBroadcastManager broadcastManager;
	/** Keeps track of the current playlist. */
	private static Playlist currentPlaylist;
	/** If loading or saving playlist, this object does the work. */
	private volatile Playlist.PlaylistFile playlistStore;
	/** If expanding playlist, this object does the work. */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Creates an intent to start load of playlist.
	 * 
	 * @param context The context to use for intent creation.
	 * @param filename The playlist to load.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio472452_PlaylistManager.ACTION_LOAD,
				null, context, Audio472452_PlaylistManager.class);
		intent.putExtra(Audio472452_PlaylistManager.EXTRA_FILENAME, filename);
		// Zero switches off the age check in loadPlaylist, so this explicit value overrides the
		// one-day default that onHandleIntent applies when the extra is absent.
		intent.putExtra(Audio472452_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
	}

	/**
	 * Loads most recently saved playlist for service.
	 * 
	 * @param filename The filename of the playlist to load.
	 * @param maxAge The maximum age, in milliseconds, of the saved playlist; an
	 * older playlist is reported as stale and not loaded. Zero or less disables the check.
	 * @return The loaded playlist, or <b>null</b> if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Sets STALE, FRESH, NOT_FOUND or ERROR_LOADING, and onHandleIntent reads that status back
		// for its broadcast. A cancelled read leaves the status as it was.
		PlaylistStatus resultStatus;
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore != null) {
			try {
				// The clock is read before the header, and the age is now minus the saved
				// timestamp. Example: maxAge 86,400,000 and a playlist saved 90,000,000 ms ago
				// gives STALE.
				long ageMillisecs = System.currentTimeMillis();
				playlistStore.read(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					ageMillisecs -= playlistStore.timestamp;
					// A negative age, meaning a timestamp in the future, also counts as stale, but
					// only when the check is enabled.
					if (maxAge > 0
							&& (ageMillisecs < 0 || ageMillisecs > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = playlistStore.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// tell audio service about playlist loaded
					// from disk
					AudioService.onPlaylistLoaded(playlist);
				}
				// a cancelled load leaves the status unchanged; an unusable one is an error
				if (playlistStore.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;

			} catch (FileNotFoundException e) {
				// This catch must stay ahead of IOException because FileNotFoundException is a
				// subclass of it.
				resultStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				resultStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(resultStatus);
		}
		// Reached only after a caught exception, so this always returns null.
		return playlist;
	}

	/**
	 * @return The last status of the playlist manager as stored in shared
	 *         preferences. Not guaranteed to be the most recent status.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		// The stored string must be a PlaylistStatus constant name, or valueOf throws
		// IllegalArgumentException. setStatus writes name(), which valueOf reverses.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(
				"com.renrilin.bestguitarsong.Audio472452.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus
					.valueOf(prefs.getString("STATUS", "UNKNOWN"));
		}
		return status;
	}

	/**
	 * @return A prefix to add to all actions for the playlist manager to ensure
	 *         uniqueness.
	 */
	public static String getActionPrefix() {
		return "com.renrilin.bestguitarsong.Audio472452.PlaylistManager.";
	}

	/**
	 * @param playlist
	 *            The playlist you want to make the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// The field is static, so the playlist outlives any one service instance and is shared by
		// all callers.
		currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist under the given filename and broadcasts PLAYLIST_SAVED or ERROR. A null
	 * playlist, or a null or empty filename, is reported as ERROR_SAVING without touching the
	 * store.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING must be set before the store starts so onDestroy leaves a save in progress
			// alone.
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistFile(playlist);

			if (playlistStore != null) {
				try {
					playlistStore.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the status of the current playlist operation. 
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The volatile field serves this instance. The preference copy is what getStatus and the
		// is* helpers read from other components. commit() writes synchronously, so the stored
		// value is current when this returns.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.renrilin.bestguitarsong.Audio472452.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor preferencesEditor = prefs.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("STATUS", newStatus.name());
				preferencesEditor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error that has occurred during playlist load, expand or save.
	 * 
	 * @param filename The filename of the playlist
	 * @param playlistId The identifier of the playlist
	 */
	private void broadcastError(String filename, String playlistId) {
        // Callers set the status first, because EXTRA_STATUS carries whatever status is current.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * @return The currently known playlist if one is available; may return <b>null</b>.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @return <b>true</b> if the component is currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return <b>true</b> if the component is currently loading or expanding a
	 *         playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return <b>true</b> if the component is currently saving or expanding a
	 *         playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Constructor for the playlist manager service.
	 */
	public Audio472452_PlaylistManager() {
		// IntentService runs onHandleIntent on one worker thread with this name, one intent at a
		// time.
		super("Audio472452_PlaylistManager"); // a unique name to describe this service
		// the work here is assumed to be done on an asynchronous thread
	}

    /**
     * Sets up the broadcast manager used to report results.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	/**
	 * An active load is cancelled, but a save is left to finish. An active expansion is cancelled
	 * too.
	 */
	@Override
	public void onDestroy() {
		// if playlist store is currently in use and not saving, stop it
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isPending() || playlistStore.isRunning()))
			playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread. LOAD, EXPAND and SAVE each end by setting a status and sending
	 * one result broadcast, or two when EXPAND also saves; CANCEL does nothing here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first so isLoadingOrExpanding reports true while the load
				// runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24l * 60l * 60l * 1000l); // default to 1 day max age
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of the three cancellation signals turns the result into
					// CANCELLED_LOADING, even if a playlist was read.
					if (!cancelled && (playlistStore == null || !playlistStore.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						// if no playlist, broadcast PLAYLIST_NOT_LOADED
						if (playlist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The status still holds STALE, NOT_FOUND or ERROR_LOADING from
							// loadPlaylist.
							broadcastIntent.putExtra(
									EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME,
									filename);
							broadcastManager
									.sendBroadcast(broadcastIntent);
						}
						// otherwise, store playlist as current and broadcast
						// results
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only on a successful, uncancelled
							// load.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME,
									filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager
									.sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// The static field is read once so the whole expansion works on one base playlist.
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					final String playlistId = basePlaylist.id;

					// Each resource id extra must be supplied. A missing one reads as 0, which
					// getStringArray rejects with Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns auto-save off. A null one is passed on to
					// savePlaylist, which reports ERROR_SAVING.
					final boolean autoSave = "".equals(filename) ? false : intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// expand
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else if (basePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									basePlaylist.id, basePlaylist.name);
							if (playlistExpander != null) {
								final String[] files = res
										.getStringArray(filesResId);
								final String[] titles = res
										.getStringArray(titlesResId);
								final String[] descriptions = res
										.getStringArray(descriptionsResId);
								final String[] trackTypes = res
										.getStringArray(trackTypesResId);

								// The expanded playlist keeps the base metadata.
								playlistExpander.description = basePlaylist.description;
								playlistExpander.version = basePlaylist.version;
								playlistExpander.category = basePlaylist.category;
								playlistExpander.author = basePlaylist.author;

								playlist = playlistExpander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// Cancellation is checked before the result so a cancelled build is never
					// published as current.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// tell audio service about playlist expanded
						AudioService.onPlaylistExpanded(playlist);

						// replace old playlist with new
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the base one only after EXPANDED is
							// set.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager
									.sendBroadcast(broadcastIntent);
						}

						// auto-save after expanding if requested
						if (autoSave) {
							// Runs after the EXPANDED broadcast. The status then moves on to SAVED
							// or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
					}

				}
				else {
					// Expansion needs a current playlist, loaded or set beforehand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current. savePlaylist rejects null and sets SAVING
				// again.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent
						.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// no action, needs to be handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a cancel can
		// reach a job already running on the worker. The cancelled flag is never cleared, so later
		// intents handled by this instance also count as cancelled.
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			// setting this will signal load and expand operations to stop
			cancelled = true;

			// any attempts to cancel loading or expanding should also signal
			// current operation to stop
			if (playlistStore != null) {
				// The store is flagged directly through its state, not through a method call.
				playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// cancel pending intents
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
