package com.renrilin.bestguitarsong;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that ended after AudioCacheService moved to another cache file in the file
 * the download was started for (AUDIO_CACHE_FILENAME): the item KEY becomes cached, DOWNLOADED,
 * with the file at PATH. Answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED      = "com.renrilin.bestguitarsong.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String BROADCAST_SAVED            = "com.renrilin.bestguitarsong.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR            = "com.renrilin.bestguitarsong.AudioCacheUpdater.broadcast.ERROR";

    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.renrilin.bestguitarsong.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY                  = "com.renrilin.bestguitarsong.extra.KEY";
    public static final String EXTRA_PATH                 = "com.renrilin.bestguitarsong.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must soon be in the foreground.
        startForeground(R.id.audio_update_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }

        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action = BROADCAST_ERROR;

        if (filename != null && key != null && path != null) {
            try {
                // The map still in memory for that file is the one a later switch back uses, so
                // it is updated too; otherwise the file alone is.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.read(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }

                map.setFilename(key, new File(path).getName());
                map.setCached(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        AudioCacheSaver.broadcast(this, action, intent);
    }
}
