/*
 * Writes one registered cache map to its file on a worker thread and announces the result by local
 * broadcast. On API 26 and later, onStartCommand promotes the service to the foreground before
 * IntentService queues the intent. Each handled intent leaves the foreground state once its
 * broadcast has been sent.
 */
package com.brisarix;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map AudioCacheService registered under the file name (extra FILENAME) to that file and reports
 * SAVED or ERROR. Started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8.0 and later, a service launched with startForegroundService must call
            // startForeground promptly or the system stops it; the notification uses the
            // "audio_cache" channel.
            startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.brisarix.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String action = "com.brisarix.AudioCacheSaver.broadcast.SAVED";
        // If no map is registered under the name, for example before LOADED for that file, the
        // result is ERROR and nothing is written.
        if (map == null) {
            action = "com.brisarix.AudioCacheSaver.broadcast.ERROR";
        } else {
            try {
                map.save(this, fileName);
            } catch (IOException e) {
                action = "com.brisarix.AudioCacheSaver.broadcast.ERROR";
            }
        }
        // Only FILENAME is echoed back; the loader, by contrast, copies all request extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.brisarix.extra.FILENAME", fileName));
        stopForeground(true);
    }
}
