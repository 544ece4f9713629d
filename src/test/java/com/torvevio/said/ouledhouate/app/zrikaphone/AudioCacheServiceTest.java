/*
 * Tests AudioCacheService under Robolectric by calling its methods and onStartCommand directly.
 * Each test checks the service's cache map, files, foreground state and broadcasts. The worker
 * services it starts (loader, saver, downloader, updater) do not run on their own: a test takes
 * each started intent with nextStarted and runs it through run. A test that does not want an
 * intent drains it. Each test gets a freshly created service, which the After method destroys.
 */
package com.torvevio.said.ouledhouate.app.zrikaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.util.Arrays;

public class AudioCacheServiceTest extends CacheTestBase {

    /**
     * Created per test instance, and JUnit builds a new instance for each test method, so no
     * service state carries between tests.
     */
    private final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    private final AudioCacheService service = controller.get();
    private final ShadowService shadow = Shadows.shadowOf(service);

    // Unregisters the service's receivers, which would otherwise hear the next test's broadcasts.
    @After
    public void destroyService() {
        controller.destroy();
    }

    private Intent action(String action, String extra, String value) {
        return new Intent(X + "AudioCache.action." + action).putExtra(X + "extra." + extra, value);
    }

    private PendingIntent autoplay() {
        return PendingIntent.getService(app, 0, new Intent("autoplay", null, app, AudioCacheService.class), PendingIntent.FLAG_IMMUTABLE);
    }

    private String startedClass() {
        // getShortClassName gives ".AudioCacheLoader" for a class in the app's package;
        // substring(1) drops the leading dot.
        return nextStarted().getComponent().getShortClassName().substring(1);
    }

    @Test
    public void downloadKeepsTheServiceInTheForegroundUntilDownloadedThenSaves() throws Exception {
        String url = serve("/a.mp3", "audio/mpeg", 200, new byte[100]);
        listen("AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE");
        service.setCurrentFilename("download.cache", false);
        // Choosing a cache file starts a loader for it; this takes that intent off the started
        // list.
        assertEquals("AudioCacheLoader", startedClass());
        // The autoplay PendingIntent comes back as an intent with action "autoplay" once the
        // download completes, which the test checks below.
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", url)
                .putExtra(X + "extra.AUTOPLAY", true).putExtra(X + "extra.AUTOPLAY_INTENT", autoplay()), 0, 1);

        // Right after the request the item is only queued; the file path is already fixed under
        // the cache directory and keeps the ".mp3" extension.
        assertEquals(CacheItem.Status.QUEUED, service.cacheMap.getStatus(url));
        assertTrue(service.getFilePath(url).startsWith(AudioCacheMap.getDirectory()));
        assertTrue(service.getFilePath(url).endsWith(".mp3"));
        assertEquals(R.id.audio_download_notification, shadow.getLastForegroundNotificationId());
        assertFalse(shadow.isForegroundStopped());
        Intent downloader = nextStarted();
        assertEquals(service.getFilePath(url), downloader.getStringExtra(X + "extra.TO_PATH"));
        // Runs the downloader from the captured intent, so the bytes land at TO_PATH and the
        // service's completion handling runs.
        run(FileDownloader.class, downloader);

        assertEquals(Arrays.asList("AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED"), actions());
        assertEquals(CacheItem.Status.DOWNLOADED, service.cacheMap.getStatus(url));
        assertEquals(100, new File(service.getFilePath(url)).length());
        assertEquals("autoplay", nextStarted().getAction());
        // The last download to finish saves the changed cache and leaves the foreground.
        assertEquals("AudioCacheSaver", startedClass());
        assertTrue(shadow.isForegroundStopped());

