/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. The playlist being worked on lives in a
 * static field, so a load (or setCurrentPlaylist) must come before an expand or save can act on
 * it. Every step records a status both in a field and in SharedPreferences, which lets other
 * components query progress through readStatus and its helpers. A cancel request is handled in
 * onStartCommand on the main thread: it sets flags and task states that the worker checks once the
 * running load or expand returns.
 */
package com.torvevio.said.ouledhouate.app.zrikaphone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio238783_PlaylistManager extends IntentService {

	/**
	 * These are volatile because the worker thread writes them while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile fileTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * A cancel request sets this to true and nothing in this class clears it, so it stays set for
	 * the life of this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist callers; a successful load or expand replaces it, and a save reads it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Actions and broadcasts use this prefix, while extras use extra_prefix, which lacks the
	 * Audio238783 segment; receivers have to match these exact strings.
	 */
	public static String getActionPrefix() {
		return "com.torvevio.said.ouledhouate.app.zrikaphone.Audio238783.PlaylistManager.";
	}

	private static final String extra_prefix =
            "com.torvevio.said.ouledhouate.app.zrikaphone.PlaylistManager.";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD"; 
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE"; 
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND"; 
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL"; 
    
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED"; 
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"; 
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED"; 
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"; 

    private static final String EXTRA_FILENAME = extra_prefix + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = extra_prefix + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = extra_prefix + "extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = extra_prefix + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = extra_prefix + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = extra_prefix + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = extra_prefix + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = extra_prefix + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = extra_prefix + "extra.DESCRIPTIONS_RES_ID";

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, because that check runs
     * only when maxAge > 0, so a load started from this intent accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(
        		ACTION_LOAD, null, context, Audio238783_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	 * The name of the SharedPreferences file whose STATUS key holds the name of a PlaylistStatus
	 * constant.
	 */
	private static final String PLAYLIST_MANAGER_SP_FILE =
            "com.torvevio.said.ouledhouate.app.zrikaphone.Audio238783.PlaylistManager";
    private static final String STATUS = "STATUS";
    

    public Audio238783_PlaylistManager() {
        super("Audio238783_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so broadcaster is set before onHandleIntent
        // sends anything.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// While a save is in progress its file task is left running; only a pending or running
    	// load is marked cancelled, and a pending or running expander is cancelled.
    	if (this.status != PlaylistStatus.SAVING &&	this.fileTask != null && 
    			(this.fileTask.state == Playlist.PlaylistFile.State.PENDING || 
    				this.fileTask.state == Playlist.PlaylistFile.State.RUNNING)) {
    		this.fileTask.state = Playlist.PlaylistFile.State.CANCELLED;
    	}
    	if (this.expandTask != null && 
    			(this.expandTask.state == Playlist.PlaylistExpander.State.PENDING || 
    				this.expandTask.state == Playlist.PlaylistExpander.State.RUNNING)) {
    		this.expandTask.cancel();
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	// A null intent is ignored and leaves the stored status unchanged.
    	if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
        		this.setStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // The 24-hour default applies only when the extra is missing; createLoadIntent
	            // always passes 0.
	            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
	            		24L * 3600L * 1000L); // 24 hours
	            if (filename == null || "".equals(filename)) {
	            	this.setStatus(PlaylistStatus.ERROR_LOADING);
	            	this.broadcastError(filename, null);
	            } else {
		            Playlist playlist = this.loadPlaylist(filename, maxAge);
		            // The cancel check comes after the load and takes precedence, so a cancel
		            // reports CANCELLED_LOADING even if a playlist was read.
		            if (this.cancelled || 
		            		(this.fileTask != null && this.fileTask.isCancelled()) ||
		            		(this.expandTask != null && this.expandTask.isCancelled())) {
		            	this.setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	this.broadcastError(filename, null);
		            } else if (playlist != null) {
	                    if (playlist != null) {
	                        Intent broadcast = new Intent();
	                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The shared playlist is replaced only on a successful, uncancelled
	                        // load.
	                        currentPlaylist = playlist;
	                        broadcast.putExtra(EXTRA_FILENAME, filename);
	                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    	        broadcaster.sendBroadcast(broadcast);
	                    }
		            } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
        	        	broadcaster.sendBroadcast(broadcast);
		            }
	            }
	        } else if (ACTION_EXPAND.equals(action)) {
        		this.setStatus(PlaylistStatus.EXPANDING);
        		// The expand works on whatever playlist a previous load or setCurrentPlaylist
        		// left; with none it reports ERROR_EXPANDING.
        		Playlist playlist = currentPlaylist;
	            if (playlist == null) {
	            	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	this.broadcastError(null, null);
	            } else {
	            	String playlistId = playlist.id;
		        	Resources resources = null;
		            // A resource id extra that is missing defaults to 0.
		            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            final String filename = intent.getStringExtra(EXTRA_FILENAME);
		            // Saving after the expand needs both the flag and a filename other than the
		            // empty string; a null filename still passes here, and savePlaylist then
		            // rejects it with ERROR_SAVING.
		            final boolean saveAfterExpanding = (!"".equals(filename) &&  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	                Playlist expanded = null;
		            if (this.cancelled) {
		            	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	this.broadcastError(null, playlist.id);
		            } else if (playlist == null || 
		            		null == (resources = this.getResources())) {
	                    expanded = null;
		            } else {
	                    // The expander is created from the id and track count, and the header
	                    // fields are copied onto it before expand runs over the four parallel
	                    // arrays.
	                    this.expandTask = new Playlist.PlaylistExpander(
	                    		playlist.id, playlist.trackCount);
	                    if (this.expandTask != null) {
	                    	String[] files = resources.getStringArray(filesResId);
	                    	String[] titles = resources.getStringArray(titlesResId);
	                    	String[] descriptions = resources.getStringArray(descriptionsResId);
	                    	String[] trackTypes = resources.getStringArray(trackTypesResId);
		                	Playlist.PlaylistExpander expander = this.expandTask;
		                	expander.title = playlist.title;
		                	expander.description = playlist.description;
		                	expander.subtitle = playlist.subtitle;
		                	expander.category = playlist.category;
	                        expanded = expander.expand(files, titles, descriptions, trackTypes).getResult();
	                    }
                    }
	                // The checks run in this order: a cancel already reported, then a cancel
	                // during the expand, then a null result, and only then success.
	                if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
	                	// An earlier cancel was reported above.
	                } else if (this.expandTask != null && this.expandTask.isCancelled()) {
	                	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	this.broadcastError(null, playlistId);
	                } else if (expanded == null) {
		            	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	this.broadcastError(null, playlistId);
	                } else {
	                	this.setStatus(PlaylistStatus.EXPANDED);
	                	// AudioService is told about the playlist as it was before the expand, and
	                	// only after that does currentPlaylist become the expanded one.
	                	AudioService.notifyPlaylistExpanded(playlist);
	                    if (expanded != null) {
	                        Intent broadcast = new Intent();
	                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        currentPlaylist = expanded;
	                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
			        	    broadcaster.sendBroadcast(broadcast);
	                    }

		                // The save runs after the EXPANDED broadcast, so status moves on to SAVING
		                // and then SAVED or ERROR_SAVING.
		                if (saveAfterExpanding) {
			            	// Save the expanded playlist, if requested:
		                	this.savePlaylist(expanded, filename);
		                }
	                }
	            }
	        } else if (ACTION_SAVE.equals(action)) {
        		// A null current playlist or a missing filename makes savePlaylist report
        		// ERROR_SAVING.
        		this.setStatus(PlaylistStatus.SAVING);
        		Playlist playlist = currentPlaylist;
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            this.savePlaylist(playlist, filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Cancellation is handled in onStartCommand.
	        }
    	}
    }
    
    @Override 
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier request.
        final String action = intent == null ? null : intent.getAction();
        if (ACTION_CANCEL.equals(action)) { 

        	this.cancelled = true; 
        	if (null != this.fileTask) {
        		this.fileTask.state = Playlist.PlaylistFile.State.CANCELLED;
        	}

        	if (null != this.expandTask) {
	        	this.expandTask.cancel();
        	}

        	// stopSelf leads to onDestroy, which marks the tasks again; super.onStartCommand still
        	// queues the cancel intent, and onHandleIntent does nothing with it.
        	super.stopSelf();
        	
            } 
        
       return super.onStartCommand(intent, flags, startId);
    } 

	
	
    /**
     * Returns null when the load is cancelled, fails, finds a stale file or finds no file; each
     * case sets its own status except cancel, which the caller reports.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
        this.fileTask = new Playlist.PlaylistFile();
        if (this.fileTask != null) {
    		try {
    	        // The time is taken before reading, so the time spent loading does not count
    	        // toward the file's age.
    	        long now = System.currentTimeMillis();
                this.fileTask.load(this, filename);
	            // A file that is not a saved playlist is a loading error. A cancelled load returns
	            // null without changing status; the caller reports it.
	            if (this.fileTask.state == Playlist.PlaylistFile.State.FAILED) this.setStatus(PlaylistStatus.ERROR_LOADING);
	            if (this.fileTask.isCancelled() ||      		
	            		this.fileTask.state == Playlist.PlaylistFile.State.FAILED) return playlist; 
	            long age = now - this.fileTask.timestamp;
	            // A timestamp in the future counts as stale too. Example: with maxAge 86,400,000
	            // (24 hours) and a file written 25 hours ago, age is 90,000,000, which exceeds
	            // maxAge, so the result is STALE.
	            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                	this.setStatus(PlaylistStatus.STALE);
	                return null;
	            }
	            playlist = new Playlist(this.fileTask, this);
	            this.setStatus(PlaylistStatus.FRESH);
                AudioService.notifyPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
            	this.setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
            	this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
		return playlist;
    }
    
    private void savePlaylist(Playlist playlist,String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
        	this.setStatus(PlaylistStatus.ERROR_SAVING);
        	this.broadcastError(filename, null);
            return;

        }
    	this.setStatus(PlaylistStatus.SAVING);
        // Replacing fileTask points cancel and onDestroy at this save task, although onDestroy
        // skips it while the status is SAVING.
        this.fileTask = new Playlist.PlaylistFile(playlist);
        if (this.fileTask != null) {
            try {
            	this.fileTask.state = Playlist.PlaylistFile.State.RUNNING;
            	DataOutputStream out = null;
            	try {
		            // MODE_PRIVATE writes an app-internal file and replaces any earlier content
		            // under the same name.
		            out = new DataOutputStream(new BufferedOutputStream(
						 this.openFileOutput(filename,
		            	MODE_PRIVATE)));
					this.fileTask.write(out);
	            	this.fileTask.state = Playlist.PlaylistFile.State.FINISHED;
                } catch (IOException e) {
                	this.fileTask.state = Playlist.PlaylistFile.State.FAILED;
	            	// The exception is rethrown so the outer catch reports ERROR_SAVING once the
	            	// finally block has flushed and closed the stream.
	            	throw e;
                } finally {
                	if (out != null) {
                		try {
                			// The nested finally closes the stream even if flush throws; an
                			// exception from either one also reaches the outer catch.
                			out.flush();
                		} finally {
                			out.close();
                		}
                	}
				}
            	// Reached only when write, flush and close have all succeeded.
            	this.setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
    	        broadcaster.sendBroadcast(broadcast);
    	        return;
            } catch (IOException e) {
                    e.printStackTrace();
            }
        	this.setStatus(PlaylistStatus.ERROR_SAVING);
        	this.broadcastError(filename, null);
        }
   }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Lets components outside the service read the last stored status; it returns UNKNOWN when no
	 * status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = context.getSharedPreferences(PLAYLIST_MANAGER_SP_FILE,
                ContextWrapper.MODE_PRIVATE);
		if (statusPrefs != null && statusPrefs.contains(STATUS))
			status = PlaylistStatus.valueOf(statusPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }
	
    /**
     * commit writes synchronously, so readStatus sees the new status as soon as setStatus returns.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences statusPrefs = this.getSharedPreferences(PLAYLIST_MANAGER_SP_FILE,
                Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			SharedPreferences.Editor statusPrefsEditor = statusPrefs.edit();
			if (statusPrefsEditor != null) {
				statusPrefsEditor.putString(STATUS, status.name());
				statusPrefsEditor.commit();
			}
		}
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The error carries the status field as it stands, so callers set the status before
        // calling this method.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcast);
    }
    
}
