/*
 * Runs playlist work on a background IntentService thread: it loads a playlist from a file,
 * expands the current playlist with tracks from string-array resources, and saves it back to a
 * file, reporting each outcome as a local broadcast. The intent's action picks a branch in
 * onHandleIntent. The static currentPlaylist carries the result of a load or expand to later
 * expand and save requests and to other classes through getCurrentPlaylist and setCurrentPlaylist.
 * Every status change is kept in a field and also written to SharedPreferences, so isLoading,
 * isSaving and isExpanding can query it from any component. Cancel requests are handled in
 * onStartCommand on the calling thread, where they flag whichever loader or expander is in use.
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

public class Shoutcastradio_1618492776_c0344baf2b_PlaylistManager extends IntentService {

    /**
     * Prefix joined to every action and broadcast name below; for example, ACTION_LOAD is this
     * string followed by "action.LOAD".
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev641680.app1045015.Shoutcastradio_1618492776_c0344baf2b" + ".PlaylistManager.";
    }

    /**
     * Package-private, unlike the other actions; createLoadIntent builds intents with it.
     */
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /**
     * Handled in onStartCommand rather than in onHandleIntent, so it takes effect while an earlier
     * request is still being processed.
     */
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * Preference key under which saveStatus writes the status name and getStoredStatus reads it.
     */
    private static final String STATUS = "STATUS";

    public static final String EXTRA_FILENAME = "com.mivorio.dev641680.app1045015" + ".PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev641680.app1045015" + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev641680.app1045015"
            + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev641680.app1045015" + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev641680.app1045015"
            + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev641680.app1045015"
            + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev641680.app1045015"
            + ".PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A long in milliseconds. If absent, a load uses one day (86,400,000 ms), and a value of 0 or
     * below turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev641680.app1045015"
            + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Holds PlaylistStatus.name() in error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev641680.app1045015"
            + ".PlaylistManager.extra.STATUS";

    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy, so
     * volatile makes the latest instance visible there for cancelling.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by the expand branch, and left in place after it finishes.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by ACTION_CANCEL and never cleared in this class; load and expand check it after their
     * work.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Static, so it survives the service instance, which IntentService destroys once its queue is
     * empty; read by EXPAND, SAVE and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * Sent when a load ends without a playlist and without being cancelled.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Starts as UNKNOWN for each new instance; setStatus mirrors every change to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates an IntentService.
     */
    public Shoutcastradio_1618492776_c0344baf2b_PlaylistManager() {
        // Name given to the IntentService worker thread.
        super("Shoutcastradio_1618492776_c0344baf2b_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts are delivered only to receivers in this app's process.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    // A loader is cancelled by setting its phase directly; an expander is
                    // cancelled through cancel().
                    this.loader.phase = Playlist.PlaylistLoader.LoadPhase.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping leads to onDestroy, which again cancels any loader or expander that is
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is the one savePlaylist created to write the file, so a save in
        // progress is not marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null &&
                (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.phase = Playlist.PlaylistLoader.LoadPhase.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the file is read, so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 60L * 60L * 24L * 1000L);
                // A null filename gives an error broadcast with no filename extra; an empty one
                // includes it.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist leaves the status as FRESH, STALE, NOT_FOUND or ERROR_LOADING.
                    // It returns null unless the file was fresh.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after the load because a cancel can arrive during it. An expander
                    // left from an earlier expand on this instance also counts if it was
                    // cancelled.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // The broadcast carries whatever status loadPlaylist left. A loader that
                        // failed without an exception leaves LOADING.
                        if (playlist == null) {
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            this.broadcaster.sendBroadcast(notLoadedIntent);
                        } else {
                            // Tell listeners that the playlist has been loaded.
                            if (playlist != null) {
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before broadcasting, so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcaster.sendBroadcast(loadedIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the playlist last loaded, expanded or set, so one of those must come
                // first.
                final Playlist playlist = currentPlaylist;
                Playlist expanded = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String origPlaylistId = playlist.id;
                    // All four resource ids must be supplied. Each defaults to 0, and
                    // getStringArray throws Resources.NotFoundException for an id it cannot find.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion began is reported with the playlist
                    // id and no filename.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources rsrcs = getResources();
                        if (rsrcs != null) {
                            // The new builder takes the current playlist's id and folder. Its
                            // metadata is copied below, and tracks are added from the four
                            // parallel arrays.
                            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
                            if (this.expander != null) {
                                final String[] filesArray =
                                        rsrcs.getStringArray(filesResId);
                                final String[] titlesArray =
                                        rsrcs.getStringArray(titlesResId);
                                final String[] descriptionsArray =
                                        rsrcs.getStringArray(descriptionsResId);
                                final String[] trackTypesArray =
                                        rsrcs.getStringArray(trackTypesResId);
                                final Playlist.PlaylistBuilder expanderBuilder = this.expander;
                                expanderBuilder.author = playlist.author;
                                expanderBuilder.imageUrl = playlist.imageUrl;
                                expanderBuilder.description = playlist.description;
                                expanderBuilder.category = playlist.category;
                                expanded = expanderBuilder
                                        .addTracks(filesArray, titlesArray, descriptionsArray,
                                                trackTypesArray)
                                        .build();
                            }
                        }
                    }
                    // A builder cancelled during build, by ACTION_CANCEL or onDestroy, is reported
                    // as CANCELLED_EXPANDING even if build returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the playlist as it was before expansion, not
                            // the expanded one.
                            AudioService.onPlaylistExpanded(playlist);
                            if (expanded != null) {
                                final Intent expandedIntent = new Intent();
                                expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaces the shared playlist before the broadcast, so receivers
                                // and later SAVE requests use the expanded version.
                                currentPlaylist = expanded;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                this.broadcaster.sendBroadcast(expandedIntent);
                            }
                            // Saving happens within the same request, after the EXPANDED
                            // broadcast, and sets SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, origPlaylistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist, savePlaylist broadcasts ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }


    /**
     * Creates a fresh loader and keeps it in the field so a cancel can reach it. The age is the
     * start time minus the loader's timestamp. For example, with the one-day default and a file
     * stamped 90,000,000 ms before the load, the age exceeds 86,400,000 ms, the status becomes
     * STALE and null is returned. A negative age, meaning a timestamp in the future, is stale too.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                final long loadTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled or failed load changes no status and returns null.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long age = loadTime - this.loader.timestamp;
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before the caller sends its loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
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
     * Reports the status currently held in the field. The filename and playlist id extras are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * The save goes through a new loader wrapping the playlist, held in the field. A null
     * playlist, a null or empty filename, or an IOException all lead to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(savedIntent);
    }

    /**
     * Keeps the field and the stored preference in step; every status change goes through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        final SharedPreferences statusPrefs =
                getSharedPreferences("com.mivorio.dev641680.app1045015.Shoutcastradio_1618492776_c0344baf2b.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            final SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit() writes synchronously on the worker thread, unlike apply().
                editor.commit();
            }
        }
    }

    /**
     * A max age of 0 turns off the staleness check, so the file is read however old it is. The
     * ACTION_VIEW given to the constructor is replaced by setAction.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(Intent.ACTION_VIEW,
                null,
                context,
                Shoutcastradio_1618492776_c0344baf2b_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    private static PlaylistStatus getStoredStatus(ContextWrapper context) {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        PlaylistStatus status = defaultStatus;
        final SharedPreferences statusPrefs =
                context.getSharedPreferences("com.mivorio.dev641680.app1045015.Shoutcastradio_1618492776_c0344baf2b.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            if (statusPrefs.contains(STATUS)) {
                status =
                        PlaylistStatus.valueOf(statusPrefs.getString(STATUS, defaultStatus.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status rather than the field, so it works without a running service
        // instance.
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStoredStatus(context);
        // True while the stored status is LOADING or EXPANDING.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStoredStatus(context);
        // True while the stored status is SAVING or EXPANDING.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
