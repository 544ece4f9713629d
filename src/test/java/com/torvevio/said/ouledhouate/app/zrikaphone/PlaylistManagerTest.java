/*
 * Drives the playlist manager service synchronously under Robolectric. Each test passes
 * onHandleIntent an action intent built from name/value extras, then idles the main looper so
 * local broadcasts reach the recorded list. It then checks the last broadcast, the static current
 * playlist and the stored status. TestManager swaps in a static track-files array so EXPAND reads
 * URLs of a local server. The tests cover LOAD age checks, a SAVE/LOAD round trip, CANCEL before
 * work, and EXPAND of a served and a missing m3u.
 */
package com.torvevio.said.ouledhouate.app.zrikaphone;

import static com.torvevio.said.ouledhouate.app.zrikaphone.PlaybackTestSupport.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every expected broadcast action is this prefix plus a name such as PLAYLIST_LOADED.
     */
    private static final String BROADCAST = P + "Audio238783.PlaylistManager.broadcast.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * 86,400,000 ms. Being long-typed, it reaches handle as a Long and is stored with putLong, not
     * putInt.
     */
    private static final Long DAY = 24L * 3600L * 1000L;

    /** The manager, with the track files array pointed at the test's server. */
    public static class TestManager extends Audio238783_PlaylistManager {
        /**
         * Static because Robolectric, not the test, creates the manager; EXPAND tests set it
         * before acting, and it stays null until then.
         */
        static String[] files;

        @Override
        public Resources getResources() {
            Resources resources = super.getResources();
            // Wraps the same assets, metrics and configuration. Only getStringArray is changed, so
            // titles and other resources still come from the app.
            return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // Only the track-files array id is redirected; every other id falls through to
                    // the real resources.
                    return id == R.array.Audio238783_track_files ? files : super.getStringArray(id);
                }
            };
        }
    }

    private TestManager manager;
    private List<Intent> received;

    @Before
    public void setUp() {
        // Registered before the service is created, so every broadcast the manager sends during a
        // test is captured.
        received = PlaybackTestSupport.record(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
                BROADCAST + "PLAYLIST_SAVED", BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "ERROR");
        // create() runs onCreate only; the tests call onHandleIntent directly, so each action
        // finishes before handle returns.
        manager = Robolectric.buildService(TestManager.class).create().get();
    }

    /** Hands the manager an action with extras (name, value, ...) and returns the last broadcast. */
    private Intent handle(String action, Object... extras) {
        Bundle bundle = new Bundle();
        // Extras come as (name, value) pairs. Integers (resource ids), longs and booleans get
        // typed puts; anything else is cast to String, and that cast throws for other types.
        for (int i = 0; i < extras.length; i += 2) {
            String key = EXTRA + extras[i];
            Object value = extras[i + 1];
            if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else {
                bundle.putString(key, (String) value);
            }
        }
        // Builds the action string from the manager's prefix, e.g. the prefix followed by
        // "action.LOAD".
        manager.onHandleIntent(new Intent(Audio238783_PlaylistManager.getActionPrefix() + "action." + action)
                .putExtras(bundle));
        // LocalBroadcastManager delivers queued broadcasts on the main looper, so the list stays
        // empty until it is idled.
        ShadowLooper.idleMainLooper();
        // The newest broadcast is the result; if nothing was sent, get(-1) throws.
        return received.get(received.size() - 1);
    }

    private void writeFile(String name, long timestamp) throws Exception {
        try (FileOutputStream out = manager.openFileOutput(name, 0)) {
            // Minimal valid playlist JSON: the given timestamp, id "x" and no items.
            out.write(("{\"timestamp\":" + timestamp + ",\"id\":\"x\",\"items\":[]}").getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void loadTakesAFreshFileAndRefusesStaleFutureAndMissingOnes() throws Exception {
        // One second old, well inside the one-day limit passed below.
        writeFile("fresh.json", System.currentTimeMillis() - 1000);
        Intent loaded = handle("LOAD", "FILENAME", "fresh.json", "MAX_AGE_MILLISECS", DAY);
        assertEquals(BROADCAST + "PLAYLIST_LOADED", loaded.getAction());
        assertEquals("x", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("x", Audio238783_PlaylistManager.getCurrentPlaylist().id);
        assertEquals(PlaylistStatus.FRESH, Audio238783_PlaylistManager.readStatus(manager));

        // 25 hours is past the 24-hour limit, and a timestamp an hour ahead is also reported
        // STALE, so future files are refused as well.
        writeFile("old.json", System.currentTimeMillis() - 25 * 3600L * 1000L);
        writeFile("future.json", System.currentTimeMillis() + 3600L * 1000L);
        for (String name : new String[]{"old.json", "future.json"}) {
            Intent stale = handle("LOAD", "FILENAME", name, "MAX_AGE_MILLISECS", DAY);
            assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", stale.getAction());
            assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        }
        // No MAX_AGE extra here; a file that does not exist yields NOT_FOUND.
        Intent missing = handle("LOAD", "FILENAME", "missing.json");
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        // Content that is not playlist JSON gives ERROR_LOADING, and the loading/expanding flag
        // must be cleared afterwards.
        try (FileOutputStream out = manager.openFileOutput("text.json", 0)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        Intent failed = handle("LOAD", "FILENAME", "text.json");
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", failed.getAction());
        assertEquals("ERROR_LOADING", failed.getStringExtra(EXTRA + "STATUS"));
        assertFalse(Audio238783_PlaylistManager.isLoadingOrExpanding(manager));
    }

    @Test
    public void saveWritesTheCurrentPlaylistThatLoadReadsBack() {
        Playlist playlist = PlaybackTestSupport.playlist("Audio238783/saved", "tone.wav", "http://host/b.mp3");
        playlist.items.get(1).artist = "Artist";
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.className = "app.Screen";
        // Shuffling and then moving to index 1 makes the order and index differ from defaults, so
        // the round trip shows they are saved.
        playlist.shuffle();
        playlist.setCurrentIndex(1);
        Audio238783_PlaylistManager.setCurrentPlaylist(playlist);
        assertEquals(BROADCAST + "PLAYLIST_SAVED", handle("SAVE", "FILENAME", "saved.json").getAction());
        assertEquals(PlaylistStatus.SAVED, Audio238783_PlaylistManager.readStatus(manager));

        // Clearing the current playlist makes the following assertions depend only on what LOAD
        // read from the file.
        Audio238783_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(BROADCAST + "PLAYLIST_LOADED", handle("LOAD", "FILENAME", "saved.json").getAction());
        Playlist loaded = Audio238783_PlaylistManager.getCurrentPlaylist();
        assertEquals(playlist.items, loaded.items);
        assertEquals(playlist.shuffleOrder, loaded.shuffleOrder);
        // The expected folder "Audio238783" is the part of the id before the slash.
        assertEquals(Arrays.asList("Audio238783/saved", "Audio238783", "app.Screen", 1, Playlist.ShuffleMode.SHUFFLE,
                        Playlist.RepeatMode.ALL_TRACKS),
                Arrays.asList(loaded.id, loaded.folder, loaded.className, loaded.getCurrentIndex(), loaded.shuffleMode,
                        loaded.repeatMode));
    }

    @Test
    public void cancelCancelsTheWorkThatFollows() throws Exception {
        writeFile("fresh.json", System.currentTimeMillis());
        // CANCEL goes through onStartCommand (start id 1) rather than handle. The next LOAD then
        // reports ERROR with CANCELLED_LOADING, and the stored status agrees.
        manager.onStartCommand(new Intent(Audio238783_PlaylistManager.getActionPrefix() + "action.CANCEL"), 0, 1);
        Intent error = handle("LOAD", "FILENAME", "fresh.json");
        assertEquals(BROADCAST + "ERROR", error.getAction());
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio238783_PlaylistManager.readStatus(manager));
    }

    @Test
    public void expandReplacesEachFetchedPlaylistTrackKeepsAFailedOneAndSaves() throws Exception {
        // The m3u has two relative entries: "one.mp3" with length 12 and "radio/stream" with
        // length -1.
        HttpServer server = PlaybackTestSupport.serve("/list.m3u",
                "#EXTM3U\n#EXTINF:12,First\none.mp3\n#EXTINF:-1,Radio\nradio/stream\n");
        String base = PlaybackTestSupport.base(server);
        try {
            // Two passes: one with a list the server answers, and one with a path that gets a 404.
            for (String list : new String[]{"/list.m3u", "/gone.m3u"}) {
                // Four tracks: an asset name, a remote mp3, a live URL and a playlist URL on the
                // local server.
                TestManager.files = new String[]{"tone.wav", base + "/b.mp3", base + "/live", base + list};
                Audio238783_PlaylistManager.setCurrentPlaylist(PlaybackTestSupport.playlist("Audio238783/list"));
                Intent saved = handle("EXPAND", "FILENAME", "expanded.json",
                        "SAVE_AFTER_EXPANDING", true,
                        "FILES_RES_ID", R.array.Audio238783_track_files, "TITLES_RES_ID", R.array.Audio238783_track_titles,
                        "DESCRIPTIONS_RES_ID", R.array.Audio238783_track_descriptions,
                        "TRACK_TYPES_RES_ID", R.array.Audio238783_track_types);
                // The last broadcast is SAVED and the one before it is EXPANDED, so expanding
                // finishes before the save.
                assertEquals(BROADCAST + "PLAYLIST_SAVED", saved.getAction());
                assertEquals(BROADCAST + "PLAYLIST_EXPANDED", received.get(received.size() - 2).getAction());
                List<AudioItem> items = Audio238783_PlaylistManager.getCurrentPlaylist().items;
                // "Tone" comes from the real titles resource, since only the files array is
                // replaced.
                assertEquals("Tone", items.get(0).title);
                assertTrue(items.get(2).type.isLive());
                if (list.equals("/list.m3u")) {
                    // The fourth track is replaced by the m3u's two entries, giving 3 + 2 = 5
                    // tracks. Entries are resolved against the server base, and length -1 becomes
                    // LIVE.
                    assertEquals(5, items.size());
                    assertEquals(Arrays.asList(base + "/one.mp3", "First", AudioItem.Type.FILE),
                            PlaybackTestSupport.track(items.get(3)));
                    assertEquals(Arrays.asList(base + "/radio/stream", "Radio", AudioItem.Type.LIVE),
                            PlaybackTestSupport.track(items.get(4)));
                } else {
                    // When the fetch fails, the PLAYLIST track stays in place and the count stays
                    // at 4.
                    assertEquals(4, items.size());
                    assertEquals(AudioItem.Type.PLAYLIST, items.get(3).type);
                }
            }
        } finally {
            server.stop(0);
        }
        // The last save came from the 404 pass, so the reloaded file has 4 tracks. A successful
        // LOAD carries no STATUS extra.
        assertNull(handle("LOAD", "FILENAME", "expanded.json").getStringExtra(EXTRA + "STATUS"));
        assertEquals(4, Audio238783_PlaylistManager.getCurrentPlaylist().size());
    }
}
