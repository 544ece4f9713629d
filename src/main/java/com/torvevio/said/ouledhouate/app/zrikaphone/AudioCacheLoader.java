/*
 * Each intent is handled on the IntentService worker thread, one at a time. The outcome word
 * becomes the suffix of the broadcast action.
 */
package com.torvevio.said.ouledhouate.app.zrikaphone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME into a new map, registers it with
 * AudioCacheService.putCacheMap and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE as received.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FILENAME");
        String result;
        // getFileStreamPath resolves the name inside the app's private files folder. A null name
        // skips the lookup and is reported as FILE_NOT_FOUND.
        File file = filename != null ? getFileStreamPath(filename) : null;
        if (file == null || !file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // The map is read in full before it is registered, so a read that throws registers
                // nothing and reports ERROR.
                AudioCacheService.putCacheMap(filename, AudioCacheMap.read(file));
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // For example, a successful read sends ...AudioCacheLoader.broadcast.LOADED, so receivers
        // match one outcome per action.
        Intent broadcastIntent = new Intent("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FILENAME", filename);
        // Passed through unchanged; it is false when the start intent lacks it.
        broadcastIntent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
