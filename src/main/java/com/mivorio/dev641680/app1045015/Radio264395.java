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
 * The activity is its own listener for the control buttons, for taps on playlist rows and for
 * building a row's context menu; refreshList passes it to the PlaylistAdapter constructor in all
 * three roles.
 */
public class Radio264395 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The list view and its vertical layout manager are set up in onCreate; the layout manager is
     * also what saveListPosition and restoreListPosition use to remember the first visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * While true, onCreateOptionsMenu keeps the refresh item; it is set for expandable playlists
     * and kept across recreation under "NeedRefreshAction".
     */
    private boolean needRefresh;
    /**
     * Decides whether the playlist comes from Radio264395_PlaylistManager rather than straight
     * from the resource arrays; it also makes onStop save the playlist and onRestart refresh the
     * ad. Saved under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Remembers a spinner request made before refreshItem existed, so onCreateOptionsMenu can
     * start the spinner once the item has been created.
     */
    private boolean startProgressWhenReady;
    /**
     * Set in onCreateOptionsMenu when the refresh item is kept and null when it is removed; a null
     * value makes startRefreshProgress defer and stopRefreshProgress skip the collapse.
     */
    private MenuItem refreshItem;

    /**
     * URI of the last live stream whose stream-info lookup reported error code -1 or -3;
     * onPrepareDialog skips a new lookup for that URI and shows the info without stream stats.
     * Saved and restored under the key "LastBad7Html", spelled the same in both places.
     */
    volatile String lastBadHtml;

    /**
     * Whether the track info dialog is showing.
     */
    boolean showingTrackInfo;

    /**
     * Request code and track position of a set-as-sound request that waits for a permission
     * answer; -1 in both means nothing is pending. Despite its name, pendingSoundType holds the
     * playlist position passed to requestWriteSettings or handleSoundPermission, not a sound type.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;

    /**
     * Background cache pass; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;

    /**
     * Every receiver in this class is registered and unregistered through this local manager,
     * which onCreate obtains before onStart needs it.
     */
    private LocalBroadcastManager broadcastManager;

    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the shown one instead
     * of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Static, so a single checker is shared by all instances of this activity; isParentReachable
     * asks it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set while the activity is being retained across a configuration change.
     */
    private boolean retained;

    /**
     * Tint for the play, pause and stop icons and for the title and time text; applyToolbarColors
     * replaces this initial value with the toolbar theme's colour or the swatch colour.
     */
    private int tintColor = -536870913;
    /**
     * Secondary colour derived from tintColor through ThemeAttrs.getSecondaryColor when the
     * toolbar theme resolves, otherwise equal to tintColor.
     */
    private int tintColorAlt = -536870913;
    /**
     * -1 marks it as unset; onCreate fills it from AppHelper.getAppNameResId, and both share
     * actions pass it to AppHelper.getAppName to name the app in their fallback text.
     */
    int accentColor = -1;

    /**
     * Auto-play request of a fresh launch, consumed once by onServiceConnected or refreshList:
     * autoPlayTrack is a track index from the launching intent, -1 when absent, and takes priority
     * over autoPlayPending, which plays track 0.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    // Display rotation at creation
    private int lastRotation = -1;

    /**
     * While false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareInMenu = false;
    /**
     * Swatch colour used as the controls bar background; only a swatch other than -1 is stored.
     */
    private int swatchColor;

    /**
     * The playlist shown by the list; onServiceConnected may swap it for the service's own equal
     * instance, and PlaylistManagerReceiver replaces it with a loaded or expanded one.
     */
    private Playlist playlist;
    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop; serviceBinding is
     * raised just before bindService, so a second onStart does not bind twice and onStop unbinds
     * even when the connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set in onServiceConnected and cleared in onDestroy; almost every action checks it for null
     * first.
     */
    private AudioService audioService;
    /**
     * Cache service reference and connected flag, both set and cleared by cacheConnection.
     */
    private boolean cacheConnected;
    private AudioCacheService audioCacheService;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog to fill the texts and by onSaveInstanceState to capture the scroll offset.
     */
    private View trackInfoView;

    private static boolean sFirstRun = true;
    /**
     * Each flag gates one entry in onCreateTrackContextMenu and the matching action in
     * onContextItemSelected; all four start false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;

    /**
     * Registered in onStart and unregistered in onStop; null means not registered.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Last text given to setTrackTitle, saved under "StatusText" so the title survives recreation;
     * AudioServiceReceiver compares it with the no_track string before blanking the title.
     */
    private String statusText;

    /**
     * Flipped by the blink runnable on each tick; it decides whether the next tick shows or hides
     * the time text.
     */
    private boolean titleVisible = false;
    /**
     * Created when the activity is constructed, so it posts to that thread's looper; the lookup
     * callbacks use it to remove the progress dialog and show the info dialog.
     */
    private final Handler handler = new Handler();
    private CacheConnectionState cacheConnectionState;
    /**
     * Views are found lazily with findViewById and cached here; onStop clears trackTitleView and
     * seekBar so they are looked up again afterwards.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Blink runnable used while playback is paused: each tick flips the time text between visible
     * and invisible. Starting with titleVisible false, the first tick hides the text and the next
     * one shows it again; stopBlink leaves it visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Connection to AudioService; on connect it adopts or supplies the playlist, refreshes the
     * controls and then runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to the service, read with get(); the null checks that
            // follow cover an empty reference.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Update UI based on connected service state
            updatePlaybackUi();
            if (audioService != null &&
                    isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // If audio is active but paused, start to blink.
                startBlink();
            }

            // Three cases: the service holds a non-empty playlist equal by isSameAs, so this
            // activity adopts the service's instance and both share index and state; it holds a
            // different non-empty playlist, which is left alone; or it holds none or an empty one,
            // so it is given this playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Ensure that this activity is the one controlling the audio service.
                        playlist = servicePlaylist;
                        // Player type 3 is the value the bind intent in onStart also carries, and
                        // the service's own auto-play is switched off.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent wins over the generic auto-play.
                // Both flags are cleared so a later rebind does not start playback again. As in
                // refreshList, a paused service that holds this same playlist is not restarted.
                boolean samePlaylistInService = playlist.isSameAs(audioService.getPlaylist());
                // Examples: a stopped service may play; one paused on another playlist may play;
                // one paused on this same playlist is not restarted; a playing service is not
                // interrupted.
                boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylistInService;
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // Both flags are cleared whether or not playback started, and returning skips
                    // the generic branch, so a launch with an explicit track plays only that
                    // track.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops; audioService keeps its last value until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it sets the service's current cache file name
     * and merges this screen's own cache file, "Radio264395_cache.dat", into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheConnected = true;

            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio264395_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            // cacheConnectionState is dropped together with the cache connection.
            cacheConnectionState = null;
        }
    };

    /**
     * Updater to handle timer for updating progress.
     */
    private Runnable progressUpdater = new Runnable() {
        // Refreshes the seek bar and time text from the service position, then reposts itself one
        // second later while the service is playing, so the loop ends by itself on pause or stop.
        // A position of -1 shows "0:00"; without a seek bar only the time text is updated and the
        // repost goes through currentTimeView.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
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

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264395_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns "radio_event": "Radio" lowercased is "radio", and "_event" is appended.
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A swatch of -1 means none was found, so the controls background is left as it is; color is
     * passed on unchanged, and applyToolbarColors treats -1 as the toolbar theme's primary colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        if (swatch != -1) {
            swatchColor = swatch;

            LinearLayout layout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColors(color);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register for broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264395_activity_title);

        // The controls area is a ViewStub replaced here by radio_controls; with the inflated id
        // set to NO_ID the inflated root keeps the id given in its own layout. The stub is hidden
        // when inflation returns null.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // Actually do the inflation.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // On a first onCreate the button fields are still null; these lookups share the cached
        // fields with updatePlayPauseButtons.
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
        // Hint to optimise performance
        recyclerView.setHasFixedSize(true);

        // Create layout manager (vertical linear)
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks accentColor as unset, so a value already present is not overwritten.
        if (accentColor == -1) {
            accentColor = AppHelper.getAppNameResId(this);
        }

        // Becomes true when a track info lookup was in progress at save time; together with
        // showingTrackInfo it forces a fresh playlist load below.
        boolean gettingTrackInfo = false;

        // Read saved parameters
        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState wrote; each key here must match its counterpart
            // there.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // The item whose info was being fetched, kept so the progress dialog's onPrepareDialog
            // has an item to look up again.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title text is shown again at once, before the service has connected.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play is considered only on a fresh start with no saved state that did not come
        // through the "fromNotification" extra; "AutoPlayTrack" defaults to -1, meaning no
        // explicit track.
        boolean fromNotification = false;
        // See whether to do auto play
        Intent intent = getIntent();
        if (intent != null) {
            fromNotification = intent.getBooleanExtra("fromNotification", false);
            if (savedInstanceState == null && !fromNotification) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
        }

        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If Radio264395_PlaylistManager is still loading from an earlier start, no new request is
        // sent here; its result arrives through PlaylistManagerReceiver.
        boolean expanding = Radio264395_PlaylistManager.isLoading(this);
        if (!expanding) {
            // Initialise playlist items
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264395_track_types, R.array.Radio264395_track_files);
            if (playlistExpandable) {
                // Attempt to load the last saved playlist; show refreshing icon because we do need to refresh
                needRefresh = true;
                // maxAge is 0 while track info is shown or being fetched, so any saved playlist
                // counts as stale; otherwise a saved playlist up to 24 * 60 * 60 * 1000 =
                // 86,400,000 ms (one day) old may be used.
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000;
                Intent loadIntent =
                        new Intent("com.mivorio.dev641680.app1045015.Radio264395.PlaylistManager.action.LOAD",
                                null,
                                this,
                                Radio264395_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", "Radio264395_playlist.json");

                // Require fresh playlist when doing track info
                loadIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // makes PlaylistManagerReceiver call expandPlaylist.
                startService(loadIntent);
            } else {
                // Build the playlist from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Folder and id are the same as in expandPlaylist, the id being this class's name;
                // order and repeat modes come from the stored preferences.
                builder.folder = "Radio264395/radio_playlist_0";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Radio264395_track_files,
                        R.array.Radio264395_track_titles,
                        R.array.Radio264395_track_descriptions,
                        R.array.Radio264395_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.orderMode = getPlaylistMode();
                trackBuilder.repeatMode = getStoredRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();

                // Ensure list is displayed
                refreshList();
            }
        } else {
            // Remember whether or not to expand/refresh
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these flags; on recreation playlistExpandable and
                // needRefresh were already restored from the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio264395_track_types, R.array.Radio264395_track_files);
                needRefresh = playlistExpandable;
            }
            // Wait for playlist service to finish expanding
            if (Radio264395_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdHelper.load();

        // Initialise display-dependent state
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Applies the toolbar theme's colours now; onToolbarSwatchReady may recolour the controls
        // later.
        applyToolbarColors(-1);
    }

    /**
     * Binds to AudioService, registers the three receivers and refreshes the controls; onStop
     * undoes the binding and two of the registrations, and onDestroy the third.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        // serviceBinding is raised before the call so that a repeated onStart while the connection
        // is pending does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent startAudioIntent =
                    new Intent("com.mivorio.dev641680.app1045015.audio.action.START",
                            null,
                            this,
                            AudioService.class);
            // The player type extra carries 3, the same value this activity writes into
            // audioService.playerType.
            startAudioIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 3);
            bindService(startAudioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only when null. onStop (onDestroy, for the playlist receiver)
        // unregisters them and sets them to null, so none is registered twice.
        if (audioReceiver == null) {
            // The audio receiver listens for state, now-playing text, position, track-change and
            // error broadcasts.
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app1045015.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev641680.app1045015.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev641680.app1045015.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev641680.app1045015.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev641680.app1045015.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app1045015.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev641680.app1045015.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app1045015.Radio264395.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev641680.app1045015.Radio264395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev641680.app1045015.Radio264395.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev641680.app1045015.Radio264395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev641680.app1045015.Radio264395.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // At this point update button state.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The first visible row is saved on every pause so restoreListPosition can scroll back to it;
     * retained is lowered again here.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retained = false;
    }

    /**
     * The ad refresh on restart happens only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
        }
    }

    /**
     * retained is raised while the platform keeps an instance across a configuration change and
     * lowered in the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset of the track info is captured only
     * while that dialog is shown; otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Return from the system write-settings screen: if access was granted and a request is parked,
     * the set-as-sound flow resumes; if not granted, the parked request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    handleSoundPermission(pendingRequestCode, pendingSoundType);
                }
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        // The base class still receives every result, this one included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Repeats the ad load done in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdHelper.load();
    }

    /**
     * The share item stays only when shareInMenu is set, and the refresh item only while
     * needRefresh; refreshItem is captured so the spinner can be started on it later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Add expand button ("refresh")
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInMenu) {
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
            refreshItem = menu.findItem(R.id.refresh);

            // Progress may have been requested before the menu item existed
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * processed decides whether the base class also gets the item. The shuffle cases leave it
     * false, so those items still go on to super.onOptionsItemSelected after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        Playlist.RepeatMode repeatMode;
        Playlist.OrderMode orderMode;

        switch (item.getItemId()) {
            // The scroll row is saved first so that refreshList can return to it once the expanded
            // playlist arrives; expandPlaylist starts the spinner.
            case R.id.refresh:
                // Save list position
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.shuffle_mode_on:
                orderMode = Playlist.OrderMode.SHUFFLE;
                setPlaylistMode(orderMode, null);
                break;
            case R.id.shuffle_mode_off:
                orderMode = Playlist.OrderMode.SEQUENTIAL;
                setPlaylistMode(orderMode, null);
                break;

            // Repeat changes need a playlist; without one the item is not handled here and goes to
            // the base class.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;

            // Share text: the service's now-playing text wrapped in listening_to unless it is
            // empty or equals no_track, followed by the current item's URI when shareable.
            // Example: title "Song" with a shareable URI gives listening_to for "Song", a space,
            // then the URI. Without a service track the playlist's current item is formatted by
            // buildNowPlayingText, and if all are empty the app name is used.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null &&
                            audioItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) nowPlaying = nowPlaying + " ";
                        nowPlaying = nowPlaying + audioItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppHelper.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                processed = true;
                break;
            }

            // This item only shows the no_current_track message.
            case R.id.goto_current_track:
                processed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Stop is sent as a service intent built from the service's own stop action and class.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;

        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Control buttons: play, pause and stop send intents to the service and do nothing before it
     * is connected; prev and next move the service when it plays this playlist and otherwise only
     * this playlist's index; the shuffle and repeat indicators cycle their modes with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service first, then asks for the playlist's
                    // current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent playIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is not playing this playlist, only the local current index
                // moves and the rows are redrawn to show it.
                if (isPlayingCurrentPlaylist()) {
                    final Intent prevIntent = new Intent(audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
                Playlist.OrderMode orderMode = getPlaylistMode();
                if (orderMode == Playlist.OrderMode.SEQUENTIAL) {
                    orderMode = Playlist.OrderMode.SHUFFLE;
                    setPlaylistMode(orderMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    orderMode = Playlist.OrderMode.SEQUENTIAL;
                    setPlaylistMode(orderMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each with a toast;
                // no playlist counts as OFF, so the first tap then sets ONE_TRACK.
                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onTrackClicked(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position < 0) return;

        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Entries encode the action in the group id and the track position in the item id, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. Nothing is added for an invalid position.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry additionally needs a phone radio.
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track position and the group id the action. Groups 1 to 3 pass request
     * codes 1 to 3, which handleSoundPermission and onRequestPermissionsResult map to sound types
     * 1, 2 and 4. Unknown groups and an item id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = true;

        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // With write-settings access the storage permission step follows at once;
                        // without it the user is first sent to the system screen, and
                        // onActivityResult resumes from there.
                        if (canWriteSettings()) {
                            handleSoundPermission(WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE_PERMISSION, position);
                        } else {
                            requestWriteSettings(WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE_PERMISSION, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleSoundPermission(WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION_PERMISSION, position);
                        } else {
                            requestWriteSettings(WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION_PERMISSION, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleSoundPermission(WRITE_EXTERNAL_STORAGE_REQUEST_ALARM_PERMISSION, position);
                        } else {
                            requestWriteSettings(WRITE_EXTERNAL_STORAGE_REQUEST_ALARM_PERMISSION, position);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        // Sharing a chosen row uses buildNowPlayingText and falls back to the app
                        // name, as the options-menu share does.
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem musicItem = playlist.getItem(position);
                            if (musicItem != null) {
                                String nowPlaying = buildNowPlayingText(musicItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppHelper.getAppName(this, accentColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem musicItem = playlist.getItem(position);
                        if (musicItem != null) {
                            // The item is parked in pendingItem; showing DIALOG_PROGRESS runs
                            // onPrepareDialog, which starts the lookup for it.
                            pendingItem = musicItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                case 11: // download and play
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // A fresh request code per PendingIntent keeps the platform from
                            // matching it to an earlier one with equal intent and reusing that
                            // one's extras.
                            int requestCode = NotificationIds.next();
                            Playlist currentPlaylist =
                                    playlist;
                            String title = item2.title;

                            // Build intent for audio service
                            final Intent autoplayIntent =
                                    new Intent("com.mivorio.dev641680.app1045015.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class);
                            autoplayIntent.putExtra("com.mivorio.dev641680.app1045015.extra.TRACK_INDEX", position);
                            autoplayIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                autoplayIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            autoplayIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYLIST_MANAGER_PREFIX", Radio264395_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoplayIntent.putExtra("com.mivorio.dev641680.app1045015.extra.TITLE", title);
                            }
                            // Get pending intent to reload playlist if service played it
                            Intent loadIntent = Radio264395_PlaylistManager.createLoadIntent(this, "Radio264395_playlist.json");
                            // The reload PendingIntent also gets its own request code, for the
                            // same reason.
                            PendingIntent pendingIntent = PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0);
                            autoplayIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                            if (playIntent != null) {
                                // When the cache service is connected it downloads directly and
                                // fires the play PendingIntent; otherwise the same request is sent
                                // as a DOWNLOAD intent with AUTOPLAY set.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(item2.uri, false, true, playIntent);
                                } else {
                                    Intent downloadIntent =
                                            new Intent("com.mivorio.dev641680.app1045015.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", item2.uri);
                                    downloadIntent.putExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(downloadIntent);
                                }

                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12: // download
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // Queued directly when the cache service is connected, otherwise sent
                            // as a DOWNLOAD intent with AUTOPLAY false.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(item2.uri);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.mivorio.dev641680.app1045015.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 13: // cancel download
                    // Cancelling needs the connected cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;

                case 14: // play
                case 15: // play cached
                    playTrack(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // pause
                    // Pause and stop act only when the row is the current track of a playlist that
                    // isSameAs the service's playlist.
                    if (audioService != null && playlist != null) {
                        boolean currentInSelectedPlaylist =
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(position);
                        if (currentInSelectedPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null) {
                        boolean currentInSelectedPlaylist = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (currentInSelectedPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18: // delete cached file
                    // updated records whether the cached size was reset, so the rows are redrawn
                    // only then.
                    boolean updated = false;
                    if (audioService != null && playlist != null) {
                        boolean currentInSelectedPlaylist =
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(position);
                        // Playback of the row is stopped before its cached size is set to 0.
                        if (currentInSelectedPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // Tell audio service to stop
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                            }

                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(position), 0);

                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // delete
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            // Without a connected cache service, deletion is requested by a DELETE
                            // intent instead.
                            if (audioCacheService == null) {
                                Intent removeIntent =
                                        new Intent("com.mivorio.dev641680.app1045015.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                removeIntent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", item2.uri);
                                startService(removeIntent);
                            } else {
                                audioCacheService.deleteCachedFile(item2.uri);
                            }
                        }
                    }
                    break;

                default:
                    processed = super.onContextItemSelected(item);
                    break;

            }
        } else {
            processed = super.onContextItemSelected(item);
        }

        return processed;
    }

    /**
     * Asks Radio264395_PlaylistManager to rebuild the playlist from the resource arrays: a
     * playlist built without tracks but with the usual folder and id is set as the manager's
     * current playlist, the intent names the arrays and the file and asks for a save afterwards,
     * and the spinner starts. The answer arrives as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent =
                new Intent("com.mivorio.dev641680.app1045015.Radio264395.PlaylistManager.action.EXPAND",
                        null,
                        this.getApplicationContext(),
                        Radio264395_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio264395/radio_playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.orderMode = getPlaylistMode();
        // Repeat mode is OFF here; the stored one is reapplied when PLAYLIST_EXPANDED arrives.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Playlist currentPlaylist = builder.build();
        Radio264395_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        expandIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264395_track_files);
        expandIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264395_track_titles);
        expandIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264395_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264395_track_types);
        expandIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", "Radio264395_playlist.json");
        expandIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshProgress();
    }

    /**
     * Tints the player controls; -1 means use the toolbar theme's primary colour.
     */
    private void applyToolbarColors(int color) {
        // With color -1 and no resolvable toolbar theme, tintColor keeps its previous value.
        if (color == -1) {
            int resId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                Context context = ThemeAttrs.getThemedContext(this, resId);
                color = ThemeAttrs.getPrimaryColor(context);
                tintColor = color;
            }
        } else {
            tintColor = color;
        }

        // tintColorAlt falls back to tintColor when the toolbar theme does not resolve.
        tintColorAlt = tintColor;

        int resId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            Context context = ThemeAttrs.getThemedContext(this, resId);
            tintColorAlt = ThemeAttrs.getSecondaryColor(context, tintColor);
        }

        // Tint play and pause controls
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Set text colour (track title and current time text)
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        // Tint stop control
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Expands the refresh item's action view as a spinner; before the menu has created refreshItem
     * it only records the request in startProgressWhenReady.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner and drops any deferred request, so a later onCreateOptionsMenu does
     * not restart it.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, scrolls to the
     * saved row, then consumes the auto-play request if the service is already connected; when it
     * is not, the flags stay for onServiceConnected.
     */
    private void refreshList() {
        // Returns early when the list view has not been set up.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio264395));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylistInService = playlist.isSameAs(audioService.getPlaylist());
                // Read as isStopped() || (isPaused() && !samePlaylistInService), since && binds
                // tighter. A paused service that holds this same playlist is therefore not
                // restarted.
                if (audioService.isStopped() ||
                        audioService.isPaused() &&
                                !samePlaylistInService) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track is consumed even when playback was not started.
                autoPlayTrack = -1;
            } else {
                // With no explicit track and no pending request there is nothing to play.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylistInService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() &&
                                !samePlaylistInService) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Makes position the playlist's current track and asks the service to play it. The item comes
     * from the adapter, so nothing starts when the adapter has no item there or the service is not
     * connected. If audioService is set but serviceBound is false, the play intent is also used to
     * bind, and onServiceConnected refreshes the controls.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = adapter != null ?
                adapter.getItem(position) : null;

        // Start audio service playing track at position
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev641680.app1045015.extra.TRACK_INDEX", position);

            startService(intent);
            // Clear title
            trackTitleView = null;

            // After binding the service, it calls updatePlaybackUi()
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // updatePlaybackUi writes the new now-playing title because trackTitleView was just
            // cleared.
            updatePlaybackUi();
        }
    }

    /**
     * True when the service is connected and holds a playlist that isSameAs this one; most UI
     * updates and the audio receiver require it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Refreshes the controls from the service, but only while it plays this playlist. The title is
     * written only when trackTitleView is null, a position of -1 shows "0:00", and the progress
     * updater starts one second later while playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stores the text in statusText even when the title view is missing, so onSaveInstanceState
     * can keep it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Sets the seek bar to 0 and the time to "0:00", looking the bar up again if onStop cleared
     * it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Formats an item for sharing. For example, title "Song", artist "A" and year "1999" give
     * "Song (A, 1999)". With only album "B" the result is "Song (B)", and with only a year it is
     * "Song (1999)". The item URI is appended after a space when present. An item without a title
     * uses its URI alone. A non-empty result is wrapped in listening_to; otherwise it is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one detail exists; a title
                // with none stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Applies the repeat mode to the service and to this playlist and stores its name under
     * "REPEAT_MODE" with a synchronous commit; the toast appears only for a non-empty message, so
     * menu calls passing null stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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

        if (message != null &&
                message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the order mode on this playlist and separately on the service's playlist, which may be
     * another instance, then stores its name under "PLAYLIST_MODE"; a null or empty message shows
     * no toast.
     */
    private void setPlaylistMode(Playlist.OrderMode orderMode, String message) {
        if (playlist != null) {
            playlist.orderMode = orderMode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.orderMode = orderMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", orderMode.name());
                editor.commit();
            }
        }

        if (message != null &&
                message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows pause instead of play only when playing is true and the service plays this playlist;
     * so a service playing another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean pla = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pla) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pla) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts blinking the time text, as done while playback is paused.
     */
    private void startBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Stops blinking only when the time view exists, and then leaves the text visible so it does
     * not stay hidden after a blink phase.
     */
    private void stopBlink() {
        if (blinkTask != null &&
                currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Private preferences file read and written by the repeat and order mode helpers.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev641680.app1045015.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Order mode resolution: a name stored under "PLAYLIST_MODE" wins; without one this playlist's
     * mode, then the service's mode, then SEQUENTIAL is used. A stored name that matches no
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.OrderMode getPlaylistMode() {
        String mode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.OrderMode orderMode = mode != null ? Playlist.OrderMode.valueOf(mode) : null;

        if (orderMode == null) {
            if (playlist != null) {
                orderMode = playlist.orderMode;
            } else if (audioService != null) {
                orderMode = audioService.getOrderMode();
            } else {
                orderMode = Playlist.OrderMode.SEQUENTIAL;
            }
        }

        return orderMode;
    }

    /**
     * Stored repeat mode by name, or OFF when none is stored.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        String mode = getAudioPreferences().getString("REPEAT_MODE", null);
        return mode != null ? Playlist.RepeatMode.valueOf(mode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Scrolls to the row saved by saveListPosition in this activity's own preferences, defaulting
     * to row 0.
     */
    private void restoreListPosition() {
        int index = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (NO_POSITION), together
     * with the playlist's playback state name and current index. Nothing is written before the
     * layout manager exists.
     */
    private void saveListPosition() {
        int index = 0;

        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null &&
                message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Maps sound type 1, 2 or 4 to its display name for the error toasts; any other value throws
     * IllegalArgumentException. handleSoundPermission and onRequestPermissionsResult pass only 1,
     * 2 and 4.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 4:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Starts SetRingtoneService to install the track at position as sound type 1, 2 or 4, after
     * checks each reported by a toast: external storage must be mounted, the playlist and a valid
     * item must exist, the item must not be a live stream, and type 1 needs a phone radio.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent sIntent = new Intent(Radio264395.this, SetRingtoneService.class);
                        sIntent.putExtra("com.mivorio.dev641680.app1045015.SetRingtoneService.AUDIO_ITEM", item);
                        sIntent.putExtra("com.mivorio.dev641680.app1045015.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        sIntent.putExtra("com.mivorio.dev641680.app1045015.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(sIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /** Returns false only when the device reports that it has no phone radio. */
    private boolean isPhoneAvailable() {
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Before Android M there is no runtime check for this access, so it reports true.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * True only when the cache service is connected, the path is non-empty and the file at its
     * cached path exists.
     */
    private boolean isCachedOnDisk(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * False for a null URI and for the URI recorded in lastBadHtml; a live stream lookup runs only
     * when this is true.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Parks the request, then asks for confirmation before opening the system write-settings
     * screen for this package; onActivityResult picks up the answer under
     * REQUEST_WRITE_SETTINGS_PERMISSION. Declining or cancelling drops the parked request.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingSoundType = position;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev641680.app1045015"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons; it tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Maps the three storage request codes to sound types 1, 2 and 4 and, when granted, sets the
     * parked position as that sound. The parked request is cleared afterwards in every case:
     * granted, denied or an unknown code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE_PERMISSION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, 1);
                }
                break;

            case WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, 2);
                }
                break;

            case WRITE_EXTERNAL_STORAGE_REQUEST_ALARM_PERMISSION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Entry point of set-as-sound once write-settings access is settled. With storage permission
     * granted it sets the sound at once and clears the parked request. Otherwise it parks the
     * request and either explains first in a dialog, whose OK requests the permission with the
     * parked code, or requests it directly; onRequestPermissionsResult completes the flow.
     */
    private void handleSoundPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingSoundType = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio264395.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio264395.this.pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE_PERMISSION:
                    setAsSound(position, 1);
                    break;

                case WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION_PERMISSION:
                    setAsSound(position, 2);
                    break;

                case WRITE_EXTERNAL_STORAGE_REQUEST_ALARM_PERMISSION:
                    setAsSound(position, 4);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Saves the expandable playlist, cancels the cache sync and releases the service and the
     * player's and ringtone's receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving.
        if (playlistExpandable && !Radio264395_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whether the connection arrived or is still pending.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Cached views are dropped so the next lookups find them again; with trackTitleView null,
        // the next updatePlaybackUi rewrites the title.
        trackTitleView = null;
        seekBar = null;

        // Collapses any spinner and forgets a deferred spinner request.
        stopRefreshProgress();
    }

    /**
     * Cancels a running info lookup, stops blinking and drops the service reference before the
     * playlist receiver is released.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        blinkTask.stop();

        audioService = null;

        // The playlist manager's receiver stays registered while the screen is stopped, so a
        // list loaded or expanded meanwhile is still taken.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Empty override, so the base class's version is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The playlist is handed over through setCurrentPlaylist rather than the intent, which carries
     * only the file name; setting it before startService keeps the two in step.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev641680.app1045015.Radio264395.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Radio264395_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", "Radio264395_playlist.json");
        Radio264395_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track where possible.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service holds another instance, newPlaylist is handed over only if
                // isSameAs matches. The service playlist's current index is kept when its item
                // there is the service's current item; otherwise, for example with index -1, the
                // current item is searched in newPlaylist by indexOf and then by URI, and if found
                // at 5, newPlaylist's current index becomes 5.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new playlist whenever the
                // service has a playlist; a service with none gets newPlaylist directly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls; every broadcast is ignored unless the
     * service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Don't interfere if current track is not being played.
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev641680.app1045015.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter;
                final String stateStr = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.STATE");
                intent.getIntExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 0);
                // The state extra is an enum constant name; valueOf throws for a null or unknown
                // name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateStr);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button and resets progress
                    // before any position arrives.
                    case Preparing:
                        // Update status area with track name
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // On stop the title is blanked unless it already shows no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Update all current information in one go
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Paused: the play button returns and the time text blinks.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after each state change so they show the new state.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev641680.app1045015.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev641680.app1045015.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev641680.app1045015.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev641680.app1045015.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped, unless the title already shows no_track.
                if (nowPlayingText != null &&
                        nowPlayingText.length() != 0) {
                    // Clear the text once playback has stopped
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev641680.app1045015.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev641680.app1045015.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.ERROR_MESSAGE");
                // A null error message leaves the title unchanged.
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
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
     * Receives broadcasts from Radio264395_PlaylistManager and takes appropriate action
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev641680.app1045015.Radio264395.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service takes this playlist when it has none or already plays this one
                boolean controlsService =
                        audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // controlsService was computed against the previous playlist, before the
                // assignment below replaces it.
                final Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                final Playlist.OrderMode orderMode = getPlaylistMode();

                Playlist currentPlaylist = Radio264395_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    // The repeat and order modes come from getStoredRepeatMode and getPlaylistMode
                    // each time a playlist is loaded.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.orderMode = orderMode;

                    // applyPlaylistToService runs before refreshList, so when the service takes
                    // the playlist, a pending auto-play in refreshList sees it there and does not
                    // restart a service paused on it.
                    applyPlaylistToService(playlist);

                    refreshList();
                    // The loaded playlist, now carrying the stored modes, is written back to its
                    // file.
                    savePlaylist();
                    if (controlsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // If audio is active but paused, start to blink.
                        startBlink();
                    }

                }
            } else if ("com.mivorio.dev641680.app1045015.Radio264395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand and save it.
                expandPlaylist();
            } else if ("com.mivorio.dev641680.app1045015.Radio264395.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Reload it
                boolean controlsService =
                        audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Same steps as PLAYLIST_LOADED without the save, since the expand request already
                // asked for one; the spinner stops even when the manager has no playlist.
                final Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                final Playlist.OrderMode orderMode = getPlaylistMode();

                Playlist currentPlaylist = Radio264395_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.orderMode = orderMode;

                    applyPlaylistToService(playlist);

                    refreshList();
                    if (controlsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
            } else if ("com.mivorio.dev641680.app1045015.Radio264395.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev641680.app1045015.Radio264395.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Decode indicator of error
                String errStatus = intent.getStringExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.STATUS");
                // Only ERROR_EXPANDING is acted on, by stopping the spinner; valueOf throws for a
                // status name that PlaylistStatus lacks.
                if (errStatus != null) {
                    PlaylistStatus evt = PlaylistStatus.valueOf(errStatus);
                    switch (evt) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_PROGRESS = 3;
    /**
     * Texts shown by the track info dialog, filled by setTrackInfo and saved across recreation;
     * trackInfoScrollY is the dialog's scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * pendingItem is the item whose info is being fetched and infoTask the running lookup;
     * showTrackInfo and the progress dialog's cancel clear both.
     */
    AudioItem pendingItem;
    InfoTask infoTask;

    /**
     * Request code for the system write-settings screen, distinct from the storage request codes 1
     * to 3 below.
     */
    static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    static final int WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE_PERMISSION = 1;
    static final int WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION_PERMISSION = 2;
    static final int WRITE_EXTERNAL_STORAGE_REQUEST_ALARM_PERMISSION = 3;

    /**
     * DIALOG_TRACK_INFO fills the dialog from the trackInfo fields while showingTrackInfo is set;
     * DIALOG_PROGRESS starts the lookup for pendingItem and, with no item, only removes itself.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo &&
                    trackInfoView != null) {
                TextView textView;

                // An empty or null title shows track_has_no_title instead.
                String title = trackInfoTitle;
                if (title == null || title.length() == 0) {
                    title = getString(R.string.track_has_no_title);
                }
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                // Each optional section, made of heading, line and text views, is shown only when
                // its text is non-empty and set to GONE otherwise, so no empty row takes space.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                String artist = trackInfoArtist;
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (artist != null && artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(artist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }


                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null &&
                        trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved offset is applied in a post so it runs after the new text has
                        // been laid out.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Lookup choice: a live stream uses ShoutcastInfoTask unless its URI is the last bad
            // one, an asset uses AssetInfoTask on the opened file, and anything else
            // RemoteInfoTask. Each path ends in showTrackInfo.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isDifferentFromLastBad(audioItem.uri)) {
                        pendingItem = audioItem;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.ResultCallback() {
                            @Override
                            public void onResult(StreamStats stats) {
                                showTrackInfo(audioItem, stats, null);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                // Error codes -1 and -3 record the URI in lastBadHtml so the next
                                // lookup for it is skipped; stats fall back to empty for any
                                // error.
                                if (code == -1 || code == -3) lastBadHtml = uri;
                                showTrackInfo(audioItem, StreamStats.empty(), null);
                            }
                        });
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // The last bad URI gets the dialog without stream stats and without a new
                    // request.
                    showTrackInfo(audioItem, StreamStats.empty(), null);
                    return;
                }

                pendingItem = audioItem;
                InfoCallback listener = new InfoCallback() {
                    @Override
                    public void onTrackInfo(AudioFileMetaData info) {
                        showTrackInfo(audioItem, StreamStats.empty(), info);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : "Radio264395/radio_playlist_0";
                        // Example: folder "Radio264395/radio_playlist_0" and URI "song.mp3" open
                        // "Radio264395/radio_playlist_0/song.mp3"; a null or empty folder opens
                        // the URI as given.
                        String pathName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(pathName)});
                        return;
                    } catch (IOException ioe) {
                        // If the asset cannot be opened, the lookup state is cleared and the info
                        // dialog still appears, without tags.
                        ioe.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    showTrackInfo(audioItem, StreamStats.empty(), null);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no item to look up, the progress dialog is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * Builds the two managed dialogs. trackInfoView is kept for onPrepareDialog and
     * onSaveInstanceState; closing the info dialog with OK or by cancelling clears
     * showingTrackInfo, and cancelling the progress dialog cancels the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        if (id == DIALOG_TRACK_INFO) {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            result = new android.support.v7.app.AlertDialog.Builder(this)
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
        } else if (id == DIALOG_PROGRESS) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_PROGRESS);
                    }
                }
            });
            result = dialog;
        } else {
            result = super.onCreateDialog(id);
        }

        return result;
    }

    /**
     * Final step of every lookup: clears the lookup state at once, then through the handler swaps
     * the progress dialog for the info dialog filled by setTrackInfo, with the scroll offset reset
     * to 0 for the new item.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats stats, final AudioFileMetaData info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    setTrackInfo(item, stats, info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Non-empty stats put the stream title under the track title after a blank line. For example,
     * title "Radio" and stream title "Song" give "Radio", a blank line, then "Song". Empty stats
     * leave only the track title. Artist, album and year come from the file's tags; without tags
     * they are blanked, so their rows are hidden.
     */
    private void setTrackInfo(AudioItem item, StreamStats stats, AudioFileMetaData info) {
        String shoutcast;
        // Stats are compared by reference with StreamStats.empty(), so only that object counts as
        // no stats.
        if (stats != null && stats != StreamStats.empty()) {
            String CR = System.getProperty("line.separator");
            String streamTitle = stats.getSongTitle();
            trackInfoTitle = streamTitle.length() > 0 ? item.title + CR + CR + streamTitle : item.title;

            // The stream block lists status (online when status is non-zero, else offline),
            // current and unique listeners, peak, maximum and bitrate, one per line.
            shoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + CR;
            shoutcast += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + CR;
            shoutcast += getString(R.string.metadata_peak_listeners, stats.peakListeners) + CR;
            shoutcast += getString(R.string.metadata_max_listeners, stats.maxListeners) + CR;
            shoutcast += getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = info != null ? info.artist : "";
        trackInfoAlbum = info != null ? info.album : "";
        trackInfoYear = info != null ? info.year : "";
        trackInfoDescription = item.description;
    }

    /**
     * Background pass that reconciles the cache service's records for each playlist item with the
     * files on disk and the player's state, returning whether anything changed; onPostExecute then
     * redraws the rows. The radio field must point at the activity before execute, since every
     * step reads its playlist and services.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio264395 radio;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = radio.playlist;
            boolean updated = false;
            if (playlist != null && radio.audioCacheService != null) {
                CacheItem cacheItem;

                boolean keepDownloadedFiles = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                // With the audio service, playback marks are reconciled as well; without it only
                // the disk checks run.
                if (radio.audioService != null) {
                    boolean isCurrentPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // AudioItem.empty() is used as the current item when the service plays another
                    // playlist.
                    AudioItem currentItem = isCurrentPlaylist ?
                            radio.audioService.getCurrentItem() : AudioItem.empty();

                    int size = radio.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;

                        final boolean itemIsCurrent = item.isSameTrack(currentItem);
                        if (radio.audioCacheService.hasCacheItem(uri)) {
                            cacheItem = radio.audioCacheService.getCacheItem(uri);
                            // A saved entry whose file is gone, or any saved entry while caching
                            // is off, becomes unsaved.
                            if (cacheItem.saved) {
                                boolean inCache = keepDownloadedFiles && radio.isCachedOnDisk(cacheItem.path);
                                if (!inCache) {
                                    radio.audioCacheService.setItemSaved(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean inCache = keepDownloadedFiles && radio.isCachedOnDisk(cacheItem.path);

                                if (inCache) {
                                    radio.audioCacheService.setItemSaved(uri, true);
                                } else {
                                    radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }

                                updated = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued items that can be downloaded are
                            // queued again in the service; a PLAYING or STREAMING mark on anything
                            // but the current item of the service's playlist becomes STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    radio.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!isCurrentPlaylist || !itemIsCurrent)) {
                                radio.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // The current item is marked STREAMING or PLAYING while playing and PAUSED
                        // while paused; otherwise its mark stays.
                        if (isCurrentPlaylist && itemIsCurrent) {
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
                } else {
                    int size = radio.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;

                        if (radio.audioCacheService.hasCacheItem(uri)) {
                            cacheItem = radio.audioCacheService.getCacheItem(uri);
                            if (cacheItem.saved) {
                                boolean inCache = keepDownloadedFiles && radio.isCachedOnDisk(cacheItem.path);
                                if (!inCache) {
                                    radio.audioCacheService.setItemSaved(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean inCache = keepDownloadedFiles && radio.isCachedOnDisk(cacheItem.path);

                                if (inCache) {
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

            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object param) {
            boolean updateUi = (Boolean) param;

            if (!isCancelled() && updateUi && radio.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
