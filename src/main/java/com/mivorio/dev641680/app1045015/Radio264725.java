/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, using the media controls, the track rows, the options menu and per-track context
 * menus. The playlist is either built directly from resource arrays or loaded and expanded by
 * Radio264725_PlaylistManager, which broadcasts the result back to PlaylistManagerReceiver.
 * AudioServiceReceiver and the two ServiceConnections keep the screen in step with the service.
 * Most UI updates happen only while isPlayingQueue() finds the service's playlist to be this one.
 * Ringtone, notification and alarm actions pass through a write-settings step, then a
 * storage-permission step, tracked by pendingPermissionType and pendingItemIndex. Track info is
 * fetched by async tasks whose callbacks fill the info fields and open a dialog.
 */
package com.mivorio.dev641680.app1045015;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio264725 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 until onCreate resolves it through AppHelper.getAppNameResId; the share actions pass it
     * to AppHelper.getAppName to build a fallback message when no track text is available.
     */
    int stationId = -1;
    /**
     * Holds the action waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm, the
     * same numbers as the context menu groups. It also serves as the runtime permission request
     * code, so onRequestPermissionsResult can tell which sound type to set. -1 means nothing is
     * pending, and every path that ends the flow resets it.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index of the item the pending permission flow will apply to; -1 when none. It is
     * set together with pendingPermissionType and cleared together with it.
     */
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences in onStart each time the activity becomes visible.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Created lazily by showToast and then reused, so each new message replaces the text of the
     * same Toast instance.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and the title and time text. applyToolbarTheme
     * replaces this starting value.
     */
    private int toolbarIconColor = 0xdfffffff;
    /**
     * Derived from toolbarIconColor in applyToolbarTheme, using the toolbar theme's secondary
     * colour when a theme attribute is present.
     */
    private int toolbarAccentColor = 0xdfffffff;
    /**
     * Last text given to setTrackTitle. It is saved in instance state and compared against the
     * no_track string, so the title is only blanked on stop when it still shows a real track.
     */
    private String statusText;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. onStop unbinds when
     * either flag is set, so a bind that has not connected yet is still released.
     */
    private boolean bindRequested = false;
    /**
     * These switches are checked both when building the track context menu and again when its
     * items are handled. Each starts false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuEnabled = false;
    /**
     * Flipped on every blinker tick to alternate the time view between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Reacts to the playlist manager's local broadcasts. A loaded or expanded playlist replaces
     * the shown one, a failed load starts expansion, and an expansion error ends the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev641680.app1045015.Radio264725.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This must be decided before playlist is replaced. Afterwards isSameAs would
                // compare the service queue against the new object instead of the one it was
                // playing. An empty service queue (null) also counts as ours.
                boolean queueEnabled = false;
                if (audioService != null) {
                    Playlist queuePlaylist = audioService.getPlaylist();
                    if (queuePlaylist == null || queuePlaylist.isSameAs(playlist))
                        queueEnabled = true;
                }
                // Repeat and order modes come from preferences, so the user's stored choices
                // override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.OrderMode shuffleMode = getPlaylistMode();
                // Reads the manager's static current-playlist slot, which expandPlaylist and
                // savePlaylist also write.
                Playlist newPlaylist = Radio264725_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Copy mode information
                    playlist.repeatMode = repeatMode;
                    playlist.orderMode = shuffleMode;
                    // Carries the service's current track index and playback state over into the
                    // new list before the adapter draws it.
                    syncQueuePlaylist(playlist);
                    refreshList();
                    // After a load, the playlist (now with the stored modes) is written back to
                    // the same JSON file through the manager.
                    savePlaylist();
                    // The service is given the new list only if it was playing this activity's
                    // previous list or nothing, so a queue from another screen is left alone.
                    if (queueEnabled) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    hasSeekBar();
                    isTimeVisible();
                    updateProgressState();
                    // On return to a paused queue, the time display blinks the same way a Paused
                    // broadcast would make it.
                    if (audioService != null && isPlayingQueue()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isAudioCacheEnabled();
                }
                return;
            }
            else if ("com.mivorio.dev641680.app1045015.Radio264725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be used, so one is built from the resource arrays.
                // expandPlaylist also shows the spinner, which the EXPANDED or ERROR broadcast
                // later hides.
                expandPlaylist();
                return;
            }
            else if ("com.mivorio.dev641680.app1045015.Radio264725.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same decision as in the loaded branch, taken before playlist is replaced.
                boolean queueEnabled = false;
                if (audioService != null)
                {
                    Playlist queuePlaylist = audioService.getPlaylist();
                    if (queuePlaylist == null || queuePlaylist.isSameAs(playlist))
                        queueEnabled = true;
                }
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.OrderMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio264725_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Copy mode information
                    playlist.repeatMode = repeatMode;
                    playlist.orderMode = shuffleMode;
                    syncQueuePlaylist(playlist);
                    // Unlike the loaded branch, nothing is saved here. expandPlaylist already
                    // asked the manager to save after expanding.
                    refreshList();
                    if (queueEnabled) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAudioCacheEnabled();
                }
                // The spinner is hidden even when getCurrentPlaylist returned null, so a finished
                // expansion never leaves it running.
                hideRefreshSpinner();
                return;
            }
            else if ("com.mivorio.dev641680.app1045015.Radio264725.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                return;
            }
            else if ("com.mivorio.dev641680.app1045015.Radio264725.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra(
                        "com.mivorio.dev641680.app1045015.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // The STATUS extra must be a PlaylistStatus constant name; valueOf throws
                    // IllegalArgumentException for any other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        // Only an expansion error ends the refresh spinner. Other statuses leave
                        // the screen as it is.
                        case ERROR_EXPANDING:
                        {
                            hideRefreshSpinner();
                            break;

                        }
                        default:
                            break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result actions. Both actions return without
     * changing the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev641680.app1045015.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                return;
            }
            else if ("com.mivorio.dev641680.app1045015.SetRingtoneService.ERROR".equals(action))
            {
                return;
            }
        }
    }
    
    /**
     * Ignores the action and handles every intent the same way.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAudioCacheEnabled();
        }

    }

    /**
     * Turns AudioService broadcasts into changes to the title, time, play and pause buttons and
     * list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about a playlist that is not this one must not touch this screen's
            // controls, so everything is ignored unless the service queue is ours.
            if (!isPlayingQueue())
                return;

            if ("com.mivorio.dev641680.app1045015.broadcast.STATE_CHANGED".equals(action))
            {
                // Update player state.
                String state = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.STATE");
                intent.getIntExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 0);
                // STATE must hold a PlaybackState constant name, because valueOf throws for any
                // other value.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // While preparing, the pause button is shown and the time reset to 0:00 before
                    // any position arrives, so the previous track's time does not linger.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    }
                    // Example: with statusText "Song A" the title becomes ""; with statusText
                    // equal to the no_track string it is kept, so the no-track hint survives a
                    // stop.
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    }
                    case Playing:
                    {
                        hasSeekBar();
                        isTimeVisible();
                        updateProgressState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    }
                    // Pausing starts the blinker, which toggles the time view until a Preparing,
                    // Playing or Stopped state calls stopBlinking.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    }
                    default:
                        break;
                }
                // Runs for every state so the rows can redraw their playing, paused or stopped
                // marks.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev641680.app1045015.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update current playback position.
                if (seekBar != null) {
                    // Both branches format the same SEEK_POSITION extra. With a seek bar it is
                    // also moved, and a missing extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev641680.app1045015.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                } else {
                    isTimeVisible();
                    int position = intent.getIntExtra("com.mivorio.dev641680.app1045015.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(position));
                }
            }
            else if ("com.mivorio.dev641680.app1045015.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTextEnabled();
                // A null or empty text becomes the no_track string. When the service is stopped
                // and the title still shows a real track, the text is blanked instead, matching
                // the Stopped case above.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if (!"com.mivorio.dev641680.app1045015.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev641680.app1045015.broadcast.ERROR".equals(action))
            {
                // TRACK_CHANGED is registered in onStart but gets no handling here. Only the ERROR
                // action reaches this branch, and its message, when present, replaces the title.
                String error = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    /**
     * Reconciles this activity's playlist with the service queue when the bind completes, then
     * runs the one-time autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef. The null checks below cover a
            // get() that returns null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            isTimeVisible();
            updateProgressState();
            if (audioService != null && isPlayingQueue()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null)
            {
                Playlist queuePlaylist = audioService.getPlaylist();
                // A non-empty queue holding the same playlist is adopted as this activity's
                // instance, so both share one current index and state. An empty or null queue is
                // replaced by ours. A non-empty queue of another playlist is left untouched.
                if (queuePlaylist != null && queuePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(queuePlaylist))
                    {
                        // Update queue playlist
                        playlist = queuePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isAudioCacheEnabled());
                        isAudioCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(queuePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAudioCacheEnabled());
                }
                isAudioCacheEnabled();
                boolean sameQueue = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay never interrupts playback. It starts only when the service is stopped,
                // or paused on another playlist. Example: paused on this list makes sameQueue true
                // and mayPlay false, so the pause is kept.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !sameQueue);
                // An explicit AutoPlayTrack index takes precedence over the start-at-first-track
                // request, and both are cleared so autoplay happens at most once per launch.
                if (autoPlayTrack >= 0) {
                    if (mayPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (mayPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared. bindRequested stays as it was, so onStop still calls
            // unbindService.
            serviceBound = false;
        }
        
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache file name is set before the per-activity cache file is merged in, and the
            // order of these two calls is kept.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheConnected = true;
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio264725_cache.dat");
            isAudioCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // On disconnect the connection flag and the cached connection state are both cleared.
            cacheConnected = false;
            cacheConnectionState = null;
            isAudioCacheEnabled();
        }
        
    };
    
    /**
     * Reconciles the cache service's records with the playlist and the files on disk in the
     * background, and returns whether any record changed. The activity field must be assigned
     * before execute, because doInBackground dereferences it. onPostExecute refreshes the list
     * only on a change.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio264725 activity;
        @Override
        protected final Object doInBackground(Object[] arg) {
            Playlist currentPlaylist = activity.playlist;
            boolean updateList = false;
            // The whole pass needs both a playlist and a bound cache service. Otherwise it returns
            // false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean useCache = CachePrefs.isCacheEnabled();
                boolean downloadMusic = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    Playlist queuePlaylist = activity.audioService.getPlaylist();
                    boolean queueEnabled = activity.playlist.isSameAs(queuePlaylist);
                    // When the service plays another playlist, currentItem is the empty item, so
                    // no row is treated as the playing track.
                    AudioItem currentItem = queueEnabled ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem cacheItem = activity.playlist.getItem(trackIndex);
                        if (cacheItem == null) continue;
                        String filename = cacheItem.uri;
                        boolean trackAtIndex = cacheItem.isSameTrack(currentItem);
                        if (activity.audioCacheService.hasCacheItem(filename)) {
                            CacheItem cache = activity.audioCacheService.getCacheItem(filename);
                            // A record marked saved is unmarked when caching is off or its file is
                            // gone. An unsaved DOWNLOADED record becomes saved if caching is on
                            // and the file exists, otherwise it is reset to NONE.
                            if (cache.saved) {
                                if (!useCache || !activity.isCachedFile(cache.path)) {
                                    activity.audioCacheService.setItemSaved(filename, false);
                                    updateList = true;
                                }
                            } else {
                                if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache && activity.isCachedFile(cache.path))
                                        activity.audioCacheService.setItemSaved(filename, true);
                                    else
                                        activity.audioCacheService.setItemState(filename, CacheItem.CacheState.NONE);
                                    updateList = true;
                                }
                            }
                            CacheItem.CacheState cacheState = cache.state;
                            // With auto-download on, QUEUED items are queued again if downloadable
                            // and not live. PLAYING or STREAMING records for any track other than
                            // the service's current one are set to STOPPED.
                            if (downloadMusic && cacheState == CacheItem.CacheState.QUEUED) {
                                if (cacheItem.isDownloadable() && !cacheItem.type.isLiveStream())
                                    activity.audioCacheService.queueDownload(cacheItem.uri);
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState ==
                                    CacheItem.CacheState.STREAMING) &&
                                    (!queueEnabled || !trackAtIndex)) {
                                activity.audioCacheService.setItemState(filename, CacheItem.CacheState.STOPPED);
                                updateList = true;
                            }
                        }
                        // See if item is the currently playing item
                        if (queueEnabled && trackAtIndex) {
                            // Playing state
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(filename, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(filename, CacheItem.CacheState.PLAYING);
                                }
                                updateList = true;
                            } // Paused state
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(filename, CacheItem.CacheState.PAUSED);
                                updateList = true;
                            } // Stopped state
                            else
                                continue;
                        }
                    }
                } else {
                    // Without a bound AudioService only the saved and DOWNLOADED reconciliation
                    // runs. The continue statements skip the updateList flag when a record needed
                    // no change.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem cacheItem = activity.playlist.getItem(trackIndex);
                        if (cacheItem == null)
                            continue;
                        String filename = cacheItem.uri;
                        if (activity.audioCacheService.hasCacheItem(filename)) {
                            CacheItem cache = activity.audioCacheService.getCacheItem(filename);
                            if (cache.saved) {
                                if (useCache && activity.isCachedFile(cache.path))
                                    continue;
                                activity.audioCacheService.setItemSaved(filename, false);
                            } else {
                                if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache && activity.isCachedFile(cache.path))
                                        activity.audioCacheService.setItemSaved(filename, true);
                                    else
                                        activity.audioCacheService.setItemState(filename, CacheItem.CacheState.NONE);
                                } else
                                    continue;
                            }
                            updateList = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Autoboxed to Boolean. onPostExecute casts it back.
            return updateList;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateList = (Boolean)result;
            // A cancelled task or a pass with no change leaves the adapter alone.
            if (!isCancelled() && updateList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private int toolbarSwatchColor;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheConnected;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask refreshTask;

    /**
     * Inflated by onCreateDialog for the track info dialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. It is saved in instance state and applied by a posted
     * scroll in onPrepareDialog. New info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what the track info dialog shows. fillTrackInfo or
     * TrackInfoLoadCallback fill them, and they survive rotation through instance state.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched. Its presence in saved state marks a lookup to resume, and
     * showTrackInfo, dialog cancel and onDestroy clear it.
     */
    AudioItem pendingInfoItem;
    /**
     * Running info lookup. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    InfoTask infoTask;
    /**
     * URI of the last stream whose stats lookup failed with result -3 or -1. It is written by
     * StreamStatsCallback, and isNewHtml makes onPrepareDialog skip another lookup for that URI.
     */
    volatile String lastBadHtml;

    /**
     * Whether the resource arrays need expansion by the manager. It decides the load path in
     * onCreate, the save in onStop and the ad refresh in onRestart, and it is saved in instance
     * state.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification. The first track is then played
     * once both the playlist and the service are ready.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested while no refresh menu item existed, so onCreateOptionsMenu
     * can start it later. It is saved in instance state.
     */
    private boolean progressRunning;
    /**
     * Whether the refresh item stays in the options menu. It is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be shown. OK or cancel clears it, and it is saved
     * across recreation.
     */
    boolean showingTrackInfo;

    /**
     * The list shown in the RecyclerView. onServiceConnected can replace it with the service's own
     * instance of the same playlist.
     */
    private Playlist playlist;

    private CacheConnectionState cacheConnectionState;

    /**
     * The seek bar and the views below are looked up lazily. onStop drops seekBar and
     * trackTitleView so the next access looks them up again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Posts the dialog swaps to the main thread so they run after the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Index from the launching intent's AutoPlayTrack extra, or -1 when there is none. It is
     * cleared after its single use.
     */
    private int autoPlayTrack = -1;

    private static boolean firstRun = true;

    /**
     * Each tick flips the time view's visibility. stopBlinking forces it back to visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * One shared checker for every instance, used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is enabled the share item is shown as an action with its icon; otherwise it
        // is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A spinner requested before the menu existed is started here, and showRefreshSpinner then
        // clears progressRunning because the item now exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning)
                showRefreshSpinner();
        } else {
            // Without a refresh action the field is nulled too, so showRefreshSpinner and
            // hideRefreshSpinner do not touch a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override 
    public boolean onOptionsItemSelected(MenuItem item) { 
        // Items that set handled are consumed here. The shuffle items leave it false, so they also
        // reach super.onOptionsItemSelected.
        boolean handled = false;
        int id = item.getItemId(); 
        switch (id) 
        { 
            case R.id.repeat_mode_off: {
                // Repeat items need a playlist. Without one they stay unhandled and pass to super.
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                // Menu selections pass a null message, so setPlaylistMode shows no toast.
                Playlist.OrderMode shuffleMode = Playlist.OrderMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.OrderMode shuffleMode = Playlist.OrderMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so restoreScrollPosition can return to it
                // when the expanded list is drawn.
                saveScrollState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // This item always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop:
            {
                // Stop goes to the service as an intent, and the item counts as handled even
                // without a bound service.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share:
            {
                String msg = "";
                // A track in the service gives the message "listening_to(title)", followed by a
                // space and the item URI when that URI is shareable. Without a service track, the
                // playlist's current item goes through describeNowPlaying.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        msg = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (msg.length() > 0)
                            msg += " ";
                        msg += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int current = playlist.getCurrentIndex();
                    if (current != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        msg = describeNowPlaying(currentItem);
                    }
                }
                // When neither source produced text, the message falls back to listening_to with
                // the app name.
                if (msg.length() == 0) msg = getString(R.string.listening_to,
                        AppHelper.getAppName(this, stationId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int id) {
        // The menu item id is the playlist index and the group id names the action.
        // onContextItemSelected relies on both, and only valid indexes get a menu.
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem item = playlist.getItem(id);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs telephony as well as the flag. The other sound types only need their
            // flags.
            if (ringtoneAllowed && hasPhone())
                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, id, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;
        // Return true if handled
        int id = menuItem.getItemId();
        // Item id -1 carries no playlist index, so it goes to super.
        if (id != -1) {
            switch (menuItem.getGroupId()) {
                case 1: // Ringtone
                {
                    if (ringtoneAllowed) {
                        // The sound chain is write-settings first, then the storage permission,
                        // then setRingtone. When settings can already be written, the first step
                        // is skipped.
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;

                }
                case 2: // Notification sound
                {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;

                }
                case 3: // Alarm sound
                {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;

                }
                case 4: // Share
                {
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(id);
                            if (item != null) {
                                String msg = describeNowPlaying(item);
                                // An item that yields no text falls back to listening_to with the
                                // app name, the same as the share menu item.
                                if (msg.length() == 0) msg = getString(R.string.listening_to,
                                        AppHelper.getAppName(this, stationId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                }
                case 6: // Track information
                {
                    AudioItem item = null;
                    if (playlist != null) {
                        item = playlist.getItem(id);
                        if (item != null) {
                            // Showing the progress dialog starts the lookup, because
                            // onPrepareDialog reads pendingInfoItem and starts the matching task.
                            pendingInfoItem = item;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                }
                case 14:
                case 15: // Play selected item
                {
                    // Groups 14 and 15 both play the selected index.
                    playTrack(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                }
                case 11: // Download and play
                {
                    AudioItem item = null;
                    if (playlist != null) {
                        item = playlist.getItem(id);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // NotificationIds.next(). Extras are not part of PendingIntent matching,
                            // so with flags 0 a reused code could return an earlier PendingIntent
                            // carrying another track's extras.
                            int requestCode = NotificationIds.next();
                            // The PLAY intent carries the index, player type 3, playlist id,
                            // manager prefix and title, plus a nested PendingIntent that loads
                            // this playlist's JSON file. The cache service fires it once the
                            // download finishes.
                            Playlist notificationPlaylist = playlist;
                            String notificationText = item.title;
                            Intent intent = new Intent("com.mivorio.dev641680.app1045015.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev641680.app1045015.extra.TRACK_INDEX", id);
                            intent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 3);
                            if (notificationPlaylist != null)
                                intent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYLIST_ID",
                                        notificationPlaylist.id);
                            intent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio264725_PlaylistManager.getActionPrefix());
                            if (notificationText != null && !notificationText.isEmpty())
                                intent.putExtra("com.mivorio.dev641680.app1045015.extra.TITLE", notificationText);
                            // The nested load request also gets its own request code from
                            // NotificationIds.next().
                            Intent playlistIntent = Radio264725_PlaylistManager.createLoadIntent(this,
                                    "Radio264725_playlist.json");
                            intent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            NotificationIds.next(),
                                            playlistIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                    intent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent carries the same URI, the autoplay flag and the
                                // PendingIntent to AudioCacheService.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(item.uri,
                                            false,
                                            true,
                                            pendingIntent);
                                } else {
                                    Intent serviceIntent = new Intent(
                                            "com.mivorio.dev641680.app1045015.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI",
                                            item.uri);
                                    serviceIntent.putExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(serviceIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                }
                case 12: // Download
                {
                    AudioItem item = null;
                    if (playlist != null && (item = playlist.getItem(id)) != null &&
                            item.isDownloadable() && !item.type.isLiveStream()) {
                        Intent serviceIntent;
                        // Plain download: AUTOPLAY is false and no PendingIntent is attached.
                        if (audioCacheService == null) {
                            serviceIntent = new Intent("com.mivorio.dev641680.app1045015.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", item.uri);
                            serviceIntent.putExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.queueDownload(item.uri);
                        }
                    }
                    break;

                }
                case 13: // Cancel download
                {
                    AudioItem item = null;
                    // Cancelling needs a bound cache service and has no intent fallback.
                    if (playlist != null && audioCacheService != null &&
                            (item = playlist.getItem(id)) != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                    break;

                }
                case 16: // Pause playback
                {
                    if (audioService != null && playlist != null) {
                        boolean queueEnabled = playlist.isSameAs(audioService.getPlaylist());
                        // Pause and stop act only on the current track of this activity's queue,
                        // and autoplay is turned off first.
                        if (queueEnabled && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                }
                case 17: // Stop playback
                {
                    if (audioService != null && playlist != null) {
                        boolean queueEnabled = playlist.isSameAs(audioService.getPlaylist());
                        if (queueEnabled && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                }
                case 18: // Stop and uncache
                {
                    if (audioService != null && playlist != null) {
                        boolean queueEnabled = playlist.isSameAs(audioService.getPlaylist());
                        boolean changed = false;
                        // The current track of our queue is stopped directly before its cached
                        // size is reset to 0. Any other track only has its size reset, and the
                        // list redraws when something changed.
                        if (queueEnabled && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemUri(id), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(id), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                }
                case 19: // Delete
                {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            // Without a bound cache service, deletion is sent as a DELETE intent
                            // carrying the item URI.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev641680.app1045015.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", item.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(item.uri);
                            }
                        }
                    }
                    break;

                }
                default:
                {
                    // Unknown groups go straight to super. Every group above counts as handled
                    // even when its checks did nothing.
                    return super.onContextItemSelected(menuItem);
                }
            }
            handled = true;
        }
        return handled || super.onContextItemSelected(menuItem);

    }

    @Override
    public void onTrackClicked(int id) {
        // Negative ids carry no track and are ignored.
        if (id < 0)
            return;
        playTrack(id);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Builds "title (artist, album, year)" using only the non-empty parts, then appends the URI
     * when it is shareable. Example: title "Song", no artist, album "Alb", year "1999" gives "Song
     * (Alb, 1999)". An item with no title falls back to its URI, and null or empty input gives "".
     */
    private String describeNowPlaying(AudioItem item) {
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                msg = title;
            } else {
                title = item.uri;
                if (title != null && title.length() > 0)
                    msg = item.uri;
            }
        }
        // A non-empty result is wrapped in the listening_to format string.
        String nowPlaying = msg.length() > 0 ? getString(R.string.listening_to, msg) : "";
        msg = nowPlaying;
        return msg;
    }

    /**
     * Dialog ids used with showDialog, removeDialog and onCreateDialog.
     */
    static private final int DIALOG_GET_TRACK_INFO = 3;

    static private final int DIALOG_TRACK_INFO = 2;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
            {
                // The inflated view is kept in trackInfoView, and onPrepareDialog fills it each
                // time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();

            }
            case DIALOG_GET_TRACK_INFO:
            {
                ProgressDialog dlgProgress = new ProgressDialog(this);
                dlgProgress.setMessage(getString(R.string.getting_track_info));
                dlgProgress.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog, so the next showDialog
                // builds a fresh one.
                dlgProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }

                });
                return dlgProgress;

            }

        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String info;
        switch (id) {
            case DIALOG_TRACK_INFO:
            {
                // Each optional section has a heading, a line and a text. All three are shown only
                // when the value is non-empty and hidden with GONE otherwise. The title falls back
                // to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (infoTitle != null && infoTitle.length() > 0)
                            info = infoTitle;
                        else
                            info = getString(R.string.track_has_no_title);
                        titleText.setText(info);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(infoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(infoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(infoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    View sc7Heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View sc7Line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView sc7Text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (sc7Heading != null)
                            sc7Heading.setVisibility(View.VISIBLE);
                        if (sc7Line != null)
                            sc7Line.setVisibility(View.VISIBLE);
                        if (sc7Text != null) {
                            sc7Text.setText(infoShoutcast);
                            sc7Text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sc7Heading != null)
                            sc7Heading.setVisibility(View.GONE);
                        if (sc7Line != null)
                            sc7Line.setVisibility(View.GONE);
                        if (sc7Text != null)
                            sc7Text.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(infoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the text has been laid out.
                            // Otherwise the restored offset could exceed the content height at
                            // that moment.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }

                break;

            }
            case DIALOG_GET_TRACK_INFO:
            {
                // The lookup starts every time the progress dialog is prepared, which includes a
                // rebuild after rotation.
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream gets a stats lookup unless its URI last failed. In that
                        // case the dialog opens at once without stream figures.
                        if (isNewHtml(item.uri)) {
                            pendingInfoItem = item;
                            ShoutcastInfoTask.ResultCallback streamListener = new StreamStatsCallback(this, item);
                            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(streamListener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, StreamStats.empty());
                        return;
                    }
                    pendingInfoItem = item;
                    InfoCallback listener = new TrackInfoLoadCallback(this, item);
                    // Assets are opened from the playlist folder. Example: folder "music" with URI
                    // "a.mp3" opens "music/a.mp3", and a null or empty folder opens "a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist.folder;
                            String path = folder != null && !"".equals(folder)
                                    ? folder + "/" + filename : filename;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            // The dialog swap is posted so it happens after onPrepareDialog
                            // returns, rather than while this dialog is being prepared.
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamStats.empty());
                                    }

                                });
                            }
                            return;
                        }
                    }
                    // Anything that is not a live stream or an asset is looked up by URI with
                    // RemoteInfoTask.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    infoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    return;
                }
                // Without a pending item, for example when restored after a lookup ended, the
                // progress dialog is removed.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }

                    });
                }
                return;

            }

        }
    }

    /**
     * False for null and for the URI whose stats lookup last failed.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private void showTrackInfo(final AudioItem item,
                               final StreamStats trackInfo) {
        // Task state is cleared at once. The dialog swap waits for the handler, where the progress
        // dialog is removed, the fields filled, the scroll reset and the info dialog shown.
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
            
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
            
                    isNewHtml(item.uri);
                }
            
            });
        }
    }

    /** The three steps showTrackInfo takes around the dialog, for TrackInfoLoadCallback: the lookup task is over. */
    private void clearTrackInfo() {
        infoTask = null;
    }

    /** The new track info is shown from the top of the dialog. */
    private void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** No item waits for the progress dialog any more. */
    private void updateTrackInfoControls() {
        pendingInfoItem = null;
    }

    private void fillTrackInfo(AudioItem item, StreamStats trackInfo) {
        String shoutcast;
        // StreamStats.empty() is compared by reference. Any other instance is treated as real
        // stream metadata.
        if (trackInfo != null && trackInfo != StreamStats.empty()) {
            String lineSep = System.getProperty("line.separator");
            // Example: item title "Station" and song "Tune" give "Station", two line separators,
            // then "Tune". An empty song title keeps just the item title.
            if (trackInfo.getSongTitle().length() > 0)
                infoTitle = item.title + lineSep + lineSep + trackInfo.getSongTitle();
            else
                infoTitle = item.title;
            int channel = trackInfo.status;
            int listeners = trackInfo.currentListeners;
            int listenerLimit = trackInfo.uniqueListeners;
            int peak = trackInfo.peakListeners;
            int max = trackInfo.maxListeners;
            int bitrate = trackInfo.bitrate;
            // A non-zero status is shown as online. The five stream lines, from status to
            // bitrate, are joined with the platform line separator.
            String status = getString(channel != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            // The current-listeners format receives both currentListeners and uniqueListeners.
            String currentListeners = getString(R.string.metadata_current_listeners,
                    listeners, listenerLimit);
            String peakListeners = getString(R.string.metadata_peak_listeners,
                    peak);
            String maxListeners = getString(R.string.metadata_max_listeners,
                    max);
            String bitrateText = getString(R.string.metadata_bitrate,
                    bitrate);
            shoutcast =
                    status + lineSep +
                            currentListeners + lineSep +
                            peakListeners + lineSep +
                            maxListeners + lineSep +
                            bitrateText;
        } else {
            infoTitle = item.title;
            shoutcast = "";
        }
        infoShoutcast = shoutcast;
        // Artist, album and year are always cleared here. Only TrackInfoLoadCallback fills them
        // from file metadata.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Needs a bound cache service and a non-empty name. The name is resolved through getCachedPath
     * before the file is checked on disk.
     */
    private boolean isCachedFile(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachedPath(filename)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    // Hands the freshly loaded playlist to the audio service, keeping its current track.
    private void syncQueuePlaylist(Playlist newPlaylist) {
        // Called after playlist has already been set to newPlaylist, so the equals check below
        // compares the service queue with the new contents.
        if (audioService != null && newPlaylist != null) {
            // Example: the queue index 4 holds X but the service plays Y, so Y is searched in the
            // new list, first as an item and then by URI. If it is found at 2, the new list's
            // index becomes 2.
            Playlist queuePlaylist = audioService.getPlaylist();
            if (queuePlaylist != null) {
                Playlist.ensureLoaded();
                // A queue equal to our list only has its state copied. A queue of a different
                // playlist returns early and keeps the service's list.
                if (!queuePlaylist.equals(playlist)) {
                    if (!queuePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int current = queuePlaylist.getCurrentIndex();
                    if (current == -1 || !AudioItem.isSameTrack(queuePlaylist.getItem(current),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            current = newPlaylist.indexOf(currentItem);
                            if (current == -1)
                                current = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            current = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own index as it
                    // was.
                    if (newPlaylist.isValidIndex(current))
                        newPlaylist.setCurrentIndex(current);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no queue, so the new list becomes its queue.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private static boolean hasSeekBar() {
        return false;
    }

    private static boolean isTimeVisible() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isAudioCacheEnabled() {
        return false;
    }

    /**
     * Repeat mode used by getStoredRepeatMode when preferences hold none.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    private void stopBlinking() {
        // The view is forced visible on stop so a blink does not leave the time hidden. Without a
        // time view the blinker keeps running.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again if needed, and the time text always resets to 0:00.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    private void setPlaylistMode(Playlist.OrderMode shuffleMode, String msg) {
        Playlist queuePlaylist = null;
        // The order is set on our list and on the service queue, even when the queue belongs to
        // another playlist, and is then persisted. A null or empty message shows no toast.
        if (playlist != null)
            playlist.orderMode = shuffleMode;
        if (audioService != null)
            queuePlaylist = audioService.getPlaylist();
        if (queuePlaylist != null)
            queuePlaylist.orderMode = shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // Repeat mode reaches the service through its own setter, then our list, then preferences.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument. The cancel
        // listener covers back and outside taps.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playback of another playlist shows the play button here, because isPlaying only counts
        // for our queue. Play and pause are always shown one at a time.
        isPlaying = isPlaying && isPlayingQueue();
        if (playButton == null)
            playButton = ((ImageButton)findViewById(R.id.play));
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void requestStoragePermissionThenSet(final int type, int itemIndex) {
        // The pending fields are recorded first because the permission result arrives later,
        // through a callback that has only the request code.
        pendingPermissionType = type;
        pendingItemIndex = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously; the permission is
                // requested again once the user confirms.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The request code is read from pendingPermissionType when
                                        // the button is clicked, so it equals the sound type.
                                        ActivityCompat.requestPermissions(Radio264725.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }

                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionType);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case 1:
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 are the sound types used as codes. pendingItemIndex must still hold
        // the index, and it is cleared afterwards for every code, including those passed to super.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Request code for the system write-settings screen, handled in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingPermissionType = type;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The positive button opens the system write-settings screen for
                                // this package. Any other button or a cancel drops the pending
                                // request.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev641680.app1045015"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }

                });
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // resultCode is ignored. canWriteSettings is checked again instead, and the chain
            // continues only if a request is still pending.
            case WRITE_SETTINGS_REQUEST_CODE: {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                        requestStoragePermissionThenSet(pendingPermissionType,
                                pendingItemIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showToast(String toastText) {
        // Null or empty text shows nothing.
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void applyToolbarTheme(int color) {
        // Colour -1 means take the primary colour of the toolbar_theme attribute. If that
        // attribute resolves to 0, the icon colour keeps its current value.
        if (color == -1) {
            int toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
                toolbarIconColor = color;
            }
        } else {
            toolbarIconColor = color;
        }
        toolbarAccentColor = toolbarIconColor;
        int toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // The secondary colour is looked up with the icon colour as its second argument.
            toolbarAccentColor = ThemeAttrs.getSecondaryColor(
                    ThemeAttrs.getThemedContext(this, toolbarTheme), toolbarIconColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(toolbarIconColor);
        }
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(toolbarIconColor);
        }
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264725_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getAnalyticsEventName() {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev641680.app1045015.Radio264725.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio264725_PlaylistManager.class);
        // The manager's slot gets an empty playlist carrying folder, order, repeat and id. The
        // manager fills it from the resource arrays and broadcasts EXPANDED. The receiver then
        // applies the stored repeat mode over the OFF set here.
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.folder = "Radio264725/radio_playlist_7";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.orderMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio264725_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio264725_track_files);
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio264725_track_titles);
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio264725_track_descriptions);
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio264725_track_types);
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME",
                "Radio264725_playlist.json");
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshSpinner();
    }

    private void refreshList() {
        // Without a RecyclerView there is nothing to do. The first call creates the adapter and
        // later calls swap its playlist.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio264725));
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // Same rule as in onServiceConnected. Example: autoPlayTrack 2 with a stopped service
            // plays track 2, then both autoplay fields are cleared. With neither request the
            // method returns early.
            if (autoPlayTrack >= 0) {
                boolean queueEnabled = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !queueEnabled))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean queueEnabled = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !queueEnabled))
                    playTrack(0);
            } else
                return;
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holding the order and repeat modes, separate from the
        // activity's own getPreferences file that stores the scroll state.
        return getSharedPreferences("com.mivorio.dev641680.app1045015.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.OrderMode getPlaylistMode() {
        String stored = getPrefs().getString("PLAYLIST_MODE", null);
        // A stored name wins and must match an OrderMode constant, because valueOf throws
        // otherwise. Without one, the mode comes from the playlist, then the service, then
        // SEQUENTIAL.
        Playlist.OrderMode shuffleMode = stored != null ? Playlist.OrderMode.valueOf(stored) : null;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.orderMode;
            else if (audioService != null)
                shuffleMode = audioService.getOrderMode();
            else
                shuffleMode = Playlist.OrderMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getStoredRepeatMode() {
        String stored = getPrefs().getString("REPEAT_MODE", null);
        // A stored name must match a RepeatMode constant. Without one, getRepeatMode supplies OFF.
        return stored != null ? Playlist.RepeatMode.valueOf(stored) : getRepeatMode();
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing was saved.
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);

    }

    private void saveScrollState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible and is stored as 0. The playlist's state name and
            // current index are saved with it.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1)
                pos = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", pos);
                    if (playlist != null) {
                        String playerState = playlist.playbackState.name();
                        edit.putString("playerState", playerState);
                        int currentItem = playlist.getCurrentIndex();
                        edit.putInt("currentTrack", currentItem);
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int theme) {
        // -1 means no swatch, so the controls keep their background but the theme is still
        // applied.
        if (swatch != -1) {
            toolbarSwatchColor = swatch;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarTheme(theme);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The ad refresh on restart happens only for expandable playlists.
        if (playlistExpandable)
            AdHelper.refresh();
    }
    
    @Override
    protected void onUserLeaveHint() {}

    /* package */ boolean isPlayingQueue() {
        // True only when both exist and the service queue is the same playlist as ours.
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below API 23 writing system settings needs no runtime grant, so it counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE counts as
        // none.
        return tm == null || !(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        String externalStorageState = null;
        externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    private void setRingtone(final int id, final int type) {
        // The checks run in order: storage mounted, playlist present, valid index, not a live
        // stream, and a phone for the ringtone type. Each failure shows its own toast.
        // SetRingtoneService reports through the broadcasts SetRingtoneReceiver listens for.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(id))
                    item = playlist.getItem(id);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeNameRes = getRingtoneTypeName(type);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeNameRes),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Can't set a ringtone on a device with no phone
                    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev641680.app1045015.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev641680.app1045015.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev641680.app1045015.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);

                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeNameRes = getRingtoneTypeName(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeNameRes),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void playTrack(int index) {
        // The playlist's index is set before the service gets the list, so the queue carries the
        // chosen track.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        item = adapter != null ? adapter.getItem(index) : null;
        // Nothing is sent without both an adapter item at that index and a bound service.
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.TRACK_INDEX", index);
            startService(playIntent);
        
            // Clearing the cached view makes the next updateProgressState call setTrackTitle,
            // which it does only while trackTitleView is null.
            trackTitleView = null;
        
            // The PLAY intent is reused to bind when no connection exists yet.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateProgressState();
        }
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private String getRingtoneTypeName(int type) {
        int res;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            // Only the three RingtoneManager types are valid. Any other value throws.
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(res);
    }

    private void showRefreshSpinner() {
        // With a menu item the spinner starts now and nothing is left pending. Without one,
        // progressRunning records the request for onCreateOptionsMenu.
        boolean progressRunning = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        }
        this.progressRunning = progressRunning;
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressRunning = false;
    }

    private void updateProgressState() {
        // Only our queue updates the title, time and buttons. Position -1 shows 0:00, and while
        // playing, progressUpdater is scheduled 1000 ms later.
        if (audioService != null && isPlayingQueue()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                if (position != -1) {
                    String curTime = TimeFormatter.format(position);
                    setTimeText(curTime);
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null)
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Reposts itself every 1000 ms only while the service reports playing, so it stops
            // after a pause or stop. Position -1 shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String curTime = formatTime(position);
                        setTimeText(curTime);
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    isTimeVisible();
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String curTime = formatTime(position);
                        setTimeText(curTime);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }            
        }
        
    };

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev641680.app1045015.Radio264725.PlaylistManager.action.SAVE",
                null, this, Radio264725_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", "Radio264725_playlist.json");
        // The manager reads the playlist from its static slot, so the slot is set before the SAVE
        // intent is sent.
        Radio264725_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        // The service plays the playlist's current index, or index 0 when there is
                        // no playlist.
                        int currentItem = 0;
                        if (playlist != null)
                            currentItem = playlist.getCurrentIndex();
                        playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.TRACK_INDEX", currentItem);
                        playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 3);
                        startService(playIntent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                    break;

                }
                case R.id.pause:
                {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                        break;
                    }
                    break;

                }
                case R.id.stop:
                {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        break;
                    }
                    break;

                }
                case R.id.prev:
                {
                    // When the service plays another list, previous and next only move our
                    // playlist's own index and redraw the rows.
                    if (isPlayingQueue()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                }
                case R.id.next:
                {
                    if (isPlayingQueue()) {
                        Intent intent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(intent);

                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                }
                case R.id.indicator_shuffle: {
                    // The toggle is based on the stored mode and shows a toast naming the new
                    // state.
                    if (getPlaylistMode() == Playlist.OrderMode.SEQUENTIAL)
                        setPlaylistMode(Playlist.OrderMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    else
                        setPlaylistMode(Playlist.OrderMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    break;

                }
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // Each tap cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS
                    // back to OFF.
                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        }
                        default:
                            break;
                    }
                    break;

                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);
        // The service is bound with START only when no bind is active or requested, so repeated
        // starts do not stack bindings.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev641680.app1045015.audio.action.START", null,
                    this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 3);

            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so the next onStart registers it again.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev641680.app1045015.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev641680.app1045015.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev641680.app1045015.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev641680.app1045015.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev641680.app1045015.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev641680.app1045015.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev641680.app1045015.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev641680.app1045015.Radio264725.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev641680.app1045015.Radio264725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev641680.app1045015.Radio264725.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev641680.app1045015.Radio264725.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev641680.app1045015.Radio264725.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
        updateProgressState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is still saving or expanding.
        if (playlistExpandable &&
                !Radio264725_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }
        // This unbinds the connection bound in onStart or playTrack and resets both flags.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again after restart. The spinner is hidden, and its
        // progressRunning flag is cleared along with it.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // The lookup task is cancelled and the blinker stopped so neither touches the destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdHelper.load();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared on the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each pause saves the scroll position and player state to the activity's preferences.
        saveScrollState();
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending item is saved only when a lookup is running, and its presence later tells
        // onCreate to resume it.
        if (pendingInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live ScrollView only while the info dialog is
        // showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264725_activity_title);

        // The control bar must be inflated before the button lookups below, because those buttons
        // live in the radio_controls layout.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = ((ImageButton)findViewById(R.id.play));
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = ((ImageButton)findViewById(R.id.stop));
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
            stationId = AppHelper.getAppNameResId(this);
        // needRestore is true when a dialog was showing or a lookup was pending. It later shortens
        // the playlist's maximum age.
        boolean needRestore = false;
        if (savedState != null) {
            needRestore = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needRestore;
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
                needRestore = true;
            infoTitle = savedState.getString("TrackInfoTitle");
            infoAlbum = savedState.getString("TrackInfoAlbum");
            infoArtist = savedState.getString("TrackInfoArtist");
            infoYear = savedState.getString("TrackInfoYear");
            infoShoutcast = savedState.getString("TrackInfoShoutcast");
            infoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressRunning = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            fromNotification = intent.getBooleanExtra("fromNotification", false);
            // Autoplay happens only on a fresh launch that did not come from a notification.
            if (savedState == null && !fromNotification) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
        }

        autoPlayPending = savedState == null && !fromNotification;

        // When the manager is idle, an expandable list is loaded from JSON; otherwise the list is
        // built from the arrays here and drawn at once.
        if (!Radio264725_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio264725_track_types,
                    R.array.Radio264725_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day. It drops to 0 when a track info dialog is being
                // restored.
                long maxAge = 86400000;
                if (showingTrackInfo || needRestore)
                    maxAge = 0;
                Intent loadIntent = new Intent("com.mivorio.dev641680.app1045015.Radio264725.PlaylistManager.action.LOAD",
                        null, this, Radio264725_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME",
                        "Radio264725_playlist.json");
                loadIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                startService(loadIntent);
            } else {
                Playlist.PlaylistBuilder expander =
                        new Playlist.PlaylistBuilder(this);
                expander.folder = "Radio264725/radio_playlist_7";
                expander = expander.addTracks(this,
                        R.array.Radio264725_track_files,
                        R.array.Radio264725_track_titles,
                        R.array.Radio264725_track_descriptions,
                        R.array.Radio264725_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.orderMode = getPlaylistMode();
                expander.repeatMode = getStoredRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // With the manager busy, the flags are recomputed only on a fresh start, because saved
            // state already restored them. The spinner shows while an expansion is running.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio264725_track_types,
                        R.array.Radio264725_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio264725_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);

        AdHelper.load();
        
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 makes applyToolbarTheme take its colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /** Stream stats callback  */
    static final class StreamStatsCallback implements ShoutcastInfoTask.ResultCallback {
        /**
         * Routes the stats lookup result back to the activity for the item it was started for.
         */
        final Radio264725 radio;
        final AudioItem item;

        StreamStatsCallback(Radio264725 radio, AudioItem item) {
            super();
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onResult(StreamStats stats) {
            // Success passes the stats straight to showTrackInfo, which posts the dialog swap.
            radio.showTrackInfo(item, stats);
        }

        @Override
        public final void onError(String filename, int result) {
            // Only results -3 and -1 record the filename as lastBadHtml; with any error the dialog opens without figures.
            if (result == -3 || result == -1) {
                radio.lastBadHtml = filename;
            }
            radio.showTrackInfo(item, StreamStats.empty());
        }
    }

    /** Track info loaded callback */
    static final class TrackInfoLoadCallback implements InfoCallback {
        /**
         * The callback writes the fetched fields straight into the activity and then shows the
         * info dialog.
         */
        final Radio264725 radio;
        final AudioItem item;

        TrackInfoLoadCallback(Radio264725 radio, AudioItem item) {
            super();
            this.radio = radio;
            this.item = item;
        }

        /**
         * Title and description always come from the item. A null info leaves artist, album and year
         * empty. The lookup dialog is removed before the track info dialog is shown.
         */
        @Override
        public final void onTrackInfo(AudioFileMetaData info) {
            radio.removeDialog(DIALOG_GET_TRACK_INFO);
            radio.clearTrackInfo();
            radio.infoTitle = item.title;
            if (info != null) {
                radio.infoArtist = info.artist;
                radio.infoAlbum = info.album;
                radio.infoYear = info.year;
            } else {
                radio.infoArtist = "";
                radio.infoAlbum = "";
                radio.infoYear = "";
            }
            radio.infoShoutcast = "";
            radio.infoDescription = item.description;
            radio.updateTrackInfoViews();
            radio.showingTrackInfo = true;
            radio.updateTrackInfoControls();
            radio.showDialog(DIALOG_TRACK_INFO);
        }
    }
}
