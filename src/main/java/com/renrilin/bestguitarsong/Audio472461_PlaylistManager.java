/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one intent at a time,
 * and reports results to the app through local broadcasts. A load reads a file through
 * Playlist.PlaylistFile, rejects it if it is too old, stores the result in the static
 * currentPlaylist and tells AudioService. An expand needs that loaded playlist: it builds a larger
 * one from four string-array resources through Playlist.PlaylistExpander, replaces currentPlaylist
 * and can then save it. Every step records a PlaylistStatus both in a field and in
 * SharedPreferences, which the static readStatus helpers read. A cancel intent is acted on in
 * onStartCommand on the main thread, so it can reach a loader or expander that is still working.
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

public class Audio472461_PlaylistManager extends IntentService
{
	/**
	 * Serves as the SharedPreferences file name and as the prefix of every action and broadcast
	 * name.
	 */
	private static final String PLAYLIST_MANAGER_ID = "com.renrilin.bestguitarsong.Audio472461.PlaylistManager";
	/**
	 * Preference key under which setStatus stores the enum name and readStatus reads it back.
	 */
	private static final String STATUS = "STATUS";
	private static final String ACTION_PREFIX = PLAYLIST_MANAGER_ID + ".";

    public static final String EXTRA_FILENAME = "com.renrilin.bestguitarsong.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.renrilin.bestguitarsong.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.renrilin.bestguitarsong.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renrilin.bestguitarsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.renrilin.bestguitarsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.renrilin.bestguitarsong.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renrilin.bestguitarsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.renrilin.bestguitarsong.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.renrilin.bestguitarsong.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_ID + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ID + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ID + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_ID + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PLAYLIST_MANAGER_ID + ".broadcast.ERROR";

    private static final String ACTION_LOAD = PLAYLIST_MANAGER_ID + ".action.LOAD";
    private static final String ACTION_SAVE = PLAYLIST_MANAGER_ID + ".action.SAVE";
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ID + ".action.EXPAND";
    private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ID + ".action.CANCEL";
	
	/**
	 * broadcastError and the NOT_LOADED broadcast send this field's value, so setStatus must run
	 * before they do.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives the service instance between intents. Load and expand replace it,
	 * expand and save read it, and setCurrentPlaylist lets other code set it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because the worker thread shares them with onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never reset in this class, so later intents handled by the
	 * same instance also see it as true.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate. Every result and error goes out through it, so only receivers in this
	 * app process hear them.
	 */
	private LocalBroadcastManager broadcastManager;
   
    public Audio472461_PlaylistManager()
    {
        super("Audio472461_PlaylistManager");
    }
    
