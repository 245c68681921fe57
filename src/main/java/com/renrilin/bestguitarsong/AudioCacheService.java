/*
 * Keeps the download cache index for audio files, an AudioCacheMap tied to a current cache file
 * name, and drives the helper services that download audio and save, load, update or merge that
 * index on disk. Requests arrive as onStartCommand intents or as direct calls on a bound instance.
 * The work goes to FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, whose
 * result broadcasts come back through four inner receivers registered in onCreate. Those receivers
 * update item status, the pending-download set and the active-download counter, then republish
 * results as AudioCache broadcasts over LocalBroadcastManager. A foreground notification stays up
 * while downloads are counted; when the count returns to zero the index is saved if it changed.
 */
package com.renrilin.bestguitarsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Item operations all go to cacheMap, the map for currentFilename; after onDestroy they do nothing
 * or return an empty fallback.
 */
public class AudioCacheService extends Service implements AudioCacheOperations {
    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts to record a
     * finished download in a cache file that is no longer current. SAVED ends that download here;
     * CANCELLED and ERROR only release the pending entry and its counted slot.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            if ( "com.renrilin.bestguitarsong.AudioCacheUpdater.broadcast.SAVED".equals( action ) ) {
                String from_uri = intent.getStringExtra( "com.renrilin.bestguitarsong.extra.KEY" );

                // A missing or empty key is ignored entirely, so neither the pending set nor the
                // counter changes.
                if ( from_uri != null && from_uri.length() > 0 ) {
                    String to_path = intent.getStringExtra( "com.renrilin.bestguitarsong.extra.PATH" );

                    // Autoplay fires before any bookkeeping and whether or not the key is still
                    // pending; a PendingIntent that was cancelled is ignored.
                    if ( intent.getBooleanExtra( "com.renrilin.bestguitarsong.extra.AUTOPLAY", false ) ) {
                        PendingIntent pintent = intent.getParcelableExtra( "com.renrilin.bestguitarsong.extra.AUTOPLAY_INTENT" );

                        if ( pintent != null ) {
                            // Autoplay
                            try {
                                pintent.send();
                            }
                            catch ( PendingIntent.CanceledException e ) {
                            }
                        }
                    }

                    // Only a still-pending key frees a slot in activeDownloads. If
                    // FileDownloaderReceiver already removed the key, because the current map also
                    // manages it, this only rebroadcasts DOWNLOADED and leaves the counter alone,
                    // so one download is not decremented twice.
                    if ( isPending( from_uri ) ) {
                        // Remove from pending downloads and broadcast success
                        pendingDownloads.remove( from_uri );

                        if ( pendingDownloads.isEmpty() ) {
                            // The set is dropped when it empties so that null means no downloads
                            // are pending; addPending recreates it on the next request.
                            pendingDownloads = null;
                        }

                        broadcastDownloaded( from_uri, to_path );

                        // Example: with two downloads counted, this takes the counter from 2 to 1
                        // and the notification stays. The next completion takes it to 0, saves the
                        // index if dirty and removes the foreground notification. Clamping at 0
                        // stops an extra result from driving it negative.
                        activeDownloads--;

                        if ( activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground( true ); // No active downloads, so we can remove the notification
                        }
                    }
                    else {
                        broadcastDownloaded( from_uri, to_path );
                    }
                }
            }
            else if ( "com.renrilin.bestguitarsong.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) ) {
                String from_uri = intent.getStringExtra( "com.renrilin.bestguitarsong.extra.KEY" );

                if ( from_uri != null && from_uri.length() > 0 ) {
                    // Cancellation sends no DOWNLOADED broadcast; it only frees the pending entry
                    // and its slot.
                    if ( isPending( from_uri ) ) {
                        // Remove from pending downloads
                        pendingDownloads.remove( from_uri );

                        if ( pendingDownloads.isEmpty() ) {
                            pendingDownloads = null;
                        }

                        activeDownloads--;

                        if ( activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground( true ); // No active downloads, so we can remove the notification
                        }
                    }
                }
            }
            else if ( "com.renrilin.bestguitarsong.AudioCacheUpdater.broadcast.ERROR".equals( action )) {
                String from_uri = intent.getStringExtra( "com.renrilin.bestguitarsong.extra.KEY" );

                if ( from_uri != null && from_uri.length() > 0 ) {
                    // Same release rule as the cancelled case: only a key still pending here
                    // affects the counter.
                    if ( isPending( from_uri ) ) {
                        // Remove from pending downloads
                        pendingDownloads.remove( from_uri );

                        if ( pendingDownloads.isEmpty() ) {
                            pendingDownloads = null;
                        }

                        activeDownloads--;

                        if ( activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground( true ); // No active downloads, so we can remove the notification
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. Each broadcast carries the name of the cache file its
     * download was started for. A broadcast is acted on only if that name is current or the
     * current map manages its URI, so results for other files leave this map untouched.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            String cache_filename = intent.getStringExtra( "com.renrilin.bestguitarsong.extra.AUDIO_CACHE_FILENAME" );

            // A null cache file name never counts as current, even when currentFilename is empty.
            boolean is_current = cache_filename != null && cache_filename.equals( currentFilename );

            // Marks the item DOWNLOADING and adds it to the pending set, so a later download() for
            // the same URI returns true without sending another request.
            if ( "com.renrilin.bestguitarsong.FileDownloader.broadcast.DOWNLOADING".equals( action ) ) {
                String from_uri = intent.getStringExtra( "com.renrilin.bestguitarsong.extra.FROM_URI" );

                if ( from_uri != null && from_uri.length() > 0 ) {
                    if ( is_current || cacheMap.isManaged( from_uri ) ) {
                        String to_path = intent.getStringExtra( "com.renrilin.bestguitarsong.extra.TO_PATH" );

                        cacheMap.setStatus( from_uri, CacheItem.Status.DOWNLOADING );
                        addPending( from_uri );
                        AudioCacheService.this.broadcastDownloading( from_uri, to_path );
                    }
                }
            }

            // This test starts a separate if/else-if chain from the DOWNLOADING test above; an
            // action matches at most one of them, so each broadcast is handled once.
            if ( "com.renrilin.bestguitarsong.FileDownloader.broadcast.DOWNLOADED".equals( action ) ) {
                String from_uri = intent.getStringExtra( "com.renrilin.bestguitarsong.extra.FROM_URI" );

                if ( from_uri != null && from_uri.length() > 0 ) {
                    if ( is_current || cacheMap.isManaged( from_uri ) ) {
                        String to_path = intent.getStringExtra( "com.renrilin.bestguitarsong.extra.TO_PATH" );

                        // The item is marked cached and DOWNLOADED in the current map before
                        // autoplay and the DOWNLOADED broadcast go out.
                        cacheMap.setCached( from_uri, true );
                        cacheMap.setStatus( from_uri, CacheItem.Status.DOWNLOADED );

                        if ( intent.getBooleanExtra( "com.renrilin.bestguitarsong.extra.AUTOPLAY", false ) ) {
                            PendingIntent pintent = intent.getParcelableExtra( "com.renrilin.bestguitarsong.extra.AUTOPLAY_INTENT" );

                            if ( pintent != null ) {
                                // Autoplay
                                try {
                                    pintent.send();
                                } catch ( PendingIntent.CanceledException e ) {
                                }
                            }
                        }

                        // Worked out before the pending set is cleared below, since isPending
                        // would be false afterwards. A current-file download always frees a slot,
                        // because download() counted it when the request was sent.
                        boolean decrement_count = is_current || isPending( from_uri );

                        // Removal skips the isPending check; a URI that is not in the set is a
                        // no-op here.
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove( from_uri );

                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded( from_uri, to_path );

                        if ( decrement_count ) {
                            activeDownloads--;

                            if ( activeDownloads <= 0 ) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground( true ); // No active downloads, so we can remove the notification
                            }
                        }
                    }

                    // A download started under another cache file is also written into that file
                    // through AudioCacheUpdater. This runs whether or not the current map manages
                    // the URI, and the updater's reply is handled by AudioCacheUpdaterReceiver.
                    if ( !is_current ) {
                        // Record the download in the cache file it was started for
                        String to_path = intent.getStringExtra( "com.renrilin.bestguitarsong.extra.TO_PATH" );

                        if ( cache_filename != null && cache_filename.length() > 0 &&
                                from_uri != null && from_uri.length() > 0 &&
                                to_path != null && to_path.length() > 0 ) {
                            // The updater is started as a foreground service by explicit class.
                            // All extras of the downloader broadcast are copied first, and then
                            // the cache file name, KEY and PATH are put, so these override any
                            // copied values with the same names.
                            Intent i = new Intent(
                                    "com.renrilin.bestguitarsong.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class );

                            if ( intent != null ) {
                                i.putExtras( intent.getExtras() );
                            }

                            i.putExtra(
                                    "com.renrilin.bestguitarsong.extra.AUDIO_CACHE_FILENAME",
                                    cache_filename );

                            i.putExtra(
                                    "com.renrilin.bestguitarsong.extra.KEY",
                                    from_uri );

                            i.putExtra(
                                    "com.renrilin.bestguitarsong.extra.PATH",
                                    to_path );

                            ContextCompat.startForegroundService( AudioCacheService.this, i );
                        }
                    }
                }
            }
            else if ( "com.renrilin.bestguitarsong.FileDownloader.broadcast.PROGRESS".equals( action ) ) {
                String from_uri = intent.getStringExtra( "com.renrilin.bestguitarsong.extra.FROM_URI" );

                if ( from_uri != null && from_uri.length() > 0 ) {
                    if ( is_current || cacheMap.isManaged( from_uri ) ) {
                        // Missing byte counts default to 0. Both counts are narrowed to int for
                        // setProgress, which takes the total as the maximum and the downloaded
                        // count as the current value.
                        long bytes_already_downloaded = intent.getLongExtra( "com.renrilin.bestguitarsong.extra.PROGRESS_BYTES", 0 );
                        long bytes_total = intent.getLongExtra( "com.renrilin.bestguitarsong.extra.TOTAL_BYTES", 0 );
                        String to_path = intent.getStringExtra( "com.renrilin.bestguitarsong.extra.TO_PATH" );
                        String filename = "";

                        // Shows only the last path segment. Example: '/cache/audio/song.mp3' gives
                        // 'song.mp3'. A path with no '/', such as 'a\b.mp3', falls back to the
                        // backslash and gives 'b.mp3'. A path with neither separator is shown
                        // whole.
                        if ( to_path != null ) {
                            int i = to_path.lastIndexOf( '/' );

                            if ( i < 0 ) {
                                i = to_path.lastIndexOf( '\\' );
                            }

                            filename = ( i >= 0 ) ? to_path.substring( i + 1 ) : to_path;
                        }

                        // The builder is shared and changed in place, so the text and progress set
                        // here stay on it for the next notification built from it.
                        Notification notification =
                                getNotificationBuilder()
                                        .setContentText( filename )
                                        .setProgress( ( int )bytes_total, ( int )bytes_already_downloaded, false )
                                        .build();

                        // Reusing the id that was passed to startForeground replaces the
                        // foreground notification in place instead of adding a second one.
                        notificationManager.notify( R.id.audio_download_notification, notification );
                    }
                }
            }
            else if ( "com.renrilin.bestguitarsong.FileDownloader.broadcast.CANCELLED".equals( action ) ) {
                String from_uri = intent.getStringExtra( "com.renrilin.bestguitarsong.extra.FROM_URI" );

                if ( from_uri != null && from_uri.length() > 0 ) {
                    if ( is_current || cacheMap.isManaged( from_uri ) ) {
                        cacheMap.setStatus( from_uri, CacheItem.Status.CANCELLED );

                        // Same release rule as DOWNLOADED: only a current-file or still-pending
                        // download frees a slot. The null guard is needed because a current-file
                        // download may already be gone from the set.
                        if ( is_current || isPending( from_uri ) ) {
                            // Remove from pending downloads
                            if ( pendingDownloads != null ) {
                                pendingDownloads.remove( from_uri );

                                if ( pendingDownloads.isEmpty() ) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;

                            if ( activeDownloads <= 0 ) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground( true ); // No active downloads, so we can remove the notification
                            }
                        }
                    }
                }
            }
            else if ( "com.renrilin.bestguitarsong.FileDownloader.broadcast.ERROR".equals( action ) ) {
                String from_uri = intent.getStringExtra( "com.renrilin.bestguitarsong.extra.FROM_URI" );

                if ( from_uri != null && from_uri.length() > 0 ) {
                    if ( is_current || cacheMap.isManaged( from_uri ) ) {
                        cacheMap.setStatus( from_uri, CacheItem.Status.ERROR );

                        // A non-empty message is rebroadcast in the FILE extra of an AudioCache
                        // ERROR broadcast. Without one, broadcastError sends an empty FILE.
                        String error_message = intent.getStringExtra( "com.renrilin.bestguitarsong.extra.ERROR_MESSAGE" );

                        if ( error_message != null && error_message.length() > 0 ) {
                            Intent i = new Intent();
                            i.setAction( "com.renrilin.bestguitarsong.AudioCache.broadcast.ERROR" );
                            i.addCategory( Intent.CATEGORY_DEFAULT );
                            i.putExtra( "com.renrilin.bestguitarsong.extra.FILE", error_message );
                            broadcastManager.sendBroadcast( i );
                        } else {
                            AudioCacheService.this.broadcastError();
                        }

                        // The status is set to ERROR for any accepted broadcast, but the counter
                        // only moves for a current-file or pending download.
                        if ( is_current || isPending( from_uri ) ) {
                            // Remove from pending downloads
                            if ( pendingDownloads != null ) {
                                pendingDownloads.remove( from_uri );

                                if ( pendingDownloads.isEmpty() ) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;

                            if ( activeDownloads <= 0 ) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground( true ); // No active downloads, so we can remove the notification
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Static registry of maps keyed by cache file name. It is shared by every instance in the
     * process and outlives any one service instance. It is created on the first put and is never
     * cleared as a whole.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Registers map under filename, or removes that entry when map is null. A null or empty
     * filename is ignored.
     */
    public static void putCacheMap( String filename, AudioCacheMap map ) {
        if ( filename != null && filename.length() > 0 ) {
            if ( cacheMaps == null ) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if ( cacheMaps != null ) {
                if ( map != null )
                    cacheMaps.put( filename, map );
                else
                    cacheMaps.remove( filename );
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap( String filename ) {
        return ( filename != null && filename.length() > 0 && cacheMaps != null ) ?
                cacheMaps.get( filename ) : null;
    }

    /**
     * Handles AudioCacheSaver results. Only a result for savingFilename is accepted, so a late
     * result from an earlier save is ignored. Each outcome clears savingFilename, which lets
     * startSaver run again for that file, and then starts the load waiting in pendingFilename, if
     * any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            if ( "com.renrilin.bestguitarsong.AudioCacheSaver.broadcast.SAVED".equals( action ) ) {
                String filename = intent.getStringExtra( "com.renrilin.bestguitarsong.extra.FILENAME" );

                if ( filename != null && filename.equals( savingFilename ) ) {
                    // Only a successful save moves lastSaveTime, which makes isDirty false until
                    // the next change. Cancelled and failed saves leave the index dirty, so a
                    // later saveCurrentCache writes it again.
                    lastSaveTime = System.currentTimeMillis();

                    AudioCacheService.this.broadcastSaved( filename );
                    savingFilename = "";

                    // A load queued in pendingFilename waits for the save to end and starts here;
                    // it is cleared afterwards whether or not startLoader accepted the name.
                    if ( pendingFilename != null && pendingFilename.length() > 0 ) {
                        AudioCacheService.this.startLoader( pendingFilename );
                        pendingFilename = "";
                    }
                }
            }
            else if ( "com.renrilin.bestguitarsong.AudioCacheSaver.broadcast.CANCELLED".equals( action ) ) {
                String filename = intent.getStringExtra( "com.renrilin.bestguitarsong.extra.FILENAME" );

                if ( filename != null && filename.equals( savingFilename ) ) {
                    AudioCacheService.this.broadcastCancelled( filename );
                    savingFilename = "";

                    if ( pendingFilename != null && pendingFilename.length() > 0 ) {
                        AudioCacheService.this.startLoader( pendingFilename );
                        pendingFilename = "";
                    }
                }
            }
            else if ( "com.renrilin.bestguitarsong.AudioCacheSaver.broadcast.ERROR".equals( action ) ) {
                String filename = intent.getStringExtra( "com.renrilin.bestguitarsong.extra.FILENAME" );

                if ( filename != null && filename.equals( savingFilename ) ) {
                    AudioCacheService.this.broadcastError();

                    savingFilename = "";

                    if ( pendingFilename != null && pendingFilename.length() > 0 ) {
                        AudioCacheService.this.startLoader( pendingFilename );
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Merge-and-delete loads are picked out by the
     * MERGE_AND_DELETE extra that startMergeAndDelete sets, not by loadingFilename. Ordinary
     * LOADED results are accepted only for the current file; other ordinary results only for the
     * file being loaded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            if ( "com.renrilin.bestguitarsong.AudioCacheLoader.broadcast.LOADED".equals( action ) ) {
                String filename = intent.getStringExtra( "com.renrilin.bestguitarsong.extra.FILENAME" );

                if ( filename != null && filename.length() > 0 ) {
                    if ( intent.getBooleanExtra( "com.renrilin.bestguitarsong.extra.MERGE_AND_DELETE", false ) ) {
                        // A merge result naming the current file is ignored, so the current file
                        // is never merged into itself or deleted.
                        if ( filename != null && filename.length() > 0 && !filename.equals( currentFilename ) ) {
                            // Merge this cache map into the current one and delete the on-disk file
                            AudioCacheMap map = getCacheMap( filename );

                            if ( map != null ) {
                                // The loaded map takes over the service's callbacks. merge is
                                // called on it with the current map as the argument, and it then
                                // becomes the current map, registered under currentFilename in
                                // place of the old one.
                                map.deleteCallback = deleteCallback;
                                map.statusListener = internalListener;

                                if ( map != cacheMap && cacheMap != null ) {
                                    map.merge( cacheMap );
                                }

                                cacheMap = map;
                                putCacheMap( currentFilename, cacheMap );

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted on a DeleteFileTask, and
                                // the outcome is not checked.
                                File file = getFileStreamPath( filename );
                                String path = file.getAbsolutePath();

                                if ( file.exists() ) {
                                    DeleteFileTask task = new DeleteFileTask(
                                            new DeleteFileTask.DeleteFileCallback() {
                                                @Override
                                                public void onDeleteResult( boolean success ) {
                                                    // Result is ignored
                                                }
                                            }
                                    );

                                    task.execute( new String[] { path } );
                                }

                                // Mark as no longer loadable
                                setNotFound( AudioCacheService.this, filename );

                                // Dropping the registry entry means getCacheMap no longer returns
                                // a map for the merged-away file.
                                if ( filename != null && filename.length() > 0 && cacheMaps != null ) {
                                    cacheMaps.remove( filename );
                                }

                                // The merge counts as a change, so the next saveCurrentCache
                                // writes the combined index.
                                lastChangeTime = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded( filename );
                            }
                        }
                    }
                    else if ( filename.equals( currentFilename ) ) {
                        // Ordinary load of the current file. setCurrentFile finds the map now
                        // registered under this name and, when it differs from the map used while
                        // loading, calls merge on it with that map before adopting it.
                        setCurrentFile( filename, true );

                        if ( filename.equals( pendingFilename ) ) {
                            pendingFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded( filename );
                        // loadingFilename is cleared last, after the broadcast, which lets
                        // startLoader accept this name again.
                        loadingFilename = "";
                    }
                }
            }
            else if ( "com.renrilin.bestguitarsong.AudioCacheLoader.broadcast.CANCELLED".equals( action ) ) {
                String filename = intent.getStringExtra( "com.renrilin.bestguitarsong.extra.FILENAME" );

                // A cancelled load changes no map and no timestamps.
                if ( filename != null && filename.equals( loadingFilename ) ) {
                    AudioCacheService.this.broadcastCancelled( filename );
                    loadingFilename = "";
                }
            }
            else if ( "com.renrilin.bestguitarsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) ) {
                String filename = intent.getStringExtra( "com.renrilin.bestguitarsong.extra.FILENAME" );

                // For merge-and-delete, a missing file is recorded in preferences so that
                // startMergeAndDelete skips it next time; no error is broadcast.
                if ( intent.getBooleanExtra( "com.renrilin.bestguitarsong.extra.MERGE_AND_DELETE", false ) ) {
                    // Mark file as unloadable so we don't try again
                    setNotFound( AudioCacheService.this, filename );
                }
                else if ( filename != null && filename.equals( loadingFilename ) ) {
                    AudioCacheService.this.broadcastError();
                    loadingFilename = "";
                }
            }
            else if ( "com.renrilin.bestguitarsong.AudioCacheLoader.broadcast.ERROR".equals( action ) ) {
                String filename = intent.getStringExtra( "com.renrilin.bestguitarsong.extra.FILENAME" );

                // Errors from merge-and-delete loads are dropped without a broadcast and are not
                // recorded, so startMergeAndDelete will still accept that file later.
                if ( !intent.getBooleanExtra( "com.renrilin.bestguitarsong.extra.MERGE_AND_DELETE", false ) ) {
                    if ( filename != null && filename.equals( loadingFilename ) ) {
                        AudioCacheService.this.broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Given to every map the service adopts. It reports a deletion made by the map itself as a
     * DELETED broadcast, or as an ERROR that names the key and carries a formatted message with
     * the path.
     */
    private AudioCacheMap.FileDeleteCallback deleteCallback =
            new AudioCacheMap.FileDeleteCallback() {
                @Override
                public void onDeleteResult( String key, String path, boolean deleted ) {
                    if ( deleted ) {
                        broadcastDeleted( key, path );
                    }
                    else {
                        broadcastErrorFor( key, getString( R.string.unable_to_delete_file, path ) );
                    }
                }
            };
    /**
     * The map in use for currentFilename. It is replaced by setCurrentFile and by merge loads,
     * rebuilt in onCreate if null or EMPTY, and set to null in onDestroy.
     */
    AudioCacheMap cacheMap = new AudioCacheMap( deleteCallback );
    /**
     * Optional further receiver of status changes; it is called after the broadcast, when
     * non-null.
     */
    private AudioCacheOperations.StatusListener externalListener;
    /**
     * Set as statusListener on each map the service adopts. It stamps the change time that isDirty
     * compares against, then passes the change on as a broadcast and to externalListener.
     */
    private AudioCacheOperations.StatusListener internalListener =
            new AudioCacheOperations.StatusListener() {
                @Override
                public void onStatusChanged( String key, CacheItem.Status status ) {
                    // Notify listeners of status change and set dirty flag
                    lastChangeTime = System.currentTimeMillis();

                    AudioCacheService.this.broadcastStatusChange( key, status );

                    if ( externalListener != null ) {
                        externalListener.onStatusChanged( key, status );
                    }
                }
            };
    /**
     * Name of the save in progress, or empty. It guards startSaver against starting a second save
     * of the same file.
     */
    private String savingFilename;
    /**
     * Name of the ordinary load in progress, or empty; merge-and-delete loads never set it.
     */
    private String loadingFilename;
    /**
     * Wall-clock milliseconds. The index is dirty when the last change is later than the last
     * successful save. Example: a change at 1000 after a save at 900 is dirty; a save at 1200 then
     * makes it clean.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Empty until the first changeFile. Downloads are tagged with this name so their broadcasts
     * can be matched to it.
     */
    private String currentFilename = "";
    /**
     * A file whose load waits for the current save to finish; startLoader clears it when it starts
     * that same file.
     */
    private String pendingFilename = "";
    /**
     * URIs with a download request outstanding; null instead of empty when there are none.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads that hold the foreground notification. It goes up by one for each request sent in
     * download(), down by one for each final result that is current or pending, and never below 0.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Records in the private 'AudioCacheService' preferences that filename cannot be loaded for
     * merging. apply writes the change asynchronously. Null or empty names are ignored.
     */
    private static void setNotFound( Context context, String filename ) {
        if ( filename != null && filename.length() > 0 ) {
            SharedPreferences sp = context.getSharedPreferences(
                    "AudioCacheService",
                    android.content.Context.MODE_PRIVATE );

            if ( sp != null ) {
                SharedPreferences.Editor e = sp.edit();

                if ( e != null ) {
                    e.putBoolean( "notfound_" + filename, true );
                    e.apply();
                }
            }
        }
    }

    /**
     * Saves only when isDirty; with no change since the last successful save it does nothing.
     */
    private void saveCurrentCache() {
        if ( isDirty() ) {
            startSaver( currentFilename, cacheMap ); // Save
        }
    }

    /**
     * Registers the map under filename before starting AudioCacheSaver, whose intent carries only
     * the name. It needs a non-empty name and a map, and it skips a name that is already being
     * saved, so repeated calls during one save start a single saver.
     */
    private void startSaver( String filename, AudioCacheMap map ) {
        if ( filename != null &&
                filename.length() > 0 &&
                map != null &&
                !filename.equals( savingFilename ) ) {
            // Start saving the cache map to disk
            Intent i = new Intent( this, AudioCacheSaver.class );
            AudioCacheService.putCacheMap( filename, map );
            i.putExtra( "com.renrilin.bestguitarsong.extra.FILENAME", filename );
            // Set before the service starts so that a second call in the meantime is rejected;
            // AudioCacheSaverReceiver clears it.
            savingFilename = filename;
            ContextCompat.startForegroundService( this, i );
        }
    }

    /**
     * Makes filename current. If no map is registered for it, a fresh empty map is registered and
     * a load is started, and the LOADED result calls this again with merging on. Otherwise the
     * registered map is adopted, merged with the outgoing map when asked.
     */
    private void setCurrentFile( String filename, boolean merge_with_current ) {
        // Use the cache map held in memory, or create one and load it from local storage
        AudioCacheMap map = getCacheMap( filename );

        if ( map == null ) {
            // Create new cache map
            cacheMap = new AudioCacheMap( deleteCallback );
            cacheMap.statusListener = internalListener;
            putCacheMap( filename, cacheMap );
            startLoader( filename );
        }
        else {
            // Use existing cache map
            map.deleteCallback = deleteCallback;
            map.statusListener = internalListener;

            if ( merge_with_current && cacheMap != null && map != cacheMap ) {
                map.merge( cacheMap );
            }

            cacheMap = map;
        }

        // currentFilename changes at once, even while the load is still running, so downloads
        // started from now on are tagged with the new name.
        currentFilename = filename;
    }

    /**
     * Starts AudioCacheLoader for filename unless that name is already loading. Unlike the saver,
     * it uses a plain startService rather than a foreground start.
     */
    final void startLoader( String filename ) {
        if ( filename != null && filename.length() > 0 && !filename.equals( loadingFilename ) ) {
            // Start loading the cache map from disk
            Intent i = new Intent( this, AudioCacheLoader.class );
            i.putExtra( "com.renrilin.bestguitarsong.extra.FILENAME", filename );
            loadingFilename = filename;
            startService( i );

            if ( filename.equals( pendingFilename ) )
                pendingFilename = "";
        }
    }

    private boolean isDirty() {
        // Strictly later: equal times count as clean.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and then reused. Its channel id 'audio_cache' matches the channel that onCreate
     * creates on Android O and later. setOnlyAlertOnce keeps repeated progress updates from
     * alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if ( notificationBuilder == null ) {
            notificationBuilder =
                    new NotificationCompat.Builder( getApplicationContext(), "audio_cache" )
                            .setContentTitle( getString( R.string.status_downloading ) )
                            .setCategory( Notification.CATEGORY_SERVICE )
                            .setSmallIcon( android.R.drawable.stat_sys_download )
                            .setTicker( "" )
                            .setOnlyAlertOnce( true )
                            .setOngoing( true )
                            .setShowWhen( false );
        }

        return notificationBuilder;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind( Intent intent ) {
        // Each bind returns a new ServiceBinder that wraps this instance.
        return new ServiceBinder<>( this );
    }

    @Override
    public boolean onUnbind( Intent intent ) {
        // Returning true has the system call onRebind when clients bind again.
        return true;
    }

    /**
     * Dispatches on the intent action. It expects a non-null intent that has an action, since the
     * action is read without a check. START and SET_ITEM do nothing.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        String action = intent.getAction();

        if ( action.equals( "com.renrilin.bestguitarsong.AudioCache.action.START" ) ) {
        }
        else if ( action.equals( "com.renrilin.bestguitarsong.AudioCache.action.SAVE_CACHE" ) ) {
            // Save cache to disk, optionally only if it has changed
            String filename = intent.getStringExtra( "com.renrilin.bestguitarsong.extra.FILENAME" );

            // A missing FILENAME falls back to the current file. If that is empty too, the name
            // stays null or empty and startSaver ignores it.
            if ( filename == null || filename.length() == 0 ) {
                if ( currentFilename != null && currentFilename.length() > 0 ) {
                    filename = currentFilename;
                }
            }

            // Example: with ONLY_IF_CHANGED true and no change since the last save, the save is
            // skipped. Without the flag, a save is requested regardless, though startSaver still
            // refuses a name that is already being saved.
            if ( !intent.getBooleanExtra( "com.renrilin.bestguitarsong.extra.ONLY_IF_CHANGED", false ) || isDirty() ) {
                saveCache( filename );
            }
        }
        else if ( action.equals( "com.renrilin.bestguitarsong.AudioCache.action.LOAD_CACHE" ) ) {
            // Load cache from disk
            String filename = intent.getStringExtra( "com.renrilin.bestguitarsong.extra.FILENAME" );

            if ( filename == null || filename.length() == 0 ) {
                if ( currentFilename != null && currentFilename.length() > 0 ) {
                    filename = currentFilename;
                }
            }

            startLoader( filename ); // Start loading
        }
        else if ( action.equals( "com.renrilin.bestguitarsong.AudioCache.action.SET_ITEM" ) ) {
            // Set cache item data
        }
        else if ( action.equals( "com.renrilin.bestguitarsong.AudioCache.action.DOWNLOAD" ) ) {
            // Download audio file and  cache
            String from_uri = intent.getStringExtra( "com.renrilin.bestguitarsong.extra.FROM_URI" );

            // The boolean result of download is not reported back to the sender.
            download(
                    from_uri,
                    intent.getBooleanExtra( "com.renrilin.bestguitarsong.extra.OVERWRITE", false ), // Overwrite any existing
                    intent.getBooleanExtra( "com.renrilin.bestguitarsong.extra.AUTOPLAY", false ),  // Autoplay on completion
                    intent.getParcelableExtra( "com.renrilin.bestguitarsong.extra.AUTOPLAY_INTENT" )); // Autoplay intent
        }
        else if ( action.equals( "com.renrilin.bestguitarsong.AudioCache.action.DELETE" ) ) {
            // Delete audio file and cache
            String from_uri = intent.getStringExtra( "com.renrilin.bestguitarsong.extra.FROM_URI" );

            // As with DOWNLOAD, the result of deleteItem is not sent back.
            deleteItem( from_uri );
        }

        // If the service is killed, it is not recreated
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved( Intent rootIntent ) {
        super.onTaskRemoved( rootIntent );
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager has to exist before any receiver is registered or any broadcast
        // sent, since every broadcast method uses it.
        broadcastManager = LocalBroadcastManager.getInstance( this );
        notificationManager = ( NotificationManager )getSystemService( Context.NOTIFICATION_SERVICE );

        // Channel for the builder's 'audio_cache' id: low importance, with no lights, vibration,
        // badge or lock-screen content, so progress updates stay quiet.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            // Notification channel for Oreo and later
            NotificationChannel channel = new NotificationChannel(
                            "audio_cache",
                            getString( R.string.audio_manager_notification_channel ),
                            NotificationManager.IMPORTANCE_LOW );

            channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
            channel.setShowBadge( false );
            channel.enableLights( false );
            channel.enableVibration( false );
            notificationManager.createNotificationChannel( channel );
        }

        // Ensures an instance-owned map, not the shared EMPTY instance, carries the internal
        // listener before any request arrives.
        if ( cacheMap == null || cacheMap == AudioCacheMap.EMPTY ) {
            cacheMap = new AudioCacheMap( deleteCallback );
        }

        cacheMap.statusListener = internalListener;

        // Each receiver is created and registered once per instance; onDestroy unregisters them
        // and sets them to null.
        if ( downloaderReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter( "com.renrilin.bestguitarsong.FileDownloader.broadcast.DOWNLOADED" );
            intentFilter.addAction( "com.renrilin.bestguitarsong.FileDownloader.broadcast.DOWNLOADING" );
            intentFilter.addAction( "com.renrilin.bestguitarsong.FileDownloader.broadcast.PROGRESS" );
            intentFilter.addAction( "com.renrilin.bestguitarsong.FileDownloader.broadcast.CANCELLED" );
            intentFilter.addAction( "com.renrilin.bestguitarsong.FileDownloader.broadcast.ERROR" );
            intentFilter.addCategory( android.content.Intent.CATEGORY_DEFAULT );
            downloaderReceiver = new FileDownloaderReceiver();

            if ( downloaderReceiver != null ) {
                broadcastManager.registerReceiver( downloaderReceiver, intentFilter );
            }
        }

        if ( saverReceiver == null ) {
            // Local broadcast receiver for save complete notification
            IntentFilter intentFilter = new IntentFilter( "com.renrilin.bestguitarsong.AudioCacheSaver.broadcast.SAVED" );
            intentFilter.addAction( "com.renrilin.bestguitarsong.AudioCacheSaver.broadcast.CANCELLED" );
            intentFilter.addAction( "com.renrilin.bestguitarsong.AudioCacheSaver.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            saverReceiver = new AudioCacheSaverReceiver();

            if ( saverReceiver != null ) {
                broadcastManager.registerReceiver( saverReceiver, intentFilter );
                // savingFilename and loadingFilename start empty, so the first save and the first
                // load are not rejected.
                savingFilename = "";
            }
        }

        if ( loaderReceiver == null ) {
            // Local broadcast receiver for load complete notification
            IntentFilter intentFilter = new IntentFilter( "com.renrilin.bestguitarsong.AudioCacheLoader.broadcast.LOADED" );
            intentFilter.addAction( "com.renrilin.bestguitarsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
            intentFilter.addAction( "com.renrilin.bestguitarsong.AudioCacheLoader.broadcast.CANCELLED" );
            intentFilter.addAction( "com.renrilin.bestguitarsong.AudioCacheLoader.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            loaderReceiver = new AudioCacheLoaderReceiver();

            if ( loaderReceiver != null ) {
                broadcastManager.registerReceiver( loaderReceiver, intentFilter );
                loadingFilename = "";
            }
        }

        if ( updaterReceiver == null ) {
            // Local broadcast receiver for update complete notification
            IntentFilter intentFilter = new IntentFilter( "com.renrilin.bestguitarsong.AudioCacheUpdater.broadcast.SAVED" );
            intentFilter.addAction( "com.renrilin.bestguitarsong.AudioCacheUpdater.broadcast.CANCELLED" );
            intentFilter.addAction( "com.renrilin.bestguitarsong.AudioCacheUpdater.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if ( updaterReceiver != null ) {
                broadcastManager.registerReceiver( updaterReceiver, intentFilter );
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no further results change state during teardown.
        if ( downloaderReceiver != null ) {
            broadcastManager.unregisterReceiver( downloaderReceiver );
            downloaderReceiver = null;
        }

        if ( saverReceiver != null ) {
            broadcastManager.unregisterReceiver( saverReceiver );
            saverReceiver = null;
            savingFilename = "";
        }

        if ( loaderReceiver != null ) {
            broadcastManager.unregisterReceiver( loaderReceiver );
            loaderReceiver = null;
            loadingFilename = "";
        }

        if ( updaterReceiver != null ) {
            broadcastManager.unregisterReceiver( updaterReceiver );
            updaterReceiver = null;
        }

        // A final save is started here when the index is dirty.
        saveCurrentCache();

        // Detaching the callbacks leaves the map, which may stay in the static registry, with no
        // references back to this destroyed service.
        if ( cacheMap != null ) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    /**
     * The item setters go straight to the current map and are ignored after onDestroy.
     */
    public final void setItemFlag( String key, boolean value ) {
        if ( cacheMap != null ) {
            cacheMap.setCached( key, value );
        }
    }

    public final void setItemStatus(String key, CacheItem.Status value ) {
        if ( cacheMap != null ) {
            cacheMap.setStatus( key, value );
        }
    }

    public final void setItemProgress( String key, int value ) {
        if ( cacheMap != null ) {
            cacheMap.setProgress( key, value );
        }
    }

    /**
     * Switches the current cache file; it expects a non-null name and ignores an empty one.
     * Example: current 'a', call with 'b': a's map is re-registered under 'a' and saved, then b's
     * map is adopted from the registry or loaded fresh, with no merge. With no current file yet,
     * merge is called so the map built before any file was chosen is combined with b's.
     */
    public final void changeFile( String filename ) {
        if ( filename.length() > 0  ) {
            if ( cacheMap != null ) {
                if ( filename.equals( currentFilename ) ) {
                    // Do Nothing
                    return;
                }
                else {
                    if ( currentFilename == null || currentFilename.length() <= 0 ) {
                        setCurrentFile( filename, true );
                        return;
                    }

                    putCacheMap( currentFilename, cacheMap );
                    saveCache( currentFilename );
                }
            }

            setCurrentFile( filename, false );
        }
    }

    /**
     * Saves whatever map is current under the given name, even if that name is not the current
     * file.
     */
    private void saveCache( String filename ) {
        startSaver( filename, cacheMap );
    }

    /**
     * Starts a merge-and-delete load of another cache file, unless preferences record it as not
     * found or it is the current file. loadingFilename is not set, so several such loads can run
     * and none of them blocks an ordinary load.
     */
    public final void startMergeAndDelete( String filename ) {
        if ( filename.length() > 0 ) {
            boolean loadable = true;

            if ( filename.length() > 0 ) {
                SharedPreferences sp = this.getSharedPreferences(
                        "AudioCacheService",
                        android.content.Context.MODE_PRIVATE );

                if ( sp != null ) {
                    loadable = !sp.getBoolean( "notfound_" + filename, false );
                }
            }

            if ( loadable && !filename.equals( currentFilename ) ) {
                Intent intent = new Intent( this, AudioCacheLoader.class );
                intent.putExtra( "com.renrilin.bestguitarsong.extra.FILENAME", filename );
                intent.putExtra( "com.renrilin.bestguitarsong.extra.MERGE_AND_DELETE", true );
                startService( intent );
            }
        }
    }

    /**
     * Every broadcast helper sends an in-process local broadcast with CATEGORY_DEFAULT and the
     * result data as extras.
     */
    final void broadcastLoaded( String filename ) {
        Intent i = new Intent();
        i.setAction( "com.renrilin.bestguitarsong.AudioCache.broadcast.LOADED" );
        i.addCategory( Intent.CATEGORY_DEFAULT );
        i.putExtra( "com.renrilin.bestguitarsong.extra.FILENAME", filename );
        broadcastManager.sendBroadcast( i );
    }

    private void broadcastSaved( String filename ) {
        Intent i = new Intent();
        i.setAction( "com.renrilin.bestguitarsong.AudioCache.broadcast.SAVED" );
        i.addCategory( Intent.CATEGORY_DEFAULT );
        i.putExtra( "com.renrilin.bestguitarsong.extra.FILENAME", filename );
        broadcastManager.sendBroadcast( i );
    }

    final void broadcastCancelled( String filename ) {
        Intent i = new Intent();
        i.setAction( "com.renrilin.bestguitarsong.AudioCache.broadcast.CANCELLED" );
        i.addCategory( Intent.CATEGORY_DEFAULT );
        i.putExtra( "com.renrilin.bestguitarsong.extra.FILENAME", filename );
        broadcastManager.sendBroadcast( i );
    }

    /**
     * Sends an ERROR with an empty FILE extra and no message, for failures not tied to one item.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction( "com.renrilin.bestguitarsong.AudioCache.broadcast.ERROR" );
        i.addCategory( Intent.CATEGORY_DEFAULT );
        i.putExtra( "com.renrilin.bestguitarsong.extra.FILE", "" );
        broadcastManager.sendBroadcast( i );
    }

    /**
     * Sends an ERROR for one item, with the item in FILE and the text in ERROR_MESSAGE.
     */
    final void broadcastErrorFor( String file, String error ) {
        Intent i = new Intent();
        i.setAction( "com.renrilin.bestguitarsong.AudioCache.broadcast.ERROR" );
        i.addCategory( Intent.CATEGORY_DEFAULT );
        i.putExtra( "com.renrilin.bestguitarsong.extra.ERROR_MESSAGE", error );
        i.putExtra( "com.renrilin.bestguitarsong.extra.FILE", file );
        broadcastManager.sendBroadcast( i );
    }

    /**
     * The status is sent as the name of its enum constant.
     */
    private void broadcastStatusChange( String key, CacheItem.Status status ) {
        Intent i = new Intent();
        i.setAction( "com.renrilin.bestguitarsong.AudioCache.broadcast.STATUS_CHANGE" );
        i.addCategory( Intent.CATEGORY_DEFAULT );
        i.putExtra( "com.renrilin.bestguitarsong.extra.STATUS", status.name() );
        i.putExtra( "com.renrilin.bestguitarsong.extra.FILE", key );
        broadcastManager.sendBroadcast( i );
    }

    private void broadcastDownloading( String from_uri, String to_path ) {
        Intent i = new Intent();
        i.setAction( "com.renrilin.bestguitarsong.AudioCache.broadcast.DOWNLOADING" );
        i.addCategory( Intent.CATEGORY_DEFAULT );
        i.putExtra( "com.renrilin.bestguitarsong.extra.FROM_URI", from_uri );
        i.putExtra( "com.renrilin.bestguitarsong.extra.TO_PATH", to_path );
        broadcastManager.sendBroadcast( i );
    }

    final void broadcastDownloaded( String from_uri, String to_path ) {
        Intent i = new Intent();
        i.setAction( "com.renrilin.bestguitarsong.AudioCache.broadcast.DOWNLOADED" );
        i.addCategory( Intent.CATEGORY_DEFAULT );
        i.putExtra( "com.renrilin.bestguitarsong.extra.FROM_URI", from_uri );
        i.putExtra( "com.renrilin.bestguitarsong.extra.TO_PATH", to_path );
        broadcastManager.sendBroadcast( i );
    }

    final void broadcastDeleted( String from_uri, String to_path ) {
        Intent i = new Intent();
        i.setAction( "com.renrilin.bestguitarsong.AudioCache.broadcast.DELETED" );
        i.addCategory( Intent.CATEGORY_DEFAULT );
        i.putExtra( "com.renrilin.bestguitarsong.extra.FROM_URI", from_uri );
        i.putExtra( "com.renrilin.bestguitarsong.extra.TO_PATH", to_path );
        broadcastManager.sendBroadcast( i );
    }

    private void broadcastAlreadyInCache( String from_uri, String to_path ) {
        Intent i = new Intent();
        i.setAction( "com.renrilin.bestguitarsong.AudioCache.broadcast.ALREADY_IN_CACHE" );
        i.addCategory( Intent.CATEGORY_DEFAULT );
        i.putExtra( "com.renrilin.bestguitarsong.extra.FROM_URI", from_uri );
        i.putExtra( "com.renrilin.bestguitarsong.extra.TO_PATH", to_path );
        broadcastManager.sendBroadcast( i );
    }

    /**
     * Handles a null set and a null URI, returning false for either.
     */
    final boolean isPending( String from_uri ) {
        return pendingDownloads != null && from_uri != null && pendingDownloads.contains( from_uri );
    }

    private void addPending( String from_uri ) {
        if ( pendingDownloads == null )
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add( from_uri );
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean queueDownload( String from_uri ) {
        return download( from_uri, false, false, null );
    }

    /**
     * Returns true when the URI is already pending, is already cached with its file present, or a
     * request was sent. Returns false with no map, an empty URI or no network. Only a sent request
     * counts toward activeDownloads.
     */
    public final boolean download( String from_uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent ) {
        boolean result = false;

        if ( isPending( from_uri ) ) {
            result = true;
        } else {
            // Built before the checks, so it also resets the shared builder's text; it is shown
            // only when a request is sent.
            Notification notification =
                    getNotificationBuilder()
                            .setContentText( "" )
                            .build();

            if ( cacheMap != null ) {
                if ( from_uri != null && from_uri.length() > 0 ) {
                    // Start download of this item
                    if ( !overwrite && cacheMap.isCached( from_uri ) ) {
                        // With overwrite false and a cached entry whose file still exists, nothing
                        // is downloaded: the status becomes READY and ALREADY_IN_CACHE is sent. A
                        // cached entry whose file is gone falls through to a new download.
                        String to_path = cacheMap.getPath( from_uri );
                        File file = new File( to_path );

                        if ( file.exists() ) {
                            cacheMap.setStatus( from_uri, CacheItem.Status.READY );
                            broadcastAlreadyInCache( from_uri, to_path );

                            return true;
                        }
                    }

                    // Without a network the request is dropped and the status is left unchanged.
                    if ( NetworkUtils.isNetworkAvailable() ) {
                        cacheMap.setStatus( from_uri, CacheItem.Status.QUEUED );
                        File file = new File( cacheMap.getDirectory() );
                        // mkdirs returns false when the directory already exists; the result is
                        // not checked.
                        file.mkdirs(); // Ensure we have a place to save the file
                        // A file name is assigned to the item before getPath is read for the
                        // TO_PATH extra below.
                        String filename = cacheMap.createFilename( from_uri );
                        cacheMap.setFilename( from_uri, filename );

                        Intent i = new Intent( this, FileDownloader.class );

                        i.putExtra(
                                "com.renrilin.bestguitarsong.extra.FROM_URI",
                                from_uri );

                        i.putExtra(
                                "com.renrilin.bestguitarsong.extra.TO_PATH",
                                cacheMap.getPath( from_uri ) );

                        i.putExtra(
                                "com.renrilin.bestguitarsong.extra.ACCEPT_HEADER",
                                "audio/*" );

                        i.putExtra(
                                "com.renrilin.bestguitarsong.extra.AUTOPLAY",
                                autoplay );

                        // Tags the request with the current file, so FileDownloaderReceiver can
                        // tell results for the current file from results for a file switched away
                        // from.
                        i.putExtra(
                                "com.renrilin.bestguitarsong.extra.AUDIO_CACHE_FILENAME",
                                currentFilename );

                        i.putExtra(
                                "com.renrilin.bestguitarsong.extra.TIMESTAMP",
                                System.currentTimeMillis() );

                        if ( pendingIntent != null ) {
                            i.putExtra( "com.renrilin.bestguitarsong.extra.AUTOPLAY_INTENT", pendingIntent );
                        }

                        // The downloader always gets OVERWRITE false; the caller's overwrite flag
                        // only decides above whether an existing cached copy is reused.
                        i.putExtra(
                                "com.renrilin.bestguitarsong.extra.OVERWRITE",
                                false );

                        // Lists text/html as an unacceptable MIME type for the downloader.
                        ArrayList<String> types = new ArrayList<>();
                        types.add( "text/html" );

                        i.putStringArrayListExtra(
                                "com.renrilin.bestguitarsong.extra.UNACCEPTABLE_MIME_TYPES",
                                types );

                        // Counted, with the foreground notification, only once a download is sent.
                        activeDownloads++;
                        // PROGRESS broadcasts update this same notification id, and stopForeground
                        // removes it when the counter reaches 0.
                        startForeground( R.id.audio_download_notification, notification );
                        startService( i );

                        // Marked pending, so a repeat request returns early at the top.
                        addPending( from_uri );

                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Sends a cancel only while the item is QUEUED or DOWNLOADING. The downloader's CANCELLED
     * broadcast then does the bookkeeping in FileDownloaderReceiver.
     */
    public final void cancelDownload( String from_uri ) {
        if ( cacheMap != null && from_uri != null && from_uri.length() > 0 ) {
            CacheItem.Status status = cacheMap.getStatus( from_uri );

            if ( status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING ) {
                Intent intent = new Intent(
                        "com.renrilin.bestguitarsong.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class );

                intent.putExtra(
                        "com.renrilin.bestguitarsong.extra.FROM_URI",
                        from_uri );

                intent.putExtra(
                        "com.renrilin.bestguitarsong.extra.TIMESTAMP",
                        System.currentTimeMillis() );

                intent.putExtra(
                        "com.renrilin.bestguitarsong.extra.AUDIO_CACHE_FILENAME",
                        currentFilename );

                startService( intent );
            }
        }
    }

    /**
     * Returns true when a deletion started or nothing needed deleting. Returns false with no map,
     * an empty key, no network or an uncached key. A true result does not mean the file is gone
     * yet; the callback updates the item when the DeleteFileTask finishes.
     */
    public final boolean deleteItem( final String key ) {
        boolean result = false;

        if ( cacheMap != null && key != null && key.length() > 0 ) {
            if ( NetworkUtils.isNetworkAvailable() ) {
                if ( cacheMap.isCached( key ) ) {
                    final String path = cacheMap.getPath( key );

                    if ( path != null && path.length() > 0 ) {
                        File file = new File( path );

                        if ( file.exists() ) {
                            DeleteFileTask task = new DeleteFileTask(
                                    new DeleteFileTask.DeleteFileCallback() {
                                        @Override
                                        public void onDeleteResult( boolean success ) {
                                            if ( success ) {
                                                cacheMap.setCached( key, false );
                                                cacheMap.setStatus( key, CacheItem.Status.READY );
                                                broadcastDeleted( key, path );
                                            }
                                            else {
                                                broadcastErrorFor( key, getString( R.string.unable_to_delete_file, path ) );
                                            }
                                        }
                                    }
                            );

                            task.execute( new String[] { path } );
                            result = true;
                        }
                        else {
                            // File already deleted
                            cacheMap.setCached( key, false );
                            // Status READY, together with the cleared cached flag, matches what a
                            // successful delete sets in the callback above.
                            cacheMap.setStatus( key, CacheItem.Status.READY );
                            result = true;
                        }
                    }
                    else {
                        // No file so no need to delete it
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Fallbacks after onDestroy are an empty item, false or an empty path.
     */
    public final CacheItem getCacheItem( String key ) {
        return ( cacheMap != null ) ? cacheMap.getItem( key ) : CacheItem.empty();
    }

    public final boolean isManaged( String key ) {
        return ( cacheMap != null ) ? cacheMap.isManaged( key ) : false;
    }

    public final boolean isCachedItem( String key ) {
        return ( cacheMap != null ) ? cacheMap.isCached( key ) : false;
    }

    public final String getCachePath( String key ) {
        return ( cacheMap != null ) ? cacheMap.getPath( key ) : "";
    }

    /**
     * Set in onCreate; package-private, so the receivers and helper methods share it.
     */
    LocalBroadcastManager broadcastManager;
}
