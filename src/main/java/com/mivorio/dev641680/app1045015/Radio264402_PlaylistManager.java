/*
 * Loads, expands and saves a playlist on the IntentService worker thread, handling one queued
 * intent at a time, and reports each outcome as a local broadcast. onHandleIntent dispatches on
 * the action. LOAD goes through loadPlaylist, EXPAND builds a new playlist from string-array
 * resources on top of the static currentPlaylist, and SAVE writes currentPlaylist through
 * savePlaylist. Every status change goes through setStatus, which updates a field and shared
 * preferences, so the static isLoading, isSaving and isExpanding checks can read the status from
 * any context. CANCEL is acted on in onStartCommand on the main thread: it sets the cancelled flag
 * and cancels the current loader or builder, and the worker checks for this after loading or
 * building.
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
import java.util.concurrent.TimeUnit;

public class Radio264402_PlaylistManager extends IntentService {

    // Actions
    private static final String ACTION_PREFIX = "com.mivorio.dev641680.app1045015.Radio264402.PlaylistManager.";
    /**
     * ACTION_LOAD is the only action constant visible outside the class; createLoadIntent builds
     * intents with it.
     */
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Extras
    private static final String EXTRA_PREFIX = "com.mivorio.dev641680.app1045015.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";
    /**
     * On LOAD this extra defaults to one day (86,400,000 ms) when absent. createLoadIntent sets it
     * to 0, which makes loadPlaylist skip the age check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    // Broadcasts
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Sent with the filename and the loaded playlist's id as extras.
     */
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
            + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
            + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX
            + "ERROR";

    /**
     * This preferences file holds a single key, SHARED_PREFS_STATUS, whose value is the name of a
     * PlaylistStatus constant.
     */
    private static final String SHARED_PREFS_FILENAME = "com.mivorio.dev641680.app1045015.Radio264402.PlaylistManager";
    private static final String SHARED_PREFS_STATUS = "STATUS";

    /**
     * Written on the main thread by a CANCEL in onStartCommand and read on the worker thread, so
     * it is volatile. Nothing in this class sets it back to false, so once set it stays set for
     * this instance.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast read it for
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for each load or save and kept in a field, so onStartCommand and onDestroy can
     * cancel it while the worker is still using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Replaced for each expand; onStartCommand and onDestroy call cancel() on it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set in onCreate, which runs before any intent is delivered, so every broadcast helper can
     * rely on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The name passed to super becomes the name of the worker thread.
     */
    public Radio264402_PlaylistManager() {
        super("Radio264402_PlaylistManager");
    }

    /**
     * Creates an intent to load the specified playlist file. The loaded playlist will be broadcast
     * to any interested receivers when it has been loaded.
     *
     * @param context Required for constructing intent.
     * @param filename filename of playlist file.
     * @return template intent for launching LOAD action
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Passing the class makes this an explicit intent for this service; the data URI is null.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio264402_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 overrides the one-day default in onHandleIntent, so a playlist of any age
        // is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist only when loading completed and it is not stale; otherwise it returns
     * null, with status set to STALE, NOT_FOUND or ERROR_LOADING, or left unchanged when the
     * loader reports cancellation or failure. Example: with maxAgeMillis 86,400,000 and a
     * timestamp 90,000,000 ms before now, the age exceeds the limit and the result is STALE. A
     * timestamp later than now gives a negative age, which also counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so time spent in load() does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
                    long objectAgeMillis = now - playlistLoader.timestamp;
                    if (maxAgeMillis > 0 && (objectAgeMillis < 0 || objectAgeMillis > maxAgeMillis)) {
                        // Playlist is stale
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // The playlist is read only after the age check passes, so a stale file is
                        // never read.
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent stores the playlist
                        // in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first;
                // swapping the two catch blocks would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Get the common prefix for all actions broadcast from the playlist manager service.
     * @return the common action prefix string.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and goes straight to
     * ERROR_SAVING with an error broadcast. A successful save ends in SAVED plus a PLAYLIST_SAVED
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // While status is SAVING, onDestroy leaves this loader alone, so a save in progress is
            // not cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Skips the error path below; an IOException from save falls through to it.
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        // The error broadcast carries the filename, which may be null, and no playlist id.
        broadcastError(filename, null);
    }

    /**
     * The field is written before the preference, and callers broadcast only after setStatus
     * returns, so EXTRA_STATUS always reflects the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(SHARED_PREFS_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Persists the status under the given key, committing it immediately.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        // readStatus opens the same file name in the same MODE_PRIVATE mode, so statics read what
        // this method writes.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Takes the status from the field, so callers must call setStatus first. The filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the persisted status rather than the field, so it works from any ContextWrapper
     * without a reference to the service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * isLoading and isSaving both count EXPANDING, so during an expand all three static checks
     * return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when there is no preferences object or no stored key. valueOf throws
     * IllegalArgumentException for a stored string that is not a constant name.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_FILENAME,
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(SHARED_PREFS_STATUS)) {
            // The default here is never used, because contains was checked just above.
            String statusString = prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    /**
     * Static, so the playlist outlives this service instance and is shared by every caller in the
     * process.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a loader that is pending or running, unless a save is in progress, and cancels a
        // pending or running expander.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // The loader is cancelled by setting its phase directly rather than through a method.
            playlistLoader.phase = Playlist.PlaylistLoader.LoadPhase.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time. Each branch first persists an in-progress
     * status, then sets a final status and sends a broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoading reports true
                // for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        TimeUnit.DAYS.toMillis(1L));
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // && binds tighter than ||, so this is cancelled, or a non-null loader that is
                    // cancelled, or a non-null expander that is cancelled.
                    final boolean loadCancelled = cancelled || (playlistLoader != null)
                            && playlistLoader.isCancelled() || (playlistExpander != null)
                            && playlistExpander.isCancelled();
                    if (!loadCancelled) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast, so receivers
                                // calling getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // EXTRA_STATUS here is STALE, NOT_FOUND, ERROR_LOADING, or still
                            // LOADING when the loader failed without throwing.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String parentPlaylistId = playlist.id;
                    // The four extras are resource ids of string arrays that are read below and
                    // passed together to addTracks.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after the expand is requested only when the filename is not the empty
                    // string.
                    boolean save = false;
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expandedPlaylist = null;
                    // A CANCEL that arrived before this intent was handled skips the build.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder reuses the parent's id and folder, so the expanded
                            // playlist takes the place of the current one under the same id.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id,
                                    playlist.folder);
                            if (playlistExpander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descsResId);
                                String[] trackTypeNames =
                                        resources.getStringArray(trackTypesResId);
                                // Copy across details of current playlist first
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.author = playlist.author;
                                playlistExpander.link = playlist.link;
                                expandedPlaylist = playlistExpander //
                                        .addTracks(filenames, titles, descriptions, trackTypeNames) //
                                        .build();
                            }
                        }
                    }
                    // A builder cancelled during the build, by CANCEL or onDestroy, takes priority
                    // over any playlist it returned.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentPlaylistId);
                    }
                    else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Passes the playlist being expanded, not the result, and does so
                            // before currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(playlist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs after the expanded broadcast. savePlaylist moves the
                            // status through SAVING, so the final persisted status is SAVED or
                            // ERROR_SAVING rather than EXPANDED.
                            if (save) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, parentPlaylistId);
                        }
                    }
                }
                else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; a null current playlist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Flag cancellation right away instead of waiting for the queued intent
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.phase = Playlist.PlaylistLoader.LoadPhase.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() with no start id stops the service even if intents are still queued,
                // which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
