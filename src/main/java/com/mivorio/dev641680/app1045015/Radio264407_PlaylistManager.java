/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every status change is kept in a volatile
 * field and also written to private SharedPreferences, so the static isLoading, isSaving and
 * isExpanding checks can read it from any context. A playlist that loads or expands successfully
 * is published in the static sharedPlaylist. EXPAND uses that playlist as its base and SAVE writes
 * it out. Cancel requests are caught in onStartCommand on the main thread, which sets flags that
 * the worker checks between steps.
 */
package com.mivorio.dev641680.app1045015;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio264407_PlaylistManager extends IntentService {
	public static String getActionPrefix() { return "com.mivorio.dev641680.app1045015.Radio264407.PlaylistManager."; }

	/**
	 * Written by the worker thread and read from main-thread callbacks such as onDestroy, hence
	 * volatile; it starts as UNKNOWN.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Holds the loader of the current request so that onStartCommand and onDestroy can cancel it;
	 * savePlaylist reuses this field for its saver.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Holds the builder of the current EXPAND request so that a cancel or onDestroy can stop it
	 * while it runs.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Set only by a CANCEL intent and never cleared, so once it is set every later LOAD or EXPAND
	 * handled by this service instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	/**
	 * Shared across the process and null until a load or expand succeeds or setSharedPlaylist is
	 * called; EXPAND and SAVE both read it.
	 */
	private static Playlist sharedPlaylist;

	public Radio264407_PlaylistManager() {
		super("Radio264407_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Sets a maximum age of 0, which loadPlaylist treats as no age limit, so the file is read
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio264407_PlaylistManager.class);
		intent.putExtra(getExtraPrefix() + "FILENAME", filename);
		intent.putExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}
	
	private static String getExtraPrefix() { return "com.mivorio.dev641680.app1045015.PlaylistManager.extra."; }
	
	/**
	 * Returns the parsed playlist only when the file loads and passes the age check. Otherwise it
	 * returns null and leaves the reason in status: STALE, NOT_FOUND, ERROR_LOADING, or still
	 * LOADING if the loader reported failure or cancellation without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				// Taken before load() so that time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				
				if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed())
					return null;
				
				long lastModified = this.playlistLoader.timestamp;
				long playlistAge = now - lastModified;
				// Example: with a maximum age of 86,400,000 and a file modified two hours before
				// now, the age is 7,200,000, so the file is read. A timestamp later than now gives
				// a negative age, which counts as STALE.
				if ((maxAgeMillisecs <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMillisecs))) {
					playlist = this.playlistLoader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static void setSharedPlaylist(Playlist playlist) { 
		sharedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends at once with ERROR_SAVING and an error
	 * broadcast. Otherwise status goes from SAVING to SAVED with a PLAYLIST_SAVED broadcast, or to
	 * ERROR_SAVING if save throws an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Playlist.PlaylistLoader saver = null;
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so that cancelling or destroying the service can reach it
			saver = this.playlistLoader = new Playlist.PlaylistLoader(playlist);
		}
		
		if (saver == null)
			return;
		
		try {
			saver.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Every status change is persisted, so readStatus in other contexts sees the latest value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", this.status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(getExtraPrefix() + "FILENAME", filename);
		this.broadcaster.sendBroadcast(intent);
	}
	
	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(REF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the stored status is current before the
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * The status is always attached; filename and playlist id are added only when non-null, so
	 * receivers must handle them being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent(); 
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(getExtraPrefix() + "STATUS", this.status.name());
		if (filename != null)
			intent.putExtra(getExtraPrefix() + "FILENAME", filename);
		if (playlistId != null)
			intent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlistId);
		this.broadcaster.sendBroadcast(intent);
	}
		
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * EXPANDING counts as loading here, and it also counts as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING)
					|| (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING)
					|| (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored string must be a PlaylistStatus
	 * name, which is what setStatus writes, or valueOf throws IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(REF_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) { 
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
		
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, because every result path sends through it.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while status is SAVING, so a save in progress is not cut off. A
		// pending or running builder is always cancelled.
		if ((this.status != PlaylistStatus.SAVING)
				&& (this.playlistLoader != null)
				&& (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
			this.playlistLoader.phase = Playlist.PlaylistLoader.LoadPhase.CANCELLED;
		}
		
		if ((this.playlistBuilder != null)
				&& (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning())) {
			this.playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
	    String action;
	    if (workIntent != null) {
	    	 action = workIntent.getAction();
	        // LOAD: status becomes LOADING, the file is read through loadPlaylist, and the result
	        // is PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or an error broadcast.
	        if (ACTION_LOAD.equals(action)) {
	    		setStatus(PlaylistStatus.LOADING);
	    		String filename =  workIntent.getStringExtra(EXTRA_FILENAME);
	    		// Default maximum age is one day
	    		long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	    		// A missing or empty filename fails at once with ERROR_LOADING.
	    		if (filename == null || "".equals(filename)) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	    			return;
	    		}
	    		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	    		// Checked after loading because a cancel arrives on the main thread while
	    		// loadPlaylist runs. The flag, the loader or the builder being cancelled each end
	    		// the request as CANCELLED_LOADING.
	    		if (this.cancelled || ((this.playlistLoader != null) && this.playlistLoader.isCancelled())
	    				|| ((this.playlistBuilder != null) && this.playlistBuilder.isCancelled())) {
	    			setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
	    		// PLAYLIST_NOT_LOADED carries the status left by loadPlaylist, so receivers can
	    		// tell stale, missing and failed files apart.
	    		if (playlist == null) {
					Intent responseIntent = new Intent();
	    	        responseIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
	    	        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	        responseIntent.putExtra(getExtraPrefix() + "STATUS", this.status.name());
	    	        responseIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
	    	        this.broadcaster.sendBroadcast(responseIntent);
	    	        return;
	    		}
	    		if (playlist != null) {
					Intent responseIntent = new Intent();
	    	        responseIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
	    	        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	        // Published before the broadcast, so receivers that call getSharedPlaylist see
	    	        // the new playlist.
	    	        sharedPlaylist = playlist;
	    	        responseIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
	    	        responseIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", sharedPlaylist.id);
	    	        this.broadcaster.sendBroadcast(responseIntent);
	    		}
	        }
	        else if (ACTION_EXPAND.equals(action)) {
	        	// Builds a new playlist from the shared one plus tracks from four string-array
	        	// resources whose ids come in the intent. It keeps the old id, folder, title,
	        	// author, description and image URL.
	        	setStatus(PlaylistStatus.EXPANDING);
	        	Playlist playlist = null;
	        	Playlist oldPlaylist = Radio264407_PlaylistManager.getSharedPlaylist();
	        	if (oldPlaylist == null) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        		return;
	        	}
	        	String playlistId = oldPlaylist.id;
	        	int propertyValuesResId = workIntent.getIntExtra(getExtraPrefix() + "FILES_RES_ID", 0);
				int titlesResId = workIntent.getIntExtra(getExtraPrefix() + "TITLES_RES_ID", 0);
				int descriptionsResId = workIntent.getIntExtra(getExtraPrefix() + "DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = workIntent.getIntExtra(getExtraPrefix() + "TRACK_TYPES_RES_ID", 0);
				String filename = workIntent.getStringExtra(getExtraPrefix() + "FILENAME");
				// Saving afterwards needs both the flag and a filename that is not empty. A null
				// filename still passes this test, and savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename)) && workIntent.getBooleanExtra(getExtraPrefix() + "SAVE_AFTER_EXPANDING", false);
		    	if (this.cancelled) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, oldPlaylist.id);
		    		return;
		    	}
		        else if (oldPlaylist != null) {
		        	Resources resources = getResources();
			        if (resources != null) {
			        	this.playlistBuilder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.folder);
			            if (this.playlistBuilder != null) {
			    	        String[] propertyValues = resources.getStringArray(propertyValuesResId);
			    			String[] tracks = resources.getStringArray(titlesResId);
			    			String[] descriptions = resources.getStringArray(descriptionsResId);
			    			String[] trackTypes = resources.getStringArray(trackTypesResId);
			    			playlistBuilder.title = oldPlaylist.title;
			    			playlistBuilder.author = oldPlaylist.author;
			    			playlistBuilder.description = oldPlaylist.description;
			    			playlistBuilder.imageUrl = oldPlaylist.imageUrl;
				        	playlist = playlistBuilder.addTracks(propertyValues, tracks, descriptions, trackTypes).build();
			            }
			        }
		        }
	        	// Checked again after building, because a CANCEL can cancel the builder while it
	        	// runs.
	        	if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
	        	if (playlist != null) {
	        		setStatus(PlaylistStatus.EXPANDED);
	        		AudioService.onPlaylistExpanded(oldPlaylist);
	    			if (playlist != null) {
	    				Intent responseIntent = new Intent();
	    	        	responseIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
	    	        	responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	        	sharedPlaylist = playlist;
	    	        	responseIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", sharedPlaylist.id);
	    	        	this.broadcaster.sendBroadcast(responseIntent);
	    			}
		    		if (saveAfterExpanding)
		    			savePlaylist(playlist, filename);
	        	}
	        	else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, playlistId);
	        	}
	        }
	        else if (ACTION_SAVE.equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	        	// Saves whatever playlist was last published; if there is none, savePlaylist
	        	// reports ERROR_SAVING.
	        	Playlist playlist = sharedPlaylist;
		    	String filename = workIntent.getStringExtra(EXTRA_FILENAME);
		    	savePlaylist(playlist, filename);
		    }
	        else if (ACTION_CANCEL.equals(action)) {
	    		// Handled in onStartCommand()
	    	}
	    }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // Runs on the main thread as soon as the intent arrives, while onHandleIntent works
	    // through intents in order on the worker, so a cancel can reach the request already
	    // running.
	    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
    		this.cancelled = true;
    		if (this.playlistLoader != null)
    			this.playlistLoader.phase = Playlist.PlaylistLoader.LoadPhase.CANCELLED;
    		if (this.playlistBuilder != null)
    			this.playlistBuilder.cancel();
    		stopSelf();
    	}
	    // The CANCEL intent is still queued here, and onHandleIntent ignores it.
	    return super.onStartCommand(intent, flags, startId);
	}

	private static final String REF_NAME = "com.mivorio.dev641680.app1045015.Radio264407.PlaylistManager";
	
	/** Cancels a service action, if in progress */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/** Loads the playlist file including metadata */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	
	/** Writes the playlist file including metadata */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	/** Adds tracks from resource string arrays */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	
	private static final String EXTRA_FILENAME = getExtraPrefix() + "FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = getExtraPrefix() + "MAX_AGE_MILLISECS";
}
