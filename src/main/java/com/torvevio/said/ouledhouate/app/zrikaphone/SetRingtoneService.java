/*
 * Runs one ringtone request on the IntentService worker thread. The source stream comes from a
 * bundled asset or from a temporary download into the cache directory. A MediaStore row flagged as
 * the chosen sound kind is inserted, the bytes are copied into it, and its URI becomes the default
 * for that kind. Every outcome ends in exactly one local broadcast, and the temporary download is
 * removed whether the request succeeded or failed.
 */
package com.torvevio.said.ouledhouate.app.zrikaphone;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Copies a track (a bundled asset, or a download) into the public Ringtones, Notifications or
 * Alarms folder through the MediaStore, as that kind of sound, and makes it the default one.
 * RINGTONE_TYPE is RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. Broadcasts
 * RINGTONE_SET when done, ERROR on failure.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefixes both the extra keys read here and the actions of the result broadcasts.
     */
    private static final String PREFIX = "com.torvevio.said.ouledhouate.app.zrikaphone.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as success; only the catch below switches it to ERROR.
        String result = PREFIX + "RINGTONE_SET";
        File download = null;
        try {
            // Any type other than ringtone or notification falls through to the Alarms folder.
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_ALARMS;
            // The last path segment serves as the cache file name, the MediaStore display name and
            // the source of the MIME extension.
            String name = Uri.parse(item.url).getLastPathSegment();
            InputStream in;
            if (item.isAsset()) {
                in = getAssets().open(item.getAssetPath(folder));
            } else {
                download = new File(getCacheDir(), name);
                // An HTML page in place of the track (an error or a login page) is refused.
                FileDownloadHelper.download(item.url, download, "audio/*", Collections.singletonList("text/html"),
                        new FileDownloadHelper.Callback() {
                            @Override
                            public int getBufferSize() {
                                return 8192;
                            }

                            @Override
                            public boolean onProgress(long bytes) {
                                return false;
                            }

                            @Override
                            public void setTotalBytes(long totalBytes) {
                            }
                        });
                in = new FileInputStream(download);
            }
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Exactly one of the three flags is true for the three known types, and IS_MUSIC is
            // false, so the file is not listed as music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            // From Android 10 the MediaStore places the file itself; before, the app names its path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The folder must exist before the DATA path below points at a file inside it.
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(dir.getPath()), values);
            }
            if (uri == null) {
                // The try-with-resources below is not reached on this path, so the source stream
                // has to be closed here.
                in.close();
                throw new IOException("MediaStore refused " + name);
            }
            // Both streams are closed even when a read or write fails, and before the default is
            // set.
            try (InputStream source = in; OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = source.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            }
            // Runs only after the whole copy, so the default never points at a partly written
            // file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = PREFIX + "ERROR";
        } finally {
            if (download != null) {
                // Only the download path sets this, so assets leave nothing to remove.
                download.delete();
            }
        }
        Intent broadcast = new Intent(result);
        // With a category on the intent, a LocalBroadcastManager receiver matches only if its
        // IntentFilter also lists CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
