/*
 * Runs one radio screen: a RecyclerView playlist with play, pause and stop controls that binds to
 * AudioService for playback and follows it through local broadcasts. The playlist is either built
 * at once from resource arrays or loaded, expanded and saved by Radio264403_PlaylistManager, whose
 * replies arrive in PlaylistManagerReceiver and replace the playlist field. Long-pressing a row
 * opens a context menu whose group id names the action and whose item id carries the row position;
 * it covers sharing, a track info dialog filled by async info tasks, download and cache actions,
 * and setting a sound through a permission chain that ends at SetRingtoneService. onStart binds
 * the service and registers receivers, onStop saves the list, unbinds and unregisters, and
 * onDestroy cancels any info lookup. Shared state such as pendingRequestCode, pendingPosition and
 * pendingItem carries a request across dialogs, system screens and activity recreation.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

/**
 * PlaylistAdapter receives this instance as its track-click listener, its context-menu listener
 * and its context, as updateList shows; onClick handles the control buttons and the shuffle and
 * repeat indicators.
 */
public class Radio264403 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set only in onServiceConnected and cleared in onDestroy. Until the binding completes it is
     * null, which is why nearly every method checks it before use.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so a second onStart
     * does not bind twice. onStop unbinds when this or serviceBound is set, so a binding that has
     * not connected yet is still released.
     */
    private boolean bindRequested = false;
    /**
     * Tracks the cache binding reported through cacheConnection.
     */
    private boolean cacheBound;
    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * broadcastManager; onStart and onStop or onDestroy test and reset these fields to keep calls
     * paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Null unless cacheConnection has connected. Download and delete actions in the context menu
     * fall back to starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * The list shown on screen. A manager broadcast can replace it, and onServiceConnected can
     * replace it with the service's own instance when both describe the same playlist, so index
     * changes made by the service then show up here directly.
     */
    private Playlist playlist;
    /**
     * Cancelled and dropped in onStop so a background sync does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    private TextView trackTitleView;
    /**
     * The last text given to setTrackTitle. It is saved as "StatusText" and reapplied in onCreate,
     * and the Stopped and now-playing handlers compare it with the no_track string.
     */
    private String statusText;
    private TextView currentTimeView;
    /**
     * Flipped on each blink tick; it holds the visibility the next tick will apply, not the
     * current one.
     */
    private boolean timeVisible = false;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int swatchColor;
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the track info dialog shows. They are filled by setTrackInfo
     * or the file info callback, read in onPrepareDialog, and round-tripped through the instance
     * bundle so an open dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. When it is non-null a lookup is in flight or about to
     * start; it is saved as "GettingTrackInfo" so a recreated screen restarts the lookup.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. Cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    InfoTask infoTask;
    /**
     * Uri of the last live stream whose status lookup failed with code -3 or -1. isNewHtml checks
     * against it, so that stream's status page is not queried again and its info dialog opens
     * without stats. It is saved as "LastBad7Html" and declared volatile.
     */
    volatile String lastBadHtml;
    /**
     * Chooses where the list comes from. When true the playlist manager loads, expands and saves
     * it; when false onCreate builds it at once from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh start not opened from a notification. onServiceConnected or updateList,
     * whichever first sees both a playlist and a service, uses it to start track 0 and then clears
     * it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs after onPause during a
     * configuration change, and reset in the next onPause.
     */
    private boolean configChanging;
    /**
     * String resource id for the app name, looked up once in onCreate; share falls back to the app
     * name built from it.
     */
    int defaultArtId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested before the refresh menu item existed.
     * onCreateOptionsMenu shows the progress once the item is created, and the flag is kept in the
     * instance bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * pendingRequestCode and pendingPosition carry a sound request through the settings and
     * storage permission steps. Codes 1, 2 and 3 stand for ringtone, notification and alarm, and
     * -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Whether the refresh menu item is kept; onCreate sets it for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog should be shown. The dialog's OK and cancel handlers clear
     * it, and onCreate uses it to choose the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnectionState cacheConnectionState;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * One Toast is reused, so rapid mode toggles replace the text of the one on screen instead of
     * queueing several.
     */
    private Toast toast = null;
    /**
     * Both colour fields are overwritten by applyToolbarColor, which onCreate calls with -1.
     */
    private int toolbarColor = -536870913;
    private int toolbarTint = -536870913;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;

    /**
     * Created while the activity is constructed, so it posts to that thread's looper.
     * showTrackInfo and onPrepareDialog use it to run dialog work later on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start; -1
     * means none. It takes priority over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Receives the AudioService binding requested in onStart or playTrack. On connect it
     * reconciles this screen's playlist with the service's and then may start the auto-play track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            hasTimeDisplay();
            // The service can already be playing when the screen binds, so the title, time and
            // buttons are refreshed right away instead of waiting for the next broadcast.
            updatePlaybackUi();
            // The time display blinks only when the service is paused on this screen's playlist.
            if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist service = audioService.getPlaylist();
                // The service has nothing to play, so this screen's playlist becomes the
                // service's.
                if (service == null || service.size() == 0) {
                    // Service doesn't have a playlist so set it to ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // isCacheEnabled always returns false, so this always turns auto play off.
                    audioService.setAutoPlay(isCacheEnabled());
                } else {
                    // Service has a playlist, so keep ours in sync (if they're the same playlist)
                    if (playlist.isSameAs(service)) {
                        // Adopting the service's instance keeps the index and playback state the
                        // service changes visible in this list; the adapter is pointed at the same
                        // object below.
                        playlist = service;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        // Make sure the new one is shown in the list
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(service);
                        }
                    }
                }
                isCacheEnabled();
                // samePlaylist is computed after the swap above, so it compares with whatever the
                // service now holds.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto play may start a track only when the service is stopped, or paused on
                // another playlist. For example, if the service is paused on this same playlist,
                // mayPlay is false and the pause is kept; if it is paused on another station list,
                // this list takes over.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                // An explicit track index wins over the generic start at track 0. Both markers are
                // cleared even when mayPlay is false, so updateList will not try again later.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // bindRequested stays set, so onStop still calls unbindService for this connection.
            serviceBound = false;
        }
    };

    /**
     * Receives an AudioCacheService binding. On connect it names the cache data file and merges
     * this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio264403_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The stored connection state belongs to the binding that just ended, so it is
            // dropped.
            cacheConnectionState = null;
            isCacheEnabled();
        }
    };

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Applies the stored visibility and then flips it, so each tick alternates visible
                // and invisible. stopBlinking forces the view visible again so it is not left
                // hidden mid-cycle.
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time from the service once and reposts itself every 1000 ms
     * only while the service reports playing. A pause or stop therefore ends the loop, and
     * updatePlaybackUi or the Playing broadcast starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none, shown as "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    // With no seek bar only the time text is kept current. setCurrentTimeText
                    // looks up currentTimeView first, so the repost below has a view whenever the
                    // layout has time_current.
                    hasTimeDisplay();
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text. Title "Song", album "A", no artist and year "1999" give "Song (A, 1999)".
     * A remote item adds a space and its uri, and an item without a title falls back to its uri.
     * A non-empty result goes through the listening_to string; otherwise it is empty.
     */
    private String describeTrack(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String extra = title + " (";
                    if (hasAlbum) {
                        extra += album;
                        if (hasArtist) {
                            extra += ", " + artist;
                        }
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasArtist) {
                        extra += artist;
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasYear) {
                        extra += year;
                    }
                    title = extra + ")";
                }
                s = title;
                if (item.hasShareableUri()) {
                    s = s.length() > 0 ? s + " " : s;
                    s += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    s = item.uri;
                }
            }
        }
        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    @Override
    public void onTrackClicked(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The second step of setting a sound, after the write-settings check: it needs
     * WRITE_EXTERNAL_STORAGE. The request is stored first because the grant arrives later in
     * onRequestPermissionsResult, which receives only the request code. With the permission
     * already granted, codes 1 to 3 go straight to setRingtone and anything else does nothing.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs only when storage access is
        // still missing.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Android reports that an explanation should be shown, so the user confirms first.
                // OK requests the permission using the stored code; Cancel, any other button or
                // dismissing the dialog drops the pending request.
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final int POSITIVE_BUTTON = DialogInterface.BUTTON_POSITIVE;
                                final int NEGATIVE_BUTTON = DialogInterface.BUTTON_NEGATIVE;

                                switch (which) {
                                    case POSITIVE_BUTTON:
                                        ActivityCompat.requestPermissions(Radio264403.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case NEGATIVE_BUTTON:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // No explanation is needed, so the system prompt opens at once;
                // onRequestPermissionsResult continues with the stored position.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
            }

            // The request is finished once the sound has been handed to setRingtone, so the
            // pending values are cleared.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared for every code, including ones passed to super, and
        // whether or not access was granted.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Final step of a lookup: it clears the running task and pending item, then posts the dialog
     * swap to the handler so it runs on the handler's thread, whatever thread delivered the
     * result. The progress dialog is removed, the dialog fields are filled, the scroll is reset to
     * the top and the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats stats) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream. A stats object other than the shared
     * StreamStats.empty() instance (compared by reference) adds the stream's song title under the
     * item title and builds the status block. For example, title "Jazz Station" and song "Blue
     * Train" give "Jazz Station", a blank line, then "Blue Train". Artist, album and year are
     * always emptied, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, StreamStats stats) {
        String stuff;
        if (stats != null && stats != StreamStats.empty()) {
            String lineseparator = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + lineseparator + lineseparator + stats.getSongTitle() : item.title;

            // Status text is online when stats.status is non-zero, followed by lines for current
            // and unique listeners, peak, maximum and bitrate, each joined with the platform line
            // separator.
            stuff = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    lineseparator +
                    getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) +
                    lineseparator +
                    getString(R.string.metadata_peak_listeners, stats.peakListeners) +
                    lineseparator +
                    getString(R.string.metadata_max_listeners, stats.maxListeners) +
                    lineseparator +
                    getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = item.title;
            stuff = "";
        }

        trackInfoShoutcast = stuff;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument;
        // dismissing by back or outside touch goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private static boolean hasSeekBar() {
        return false;
    }

    private boolean cacheFileExists(String filename) {
        // False without a bound cache service or with a null or empty name; otherwise it checks
        // for the file at the path the cache service gives for that name.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachedPath(filename)).exists();
    }

    /**
     * Hands a new playlist instance to the service while keeping its place. When the service plays
     * a different instance that isSameAs rejects, it returns and leaves the service alone.
     * Otherwise it keeps the service's current index if that index still holds the playing item,
     * or looks for the item in the new list by equality and then by uri. It then copies the
     * playback state, and the service always ends up with the new list.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playing = audioService.getPlaylist();
            if (playing != null) {
                Playlist.ensureLoaded();
                // When the service already holds this screen's own instance there is no index to
                // carry over, so only the playback state is copied.
                if (playing != playlist) {
                    if (!playing.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = playing.getCurrentIndex();
                    // The service's index is trusted only if the item at it is the track actually
                    // playing. For example, index 4 in the old list matches the playing item and
                    // is copied; if an expanded list moved that item to 6, indexOf or indexOfUri
                    // finds 6 instead.
                    if (currentIndex == -1 || !AudioItem.isSameTrack(playing.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // -1 or an out-of-range result leaves the new list's own current index as it
                    // is.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean hasTrackTitle() {
        return true;
    }

    /**
     * Constant false; every call in this file ignores the result except the setAutoPlay arguments
     * in onServiceConnected.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private void stopBlinking() {
        // Only stops when the time view is known, and then forces the view visible so a pause that
        // ended mid-blink does not leave the time hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetProgress() {
        // onStop clears seekBar, so it is looked up again here; layouts without a seek bar still
        // get the time reset.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneRadio()) {
            menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();

        switch (group) {
            // Each sound type first needs permission to write system settings; if that is missing,
            // requestWriteSettingsPermission opens the system screen and onActivityResult resumes
            // with the same code and position before the storage step.
            case CONTEXT_MENU_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case CONTEXT_MENU_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case CONTEXT_MENU_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            case CONTEXT_MENU_SHARE: {
                if (shareEnabled) {
                    // Share text comes from describeTrack; when it is empty, for example for an
                    // item with neither title nor uri, the text names the app instead.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem i = playlist.getItem(position);
                        if (i != null) {
                            String extra = describeTrack(i);
                            if (extra.length() == 0) {
                                extra = getString(R.string.listening_to, AppHelper.getAppName(this, defaultArtId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, extra);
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
            case CONTEXT_MENU_INFO: {
                if (playlist != null) {
                    AudioItem i = playlist.getItem(position);
                    if (i != null) {
                        // Setting pendingItem before showDialog matters: onPrepareDialog for the
                        // progress dialog reads it to decide which lookup to start.
                        pendingItem = i;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            }
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case CONTEXT_MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem i = playlist.getItem(position);
                    // Only downloadable items that are not live streams can be cached. Without a
                    // bound cache service the download is requested by starting AudioCacheService
                    // with the uri and auto play turned off.
                    if (i != null && i.isDownloadable() && !i.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(i.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev641680.app1045015.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", i.uri);
                            cacheIntent.putExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_PAUSE: {
                // Pause and stop apply only when this row is the current track of the playlist the
                // service is playing; other rows are ignored.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            case CONTEXT_MENU_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem i = playlist.getItem(position);
                    if (i != null) {
                        audioCacheService.cancelDownload(i.uri);
                    }
                }
                break;
            }
            case CONTEXT_MENU_DELETE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem i = playlist.getItem(position);
                    if (i != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(i.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev641680.app1045015.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", i.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_RESET: {
                if (audioService != null && playlist != null) {
                    boolean dataChanged = false;
                    // Resetting the current track also stops playback. Either way the cached size
                    // is set to 0 when the cache service is bound, and the list is redrawn only if
                    // something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                        }
                        dataChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                        dataChanged = true;
                    }
                    if (dataChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_DOWNLOAD_SKIP_QUEUE: {
                if (playlist != null) {
                    AudioItem i = playlist.getItem(position);
                    if (i != null && i.isDownloadable() && !i.type.isLiveStream()) {
                        // The download is queued ahead of others and plays when done.
                        // playbackIntent is wrapped in a PendingIntent that the cache service can
                        // fire later, with its own request code from NotificationIds.next so it is
                        // not matched to an earlier PendingIntent and overwritten.
                        int requestCode = NotificationIds.next();
                        Playlist p = playlist;
                        String title = i.title;
                        Intent playbackIntent = new Intent("com.mivorio.dev641680.app1045015.audio.action.PLAY", null, this, AudioService.class);
                        playbackIntent.putExtra("com.mivorio.dev641680.app1045015.extra.TRACK_INDEX", position);
                        playbackIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 3);

                        if (p != null) {
                            playbackIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYLIST_ID", p.id);
                        }

                        // The manager prefix and the load intent below let AudioService reload
                        // this playlist from its saved file if it no longer holds it when the
                        // download completes.
                        playbackIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYLIST_MANAGER_PREFIX", Radio264403_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playbackIntent.putExtra("com.mivorio.dev641680.app1045015.extra.TITLE", title);
                        }

                        // So it can reload the correct playlist
                        Intent loadPlaylistIntent = Radio264403_PlaylistManager.createLoadIntent(this, "Radio264403_playlist.json");
                        playbackIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadPlaylistIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playbackIntent, 0);
                        // With no PendingIntent the download is not started and an error toast is
                        // shown instead.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(i.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev641680.app1045015.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", i.uri);
                                cacheIntent.putExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is answered by the shared static checker for the "material" parent.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio264403_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the ids from the radio_controls
            // layout and findViewById can find play, pause and stop.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultArtId == -1) {
            defaultArtId = AppHelper.getAppNameResId(this);
        }
        boolean infoRequested;
        if (bundle != null) {
            // A saved pendingItem means an info lookup was running when the screen went away;
            // onPrepareDialog restarts it when the restored progress dialog is prepared.
            infoRequested = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = infoRequested;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                infoRequested = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            infoRequested = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            fromNotification = intent.getBooleanExtra("fromNotification", false);
            // Only a fresh launch that did not come from a notification may auto play; a recreated
            // screen or a tap on the playback notification must not restart a track.
            if (bundle == null && !fromNotification) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
        } else {
            fromNotification = false;
        }
        autoPlayPending = bundle == null && !fromNotification;
        // When the manager is not already loading, this screen starts the work itself; when it is,
        // the reply will come through PlaylistManagerReceiver.
        if (!Radio264403_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264403_track_types, R.array.Radio264403_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The saved list may be reused if it is at most 86,400,000 ms (24 hours) old. A
                // maximum age of 0 is used while the info dialog is shown or requested.
                long maxAge = !showingTrackInfo && !infoRequested ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev641680.app1045015.Radio264403.PlaylistManager.action.LOAD",
                        null, this, Radio264403_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", "Radio264403_playlist.json");
                loadIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // A non-expandable list is built at once from the files, titles, descriptions and
                // types arrays, with the stored shuffle and repeat modes, and shown right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio264403/radio_playlist_2";
                Playlist.PlaylistBuilder resBuilder = builder.addTracks(this, R.array.Radio264403_track_files,
                        R.array.Radio264403_track_titles, R.array.Radio264403_track_descriptions,
                        R.array.Radio264403_track_types);
                resBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resBuilder.orderMode = getShuffleMode();
                resBuilder.repeatMode = getStoredRepeatMode();
                resBuilder.id = getClass().getName();
                playlist = resBuilder.build();
                updateList();
            }
        } else {
            // On a fresh start the flags are recomputed because there is no bundle to restore them
            // from; refresh progress shows if the manager is in the middle of expanding.
            if (bundle == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio264403_track_types,
                        R.array.Radio264403_track_files);
            }
            if (Radio264403_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(3);
        findViewById(R.id.contentAdLayout);
        AdHelper.load();
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks for the theme's toolbar colour before any swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            // Hook up share button
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            // Hook up refresh button
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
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
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String extra = "";
                // With a track in the service, the share text is its now-playing text, ignoring
                // the no_track placeholder, followed by a space and the item's uri if it can be
                // shared. Without a service track, the current playlist item goes through
                // describeTrack, and an empty result falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        extra = getString(R.string.listening_to, title);
                    }
                    AudioItem i = audioService.getCurrentItem();
                    if (i != null && i.hasShareableUri()) {
                        if (extra.length() > 0) {
                            extra += " ";
                        }
                        extra += i.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    extra = describeTrack(playlist.getCurrentItem());
                }

                if (extra.length() == 0) {
                    extra = getString(R.string.listening_to, AppHelper.getAppName(this, defaultArtId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, extra);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.OrderMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.OrderMode.SHUFFLE, null);
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is stored before refreshing so restoreScrollPosition can
                // return to it when the refreshed list is shown.
                saveListState();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install, so no check is
        // needed.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasPhoneRadio() {
        // A missing telephony service counts as having a radio; only a reported PHONE_TYPE_NONE
        // hides ringtone actions.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Applies the order mode to this list and to the service's list, which may be a separate
     * instance, then stores the enum name under PLAYLIST_MODE for getShuffleMode. The toast shows
     * only for a non-empty message, so the options menu, which passes null, shows none.
     */
    private void setShuffleMode(Playlist.OrderMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.orderMode = shuffleMode;
        }
        Playlist playing = audioService != null ? audioService.getPlaylist() : null;
        if (playing != null) {
            playing.orderMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Like setShuffleMode, but the service receives the mode through its own setter, and the name
     * is stored under REPEAT_MODE for getStoredRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // True when the service's list is the same playlist as this one by isSameAs, whatever the
        // playback state; broadcasts and buttons use it to ignore a service busy with another
        // list.
        if (audioService != null && playlist != null) {
            Playlist service = audioService.getPlaylist();
            return playlist.isSameAs(service);
        } else {
            return false;
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types used by setRingtone are valid; any other value
        // throws.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Checks run in order: external storage must be mounted, a playlist must exist, the position
     * must hold an item, the item must not be a live stream, and a ringtone also needs a phone
     * radio. Each failure shows its own toast. On success SetRingtoneService copies and registers
     * the sound, and its replies go to SetRingtoneReceiver.
     */
    private void setRingtone(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev641680.app1045015.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev641680.app1045015.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev641680.app1045015.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ids for the managed dialogs shown with showDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;
    /**
     * Kept apart from the storage request codes 1 to 3 so onActivityResult can tell the
     * write-settings screen's return from others.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Context menu group ids: the action is read from the group and the row position from the item
     * id.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_SKIP_QUEUE = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET = 18;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_INFO: {
                dialog = new ProgressDialog(this);
                ProgressDialog progDialog = (ProgressDialog) dialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and removes the dialog,
                        // so the next request builds a fresh one; with no task running the dialog
                        // just closes.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            // An empty or missing title shows the track_has_no_title string
                            // instead.
                            titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View divider = trackInfoView.findViewById(R.id.artist_line);
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        divider = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        divider = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        divider = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        divider = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after the description has been
                                    // laid out; scrolling before layout would clamp to the old
                                    // height and lose a position restored from the bundle.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }

            case DIALOG_GETTING_INFO: {
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;

                    // Live streams query their status page with ShoutcastInfoTask unless their uri
                    // is the last one that failed, in which case the dialog opens at once without
                    // stats.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            ShoutcastInfoTask.ResultCallback listener = new ShoutcastInfoTask.ResultCallback() {
                                @Override
                                public void onResult(StreamStats stats) {
                                    showTrackInfo(item, stats);
                                }

                                @Override
                                public void onError(String uri, int code) {
                                    // Only codes -3 and -1 remember the uri as a bad status page;
                                    // the dialog opens without stats.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = uri;
                                    }
                                    showTrackInfo(item, StreamStats.empty());
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamStats.empty());
                        }
                    } else {
                        pendingItem = item;

                        // File items get tag data. A null info keeps the item title and empties
                        // album, artist and year.
                        InfoCallback listener = new InfoCallback() {
                            @Override
                            public void onTrackInfo(AudioFileMetaData info) {
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_INFO);
                                trackInfoTitle = info != null ? info.title : item.title;
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;

                            try {
                                String inputUri = item.uri;
                                // Asset paths are the playlist folder, or the default folder when
                                // there is no playlist, joined with the item uri. For example,
                                // "Radio264403/radio_playlist_2" and "track1.mp3" open
                                // "Radio264403/radio_playlist_2/track1.mp3"; an empty folder uses
                                // the uri alone.
                                String folder = playlist != null ? playlist.folder : "Radio264403/radio_playlist_2";
                                String uri = folder != null && !"".equals(folder) ?
                                        folder + "/" + inputUri :
                                        inputUri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_INFO);
                                            showTrackInfo(item, StreamStats.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // A restored progress dialog with nothing to look up is dismissed; the removal
                    // is posted so it runs after the current prepare call finishes.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * The argument means the pause button should show, but only when the service is also on this
     * playlist. For example, true while the service plays another list still shows play.
     */
    private void updatePlayPauseButtons(boolean visible) {
        final boolean SET_VISIBLE = visible && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (SET_VISIBLE) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (SET_VISIBLE) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even if the view is missing, so the title is still saved and can be
        // reapplied after recreation.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Shared preference file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev641680.app1045015.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The playlist is passed to the manager through setCurrentPlaylist, not in the intent, which
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev641680.app1045015.Radio264403.PlaylistManager.action.SAVE", null, this, Radio264403_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", "Radio264403_playlist.json");
        Radio264403_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The stored mode wins; without one it falls back to the playlist's mode, then the service's,
     * then SEQUENTIAL. valueOf throws for a stored name that is not an OrderMode constant.
     */
    private Playlist.OrderMode getShuffleMode() {
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.OrderMode mode = storedMode != null ? Playlist.OrderMode.valueOf(storedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.orderMode;
            } else if (audioService != null) {
                mode = audioService.getOrderMode();
            } else {
                mode = Playlist.OrderMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stored repeat mode, or OFF from getDefaultRepeatMode when none is stored.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        String storedMode = getAudioPreferences().getString("REPEAT_MODE", null);
        return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : getDefaultRepeatMode();
    }

    private void restoreScrollPosition() {
        // Uses the activity's own private preferences, separate from getAudioPreferences.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            // Restore the position of the list
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, for example with an empty list,
            // becomes 0.
            int visible = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = visible != RecyclerView.NO_POSITION ? visible : 0;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expands the playlist from the resource arrays through the manager. An empty playlist with
     * the folder, id and modes is set as the manager's current playlist first, and the manager
     * saves the file after expanding. The repeat mode starts OFF, but PlaylistManagerReceiver
     * applies the stored repeat mode when EXPANDED arrives.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev641680.app1045015.Radio264403.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264403_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio264403/radio_playlist_2";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.orderMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio264403_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264403_track_files);
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264403_track_titles);
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264403_track_descriptions);
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264403_track_types);
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", "Radio264403_playlist.json");
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Expanding the refresh item's action view shows progress. If the menu has not been created
     * yet, the request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The adapter is created once and later given the new playlist. The scroll is restored and
     * then pending auto play is handled with the same rule as onServiceConnected: start only when
     * the service is stopped, or paused on another list. When neither marker is set the method
     * returns early; otherwise autoPlayPending is cleared.
     */
    private void updateList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264403));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * False for a null uri, which also means no status lookup for it.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The first step of setting a sound when writing system settings is not allowed. It stores the
     * request and asks the user; OK opens this package's system write-settings screen with
     * REQUEST_CODE_MANAGE_WRITE_SETTINGS, and Cancel, other buttons or dismissing clear the
     * pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final int POSITIVE_BUTTON = DialogInterface.BUTTON_POSITIVE;
                final int NEGATIVE_BUTTON = DialogInterface.BUTTON_NEGATIVE;

                switch (which) {
                    case POSITIVE_BUTTON: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev641680.app1045015"));
                        startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                        break;
                    }
                    case NEGATIVE_BUTTON:
                    default: {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
            boolean hasPermission = canWriteSettings();
            if (hasPermission) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void updatePlaybackUi() {
        // Only refreshes when the service plays this playlist. The title is filled only while
        // trackTitleView is null, which is the case after onStop or playTrack clear it, and a
        // playing service restarts the one-second progress loop.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdHelper.load();
    }

    @Override
    protected void onToolbarSwatchReady(int statusBarSwatch, int toolbarSwatch) {
        // -1 means no status bar swatch; the controls' background keeps its colour.
        if (statusBarSwatch != -1) {
            swatchColor = statusBarSwatch;
            LinearLayout llayout = (LinearLayout) findViewById(R.id.music_controls);
            if (llayout != null) {
                llayout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(toolbarSwatch);
    }

    /**
     * -1 asks for the toolbar theme's primary colour; if the theme attribute does not resolve,
     * toolbarColor keeps its previous value. The play, pause and stop icons are tinted with
     * SRC_IN, which keeps each icon's shape and replaces its colour; the title and time text use
     * the same colour.
     */
    private void applyToolbarColor(int toolbarSwatch) {
        if (toolbarSwatch == -1) {
            int resId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                toolbarSwatch = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemedContext(this, resId));
                toolbarColor = toolbarSwatch;
            }
        } else {
            toolbarColor = toolbarSwatch;
        }
        toolbarTint = toolbarColor;
        int resId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            toolbarTint = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemedContext(this, resId), toolbarColor);
        }
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(toolbarColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(toolbarColor);
        }
        img = (ImageView) findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause so restoreScrollPosition can return to it.
        saveListState();
        configChanging = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // This runs after onPause during a configuration change, so configChanging stays true
        // until the next onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev641680.app1045015.audio.action.START", null, this, AudioService.class);

            playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 3);

            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop (onDestroy, for the
        // playlist manager's) unregisters it and sets the field to null, so registrations stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app1045015.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev641680.app1045015.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev641680.app1045015.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev641680.app1045015.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev641680.app1045015.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app1045015.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev641680.app1045015.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app1045015.Radio264403.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev641680.app1045015.Radio264403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev641680.app1045015.Radio264403.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev641680.app1045015.Radio264403.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev641680.app1045015.Radio264403.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio264403_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Clean up any pending tasks
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        // Stopping the blink timer keeps its runnable from touching the views after the activity
        // is gone.
        blinkTimer.stop();
        audioService = null;
        // The playlist manager's receiver stays registered while the screen is stopped, so a
        // list loaded or expanded meanwhile is still taken.
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio264403_activity_title);
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // A missing playlist sends index 0.
                playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                // With the service on another list or unbound, the local selection moves without
                // starting playback.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.OrderMode.SEQUENTIAL) {
                setShuffleMode(Playlist.OrderMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.OrderMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Handles replies from Radio264403_PlaylistManager. LOADED and EXPANDED replace this.playlist
     * with the manager's playlist, apply the stored repeat mode and current order mode, sync the
     * service and redraw the list. NOT_LOADED starts an expansion from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev641680.app1045015.Radio264403.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean syncService = true;
                // && binds tighter than ||, so syncing is off when there is no service, or when
                // the service has a list that is not the same as this one; a service with no list
                // is synced.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(Radio264403.this.playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeat = getStoredRepeatMode();
                Playlist.OrderMode orderMode = getShuffleMode();
                Playlist loaded = Radio264403_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio264403.this.playlist = loaded;
                    Radio264403.this.playlist.repeatMode = repeat;
                    Radio264403.this.playlist.orderMode = orderMode;
                    syncPlaylist(Radio264403.this.playlist);
                    Radio264403.this.updateList();
                    // A freshly loaded list is saved straight back, which keeps the saved file
                    // current.
                    Radio264403.this.savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(Radio264403.this.playlist);
                        audioService.playerType = 3;
                    }
                    hasSeekBar();
                    hasTimeDisplay();
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
            } else if ("com.mivorio.dev641680.app1045015.Radio264403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
            } else if ("com.mivorio.dev641680.app1045015.Radio264403.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(Radio264403.this.playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeat = getStoredRepeatMode();
                Playlist.OrderMode orderMode = getShuffleMode();
                Playlist expanded = Radio264403_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Radio264403.this.playlist = expanded;
                    Radio264403.this.playlist.repeatMode = repeat;
                    Radio264403.this.playlist.orderMode = orderMode;
                    syncPlaylist(Radio264403.this.playlist);
                    Radio264403.this.updateList();
                    if (syncService) {
                        audioService.setPlaylist(Radio264403.this.playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                // Refresh progress ends on EXPANDED even when the manager returned no playlist.
                Radio264403.this.hideRefreshAction();
            } else if (!"com.mivorio.dev641680.app1045015.Radio264403.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev641680.app1045015.Radio264403.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extra = intent.getStringExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Radio264403.this.hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Marks the row current and, when the adapter has an item at that position and the service is
     * bound, hands this playlist to the service and starts it at that index. Without an item or a
     * service only the local index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Clearing the cached title view makes updatePlaybackUi fill the title for the new
            // track.
            trackTitleView = null;
            // If the connection dropped, the same play intent is used to bind again, and
            // onServiceConnected refreshes the views when it arrives.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the controls, but only while the service plays this
     * screen's playlist; broadcasts about another list are dropped first.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev641680.app1045015.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.STATE");
                intent.getIntExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button and resets progress.
                    // Stopped resets progress, shows play and blanks the title unless it is the
                    // no_track text. Playing restarts the progress loop. Paused starts the blink.
                    // Every state change then redraws the rows.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        hasSeekBar();
                        hasTimeDisplay();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev641680.app1045015.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev641680.app1045015.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    hasTimeDisplay();
                    int pos = intent.getIntExtra("com.mivorio.dev641680.app1045015.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev641680.app1045015.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasTrackTitle();
                String text = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A real text is blanked while the
                // service is stopped, unless the title already shows no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            } else if (!"com.mivorio.dev641680.app1045015.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev641680.app1045015.broadcast.ERROR".equals(action)) {
                String extra = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.ERROR_MESSAGE");
                if (extra != null) {
                    setTrackTitle(extra);
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR replies from SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev641680.app1045015.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev641680.app1045015.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Brings the cache service's entries in line with this playlist in the background. radio must
     * be assigned before execute, since doInBackground reads its playlist and services. The result
     * is whether any entry changed, and onPostExecute redraws the list only then, unless
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio264403 radio;

        @Override
        protected Object doInBackground(Object[] objs) {
            Playlist current = radio.playlist;
            boolean updated = false;
            if (current != null && radio.audioCacheService != null) {
                boolean keepCacheFiles = CachePrefs.isCacheEnabled();
                boolean downloadQueued = CachePrefs.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    boolean isPlaylistPlaying = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem currentTrack = isPlaylistPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = radio.playlist.size();
                    // The loop checks isCancelled on each row so onStop's cancel ends it between
                    // rows.
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = radio.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentTrack);
                            if (radio.audioCacheService.hasCacheItem(uri)) {
                                CacheItem ci = radio.audioCacheService.getCacheItem(uri);
                                // A saved entry stays saved only if keeping cache files is enabled
                                // and its file still exists. For example, a saved entry whose file
                                // was deleted is marked unsaved and counts as an update.
                                if (ci.saved) {
                                    if (!(keepCacheFiles && radio.cacheFileExists(ci.path))) {
                                        radio.audioCacheService.setItemSaved(uri, false);
                                        updated = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCacheFiles && radio.cacheFileExists(ci.path)) {
                                        radio.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState state = ci.state;
                                // With auto download on, queued entries that are downloadable and
                                // not live are queued again. Entries still marked playing or
                                // streaming that are not the service's current track are set to
                                // STOPPED.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaylistPlaying || !isCurrentTrack)) {
                                    radio.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused.
                            if (isPlaylistPlaying && isCurrentTrack) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the saved and downloaded reconciliation
                    // runs; playback states are left as they are.
                    int size = radio.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = radio.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.audioCacheService.hasCacheItem(uri)) {
                                CacheItem ci = radio.audioCacheService.getCacheItem(uri);
                                if (ci.saved) {
                                    if (!(keepCacheFiles && radio.cacheFileExists(ci.path))) {
                                        radio.audioCacheService.setItemSaved(uri, false);
                                        updated = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCacheFiles && radio.cacheFileExists(ci.path)) {
                                        radio.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object o) {
            // A cancelled task or an unchanged cache leaves the list as it is.
            Boolean updated = (Boolean) o;
            if (!isCancelled() && updated && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
