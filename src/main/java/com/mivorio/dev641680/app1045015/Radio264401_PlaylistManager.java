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

/**
 * Background service that loads, expands and saves playlists.
 * The last loaded or expanded playlist is kept in a static field and the
 * current status is stored in shared preferences.
 */
public class Radio264401_PlaylistManager extends IntentService {
    /*
     * Action constants.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev641680.app1045015.Radio264401.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev641680.app1045015.Radio264401.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev641680.app1045015.Radio264401.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev641680.app1045015.Radio264401.PlaylistManager.action.CANCEL";

    /*
     * Broadcast constants.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev641680.app1045015.Radio264401.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev641680.app1045015.Radio264401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev641680.app1045015.Radio264401.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev641680.app1045015.Radio264401.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev641680.app1045015.Radio264401.PlaylistManager.broadcast.ERROR";

    /*
     * Extra constants.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev641680.app1045015.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev641680.app1045015.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev641680.app1045015.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev641680.app1045015.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev641680.app1045015.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev641680.app1045015.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev641680.app1045015.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /*
     * Preference constants.
     */
    private static final String PREF_FILENAME = "com.mivorio.dev641680.app1045015.Radio264401.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Current playlist status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * @return the prefix of this service's actions and broadcasts.
     */
    public static String getIntentPrefix() {
        // Action and broadcast names start with this prefix; the extra names do not, since they
        // lack the Radio264401 segment.
        return PREF_FILENAME + ".";
    }

    /**
     * Sets the current playlist status, retaining the value to support checking the status of
     * a potential service that isn't running.
     *
     * @param status new status.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field serves this instance. The preference copy lets the static is... checks answer
        // even when no service instance is running.
        this.status = status;
        storeStatus(PREF_STATUS, status);
    }

    /**
     * Local broadcast manager.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Used to cancel any active playlist load.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Used to cancel any active playlist expansion.
     */
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Set when a cancel request arrives and any load / expand operation should be cancelled.
     */
    private volatile boolean cancelled;

