/*
 * Control runs from onStartCommand through play to startTrack, which makes a fresh MediaPlayer.
 * onPrepared then starts playback and enters the foreground, and onCompletion either advances
 * through the playlist or stops. The static instance lets the playlist manager's worker thread
 * reach the service, and its calls are posted to a main-looper handler. A PLAY for a playlist not
 * yet held is parked in playNow, pendingPlaylistId and pendingLoadIntent until that playlist
 * arrives. Each state change is mirrored into the playlist and broadcast.
 */
package com.torvevio.said.ouledhouate.app.zrikaphone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. Clients bind with the START action and reach the
 * service through a ServiceBinder; PLAY, PAUSE, STOP, PREVIOUS and NEXT come as started intents.
 * Every change goes out as a local broadcast. While playing it is a foreground service.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from startTrack until onPrepared. Paused is entered only from Playing.
     * Stopped is the initial state and follows every stop().
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.torvevio.said.ouledhouate.app.zrikaphone.";
    private static final String ACTION_PREFIX = PREFIX + "audio.action.";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String CHANNEL_ID = "playback";
    /**
     * A single id for every startForeground call, so each new notification replaces the previous
     * one.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, which the playlist manager's static notifications reach. */
    private static AudioService instance;

    /** The track that PLAY starts when its intent names none, and that a pending autoplay starts. */
    public int trackIndex;
    /** Set while a PLAY for another playlist waits for that playlist to be loaded. */
    private boolean playNow;
    /**
     * The id of the playlist a waiting PLAY is for; cleared once that playlist is loaded.
     */
    private String pendingPlaylistId;
    /**
     * Sent to have the playlist manager load pendingPlaylistId, and sent again after that playlist
     * is expanded.
     */
    private PendingIntent pendingLoadIntent;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState playerState = PlaybackState.Stopped;
    /**
     * Kept from the last PLAY that carried it and included in every state broadcast.
     */
    private int playerType;
    private LocalBroadcastManager broadcaster;
    /**
     * Bound to the main looper, so work from the playlist manager's thread runs where the
     * service's callbacks run.
     */
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        // Set in onCreate, before any start command, so the static notify methods can find the
        // service.
        instance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.playback_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        release();
        // The field is cleared only while it still points at this service, so a newer instance
        // stays reachable.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so nothing happens.
        final String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            // Missing extras keep the current values. For example, a PLAY without TRACK_INDEX uses
            // trackIndex, which resumes a paused track if that is the current one.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, trackIndex);
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY with no playlist id, or with the current playlist's id, plays at once.
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                // Another playlist (the cache's autoplay): load it first, play in playlistLoaded.
                trackIndex = index;
                playNow = true;
                pendingPlaylistId = id;
                pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                sendLoadIntent();
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // PAUSE in any other state, such as Preparing, is ignored.
            if (playerState == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
                // Leaves the foreground state but keeps the notification shown.
                stopForeground(false);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action) && playlist != null) {
            startTrack(playlist.previous());
        } else if (getNextAction().equals(action) && playlist != null) {
            startTrack(playlist.next(Playlist.Trigger.MANUAL));
        }
        // The service is not recreated with a null intent after the system kills it.
        return START_NOT_STICKY;
    }

    /**
     * Called by the playlist manager's worker thread when it has loaded a playlist.
     */
    public static void notifyPlaylistLoaded(final Playlist loaded) {
        // instance is read once into a local, so the null check and the post use the same service.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(() -> service.playlistLoaded(loaded));
        }
    }

    /**
     * Called by the playlist manager's worker thread when it has expanded a playlist. A play waiting
     * for that playlist asks for it again: the manager loads it once it has saved the expansion.
     */
    public static void notifyPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null && expanded != null) {
            service.handler.post(() -> {
                if (service.isWaitingFor(expanded)) {
                    service.sendLoadIntent();
                }
            });
        }
    }

    private boolean isWaitingFor(Playlist other) {
        // playNow must still be true. After playlistLoaded has run it is false, so later loads of
        // the same id are ignored.
        return playNow && pendingPlaylistId != null && pendingPlaylistId.equals(other.id);
    }

    private void playlistLoaded(Playlist loaded) {
        if (isWaitingFor(loaded)) {
            // The waiting state is cleared before play, so a repeated load of the same playlist
            // doesn't restart it.
            playNow = false;
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(trackIndex);
        }
    }

    private void sendLoadIntent() {
        // With no load intent given, nothing is sent and the PLAY stays waiting.
        if (pendingLoadIntent != null) {
            try {
                pendingLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resumes a paused track when index is it (or -1); else starts index, or with an invalid index
     * the first track in play order.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Suppose track 2 is paused. PLAY with 2 or -1 resumes it, while PLAY with 5 starts track
        // 5 from the beginning.
        if (playerState == PlaybackState.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
            player.start();
            setState(PlaybackState.Playing);
            // Needed again because PAUSE left the foreground state.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            startTrack(playlist.isValidIndex(index) ? index : playlist.next(Playlist.Trigger.MANUAL));
        }
    }

    /**
     * Assets are opened in the playlist's folder and prepared at once; urls are prepared
     * asynchronously. Either way the player calls onPrepared, which starts the track.
     */
    private void startTrack(int index) {
        AudioItem item = playlist.getItem(index);
        // A null item leaves the player, current index and state as they were.
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // The old player is released before the new one is made, so at most one MediaPlayer
        // exists.
        release();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing and the new title are broadcast before the data source is set, so listeners
        // see them even when preparation fails at once.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTrackTitle()));
        try {
            if (item.isAsset()) {
                // The descriptor is closed as soon as setDataSource returns.
                try (AssetFileDescriptor afd = getAssets().openFd(item.getAssetPath(playlist.folder))) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                // This blocks the main thread until the local asset is ready. Network urls use
                // prepareAsync instead, so buffering doesn't block it.
                player.prepare();
            } else {
                player.setDataSource(item.url);
                player.prepareAsync();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Routed through onError, so a setup failure stops the service and reports the track
            // just as a player error would.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // -1 stops the service; any other index starts that track.
        int next = playlist == null ? -1 : playlist.next(Playlist.Trigger.TRACK_END);
        if (next == -1) {
            stop();
        } else {
            startTrack(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // The title is read before stop clears currentItem; read afterwards, the message would
        // show the no-track text.
        String title = getTrackTitle();
        stop();
        broadcast(new Intent(BROADCAST_ERROR)
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.playback_error, title)));
        // Returning true marks the error as handled, so MediaPlayer doesn't also call
        // onCompletion.
        return true;
    }

    private void stop() {
        release();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // Removes the notification together with the foreground state, then ends the started
        // service.
        stopForeground(true);
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            // Set to null so later calls of release, and the state checks before player use, skip
            // it.
            player = null;
        }
    }

    private void setState(PlaybackState state) {
        playerState = state;
        if (playlist != null) {
            // The playlist keeps a copy of the state for code that holds only the playlist.
            playlist.playerState = state;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        // Because every category on an intent must appear in a filter, receivers must list
        // CATEGORY_DEFAULT to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Opens the playlist's screen, or the app's launcher screen for a playlist that names none.
     */
    private Notification buildNotification() {
        Intent open = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(getPackageName());
        // A playlist naming a screen class replaces the launcher intent with one for that class.
        if (playlist != null && playlist.className != null) {
            open = new Intent().setClassName(this, playlist.className);
        }
        open.putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(getTrackTitle())
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlayNow(boolean playNow) {
        this.playNow = playNow;
    }

    public void seekTo(int position) {
        // Ignored in Preparing and Stopped, when there is no prepared player to seek.
        if (playerState == PlaybackState.Playing || playerState == PlaybackState.Paused) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public String getTrackTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // An empty or null title falls back to the url.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlayerState() {
        return playerState;
    }

    /** In milliseconds, -1 while unknown. */
    public int getPosition() {
        // The player is queried only in Playing or Paused, the states in which a prepared player
        // exists.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds, -1 while unknown (and for live streams). */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return playerState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlaybackState.Paused;
    }

    /**
     * Up and not busy with a track, so an auto-play never cuts into one.
     */
    public boolean isActive() {
        return playerState == PlaybackState.Stopped;
    }

    /** Playing from the network rather than from an asset. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public Playlist.ShuffleMode getDefaultOrder() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getDefaultRepeat() {
        return Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Ignored until a playlist is set.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }
}
