/*
 * Shows a playlist of audio tracks with transport controls and drives playback by sending intents
 * to a bound audio service, keeping the list, seek bar and title in step with that service. The
 * playlist is either built at once from four string-array resources or, when expandable, loaded,
 * expanded and saved by a separate playlist manager service that reports back through local
 * broadcasts. onStart binds the audio and cache services and registers three local receivers, and
 * onStop undoes all of it, so service references are only usable between those calls. Shuffle and
 * repeat modes are kept in a shared preferences file and pushed both to the local playlist and to
 * the service's playlist. A per-track context menu offers ringtone, notification and alarm
 * assignment behind two permission checks, a track info dialog filled by background tasks, sharing
 * and cache actions.
 */
package com.torvevio.said.ouledhouate.app.zrikaphone;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio238783 extends AndromoActivity implements
        View.OnClickListener
        , PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it, with this activity and a fixed tag,
     * whether an up navigation target exists.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Position of this class's name in the activity_000_classes array, worked out once in
     * onCreate; stays -1 when no entry matches, and is passed to ActivityTitles.getTitle for the
     * share text fallback.
     */
    int activityIndex = -1;
    /**
     * Last text written through setTrackTitle. It is saved across recreation, and several checks
     * compare it with the no_track string to decide whether a new title may overwrite what is
     * shown.
     */
    private String statusText;
    /**
     * True while the track info dialog should be visible: set in the runnable posted by
     * showTrackInfo, cleared by the dialog's OK and cancel handlers, and onPrepareDialog fills the
     * dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Pending assignment carried across a permission prompt or a trip to the system settings
     * screen: the code is 1, 2 or 3 and the index is the playlist position. Every path that
     * finishes or abandons the request puts both back to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private CacheListener cacheListener;
    /**
     * Taken from the return value of bindService rather than from onServiceConnected, so onStop
     * unbinds whenever the bind request was accepted, even if the connection never arrived.
     */
    private boolean cacheServiceBound;
    /**
     * Reused by showToast so that a new message replaces the text of the visible toast instead of
     * queueing another one.
     */
    private Toast toast = null;
    private AudioService audioService;
    /**
     * Tint for the transport buttons, time texts and the active state of the mode indicators;
     * applyTheme replaces this starting value from the toolbar theme or the palette swatch.
     */
    private int accentColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; applyTheme derives it
     * from accentColor through the toolbar theme.
     */
    private int iconColor = 0xDFFFFFFF;
    private LocalBroadcastManager localBroadcastManager;
    private boolean serviceBound = false;// set to true using onServiceConnected()
    /**
     * Set as soon as a bind to the audio service is requested, before any connection; together
     * with serviceBound it keeps onStart from binding a second time and tells onStop there is
     * something to unbind.
     */
    private boolean serviceStarted = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * True when the playlist comes through the playlist manager rather than straight from
     * resources; it decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * The refresh action, held only while needRefresh is true; when it is null,
     * startRefreshAnimation cannot animate and records the request in progressStarted instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh item; saved and restored with the instance state.
     */
    private boolean needRefresh;
    /**
     * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it once refreshMenuItem is available.
     */
    private boolean progressStarted;
    /**
     * When true, the next service connection or adapter refresh plays track 0; onCreate clears it
     * and each of those paths resets it after acting.
     */
    private boolean refreshPending;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainInstance;
    private AudioCacheService cacheService;
    /**
     * Background reconciliation of cache entries with the playlist, started each time the cache
     * service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and filled by
     * onPrepareDialog; its scroll view also supplies the offset saved in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, saved only while the dialog is showing and
     * reapplied after the dialog is prepared; showTrackInfo resets it to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Values shown in the track info dialog; each is saved and restored under its own key, and a
     * null or empty value hides the heading, divider and text of its row.
     */
    String trackInfoTitle
            , trackInfoAlbum
            , trackInfoArtist
            , trackInfoYear
            , trackInfoShoutcast
            , trackInfoDescription;
    /**
     * Track whose info is being fetched; it is non-null from the menu choice until showTrackInfo,
     * a cancel or a failure clears it, and when present in saved state onCreate forces a fresh
     * playlist load.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch, cancelled by the progress dialog's cancel handler and in onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * A live stream URL equal to this value makes isNewHtml return false, so the info dialog shows
     * empty stream info instead of starting a network task; it is restored from and written to the
     * instance state.
     */
    volatile String lastHtml;
    /**
     * Returns "audio_event": the lower-cased "Audio" followed by the suffix.
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; whichever of
     * onServiceConnected and refreshAdapter acts on it first resets it to -1 so the track is
     * started only once.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation captured during onCreate.
     */
    private int rotation = -1;
    /**
     * Builds the share text for an item. With title "Song", artist "A", no album and year "1999"
     * the inner text is "Song (A, 1999)"; with only an album "B" it is "Song (B)"; with no title
     * it is the raw URL, and with neither it is empty. The result is always passed through the
     * listening_to format, even when the inner text is empty.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String name = audioItem.title;
            if (name != null && name.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses appear only when at least one of artist, album or year is present,
                // and the present ones are joined with ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = name + " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = name;
                }
                // Items flagged to display their URL get it appended after a single space.
                if (audioItem.isUrlDisplayed()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.url;
                }
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.url;
                }
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }
    /**
     * Supplies the class names the base activity uses to resolve the parent screen.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClassNamesArray = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNamesArray;
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio238783_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * `which` is 1, 2 or 3 (ringtone, notification, alarm) and doubles as the permission request
     * code. It maps to RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM for
     * setItemAs, as does onRequestPermissionsResult; the two switches must stay in step.
     * getSoundTypeName accepts only those three types.
     */
    private void checkPermissionThenSet(final int which, final int trackIndex) {
        // The pending choice is stored before any prompt because the dialog listener and
        // onRequestPermissionsResult run later and only have these fields to go on.
        permissionRequestCode = which;
        permissionTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, the request is explained first; OK asks
            // for the permission with the stored code, while cancel, the negative button or
            // dismissing drops the pending choice.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the stored code rather than the parameter, so it uses
                                // whatever choice is pending when the button is pressed.
                                ActivityCompat.requestPermissions(Audio238783.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // The request code equals which, so onRequestPermissionsResult receives 1, 2 or 3
                // and picks the matching sound type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, which);
            }
        } else {
            // Storage access already granted: the sound is assigned at once and the pending state
            // cleared, with no callback involved.
            switch (which) {
                case 1:
                    setItemAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the return from the system write-settings screen, opened by
        // showWriteSettingsDialog, is handled here; every result still reaches the base class
        // afterwards.
        switch (requestCode) {
            case RC_WRITE_SETTINGS_PERMISSION:
                // If the user granted the setting, the stored choice is resumed through
                // checkPermissionThenSet, which may still need the storage permission; otherwise
                // the choice is dropped.
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        checkPermissionThenSet(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onClick(View view) {
        // Dispatches on the view id; each branch that talks to the service needs audioService to
        // be connected and otherwise does nothing, except prev and next which fall back to moving
        // the local selection.
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Hands this playlist to the service and plays from the playlist's current index, so with
        // current index 3 playback starts at track 3; with no playlist the index sent is 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.TRACK_INDEX", index);
                intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // If the service is playing this playlist it is told to step back; otherwise only the
            // local selection moves and the list is redrawn, and no audio starts.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same split as prev: the service steps forward when it plays this playlist, otherwise
            // the playlist advances locally with the manual trigger.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.Trigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as on,
            // so it is switched to SEQUENTIAL.
            Playlist.ShuffleMode playlistMode = getShuffleMode();
            if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                playlistMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(playlistMode, getString(R.string.audio_shuffle_is_on));
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(playlistMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for the new mode
            // each time.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Every receiver registered in onStart goes through this local manager, so only broadcasts
        // sent inside this app reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        int titleId = R.string.Audio238783_activity_title;
        setToolbarTitle(titleId);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id declared in their own layout, which
            // onToolbarSwatchReady later looks up to colour the background.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons may already have been looked up by updatePlayPauseButtons, so each is
        // fetched only while still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that item changes do not alter the list's size, which lets RecyclerView skip
        // relayout of the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Finds the first array entry that, prefixed with the package name and a dot, equals this
        // class's name; with entries "A" and "Audio238783" under this package the index is 1, and
        // with no match it stays -1.
        if (activityIndex == -1) {
            final String[] classNamesArray = getResources().getStringArray(R.array.activity_000_classes);
            final String thisClassName = getClass().getName();
            final String packageName = getPackageName();
            int thisIndex = -1;
            int index = 0;
            for (final String element : classNamesArray) {
                final String className = packageName + "." + element;
                if (thisClassName.equals(className)) {
                    thisIndex = index;
                    break;
                }
                ++index;
            }
            activityIndex = thisIndex;
        }
        // Set when a track info fetch was under way at save time; it makes the expandable load
        // below use a maximum age of 0.
        boolean downloadAsset = false;
        // Restores the keys written by onSaveInstanceState; any key that was not saved comes back
        // as null, false or 0.
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastHtml = icicle.getString("LastBad7Html");

            trackInfoItem = icicle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                downloadAsset = true;
            }
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

            statusText = icicle.getString("StatusText");
            // The saved title is pushed to the view at once so it appears before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStarted = icicle.getBoolean("StartProgressWhenActionReady");
            needRefresh = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names the index to start once the service and playlist are ready; -1
            // means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation, so a play-from-start request never survives recreation.
        refreshPending = false;
        // When the playlist manager is idle, the playlist is set up now: expandable playlists are
        // loaded through the manager and arrive later by broadcast, others are built from
        // resources immediately. While the manager is busy its result will arrive by broadcast, so
        // only the flags and the refresh animation are restored.
        if (!Audio238783_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefresh = true;
                // Uses a maximum age of 0 when the track info dialog was open or being fetched,
                // and one day otherwise.
                long maxAge = (showingTrackInfo || downloadAsset) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                // Builds the playlist from the four track arrays in resources and shows it
                // straight away through refreshAdapter.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio238783/playlist_720997_408968_238783";
                builder.source = Playlist.Builder.Source.RESOURCES;
                {
                    Resources resources = getResources();
                    String[] files = resources.getStringArray(R.array.Audio238783_track_files);
                    String[] titles = resources.getStringArray(R.array.Audio238783_track_titles);
                    String[] descriptions = resources.getStringArray(R.array.Audio238783_track_descriptions);
                    String[] trackTypes = resources.getStringArray(R.array.Audio238783_track_types);
                    builder.setTracks(files, titles, descriptions, trackTypes);
                }
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The modes come from the saved preferences, so a rebuilt playlist keeps the
                // user's last shuffle and repeat choice.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the flags are recomputed; after recreation they were already
            // restored from the bundle.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefresh = playlistExpandable;
            }
            // Resumes the refresh animation for an expansion still in progress; without a menu
            // item yet, it is only recorded in progressStarted.
            if (Audio238783_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout ad_layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, ad_layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyTheme resolve the accent colour from the toolbar theme;
        // onToolbarSwatchReady may later apply a palette colour instead.
        applyTheme(-1);
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog for the fetched info; the views are filled in onPrepareDialog, which runs
            // before every display.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so a later recreation does not bring
                // the dialog back.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            // Indeterminate dialog shown while an info task runs; onPrepareDialog starts the task
            // itself.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running task and removes the dialog, so the next showDialog
                // builds a new one and onPrepareDialog starts a fresh fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is on, the share item is forced onto the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for playlists that can be refreshed, and a refresh animation
        // requested before the menu existed starts now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The inflater is passed on so the base class can add its own items to the same menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    @Override
    public final void onItemClick(int index) {
        // Negative indices come from taps that do not map to a track and are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int index) {
        // Every entry stores the track index as its item id and the action as its group id, which
        // onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                String title = audioItem.title;
                menu.setHeaderTitle(title);
                menu.add(MENU_GROUP_AUDIO_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony, since setItemAs
            // refuses ringtones elsewhere.
            if (ringtoneEnabled && isVoiceCapable()) {
                menu.add(MENU_GROUP_AUDIO_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(MENU_GROUP_AUDIO_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(MENU_GROUP_AUDIO_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_AUDIO_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index; -1 means the entry does not belong to a track and
        // goes to the base class.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Codes 1, 2 and 3 passed below match the switch in onRequestPermissionsResult; without
        // write-settings access the user is first sent to the system screen.
        final int menu_group_id = item.getGroupId();
        switch (menu_group_id) {
            case MENU_GROUP_AUDIO_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(1, position);
                    } else {
                        showWriteSettingsDialog(1, position);
                    }
                }
                return true;
            case MENU_GROUP_AUDIO_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(2, position);
                    } else {
                        showWriteSettingsDialog(2, position);
                    }
                }
                return true;
            case MENU_GROUP_AUDIO_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(3, position);
                    } else {
                        showWriteSettingsDialog(3, position);
                    }
                }
                return true;
            // The chosen item is recorded and the progress dialog opened; onPrepareDialog for that
            // dialog picks the item up and starts the fetch.
            case MENU_GROUP_AUDIO_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            // The text comes from getNowPlayingText, falling back to the activity title if it is
            // empty; a missing item or playlist shows an error toast and nothing is shared.
            case MENU_GROUP_AUDIO_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);
                            // Fallback example: with an empty text and activity title "Radio", the
                            // share text becomes the listening_to format applied to "Radio".
                            if (text.length() == 0) {
                                String title = ActivityTitles.getTitle(this, activityIndex);
                                text = getString(R.string.listening_to, title);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Downloads a track and plays it when done: the play intent is wrapped in a
            // PendingIntent that the cache side fires on completion. Only cacheable items that are
            // not live streams qualify.
            case MENU_GROUP_AUDIO_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        // Separate request codes keep this PendingIntent and the playlist load one
                        // below from being matched to each other, since PendingIntents with equal
                        // intents and codes are reused.
                        int requestCode = RequestCodes.next();
                        final int flags = 0;
                        String url = audioItem.url;
                        String title = audioItem.title;
                        Intent intent = null;
                        Intent playLoadIntent = null;
                        PendingIntent pendingIntent = null;
                        intent = new Intent("com.torvevio.said.ouledhouate.app.zrikaphone.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.TRACK_INDEX", position);
                        intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.PLAYLIST_MANAGER_PREFIX", Audio238783_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.TITLE", title);
                        }
                        // The play intent also carries a pending load of the saved playlist file,
                        // so the service can reload this playlist when it is started from the
                        // download.
                        playLoadIntent = Audio238783_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent loadPlaylistIntent = PendingIntent.getService(
                                this
                                , RequestCodes.next()
                                , playLoadIntent
                                , flags);
                        intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
                        pendingIntent = PendingIntent.getService(
                                this
                                , requestCode
                                , intent
                                , flags);
                        // With the cache service bound the download is requested directly;
                        // otherwise the service is started with a DOWNLOAD intent that carries the
                        // same autoplay PendingIntent.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(url, false, true, pendingIntent);
                            } else {
                                intent = new Intent(
                                        "com.torvevio.said.ouledhouate.app.zrikaphone.AudioCache.action.DOWNLOAD"
                                        , null
                                        , this.getApplicationContext()
                                        , AudioCacheService.class);
                                intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FROM_URI", url);
                                intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.AUTOPLAY", true);
                                intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Queues a download without autoplay; the bound service is used when available,
            // otherwise it is started with AUTOPLAY false.
            case MENU_GROUP_AUDIO_QUEUE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.url);
                            return true;
                        }
                        Intent intent = new Intent(
                                "com.torvevio.said.ouledhouate.app.zrikaphone.AudioCache.action.DOWNLOAD"
                                , null
                                , this.getApplicationContext()
                                , AudioCacheService.class);
                        intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.AUTOPLAY", false);
                        this.startService(intent);
                        return true;
                    }
                }
                return true;
            // Cancels only when the cache map reports the URL as QUEUED or DOWNLOADING; the cancel
            // goes to the downloader with the URL, the current time and the open cache file name.
            case MENU_GROUP_AUDIO_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String url = audioItem.url;
                        if (cacheService.cacheMap != null && url != null && url.length() > 0) {
                            CacheItem.Status status = cacheService.cacheMap.getStatus(url);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent intent = new Intent(
                                        "com.torvevio.said.ouledhouate.app.zrikaphone.FileDownloader.action.CANCEL"
                                        , null
                                        , cacheService.getApplicationContext()
                                        , FileDownloader.class);
                                intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FROM_URI", url);
                                intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.TIMESTAMP", System.currentTimeMillis());
                                intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
                                cacheService.startService(intent);
                                return true;
                            }
                        }
                    }
                }
                return true;
            // Both groups start the chosen track the same way as a tap on the list.
            case MENU_GROUP_AUDIO_PLAY_TRACK:
            case MENU_GROUP_AUDIO_START_TRACK:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the service is on this playlist and the chosen position
            // is its current track; in every case the selection counts as handled.
            case MENU_GROUP_AUDIO_PAUSE_TRACK:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.trackIndex = 0;
                    audioService.setPlayNow(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            case MENU_GROUP_AUDIO_STOP_TRACK:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.trackIndex = 0;
                    audioService.setPlayNow(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            // For the current track the service seeks to 0 and the cache entry's position is
            // reset; for any other track only the cache entry is reset, which needs the cache
            // service. The list is redrawn when either happened.
            case MENU_GROUP_AUDIO_RESTART_TRACK:
                if (audioService != null && playlist != null) {
                    boolean restart = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.trackIndex = 0;
                        audioService.setPlayNow(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.queueItem(playlist.getUrl(position), 0);
                        }
                        restart = true;
                    } else if (cacheService != null) {
                        cacheService.queueItem(playlist.getUrl(position), 0);
                        restart = true;
                    }
                    if (restart) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Deletes the cached file through the bound cache service, or by starting it with a
            // DELETE intent when not bound.
            case MENU_GROUP_AUDIO_DELETE_CACHE_FILE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.url);
                            return true;
                        }
                        Intent intent = new Intent(
                                "com.torvevio.said.ouledhouate.app.zrikaphone.AudioCache.action.DELETE"
                                , null
                                , this.getApplicationContext()
                                , AudioCacheService.class);
                        intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FROM_URI", audioItem.url);
                        this.startService(intent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    @Override
    protected void onDestroy() {
        // The info task is cancelled so its callback cannot touch a destroyed activity; the
        // service connection itself was already released in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final int menuItemId = item.getItemId();
        switch (menuItemId) {
            // Saves the list position first, then asks the manager to rebuild the playlist from
            // resources.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle choices leave handled false, so the base class also receives these ids.
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(playlistMode, null);
                break;
            case R.id.shuffle_mode_on:
                playlistMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(playlistMode, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices are applied only when a playlist exists; otherwise they fall
                // through to the base class.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Prefers the service's current title unless it is the no_track text, adding the URL
            // when the item displays it; without a service track it uses the local current item,
            // and with nothing at all the activity title.
            case R.id.share:
                String shareText = "";
                // Example: service title "Song" with a displayed URL gives the listening_to text
                // for "Song", a space, and the URL.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrlDisplayed()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = getNowPlayingText(audioItem);
                }
                if (shareText.length() == 0) {
                    String title = ActivityTitles.getTitle(this, activityIndex);
                    shareText = getString(R.string.listening_to, title);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainInstance = false;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Filling happens only while showingTrackInfo is set, so a dialog restored after its
            // dismissal is not refilled with stale values.
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = null;
                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // A missing or empty title is replaced by the track_has_no_title
                            // string; unlike the other rows, the title row is never hidden.
                            String title = (trackInfoTitle == null
                                    || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title)
                                    : trackInfoTitle;
                            textView.setText(title);
                        }
                        // Artist, album, year, stream info and description rows follow the same
                        // rule: heading, divider and text become visible with a non-empty value
                        // and are hidden with GONE otherwise.
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The saved scroll offset is applied in a posted runnable so that
                                // it runs after the dialog content has been laid out.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(() -> scrollView.scrollTo(0, trackInfoScrollY));
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
            {
                // The field is copied first because the branches below clear or overwrite it while
                // the local copy is still needed.
                final AudioItem audioItem = trackInfoItem;
                // With no item, for example after a cancel, a runnable is posted to deal with the
                // missing info instead of starting a task.
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new MissingTrackInfoRunnable(this));
                    }
                    break;
                }
                // Live streams fetch URL info only when isNewHtml accepts the URL; otherwise the
                // dialog is shown at once with empty stream info.
                if (audioItem.type.isLive()) {
                    if (isNewHtml(audioItem.url)) {
                        trackInfoItem = audioItem;
                        final UrlInfoListener listener = new UrlInfoListener(this, audioItem);
                        UrlInfoTask task = new UrlInfoTask(listener);
                        metadataTask = task;
                        task.execute(audioItem.url);
                        break;
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                        break;
                    }
                } else {
                    trackInfoItem = audioItem;
                    final StreamInfoListener listener = new StreamInfoListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        metadataTask = task;
                        try {

                            String url = audioItem.url;
                            String folder = playlist.folder;
                            // The asset path is the URL under the playlist folder: folder "music"
                            // and URL "a.mp3" give "music/a.mp3"; an empty or null folder leaves
                            // the URL as is.
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new AssetFailureRunnable(this, audioItem));
                            }
                        }
                    } else {
                        final StreamInfoTask task = new StreamInfoTask(listener);
                        metadataTask = task;
                        task.execute(audioItem.url);
                    }
                    break;
                }
            }
            default:
                break;
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = null;
        SubMenu subMenu = null;
        // Checks the submenu entry that matches the stored shuffle mode: SEQUENTIAL checks off,
        // every other mode checks on.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Repeat defaults to the off entry; only ONE_TRACK and ALL_TRACKS choose another.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The stored track index is used because the permission result carries only the
                // code, not the track.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, granted or not, so a denied request leaves nothing
        // pending.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists resync: an expanded status triggers a new expansion, a saved
        // status reloads the file with a one-day maximum age, and any other status leaves the
        // playlist alone.
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio238783_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is handing state to its successor; onPause resets the flag.
        retainInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The in-flight item is saved so that onCreate can tell a fetch was under way when the
        // activity was recreated.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing; otherwise the key is absent
        // and restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on every start so a change made elsewhere takes effect when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with BIND_AUTO_CREATE, which creates the service if needed; the START action and
        // player type travel in the bind intent.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            final Intent intent = new Intent("com.torvevio.said.ouledhouate.app.zrikaphone.audio.action.START"
                    , null
                    , this, AudioService.class);
            intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Skipped while a previous bind is still recorded, so repeated starts do not stack
        // connections.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent("com.torvevio.said.ouledhouate.app.zrikaphone.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, and onStop nulls
        // the fields, so each start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.torvevio.said.ouledhouate.app.zrikaphone.broadcast.STATE_CHANGED");
            filter.addAction("com.torvevio.said.ouledhouate.app.zrikaphone.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torvevio.said.ouledhouate.app.zrikaphone.broadcast.POSITION_CHANGED");
            filter.addAction("com.torvevio.said.ouledhouate.app.zrikaphone.broadcast.TRACK_CHANGED");
            filter.addAction("com.torvevio.said.ouledhouate.app.zrikaphone.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(SET_RINGTONE_BROADCAST);
            filter.addAction(SET_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.torvevio.said.ouledhouate.app.zrikaphone.Audio238783.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torvevio.said.ouledhouate.app.zrikaphone.Audio238783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torvevio.said.ouledhouate.app.zrikaphone.Audio238783.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torvevio.said.ouledhouate.app.zrikaphone.Audio238783.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torvevio.said.ouledhouate.app.zrikaphone.Audio238783.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the service connects, so the controls first appear disabled and are
        // refreshed again in onServiceConnected.
        updateControls();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, which would write it anyway.
        if (playlistExpandable) {
            if (!Audio238783_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The sync task reads this activity's services, which are unbound below, so it is stopped
        // first.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still in flight, or one whose service disconnected, is unbound as well. Both
        // flags are reset so the next onStart binds again.
        if (serviceBound || serviceStarted) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so later code looks them up again after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int accentColor) {
        // -1 means no vibrant colour was found, and the controls keep their current background.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // applyTheme treats -1 as a request to fall back to the toolbar theme colour.
        applyTheme(accentColor);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Group ids for the track context menu; each action needs a distinct value because
     * onContextItemSelected dispatches on the group alone.
     */
    private static final int MENU_GROUP_AUDIO_RINGTONE = 1;
    private static final int MENU_GROUP_AUDIO_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_AUDIO_ALARM_SOUND = 3;
    private static final int MENU_GROUP_AUDIO_SHARE = 4;
    private static final int MENU_GROUP_AUDIO_TRACK_INFO = 6;
    private static final int MENU_GROUP_AUDIO_DOWNLOAD = 11;
    private static final int MENU_GROUP_AUDIO_QUEUE_DOWNLOAD = 12;
    private static final int MENU_GROUP_AUDIO_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_AUDIO_PLAY_TRACK = 14;
    private static final int MENU_GROUP_AUDIO_START_TRACK = 15;
    private static final int MENU_GROUP_AUDIO_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_AUDIO_STOP_TRACK = 17;
    private static final int MENU_GROUP_AUDIO_RESTART_TRACK = 18;
    private static final int MENU_GROUP_AUDIO_DELETE_CACHE_FILE = 19;
    /**
     * Playlist file given to the playlist manager for load, save and expand.
     */
    private static final String PLAYLIST_FILENAME = "Audio238783_playlist.json";
    /**
     * Cache file the cache service is switched to when it connects.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Older per-activity cache file; when the service can find it, its contents are merged into
     * the main cache and the file deleted.
     */
    private static final String ACTIVITY_CACHE_FILENAME = "Audio238783_cache.dat";
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean titleVisible = false;
    /**
     * Created on the thread that constructs the activity, so posted runnables run on the UI
     * thread; task callbacks use it to change dialogs.
     */
    private final Handler handler = new Handler();
    private static final String SET_RINGTONE_BROADCAST = "com.torvevio.said.ouledhouate.app.zrikaphone.SetRingtoneService.RINGTONE_SET";
    private static final String SET_RINGTONE_ERROR = "com.torvevio.said.ouledhouate.app.zrikaphone.SetRingtoneService.ERROR";
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int RC_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * These three keys live in the activity's own getPreferences file, written by savePreferences
     * and read by refreshAdapter.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX = "listIndex";
    /**
     * These two keys live in the fixed-name file from getPrefs and hold enum names parsed back
     * with valueOf.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Registered in onStart for the ringtone-set and ringtone-error broadcasts; it matches both
     * actions and does nothing further with them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (SET_RINGTONE_BROADCAST.equals(action)) {
            } else if (SET_RINGTONE_ERROR.equals(action)) {
            }
        }
    }
    /**
     * Delay in milliseconds between seek bar updates while a track plays.
     */
    private final static long PROGRESS_DELAY = 1000L;
    // Toggles the current time view while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each run flips the time view between visible and invisible; titleVisible holds the
            // state to apply next.
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Reads the service's position into the seek bar and time text, and posts itself again one
     * second later only while the service is playing, so the loop ends on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means none is known; the seek bar clamps -1 to its minimum
                    // and the time reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeText = TimeFormatter.format(position);
                        setCurrentTime(timeText);
                    } else {
                        seekBar.setProgress(position);
                        String timeText = "0:00";
                        setCurrentTime(timeText);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, PROGRESS_DELAY);
                    }
                }
            }
        }
    };
    /**
     * Adopts the service's playlist when it matches ours, so both sides share one object and its
     * current index; otherwise gives the service our playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder holds a reference to the service instance, which is read directly since
            // both run in the same process.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            updateControls();
            // A paused track on this playlist makes the time blink as soon as the activity
            // reconnects.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service playlist that is missing or empty is replaced with ours; a non-empty
                // one that does not match is left playing untouched.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.matches(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setPlayNow(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setPlayNow(false);
                }
                // Deferred play requests run here because playTrack needs the service; the launch
                // track takes priority over a pending restart from track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateModeIndicators();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference, and onStop still
            // unbinds because serviceStarted stays set.
            serviceBound = false;
        }
    };
    /**
     * Switches the cache service to this activity's cache file, merges the older per-activity file
     * if present, then starts a sync of cache entries against the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            // If a cache is open under another non-empty name, it is saved and closed before
            // switching with false; a cache map without a name switches with true; no cache map at
            // all switches with false.
            if (CACHE_FILENAME.length() > 0) {
                if (cacheService.cacheMap != null) {
                    if (!CACHE_FILENAME.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.setCurrentFilename(CACHE_FILENAME, true);
                        } else {
                            // Save and close the previously open cache before switching files
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.closeCache(cacheService.currentFilename);
                            cacheService.setCurrentFilename(CACHE_FILENAME, false);
                        }
                    }
                } else {
                    cacheService.setCurrentFilename(CACHE_FILENAME, false);
                }
            }
            // The loader merges the per-activity file into the current cache and deletes it; this
            // is skipped when that file is already the current one or cannot be found.
            if (ACTIVITY_CACHE_FILENAME.length() > 0 && !AudioCacheService.isNotFound(cacheService, ACTIVITY_CACHE_FILENAME)
                    && !ACTIVITY_CACHE_FILENAME.equals(cacheService.currentFilename)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FILENAME", ACTIVITY_CACHE_FILENAME);
                intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio238783.this;
            cacheTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Disconnection clears the bound flag so the next onStart binds again.
            cacheServiceBound = false;
            cacheListener = null;
        }
    };
    /**
     * These setters look their view up on first use and keep it; onStop clears some of them so
     * they are found again after a restart.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }
    private void setTrackTitle(String titleText) {
        // The text is recorded even when the view is missing, so saved state and the no_track
        // checks still see it.
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }
    private void updateControls() {
        // The seek bar is looked up again on every call because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only when the service plays this playlist; otherwise
            // everything is reset to the no_track state.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown one only when nothing is shown yet or
                    // the no_track text is; playTrack clears trackTitleView to force this.
                    if ((trackTitleView == null)
                            || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getTrackTitle();
                        setTrackTitle(trackTitle);
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeText = TimeFormatter.format(position);
                        setCurrentTime(timeText);
                    } else {
                        seekBar.setProgress(0);
                        String timeText = "0:00";
                        setCurrentTime(timeText);
                    }
                    String timeText = null;
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTime(timeText);
                    // The progress loop starts only while playing; progressRunnable stops posting
                    // itself once playback stops.
                    boolean playerIsPlaying = audioService.isPlaying();
                    if (playerIsPlaying) {
                        seekBar.postDelayed(progressRunnable, PROGRESS_DELAY);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the service only while this playlist is playing, but the time
                // text follows the drag either way.
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormatter.format(progress);
                            setCurrentTime(timeText);
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(listener);
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // No service or another playlist: controls are disabled, times zeroed, the title
                // set to no_track, blinking stopped and the list redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                String timeText = "0:00";
                setCurrentTime(timeText);
                setTotalTime(timeText);
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only for this playlist, so another playlist's playback still shows the
        // play button here; exactly one of play and pause is visible.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * The running flag stops a second schedule while one blink is already pending.
     */
    private void startBlink() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.delay);
                blinker.running = true;
            }
        }
    }
    /**
     * Removes the pending blink and forces the time visible; nothing happens while currentTimeView
     * has not yet been looked up.
     */
    private void stopBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.handler.removeCallbacks(blinker.runnable);
                blinker.running = false;
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Zeroes the seek bar and time text, looking up the seek bar if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    /**
     * Used by most controls to decide whether an action goes to the service or stays local; it is
     * true only with both a service and a playlist that matches the service's one.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThis = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
        return playingThis;
    }
    /**
     * The stored path is resolved to a real file through the cache service; an empty or null path
     * counts as missing.
     */
    private boolean cacheFileExists(String filePath) {
        return cacheService != null && filePath != null && filePath.length() > 0
                && new File(cacheService.getCacheFile(filePath)).exists();
    }
    // Hands the reloaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service playlist the new one is simply handed over; otherwise the service's
        // current track is carried into the new list first.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // Equality is judged field by field, including items and shuffle order, when the
                // local playlist is a different object from the service's.
                Playlist current = playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equal(servicePlaylist.title, current.title)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.url, current.url)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.expandMode, current.expandMode)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.className, current.className)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                // If the playlists differ and the service's playlist does not match the new one,
                // the service keeps its own playlist and nothing is handed over.
                if (!same) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only when it still points at the item
                    // being played; otherwise the item is searched for in the new list.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = currentItem.url;
                                if (newPlaylist.items != null && url != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index not found stays -1 and the new playlist's current index is left
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist inherits the service's player state so the list shows the right
                // play or pause state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }
    /**
     * Applies playback broadcasts to the controls and list; all of them are ignored while the
     * service is on another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.torvevio.said.ouledhouate.app.zrikaphone.broadcast.STATE_CHANGED".equals(action)) {
                final String type = intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.STATE");
                intent.getIntExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for any other
                // string or for null.
                switch (AudioService.PlaybackState.valueOf(type)) {
                    // Preparing shows the new title and the pause button and zeroes the progress.
                    case Preparing:
                        if (audioService != null) {
                            String text = audioService.getTrackTitle();
                            setTrackTitle(text);
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped zeroes progress, shows play, stops blinking and blanks the title
                    // unless it already reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes all controls, which also restarts the progress loop.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused shows play and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so row indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.torvevio.said.ouledhouate.app.zrikaphone.broadcast.POSITION_CHANGED".equals(action)) {
                // Jumps the seek bar and time text to the position the service reports.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTime(timeText);
                }
            } else if ("com.torvevio.said.ouledhouate.app.zrikaphone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.NOW_PLAYING_TEXT");
                // A non-empty text is blanked when the service is stopped and a title other than
                // no_track is shown; an empty or missing text shows no_track.
                if (title != null && title.length() != 0) {
                    if (audioService != null
                            && audioService.getPlayerState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ("com.torvevio.said.ouledhouate.app.zrikaphone.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.torvevio.said.ouledhouate.app.zrikaphone.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String error = intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }
    /**
     * Applies playlist manager results: loaded and expanded playlists replace the local one, a
     * failed load triggers an expansion, and errors stop the refresh animation where needed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.torvevio.said.ouledhouate.app.zrikaphone.Audio238783.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, so it reflects whether the service was
                // idle or on the old playlist.
                final boolean playThis = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist takes the user's saved modes rather than those stored with
                // it.
                Playlist newPlaylist = Audio238783_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // Saving at once writes the playlist with the modes just applied.
                    savePlaylist();
                    if (playThis) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.torvevio.said.ouledhouate.app.zrikaphone.Audio238783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded from the file, so the playlist is rebuilt from
                // resources.
                expandPlaylist();
            } else if ("com.torvevio.said.ouledhouate.app.zrikaphone.Audio238783.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playThis = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // This local variable shadows the field, which is therefore reached through the
                // outer instance below.
                Playlist playlist = Audio238783_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio238783.this.playlist = playlist;
                    Audio238783.this.playlist.repeatMode = repeatMode;
                    Audio238783.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio238783.this.playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // Unlike the loaded case there is no save here, since expandPlaylist asked the
                    // manager to save after expanding.
                    if (playThis) {
                        audioService.setPlaylist(Audio238783.this.playlist);
                        audioService.trackIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.torvevio.said.ouledhouate.app.zrikaphone.Audio238783.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.torvevio.said.ouledhouate.app.zrikaphone.Audio238783.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf and must name a PlaylistStatus constant.
                String statusName = intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        // Only a failed expansion ends the refresh animation; the other error
                        // statuses change nothing.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Clears the fetch state at once and posts the dialog switch to the handler: close the
     * progress dialog, fill the fields, reset the scroll and show the info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            Runnable runnable = () -> {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                fillTrackInfo(audioItem, info);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewHtml(audioItem.url);
            };
            handler.post(runnable);
        }
    }
    /**
     * Fills the dialog fields; artist, album and year are always emptied, so those rows stay
     * hidden.
     */
    private void fillTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        String shoutcast = "";
        // Compared by identity with the shared empty instance, so only a real result adds stream
        // details.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            String trackTitle = audioItem.title;
            String streamName = info.getName();
            // With a stream name the title gains it after a blank line: title "Live" and name
            // "Radio" give "Live", an empty line, then "Radio".
            trackTitle = streamName.length() > 0 ? trackTitle + lineSeparator + lineSeparator + streamName : trackTitle;
            trackInfoTitle = trackTitle;
            shoutcast += getString(
                    (info.online != 0)
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline
            ) + lineSeparator;
            shoutcast += getString(
                    R.string.metadata_current_listeners
                    , info.currentListeners
                    , info.uniqueListeners
            ) + lineSeparator;
            shoutcast += getString(
                    R.string.metadata_peak_listeners
                    , info.peakListeners
            ) + lineSeparator;
            shoutcast += getString(
                    R.string.metadata_max_listeners
                    , info.maxListeners
            ) + lineSeparator;
            shoutcast += getString(
                    R.string.metadata_bitrate
                    , info.bitrate
            );
        } else {
            String trackTitle = audioItem.title;
            trackInfoTitle = trackTitle;
        }
        trackInfoShoutcast = shoutcast;
        // The description is copied as is, and a null or empty one hides its row.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }
    private void applyTheme(int baseColor) {
        // -1 means take the accent from the toolbar theme; if no theme resolves, the previous
        // accent stays.
        if (baseColor == -1) {
            int themeId = ActivityUtils.getThemeResource(this
                    , R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ActivityUtils.getBaseColor(ActivityUtils.resolveTheme(this, themeId));
            }
        } else {
            accentColor = baseColor;
        }
        // The indicator colour starts as the accent and is replaced by the theme's alternate
        // colour when the theme resolves.
        iconColor = accentColor;
        int themeId = ActivityUtils.getThemeResource(this
                , R.attr.toolbar_theme);
        if (themeId != 0) {
            iconColor = ActivityUtils.getAlternateColor(ActivityUtils.resolveTheme(this, themeId), accentColor);
        }
        // Transport buttons and time texts take the accent; the shuffle and repeat indicators take
        // the icon colour until updateModeIndicators recolours them.
        ImageView buttonView = null;
        buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = null;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        buttonView = (ImageView) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }
    /**
     * SHUFFLE tints the indicator with the accent and keeps its drawable; any other mode resets
     * the drawable and uses the icon colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color = iconColor;
            switch (mode) {
                case SEQUENTIAL:
                    color = iconColor;
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * OFF uses the plain repeat icon in the icon colour, ONE_TRACK the repeat-one icon in the
     * accent, ALL_TRACKS the plain icon in the accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            int color = iconColor;
            switch (mode) {
                case OFF:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(ActivityUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * The manager loads the saved playlist file asynchronously and answers with a loaded or
     * not-loaded broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long max_age) {
        Intent intent = new Intent("com.torvevio.said.ouledhouate.app.zrikaphone.Audio238783.PlaylistManager.action.LOAD", null
                , this, Audio238783_PlaylistManager.class);
        intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age);
        startService(intent);
    }
    private void savePlaylist() {
        Intent intent = new Intent("com.torvevio.said.ouledhouate.app.zrikaphone.Audio238783.PlaylistManager.action.SAVE", null
                , this, Audio238783_PlaylistManager.class);
        intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The SAVE intent carries only the file name, so the playlist to save is handed over
        // before the service starts.
        Audio238783_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    private void expandPlaylist() {
        Intent intent = new Intent("com.torvevio.said.ouledhouate.app.zrikaphone.Audio238783.PlaylistManager.action.EXPAND", null
                , getApplicationContext(), Audio238783_PlaylistManager.class);
        // Seeds the manager with a trackless playlist holding the id and the current modes; the
        // tracks come from the resource arrays whose ids are sent next.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio238783/playlist_720997_408968_238783";
        {
            builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.className = getClass().getName();
            Playlist playlist = builder.build();
            Audio238783_PlaylistManager.setCurrentPlaylist(playlist);
        }
        int filesResourceId = R.array.Audio238783_track_files;
        int titlesResourceId = R.array.Audio238783_track_titles;
        int descriptionsResourceId = R.array.Audio238783_track_descriptions;
        int typesResourceId = R.array.Audio238783_track_types;
        intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.PlaylistManager.extra.FILES_RES_ID", filesResourceId);
        intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.PlaylistManager.extra.TITLES_RES_ID", titlesResourceId);
        intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResourceId);
        intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResourceId);
        intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves the expanded result itself, which is why the expanded broadcast
        // handler does not save.
        intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation runs until an expanded or expansion-error broadcast stops it.
        startRefreshAnimation();
    }
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as its item click and context menu
        // listener, and afterwards only receives the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this
                    , this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the first fully visible row saved by savePreferences, or to the top when
        // none was saved.
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            boolean matching = false;
            if (autoPlayTrack >= 0) {
                matching = playlist.matches(audioService.getPlaylist());
                // A pending track starts when the service reports active, or when it is paused on
                // a different playlist; a pause on this playlist is left alone.
                if (audioService.isActive() ||
                        (audioService.isPaused() && !matching)) {
                    playTrack(autoPlayTrack);
                }
                // Reset whether or not it played, so a later refresh does not start it again.
                autoPlayTrack = -1;
            } else if (refreshPending) {
                matching = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive() ||
                        (audioService.isPaused() && !matching)) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so refreshPending is left as it was.
                return;
            }
            refreshPending = false;
        }
    }
    /**
     * Selects and plays one track: the local index is set, the service gets this playlist and a
     * play intent for that index, and the bind happens now if the service is not yet bound.
     */
    private void playTrack(int selectedIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(selectedIndex);
        }
        AudioItem audioItem = null;
        // The item is checked through the adapter's playlist; an index that yields no item there
        // starts nothing.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.playlist != null ? playlistAdapter.playlist.getItem(selectedIndex) : null;
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setPlayNow(false);
                Intent intent = new Intent(audioService.getPlayAction()
                        , null, this, audioService.getClass());
                intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.TRACK_INDEX", selectedIndex);
                startService(intent);
                // Clearing the view reference makes updateControls treat the title as unset and
                // load the service's title for the new track.
                trackTitleView = null;
                // When not yet bound, the same intent is used to bind, and onServiceConnected
                // refreshes the controls.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored name defaults to SEQUENTIAL, and valueOf throws if the stored text names
            // no constant.
            String name = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        // valueOf never returns null, so these fallbacks are reached only when no preferences
        // object is available.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getDefaultOrder();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * Applies a shuffle mode to the local and service playlists, updates the indicator, stores the
     * mode and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            if (playlist != null) {
                playlist.shuffleMode = mode;
                if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
            }
        }
        // The service's playlist may be a different object, so it receives the mode as well.
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            boolean shuffled = false;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The local shuffle order is copied when its size equals the service's item
                    // count, or when the service list is empty, so both play in the same order;
                    // with 10 entries against 12 items, the service shuffles on its own instead.
                    if (playlist != null
                            && playlist.shuffleOrder != null
                            && (audioServicePlaylist.items == null || audioServicePlaylist.items.size() == 0
                            || playlist.shuffleOrder.size() == audioServicePlaylist.items.size())) {
                        audioServicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        shuffled = true;
                    }
                }
                if (!shuffled) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so a following getShuffleMode already reads the new value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String name = mode.name();
                editor.putString(PLAYLIST_MODE, name);
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        // As with shuffle, these fallbacks run only without a preferences object.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getDefaultRepeat();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    private void setRepeatMode(final Playlist.RepeatMode mode, String message) {
        // The service and the local playlist both get the mode; without a service only the local
        // copy and the preference change.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String name = mode.name();
                editor.putString(REPEAT_MODE, name);
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * A fixed-name file, unlike getPreferences in savePreferences, which is tied to this
     * activity's class name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.torvevio.said.ouledhouate.app.zrikaphone.AudioActivity", Context.MODE_PRIVATE);
    }
    private void savePreferences() {
        int listIndex = 0;
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible; without a
            // layout manager nothing is saved.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
        } else {
            return;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX, listIndex);
                if (playlist != null) {
                    // The player state is stored by enum name together with the current index.
                    editor.putString(PLAYER_STATE, playlist.playerState.name());
                    int currentTrack = playlist.getCurrentIndex();
                    editor.putInt(CURRENT_TRACK, currentTrack);
                }
                editor.commit();
            }
        }
    }
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and its text replaced for each message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener
            , DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener);
        // Cancel button shares the confirm listener
        builder.setNegativeButton(android.R.string.cancel, listener);
        // Dismissing the dialog by back or outside touch reaches the cancel listener instead of
        // the button listener.
        builder.setOnCancelListener(cancelListener).create().show();
    }
    /**
     * Stores the pending choice, then asks the user to open the system screen that grants this app
     * permission to change system settings.
     */
    private void showWriteSettingsDialog(final int which, final int trackIndex) {
        String title = null;
        DialogInterface.OnClickListener listener = null;
        DialogInterface.OnCancelListener cancelListener = null;
        permissionRequestCode = which;
        permissionTrackIndex = trackIndex;
        listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The intent targets this app's own package, and the outcome comes back
                        // through onActivityResult with RC_WRITE_SETTINGS_PERMISSION.
                        Uri data = Uri.parse("package:com.torvevio.said.ouledhouate.app.zrikaphone");
                        intent.setData(data);
                        startActivityForResult(intent, RC_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        title = getString(R.string.write_settings_permission_request);
        showConfirmDialog(title, listener, cancelListener);
    }
    private boolean canWriteSettings() {
        boolean can_write = true;
        // From API 23 the user must grant write-settings access explicitly; earlier versions are
        // always allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can_write = Settings.System.canWrite(this);
        } else {
            can_write = true;
        }
        return can_write;
    }
    private boolean isVoiceCapable() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as capable; only a reported phone type of NONE counts
        // as not capable.
        boolean capable = (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return capable;
    }
    private String getSoundTypeName(int which) {
        int res = -1;
        switch (which) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                // Any value other than the three RingtoneManager types throws an
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + which);
        }
        return getString(res);
    }
    /**
     * Requires mounted external storage. Live streams are refused, and ringtones are refused on
     * devices that are not voice capable. `which` must be RingtoneManager's TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM, or getSoundTypeName throws in the refusal paths.
     */
    private void setItemAs(final int index, final int which) {
        // External storage must be mounted; otherwise a toast names the sound type that could not
        // be set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    // Live streams cannot become sounds; the refusal toast names the requested
                    // type.
                    boolean isLive = audioItem.type.isLive();
                    if (!isLive) {
                        // The assignment itself runs in SetRingtoneService, which receives the
                        // item, the playlist folder and the sound type.
                        if (!isVoiceCapable() && which == RingtoneManager.TYPE_RINGTONE) {
                            final int duration = Toast.LENGTH_LONG;
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, duration);
                            toast.show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.SetRingtoneService.RINGTONE_TYPE", which);
                            startService(intent);
                        }
                    } else {
                        String format = getString(R.string.unable_to_set_live_stream, getSoundTypeName(which));
                        final int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(this, format, duration);
                        toast.show();
                    }
                } else {
                    final int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, duration);
                    toast.show();
                }
            } else {
                final int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, duration);
                toast.show();
            }
        } else {
            String format = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(which));
            final int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(this, format, duration);
            toast.show();
        }
    }
    /**
     * With no menu item yet the request is only recorded, and onCreateOptionsMenu starts the
     * animation when it sees progressStarted.
     */
    private void startRefreshAnimation() {
        boolean keepGoing;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            keepGoing = false;
        } else {
            keepGoing = true;
        }
        progressStarted = keepGoing;
    }
    /**
     * Also clears a recorded request so the next menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStarted = false;
    }
    /**
     * A null URL counts as not new, so a live item without a URL goes straight to the empty-info
     * dialog.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastHtml);
    }
    /**
     * Runs off the UI thread, walking the activity's playlist and adjusting cache entries to match
     * the files on disk and the player state; it returns whether anything changed so onPostExecute
     * can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the task reads this activity's playlist and
         * services through it.
         */
        Audio238783 activity;
        @Override
        protected Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            boolean updated = false;
            // Read-only storage counts as available, since only the existence of cached files is
            // checked.
            if (playlist != null && activity.cacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                boolean externalStorage = Environment.MEDIA_MOUNTED.equals(externalStorageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                // Queued downloads are started only while a network connection is reported.
                boolean networkAvailable = NetworkChecker.isConnected();
                if (activity.audioService != null) {
                    boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // For another playlist an empty item is used, so no URL comparison below can
                    // match.
                    if (playing) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean playingThis;
                            // URLs are normalized and compared ignoring case, so the same track
                            // spelled in two ways still counts as playing.
                            if (currentItem != null
                                    && audioItem.url != null
                                    && currentItem.url != null) {
                                playingThis = AudioItem.normalizeUrl(audioItem.url)
                                        .equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
                            } else {
                                playingThis = false;
                            }
                            // Only URLs known to the cache are reconciled; unknown ones skip to
                            // the playing-status step.
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A pinned entry is unpinned when its file is missing; an unpinned
                                // downloaded entry is pinned when its file exists and reset to
                                // NONE when it does not.
                                if (cacheItem.pinned) {
                                    if (!(externalStorage && activity.cacheFileExists(cacheItem.filePath))) {
                                        activity.cacheService.setKeepOffline(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (externalStorage && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setKeepOffline(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // A queued entry starts downloading when the network is up and the
                                // item is cacheable and not live; a PLAYING or STREAMING entry
                                // that is not the current track is set to STOPPED.
                                if (networkAvailable && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        activity.cacheService.startDownload(audioItem.url);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playing || !playingThis)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                    updated = true;
                                }
                            }
                            // The track being played gets STREAMING, PLAYING or PAUSED from the
                            // service; in any other player state the item is skipped.
                            if (playing && playingThis) {
                                AudioCacheService service;
                                CacheItem.Status status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        status = CacheItem.Status.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        status = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    status = CacheItem.Status.PAUSED;
                                }
                                service.setItemStatus(url, status);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks apply and playing states are
                    // not touched.
                    int size = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A pinned entry whose file still exists is skipped; otherwise it
                                // is unpinned.
                                if (cacheItem.pinned) {
                                    if (externalStorage && activity.cacheFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setKeepOffline(url, false);
                                } else {
                                    // Unpinned entries other than DOWNLOADED are skipped.
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externalStorage && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setKeepOffline(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return updated;
        }
        @Override
        protected void onCancelled() {
        }
        @Override
        protected void onPostExecute(Object result) {
            // The background result is always a Boolean here; the list is redrawn only when the
            // task finished uncancelled and changed something.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Its onReceive ignores every intent it is given.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
