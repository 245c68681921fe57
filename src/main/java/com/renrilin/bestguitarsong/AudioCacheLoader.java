/*
 * Runs each request on the IntentService worker thread. onHandleIntent calls read, registers the
 * result through AudioCacheService.putCacheMap, then passes the chosen action and the request
 * intent to AudioCacheSaver.broadcast. read first copies the whole file into memory. It then
 * parses the text as one JSON object, and each top-level key becomes a key of the map with a
 * CacheItem built from that key's object.
 */
package com.renrilin.bestguitarsong;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * Reads the application's file named FILENAME, as AudioCacheSaver writes it, into a new
 * AudioCacheMap that it registers under that name (AudioCacheService.putCacheMap). Answers
 * LOADED, FILE_NOT_FOUND or ERROR with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED         = "com.renrilin.bestguitarsong.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.renrilin.bestguitarsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR          = "com.renrilin.bestguitarsong.AudioCacheLoader.broadcast.ERROR";

    public static final String EXTRA_FILENAME           = "com.renrilin.bestguitarsong.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;

        try {
            AudioCacheMap map = read(this, filename);
            // This line is reached only when read returns, so a failed read registers nothing
            // under filename.
            AudioCacheService.putCacheMap(filename, map);
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }

        AudioCacheSaver.broadcast(this, action, intent);
    }

    /**
     * Reads a map file; a missing file is a FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int count;
            // InputStream.read returns -1 at end of stream, which ends the loop.
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        }

        AudioCacheMap map = new AudioCacheMap(null);
        try {
            // The whole text must be one JSON object. An empty or truncated file fails here and
            // becomes an IOException.
            JSONObject items = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            Iterator<String> keys = items.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject json = items.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.filename = json.getString("filename");
                item.cached = json.getBoolean("cached");
                // valueOf throws IllegalArgumentException for a name that is not a Status
                // constant, and the catch below turns that into an IOException.
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.progress = json.getInt("progress");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Wrapping sends malformed content to onHandleIntent's IOException branch, so it is
            // broadcast as ERROR. Entries put before the failure are dropped along with the map.
            throw new IOException("Unable to read " + filename, e);
        }
        return map;
    }
}
