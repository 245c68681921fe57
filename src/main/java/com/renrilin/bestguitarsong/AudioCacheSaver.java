package com.renrilin.bestguitarsong;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the AudioCacheMap registered under FILENAME (AudioCacheService.getCacheMap) to the
 * application's file of that name, and answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "com.renrilin.bestguitarsong.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.renrilin.bestguitarsong.AudioCacheSaver.broadcast.ERROR";

    public static final String EXTRA_FILENAME  = "com.renrilin.bestguitarsong.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must soon be in the foreground.
        startForeground(R.id.audio_save_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = BROADCAST_ERROR;

        if (map != null) {
            try {
                write(this, filename, map);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        broadcast(this, action, intent);
    }

    /**
     * Sends a local broadcast of the action that carries the request's extras.
     */
    static void broadcast(Context context, String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    /**
     * The notification the cache's helper services show while in the foreground, on the channel
     * AudioCacheService creates.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_updating_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    /**
     * Writes the map as JSON, through a temporary file so that a failed write leaves the old file
     * whole. Writes of one map do not overlap.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        synchronized (map) {
            JSONObject items = new JSONObject();
            try {
                for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    items.put(entry.getKey(), new JSONObject()
                            .put("filename", item.filename)
                            .put("cached", item.cached)
                            .put("status", item.status.name())
                            .put("progress", item.progress));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }

            File file = context.getFileStreamPath(filename);
            File temp = new File(file.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write(items.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("Unable to write " + file);
            }
        }
    }
}
