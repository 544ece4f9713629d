package com.torvevio.said.ouledhouate.app.zrikaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AudioScreenTest extends AudioScreenTestBase {

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) list().getAdapter();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        settle();
    }

    private String shared() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void showsTheExpandedPlaylistRefreshesItAndReloadsItOnALaterStart() throws Exception {
        assertEquals(SAMPLE_TITLES, rowTitles());
        assertEquals(PlaylistStatus.SAVED, Audio238783_PlaylistManager.readStatus(screen));

        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        optionsMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        settle();
        assertEquals(X + "Audio238783.PlaylistManager.action.EXPAND", lastStarted(Audio238783_PlaylistManager.class).getAction());
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(SAMPLE_TITLES, rowTitles());

        Playlist before = adapter().playlist;
        controller.pause().stop();
        settle();
        started.clear();
        controller.restart().start().resume();
        settle();
        assertEquals(X + "Audio238783.PlaylistManager.action.LOAD", started.get(0).getAction());
        assertNotSame(before, adapter().playlist);
        assertEquals(SAMPLE_TITLES, rowTitles());

        choose(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        choose(R.id.stop);
        assertEquals(X + "audio.action.STOP", lastStarted(AudioService.class).getAction());
    }

    @Test
    public void aTappedRowPlaysThroughTheServiceAndTheControlsFollowIt() throws Exception {
        row(0).performClick();
        settle();
        assertEquals(0, lastStarted(AudioService.class).getIntExtra(X + "extra.TRACK_INDEX", -1));
        assertTrue(audio.isPlaying());
        assertEquals("Tone", text(R.id.track_title));
        assertEquals("Playing", ((TextView) row(0).findViewById(R.id.row_state)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        audio.seekTo(75000 / 3);
        ShadowLooper.idleMainLooper();
        assertEquals(25000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:25", text(R.id.time_current));
        assertEquals("1:00", text(R.id.time_total));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(audio.isPlaying());
        click(R.id.next);
        assertEquals(X + "audio.action.NEXT", lastStarted(AudioService.class).getAction());
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, audio.getPlaylist().getCurrentIndex());

        // With the service on another playlist, next and previous only move this list's cursor.
        Playlist other = new Playlist.Builder(screen).build();
        audio.setPlaylist(other);
        int startedBefore = started.size();
        click(R.id.next);
        assertEquals(1, adapter().playlist.getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, adapter().playlist.getCurrentIndex());
        assertEquals(startedBefore, started.size());
    }
}
