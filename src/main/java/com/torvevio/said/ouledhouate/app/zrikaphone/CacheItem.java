package com.torvevio.said.ouledhouate.app.zrikaphone;

/**
 * One entry of an AudioCacheMap. filePath is the file's name in the cache folder ("" for none).
 */
public class CacheItem {

    public enum Status {NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

    public Status status = Status.NONE;
    public boolean pinned;
    public String filePath = "";
    public int type;
    public boolean downloaded;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
