/*
 * Drives AudioService directly through onStartCommand and checks both its getters and the local
 * broadcasts it sends, which setUp records into one list. Each test starts from a service created
 * with a START intent and handed a playlist of three tracks whose middle one is a URL, so tests
 * can tell an asset from a stream. The shadow player reports every source as one second long, so
 * idling the main looper for a second plays a track to its end. states() drains the recorded
 * broadcasts, so each check sees only what came after the previous call.
 */
package com.torvevio.said.ouledhouate.app.zrikaphone;

import static com.torvevio.said.ouledhouate.app.zrikaphone.PlaybackTestSupport.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String BROADCAST = P + "broadcast.";
    // The shadow player connects to no server: it takes every source as one second of audio.
    private static final String URL = "http://127.0.0.1/remote.mp3";

    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private List<Intent> received;
    private ShadowMediaPlayer lastPlayer;

    @Before
    public void setUp() {
        // Every source lasts 1000 ms, the value getDuration is checked against and the span the
        // one-second idles in the repeat test need to reach a track's end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Keeps the shadow of the most recently created player, so the error test can fire an
        // error on the player the service is using.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        received = PlaybackTestSupport.record(BROADCAST + "STATE_CHANGED", BROADCAST + "NOW_PLAYING_TEXT_CHANGED",
                BROADCAST + "POSITION_CHANGED", BROADCAST + "TRACK_CHANGED", BROADCAST + "ERROR");
        Intent start = new Intent(P + "audio.action.START", null, RuntimeEnvironment.getApplication(), AudioService.class);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // Takes the service back out of its own binder, the way a bound client gets it.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).service.get();
        playlist = PlaybackTestSupport.playlist("Audio238783/test", "tone.wav", URL, "tone.wav");
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * A null index leaves TRACK_INDEX out, so PLAY after PAUSE resumes instead of choosing a
     * track.
     */
    private void send(String action, Integer index) {
        Intent intent = new Intent(P + "audio.action." + action);
        if (index != null) {
            intent.putExtra(P + "extra.TRACK_INDEX", index.intValue());
        }
        service.onStartCommand(intent, 0, 1);
        // Runs what the command posted to the main looper, so its broadcasts are recorded before
        // the test checks them.
        ShadowLooper.idleMainLooper();
    }

    /** The STATE extras of the state broadcasts since the last call. */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(BROADCAST + "STATE_CHANGED")) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        received.clear();
        return states;
    }

    @Test
    public void playPlaysAnAssetAndAUrlAndBroadcasts() {
        send("PLAY", 0);
        // The third recorded broadcast of the first play carries the now-playing text; the two
        // before it are other recorded actions.
        assertEquals(BROADCAST + "NOW_PLAYING_TEXT_CHANGED", received.get(2).getAction());
        assertEquals("Track 0", received.get(2).getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals(List.of("Preparing", "Playing"), states());
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(1000, service.getDuration());

        send("PLAY", 1);
        assertEquals(List.of("Preparing", "Playing"), states());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isStreaming());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
    }

    @Test
    public void pauseSeekNextPreviousAndStopActAndBroadcast() {
        send("PLAY", 0);
        send("PAUSE", null);
        assertEquals(List.of("Preparing", "Playing", "Paused"), states());
        // seekTo is called directly, and since states() has just cleared the list, the first
        // broadcast after it is the one carrying SEEK_POSITION.
        service.seekTo(500);
        ShadowLooper.idleMainLooper();
        assertEquals(500, received.get(0).getIntExtra(P + "extra.SEEK_POSITION", -1));
        assertEquals(500, service.getPosition());
        send("PLAY", null);
        assertEquals(List.of("Playing"), states());

        send("NEXT", null);
        assertEquals(1, playlist.getCurrentIndex());
        send("PREVIOUS", null);
        assertEquals(0, playlist.getCurrentIndex());
        send("STOP", null);
        // Index 4, because the four state broadcasts from NEXT and PREVIOUS come before the one
        // for STOP.
        assertEquals("Stopped", states().get(4));
        assertFalse(service.hasTrack());
        assertEquals("No track", service.getTrackTitle());
        assertTrue(service.isActive());
    }

    @Test
    public void atATracksEndItMovesOnByTheRepeatMode() {
        send("PLAY", 0);
        // One second of looper time ends track 0, and with the default repeat mode the service
        // moves on to track 1.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, playlist.getCurrentIndex());

        // With ONE_TRACK the last track plays again instead of stopping, so the index stays at 2
        // and playback goes on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 2);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Track 2 is the last one, so with repeat off its end stops the player.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlayerState());
    }

    @Test
    public void aPlayerErrorBroadcastsError() {
        send("PLAY", 1);
        received.clear();
        // Fires error code 1 with extra 0 on the streaming player; the list was cleared just
        // before, so the stop comes first and the error message second.
        lastPlayer.invokeErrorListener(1, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("Stopped", received.get(0).getStringExtra(P + "extra.STATE"));
        assertEquals("Could not play Track 1", received.get(1).getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void playForAnotherPlaylistLoadsItThenPlays() {
        // A second playlist with two tracks is made current and saved to other.json, so that the
        // load intent below has a file to read.
        Playlist other = PlaybackTestSupport.playlist("Audio238783/other", "tone.wav", "tone.wav");
        Audio238783_PlaylistManager.setCurrentPlaylist(other);
        Audio238783_PlaylistManager manager = Robolectric.buildService(Audio238783_PlaylistManager.class).create().get();
        manager.onHandleIntent(new Intent(Audio238783_PlaylistManager.getActionPrefix() + "action.SAVE")
                .putExtra(P + "PlaylistManager.extra.FILENAME", "other.json"));

        Intent load = Audio238783_PlaylistManager.createLoadIntent(manager, "other.json");
        // The PLAYLIST_ID differs from the service's own playlist, so the service must not play
        // yet; it fires the PendingIntent to load that playlist first.
        Intent play = new Intent(P + "audio.action.PLAY")
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", other.id)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(manager, 0, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        assertFalse(service.hasTrack());
        // The started load intent is run on the manager, and idling then lets the service take up
        // the loaded playlist and play track 1.
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        manager.onHandleIntent(started);
        ShadowLooper.idleMainLooper();
        assertEquals("Audio238783/other", service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
