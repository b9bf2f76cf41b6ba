/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist and checks
 * its age, EXPAND rebuilds the current playlist from string-array resources, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus in private SharedPreferences, so
 * the static isLoading, isExpanding and isSaving checks can read progress from any context.
 * Results go out as local broadcasts whose actions start with ACTION_PREFIX. The static
 * currentPlaylist links the actions: a successful load or expansion replaces it, and expansion and
 * saving read it. CANCEL is caught in onStartCommand on the main thread, which marks the loader
 * and expander the worker is using as cancelled.
 */
package com.mivorio.dev641680.app1045015;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev641680.app1045015.Playlist.PlaylistBuilder;
import com.mivorio.dev641680.app1045015.Playlist.PlaylistLoader;
import com.mivorio.dev641680.app1045015.Playlist.PlaylistLoader.LoadPhase;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio264403_PlaylistManager extends IntentService {
	/**
	 * Intent actions (action.*) and broadcast actions (broadcast.*) are both built by appending to
	 * this prefix, so receivers must match the full string.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev641680.app1045015.Radio264403.PlaylistManager.";
	/**
	 * Name of the private SharedPreferences file that holds the single "STATUS" key read by
	 * readStatus.
	 */
	private static final String LPREF_NAME = "com.mivorio.dev641680.app1045015.Radio264403.PlaylistManager";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
	 * volatile; broadcastError copies its name into every error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for each load or save, so onStartCommand and onDestroy, on the main thread, can
	 * mark the running one cancelled.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand, and checked after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it persists across service instances in the same process; setCurrentPlaylist lets
	 * other code seed it before an EXPAND or SAVE.
	 */
	private static Playlist currentPlaylist; // The most recently loaded or built playlist
	
	/**
	 * Returns the parsed playlist only when the load succeeded and passed the age check; every
	 * other path returns null with the reason in status (STALE, NOT_FOUND, ERROR_LOADING), except
	 * a cancelled or failed loader, which leaves status as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxCacheAgeMilliSecs) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			// Ask loader to load the raw play list
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// Nothing to build if the load was cancelled or failed
			if (loader.isCancelled() || loader.hasFailed()) {
				return null;
			}
			// The clock was read before loading, so age is measured from the start of the request:
			// with a max age of 86,400,000 ms and a file timestamp 90,000,000 ms before now, the
			// age exceeds the limit and the result is STALE; a timestamp after now gives a
			// negative age, also STALE.
			long fileAgeMilliSecs = now - loader.timestamp;
			// A max age of zero or below skips the staleness check entirely, which is what
			// createLoadIntent asks for.
			if (maxCacheAgeMilliSecs > 0) {
				if (fileAgeMilliSecs < 0 || fileAgeMilliSecs > maxCacheAgeMilliSecs) {
					// Loaded a stale playlist. Report it
					setStatus(PlaylistStatus.STALE);
					return null; 
				}
			}
            // Lastly build the playlist from the raw files
			playlist = loader.read(this);
			setStatus(PlaylistStatus.FRESH);
			// The audio service is told before onHandleIntent sets currentPlaylist and broadcasts
			// PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

    
	/**
	 * The string given to super names the IntentService worker thread.
	 */
	public Radio264403_PlaylistManager() {
		super("Radio264403_PlaylistManager");
	}

	/**
	 * Creates an intent for action Load with the given file name and no
	 * maximum cache age.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		String action = ACTION_PREFIX + "action.LOAD";
		Intent intent = new Intent(action, null, context,
				Radio264403_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; an intent lacking this
		// extra gets a one-day default in onHandleIntent instead.
		intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}	

    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio264403_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Saves the given play list to the specified file and broadcasts the outcome.
	 */
	private void savePlaylist(Playlist currentPlaylist, String filename) {
		// Missing or empty inputs fail at once with ERROR_SAVING; the error broadcast carries the
		// filename, possibly null, and no playlist id.
		if (currentPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} else {
			setStatus(PlaylistStatus.SAVING);
		}
		loader = new PlaylistLoader(currentPlaylist);
		if (loader == null) {
			return;
		}
		try {
			// Save it
			loader.save(this, filename);
			// Status is set before broadcasting, so a receiver that calls readStatus already sees
			// SAVED.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		// Both the field and the persisted copy change together, so this instance and callers of
		// readStatus agree.
		this.status = status;
		persistStatus("STATUS", this.status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		String action = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(LPREF_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
    			// commit writes synchronously, so a readStatus call right after setStatus already
    			// sees the new value.
    			editor.commit();
    		}
		}
	}
	
	private void broadcastError(String filename, String currentPlaylistId) {
		String action = ACTION_PREFIX + "broadcast.ERROR";
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name comes from the field, so each caller sets its error status before
		// broadcasting.
		intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", filename);
		}
		if (currentPlaylistId != null) {
			intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);	
	}


	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				LPREF_NAME, Context.MODE_PRIVATE);
		// Without a stored value the result is UNKNOWN; a stored name matching no constant makes
		// valueOf throw IllegalArgumentException.
		if (prefs != null && prefs.contains("STATUS")) {
			String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(value);
		}
		return status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this, so it must exist before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// PlaylistStatus.SAVING phase cannot be cancelled
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.phase = LoadPhase.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, including SAVING.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @see IntentService
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
			// Load a playlist
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME");
		    // Without this extra the max age defaults to 86,400,000 ms, one day.
		    final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			Playlist playlist = null;
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMilliSecs);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Cancellation from any of these three sources wins even when loadPlaylist returned a
			// playlist.
			if (cancelled 
					|| (loader != null && loader.isCancelled()) // Loader had been cancelled
					|| (expander != null && expander.isCancelled())) // Expander had been cancelled
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (playlist != null) {
					// Let the receiver know that we are finished loading
					if (playlist != null) {
						String broadcastAction = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
						Intent broadIntent = new Intent();
						broadIntent.setAction(broadcastAction);
						broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static current playlist changes here only after a load that was not
						// cancelled.
						currentPlaylist = playlist;
						broadIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", filename);
						broadIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadIntent);
					}
				} else {
					String broadcastAction = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
					Intent broadIntent = new Intent();
					broadIntent.setAction(broadcastAction);
					broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// STATUS carries what loadPlaylist recorded, such as STALE or NOT_FOUND; a
					// loader that failed without throwing leaves LOADING.
					broadIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.STATUS", status.name());
					broadIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadIntent);
				}
			}
		} else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
			// Expand a playlist
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// A local copy is taken so the whole expansion works on one playlist even if the
			// static is replaced meanwhile.
			Playlist currentPlaylist = Radio264403_PlaylistManager.currentPlaylist;
			String currentPlaylistId = null;
			if (currentPlaylist != null) {
				currentPlaylistId = currentPlaylist.id;
				// Each resource id defaults to 0 when absent, and getStringArray throws
				// Resources.NotFoundException for an id it cannot resolve, so all four must be
				// supplied.
				final int filesResId = intent.getIntExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME");
				boolean isSaveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				// An empty filename turns the save off; a null filename does not, and savePlaylist
				// then reports ERROR_SAVING.
				isSaveAfterExpanding = isSaveAfterExpanding && !"".equals(filename);
				// A CANCEL received before this point stops the expansion before any resources are
				// read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else {
					// Expand raw strings into track models
					if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistBuilder(currentPlaylist.id, currentPlaylist.folder);
							if (expander != null) {
								String[] codeFiles = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] codeTrackTypes = res.getStringArray(trackTypesResId);
								// Metadata is copied from the current playlist so only the track
								// list differs in the rebuilt one.
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.category = currentPlaylist.category;
								playlist = expander.addTracks(codeFiles, titles, descriptions, codeTrackTypes).build();
							}
						}
					}
				}
				// onStartCommand may cancel the expander while addTracks or build runs.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				} else {
					if (playlist != null) {
						// The audio service receives the local copy, which is the playlist from
						// before expansion; the static is replaced by the expanded one only
						// afterwards.
						setStatus(PlaylistStatus.EXPANDED);
						// Let the audio service know the current playlist was expanded
						AudioService.onPlaylistExpanded(currentPlaylist);

						// Let the receiver know we are done expanding
						if (playlist != null) {
							String broadcastAction = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
							Intent broadIntent = new Intent();
							broadIntent.setAction(broadcastAction);
							broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio264403_PlaylistManager.currentPlaylist = playlist;
							broadIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadIntent);
						}
						
				        if (isSaveAfterExpanding) { 
				        	// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, overwriting
				        	// EXPANDED.
				        	savePlaylist(playlist, filename);
				        }
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
			} else {
				// With no current playlist there is nothing to expand, and the error broadcast
				// carries neither filename nor id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
            // Save a playlist
			setStatus(PlaylistStatus.SAVING);
			// SAVE writes whatever currentPlaylist holds, which a prior load, expansion or
			// setCurrentPlaylist must have set.
			final String filename = intent.getStringExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		} else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	/**
	 * @see IntentService
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread for each start, while onHandleIntent takes
			// queued intents one at a time, so a CANCEL reaches the running job at once instead of
			// after it.
			if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.phase = LoadPhase.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// super.onStartCommand still queues this CANCEL intent, and onHandleIntent treats
				// it as a no-op.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
