/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * onHandleIntent dispatches on the intent action and reports each outcome through
 * LocalBroadcastManager broadcasts whose extras carry the status, the file name or the playlist
 * id. A successful load or expand replaces the static currentPlaylist; expand reads it as its
 * source and save writes it out, so both need a playlist from an earlier load, expand or
 * setCurrentPlaylist. Each status change is kept in a volatile field and in SharedPreferences,
 * where the static isLoading, isExpanding and isSaving helpers read it. Cancel intents are handled
 * in onStartCommand on the main thread, which flags the loader or builder that is running.
 */
package com.mivorio.dev641680.app1045015;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1618492609_ab03a3d726_PlaylistManager extends IntentService {

    // common
    public static final String ACTION_PREFIX = "com.mivorio.dev641680.app1045015.Shoutcastradio_1618492609_ab03a3d726.PlaylistManager.";
    /**
     * Extra keys use this prefix, while actions and broadcasts use ACTION_PREFIX, so senders must
     * use these constants rather than retyping the strings.
     */
    private static final String PACKAGE_PREFIX = "com.mivorio.dev641680.app1045015.PlaylistManager.";

    // intent actions
    /** Loads the playlist from the given file. */
    public static final String ACTION_LOAD =  ACTION_PREFIX + "action.LOAD";
    /** Expands the current playlist from resource arrays. */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /** Saves the current playlist to the given file. */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Acted on in onStartCommand before the intent is queued; onHandleIntent does nothing for it.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // broadcast actions after completion
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent after a successful expand, carrying only the new playlist id.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent when a load ends without a playlist and without cancellation; EXTRA_STATUS carries the
     * status at that point, such as STALE or NOT_FOUND.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Shared by all failure paths. EXTRA_STATUS holds the status at send time, and the file name
     * or playlist id is added only when it is non-null.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // intent parameters
    public static final String EXTRA_FILENAME = PACKAGE_PREFIX + "extra.FILENAME";
    /**
     * Used only by load. A value of 0 or less turns off the age check, and a missing extra means
     * 86400000 ms.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * These four hold the array resource ids that expand reads. Their default of 0 is not a valid
     * resource id, so an expand intent needs all four.
     */
    public static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * When true, expand saves its result to EXTRA_FILENAME unless that name is an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Broadcast extra that holds PlaylistStatus.name().
     */
    public static final String EXTRA_STATUS = PACKAGE_PREFIX + "extra.STATUS";

    /**
     * Set in onCreate; every broadcast goes through it, so broadcasts stay inside this app's
     * process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * the worker thread creates and uses them.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Copy of the last status written to preferences; broadcastError and the not-loaded broadcast
     * read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent, after which it stays true for this instance, so later load or expand
     * intents handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static so that it outlives each service instance, since IntentService stops once its queue
     * is empty; it is the source for both expand and save.
     */
    private static Playlist currentPlaylist;

    public Shoutcastradio_1618492609_ab03a3d726_PlaylistManager() {
        super("Shoutcastradio_1618492609_ab03a3d726_PlaylistManager");
    }

    /**
     * Sets max age to 0, which turns off the staleness check, so any readable file is accepted
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filePath) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1618492609_ab03a3d726_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filePath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * All status changes go through here so that the field and the stored preference stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    /**
     * commit() writes synchronously, so a component that calls readStatus right after this returns
     * sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(TAG, MODE_PRIVATE);
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;
        editor.putString(key, status.name());
        editor.commit();
    }

    /**
     * Loads the file, checks its age against maxAgeMillis, then reads the playlist, returning null
     * when it is stale, missing, failed or cancelled. For example, with maxAgeMillis 86400000 and
     * a timestamp 90000000 ms before now, the elapsed time exceeds the limit and STALE is stored;
     * a timestamp in the future gives a negative elapsed time and is also stale.
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMillis) {
        Playlist playlist = null;
        try {
            playlistStore = new Playlist.PlaylistLoader();
            if (playlistStore != null) {
                // now is taken before load, so time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filePath);
                // If the loader reports cancellation or failure without throwing, nothing is read
                // and the status stays as the caller set it.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long timepastSinceLastModified = now - playlistStore.timestamp;
                    if (maxAgeMillis > 0 && (timepastSinceLastModified < 0 || timepastSinceLastModified > maxAgeMillis)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // AudioService is told about the new playlist only after FRESH has been
                    // stored.
                    playlist = playlistStore.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before IOException, its supertype, so a missing file
            // is reported as NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            // failed
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a running or pending loader is marked
        // cancelled. A running or pending builder is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
                playlistStore.phase = Playlist.PlaylistLoader.LoadPhase.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored without any status change.
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the path is checked, so isLoading reports true from here
            // on.
            setStatus(PlaylistStatus.LOADING);
            final String filePath = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to 24 hours
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            final Playlist playlist;
            // A null or empty path fails at once with ERROR_LOADING, and the error broadcast
            // includes the file name only if it is non-null.
            if (filePath == null || "".equals(filePath)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filePath, null);
            } else {
                playlist = loadPlaylist(filePath, maxAgeMillis);
                // Cancellation is checked after loading, so a load cancelled partway still ends
                // with CANCELLED_LOADING and an error broadcast even if a playlist was read; a
                // builder left from an earlier expand is checked too.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filePath, null);
                } else {
                    // The status sent here may be STALE, NOT_FOUND, ERROR_LOADING, or still
                    // LOADING if the loader failed without throwing.
                    if (playlist == null) {
                        // NOT LOADED BROADCAST
                        Intent statusIntent = new Intent();
                        statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra(EXTRA_STATUS, status.name());
                        statusIntent.putExtra(EXTRA_FILENAME, filePath);
                        broadcastManager.sendBroadcast(statusIntent);
                    } else {
                        // LOADED BROADCAST
                        if (playlist != null) {
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers can
                            // already fetch it with getCurrentPlaylist.
                            currentPlaylist = playlist;
                            statusIntent.putExtra(EXTRA_FILENAME, filePath);
                            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(statusIntent);
                        }
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expand builds a new playlist with the source's id, folder, title and description,
            // adding tracks from four resource arrays.
            setStatus(PlaylistStatus.EXPANDING);
            String playlistId = null;
            Resources res = null;
            // Read once into a local so that a concurrent setCurrentPlaylist cannot swap the
            // source partway through.
            final Playlist source = currentPlaylist;
            final Playlist playlist;
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                playlistId = source.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                // A null path passes this test; savePlaylist then rejects it and ends with
                // ERROR_SAVING and an error broadcast.
                final boolean save = !"".equals(filePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A pending cancel stops the expand before any resources are read, and the return
                // skips the checks below.
                if (cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else if (source == null || (res = getResources()) == null) {
                    playlist = null;
                } else {
                    playlistExpander = new Playlist.PlaylistBuilder(source.id, source.folder);
                    if (playlistExpander == null) {
                        playlist = null;
                    } else {
                        // The four arrays are passed to addTracks in the order path, title,
                        // description, track type.
                        final String[] pathArray = res.getStringArray(filesResId);
                        final String[] titleArray = res.getStringArray(titlesResId);
                        final String[] descriptionArray = res.getStringArray(descriptionsResId);
                        final String[] trackTypeArray = res.getStringArray(trackTypesResId);
                        final Playlist.PlaylistBuilder builder = playlistExpander;
                        // Title and description are copied from the source before the build.
                        builder.title = source.title;
                        builder.description = source.description;
                        playlist = builder.addTracks(pathArray, titleArray, descriptionArray, trackTypeArray).build();
                    }
                }
                // A builder cancelled by onStartCommand or onDestroy takes priority over any
                // playlist that was built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the source playlist, while the broadcast and
                        // currentPlaylist get the expanded one.
                        AudioService.onPlaylistExpanded(source);
                        if (playlist != null) {
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(statusIntent);
                        }
                        // Saving runs after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the error.
                        if (save) {
                            savePlaylist(playlist, filePath);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds; a null playlist or path ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final Playlist currentPlaylist = Shoutcastradio_1618492609_ab03a3d726_PlaylistManager.currentPlaylist;
            final String filePath = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filePath);
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches work already
        // running on the worker thread instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) playlistStore.phase = Playlist.PlaylistLoader.LoadPhase.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still passed to super, which queues it for onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writes through a new loader that wraps the playlist. Success stores SAVED and sends
     * PLAYLIST_SAVED, while bad arguments or an IOException fall through to ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filePath) {
        if (playlist != null && filePath != null && !"".equals(filePath)) {
            setStatus(PlaylistStatus.SAVING);
            // Because the status is SAVING when playlistStore is replaced, onDestroy does not
            // cancel this loader.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filePath);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filePath);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filePath, null);
    }

    private void broadcastPlaylistSaved(String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers set the status first, because the status extra is read from the field.
     */
    private void broadcastError(String filePath, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filePath != null) intent.putExtra(EXTRA_FILENAME, filePath);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private static final String TAG = "com.mivorio.dev641680.app1045015.Shoutcastradio_1618492609_ab03a3d726.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Reads the stored status for callers outside the service. With no stored value it returns
     * UNKNOWN, and a stored string that is not a constant name makes valueOf throw
     * IllegalArgumentException.
     */
    static private PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(TAG, MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS)) {
            retVal = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return retVal;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus result = readStatus(contextWrapper);
        // EXPANDING also counts as loading.
        return (result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus result = readStatus(contextWrapper);
        // EXPANDING also counts as saving, since an expand can end in a save.
        return (result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
