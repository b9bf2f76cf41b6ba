/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. The working playlist sits in a static field that outlives each
 * service instance: LOAD and EXPAND replace it on success, and SAVE and EXPAND read it, so an
 * expand needs a prior load. Status is kept both in a volatile field and in private shared
 * preferences, so the static isLoading, isSaving and isExpanding checks can ask from any context.
 * A cancel arrives through onStartCommand on the main thread and marks the running loader and
 * builder cancelled while onHandleIntent is still working.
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

public class Radio264724_PlaylistManager extends IntentService {
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the service's worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel intent and never cleared in this class, so it lasts for the life of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the same playlist is seen by every instance of the service and by callers of
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String STATUS_KEY = "STATUS";
	private static final String INTENT_PREFIX = "com.mivorio.dev641680.app1045015.Radio264724.PlaylistManager.";
	/**
	 * Name of the private preferences file that stores the status under STATUS_KEY.
	 */
	private static final String PREFS_FILE = "com.mivorio.dev641680.app1045015.Radio264724.PlaylistManager";
	
	public static String getActionPrefix() {
		return INTENT_PREFIX;
	}
	
	/**
	 * Extras use their own prefix, which differs from the prefix of the action and broadcast
	 * names.
	 */
	public static final String EXTRA_PREFIX = "com.mivorio.dev641680.app1045015.PlaylistManager.";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String
		ACTION_LOAD = getActionPrefix() + "action.LOAD",
		ACTION_EXPAND = getActionPrefix() + "action.EXPAND",
		ACTION_SAVE = getActionPrefix() + "action.SAVE",
		ACTION_CANCEL = getActionPrefix() + "action.CANCEL",
		BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
		BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String
		EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",
		EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Sends the current status name, and adds the filename and playlist id only when they are
	 * non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent out = new Intent();
		out.setAction(BROADCAST_ERROR);
		out.addCategory(Intent.CATEGORY_DEFAULT);
		out.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) out.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) out.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(out);
	}
	
	/** Load Intent */
	static Intent createLoadIntent(Context context, String filename) {
		Intent in = new Intent(ACTION_LOAD, null, context, Radio264724_PlaylistManager.class);
		in.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a file of any age; without this extra,
		// onHandleIntent falls back to one day.
		in.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return in;
	}

	/**
	 * commit writes synchronously, so the status is stored before the caller goes on to the next
	 * step.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor !=null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException if the
	 * stored text is not a status name.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));	    						
		}
		return status;
	}
	
	/**
	 * Keeps the field, used for broadcasts, and the stored copy, used by the static checks, in
	 * step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, status);
	}
	
	 static void setCurrentPlaylist(Playlist playlist) {
		 currentPlaylist = playlist;
	 }

	 static Playlist getCurrentPlaylist() {
		 return currentPlaylist;
	 }
	 
	 private void broadcastPlaylistSaved(String filename) {
		Intent out = new Intent();
		out.setAction(BROADCAST_PLAYLIST_SAVED);
		out.addCategory(Intent.CATEGORY_DEFAULT);
		out.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(out);
	 }
	
	 /**
	  * A null playlist or a null or empty filename ends at ERROR_SAVING with an error broadcast.
	  * Otherwise the playlist is wrapped in a loader and written, ending at SAVED or, on
	  * IOException, at ERROR_SAVING.
	  */
	 private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field while status is SAVING, so onDestroy leaves this loader alone
			// and does not cancel the write.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	 }
	 
	 /**
	  * Returns the playlist only when it loads and is fresh enough; otherwise it returns null.
	  * Example: with a limit of 86400000 and a file stamped two hours ago, age is 7200000, so the
	  * status becomes FRESH. At two days old the status becomes STALE and null is returned. When
	  * the loader is cancelled or fails, the status is left unchanged.
	  */
	 private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not add to the
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancelled or failed
				} else {
					// Playlist is loaded, so check age
					final long age = now - loader.timestamp;
					// With a limit, a negative age, meaning a timestamp later than now, counts as
					// stale.
					if (maxAgeMillis <= 0 || (age >=0 && age <= maxAgeMillis)) {
						
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}						
		}
		return playlist;
	 }
	 
	 /**
	  * Also true while expanding.
	  */
	 static boolean isLoading(ContextWrapper context) {
		 final PlaylistStatus status = readStatus(context);
		 return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	 }

	 /**
	  * Also true while expanding.
	  */
	 static boolean isSaving(ContextWrapper context) {
		 final PlaylistStatus status = readStatus(context);
		 return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	 }

	static boolean isExpanding(ContextWrapper context) {
		 final PlaylistStatus status = readStatus(context);
		 return status == PlaylistStatus.EXPANDING;
	}	 
	 
	 public Radio264724_PlaylistManager() {
		super("Radio264724_PlaylistManager");
	}
	 
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must exist before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A loader that is still saving is left to finish; a pending or running load and any
		// pending or running build are cancelled.
		if (status != PlaylistStatus.SAVING && 
				(loader != null && (loader.isPending() || loader.isRunning()))) {
			loader.phase = Playlist.PlaylistLoader.LoadPhase.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so a rejected request still
				// passes through it.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loading, because a cancel can arrive through onStartCommand
					// while the load runs.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else { 
						if (playlist != null) {
							if (playlist != null) {
								// broadcast success
								Intent loaded = new Intent();
								loaded.setAction(BROADCAST_PLAYLIST_LOADED);
								loaded.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast, so a receiver that calls
								// getCurrentPlaylist gets the new playlist.
								setCurrentPlaylist(playlist);
								loaded.putExtra(EXTRA_FILENAME, filename);
								loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loaded);
							}					
						} else {
							Intent notLoaded = new Intent();
							notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
							// apart; after a cancelled or failed loader it still reads LOADING.
							notLoaded.putExtra(EXTRA_STATUS, status.name());						
							notLoaded.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoaded);	
						} 
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expanding builds a new playlist with the same id and folder as the current one,
				// adding tracks from four string-array resources named in the intent.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Each id defaults to 0 when absent; getStringArray throws
					// Resources.NotFoundException for an id that names no resource.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs the flag and a filename that is not empty; a null filename passes this
					// test, and savePlaylist then ends at ERROR_SAVING.
					final boolean saveAfter = ("".equals(filename) == false) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					// A cancel that has already arrived stops the expand before any resources are
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
							if (expander != null) {
								final String[] fileUrls = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The id and folder go to the constructor; the other fields are
								// copied from the current playlist.
								final Playlist.PlaylistBuilder builder = expander;
								builder.folder = playlist.folder;
								builder.title = playlist.title;
								builder.orderMode = playlist.orderMode;
								
								newPlaylist = builder.addTracks(fileUrls, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The builder can be cancelled during the build by onStartCommand or
					// onDestroy.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (newPlaylist != null) {
							// broadcast success
							Intent expanded = new Intent();
							expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							// Made current before the optional save, so a later SAVE intent writes
							// the expanded playlist.
							setCurrentPlaylist(newPlaylist);
							expanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(expanded);
						}	
						if (saveAfter) {
							// The save sets its own statuses, so after expand-and-save the stored
							// status is SAVED or ERROR_SAVING rather than EXPANDED.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
	      	} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	    
	}
	
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread as soon as the intent arrives, so a cancel acts at once instead
		// of waiting behind queued work. stopSelf then ends the service, which leads to onDestroy.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.phase = Playlist.PlaylistLoader.LoadPhase.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued here; onHandleIntent takes no action for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
