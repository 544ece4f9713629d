/*
 * Robolectric tests that drive the Audio238783 screen the way a user would, through row taps,
 * control buttons, the toolbar options menu and row context-menu groups. The checks look at the
 * views, toasts, saved preferences and the intents the screen starts. Each test starts from the
 * base class's setup, which binds real AudioService and AudioCacheService instances and opens the
 * screen. After each action, settle() passes every started intent to the bound services or runs it
 * as an IntentService, and records it in started so that lastStarted can find it. FileDownloader
 * intents are only recorded, never run, so tests that need a download write the file and send its
 * broadcast themselves.
 */
package com.torvevio.said.ouledhouate.app.zrikaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AudioScreenTest extends AudioScreenTestBase {

    /**
     * The cast holds because the recycler's adapter is the screen's PlaylistAdapter, whose
     * playlist field the tests read and change directly.
     */
    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) list().getAdapter();
    }

    /**
     * Settling after the click lets any service intent the button starts reach AudioService before
     * the next assertion.
     */
    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        settle();
    }

    private String shared() {
        // getNextStartedActivity removes the intent it returns, so each share is read once and a
        // missing ACTION_SEND fails here.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void showsTheExpandedPlaylistRefreshesItAndReloadsItOnALaterStart() throws Exception {
        // The first start loads the expanded playlist, so all four sample rows show and the
        // manager reports it saved.
        assertEquals(SAMPLE_TITLES, rowTitles());
        assertEquals(PlaylistStatus.SAVED, Audio238783_PlaylistManager.readStatus(screen));

        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        // Choosing refresh expands its action view, which stays expanded until the PlaylistManager
        // EXPAND intent has been run by settle().
        optionsMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        settle();
        assertEquals(X + "Audio238783.PlaylistManager.action.EXPAND", lastStarted(Audio238783_PlaylistManager.class).getAction());
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(SAMPLE_TITLES, rowTitles());

        // The adapter's playlist instance is kept so the later reload can be shown to replace it
        // rather than reuse it.
        Playlist before = adapter().playlist;
        controller.pause().stop();
        settle();
        // Clearing started means the first intent seen after the restart is the one the restart
        // itself sent, which must be LOAD.
        started.clear();
        controller.restart().start().resume();
        settle();
        assertEquals(X + "Audio238783.PlaylistManager.action.LOAD", started.get(0).getAction());
        assertNotSame(before, adapter().playlist);
        assertEquals(SAMPLE_TITLES, rowTitles());

        // No track has been tapped yet, so going to the current track only toasts.
        choose(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        choose(R.id.stop);
        assertEquals(X + "audio.action.STOP", lastStarted(AudioService.class).getAction());
    }

    /** The screen over sample data that has no "playlist" track. */
    public static class WithoutPlaylistTrack extends Audio238783 {
        /**
         * Built once on the first call and returned on later calls, so every lookup sees the same
         * wrapper.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            final Resources base = super.getResources();
            if (resources == null) {
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        String[] values = base.getStringArray(id);
                        // Only the track-types array is rewritten, and String.replace changes
                        // every "playlist" in each entry; other arrays pass through unchanged.
                        return id == R.array.Audio238783_track_types ? Arrays.stream(values)
                                .map(type -> type.replace("playlist", "file")).toArray(String[]::new) : values;
                    }
                };
            }
            return resources;
        }
    }

    @Test
    public void withoutAPlaylistTrackThePlaylistIsBuiltFromTheArrays() throws Exception {
        // Clearing started ensures that a null from lastStarted below reflects this second screen,
        // not the one the base setup opened.
        started.clear();
        Audio238783 arrays = Robolectric.buildActivity(WithoutPlaylistTrack.class).setup().get();
        settle();
        RecyclerView recycler = arrays.findViewById(R.id.recycler);
        assertEquals(SAMPLE_TITLES.size(), recycler.getAdapter().getItemCount());
        // With no playlist track, no PlaylistManager intent is started and the toolbar gets no
        // refresh item.
        assertNull(lastStarted(Audio238783_PlaylistManager.class));
        assertNull(((Toolbar) arrays.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
    }

    @Test
    public void aTappedRowPlaysThroughTheServiceAndTheControlsFollowIt() throws Exception {
        row(0).performClick();
        settle();
        // The row's adapter position is sent as the track index extra, and AudioService then plays
        // that track.
        assertEquals(0, lastStarted(AudioService.class).getIntExtra(X + "extra.TRACK_INDEX", -1));
        assertTrue(audio.isPlaying());
        assertEquals("Tone", text(R.id.track_title));
        assertEquals("Playing", ((TextView) row(0).findViewById(R.id.row_state)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // 75000 / 3 is 25000 ms, so the seek bar reads 25000 and the clock reads 0:25. The total
        // of 1:00 comes from the 60000 ms duration the base setup gives every source.
        audio.seekTo(75000 / 3);
        ShadowLooper.idleMainLooper();
        assertEquals(25000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:25", text(R.id.time_current));
        assertEquals("1:00", text(R.id.time_total));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused, the current time blinks: it is hidden after 500 ms and shown again after
        // another 500 ms.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(audio.isPlaying());
        // While the service plays this list, next and previous go through AudioService and move
        // its playlist's index between 0 and 1.
        click(R.id.next);
        assertEquals(X + "audio.action.NEXT", lastStarted(AudioService.class).getAction());
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, audio.getPlaylist().getCurrentIndex());

        // With the service on another playlist, next and previous only move this list's cursor.
        Playlist other = new Playlist.Builder(screen).build();
        audio.setPlaylist(other);
        // The started count is kept so the assertion after next and previous can show that neither
        // started anything.
        int startedBefore = started.size();
        click(R.id.next);
        assertEquals(1, adapter().playlist.getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, adapter().playlist.getCurrentIndex());
        assertEquals(startedBefore, started.size());
    }

    @Test
    public void shuffleAndRepeatSetBothPlaylistsAreKeptAndShown() throws Exception {
        // Shuffle and repeat choices go to this preferences file under PLAYLIST_MODE and
        // REPEAT_MODE as enum names.
        SharedPreferences prefs = screen.getSharedPreferences(X + "AudioActivity", 0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, adapter().playlist.shuffleMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // The options menu's shuffle-off item sets SEQUENTIAL on the list's playlist.
        choose(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, adapter().playlist.shuffleMode);

        // The indicator cycles off, one track, all tracks, off.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] images = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        // Each of the three clicks moves repeat one step, checked by toast, service mode and the
        // indicator's drawable resource; all tracks and off share one drawable.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], audio.getPlaylist().repeatMode);
            assertEquals(images[i], shadowOf(((ImageButton) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        }
        // Choosing single repeat from the menu stores ONE_TRACK, and the menu's checked state
        // follows it once the menu is rebuilt.
        choose(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        // As when the menu opens.
        screen.invalidateOptionsMenu();
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());

        // The screen is destroyed and a new one opened, so ONE_TRACK and its drawable must come
        // back from the stored preference.
        controller.pause().stop().destroy();
        open(null);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, adapter().playlist.repeatMode);
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageButton) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareSendsTheNowPlayingTextOrFallsBackToTheScreensTitle() throws Exception {
        // With nothing played yet, the share text falls back to the screen's title, Audio.
        choose(R.id.share);
        assertEquals("Listening to Audio", shared());

        // Row 2 is the live stream, whose share text is its title followed by its url.
        row(2).performClick();
        settle();
        choose(R.id.share);
        assertEquals("Listening to Live stream http://127.0.0.1:8000/live", shared());
        // With the service stopped, the list's current track is shared.
        choose(R.id.stop);
        adapter().playlist.getItem(2).artist = "DJ";
        choose(R.id.share);
        assertEquals("Listening to Live stream (DJ) http://127.0.0.1:8000/live", shared());

        // Title (artist, album, year) leaves out the empty parts; a track without a title shares its url.
        AudioItem item = adapter().playlist.getItem(1);
        // Each entry gives artist, album and year, then the expected title; for example "", "B",
        // "1999" gives "Sample file (B, 1999)". Group 4 in chooseForRow is the share action.
        String[][] parts = {{"A", "B", "1999", "Sample file (A, B, 1999)"}, {"", "B", "1999", "Sample file (B, 1999)"},
                {"A", "", "1999", "Sample file (A, 1999)"}, {"", "", "1999", "Sample file (1999)"}, {"", "", "", "Sample file"}};
        for (String[] part : parts) {
            item.artist = part[0];
            item.album = part[1];
            item.year = part[2];
            chooseForRow(1, 4);
            assertEquals("Listening to " + part[3], shared());
        }
        // With an empty title, the url alone follows "Listening to".
        item.title = "";
        chooseForRow(1, 4);
        assertEquals("Listening to http://127.0.0.1:8000/sample.mp3", shared());
    }

    /** Chooses Track info on the row, waits for the dialog and returns what it shows (null for a hidden field), then closes it. */
    private List<String> trackInfo(int index) throws Exception {
        // Group 6 is the track-info action, the first group in a row's context menu.
        chooseForRow(index, 6);
        // The dialog is shown only after the info has been gathered, so the flag is polled until
        // it turns true.
        await(() -> screen.showingTrackInfo);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        List<String> shown = new ArrayList<>();
        // The six fields are read in the same order as the expected lists in the test that calls
        // this.
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            shown.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
        }
        // The positive button closes the dialog before the managed dialog is removed, so the next
        // call starts from a fresh dialog.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Android prepares a managed dialog each time it is shown; Robolectric only when it creates it.
        screen.removeDialog(Audio238783.DIALOG_TRACK_INFO);
        return shown;
    }

    @Test
    public void trackInfoShowsMetadataOrStreamStatsOrTheTitleAndCancels() throws Exception {
        // Every file descriptor the retriever is given maps to the data-source key "asset", so the
        // metadata added below is what the bundled tone returns.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        String tone = "A one-second 440 Hz tone bundled with the app";
        assertEquals(Arrays.asList("Tone", "Ann", "Tones", "2020", null, tone), trackInfo(0));

        // The status page's comma-separated values 5, 10, 100, 4 and 128 appear below as
        // listeners, peak, maximum, unique listeners and bitrate, and Radio is added to the title.
        String status = serve("/7.html", "text/html", 200, "<html><body>5,1,10,100,4,128,Radio</body></html>".getBytes());
        // The stream's url is moved onto the test server, next to its /7.html status page.
        adapter().playlist.getItem(2).url = status.replace("/7.html", "/live");
        assertEquals(Arrays.asList("Live stream\n\nRadio", null, null, null,
                "Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 10\nMaximum listeners: 100\nBitrate: 128 kbps",
                "A live audio stream"), trackInfo(2));

        // A stream that can't be read, a missing asset, a status page of another kind: the title and description still show.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1:8000/sample.mp3"), new IllegalArgumentException());
        // The retriever throws for the sample file's url, so only its title and description show.
        assertEquals(Arrays.asList("Sample file", null, null, null, null, "An audio file on a web server"), trackInfo(1));
        adapter().playlist.getItem(0).url = "missing.wav";
        // A url with no bundled asset behind it gives the same title-and-description result.
        assertEquals(Arrays.asList("Tone", null, null, null, null, tone), trackInfo(0));
        server.removeContext("/7.html");
        // The page now lacks the stats, so the stream shows no stats field, and lastHtml still
        // records the stream url that was queried.
        serve("/7.html", "text/html", 200, "<html>Not here</html>".getBytes());
        assertEquals(Arrays.asList("Live stream", null, null, null, null, "A live audio stream"), trackInfo(2));
        assertEquals(adapter().playlist.getItem(2).url, screen.lastHtml);

        // A slow status page: the progress dialog is cancelled while the task waits for it.
        server.removeContext("/7.html");
        // The handler sleeps a second and closes without a response, so the task is still waiting
        // when the dialog is cancelled.
        server.createContext("/7.html", exchange -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        adapter().playlist.getItem(2).url += "/slow";
        chooseForRow(2, 6);
        // The task is captured before cancelling, so its cancelled state can still be checked
        // after the screen clears the track-info item.
        TrackInfoTask task = screen.metadataTask;
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(task.isCancelled());
        assertNull(screen.trackInfoItem);
    }

    /** The groups of the row's context menu items: track info, ringtone, notification, alarm, share. */
    private List<Integer> menuGroups(int index) {
        // The groups are read in menu order, so the list also checks the order of the row actions.
        List<Integer> groups = new ArrayList<>();
        Menu menu = rowMenu(index);
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private void allowWriteSettings(int mode) {
        // The shadow AppOpsManager answers the write-settings op for this app's uid and package
        // with the given mode.
        shadowOf(screen.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    private void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void setAsRingtoneRunsTheServiceWithPermissionsAsksWithoutThemAndRefusesWhatCantBeSet() throws Exception {
        // Groups 6, 1, 2, 3 and 4 are track info, ringtone, notification, alarm and share.
        assertEquals(List.of(6, 1, 2, 3, 4), menuGroups(0));
        listen("SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR");
        // With storage mounted, write-settings allowed and storage permission granted, setting the
        // ringtone needs no prompt, and only RINGTONE_SET is seen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooseForRow(0, 1);
        settle();
        assertEquals(List.of("SetRingtoneService.RINGTONE_SET"), actions());
        // The copy is in the MediaStore as a ringtone, and is the default one.
        Uri ringtone = Uri.parse(Settings.System.getString(screen.getContentResolver(), Settings.System.RINGTONE));
        try (InputStream copy = screen.getContentResolver().openInputStream(ringtone)) {
            assertEquals(8044, copy.readAllBytes().length);
        }
        // The first MediaStore insert is the ringtone copy, flagged as a ringtone, not as an
        // alarm, and placed under Ringtones.
        ContentValues values = shadowOf(screen.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(List.of(true, false, "Ringtones"), List.of(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE),
                values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)));

        // Without them: the write-settings page, then the storage permission, then the notification sound is set.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooseForRow(0, 2);
        confirm();
        // Write-settings is refused, so after the dialog the screen opens the system
        // write-settings page and waits for its result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The settings page returns with the op now allowed, and the screen moves on to request
        // storage permission.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The request code matches the row action's group, 2 for notification, and granting it
        // starts SetRingtoneService with ringtone type 2.
        assertEquals(2, request.requestCode);
        screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals(2, lastStarted(SetRingtoneService.class).getIntExtra(X + "SetRingtoneService.RINGTONE_TYPE", 0));

        // Refused after the explaining dialog: the request is forgotten, so the settings page's return sets nothing.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        chooseForRow(0, 3);
        confirm();
        request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        screen.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // No new permission request follows the settings page's return, and the last ringtone type
        // is still 2, so the alarm was not set.
        assertEquals(request, shadowOf(screen).getLastRequestedPermission());
        settle();
        assertEquals(2, lastStarted(SetRingtoneService.class).getIntExtra(X + "SetRingtoneService.RINGTONE_TYPE", 0));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooseForRow(2, 3);
        // The live stream is refused for the alarm with a toast before any permission step.
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone, the menu drops the ringtone group, and choosing group 1 anyway is refused
        // with a toast.
        assertEquals(List.of(6, 2, 3, 4), menuGroups(0));
        chooseForRow(0, 1);
        assertEquals("This device can't place calls, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        // With storage unmounted, the notification action is refused, and no new
        // SetRingtoneService intent is started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        chooseForRow(0, 2);
        assertEquals("No storage is available to set the notification sound", ShadowToast.getTextOfLatestToast());
        assertEquals(2, lastStarted(SetRingtoneService.class).getIntExtra(X + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void theCacheServiceIsBoundWithTheScreenSyncedWhenItConnectsAndTheRowActionsActOnIt() throws Exception {
        // The bound cache service is on the shared file once the screen has connected.
        assertEquals("audio_cache.dat", cache.currentFilename);
        // The screen's own cache file is merged into the shared one.
        assertTrue(started.stream().anyMatch(intent -> "Audio238783_cache.dat".equals(intent.getStringExtra(X + "extra.FILENAME"))
                && intent.getBooleanExtra(X + "extra.MERGE_AND_DELETE", false)));

        // A track marked downloaded whose file is gone is reset when the cache service connects again.
        String file = adapter().playlist.getUrl(1);
        cache.setItemStatus(file, CacheItem.Status.DOWNLOADED);
        controller.pause().stop();
        // Stopping the screen unbinds both the audio and the cache service connections.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
        controller.restart().start().resume();
        settle();
        // The reset to NONE is polled for rather than assumed done after settle().
        await(() -> cache.getItem(file).status == CacheItem.Status.NONE);
        assertEquals(CacheItem.Status.NONE, cache.getItem(file).status);

        cache.setItemStatus(file, CacheItem.Status.QUEUED);
        // Group 13 on a QUEUED item sends FileDownloader a CANCEL for that url in the shared cache
        // file.
        chooseForRow(1, 13);
        settle();
        Intent cancel = lastStarted(FileDownloader.class);
        assertEquals(List.of(X + "FileDownloader.action.CANCEL", file, "audio_cache.dat"), List.of(cancel.getAction(),
                cancel.getStringExtra(X + "extra.FROM_URI"), cancel.getStringExtra(X + "extra.AUDIO_CACHE_FILENAME")));
        // Group 18 on the tone row queues it in the cache; groups 14, 16 and 17 on row 1 play,
        // pause and stop it through the service.
        chooseForRow(0, 18);
        assertEquals(CacheItem.Status.QUEUED, cache.getItem("tone.wav").status);
        chooseForRow(1, 14);
        settle();
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertTrue(audio.isPlaying());
        chooseForRow(1, 16);
        settle();
        assertTrue(audio.isPaused());
        chooseForRow(1, 17);
        settle();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlayerState());
        // Queueing downloads without the play intent; the downloader's DOWNLOADED marks the entry; deleting removes the file.
        chooseForRow(1, 12);
        settle();
        Intent queued = lastStarted(FileDownloader.class);
        // Group 12 queues without autoplay, and its TO_PATH is where the downloaded file is
        // expected.
        assertFalse(queued.getBooleanExtra(X + "extra.AUTOPLAY", true));
        File downloaded = new File(queued.getStringExtra(X + "extra.TO_PATH"));
        // The downloader never runs under settle(), so the file is written here and its DOWNLOADED
        // broadcast is sent with the queued intent's extras.
        Files.write(downloaded.toPath(), new byte[8]);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(X + "FileDownloader.broadcast.DOWNLOADED").putExtras(queued));
        settle();
        assertTrue(cache.isDownloaded(file));
        // Group 19 deletes the file and returns the item to READY, which is polled for.
        chooseForRow(1, 19);
        await(() -> !downloaded.exists() && cache.getItem(file).status == CacheItem.Status.READY);
        assertEquals(List.of(false, CacheItem.Status.READY), List.of(downloaded.exists(), cache.getItem(file).status));
        // The download (with the play intent for when it is done) needs a network.
        chooseForRow(1, 11);
        settle();
        // With group 11, autoplay follows whether NetworkChecker reports a network.
        assertEquals(NetworkChecker.isAvailable(), lastStarted(FileDownloader.class).getBooleanExtra(X + "extra.AUTOPLAY", false));
    }

    @Test
    public void theSavedStateComesBackAfterARotation() throws Exception {
        // Playing row 0 first lets the title shown after recreate come from the running service.
        row(0).performClick();
        settle();
        // These fields stand for a track-info dialog in progress, and each must survive the
        // recreate.
        screen.trackInfoTitle = "Title";
        screen.trackInfoArtist = "Artist";
        screen.trackInfoAlbum = "Album";
        screen.trackInfoYear = "1999";
        screen.trackInfoShoutcast = "Stats";
        screen.trackInfoDescription = "Description";
        screen.lastHtml = "http://127.0.0.1/live";
        screen.trackInfoItem = adapter().playlist.getItem(1);
        // Only intents started by the recreated screen are kept, so the LOAD found below is the
        // recreated screen's.
        started.clear();
        controller.recreate();
        // recreate makes a new activity instance, so screen must be reassigned before any helper
        // reads views from it.
        screen = controller.get();
        settle();
        assertEquals(List.of("Title", "Artist", "Album", "1999", "Stats", "Description", "http://127.0.0.1/live", "Sample file"),
                List.of(screen.trackInfoTitle, screen.trackInfoArtist, screen.trackInfoAlbum, screen.trackInfoYear,
                        screen.trackInfoShoutcast, screen.trackInfoDescription, screen.lastHtml, screen.trackInfoItem.title));
        assertEquals("Tone", text(R.id.track_title));
        // A pending track-info request reloads the playlist whatever its age.
        Intent load = started.stream().filter(intent -> intent.getAction().endsWith("PlaylistManager.action.LOAD")).findFirst().get();
        // A max age of 0 means the playlist is always reloaded rather than taken from a saved copy
        // of any age.
        assertEquals(0L, load.getLongExtra(X + "PlaylistManager.extra.MAX_AGE_MILLISECS", -1));
        assertEquals(SAMPLE_TITLES, rowTitles());
    }

    @Test
    public void theStartCommandTapsTheDashboardTileAndShowsThePlaylist() {
        // LaunchTest.launch returns text, which this local screen holds in place of the activity
        // field, and which must show the screen's header, title and all four row titles.
        String screen = LaunchTest.launch("Audio");
        assertTrue(screen, screen.contains("== Audio238783\nAudio\n"));
        assertTrue(screen, screen.contains(String.join("\n", SAMPLE_TITLES)));
    }
}
