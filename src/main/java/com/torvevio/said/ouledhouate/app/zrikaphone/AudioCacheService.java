/*
 * Keeps an in-memory map of cached audio items for one current cache file and starts separate
 * services to download audio and to load, save and update cache files. It turns their local
 * broadcasts into item status changes and its own AudioCache broadcasts. A static registry keyed
 * by cache file name lets maps be found by name across the load, save and merge steps, while
 * currentFilename and cacheMap pick the map that every delegating method uses. Downloads are
 * tracked by URL in downloadingUrls and counted in activeDownloads, and the service stays in the
 * foreground with a progress notification until that count returns to zero. At that point it saves
 * the current map if it changed after the last confirmed save. onCreate must run before any
 * download, load or save, because it sets the broadcast manager and registers the four receivers
 * that onDestroy removes.
 */
package com.torvevio.said.ouledhouate.app.zrikaphone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works either bound, through the ServiceBinder returned by onBind, or started with the action
 * intents handled in onStartCommand. Both routes reach the same download, delete and cache-file
 * methods.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements CacheController {

	/**
	 * Static, so it is shared by every instance and outlives onDestroy. It is created lazily on
	 * the first putCacheMap, so it stays null until a map has been registered.
	 */
	private static Map<String,AudioCacheMap> cacheMaps = null;

    /**
     * Set in onCreate, and every broadcast method dereferences it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;

	/**
	 * Name of the cache file whose map is cacheMap, or "" when none is selected. The receivers
	 * compare it with the AUDIO_CACHE_FILENAME extra to decide whether a download result belongs
	 * to the current map.
	 */
	String currentFilename = "";
	/**
	 * loadingFilename and savingFilename hold the file whose load or save is in flight, so a
	 * second request for the same file is skipped. They start as null and become "" in onCreate.
	 * When pendingFilename is non-empty, it names a file that is loaded as soon as the running
	 * save ends.
	 */
	private String loadingFilename, savingFilename, pendingFilename = "";

	/**
	 * One receiver per helper service. Each is created and registered in onCreate only while its
	 * field is null, and is unregistered and nulled again in onDestroy.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Millisecond timestamps. lastChangeTime moves on each status change, pin change or load.
	 * lastSaveTime moves only when the saver confirms SAVED, not when a save is requested.
	 */
	private long lastChangeTime, lastSaveTime;
	/**
	 * Count of downloads started by download() that have not yet ended. Each end path decrements
	 * it and clamps it at zero, so an extra end event cannot drive it negative.
	 */
	private int activeDownloads;
	/**
	 * Lazily created and set back to null when it empties, so null means no URL is being
	 * downloaded.
	 */
	private Set<String> downloadingUrls;

	/**
	 * Optional outside listener that cacheStatusListener calls after its own broadcast; while it
	 * is null the call is skipped.
	 */
	private CacheController.StatusListener statusListener;

	// Helper function that associates a cache map with a filename
	public static void putCacheMap(String filename, AudioCacheMap map) {
		// Null or empty names are ignored. A null map removes the entry instead of storing it, so
		// putCacheMap("a", null) unregisters "a". ConcurrentHashMap rejects null values, which
		// makes this split necessary.
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(filename, map);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before anything has been registered, or when the name
	 * has no entry.
	 */
	@SuppressWarnings("WeakerAccess")
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}
		return null;
	}

	/**
	 * Reads the flag "notfound_" + filename from the private preferences file "AudioCacheService".
	 * An empty name returns false without reading. markNotFound is the only code here that sets
	 * the flag, and nothing here clears it.
	 */
	static boolean isNotFound(Context context, String filename) {
		if (filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			return prefs != null && prefs.getBoolean("notfound_" + filename, false);
		}
		return false;
	}

	/**
	 * Writes the same flag that isNotFound reads. apply() stores it in memory at once and writes
	 * it to disk in the background.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Saves only the current map under currentFilename. It runs when the download count falls to
	 * zero and in onDestroy.
	 */
	private void saveIfChanged() {
		if (hasChangedSinceSave()) {
			System.currentTimeMillis();
			saveFile(currentFilename, cacheMap);
		}
	}

	/**
	 * Example: a change at 5000 with the last save confirmed at 4000 gives true; after a SAVED
	 * confirmation at 6000 it gives false until the next change. Both fields start at 0, so
	 * nothing counts as changed until the first change.
	 */
	private boolean hasChangedSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * The map is registered under the file name before the saver starts, because the intent
	 * carries only the name. A request for the file already being saved is dropped. A request for
	 * another file replaces savingFilename, so the saver receiver then ignores the first file's
	 * outcome. startForegroundService requires the started service to call startForeground soon on
	 * Android O and later.
	 */
	private void saveFile(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			putCacheMap(filename, map);
			intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FILENAME", filename);
			savingFilename = filename;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Writes the current map under the given name, whichever file that map was loaded from.
	 */
	final void saveCache(String filename) {
		saveFile(filename, cacheMap);
	}

	/**
	 * Uses a plain startService, unlike saving. A load of the file already loading is skipped.
	 * Starting the load also clears pendingFilename when it names the same file.
	 */
	final void loadFile(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);
			if (filename.equals(pendingFilename)) {
				pendingFilename = "";
			}
		}
	}

	// Switches to the cache map of the given file, loading it if it is not known yet
	final void setCurrentFilename(String filename, boolean merge) {
		// If the name is unknown, a fresh empty map is registered at once, so lookups and status
		// changes work while the loader runs. When the loader's LOADED broadcast names the current
		// file, the receiver calls this again with merge true. Entries added to the interim map in
		// the meantime are then merged into whatever map is registered for the name by then.
		AudioCacheMap map = getCacheMap(filename);
		if (map == null) {
			cacheMap = new AudioCacheMap(mapDeleteListener);
			cacheMap.statusListener = cacheStatusListener;
			putCacheMap(filename, cacheMap);
			loadFile(filename);
		} else {
			map.deleteListener = mapDeleteListener;
			map.statusListener = cacheStatusListener;
			// Merging only into a distinct map keeps a map from being merged into itself when the
			// registered map is already current.
			if (merge && cacheMap != null && map != cacheMap) {
				map.merge(cacheMap);
			}
			cacheMap = map;
		}
		currentFilename = filename;
	}

	/**
	 * This and the other delegating methods below do nothing, or return a neutral value, while
	 * cacheMap is null, which is the case after onDestroy.
	 */
	public final void setItemType(String filename, int cacheItemType) {
		if (cacheMap != null) {
			cacheMap.setItemType(filename, cacheItemType);
		}
	}

	public final void setItemStatus(String filename, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setStatus(filename, status);
		}
	}

	public final void setDownloaded(String filename, boolean fileExists) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(filename, fileExists);
		}
	}

	/**
	 * Starts a download without overwrite and without autoplay; the result has the same meaning as
	 * download().
	 */
	public final boolean startDownload(String uriString) {
		return download(uriString, false, false, null);
	}

	/**
	 * Returns false when the name is empty, the network is unavailable or the item is not recorded
	 * as downloaded. Otherwise it returns true, whether the delete is started, the file was
	 * already gone or the stored path is empty. The delete runs in FileDeleteTask, and the map is
	 * updated only in its callback, after the delete finishes.
	 */
	public final boolean deleteCachedFile(final String filename) {
		if (cacheMap != null && filename != null && filename.length() > 0 &&
				NetworkChecker.isAvailable() && cacheMap.isDownloaded(filename)) {
			final String destFilename = cacheMap.getFilePath(filename);
			if (destFilename != null && destFilename.length() > 0) {
				if (new File(destFilename).exists()) {
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onDeleteFinished(boolean isDeleted) {
							if (isDeleted) {
								cacheMap.setDownloaded(filename, false);
								cacheMap.setStatus(filename, CacheItem.Status.READY);
								broadcastDeleted(filename, destFilename);
							} else {
								broadcastErrorMessage(filename, getString(
										R.string.unable_to_delete_file, destFilename));
							}
						}
					});
					task.execute(destFilename);
					return true;
				} else {
					cacheMap.setDownloaded(filename, false);
					cacheMap.setStatus(filename, CacheItem.Status.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns CacheItem.empty() rather than null when no map is attached.
	 */
	public final CacheItem getItem(String filename) {
		if (cacheMap != null) {
			return cacheMap.getItem(filename);
		}
		return CacheItem.empty();
	}

	public final boolean containsItem(String filename) {
		if (cacheMap != null) {
			return cacheMap.containsItem(filename);
		}
		return false;
	}

	public final boolean isDownloaded(String filename) {
		if (cacheMap != null) {
			return cacheMap.isDownloaded(filename);
		}
		return false;
	}

	public final String getFilePath(String filename) {
		if (cacheMap != null) {
			return cacheMap.getFilePath(filename);
		}
		return "";
	}

	// Resolves a file name of a cache entry in the cache folder
	public final String getCacheFile(String filePath) {
		// Joins a relative entry name to AudioCacheMap.getDirectory(); the file is not checked for
		// existence.
		return new File(AudioCacheMap.getDirectory(), filePath).getPath();
	}

	// Pins or unpins an entry; a pin counts as a change for saveIfChanged
	public final void setKeepOffline(String filename, boolean keep) {
		if (cacheMap != null && cacheMap.containsItem(filename)) {
			// Writing the pinned field directly bypasses setStatus, so no status event fires. For
			// that reason the change time is set here, so that saveIfChanged still sees the pin.
			cacheMap.getItem(filename).pinned = keep;
			lastChangeTime = System.currentTimeMillis();
		}
	}

	/**
	 * Sets the type before the status. Only the QUEUED status change reaches cacheStatusListener
	 * and broadcasts STATUS_CHANGE.
	 */
	public final void queueItem(String filename, int cacheItemType) {
		setItemType(filename, cacheItemType);
		setItemStatus(filename, CacheItem.Status.QUEUED);
	}

	/**
	 * Detaches the current map when it belongs to the given file. Like onDestroy, the map stays
	 * registered, so a save in flight still finds it.
	 */
	final void closeCache(String filename) {
		// Only the current file can be closed; any other name is ignored.
		if (filename != null && filename.equals(currentFilename)) {
			if (cacheMap != null) {
				cacheMap.statusListener = null;
				cacheMap.deleteListener = null;
			}
			// EMPTY is used in place of null, so the delegating methods keep reaching a map.
			// onCreate treats EMPTY like null and replaces it.
			cacheMap = AudioCacheMap.EMPTY;
			currentFilename = "";
		}
	}

	/**
	 * All of these broadcasts go through LocalBroadcastManager, so only receivers in this app
	 * process get them. Each carries CATEGORY_DEFAULT so that it matches filters that add that
	 * category.
	 */
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FROM_URI", fromUri);
		intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * FILE is set to "", so receivers can tell an error that names no file.
	 */
	final void broadcastError() {
		// Generic error without a message
		Intent intent = new Intent();
		intent.setAction("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Same ERROR action as broadcastError, with the message and the item name added.
	 */
	final void broadcastErrorMessage(String filename, String message) {
		Intent intent = new Intent();
		intent.setAction("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FILE", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FROM_URI", fromUri);
		intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Attached to each map this service uses. When fileExists is true it reports DELETED;
	 * otherwise it reports an error built from the unable_to_delete_file string.
	 */
	private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onFileDeleted(String uriString, String destFilename, boolean fileExists) {
			if (fileExists) {
				broadcastDeleted(uriString, destFilename);
			} else {
				broadcastErrorMessage(uriString, getString(
						R.string.unable_to_delete_file, destFilename));
			}
		}
	};

	/**
	 * Field initializers run in textual order, so mapDeleteListener above is already set when this
	 * map is built. Moving this line above it would pass null. The status listener is attached
	 * later, in onCreate.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

	/**
	 * Each item status change counts as a cache change, so it sets lastChangeTime. It then
	 * broadcasts STATUS_CHANGE with the enum name as text and finally forwards the event to
	 * statusListener.
	 */
	private CacheController.StatusListener cacheStatusListener = new CacheController.StatusListener() {
		@Override
		public void onStatusChanged(String filename, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.STATUS", status.name());
			intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FILE", filename);
			broadcastManager.sendBroadcast(intent);
			if (statusListener != null) {
				statusListener.onStatusChanged(filename, status);
			}
		}
	};

	final void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FROM_URI", fromUri);
		intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Built once and reused, so text and progress set for one download stay on the builder until
	 * they are overwritten. download() resets the text to "" but keeps the last progress values.
	 * The channel id "audio_cache" is the channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * False for a null URL, or while no download is tracked and the set is null.
	 */
	final boolean isDownloading(String uriString) {
		return (downloadingUrls != null && uriString != null &&
				downloadingUrls.contains(uriString));
	}

	/**
	 * The set ignores duplicates, so adding a URL here and again on its DOWNLOADING broadcast
	 * still leaves one entry.
	 */
	private void addDownloading(String uriString) {
		if (downloadingUrls == null) {
			downloadingUrls = new ArraySet<>();
		}
		downloadingUrls.add(uriString);
	}

	/**
	 * Returns true when the URL is already downloading, already cached or newly started. It
	 * returns false for an empty URL, a null map or no network. Example: overwrite false, an item
	 * recorded as downloaded and its file present on disk leads to status READY and an
	 * ALREADY_IN_CACHE broadcast, with no change to activeDownloads.
	 */
	public final boolean download(String uriString, boolean overwrite, boolean autoPlay,
	                 PendingIntent autoPlayIntent) {
		// Already being downloaded
		if (isDownloading(uriString)) {
			// Checked before anything else, so a repeated request neither restarts the download
			// nor counts it twice.
			return true;
		}

		// Download file
		if (cacheMap != null && uriString != null && uriString.length() > 0) {
			// When the item is recorded as downloaded but its file is missing, control falls
			// through and the file is downloaded again.
			if (!overwrite && cacheMap.isDownloaded(uriString)) {
				final String destFilename = cacheMap.getFilePath(uriString);
				if ((new File(destFilename)).exists()) {
					// Send ALREADY_IN_CACHE message
					cacheMap.setStatus(uriString, CacheItem.Status.READY);
					Intent intent = new Intent();
					intent.setAction("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FROM_URI", uriString);
					intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.TO_PATH", destFilename);
					broadcastManager.sendBroadcast(intent);
					return true;
				}
			}
			if (NetworkChecker.isAvailable()) {
				cacheMap.setStatus(uriString, CacheItem.Status.QUEUED);
				// Create subdirectories
				(new File(cacheMap.getDirectory())).mkdirs();
				// A new name is generated and stored before the intent is built, because TO_PATH
				// is read back from the map on the next lines.
				String tempFilename = cacheMap.generateFilename(uriString);
				cacheMap.setFilename(uriString, tempFilename);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FROM_URI", uriString);
				intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.TO_PATH", cacheMap.getFilePath(uriString));
				intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.AUTOPLAY", autoPlay);
				// Tags the download with the cache file that was current at its start. After a
				// switch, the receiver can then tell that the result belongs to another file and
				// send it to AudioCacheUpdater.
				intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoPlayIntent != null) {
					intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.AUTOPLAY_INTENT", autoPlayIntent);
				}
				intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.OVERWRITE", false);
				// Tells the downloader to refuse text/html responses, so an HTML page is not
				// stored as audio.
				final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.UNACCEPTABLE_MIME_TYPES",
						unacceptableMimeTypes);
				final Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				// Counted and put in the foreground only for a download that is started.
				activeDownloads++;
				// Each started download calls startForeground again with the same notification id,
				// which replaces the one notification rather than adding another.
				this.startForeground(R.id.audio_download_notification, notification);
				startService(intent);
				addDownloading(uriString);
				return true;
			}
		}
		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns a new ServiceBinder around this service on each bind.
		return new ServiceBinder<>(this);
	}

	/**
	 * Returning true asks the system to call onRebind, not onBind, when clients bind again after
	 * all have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

    /**
     * The broadcast manager is set first, because the map listeners and every receiver use it. On
     * Android O and later, the low-importance channel is created before any notification is posted
     * to it, and it stays hidden on the lock screen.
     */
    public void onCreate() {
        super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// The field initializer has already built a map, so this replaces only EMPTY, left by
		// closeCache, or null.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapDeleteListener);
		}
		cacheMap.statusListener = cacheStatusListener;
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torvevio.said.ouledhouate.app.zrikaphone.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.torvevio.said.ouledhouate.app.zrikaphone.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.torvevio.said.ouledhouate.app.zrikaphone.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.torvevio.said.ouledhouate.app.zrikaphone.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.torvevio.said.ouledhouate.app.zrikaphone.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Resets the null default to "", so the equals checks in saveFile and the receiver
				// compare against a known idle value.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
    }

    /**
     * The START action only starts the service. For SAVE_CACHE and LOAD_CACHE, an empty FILENAME
     * falls back to currentFilename. SET_ITEM does nothing. START_NOT_STICKY means the system does
     * not restart the service after killing its process.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (!action.equals("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCache.action.START")) {
			if (action.equals("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCache.action.SAVE_CACHE")) {
				String filename = intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FILENAME");
				if ((filename == null || filename.length() == 0) &&
						(currentFilename != null && currentFilename.length() > 0)) {
					filename = currentFilename;
				}
				// Example: ONLY_IF_CHANGED true with lastChangeTime 100 and lastSaveTime 200 skips
				// the save; when the extra is missing, the save always runs.
				if (!intent.getBooleanExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.ONLY_IF_CHANGED", false) ||
						hasChangedSinceSave()) {
					saveCache(filename);
				}
			} else if (action.equals("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCache.action.LOAD_CACHE")) {
				String filename = intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FILENAME");
				if ((filename == null || filename.length() == 0) &&
						(currentFilename != null && currentFilename.length() > 0)) {
					filename = currentFilename;
				}
				loadFile(filename);
			} else if (action.equals("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCache.action.SET_ITEM")) {
				// Nothing to do
			} else if (action.equals("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCache.action.DOWNLOAD")) {
				download(intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FROM_URI"),
						intent.getBooleanExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.OVERWRITE", false),
						intent.getBooleanExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.AUTOPLAY", false),
						intent.getParcelableExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.AUTOPLAY_INTENT"));
			} else if (action.equals("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCache.action.DELETE")) {
				final String uriString = intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FROM_URI");
				deleteCachedFile(uriString);
			}
		}

		return Service.START_NOT_STICKY;
	}

    public void onLowMemory() {
        super.onLowMemory();
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are removed before saveIfChanged, so the SAVED broadcast of the save started here
     * is not received by this instance. The map stays in the static registry, and after this
     * cacheMap is null, so the delegating methods return their defaults.
     */
    public void onDestroy() {
    	if (downloaderReceiver != null) {
    		broadcastManager.unregisterReceiver(downloaderReceiver);
    		downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
    	if (cacheMap != null) {
    		cacheMap.statusListener = null;
    		cacheMap.deleteListener = null;
		}
		cacheMap = null;
        super.onDestroy();
    }

	/**
	 * Applies FileDownloader results to the current map when the result is tagged with the current
	 * cache file or the map already holds the URL. A finished download tagged with another cache
	 * file is also forwarded to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String audioCacheFilename = intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentCache = (audioCacheFilename != null && audioCacheFilename.equals(
					currentFilename));
			if ("com.torvevio.said.ouledhouate.app.zrikaphone.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String uriString = intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0 &&
						(isCurrentCache || cacheMap.containsItem(uriString))) {
					String destFilename = intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.TO_PATH");
					cacheMap.setStatus(uriString, CacheItem.Status.DOWNLOADING);
					addDownloading(uriString);
					broadcastDownloading(uriString, destFilename);
				}
			}
			// Starts a new if rather than an else if, but DOWNLOADING and DOWNLOADED are different
			// actions, so at most one of the two blocks runs for an intent.
			if ("com.torvevio.said.ouledhouate.app.zrikaphone.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String uriString = intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0) {
					if (isCurrentCache || cacheMap.containsItem(uriString)) {
						String destFilename = intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.TO_PATH");
						cacheMap.setDownloaded(uriString, true);
						cacheMap.setStatus(uriString, CacheItem.Status.DOWNLOADED);
						if (intent.getBooleanExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Computed before the URL is removed from the set, because isDownloading
						// would be false afterwards.
						boolean decrement = (isCurrentCache || isDownloading(uriString));
						if (downloadingUrls != null) {
							downloadingUrls.remove(uriString);
							if (downloadingUrls.isEmpty()) {
								downloadingUrls = null;
							}
						}
						broadcastDownloaded(uriString, destFilename);
						if (decrement) {
							activeDownloads--;
							// Only the last download to end saves the changed map and leaves the
							// foreground; stopForeground(true) also removes the progress
							// notification.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// For a download tagged with another cache file, this step runs even when the
					// current map was updated above, so both the current map and that file record
					// it.
					if (!isCurrentCache) {
						// Record the download in the cache file it belongs to
						String destFilename = intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.TO_PATH");
						if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
								uriString != null && !uriString.isEmpty() &&
								destFilename != null && !destFilename.isEmpty()) {
							Intent updateIntent = new Intent(
									"com.torvevio.said.ouledhouate.app.zrikaphone.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									getApplicationContext(),
									AudioCacheUpdater.class);
							// All extras of the downloader's broadcast are copied first, then the
							// cache file name, KEY and PATH are set explicitly.
							updateIntent.putExtras(intent.getExtras());
							updateIntent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
							updateIntent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.KEY", uriString);
							updateIntent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.PATH", destFilename);
							ContextCompat.startForegroundService(
									AudioCacheService.this,
									updateIntent);
						}
					}
				}
			} else if ("com.torvevio.said.ouledhouate.app.zrikaphone.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String uriString = intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0 &&
						(isCurrentCache || cacheMap.containsItem(uriString))) {
					// Example: TO_PATH "/x/y/a.mp3" gives the last slash at index 4, so the
					// notification text is "a.mp3". A backslash is tried only when there is no
					// slash, and a path without either is shown whole. Both byte counts are cast
					// to int for setProgress.
					long progress = intent.getLongExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.PROGRESS_BYTES", 0),
							length = intent.getLongExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.TOTAL_BYTES", 0);
					String displayedFilename = "",
							destFilename = intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.TO_PATH");
					if (destFilename != null) {
						displayedFilename = destFilename;
						int offset = displayedFilename.lastIndexOf('/');
						if (offset < 0) {
							offset = displayedFilename.lastIndexOf('\\');
						}
						if (offset >= 0) {
							displayedFilename = displayedFilename.substring(offset + 1);
						}
					}
					final Notification notification = getNotificationBuilder()
							.setContentText(displayedFilename)
							.setProgress((int) length, (int) progress, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.torvevio.said.ouledhouate.app.zrikaphone.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String uriString = intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0 &&
						(isCurrentCache || cacheMap.containsItem(uriString))) {
					// The status changes for any matching item, but the count drops only for a
					// download that is tracked or tagged with the current cache file.
					cacheMap.setStatus(uriString, CacheItem.Status.CANCELLED);
					if (isCurrentCache || isDownloading(uriString)) {
						if (downloadingUrls != null) {
							downloadingUrls.remove(uriString);
							if (downloadingUrls.isEmpty()) {
								downloadingUrls = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.torvevio.said.ouledhouate.app.zrikaphone.FileDownloader.broadcast.ERROR".equals(action)) {
				final String uriString = intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0 &&
						(isCurrentCache || cacheMap.containsItem(uriString))) {
					cacheMap.setStatus(uriString, CacheItem.Status.ERROR);
					// A non-empty message is broadcast without a FILE extra; otherwise
					// broadcastError sends FILE as "".
					String errorMessage = intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent messageIntent = new Intent();
						messageIntent.setAction("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCache.broadcast.ERROR");
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						messageIntent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.ERROR_MESSAGE", errorMessage);
						broadcastManager.sendBroadcast(messageIntent);
					} else {
						broadcastError();
					}
					if (isCurrentCache || isDownloading(uriString)) {
						if (downloadingUrls != null) {
							downloadingUrls.remove(uriString);
							if (downloadingUrls.isEmpty()) {
								downloadingUrls = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only on outcomes for the file in savingFilename. Each outcome clears it and then loads
	 * pendingFilename if one is waiting. Only SAVED moves lastSaveTime, so after a cancelled or
	 * failed save the changes still count for the next saveIfChanged.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					lastSaveTime = System.currentTimeMillis();
					Intent saveIntent = new Intent();
					saveIntent.setAction("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCache.broadcast.SAVED");
					saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveIntent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(saveIntent);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						// loadFile already clears pendingFilename when the names match, and it
						// skips a file that is already loading, so the reset after it clears the
						// name in either case.
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * A MERGE_AND_DELETE load folds another cache file into the current one. The current map is
	 * merged into the loaded map, which becomes current under currentFilename. The loaded file is
	 * then deleted from the app's private files, flagged as not found and dropped from the
	 * registry. A plain load applies only if its file is still current.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.MERGE_AND_DELETE", false)) {
						if (filename.length() > 0 && !filename.equals(currentFilename)) {
							AudioCacheMap map = getCacheMap(filename);
							if (map != null) {
								map.deleteListener = mapDeleteListener;
								map.statusListener = cacheStatusListener;
								// Skipped when the loaded map is already current, so a map is not
								// merged into itself.
								if (map != cacheMap && cacheMap != null) {
									map.merge(cacheMap);
								}
								cacheMap = map;
								// Registered under the current name, so later saves of the current
								// file write the merged entries.
								putCacheMap(currentFilename, cacheMap);
								// Delete the merged cache file
								final File cacheFile = getFileStreamPath(filename);
								// getFileStreamPath resolves the name in the app's private files
								// directory. The delete callback ignores the result, so a failed
								// delete is not reported.
								final String destFilename = cacheFile.getAbsolutePath();
								if (cacheFile.exists()) {
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onDeleteFinished(boolean isDeleted) {
										}
									});
									task.execute(destFilename);
								}
								// Flags the merged file, so isNotFound reports true for that name
								// from now on.
								markNotFound(AudioCacheService.this, filename);
								if (filename.length() > 0) {
									if (cacheMaps != null) {
										cacheMaps.remove(filename);
									}
								}
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					} else if (filename.equals(currentFilename)) {
						// Merges entries that reached the interim map during the load, then
						// broadcasts LOADED and frees loadingFilename for the next load of this
						// name.
						setCurrentFilename(filename, true);
						if (filename.equals(pendingFilename)) {
							pendingFilename = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			} else if ("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FILENAME");
				// For a merge load the missing file is only flagged; markNotFound ignores a null
				// or empty name. For a plain load, an error is reported only when the outcome is
				// for the file being loaded.
				if (intent.getBooleanExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFilename)) {
					// Broadcast a generic error
					broadcastError();
					loadingFilename = "";
				}
			} else if ("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FILENAME");
				// Errors from merge loads send no broadcast and leave loadingFilename as it is.
				if (!intent.getBooleanExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater outcomes for downloads recorded in another cache file. SAVED runs
	 * the autoplay intent if present and always broadcasts DOWNLOADED. CANCELLED and ERROR
	 * broadcast nothing and only end the tracking of a download still tracked here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String uriString = intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.KEY");
				if (uriString != null && uriString.length() > 0) {
					String destFilename = intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.PATH");
					if (intent.getBooleanExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Only a download still tracked here lowers the count. An untracked one has
					// already been counted down by the downloader receiver, because it was tagged
					// with the current cache file or ended there.
					if (isDownloading(uriString)) {
						if (downloadingUrls != null) {
							downloadingUrls.remove(uriString);
							if (downloadingUrls.isEmpty()) {
								downloadingUrls = null;
							}
						}
						broadcastDownloaded(uriString, destFilename);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(uriString, destFilename);
					}
				}
			} else if ("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// Ends tracking of the URL and, when it was the last download, saves and leaves
				// the foreground, the same as the downloader's CANCELLED path.
				String uriString = intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.KEY");
				if (uriString != null && uriString.length() > 0 && isDownloading(uriString)) {
					if (downloadingUrls != null) {
						downloadingUrls.remove(uriString);
						if (downloadingUrls.isEmpty()) {
							downloadingUrls = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String uriString = intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.KEY");
				if (uriString != null && uriString.length() > 0 && isDownloading(uriString)) {
					if (downloadingUrls != null) {
						downloadingUrls.remove(uriString);
						if (downloadingUrls.isEmpty()) {
							downloadingUrls = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
}
