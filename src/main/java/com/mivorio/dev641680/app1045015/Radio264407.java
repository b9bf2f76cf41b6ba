/*
 * Lists a fixed station playlist, drives a bound audio playback service from it, and shows the
 * now-playing text, elapsed time and play/pause/stop controls. The playlist is built straight from
 * resource arrays, or, when those arrays call for expansion, a separate playlist manager service
 * loads or expands it. The manager returns the result through a static shared slot and a local
 * broadcast. Playback commands go to the service as intents, while state is read directly from the
 * bound instance; the service's broadcasts update the controls only while it holds this screen's
 * playlist. Context-menu actions set sounds after a write-settings and storage-permission chain,
 * share, download or reset tracks, or open a track-info dialog whose lookup starts in
 * onPrepareDialog and reports back through callbacks; binding and receiver registration happen in
 * onStart and are undone in onStop.
 */
package com.mivorio.dev641680.app1045015;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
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
 * The activity is its own click listener for the control buttons and also the adapter's
 * track-click and context-menu listener, so button presses and row gestures all come back into
 * this class and share its playlist and service fields.
 */
public class Radio264407 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable queries it
     * with the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private static boolean firstLaunch = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when the refresh animation is requested before the options menu exists.
     * onCreateOptionsMenu starts the animation once it has found the refresh item. The flag is
     * saved and restored across recreation, so a running expansion keeps its indicator after a
     * rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for an expandable
     * playlist, or restored from saved state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * This screen's playlist. When the service already holds a list that isSameAs this one, the
     * service's instance replaces it, so the adapter, the activity and the service then share one
     * object and index changes show up everywhere.
     */
    private Playlist playlist;
    private AudioCacheService cacheService;
    private AudioService audioService;
    private CacheConnectionState cacheConnectionState;
    /**
     * Stays -1 until onCreate resolves it from the app name resource; the share actions use it for
     * their fallback text.
     */
    int stationId = -1;
    /**
     * True when the track arrays need the playlist manager to expand them. It controls loading in
     * onCreate, saving in onStop and the ad refresh in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm sound) and list position of a
     * sound-setting action that is waiting on a permission answer. Both are -1 when nothing waits,
     * and they are always set and cleared together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;
    /**
     * True on a fresh launch that did not come from the notification. Whichever of
     * onServiceConnected and refreshPlaylistAdapter first finds both the service and the playlist
     * plays track 0 and clears the flag, so autoplay happens at most once.
     */
    private boolean autoPlayPending;
    /**
     * bindRequested marks a bind call that is made but not yet connected. Together with
     * serviceBound it keeps onStart from binding twice and tells onStop that an unbind is owed.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set when the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean pausedForRetain;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareActionAllowed = false;
    /**
     * True while the info dialog is meant to be visible; onPrepareDialog fills the view only while
     * it is set, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info lookup is in progress. It is saved as a parcelable so a recreated screen
     * knows a lookup was running, and it is cleared once the result or an error is handled.
     */
    AudioItem pendingTrackItem;
    InfoTask trackInfoTask;
    /**
     * URI of the last live stream whose status lookup failed with code -1 or -3. A later info
     * request for the same URI skips the lookup. Being volatile, a write from another thread is
     * visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Visibility that the next blink tick applies to the elapsed-time view; it flips on every
     * tick.
     */
    private boolean blinkOn = false;
    /**
     * Built with the no-argument constructor while the activity is constructed, so it posts to the
     * thread that created the activity. Lookup results and error toasts use it to reach that
     * thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Copies the service's position into the seek bar and the time text. A position of -1 shows as
     * 0:00. While the service is playing, it reposts itself after 1000 ms, so it stops by itself
     * once playback halts. It posts on the seek bar when one exists and otherwise on the time
     * view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int current = audioService.getPosition();
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTimeText(TimeFormatter.format(current));
                    } else {
                        seekBar.setProgress(current);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int current = audioService.getPosition();
                    if (current != -1) {
                        setCurrentTimeText(TimeFormatter.format(current));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It takes
     * precedence over autoPlayPending and is cleared after the first attempt to use it.
     */
    private int autoPlayTrack = -1;
    /**
     * Player mode read from the podcast preferences in every onStart.
     */
    private PlayerMode streamType = PlayerMode.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Defaults are a partly transparent white in ARGB; applyToolbarTheme replaces them with theme
     * or swatch colors.
     */
    private int iconColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * Last text written to the track title. It is saved under the StatusText key, so onCreate can
     * put the title back after recreation.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService == null) {
                return;
            }
            // The service must hold this playlist before the play intent arrives, because the
            // intent carries only an index into it; with no playlist the index sent is 0.
            audioService.setPlaylist(playlist);
            // The player type 3 is set on the service and also sent as an extra, as every playback
            // start from this screen does.
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev641680.app1045015.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 3);
            startService(intent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (viewId == R.id.pause) {
            if (audioService == null) {
                return;
            }
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (viewId == R.id.stop) {
            if (audioService == null) {
                return;
            }
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (viewId == R.id.prev) {
            // When this screen's playlist is not in the service, prev moves the local current
            // index and redraws every row so the highlight follows; nothing is played.
            if (!isPlaylistPlaying()) {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (viewId == R.id.next) {
            // Same local-only behaviour as prev, advancing with reason MANUAL when the service is
            // not playing this playlist.
            if (!isPlaylistPlaying()) {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between the two order modes. The toast text announces the new state, and
            // setShuffleMode stores it.
            Playlist.OrderMode current = getPlaybackOrder();
            if (current == Playlist.OrderMode.SEQUENTIAL) {
                setShuffleMode(Playlist.OrderMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.OrderMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A null playlist counts as OFF, so the
            // first tap turns on single-track repeat.
            Playlist.RepeatMode current = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (current) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingItemIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio264407_activity_title);
        // The control bar is inflated into the stub. NO_ID lets the inflated layout keep its own
        // root id, and if inflation yields nothing the stub is hidden.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(ViewStub.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only after the stub inflation, so views from the inflated
        // control layout can be found.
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
        // recyclerView is required here; the later adapter, scroll and redraw calls use it without
        // null checks in several places.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = AppHelper.getAppNameResId(this);
        }
        boolean wasShowing = false;
        // Restores dialog, title and refresh state written by onSaveInstanceState; every key must
        // match the one used there. wasShowing becomes true when a lookup was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            wasShowing = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back so the control bar does not come back blank after rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            fromNotification = intent.getBooleanExtra("fromNotification", false);
            // AutoPlayTrack is read only on a fresh launch that did not come from the
            // notification. Recreation or reopening from the notification therefore leaves
            // playback alone.
            if (savedInstanceState == null && !fromNotification) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // If the manager is already loading, its broadcast will deliver the playlist, so no new
        // load or build starts here.
        if (!Radio264407_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264407_track_types, R.array.Radio264407_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A maximum age of 0 is sent when a track-info dialog was open or being fetched;
                // otherwise 1000*60*60*24 = 86,400,000 ms (one day) is sent with the load request.
                long maxAge = showingTrackInfo || wasShowing ? 0 : 1000 * 60 * 60 * 24;
                Intent loadIntent = new Intent("com.mivorio.dev641680.app1045015.Radio264407.PlaylistManager.action.LOAD", null, this, Radio264407_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", "Radio264407_playlist.json");
                loadIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This key, the AUTOMATIC expand mode and the class-name playlist id
                // must match the ones in startPlaylistManager so that both builds describe the
                // same playlist.
                builder.folder = "Radio264407/radio_playlist_9";
                // Tracks come from the files, titles, descriptions and types arrays. The playlist
                // is usable at once, with the stored shuffle and repeat modes, and is shown by
                // refreshPlaylistAdapter.
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio264407_track_files, R.array.Radio264407_track_titles,
                        R.array.Radio264407_track_descriptions, R.array.Radio264407_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.orderMode = getPlaybackOrder();
                resourceBuilder.repeatMode = getStoredRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On recreation the saved flags already hold these values, so they are recomputed only
            // on a fresh start while a load runs.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio264407_track_types, R.array.Radio264407_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Resumes the refresh indicator if an expansion is still running; the EXPANDED
            // broadcast, or an ERROR with ERROR_EXPANDING, stops it.
            if (Radio264407_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdHelper.load();
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyToolbarTheme to take its colors from the toolbar theme attribute rather
        // than from a swatch.
        applyToolbarTheme(-1);
    }
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_MEDIA_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the running lookup and clears the
                // waiting item. removeDialog discards the dialog, so the next showDialog builds a
                // fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        boolean result;
        int showAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
        if (shareActionAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(showAction);
                if (shareItem != null) {
                    shareItem.setShowAsAction(showAction);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh requested before the menu existed starts now that the item is known.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdHelper.load();
    }
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        blinkTask.stop();
        audioService = null;
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This screen always answers this item with the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before the rebuild, so restoreListPosition can scroll
            // back to the same row when the new playlist arrives.
            case R.id.refresh:
                saveListPosition();
                startPlaylistManager();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle items do not set handled, so after changing the mode they are also
            // passed to the superclass.
            case R.id.shuffle_mode_off:
                Playlist.OrderMode shuffle = Playlist.OrderMode.SEQUENTIAL;
                setShuffleMode(shuffle, null);
                break;
            case R.id.shuffle_mode_on:
                shuffle = Playlist.OrderMode.SHUFFLE;
                setShuffleMode(shuffle, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items take effect and count as handled only when a playlist exists.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // The text comes from the service's now-playing text plus the current item's URI when
            // it is shareable. Failing that, it is built from the playlist's current item, and
            // failing both, it reads "listening to" with the app name.
            case R.id.share:
                String currentTrackTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    String temp = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (temp != null && temp.length() > 0 && !temp.equals(getString(R.string.no_track))) {
                        currentTrackTitle = getString(R.string.listening_to, temp);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (currentTrackTitle.length() > 0) {
                            currentTrackTitle += " ";
                        }
                        currentTrackTitle += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    currentTrackTitle = buildNowPlayingText(currentItem);
                }
                if (currentTrackTitle.length() == 0) {
                    currentTrackTitle = getString(R.string.listening_to, AppHelper.getAppName(this, stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrackTitle);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                // Stop goes to the service as an intent and is marked handled even when no service
                // is bound.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return handled;
    }
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        pausedForRetain = false;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_MEDIA_INFO) {
            // The view is filled only while the dialog is meant to be visible and its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            // An empty or null title falls back to the track_has_no_title text.
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String trackTitle = getString(R.string.track_has_no_title);
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    trackTitle = trackInfoTitle;
                }
                textView.setText(trackTitle);
            }
            // The artist, album, year, stream and description sections each show heading, divider
            // and text when their value is non-empty, and hide all three when it is null or empty.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View divider = trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            divider = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            divider = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            divider = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            divider = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after layout, when the restored
                        // trackInfoScrollY can take effect.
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
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Without a waiting item, a toast is posted and no lookup starts.
            final AudioItem item = pendingTrackItem;
            if (item == null) {
                if (mainHandler != null) {
                    mainHandler.post(new NoActiveItemRunnable(this));
                }
                return;
            }
            if (item.type.isLiveStream()) {
                // A URI equal to lastBadHtml already failed, so the dialog opens at once without
                // stream figures; a null URI also counts as not new.
                if (!isNewHtml(item.uri)) {
                    showTrackInfo(item, StreamStats.empty());
                    return;
                }
                pendingTrackItem = item;
                // The live-stream lookup reports through ShoutcastCallback, which records failing
                // URIs and opens the dialog.
                ShoutcastInfoTask.ResultCallback callback = new ShoutcastCallback(this, item);
                trackInfoTask = new ShoutcastInfoTask(callback);
                trackInfoTask.execute(new String[]{item.uri});
                return;
            }
            pendingTrackItem = item;
            InfoCallback callback = new TrackInfoCallback(this, item);
            // Items that are not assets are read remotely from their URI; assets are opened from
            // the APK below.
            if (!item.isAsset()) {
                trackInfoTask = new RemoteInfoTask(callback);
                trackInfoTask.execute(new String[]{item.uri});
                return;
            }
            InfoTask task = new AssetInfoTask(callback);
            trackInfoTask = task;
            try {
                String itemUri = item.uri;
                // The asset path is folder + "/" + item uri; for example, folder
                // "Radio264407/radio_playlist_9" and uri "a.mp3" give
                // "Radio264407/radio_playlist_9/a.mp3". A null or empty folder leaves the uri
                // unchanged.
                String playlistFolder = playlist != null ? playlist.folder : "Radio264407/radio_playlist_9";
                if (playlistFolder != null && !"".equals(playlistFolder)) {
                    itemUri = playlistFolder + "/" + itemUri;
                }
                AssetFileDescriptor afd = getAssets().openFd(itemUri);
                task.execute(new AssetFileDescriptor[]{afd});
            } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackItem = null;
                if (mainHandler != null) {
                    mainHandler.post(new TrackInfoErrorRunnable(this, item));
                }
            }
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only screens with an expandable playlist refresh their ads on restart.
        if (playlistExpandable) {
            AdHelper.refresh();
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        pausedForRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only while a lookup is waiting, so onCreate can tell from its
        // presence that one was running.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev641680.app1045015.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when absent, so repeated starts never register twice.
        // onStop unregisters each one and nulls it.
        if (audioReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.mivorio.dev641680.app1045015.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.mivorio.dev641680.app1045015.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.mivorio.dev641680.app1045015.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.mivorio.dev641680.app1045015.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.mivorio.dev641680.app1045015.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, stateFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.mivorio.dev641680.app1045015.SetRingtoneService.RINGTONE_SET");
            stateFilter.addAction("com.mivorio.dev641680.app1045015.SetRingtoneService.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, stateFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.mivorio.dev641680.app1045015.Radio264407.PlaylistManager.broadcast.PLAYLIST_LOADED");
            stateFilter.addAction("com.mivorio.dev641680.app1045015.Radio264407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            stateFilter.addAction("com.mivorio.dev641680.app1045015.Radio264407.PlaylistManager.broadcast.PLAYLIST_SAVED");
            stateFilter.addAction("com.mivorio.dev641680.app1045015.Radio264407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            stateFilter.addAction("com.mivorio.dev641680.app1045015.Radio264407.PlaylistManager.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, stateFilter);
            }
        }
        updateNowPlayingUi();
    }
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio264407_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The service is unbound whether the connection completed or was only requested.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The views are dropped so they are looked up again. A null trackTitleView also makes
        // updateNowPlayingUi rewrite the title on the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    @Override
    public final void onTrackClicked(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a device with a phone radio.
        if (ringtoneAllowed && isPhoneAvailable()) {
            menu.add(MENU_GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(MENU_GROUP_SET_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(MENU_GROUP_SET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An id of -1 carries no position and goes to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Sound actions first make sure the app may write system settings (the code-50 path),
            // then pass through the storage permission. The action code 1, 2 or 3 travels through
            // both steps.
            case MENU_GROUP_SET_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case MENU_GROUP_SET_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case MENU_GROUP_SET_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                // Shares one row's text built by buildNowPlayingText, falling back to "listening
                // to" with the app name; a missing playlist or item produces a toast instead.
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppHelper.getAppName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Builds a play intent for this track that carries the playlist id, the manager
            // prefix, the title and a pending load intent. This is wrapped as a PendingIntent and
            // handed to the cache service to fire after the download; without a bound cache
            // service the same request goes as a DOWNLOAD intent.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code per PendingIntent keeps an earlier download's play
                        // intent from being matched and reused for this one.
                        int requestCode = NotificationIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev641680.app1045015.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYLIST_MANAGER_PREFIX", Radio264407_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio264407_PlaylistManager.createLoadIntent(this, "Radio264407_playlist.json");
                        playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true, pendingPlay);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev641680.app1045015.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without autoplay. Live streams and items that are not downloadable
            // are skipped.
            case MENU_GROUP_DOWNLOAD_NOW:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev641680.app1045015.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling works only through a bound cache service; with none, nothing happens.
            case MENU_GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev641680.app1045015.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME: {
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause, stop and reset act on the service only when the row is the current track of
            // the playlist the service holds. Autoplay is switched off first so the service does
            // not move on.
            case MENU_GROUP_PAUSE: {
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean currentTrack = samePlaylist && playlist.isCurrentIndex(index);
                if (!currentTrack) {
                    break;
                }
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                break;
            }
            case MENU_GROUP_STOP: {
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean currentTrack = samePlaylist && playlist.isCurrentIndex(index);
                if (!currentTrack) {
                    break;
                }
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            }
            // Reset stops playback if the row is the current track, then sets the cached size to
            // 0. The list is redrawn when either of these happened.
            case MENU_GROUP_RESET: {
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean currentTrack = samePlaylist && playlist.isCurrentIndex(index);
                boolean needUpdate = false;
                if (currentTrack) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(index), 0);
                    }
                    needUpdate = true;
                } else {
                    if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(index), 0);
                        needUpdate = true;
                    }
                }
                if (needUpdate) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Stores the item and shows the progress dialog; onPrepareDialog starts the lookup
            // from pendingTrackItem.
            case MENU_GROUP_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above reports true, even when its guards skipped the action.
        return true;
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264407_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        return Radio264407.parentChecker.isReachable(this, "material");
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(bodyTextColor);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * Dialog ids for showDialog and onCreateDialog. The menu group ids select the context action,
     * and the sound groups 1–3 use the same numbers as the request codes of their permission
     * steps.
     */
    private static final int DIALOG_MEDIA_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_DOWNLOAD = 11;
    private static final int MENU_GROUP_DOWNLOAD_NOW = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;
    /**
     * Content view of the info dialog; onCreateDialog sets it and onPrepareDialog fills it.
     */
    private View trackInfoView;
    /**
     * These values feed the info dialog. showTrackInfo or TrackInfoCallback writes them, and
     * onSaveInstanceState saves them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * onStop cancels it if running and nulls it.
     */
    private CacheSyncTask cacheSyncTask;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder holds a reference to the service that is read with get(); the checks
            // below allow for it being null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            if (audioService != null) {
                // A service paused on this playlist resumes blinking the elapsed time.
                if (isPlaylistPlaying()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this playlist without autoplay. A service holding the same
                // playlist lends its instance to the activity and adapter, so the service's index
                // and state changes show in the list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay runs when the service is stopped, or paused on another playlist. For
                // example, a stopped service plays autoPlayTrack, while a service that is playing,
                // or paused on this playlist, is left alone. The request is cleared either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes here; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    /**
     * On connect it keeps the cache service, sets its current file name and merges this screen's
     * cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.loadAndMerge("Radio264407_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheConnectionState = null;
        }
    };
    /**
     * A stored PLAYLIST_MODE wins. Without one, the playlist's mode is used, then the service's,
     * then SEQUENTIAL. valueOf throws if the stored name does not match a constant.
     */
    private Playlist.OrderMode getPlaybackOrder() {
        String mode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.OrderMode order = mode != null ? Playlist.OrderMode.valueOf(mode) : null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.orderMode;
            } else if (audioService != null) {
                order = audioService.getOrderMode();
            } else {
                order = Playlist.OrderMode.SEQUENTIAL;
            }
        }
        return order;
    }
    /**
     * Without a stored REPEAT_MODE, repeat is OFF; an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        String mode = getAudioPreferences().getString("REPEAT_MODE", null);
        return mode != null ? Playlist.RepeatMode.valueOf(mode) : Playlist.RepeatMode.OFF;
    }
    /**
     * The playlist travels through the manager's static shared slot, which is filled before the
     * SAVE service is started so the action finds it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev641680.app1045015.Radio264407.PlaylistManager.action.SAVE", null, this, Radio264407_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", "Radio264407_playlist.json");
        Radio264407_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }
    // Toggles the elapsed-time view on and off while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // blinkOn starts false, so the first tick hides the view and each later tick flips it.
            if (currentTimeView != null) {
                int vis = (blinkOn ? View.VISIBLE : View.INVISIBLE);
                currentTimeView.setVisibility(vis);
                blinkOn = !blinkOn;
            }
        }
    });
    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }
    /**
     * The timer is stopped and the view made visible only when the view exists, so blinking does
     * not leave the time hidden.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Before API 23 there is no runtime grant for writing settings, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }
    /**
     * A missing telephony manager counts as a phone; only PHONE_TYPE_NONE rules one out, which
     * hides the ringtone entry and blocks the ringtone type.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Worked example: title "Song", artist "A" and year "1999" give "Song (A, 1999)". A stream URI
     * is appended after a space. With no title, the URI alone is used. A non-empty result passes
     * through the listening_to format; otherwise an empty string is returned.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artistText = item.artist;
                String albumText = item.album;
                String yearText = item.year;
                boolean hasArtist = artistText != null && artistText.length() > 0;
                boolean hasAlbum = albumText != null && albumText.length() > 0;
                boolean hasYear = yearText != null && yearText.length() > 0;
                // Parts join with ", " in artist, album, year order; for example, album "B" and
                // year "2001" without an artist give "Song (B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artistText;
                        if (hasAlbum) {
                            title += ", " + albumText;
                        }
                        if (hasYear) {
                            title += ", " + yearText;
                        }
                    } else if (hasAlbum) {
                        title += albumText;
                        if (hasYear) {
                            title += ", " + yearText;
                        }
                    } else if (hasYear) {
                        title += yearText;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    nowPlaying = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * The pending action is stored first because the answer comes back later through
     * onActivityResult code 50. The positive button opens the system write-settings page for this
     * package; negative or cancel drops the action.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent changeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        changeIntent.setData(Uri.parse("package:com.mivorio.dev641680.app1045015"));
                        startActivityForResult(changeIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Second step: the storage permission. When it is already granted, the sound is set at once
     * and the pending pair cleared. Otherwise either a rationale dialog or a direct request
     * follows, and onRequestPermissionsResult finishes the action.
     */
    private void requestRingtonePermission(final int requestCode, final int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field at click time; it still
                                // holds the value stored at the top of this method.
                                ActivityCompat.requestPermissions(Radio264407.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(Radio264407.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks run in order: external storage, playlist, valid index, not a live stream, and for
     * ringtones a phone. Each failure gives its own toast. Only then is SetRingtoneService started
     * with the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int i, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist.isValidIndex(i)) {
            audioItem = playlist.getItem(i);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev641680.app1045015.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev641680.app1045015.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev641680.app1045015.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by the button argument; back-out
     * goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Applies the mode to the screen's playlist and to the service's playlist, which may be the
     * same object. It commits the mode to PLAYLIST_MODE so getPlaybackOrder returns it later. A
     * null or empty s shows no toast, which is how the menu items call it.
     */
    private void setShuffleMode(Playlist.OrderMode mode, String s) {
        if (playlist != null) {
            playlist.orderMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.orderMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * Repeat goes through the service's setter and onto the screen's playlist, then is committed
     * to REPEAT_MODE for getStoredRepeatMode. A null or empty s shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String s) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * The Toast is created on first use and later only given new text, so quick successive toggles
     * update one message.
     */
    private void showToast(String s) {
        if (s != null) {
            if (s.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(Radio264407.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(s);
                    toast.show();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when enabled is true and the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean enabled) {
        boolean playlistPlaying = enabled && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) Radio264407.this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playlistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) Radio264407.this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playlistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the URI differs from the last failing one; a null URI gives false.
     */
    private boolean isNewHtml(String s) {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * Resolves the name through the cache service's path. It is false with no service or for a
     * null or empty name.
     */
    private boolean cachedFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getCachedPath(filename)).exists();
    }

    // Replaces the playlist held by the service, keeping its current track where it matches
    private void attachPlaylistToService(Playlist loadedList) {
        if (audioService != null && loadedList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service's playlist is not the screen's own object and describes a
                // different list, the service is left untouched.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedList)) {
                        return;
                    }
                    // The service's index is kept if its item is the track the service reports.
                    // Otherwise the current item is searched in the new list, first as an item and
                    // then by URI, giving -1 when absent.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedList.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index outside the new list is not applied, so the new list keeps its own
                    // current index.
                    if (loadedList.isValidIndex(currentIndex)) {
                        loadedList.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state before it replaces the old
                // list.
                loadedList.playbackState = audioService.getPlaybackState();
            }
            // With no playlist in the service, the new list is set directly.
            audioService.setPlaylist(loadedList);
            audioService.playerType = 3;
        }
    }

    /**
     * Clears the lookup state at once, then on the main handler removes the progress dialog and
     * fills the fields. Stats count only when not the object StreamStats.empty() returns, compared
     * by reference. The title then gains two line separators and the song title, and the stream
     * text lists status, listeners, peak, maximum and bitrate, one per line.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats stats) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (stats != null && stats != StreamStats.empty()) {
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle += nl + nl + stats.getSongTitle();
                        }
                        trackInfoShoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += nl + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        trackInfoShoutcast += nl + getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        trackInfoShoutcast += nl + getString(R.string.metadata_max_listeners, stats.maxListeners);
                        trackInfoShoutcast += nl + getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked for streams, which hides those sections
                    // of the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_MEDIA_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The lookup is over: no task runs for it any more.
     */
    private void prepareTrackInfo() {
        trackInfoTask = null;
    }

    /**
     * Resets the dialog's scroll so newly fetched info opens at the top.
     */
    private void bindTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * No item waits for its info any more, so a recreated screen shows the filled-in dialog
     * instead of looking the item up again.
     */
    private void refreshTrackInfoViews() {
        pendingTrackItem = null;
    }

    /**
     * Looks the view up on first use and after onStop nulls it; missing views are skipped.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * A bodyTextColor of -1 takes the primary color of the toolbar theme, keeping the old color if
     * the theme attribute resolves to 0; any other value is used as is. The accent is the theme's
     * secondary color, with the icon color as fallback. SRC_IN tinting replaces each icon's color
     * but keeps its shape.
     */
    private void applyToolbarTheme(int bodyTextColor) {
        if (bodyTextColor == -1) {
            int resIdToolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (resIdToolbarTheme != 0) {
                iconColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemedContext(this, resIdToolbarTheme));
            }
        } else {
            iconColor = bodyTextColor;
        }
        accentColor = iconColor;
        int resIdTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (resIdTheme != 0) {
            accentColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemedContext(this, resIdTheme), iconColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(iconColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The playlist index is set before the adapter item is checked, and playback starts only
     * through the service. The service receives the playlist and then a play intent with the
     * index. When not yet bound, the same intent is also used to bind.
     */
    private void playTrack(int index) {
        PlaylistAdapter adapter;
        AudioItem audioItem;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev641680.app1045015.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the title view makes updateNowPlayingUi write the new now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Also records the text in statusText so it survives recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Reconciles the cache service's entries for this playlist with the files on disk and with the
     * service's playback. It returns whether any entry changed, and onPostExecute then redraws the
     * list. The loops stop as soon as the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio264407 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autodownloadEnabled = CachePrefs.isAutoDownloadEnabled();
                AudioItem current;
                // Without a service, only the saved and downloaded flags are checked against disk.
                if (activity.audioService == null) {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasCacheItem(uri)) {
                                CacheItem ci = activity.cacheService.getCacheItem(uri);
                                // A saved entry whose file is gone, or whose caching is off, is
                                // unmarked. A downloaded but unsaved entry is marked saved if its
                                // file exists, and otherwise reset to NONE.
                                if (ci.saved) {
                                    if (!(cacheEnabled && activity.cachedFileExists(ci.path))) {
                                        activity.cacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheEnabled && activity.cachedFileExists(ci.path)) {
                                            activity.cacheService.setItemSaved(uri, true);
                                        } else {
                                            activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // The current track counts only when the service holds the same playlist;
                    // otherwise items are compared with AudioItem.empty(), so no row matches.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (samePlaylist) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        boolean isCurrent;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            isCurrent = item.isSameTrack(current);
                            if (activity.cacheService.hasCacheItem(uri)) {
                                CacheItem ci = activity.cacheService.getCacheItem(uri);
                                if (ci.saved) {
                                    if (!(cacheEnabled && activity.cachedFileExists(ci.path))) {
                                        activity.cacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheEnabled && activity.cachedFileExists(ci.path)) {
                                            activity.cacheService.setItemSaved(uri, true);
                                        } else {
                                            activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = ci.state;
                                // With auto-download on, queued entries are queued again, skipping
                                // live streams and items that are not downloadable.
                                if (autodownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else {
                                    // A row still marked playing or streaming that is not the
                                    // service's current track is set to STOPPED.
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!samePlaylist || !isCurrent) {
                                            activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while the service
                            // plays, or PAUSED while it is paused.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another screen's playlist are ignored, so the controls follow only
            // this screen's own playback.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev641680.app1045015.broadcast.STATE_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.STATE");
                intent.getIntExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(message);
                switch (state) {
                    // Preparing shows the service's now-playing text and the pause button, stops
                    // blinking, and resets the bar and time to zero.
                    case Preparing:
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
                    // Stopped resets the bar and time, shows play and stops blinking. It blanks
                    // the title unless the title already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and blinks the elapsed time until playback resumes or
                    // stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn on every state change so their per-track state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev641680.app1045015.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int current = intent.getIntExtra("com.mivorio.dev641680.app1045015.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(current);
                    setCurrentTimeText(TimeFormatter.format(current));
                } else {
                    int current = intent.getIntExtra("com.mivorio.dev641680.app1045015.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(current));
                }
            } else if ("com.mivorio.dev641680.app1045015.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. Real text is blanked when the
                // service is stopped and the title already shows something other than no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev641680.app1045015.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev641680.app1045015.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; its message, when present, replaces
                // the title.
                String message = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev641680.app1045015.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev641680.app1045015.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev641680.app1045015.Radio264407.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaying is measured against the old playlist before it is replaced: it is true
                // when the service holds nothing or holds the same list.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.OrderMode orderMode = getPlaybackOrder();
                Playlist loadedPlaylist = Radio264407_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored repeat and order modes override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.orderMode = orderMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    // The loaded list is written back through savePlaylist.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev641680.app1045015.Radio264407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored playlist could be loaded, an expansion is started from the
                // resource arrays.
                startPlaylistManager();
            } else if ("com.mivorio.dev641680.app1045015.Radio264407.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.OrderMode orderMode = getPlaybackOrder();
                Playlist loadedPlaylist = Radio264407_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.orderMode = orderMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh indicator stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev641680.app1045015.Radio264407.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev641680.app1045015.Radio264407.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.STATUS");
                if (text != null) {
                    // The status names a PlaylistStatus constant; only ERROR_EXPANDING has an
                    // effect, stopping the refresh indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter once, with this activity as both listeners, and afterwards only swaps
     * its playlist; then it scrolls to the saved row. When both the service and the playlist
     * exist, it runs the waiting autoplay with the same rule as onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264407));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Private preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev641680.app1045015.AudioActivity", MODE_PRIVATE);
    }

    private void restoreListPosition() {
        // getPreferences(0) is this activity's own private file, separate from the audio
        // preferences.
        SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The playback state and current index are stored with the row when a playlist
                    // exists.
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
     * True when the service holds a list that isSameAs this one, whether or not anything is
     * actually playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int messageId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(messageId);
    }

    /**
     * Returns "radio_event": "Radio" lower-cased plus "_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The shared playlist carries only the folder, modes and id; the track arrays go as resource
     * ids for the manager to read. SAVE_AFTER_EXPANDING asks the manager to store the result, and
     * the refresh indicator starts at once.
     */
    private void startPlaylistManager() {
        Intent intent = new Intent("com.mivorio.dev641680.app1045015.Radio264407.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio264407_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio264407/radio_playlist_9";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.orderMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = Radio264407.this.getClass().getName();
        Playlist pl = builder.build();
        Radio264407_PlaylistManager.setSharedPlaylist(pl);
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264407_track_files);
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264407_track_titles);
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264407_track_descriptions);
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264407_track_types);
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", "Radio264407_playlist.json");
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request even when no menu item exists, so a later menu build does not
     * start the indicator.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only while the service holds this playlist. The title is written only when
     * trackTitleView is null, which happens on first start, after onStop and after playTrack. The
     * time comes from the service, and progressUpdater is scheduled after 1000 ms while playing;
     * the buttons follow isPlaying.
     */
    private void updateNowPlayingUi() {
        if (audioService == null || !isPlaylistPlaying()) {
            return;
        }
        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int current = audioService.getPosition();
            if (current != -1) {
                setCurrentTimeText(TimeFormatter.format(current));
            } else {
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            // With no track in the service, only the time is reset to 0:00.
            setCurrentTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }
    /**
     * Posted on the main handler when the info dialog is prepared without a waiting item; it shows
     * the no-active-track message.
     */
    private static final class NoActiveItemRunnable implements Runnable {
        private final Radio264407 activity;
        NoActiveItemRunnable(Radio264407 activity) {
            this.activity = activity;
        }
        @Override
        public void run() {
            String message = activity.getString(R.string.error_no_active_track_item);
            this.activity.showToast(message);
        }
    }
    /**
     * Removes the progress dialog and shows the reading error with the item's title.
     */
    private static final class TrackInfoErrorRunnable implements Runnable {
        private final Radio264407 activity;
        private final AudioItem item;
        TrackInfoErrorRunnable(Radio264407 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            String message = activity.getString(R.string.error_localized_reading_audio_library, item.title);
            this.activity.showToast(message);
        }
    }
    /**
     * Stream-stats callback of a live-stream lookup (the file TrackInfoResultCallback.java,
     * joined here under the name the lookup calls).
     */
    static final class ShoutcastCallback implements ShoutcastInfoTask.ResultCallback {
        final Radio264407 radio;
        final AudioItem item;

        ShoutcastCallback(Radio264407 aRadio, AudioItem item) {
            this.radio = aRadio;
            this.item = item;
        }

        /**
         * Hands the figures to showTrackInfo, which does its dialog work on the main handler.
         */
        @Override
        public final void onResult(StreamStats data) {
            radio.showTrackInfo(item, data);
        }

        @Override
        public final void onError(String uri, int code) {
            // Only codes -3 and -1 (no status page, bad figures) keep the stream's URI, so the next
            // request for it skips the lookup. Every failure opens the dialog without figures, as
            // a stream with a known bad page does.
            if (code == -3 || code == -1) {
                radio.lastBadHtml = uri;
            }
            radio.showTrackInfo(item, StreamStats.empty());
        }
    }
    /**
     * Tag callback of an asset or remote-file lookup (the file TrackInfoLoadCallback.java, joined
     * here under the name the lookup calls).
     */
    static final class TrackInfoCallback implements InfoCallback {
        final Radio264407 radio;
        final AudioItem item;

        TrackInfoCallback(Radio264407 aRadio, AudioItem item) {
            this.radio = aRadio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(AudioFileMetaData trackInfo) {
            // The lookup dialog is removed first. All fields are then set and bound before the
            // media info dialog is shown, so it opens with them filled in.
            radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            radio.prepareTrackInfo();
            radio.trackInfoTitle = item.title;
            // A null result blanks artist, album and year, so onPrepareDialog hides those
            // sections.
            if (trackInfo != null) {
                radio.trackInfoArtist = trackInfo.artist;
                radio.trackInfoAlbum = trackInfo.album;
                radio.trackInfoYear = trackInfo.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.bindTrackInfo();
            radio.showingTrackInfo = true;
            radio.refreshTrackInfoViews();
            radio.showDialog(DIALOG_MEDIA_INFO);
        }
    }
}
