/*
 * Loads a saved cache file on a worker thread and reports the outcome by local broadcast.
 * IntentService handles the requests one after another. On success the map is published through
 * AudioCacheService.registerCache before LOADED is sent, so a receiver of LOADED can already fetch
 * it.
 */
package com.brisarix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file (extra FILENAME) into a new AudioCacheMap, registers it with AudioCacheService and reports
 * LOADED, FILE_NOT_FOUND or ERROR (the extras of the request are echoed).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.brisarix.extra.FILENAME");
        // A missing or empty name is answered with ERROR without touching storage.
        if (fileName == null || fileName.length() == 0) {
            broadcast("com.brisarix.AudioCacheLoader.broadcast.ERROR", intent);
            return;
        }
        // The map is only registered after a complete load, so a file that fails partway never
        // reaches the registry.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            map.load(this, fileName);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before its superclass IOException, which tells a
            // missing file apart from a read failure.
            broadcast("com.brisarix.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
            return;
        } catch (IOException e) {
            broadcast("com.brisarix.AudioCacheLoader.broadcast.ERROR", intent);
            return;
        }
        AudioCacheService.registerCache(fileName, map);
        broadcast("com.brisarix.AudioCacheLoader.broadcast.LOADED", intent);
    }

    private void broadcast(String action, Intent request) {
        // Copying all request extras, FILENAME among them, lets a receiver match the answer to its
        // request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }
}
