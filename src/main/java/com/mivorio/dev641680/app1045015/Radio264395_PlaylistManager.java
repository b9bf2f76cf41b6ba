/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader and rejects it when its timestamp is older than a maximum age. An expand
 * rebuilds the static current playlist from four string-array resources and can then save it, and
 * a save writes the current playlist to a file. All status changes go through setStatus, which
 * keeps a volatile field and a SharedPreferences copy, so the static isLoading, isSaving and
 * isExpanding checks can read it from any context. A cancel intent is caught in onStartCommand on
 * the main thread, where it flags the loader and builder the worker thread is using.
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

// manages loading, expanding and saving of playlists

public class Radio264395_PlaylistManager extends IntentService {

    private static final String EXTRA_PREFIX = "com.mivorio.dev641680.app1045015.PlaylistManager.extra.";
    private static final String ACTION_PREFIX = "com.mivorio.dev641680.app1045015.Radio264395.PlaylistManager.action.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev641680.app1045015.Radio264395.PlaylistManager.broadcast.";
    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_FILENAME =  EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE =  EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =  EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =  EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =  EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =  EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =  EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * One day in milliseconds (24×60×60×1000 = 86,400,000), used as the max age when a load intent
     * carries no EXTRA_MAX_AGE.
     */
    private static final long DEFAULT_MAX_AGE = 24*60*60*1000;
    private static final String PLAYLIST_PREFS_NAME = "com.mivorio.dev641680.app1045015.Radio264395.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Last status set on this instance; broadcastError and the not-loaded broadcast copy its name
     * into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent in onStartCommand on the main thread and read by onHandleIntent on
     * the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * The loader and builder in current use, kept in fields so onStartCommand and onDestroy can
     * cancel the work the worker thread is running; a save also replaces loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static, so it outlives any single service instance and is shared with the static accessors;
     * a successful load or expand replaces it, and expand and save read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Created in onCreate, which Android runs before any intent is delivered, so every broadcast
     * below can use it.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio264395_PlaylistManager() {
        super("Radio264395_PlaylistManager");
    }

    /**
     * Builds a load request with max age 0, which loadPlaylist treats as no age limit; intents
     * without the extra fall back to DEFAULT_MAX_AGE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio264395_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file's
     * timestamp passes the age test; otherwise returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, or with the caller's LOADING left in place when the loader reports failure or
     * cancellation without throwing. Example: with now = 100,000 and maxAge = 60,000, a timestamp
     * of 50,000 gives age 50,000 and loads, while 30,000 gives 70,000 and ends STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the time spent loading is not counted as age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A maxAge of zero or less skips the age test entirely, as the 0 from
                    // createLoadIntent does.
                    if (maxAge <= 0  || (age >= 0 && age <= maxAge)) {
                        // if max age is positive and either the timestamp is in the future or it's
                        // more than max age then the playlist file isn't loaded; null is returned
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it as currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else {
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

    static public String getActionPrefix() {
        return "com.mivorio.dev641680.app1045015.Radio264395.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio264395_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * On success sets SAVED and sends BROADCAST_PLAYLIST_SAVED; on bad arguments or an IOException
     * it falls through to ERROR_SAVING and an error broadcast carrying the filename, which may
     * itself be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // a save may be attempted with a null playlist or a null or empty filename
        if (playlist != null  &&  filename != null  &&  !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist being saved; onDestroy sees it but skips
            // cancelling it while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // if we get here it means the save failed
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sole writer of status; the field is updated first, so a broadcast sent right after reads the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * commit() writes synchronously, so a readStatus call from another component sees the new
     * status once setStatus returns.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers set the failure status first, since listeners read the reason from EXTRA_STATUS;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // send a broadcast to any interested classes informing them that there was an error
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }



    /**
     * Reads the persisted status rather than a service field, so it works without a reference to a
     * running instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading as well as LOADING itself.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts, matching that an expand may finish by calling savePlaylist.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING;
    }


    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name must match a PlaylistStatus
     * constant, since valueOf throws IllegalArgumentException otherwise.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null  &&  prefs.contains(PREFS_STATUS_KEY)) {
            String statusName = prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks a pending or running loader as cancelled unless a save is in progress, so a save is
     * left to finish, and cancels a pending or running builder.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING  &&  loader != null) {
            if (loader.isPending()  ||  loader.isRunning()) {
                loader.phase = Playlist.PlaylistLoader.LoadPhase.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending()  ||  expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Status goes to LOADING before the filename check, so a missing filename still
                // ends as ERROR_LOADING with an error broadcast.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
                if (filename == null  ||  "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Any cancellation signal wins over a result, even a playlist that did load, and
                // is reported as CANCELLED_LOADING.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else { // playlist == null
                    // The status here is whatever loadPlaylist left, such as STALE or NOT_FOUND,
                    // so listeners can tell why nothing loaded.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding starts from the playlist a previous load or expand left in
                // currentPlaylist; without one it fails at once with ERROR_EXPANDING.
                Playlist defaultPlaylist = currentPlaylist;
                if (defaultPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;
                String playlistId = defaultPlaylist.id;
                // Resource ids default to 0 when absent; 0 is never a valid resource id and
                // getStringArray throws Resources.NotFoundException for it, so a request needs all
                // four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty filename; a null filename passes this test
                // and is then rejected by savePlaylist with ERROR_SAVING.
                boolean save = !"".equals(filename)  &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, defaultPlaylist.id);
                    return;
                }
                else if (defaultPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                            // The builder is stored in expander so a cancel intent can stop it
                            // while addTracks and build run.
                            expander = new Playlist.PlaylistBuilder(defaultPlaylist.id, defaultPlaylist.folder);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descs = res.getStringArray(descResId);
                            String[] types = res.getStringArray(typeResId);
                            // The builder constructor takes only id and folder, so the remaining
                            // metadata is copied here.
                            expander.description = defaultPlaylist.description;
                            expander.author = defaultPlaylist.author;
                            expander.imageUrl = defaultPlaylist.imageUrl;
                            expander.link = defaultPlaylist.link;
                            // The four arrays go to addTracks in the order files, titles,
                            // descriptions, types.
                            playlist = expander.addTracks(files, titles, descs, types)
                                    .build();
                        }
                    }
                }
                // A cancellation during building outranks any playlist that was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist that was expanded from, before
                        // currentPlaylist is replaced with the new one below.
                        AudioService.onPlaylistExpanded(defaultPlaylist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (save) { // we need to save the playlist contents to a local file
                            // Runs synchronously on this worker thread after the expanded
                            // broadcast, moving status from EXPANDED through SAVING to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // A null or empty filename or no current playlist makes savePlaylist set
                // ERROR_SAVING right away.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }

    }

    /**
     * Runs on the main thread as each intent arrives, even while onHandleIntent is busy with an
     * earlier one, which is what lets a cancel reach work in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null  &&  ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.phase = Playlist.PlaylistLoader.LoadPhase.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which again cancels the loader and builder if they are
            // still pending or running.
            stopSelf();
        }
        // The cancel intent is still queued through super, and onHandleIntent ignores it when its
        // turn comes.
        return super.onStartCommand(intent, flags, startId);
    }
}