    /**
     * IntentService uses this name for its single worker thread, which handles intents one at a
     * time.
     */
    public Radio264401_PlaylistManager() {
        super("Radio264401_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through broadcaster, so nothing may broadcast before
        // onCreate has run.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader busy while the status is SAVING is left alone, so destroying the service never
     * cancels a save in progress.
     */
    @Override
    public void onDestroy() {
        // Cancel any loading or expansion operation.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.phase = Playlist.PlaylistLoader.LoadPhase.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Creates an intent to load the specified playlist.
     *
     * @param context  context.
     * @param filename playlist filename.
     * @return an intent to load the playlist.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // A zero maximum age turns off the age check in loadPlaylist. Leaving the extra out would
        // apply the 24-hour default in onHandleIntent instead.
        final Intent load = new Intent(ACTION_LOAD, null, context, Radio264401_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);

        // Set the age to zero to indicate we'll take whatever we find on disk, regardless of age.
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    /**
     * Cached loaded playlist of choice for the application.
     * This will be set when a playlist has been loaded or expanded.
     */
    private static Playlist currentPlaylist;

    /**
     * Sets the current playlist to the supplied value.
     *
     * @param playlist playlist to set.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Static, so the playlist outlives the service instance between intents and is shared with
        // every caller in the process.
        currentPlaylist = playlist;
    }

    /**
     * Returns the current playlist.
     *
     * @return currently cached playlist or {@code null} if none is set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads a playlist from a file.
     * Failure to load sets the matching status.
     *
     * @param filename  filename.
     * @param maxAgeMillis maximum allowable age in milliseconds. Any older saved playlists will cause
     *                     the operation to fail.
     * @return the loaded playlist or {@code null} if not available / failed.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so time spent in load is not counted in the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // A maxAgeMillis of zero or less accepts any timestamp. Otherwise the age must
                    // lie from 0 to maxAgeMillis. With 86400000 and a file saved 25 hours ago, the
                    // age is 90000000 and the playlist is STALE. A timestamp in the future gives a
                    // negative age and is also rejected.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Update the audio service with the new playlist definition.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // A stale playlist is not created, so null is returned and the caller
                        // reports PLAYLIST_NOT_LOADED with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first to get its
                // own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves the playlist.
     *
     * @param playlist playlist.
     * @param filename filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Null or empty input fails at once with ERROR_SAVING, and no loader is created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING must be set before the loader is replaced, because onDestroy reads it to avoid
        // cancelling the write.
        setStatus(PlaylistStatus.SAVING);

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

    /**
     * Broadcast that a playlist has been saved.
     *
     * @param filename name of the saved file.
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent playlistSaved = new Intent();
        playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSaved.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        playlistSaved.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(playlistSaved);
    }

    /**
     * Broadcast that there has been a playlist error.
     *
     * @param filename   filename.
     * @param playlistId playlist ID.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // The current status is sent, so setStatus must be called before every broadcastError.
        error.putExtra(EXTRA_STATUS, status.name());
        // Null arguments leave the extra absent rather than present with a null value.
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(error);
    }

    /**
     * Stores the current playlist status in shared preferences so it can be accessed by
     * other objects even when the manager service isn't running.
     *
     * @param name   preference name.
     * @param status status to store.
     */
    private void storeStatus(final String name, final PlaylistStatus status) {
        final SharedPreferences sharedPreferences =
                getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so the static status checks see the new value as
                // soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Reads the saved status for a playlist.
     *
     * @param context activity or context.
     * @return playlist status.
     */
    private static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences =
                context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        // With no stored status, UNKNOWN is returned.
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Runs on the worker thread, one intent at a time. A CANCEL only takes effect through the
     * flags set in onStartCommand.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is 24 × 60 × 60 × 1000, one day, and applies when the
                // extra is absent.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    // Filename not specified.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else  {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancel wins even if a
                    // playlist was fully read.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (builder != null && builder.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        // Loaded successfully. Send confirmation broadcast.
                        final Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // Set before the intent is built out, so getCurrentPlaylist already
                        // returns the new playlist when receivers react.
                        setCurrentPlaylist(playlist);
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(playlistLoadedIntent);

                    } else {
                        // Broadcast that we tried to load a non-existant (or bad) playlist.
                        final Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // The status here is the one loadPlaylist left behind, such as NOT_FOUND,
                        // STALE or ERROR_LOADING.
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(playlistNotLoadedIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot of the static field, so a concurrent setCurrentPlaylist does
                // not affect this expansion.
                final Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    // Extract the playlist ID before expanding.
                    final String playlistId = playlist.id;

                    // Missing ids default to 0, and Resources.getStringArray(0) throws
                    // Resources.NotFoundException. All four ids must therefore be supplied.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off here. A null filename still enables
                    // it, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;
                    // A cancel that arrived before building skips reading the resources
                    // altogether.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the current playlist's id and folder, so
                            // receivers can match it by id.
                            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
                            if (builder != null) {
                                // Retrieve the expansion details from the resources.
                                final String [] paths = resources.getStringArray(filesId);
                                final String [] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descriptionsId);
                                final String[] trackTypeStrings =
                                        resources.getStringArray(trackTypesId);

                                // Carry the existing playlist's details over and build the new playlist.
                                builder.author = playlist.author;
                                builder.imageUrl = playlist.imageUrl;
                                builder.description = playlist.description;
                                builder.link = playlist.link;
                                expanded = builder.addTracks(paths, titles, descriptions,
                                        trackTypeStrings).build();
                            }
                        }
                    }

                    // A builder cancel takes priority over any result build returned.
                    if ((builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (expanded != null) {
                            // Notify that the playlist has been expanded.
                            final Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the intent is
                            // passed on.
                            setCurrentPlaylist(expanded);
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(playlistExpandedIntent);
                        }

                        // Saving runs after the expanded broadcast, so the status moves on from
                        // EXPANDED to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist may change this to ERROR_SAVING at once if there is no current
                // playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here - cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread, unlike onHandleIntent. Cancelling here reaches an operation the
     * worker thread is already running, rather than waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Flag the cancellation so the intent being handled sees it.
            cancelled = true;

            // Cancel any running load or expansion.
            if (loader != null) {
                loader.phase = Playlist.PlaylistLoader.LoadPhase.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }

            // Stop the service.
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent handles it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    // Utility methods.
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        // These checks read the stored preference, so they work without a running service.
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }
}
