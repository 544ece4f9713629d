package com.torvevio.said.ouledhouate.app.zrikaphone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a download in a cache file that is not the current one: KEY is marked
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the one read from
 * the file), which is then written. Broadcasts SAVED with every extra it got, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.torvevio.said.ouledhouate.app.zrikaphone.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.KEY");
        String path = intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.PATH");
        String result = "ERROR";
        if (filename != null && filename.length() > 0 && key != null && path != null) {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
                }
                map.setFilename(key, new File(path).getName());
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.write(file);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
