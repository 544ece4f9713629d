package com.torvevio.said.ouledhouate.app.zrikaphone;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by URL. The file holds an int count, then per entry
 * the URL, the status name, pinned, the file name, the type and downloaded (DataOutputStream).
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String url, String path, boolean fileExists);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    CacheController.StatusListener statusListener;
    DeleteListener deleteListener;

    // Written on the main thread while a saver may be reading it on a worker thread.
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The app's cache folder on external storage, where downloads are kept. */
    public static String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.torvevio.said.ouledhouate.app.zrikaphone/cache/audio").getPath();
    }

    public CacheItem getItem(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        return item != null ? item : CacheItem.empty();
    }

    public boolean containsItem(String url) {
        return url != null && items.containsKey(url);
    }

    // Entries are made by the setters below for a URL that is not held yet.
    private CacheItem obtainItem(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    public CacheItem.Status getStatus(String url) {
        return getItem(url).status;
    }

    public void setStatus(String url, CacheItem.Status status) {
        CacheItem item = obtainItem(url);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    }

    public void setItemType(String url, int type) {
        obtainItem(url).type = type;
    }

    public void setDownloaded(String url, boolean downloaded) {
        obtainItem(url).downloaded = downloaded;
    }

    public boolean isDownloaded(String url) {
        return getItem(url).downloaded;
    }

    public void setFilename(String url, String filename) {
        obtainItem(url).filePath = filename;
    }

    /** A new unique name for the URL's file, with the URL's extension. */
    public String generateFilename(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return UUID.randomUUID().toString() + (extension.length() > 0 ? "." + extension : "");
    }

    public String getFilePath(String url) {
        String filename = getItem(url).filePath;
        return filename.length() > 0 ? new File(getDirectory(), filename).getPath() : "";
    }

    /** Takes every entry of the other map, replacing an entry of the same URL. */
    public void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }

    static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                String url = in.readUTF();
                CacheItem item = new CacheItem();
                try {
                    item.status = CacheItem.Status.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Unknown status in " + file, e);
                }
                item.pinned = in.readBoolean();
                item.filePath = in.readUTF();
                item.type = in.readInt();
                item.downloaded = in.readBoolean();
                map.items.put(url, item);
            }
        } finally {
            in.close();
        }
        return map;
    }

    void write(File file) throws IOException {
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.pinned);
                out.writeUTF(item.filePath);
                out.writeInt(item.type);
                out.writeBoolean(item.downloaded);
            }
        } finally {
            out.close();
        }
    }
}
