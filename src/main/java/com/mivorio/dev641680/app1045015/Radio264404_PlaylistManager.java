/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the intent action. The load and save
 * paths go through loadPlaylist and savePlaylist, which use Playlist.PlaylistLoader, and the
 * expand path rebuilds the current playlist with Playlist.PlaylistBuilder from string-array
 * resources. Each step records its outcome through setStatus, both in a volatile field and in
 * private SharedPreferences, so the static checks such as isExpanding can read it from any
 * ContextWrapper without a service instance. The result stays in the static loadedPlaylist, so a
 * load or setLoadedPlaylist must come before an expand or save. Cancel requests are handled in
 * onStartCommand on the main thread, so they can reach a loader or expander while onHandleIntent
 * is still busy.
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

public class Radio264404_PlaylistManager extends IntentService {
	/**
	 * ACTION_BASE prefixes the public actions and broadcast actions, while PRIVATE_ACTION_BASE
	 * prefixes only extra keys.
	 */
	private static final String ACTION_BASE = "com.mivorio.dev641680.app1045015.Radio264404.PlaylistManager";
	private static final String PRIVATE_ACTION_BASE = "com.mivorio.dev641680.app1045015.PlaylistManager";
	private static final String BROADCAST_ACTION_BASE = ACTION_BASE + ".broadcast";
	private static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";
	private static final String EXTRA_FILENAME = PRIVATE_ACTION_BASE + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = PRIVATE_ACTION_BASE + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_ID = PRIVATE_ACTION_BASE + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_ID = PRIVATE_ACTION_BASE + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_ID = PRIVATE_ACTION_BASE + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_ID = PRIVATE_ACTION_BASE + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PRIVATE_ACTION_BASE + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = PRIVATE_ACTION_BASE + ".extra.STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_BASE + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_BASE + ".PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_ACTION_BASE + ".ERROR";
    private static final String EXTRA_PLAYLIST_ID = PRIVATE_ACTION_BASE + ".extra.PLAYLIST_ID";
    /**
     * The preferences file name is the same string as ACTION_BASE, and it holds a single key,
     * STATUS.
     */
    private static final String SETTINGS_FILE = "com.mivorio.dev641680.app1045015.Radio264404.PlaylistManager";
    private static final String SETTINGS_STATUS = "STATUS";
    /**
     * volatile because onStartCommand and onDestroy run on the main thread and read these fields
     * while the worker thread writes them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives each service instance and is shared by the whole process;
     * an IntentService stops itself once its queue drains.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Default maximum age, used only when a load intent lacks EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long ONE_DAY_MILLISECS = 24L * 60L * 60L * 1000L;
	
	public Radio264404_PlaylistManager() {
        super("Radio264404_PlaylistManager");
    }

	/**
	 * Puts a maximum age of 0, which makes loadPlaylist accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio264404_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

    /**
     * Matches the start of every action and of every broadcast action, since BROADCAST_ACTION_BASE
     * is ACTION_BASE plus ".broadcast".
     */
    public static String getActionPrefix() {
        return ACTION_BASE + ".";
    }

    /**
     * Reads the persisted status rather than the field, so it answers with the last value
     * setStatus committed, even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when the key is absent; PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_FILE, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(SETTINGS_STATUS)) {
                String s = settings.getString(SETTINGS_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(s);
            }
        }
        return result;
    }

    /**
     * Lets a caller supply the playlist that later EXPAND and SAVE requests operate on, without a
     * load.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcast helpers use this manager, so every send depends on onCreate having run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any unfinished load or expansion; a save in progress is left alone
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.phase = Playlist.PlaylistLoader.LoadPhase.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status, unlike the loader above.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored, and no status is written.
		if (intent != null) {
            Playlist playlist;
			final String action = intent.getAction();
            String fileName;
            long maxAgeMillis;
			if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is validated, so observers see the attempt
                // even when it fails at once.
                setStatus(PlaylistStatus.LOADING);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
			    // An empty or null name yields an error broadcast with status ERROR_LOADING; a
			    // null name is left out of the broadcast.
			    if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation wins over any result: if a cancel intent set the loader phase
                    // mid-load, CANCELLED_LOADING is reported even though a playlist came back.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        Intent broadcastIntent;
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before the broadcast, so receivers that
                            // call getLoadedPlaylist see the new one.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reported failure without
                        // throwing.
                        Intent broadcastIntent;
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The snapshot keeps a concurrent setLoadedPlaylist from changing the source
                // partway through the expansion.
                Playlist source = loadedPlaylist;
                if (source != null) {
                    String id = source.id;
                    // Each id must name a string-array resource, because an absent extra gives 0,
                    // which getStringArray cannot resolve.
                    int filesId = intent.getIntExtra(EXTRA_FILES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null name passes this test when the flag is set, and savePlaylist then
                    // reports ERROR_SAVING.
                    boolean doSave = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Cancellation is checked here only before the build; the check after it
                    // catches a cancel that arrives during the build.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder takes id and folder from the source, the lines below
                            // copy its metadata, and the tracks come from four parallel arrays.
                            playlistExpander = new Playlist.PlaylistBuilder(source.id, source.folder);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] types = res.getStringArray(trackTypesId);
                                playlistExpander.title = source.title;
                                playlistExpander.imageUrl = source.imageUrl;
                                playlistExpander.description = source.description;
                                playlistExpander.link = source.link;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, types).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The listener receives the pre-expansion source; loadedPlaylist is
                        // replaced just below.
                        AudioService.onPlaylistExpanded(source);
                        if (playlist != null) {
                            Intent broadcastIntent;
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_BASE + ".PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs within the same request, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (doSave) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			} else if (ACTION_SAVE.equals(action)) {
                // If no playlist is loaded, savePlaylist overwrites this with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

    /**
     * Returns a playlist only when the file loads and is fresh enough. For example, with a
     * maxAgeMillis of 86,400,000 and a file stamped 25 hours earlier, the age is 90,000,000, so
     * the status becomes STALE and the method returns null. A timestamp in the future gives a
     * negative age, which also counts as STALE unless maxAgeMillis is 0 or less.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist result = null;
       	playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
        	try {
                long lastModified;
                // The time is taken before load, so time spent loading does not add to the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
          		if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    lastModified = playlistLoader.timestamp;
                    long age = now - lastModified;
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        // The playlist is only read after the age check passes, so a stale file is
                        // never parsed.
                        result = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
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
        return result;
    }

    /**
     * Replaces playlistLoader with one that wraps the playlist, so a later cancel or onDestroy
     * refers to this save loader; onDestroy leaves it alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    private void broadcastError(String fileName, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The field is written first, then the preference; commit is synchronous, so readStatus
     * elsewhere sees the value once this returns.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatusPref(SETTINGS_STATUS, value);
    }

	private void saveStatusPref(String key, PlaylistStatus value) {
	    SharedPreferences settings = getSharedPreferences(SETTINGS_FILE, MODE_PRIVATE);
	    if (settings != null) {
	    	SharedPreferences.Editor editor = settings.edit();
		    if (editor != null) {
		    	editor.putString(key, value.name());
		    	editor.commit();
		    }
	    }
	}

    /**
     * Runs on the main thread while onHandleIntent may be busy on the worker. The cancelled flag
     * is never cleared, so any load or expand that this instance handles later also reports as
     * cancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.phase = Playlist.PlaylistLoader.LoadPhase.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // super queues every intent, including cancels; onHandleIntent has no CANCEL branch, so it
        // skips them.
        return super.onStartCommand(intent, flags, startId);
    }
}
