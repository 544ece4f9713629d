/*
 * Each save runs on the worker thread, one intent at a time. The static startForeground is also
 * used by AudioCacheUpdater, with its own notification id.
 */
package com.torvevio.said.ouledhouate.app.zrikaphone;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file and
 * broadcasts SAVED, or ERROR, with FILENAME. Started with startForegroundService, so it goes into
 * the foreground on each start.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Differs from AudioService's 1 and AudioCacheUpdater's 3.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Shows the cache notification on the channel AudioCacheService creates. */
    static void startForeground(Service service, int notificationId) {
        // Uses the "audio_cache" channel and an ongoing sync icon. The title is the saving string,
        // whichever service calls it.
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the base class queues the intent, so the foreground call follows each
        // startForegroundService at once, as Android requires of such starts.
        startForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FILENAME");
        // Only a registered map is written. A name with no map, including null, is not read from
        // disk and is reported as ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                // write copies the entries first, so changes made on the main thread during the
                // write don't disturb its loop.
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
