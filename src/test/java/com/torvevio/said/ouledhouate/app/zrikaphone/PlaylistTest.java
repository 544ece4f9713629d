/*
 * Tests Playlist navigation under each repeat and shuffle mode, matching by id, AudioItem
 * classification, sameness and parceling, and PlaylistFetcher's reading of a PLS file. The steps
 * helper records the index returned by each successive next or previous call, so a sequence of
 * moves fits in one assertion.
 */
package com.torvevio.said.ouledhouate.app.zrikaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** The indices that calling next (or previous) gives, one a call. */
    private static List<Integer> steps(Playlist playlist, boolean forward, Playlist.Trigger trigger, int count) {
        List<Integer> steps = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // previous takes no trigger, so the trigger argument only matters when moving forward.
            steps.add(forward ? playlist.next(trigger) : playlist.previous());
        }
        return steps;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatAndShuffleModes() {
        Playlist playlist = PlaybackTestSupport.playlist("a", "0.mp3", "1.mp3", "2.mp3");
        // With no repeat, next walks 0, 1, 2 and then returns -1 at the end, while the current
        // index stays at 2.
        assertEquals(Arrays.asList(0, 1, 2, -1), steps(playlist, true, Playlist.Trigger.MANUAL, 4));
        assertEquals(2, playlist.getCurrentIndex());
        // Going back from 2 gives 1 and 0, then -1 at the start, which leaves the current index at
        // 0.
        assertEquals(Arrays.asList(1, 0, -1), steps(playlist, false, null, 3));

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // From index 0, ONE_TRACK with TRACK_END repeats 0. MANUAL still moves on and stops at the
        // end with -1.
        assertEquals(Arrays.asList(0, 0), steps(playlist, true, Playlist.Trigger.TRACK_END, 2));
        assertEquals(Arrays.asList(1, 2, -1), steps(playlist, true, Playlist.Trigger.MANUAL, 3));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from 2 to 0 at track end. previous from 1 then gives 0 and wraps back
        // to 2.
        assertEquals(Arrays.asList(0, 1), steps(playlist, true, Playlist.Trigger.TRACK_END, 2));
        assertEquals(Arrays.asList(0, 2), steps(playlist, false, null, 2));

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The current index 2 sits at shuffle position 0, so next follows the order 0, 1, wraps to
        // 2, then 0.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        assertEquals(Arrays.asList(0, 1, 2, 0), steps(playlist, true, Playlist.Trigger.MANUAL, 4));
        // A null shuffle order is rebuilt on the next move, sized to the three tracks.
        playlist.shuffleOrder = null;
        playlist.next(Playlist.Trigger.MANUAL);
        assertEquals(3, playlist.shuffleOrder.size());
    }

    @Test
    public void matchesTheSameListById() {
        Playlist playlist = PlaybackTestSupport.playlist("Audio238783/a", "0.mp3");
        // The folder is the part of the id before the slash.
        assertEquals("Audio238783", playlist.folder);
        // Matching goes by id: a playlist with no tracks still matches one with the same id.
        assertTrue(playlist.matches(PlaybackTestSupport.playlist("Audio238783/a")));
        assertFalse(playlist.matches(PlaybackTestSupport.playlist("Audio238783/b", "0.mp3")));
        assertFalse(playlist.matches(null));
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void audioItemKindsAndSameness() {
        AudioItem asset = new AudioItem("tone.wav", "Tone", "", AudioItem.Type.FILE);
        AudioItem file = new AudioItem("HTTPS://host/a.mp3/", "A", "", AudioItem.Type.FILE);
        AudioItem live = new AudioItem("http://host/live", "Live", "", AudioItem.Type.LIVE);
        // Expected flags: the bare asset name is only an asset, the remote file is only cacheable,
        // and the live stream only shows its URL.
        assertEquals(Arrays.asList(true, false, false, false, true, false, false, false, true),
                Arrays.asList(asset.isAsset(), asset.isCacheable(), asset.isUrlDisplayed(),
                        file.isAsset(), file.isCacheable(), file.isUrlDisplayed(),
                        live.isAsset(), live.isCacheable(), live.isUrlDisplayed()));
        // An uppercase scheme, a trailing slash and a different title still count as the same item
        // here.
        assertTrue(AudioItem.isSame(file, new AudioItem("https://host/a.mp3", "Other", "", AudioItem.Type.FILE)));
        assertFalse(AudioItem.isSame(file, live));

        // The artist is set before parceling, so the equality check covers it too.
        live.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        live.writeToParcel(parcel, 0);
        // The parcel is rewound to the start before reading it back.
        parcel.setDataPosition(0);
        assertEquals(live, AudioItem.CREATOR.createFromParcel(parcel));
    }

    @Test
    public void fetcherReadsPlsEntriesInOrder() throws Exception {
        // The entries are written out of order, yet the result follows entry numbers. Entry 1 has
        // no title and takes "Radio" from the parent, and length -1 makes it LIVE. Relative paths
        // resolve against the server base.
        HttpServer server = PlaybackTestSupport.serve("/radio.pls", "[playlist]\nFile2=two.mp3\nTitle2=Two\nLength2=30\n"
                + "File1=live/one\nLength1=-1\nNumberOfEntries=2\n");
        try {
            String base = PlaybackTestSupport.base(server);
            List<AudioItem> items = PlaylistFetcher.fetch(new AudioItem(base + "/radio.pls", "Radio", "", AudioItem.Type.PLAYLIST));
            assertEquals(2, items.size());
            assertEquals(Arrays.asList(base + "/live/one", "Radio", AudioItem.Type.LIVE), PlaybackTestSupport.track(items.get(0)));
            assertEquals(Arrays.asList(base + "/two.mp3", "Two", AudioItem.Type.FILE), PlaybackTestSupport.track(items.get(1)));
        } finally {
            server.stop(0);
        }
    }
}
