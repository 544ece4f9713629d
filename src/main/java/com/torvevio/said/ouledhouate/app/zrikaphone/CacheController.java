package com.torvevio.said.ouledhouate.app.zrikaphone;

/**
 * Implemented by AudioCacheService. StatusListener hears every status change of a cache entry.
 */
public interface CacheController {

    interface StatusListener {
        void onStatusChanged(String url, CacheItem.Status status);
    }
}