    /**
     * Passes a max age of 0, which turns off the age check in loadPlaylist, so a file of any age
     * is accepted. An intent without this extra would fall back to one day.
     */
    static Intent loadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472461_PlaylistManager.class);
        
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }

    @Override
    public void onCreate() // Se llama una vez que se ha creado el servicio, ya sea que halla sido iniciado con startService() o con un Intent
    {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() // Se llama cuando se detiene el servicio, ya sea que fue detenido por stopService() o por si mismo al llamar stopSelf()
    {
    	// While the status is SAVING, the loader holds a write, so only a read that is pending or
    	// running is marked cancelled.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
    		loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }

    	if (expander != null && (expander.isPending() || expander.isRunning()))
    	{
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    /**
     * Reads the persisted value rather than the field, so code without a service instance sees the
     * last committed status. It returns UNKNOWN when the key has never been written.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PLAYLIST_MANAGER_ID, Context.MODE_PRIVATE); 
    	
        if ((pref != null) && pref.contains(STATUS))
        {
           	status = PlaylistStatus.valueOf(pref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.EXPANDING));
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Uses commit rather than apply, so the write finishes before this returns and a readStatus
     * straight after sees the new value. If the preferences or editor are null, only the field
     * changes.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	SharedPreferences pref = this.getSharedPreferences(PLAYLIST_MANAGER_ID, Context.MODE_PRIVATE);
        
    	if (pref != null)
        {
            SharedPreferences.Editor prefEditor = pref.edit();
            if (prefEditor != null)
            {
            	prefEditor.putString(STATUS, status.name());
            	prefEditor.commit();
            }
        }
    }
    
    /**
     * Returns null on cancellation, read failure, a missing file or an expired file. It sets the
     * status for each case except cancellation, which the caller turns into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;

		// Kept in a field so onStartCommand and onDestroy can mark it cancelled while read is
		// running.
		loader = new Playlist.PlaylistFile();

		if (loader != null)
		{
			try
			{
				// The time is taken before reading, so the read time does not add to the file's age.
				long currentTimeMillis = System.currentTimeMillis();

				loader.read(this, fileName);
				
				boolean cancelledOrFailed = (loader.isCancelled() || loader.hasFailed());
				// A cancelled read leaves the status at LOADING here.
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (cancelledOrFailed) return playlist;
				
				// For example, with a max age of 86,400,000 ms and a timestamp two days old, the
				// age is 172,800,000, which is more than the max, so the file is STALE and null is
				// returned.
				long ageMillis = currentTimeMillis - loader.timestamp;
				boolean expired = false;
				// A max age of 0 or less disables the check. A negative age, meaning the timestamp
				// lies in the future, also counts as expired.
				if (maxAgeMillis > 0)
				{
					expired = (ageMillis < 0 || ageMillis > maxAgeMillis);
				}

				if (expired)
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					// AudioService is told only about a fresh playlist, never about a stale one.
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// Playlist loaded successfully > register it with the audio service
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);				
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
    
    /**
     * A null playlist or a null or empty name skips the write and goes straight to ERROR_SAVING
     * plus an error broadcast. A write that throws ends the same way.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
    	boolean fileSaved = false;

		// Save the playlist to file
    	if (playlist != null && fileName != null && !"".equals(fileName))
		{
    		setStatus(PlaylistStatus.SAVING);

    		// Reassigning loader means onDestroy's SAVING check covers this write object.
    		loader = new Playlist.PlaylistFile(playlist);
    		if (loader == null)	return;
    		
			try
			{
				loader.write(this, fileName);
				fileSaved = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		if (fileSaved)
		{
			setStatus(PlaylistStatus.SAVED);

			// Broadcast the fact that the current playlist was saved
			Intent localIntent = new Intent();
			localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(localIntent);
		}
		else
		{
		    	setStatus(PlaylistStatus.ERROR_SAVING);
		    	broadcastError(fileName, null);
		}
    }

    /**
     * Carries the current status name so receivers can tell which failure happened. The file name
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
    	Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (fileName != null)
		{
			localIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(localIntent);
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    /**
     * Runs on the single worker thread, so load, expand and save never overlap one another.
     */
    @Override
    protected void onHandleIntent(Intent intent) // Se ejecuta en un hilo de fondo del servicio, y se finaliza el servicio automaticamente despues de llamar a este metodo
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action))
            {    
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// One day is used only when the intent has no max-age extra.
            	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            	Playlist playlist = null;
            	if (fileName != null && !"".equals(fileName))
				{
            		playlist = loadPlaylist(fileName, maxAgeMillis);

					// Checked after loadPlaylist returns, so it catches both the flag set by
					// onStartCommand during the read and a loader marked cancelled.
					boolean loadCancelled = (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()));

					if (loadCancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(fileName, null);
		            	return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(fileName, null);
					return;
				}

				// A null playlist without cancellation means STALE, NOT_FOUND or ERROR_LOADING,
				// and the EXTRA_STATUS extra tells receivers which one.
				if (playlist != null)
				{
					// Broadcast the fact that the playlist was loaded
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before sending, so a receiver calling getCurrentPlaylist gets the new
					// playlist.
					currentPlaylist = playlist;
					localIntent.putExtra(EXTRA_FILENAME, fileName);
					localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(localIntent);
				}
        		else
        		{
    				// Broadcast failure to load the playlist
        			Intent localIntent = new Intent();
        			localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			localIntent.putExtra(EXTRA_STATUS, status.name());
        			localIntent.putExtra(EXTRA_FILENAME, fileName);
        			broadcastManager.sendBroadcast(localIntent);
        		}
            	
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);

            	Playlist playlist = null;
            	String playlistId = null;

            	// Try to expand the current playlist using the files, titles and descriptions
            	// included in the application resources
				    	
            	playlist = currentPlaylist;
            	// Expanding needs an earlier successful load or setCurrentPlaylist. Without one it
            	// reports ERROR_EXPANDING with no id.
            	if (playlist != null)
            	{
            		playlistId = playlist.id;
            	}
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            		return;
            	}
            	
            	// Each id defaults to 0, which is not a valid resource id and makes getStringArray
            	// throw, so callers must supply all four.
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	boolean saveAfterExpanding = false;
            	
            	// An empty name disables saving. A null name still passes this test; savePlaylist
            	// then rejects it and reports ERROR_SAVING.
            	saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding));

            	Resources resources = null;
            	Playlist newPlaylist = null;
            	
            	// Checked before any resources are read, so a cancel that arrived earlier skips
            	// the work.
            	if (cancelled)
            	{
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            		return;
            	}
            	else if (playlist != null && (resources = getResources()) != null)
            	{
					// Kept in a field so a cancel can reach it during expand. The old playlist's
					// id, name and metadata carry over to the new one.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

					if (expander != null)
					{
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						expander.author = playlist.author;
						expander.category = playlist.category;
						expander.description = playlist.description;
						expander.version = playlist.version;

						newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
            	}
            	
				// Tested before the null check, so a cancelled expansion reports
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING even when no playlist was built.
				if (expander != null && expander.isCancelled())
				{				
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            		return;
				}

				if (newPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            		return;
				}
				
				// Aqui se expandio satisfactoriamente, entonces seguir

				setStatus(PlaylistStatus.EXPANDED);

				// Replace the old playlist in the audio service with the expanded one
				AudioService.onPlaylistExpanded(newPlaylist);
            
				if (newPlaylist != null)
				{
					// Playlist expanded successfully > broadcast the fact that the current playlist was expanded
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast, as with a load, so receivers read the
					// expanded playlist.
					currentPlaylist = newPlaylist;
					localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(localIntent);
				}

				if (saveAfterExpanding)
				{
					// Saves the expanded playlist, which by now is also currentPlaylist. A failed
					// save sets ERROR_SAVING after EXPANDED has already been broadcast.
					savePlaylist(newPlaylist, fileName);
				}

            }
    		else if (ACTION_SAVE.equals(action))
			{
    			// SAVING is set even when savePlaylist then rejects a null playlist or file name.
    			setStatus(PlaylistStatus.SAVING);
    			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand()
			}
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
     * busy. The cancel intent is still passed to super, so it also reaches onHandleIntent, which
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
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

			stopSelf();
        }
    	return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Exposes the prefix shared by all action and broadcast names of this service.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
