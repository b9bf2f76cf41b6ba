/*
 * Background service that loads a saved playlist file, builds an expanded playlist from
 * string-array resources, and saves playlists, handling one request at a time on the IntentService
 * worker thread. Each step records a PlaylistStatus both in the status field and in shared
 * preferences, so the static isLoading, isSaving and isExpanding checks can answer from any
 * context without a service instance. Results go out as local broadcasts carrying the filename,
 * playlist id or status name. The static currentPlaylist carries a playlist from a LOAD to later
 * EXPAND and SAVE requests. A CANCEL intent is acted on in onStartCommand on the main thread,
 * which flags the loader and builder the worker is using.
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

public class Shoutcastradio_1579071021_ec0e9f68af_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast string below begins with this prefix, which getActionPrefix
     * returns to callers.
     */
    private static final String ACTION_BASE = "com.mivorio.dev641680.app1045015.Shoutcastradio_1579071021_ec0e9f68af.PlaylistManager.";
    public static final String ACTION_CANCEL = "com.mivorio.dev641680.app1045015.Shoutcastradio_1579071021_ec0e9f68af.PlaylistManager.action.CANCEL";
    public static final String ACTION_ERROR = "com.mivorio.dev641680.app1045015.Shoutcastradio_1579071021_ec0e9f68af.PlaylistManager.broadcast.ERROR";
    public static final String ACTION_EXPAND = "com.mivorio.dev641680.app1045015.Shoutcastradio_1579071021_ec0e9f68af.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.mivorio.dev641680.app1045015.Shoutcastradio_1579071021_ec0e9f68af.PlaylistManager.action.LOAD";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev641680.app1045015.Shoutcastradio_1579071021_ec0e9f68af.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev641680.app1045015.Shoutcastradio_1579071021_ec0e9f68af.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev641680.app1045015.Shoutcastradio_1579071021_ec0e9f68af.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev641680.app1045015.Shoutcastradio_1579071021_ec0e9f68af.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_SAVE = "com.mivorio.dev641680.app1045015.Shoutcastradio_1579071021_ec0e9f68af.PlaylistManager.action.SAVE";
    /**
     * Long extra read by LOAD. A value of 0 or less turns the age check in loadPlaylist off.
     */
    private static final String DEFAULT_MAX_AGE_ARG_NAME = "com.mivorio.dev641680.app1045015.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 24 × 60 × 60 × 1000 ms, one day. LOAD uses it when the intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLIS = 86400000;
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev641680.app1045015.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev641680.app1045015.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev641680.app1045015.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev641680.app1045015.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev641680.app1045015.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev641680.app1045015.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Static, so it outlives a single service instance. It is replaced on a successful load or
     * expand and through setCurrentPlaylist, and it is what SAVE writes.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Preferences file holding the persisted status under the key "STATUS".
     */
    private static final String prefsName = "com.mivorio.dev641680.app1045015.Shoutcastradio_1579071021_ec0e9f68af.PlaylistManager";
    /**
     * Volatile because onStartCommand writes these fields on the main thread while onHandleIntent
     * reads them on the worker thread.
     */
    private volatile boolean cancelRequested;
    private LocalBroadcastManager localBroadcastManager;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status. setStatus also persists it, and broadcastError and the
     * not-loaded broadcast report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Shoutcastradio_1579071021_ec0e9f68af_PlaylistManager() {
        super("Shoutcastradio_1579071021_ec0e9f68af_PlaylistManager");
    }

    /**
     * The max age of 0 disables the staleness check, so a saved copy of any age is accepted.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, c, Shoutcastradio_1579071021_ec0e9f68af_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(DEFAULT_MAX_AGE_ARG_NAME, 0L);
        return i;
    }

    /**
     * Returns null when the loader is cancelled or fails (status left unchanged), when the copy is
     * too old (STALE), when the file is missing (NOT_FOUND) or on another I/O error
     * (ERROR_LOADING). Example: max age 86,400,000 ms and a timestamp 25 hours old gives age
     * 90,000,000, which is greater than the max, so STALE. A timestamp in the future gives a
     * negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        try {
            this.loader = new Playlist.PlaylistLoader();
            if (this.loader != null) {
                // Taken before load runs, so the age is measured from the start of the load.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    return null;
                }
                long age = now - this.loader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The contents are read only after the age check passes. AudioService is notified
                // before the playlist is returned.
                playlist = this.loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename, or no playlist, ends as ERROR_SAVING with an error broadcast. The
     * filename in that broadcast may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing loader with the saving one means onDestroy sees it; onDestroy leaves it alone
        // while the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Both copies change together, so the static checks see the same status as this instance.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the enum name. commit writes synchronously, which is acceptable here because callers
     * run on the worker thread.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(prefsName, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The reported status comes from the field, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Every static check reads the persisted value, which stays after the service stops. A status
     * such as LOADING remains until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A missing key gives UNKNOWN. A stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper c) {
        SharedPreferences prefs = c.getSharedPreferences(prefsName, 0);
        if (prefs == null || !prefs.contains("STATUS")) {
            return PlaylistStatus.UNKNOWN;
        }
        return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must exist before any intent is handled.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only when it is pending or running and the status is not SAVING,
        // so a save in progress is allowed to finish.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isPending() && !this.loader.isRunning()))) {
            this.loader.phase = Playlist.PlaylistLoader.LoadPhase.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String playlistName;
        Resources res;
        Playlist expanded;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the extras are checked, so isLoading reports true at
                // once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(DEFAULT_MAX_AGE_ARG_NAME, DEFAULT_MAX_AGE_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loading returns, a cancel outweighs a playlist that did load: the
                // result is CANCELLED_LOADING and currentPlaylist is not updated.
                if (this.cancelRequested || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Assigned before the broadcast, so a receiver calling getCurrentPlaylist
                        // gets the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.localBroadcastManager.sendBroadcast(loadedIntent);
                        return;
                    }
                    return;
                } else {
                    // EXTRA_STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING. It can
                    // also still be LOADING when the loader reported a failure without throwing.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    this.localBroadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on currentPlaylist, so a successful LOAD or a setCurrentPlaylist
                // call must come first.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistName = playlist.id;
                // All four ids must be supplied. getStringArray throws Resources.NotFoundException
                // for an id that doesn't exist, such as the default 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing (null) filename passes the empty-string test. If the flag is set,
                // savePlaylist then ends with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(outputFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before the build starts skips building entirely.
                if (this.cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist == null || (res = getResources()) == null) {
                    expanded = null;
                } else {
                    // The expanded playlist keeps the id, folder and metadata of the current one
                    // and takes its tracks from the four resource arrays.
                    this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
                    if (this.expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descResId);
                        String[] trackTypes = res.getStringArray(typesResId);
                        Playlist.PlaylistBuilder playlistBuilder = this.expander;
                        playlistBuilder.description = playlist.description;
                        playlistBuilder.imageUrl = playlist.imageUrl;
                        playlistBuilder.author = playlist.author;
                        playlistBuilder.category = playlist.category;
                        expanded = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                    } else {
                        expanded = null;
                    }
                }
                // A cancel during the build outweighs a playlist that was built.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistName);
                } else if (expanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistName);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        // Assigned before the broadcast, so receivers see the expanded playlist as
                        // current.
                        currentPlaylist = expanded;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        this.localBroadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving runs in this same worker call, so the status goes EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING. The SAVED broadcast comes after the
                    // EXPANDED one.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, outputFilename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is persisted before savePlaylist checks its inputs, so a null
                // currentPlaylist still shows briefly as saving before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelRequested = true;
            if (this.loader != null) {
                this.loader.phase = Playlist.PlaylistLoader.LoadPhase.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // The cancel intent is still passed to super and queued. onHandleIntent does nothing
            // for it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