        // The same URL again: already downloaded, so the service only broadcasts.
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", url), 0, 2);
        // Broadcasts may arrive after onStartCommand returns, so the test waits for the third.
        await(() -> received.size() == 3);
        assertEquals("AudioCache.broadcast.ALREADY_IN_CACHE", actions().get(2));
        assertNull(nextStarted());
        // Nothing is downloaded, so the service stays out of the foreground.
        assertTrue(shadow.isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String url = "http://127.0.0.1/b.mp3";
        listen("AudioCache.broadcast.DELETED");
        service.setCurrentFilename("delete.cache", false);
        // Seeds the map by hand as if a download had finished, then creates an empty file at the
        // cached path.
        service.cacheMap.setFilename(url, "b.mp3");
        service.cacheMap.setDownloaded(url, true);
        File file = new File(service.getCacheFile("b.mp3"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        service.onStartCommand(action("DELETE", "FROM_URI", url), 0, 1);
        await(() -> !received.isEmpty());

        assertFalse(file.exists());
        // The DELETED broadcast carries the removed file's path in TO_PATH.
        assertEquals(file.getPath(), received.get(0).getStringExtra(X + "extra.TO_PATH"));
        // The item stays in the map, reset to READY, rather than being removed.
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
        assertFalse(service.isDownloaded(url));
    }

    // A second request while the first is in flight starts nothing.
    private Intent startedOnceForTwoRequests(Intent request) {
        service.onStartCommand(request, 0, 1);
        // Returns the worker intent from the first request so the caller can run it.
        Intent started = nextStarted();
        service.onStartCommand(request, 0, 2);
        assertNull(nextStarted());
        return started;
    }

    @Test
    public void saveAndLoadGoThroughTheFileOneAtATime() throws Exception {
        String url = "http://127.0.0.1/c.mp3";
        listen("AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED", "AudioCache.broadcast.ERROR");
        service.setCurrentFilename("saved.cache", false);
        // saved.cache does not exist yet, so the initial load broadcasts ERROR.
        run(AudioCacheLoader.class, nextStarted());
        assertEquals(Arrays.asList("AudioCache.broadcast.ERROR"), actions());
        // Type 2 and the keep-offline flag are the values checked after the reload.
        service.queueItem(url, 2);
        service.setKeepOffline(url, true);

        // An empty FILENAME saves the current file, saved.cache.
        run(AudioCacheSaver.class, startedOnceForTwoRequests(action("SAVE_CACHE", "FILENAME", "")));
        assertEquals("AudioCache.broadcast.SAVED", actions().get(1));

        // Drops the in-memory map for saved.cache, so the load must read the file back.
        AudioCacheService.putCacheMap("saved.cache", null);
        run(AudioCacheLoader.class, startedOnceForTwoRequests(action("LOAD_CACHE", "FILENAME", "saved.cache")));

        assertEquals("AudioCache.broadcast.LOADED", actions().get(2));
        // After loading, the service uses the very map object registered under the file name.
        assertSame(AudioCacheService.getCacheMap("saved.cache"), service.cacheMap);
        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.Status.QUEUED, item.status);
        assertEquals(2, item.type);
        assertTrue(item.pinned);
    }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheFileIntoTheCurrentOne() throws Exception {
        listen("AudioCache.broadcast.LOADED");
        service.setCurrentFilename("shared.cache", false);
        service.cacheMap.setStatus("http://127.0.0.1/shared.mp3", CacheItem.Status.READY);
        // A second map, written to its own file, stands in for a cache that another user of the
        // service saved.
        AudioCacheMap activityMap = new AudioCacheMap(null);
        activityMap.setStatus("http://127.0.0.1/activity.mp3", CacheItem.Status.DOWNLOADED);
        File activityFile = app.getFileStreamPath("activity.cache");
        activityMap.write(activityFile);
        run(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra(X + "extra.FILENAME", "activity.cache").putExtra(X + "extra.MERGE_AND_DELETE", true));
        // The loader deletes the merged file, so its absence marks the end of the merge.
        await(() -> !activityFile.exists());

        assertEquals(Arrays.asList("AudioCache.broadcast.LOADED"), actions());
        assertTrue(service.containsItem("http://127.0.0.1/shared.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("http://127.0.0.1/activity.mp3").status);
        assertSame(AudioCacheService.getCacheMap("shared.cache"), service.cacheMap);
        // After the merge the registry holds no map for activity.cache, and the service reports
        // that file as not found.
        assertNull(AudioCacheService.getCacheMap("activity.cache"));
        assertTrue(AudioCacheService.isNotFound(service, "activity.cache"));
        assertFalse(activityFile.exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String url = serve("/d.mp3", "audio/mpeg", 200, new byte[10]);
        listen("AudioCache.broadcast.DOWNLOADED");
        service.setCurrentFilename("other.cache", false);
        // Drains the loader intent for other.cache.
        nextStarted();
        service.download(url, false, true, autoplay());
        Intent downloader = nextStarted();
        // Closing other.cache and switching to main.cache means the download finishes for a file
        // that is no longer open.
        service.closeCache("other.cache");
        service.setCurrentFilename("main.cache", false);
        nextStarted();
        run(FileDownloader.class, downloader);

        Intent update = nextStarted();
        // Instead of broadcasting, the service hands the result to an updater for the closed file,
        // so no broadcast has arrived yet.
        assertEquals(X + "AudioCacheUpdater.action.SET_DOWNLOADED", update.getAction());
        assertTrue(actions().isEmpty());
        // Running the updater sends the DOWNLOADED broadcast and the autoplay intent and takes the
        // service out of the foreground.
        run(AudioCacheUpdater.class, update);

        assertEquals(Arrays.asList("AudioCache.broadcast.DOWNLOADED"), actions());
        assertEquals("autoplay", nextStarted().getAction());
        assertTrue(shadow.isForegroundStopped());
        // The current map (main.cache) never learns of the item; only the file read back from
        // other.cache does.
        assertFalse(service.containsItem(url));
        AudioCacheMap saved = AudioCacheMap.read(app.getFileStreamPath("other.cache"));
        assertTrue(saved.isDownloaded(url));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(url));
        // Wrapping both paths in File makes the comparison ignore differences in path form.
        assertEquals(new File(downloader.getStringExtra(X + "extra.TO_PATH")).getPath(), saved.getFilePath(url));
    }
}
