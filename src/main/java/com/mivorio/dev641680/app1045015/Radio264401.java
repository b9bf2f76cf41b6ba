/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives an
 * AudioService that does the actual playing. onCreate either builds the playlist from resource
 * arrays or asks Radio264401_PlaylistManager to load or expand it, and the answer comes back as a
 * local broadcast to PlaylistManagerReceiver. onStart binds the audio service and registers the
 * receivers. onServiceConnected then reconciles the on-screen playlist with the service's, and
 * onStop saves, unbinds and unregisters. Service broadcasts update the title, time and buttons
 * only while the service holds a playlist isSameAs ours, and context-menu group ids select the
 * sound-setting, sharing, track-info and cache actions.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Activity which shows the radio playlist together with the player controls.
 */
public class Radio264401 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean firstRunFlag = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static ParentChecker themeChecker = new ParentChecker();

    /**
     * Holds the last swatch other than -1 from onToolbarSwatchReady, which is also painted as the
     * background of the controls.
     */
    private int toolbarSwatchColor;
    /**
     * Mirrors the last text given to setTrackTitle, even when the view is missing. It is saved as
     * "StatusText", re-applied in onCreate, and compared with R.string.no_track before the title
     * is cleared on stop.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. It stays null
     * until the first connection, so every use here checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;                             // Whether the cache service has been bound
    /**
     * When null, cache actions fall back to starting AudioCacheService with an intent instead of
     * calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop; its loop checks isCancelled between items.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated once when dialog 2 is created, then reused by onPrepareDialog and
     * onSaveInstanceState; it is null until then.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. It is read from its ScrollView on save, re-applied by
     * onPrepareDialog, and reset to 0 whenever new info is filled in.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo fields are what dialog 2 renders. A null or empty value hides that row, and
     * all of them travel through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackInfoItem;                         // What we're getting information for
    InfoTask trackInfoTask;                                 // Async task to get track info
    /**
     * Volatile because the stream-stats error callback writes it while isNewHtml reads it. It
     * holds the stream uri whose page last failed to parse, so later requests for that uri skip
     * the fetch.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource arrays need the playlist manager to expand them. It gates the save in
     * onStop and the ad refresh in onRestart, and it survives rotation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * True only when the activity is created fresh and not from a notification. The first place
     * that has both a playlist and the service consumes it and plays track 0.
     */
    private boolean autoPlayOnResume;
    /**
     * Set while a configuration instance is being retained, and cleared in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Held only while the refresh action exists in the menu; startRefreshAnimation expands its
     * action view as the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Means the refresh animation is owed but the menu item is not available yet.
     * onCreateOptionsMenu starts it, and it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    private boolean needRefreshAction;                      // Whether to show the refresh action (playlist can be expanded)
    boolean showingTrackInfo;                               // Whether the "track info" dialog is being shown
    /**
     * The list shown on screen. onServiceConnected may swap in the service's own instance so both
     * share one current index and state, and the playlist manager broadcasts replace it.
     */
    private Playlist playlist;
    private CacheConnectionState cacheConnectionState;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Stays -1 until onCreate fills it from AppHelper.getAppNameResId; it is then passed to
     * AppHelper.getAppName for the share-text fallback.
     */
    int themeColor = -1;
    /**
     * Remembers a sound-setting request across the permission dialogs and the write-settings
     * screen. The code is 1, 2 or 3, matching the context-menu group ids and the permission
     * request codes; -1 here and for the track means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;
    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    private Toast toast = null;
    /**
     * Tint for the player icons and texts. This default holds until applyThemeColors finds a theme
     * color or is given one.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound follows the connection callbacks. bindRequested is set as soon as bindService
     * is called, so onStart and playTrackAt don't bind twice, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These switches decide which context-menu entries onCreateTrackContextMenu adds and which
     * group ids onContextItemSelected acts on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * When set, the share item shows as an icon in the toolbar; otherwise it is removed from the
     * options menu.
     */
    private boolean shareAsAction = false;
    /**
     * The visibility the blink task applies on its next tick.
     */
    private boolean timeViewVisible = false;
    /**
     * Bound to the thread that creates the activity, so async task callbacks post their dialog
     * changes through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Rotation read from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index requested through the "AutoPlayTrack" intent extra, or -1 when there is none. It
     * wins over autoPlayOnResume and is consumed once.
     */
    private int autoPlayTrack = -1;

    /** Connection to the audio service */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs on binding. It stores the service, refreshes the controls, and then makes the
        // activity and the service agree on one playlist before any requested auto-play runs.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Save the service for use. We know it's an AudioService implementation
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Ensure that our buttons are correct
            updateNowPlayingUi();

            // If service playing our playlist and PAUSED, blink the time view
            if (audioService != null && isOwnPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // Check whether the playing playlist is different from
            // the one shown on screen. If so, replace it and update the UI.
            if (playlist != null && audioService != null) {
                // An empty service playlist counts as none, and the service is given ours. A
                // non-empty one that isSameAs ours replaces our instance, so the activity and the
                // service share one current index and state. A non-empty different one is left
                // playing untouched.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        // The service gets the same player type 3 that every other call here uses.
                        // Auto-play is switched off so that this activity decides when playback
                        // starts.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // Set our playlist in the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Start playback if needed. As in updateListAdapter, it never interrupts a playing
                // service, nor a paused one holding our own list.
                boolean ourTrack = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped, or paused on someone else's
                // list. Example: a paused service holding our list gives false and keeps its
                // position; a paused service on another list gives true.
                boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !ourTrack;
                // A specific requested track wins over autoPlayOnResume. Returning here clears
                // both flags, so updateListAdapter won't start playback a second time.
                if (autoPlayTrack >= 0) {
                    // We received a request to play a particular track.
                    if (mayPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnResume = false;
                    return;
                }
                // A fresh start without a requested track begins at track 0, if the service may be
                // taken over.
                if (autoPlayOnResume) {
                    if (mayPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnResume = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService is left as is until onDestroy.
            serviceBound = false;
        }
    };

    /** Connection to the audio cache service */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Stores the cache service, then sets its current file name before calling loadAndMerge
        // with this activity's own cache file name.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio264401_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Losing the connection also clears cacheConnectionState.
            cacheConnectionState = null;
        }
    };

    /** Toggles the visibility of the current time view */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        // Each tick applies timeViewVisible and then flips it, so the time text alternates between
        // visible and invisible. stopTimeBlink stops the timer and forces the text visible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeViewVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeViewVisible = !timeViewVisible;
            }
        }
    });

    /**
     * Shows the service position and re-posts itself every 1000 ms while the service reports
     * playing, so the loop ends on its own after a pause or stop. With a seek bar it moves the bar
     * too; without one it only updates the time text. A position of -1 means there is none and
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int time = audioService.getPosition();
                if (time != -1) {
                    setCurrentTimeText(TimeFormatter.format(time));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /** Describe the given item to the user, e.g. for sharing */
    private String describeNowPlaying(AudioItem item) {
        // Builds "title (album, artist, year)" from whichever parts are non-empty, appends a
        // shareable uri after a space, and wraps the result in R.string.listening_to. Example:
        // title "Song", artist "Band", year "1999" and no album give "Song (Band, 1999)". Without
        // a title the uri alone is used.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // We have a track title. Add album, artist and year if known.
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one part exists, so a bare title
                // stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    nowPlaying = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                // We have a file path instead of a track title. Use it.
                nowPlaying = item.uri;
            }
        }
        // When nothing is known, an empty text is returned so that callers can use their own
        // fallback.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    private void setAsSoundWithPermission(int type, int position) {
        // Stored first so that the rationale dialog, onRequestPermissionsResult and
        // onActivityResult can pick the request up later.
        pendingRequestCode = type;
        pendingRequestTrack = position;

        // Storage write permission is needed before a track can be handed to SetRingtoneService.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Need to check permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Need to show additional info, and check again
                DialogInterface.OnClickListener clicker = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog passes this one listener for both buttons, so the
                        // button code picks the branch: OK asks for the permission, and anything
                        // else drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending code doubles as the request code, so
                                // onRequestPermissionsResult sees 1, 2 or 3.
                                ActivityCompat.requestPermissions(Radio264401.this,
                                        new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), clicker, cancelListener);
                return;
            }
            // Need to check permission, but we don't need to show
            // additional information
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, type);
            // Returns with the request still pending; the answer arrives in
            // onRequestPermissionsResult under request code type.
            return;
        }

        // We already have write permission
        switch (type) {
            // With permission already held, the type maps straight to a RingtoneManager type.
            // Example: type 2 from the notification entry calls startSetRingtone with
            // TYPE_NOTIFICATION.
            case 1:
                startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared on this path because no later callback will consume the request.
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    private void showTrackInfo(final AudioItem item, final StreamStats stats) {
        // Clears the finished request first, so a later onSaveInstanceState doesn't store it and
        // restart the fetch. The dialog work is posted to uiHandler because this is reached from
        // async callbacks.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // Show the dialog on the UI thread
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Hide progress dialog, then show the track info dialog
                    removeDialog(3);
                    // The progress dialog 3 is removed, the fields are filled, and then
                    // showDialog(2) makes onPrepareDialog render them. showingTrackInfo must be
                    // true before that call, or the dialog stays unfilled.
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void setShuffleMode(Playlist.OrderMode mode, String toastText) {
        // Sets the order mode on our list and on the service's list, which may be the same object.
        // It then stores the enum name under "PLAYLIST_MODE", where getShuffleMode reads it back
        // with valueOf.
        if (playlist != null) {
            playlist.orderMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.orderMode = mode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after this sees the
                // new value.
                editor.commit();
            }
        }
        // Menu callers pass null to skip the toast; the shuffle indicator passes text.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The repeat mode goes to the service through its setter and to our list directly. It is
        // then stored as "REPEAT_MODE" for getStoredRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /** Fill in the track info fields from the item and its stream statistics */
    private void fillTrackInfo(AudioItem item, StreamStats stats) {
        // The stats are compared by identity with StreamStats.empty(), so only a real result adds
        // the now-playing song to the title and fills the stream block. Example: item title
        // "Station" and song "Tune" give "Station", two line separators, then "Tune". Artist,
        // album and year are blanked so that onPrepareDialog hides those rows.
        String shoutcast;
        if (stats != null && stats != StreamStats.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0
                    ? item.title + newline + newline + stats.getSongTitle() : item.title;
            // A non-zero status reads as online. Each following line formats one listener or
            // bitrate figure through string resources.
            shoutcast = getString(stats.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newline + getString(R.string.metadata_current_listeners,
                            stats.currentListeners, stats.uniqueListeners)
                    + newline + getString(R.string.metadata_peak_listeners, stats.peakListeners)
                    + newline + getString(R.string.metadata_max_listeners, stats.maxListeners)
                    + newline + getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener is wired to OK and Cancel, so callers switch on the button code.
        // Pressing back or touching outside goes to cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void updatePlaybackButtons(boolean isPlaying) {
        // The pause button shows only while the service plays our own playlist. In every other
        // case the play button shows, so exactly one of the two is visible when both exist.
        isPlaying = isPlaying && isOwnPlaylistPlaying();
        // The buttons are looked up lazily because the controls come from a ViewStub that may not
        // have inflated.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Returns whether the cached file with the given name exists */
    private boolean isCachedFileAvailable(String fileName) {
        // Returns false without the cache service or with a null or empty name. Otherwise the
        // service maps the name to a path, and whether that file exists on disk decides the
        // result.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * A null uri counts as not new, as does the uri recorded in lastBadHtml.
     */
    private boolean isNewHtml(String urlString) {
        // Don't process a stream page again that could not be parsed before
        return urlString != null && !urlString.equals(lastBadHtml);
    }

    private void requestWriteSettingsPermission(int code, int track) {
        // The pending request survives the trip to the system settings screen. onActivityResult
        // with code 50 resumes it through setAsSoundWithPermission once canWriteSettings holds.
        pendingRequestCode = code;
        pendingRequestTrack = track;
        DialogInterface.OnClickListener clicker = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Go to the settings screen and wait for the result
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri opens the settings screen on this app's entry; request
                        // code 50 is what onActivityResult checks.
                        intent.setData(Uri.parse("package:com.mivorio.dev641680.app1045015"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), clicker, cancelListener);
    }

    /** Make the service play the given playlist, keeping its current track and state */
    private void syncServicePlaylist(Playlist list) {
        // Does nothing without a service or a list. When the service holds a list that differs
        // from our field but isSameAs the given one, the given list inherits the service's current
        // index. A service list that is not the same makes the method return and leaves the
        // service alone.
        if (audioService != null && list != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureLoaded();
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.isSameAs(list)) {
                        return;
                    }
                    // Find the item the service is playing in the given list
                    int index = serviceList.getCurrentIndex();
                    // The service list's index is trusted only if it points at the item the
                    // service reports as playing. Otherwise the item is searched for in the given
                    // list, first as an item and then by uri. Example: service index 4 holding the
                    // playing item keeps 4; a mismatch that finds the item at 6 uses 6.
                    if (index == -1 || !AudioItem.isSameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = list.indexOf(serviceItem);
                            if (index == -1) {
                                index = list.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Not finding the item gives -1, which fails isValidIndex, so the list keeps
                    // its own index.
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the lists are equal, so the list reflects
                // what the service is doing.
                list.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no list; then the given list is handed over
            // without any index change.
            audioService.setPlaylist(list);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused so that a new message replaces the one on screen instead of
            // queuing behind it.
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
     * Apply the theme colors to the player controls
     * @param textColor is the recommended color for text, or -1 to use the toolbar theme
     */
    private void applyThemeColors(int textColor) {
        // A value of -1 reads the primary color of the toolbar theme. If that theme attribute is
        // missing, primaryColor keeps its last value.
        if (textColor == -1) {
            int toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
                primaryColor = textColor;
            }
        } else {
            primaryColor = textColor;
        }
        // The secondary color starts equal to the primary one and is derived from the toolbar
        // theme when that theme exists.
        secondaryColor = primaryColor;
        int secondaryTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (secondaryTheme != 0) {
            secondaryColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemedContext(this, secondaryTheme),
                    primaryColor);
        }

        // SRC_IN keeps each icon's shape and replaces its color with primaryColor; the title and
        // time texts take the same color.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /** Start a service to set the given track as a ringtone, notification or alarm sound */
    private void startSetRingtone(int mediaIndex, int ringtoneType) {
        // The checks run in order: mounted storage, a playlist, a valid index, not a live stream,
        // and telephony for ringtones. The first failure shows a long toast and returns. On
        // success SetRingtoneService is started with the item, the folder and the RingtoneManager
        // type, and its answer comes back as a broadcast to SetRingtoneReceiver.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selected;
                if (playlist.isValidIndex(mediaIndex)) {
                    selected = playlist.getItem(mediaIndex);
                } else {
                    selected = null;
                }
                if (selected != null) {
                    // A live stream has no file to install, so it is rejected with the sound type
                    // named in the message.
                    if (selected.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Setting a ringtone only works if we are phone-capable
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev641680.app1045015.SetRingtoneService.AUDIO_ITEM", selected);
                    intent.putExtra("com.mivorio.dev641680.app1045015.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev641680.app1045015.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(String text) {
        // The view is cached after the first lookup, and onStop does not clear it, unlike the
        // title view and the seek bar.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /** Play a track by setting the position in the current playlist */
    private void playTrackAt(int position) {
        if (playlist != null) {
            // The index is set on our list before the list goes to the service, so the service
            // starts from it; the intent's TRACK_INDEX carries the same position.
            playlist.setCurrentIndex(position);
        }
        // The item is read through the adapter, so nothing plays until updateListAdapter has
        // installed one.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev641680.app1045015.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updateNowPlayingUi look it up again and show
            // the service's now-playing text.
            trackTitleView = null;
            // If the service isn't bound yet, the same play intent is used to bind, and
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text survives into the saved
        // state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /** Get the human-readable, localised name for a sound type */
    private String getSoundTypeName(int type) {
        // Only the three RingtoneManager types map to names, and any other value throws
        // IllegalArgumentException, so callers pass only those three.
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /** Returns the analytics event key for this activity type */
    private static String getEventKey() {
        // Lowercasing "Radio" gives the key "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /** Ask the playlist manager to expand the playlist */
    private void expandPlaylist() {
        // The manager receives the playlist shape through the static setCurrentPlaylist, and the track
        // data only as resource-array ids. setCurrentPlaylist must run before startService.
        Intent intent = new Intent("com.mivorio.dev641680.app1045015.Radio264401.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio264401_PlaylistManager.class);
        // The shape built here uses the stored shuffle mode and repeat OFF. The PLAYLIST_EXPANDED
        // handler later restores the stored repeat mode on the result.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio264401/radio_playlist_3";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.orderMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio264401_PlaylistManager.setCurrentPlaylist(builder.build());
        // The track data travels as resource-array ids, which the manager resolves itself.
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio264401_track_files);
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio264401_track_titles);
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio264401_track_descriptions);
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio264401_track_types);
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", "Radio264401_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the result to the same json file that
        // onCreate requests with LOAD.
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED, or an ERROR_EXPANDING status, stops it.
        startRefreshAnimation();
    }

    private void updateListAdapter() {
        // Nothing happens without a RecyclerView. The adapter is created once, with this activity
        // as click and context-menu listener, and later calls just hand it the current playlist.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio264401));
        } else {
            // Adapter set already. Just change the playlist
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list's scrolling last
        restoreListScroll();

        // If it's time to play a particular track, do it now
        if (playlist != null && audioService != null) {
            // Auto-play runs here only when both a playlist and the service exist; otherwise
            // onServiceConnected does it. A requested track wins over track 0, and in either case
            // the flags are cleared so playback starts once.
            if (autoPlayTrack >= 0) {
                boolean ourTrack = playlist.isSameAs(audioService.getPlaylist());
                // This is the same rule as in onServiceConnected: a stopped service, or a paused
                // one holding another list, may be taken over, while a service that is neither
                // stopped nor paused is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !ourTrack) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnResume) {
                    return;
                }
                boolean ourTrack = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !ourTrack) {
                    playTrackAt(0);
                }
            }
            autoPlayOnResume = false;
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // A named private preferences file, separate from the activity's getPreferences file that
        // holds the scroll position.
        return getSharedPreferences("com.mivorio.dev641680.app1045015.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.OrderMode getShuffleMode() {
        // A stored name wins; valueOf throws IllegalArgumentException if the stored text is not an
        // OrderMode constant. Without a stored name, the order comes from our playlist, then from
        // the service, and finally defaults to SEQUENTIAL.
        String stored = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.OrderMode mode = stored != null ? Playlist.OrderMode.valueOf(stored) : null;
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

    private Playlist.RepeatMode getStoredRepeatMode() {
        // A stored name wins. Otherwise the repeat mode comes from our playlist, or is OFF when
        // there is no playlist.
        String stored = getPlayerPreferences().getString("REPEAT_MODE", null);
        if (stored != null) {
            return Playlist.RepeatMode.valueOf(stored);
        }
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    private void restoreListScroll() {
        // Restores the top row saved by saveListState, or row 0 when nothing was stored.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int topIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Only a fully visible row counts, and -1, returned when no row is fully visible, is
            // stored as 0.
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1) {
                topIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);

                    // Save the player state and current track as well
                    if (playlist != null) {
                        // The playback state is saved by its enum name and the current index as
                        // is, in the same file as the scroll position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Stop blinking the time view and leave it visible */
    private void stopTimeBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isOwnPlaylistPlaying() {
        // Counts as playing whenever the service holds a list isSameAs ours, whatever its playback
        // state is.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // API 23 and later need the per-app write-settings grant; older versions allow the write
        // without asking.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE says otherwise.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Returns whether the external storage is available for reading and writing */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        // With the menu item present, the action view expands now and nothing stays pending.
        // Otherwise refreshInProgress records that onCreateOptionsMenu must start the spinner.
        boolean needToStart;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            needToStart = false;
        } else {
            // Start once the menu item is available
            needToStart = true;
        }
        refreshInProgress = needToStart;
    }

    private void stopRefreshAnimation() {
        // Collapses the action view if it exists and clears any pending start.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /** Start blinking the time view */
    private void startTimeBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    private void updateNowPlayingUi() {
        // Does nothing unless the service plays our list. The title is set only when the cached
        // title view is null, which playTrackAt and onStop arrange, and the progress loop is
        // started while the service plays.
        if (audioService != null && isOwnPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int time = audioService.getPosition();
                setCurrentTimeText(time != -1 ? TimeFormatter.format(time) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // Ensure that our play/pause buttons are correct
            updatePlaybackButtons(audioService.isPlaying());
        }
    }

    /**
     * Like expandPlaylist, the list goes through the static setCurrentPlaylist before the service is
     * started.
     */
    private void savePlaylist() {
        // Save the playlist for later quick-restore
        Intent serviceIntent = new Intent("com.mivorio.dev641680.app1045015.Radio264401.PlaylistManager.action.SAVE", null,
                this, Radio264401_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME",
                "Radio264401_playlist.json");
        // The static slot is filled before startService, because the manager takes the list from
        // it when the SAVE intent arrives.
        Radio264401_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    @Override
    public void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        // Start playback at the specified item
        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry is added with the action as group id and the list position as item id, and
        // onContextItemSelected reads both back. The header falls back to a generic title when the
        // item is null, and track info is offered only for a real item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Add the "Track Info" menu item
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone also needs telephony, matching the check in startSetRingtone.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264401_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
        // Delegates to the shared static checker.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. With the
        // grant, the pending request moves on to the storage-permission step; without it, the
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestTrack != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingRequestTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player controls by view id.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play hands our list to the service and starts it at the list's current index, or at 0
        // without a list. Pause and stop just send the service's actions.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev641680.app1045015.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Prev and next move the service only when it holds our list. Otherwise only our
            // list's index moves, and the adapter is refreshed to redraw the current row.
            if (isOwnPlaylistPlaying()) {
                // Audio service is playing our playlist, tell it to go to the previous item
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            // Just go to the previous item in the playlist
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isOwnPlaylistPlaying()) {
                // Audio service is playing our playlist, tell it to go to the next item
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            // Just advance in the playlist
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
            if (getShuffleMode() == Playlist.OrderMode.SEQUENTIAL) {
                setShuffleMode(Playlist.OrderMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.OrderMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Example: a list on
            // ONE_TRACK moves to ALL_TRACKS and shows the matching toast.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position and the group id is the action, as set in
        // onCreateTrackContextMenu. An id of -1 belongs to another menu and goes to super.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 set a ringtone, a notification sound or an alarm sound. The
            // write-settings grant is asked for first when it is missing, and
            // setAsSoundWithPermission then handles the storage permission.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                // Sharing uses describeNowPlaying, falls back to the app name, and sends plain
                // text through ACTION_SEND.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            String nowPlaying = describeNowPlaying(selected);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppHelper.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
            case 6:
                // Track info is a two-step flow: showDialog(3) shows the progress dialog, and its
                // onPrepareDialog starts the fetch for pendingTrackInfoItem.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        // Queue up the track info request for onPrepareDialog
                        pendingTrackInfoItem = selected;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download the track to the cache, then play it
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    // Only downloadable items that are not live streams are fetched. The play
                    // intent is wrapped in a PendingIntent and handed to the cache, so playback
                    // starts from it after the download.
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // NotificationIds.next gives each PendingIntent its own request code. That
                        // keeps the play and load PendingIntents from being matched to each other
                        // or to older ones with the same intent.
                        int requestCode = NotificationIds.next();
                        Playlist list = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev641680.app1045015.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 3);
                        if (list != null) {
                            playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio264401_PlaylistManager.getIntentPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.TITLE", title);
                        }
                        // The load intent lets the service reload this playlist from its json
                        // file; it travels as its own PendingIntent inside the play intent.
                        Intent loadIntent = Radio264401_PlaylistManager.createLoadIntent(this, "Radio264401_playlist.json");
                        playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent launchIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (launchIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY true asks the cache service to start playback
                            // after the download.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selected.uri, false, true, launchIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev641680.app1045015.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY_INTENT", launchIntent);
                                startService(intent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the track to the cache
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // For a plain download, an unbound cache gets a DOWNLOAD intent with
                        // AUTOPLAY false, and a bound one queues the uri.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev641680.app1045015.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.queueDownload(selected.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancel the download
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            // Both groups start playback at the position.
            case 15:
                playTrackAt(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause from context menu
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Acts only when the service holds our list and the position is its current
                    // track.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop from context menu
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // When the position is the service's current track of our list, playback stops
                // first. In both branches the cache size for the item's uri is set to 0, and the
                // adapter redraws only if something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        // Refresh display
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        // Deleting goes through a DELETE intent when the cache isn't bound, and
                        // straight to the service otherwise.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev641680.app1045015.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", selected.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(selected.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group consumes the event; unknown groups reach super.
        return true;
    }

    /**
     * The order matters: the controls are inflated and wired, saved state is restored, the
     * auto-play flags are set, and only then is the playlist built or requested, since
     * updateListAdapter reads those flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio264401_activity_title);

        // Inflate the radio controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID lets the inflated root keep the id it has inside radio_controls; a failed
            // inflate hides the stub.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up listeners for play/pause buttons etc.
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

        if (themeColor == -1) {
            themeColor = AppHelper.getAppNameResId(this);
        }

        boolean gettingTrackInfo;

        // Check saved state
        if (savedInstanceState != null) {
            // The saved flags mean the info dialog was open or a fetch was running. Either one
            // shortens the playlist load age to 0 further down.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // The keys read here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        boolean fromNotification;
        Intent intent = getIntent();
        if (intent != null) {
            fromNotification = intent.getBooleanExtra("fromNotification", false);
            // A requested track is honoured only on a fresh start that did not come from a
            // notification. So rotation, or reopening from the notification, doesn't restart
            // playback.
            if (savedInstanceState == null && !fromNotification) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
        } else {
            fromNotification = false;
        }
        autoPlayOnResume = savedInstanceState == null && !fromNotification;

        // Load or expand the playlist
        if (!Radio264401_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check whether the playlist can be expanded
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio264401_track_types, R.array.Radio264401_track_files);
            // Expandable lists are requested from the manager. The answer arrives as
            // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand the
            // list.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Accept a saved playlist up to a day old, unless track info is being shown
                long maxAgeMillisecs = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                // The age limit is 86400000 ms, that is 24 × 60 × 60 × 1000; with track info
                // showing or being fetched it is 0 instead.
                Intent serviceIntent = new Intent("com.mivorio.dev641680.app1045015.Radio264401.PlaylistManager.action.LOAD",
                        null, this, Radio264401_PlaylistManager.class);
                serviceIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME",
                        "Radio264401_playlist.json");
                serviceIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillisecs);
                startService(serviceIntent);
            } else {
                // Create a ready-to-play playlist from the playlist resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // A list that needs no expanding is built here from the four resource arrays, with
                // the stored shuffle and repeat modes, and shown at once.
                builder.folder = "Radio264401/radio_playlist_3";
                Playlist.PlaylistBuilder tracks = builder.addTracks(this, R.array.Radio264401_track_files,
                        R.array.Radio264401_track_titles, R.array.Radio264401_track_descriptions,
                        R.array.Radio264401_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.orderMode = getShuffleMode();
                tracks.repeatMode = getStoredRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();
                // Update the list adapter
                updateListAdapter();
            }
        } else {
            // Playlist manager is already running
            if (savedInstanceState == null) {
                // While the manager is busy, a fresh start recomputes the flags; after rotation
                // they came from the saved state. An expansion in progress restarts the spinner,
                // and its result arrives through the receiver.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio264401_track_types, R.array.Radio264401_track_files);
            }
            if (Radio264401_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Find the content ad view and initialise the ad
        findViewById(R.id.contentAdLayout);
        AdHelper.load();

        // Get the current rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the theme color
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Dialog 2 is built once around trackInfoView, and onPrepareDialog fills it each time
            // it is shown. Closing it with OK or by cancelling clears showingTrackInfo, so it
            // isn't reopened after rotation.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                // Dialog 3 is the indeterminate progress shown while track info is fetched.
                // Cancelling it stops the task with interruption and removes the dialog, so the
                // next request builds a fresh one.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item stays only when shareAsAction is set, and is then shown as an
        // always-visible action.
        if (shareAsAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the list can be expanded. A spinner that was owed
        // before the menu existed starts here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Find the content ad view and initialise the ad
        findViewById(R.id.contentAdLayout);
        AdHelper.load();
    }

    @Override
    public void onDestroy() {
        // Cancels any info fetch with interruption and stops the blink timer before the activity
        // goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Dispose of the track info request if one is pending
        pendingTrackInfoItem = null;
        blinkTask.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Refresh stores the scroll position first, then asks the manager to expand the
                // list again.
                saveListState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                // The repeat menu items need a playlist; without one the event goes to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // Describe what is playing, falling back to the app name
                String nowPlaying = "";
                // Share prefers the service's now-playing text, skipping the no-track placeholder,
                // plus the current item's shareable uri. Otherwise it describes our list's current
                // item, and with nothing at all it uses the app name.
                if (audioService != null && audioService.hasTrack()) {
                    // Our audio service is playing now
                    String playingText = audioService.getNowPlayingText();
                    if (playingText != null && playingText.length() > 0 &&
                            !playingText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, playingText);
                    }
                    AudioItem mediaItem = audioService.getCurrentItem();
                    if (mediaItem != null && mediaItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += mediaItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeNowPlaying(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppHelper.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                // The shuffle items change the mode but still report the event as unhandled, so
                // super sees them too.
                setShuffleMode(Playlist.OrderMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.OrderMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // Stop the player
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items fall through to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving here keeps the scroll position for restoreListScroll and for the refresh action.
        saveListState();

        // Don't retain current configuration
        retainingConfig = false;
    }

    /**
     * Each time showDialog brings up a dialog, this either fills dialog 2 from the trackInfo
     * fields or starts the fetch behind dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Update the track info dialog with our current information
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty title shows the no-title string.
                        text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Starts the fetch for the queued item. Live streams go to ShoutcastInfoTask
                // unless their uri failed before, in which case empty stats are shown. Assets read
                // their metadata through AssetInfoTask, and anything else goes through
                // RemoteInfoTask.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            // Retain the item so we can continue after screen rotation
                            pendingTrackInfoItem = item;

                            // Get the stream statistics
                            ShoutcastInfoTask.ResultCallback statsCallback = new ShoutcastInfoTask.ResultCallback() {
                                // A result shows the stats; showTrackInfo clears the pending item
                                // and the task.
                                @Override
                                public void onResult(StreamStats stats) {
                                    showTrackInfo(item, stats);
                                }

                                // Any error still opens the dialog, without stats. Only codes -1
                                // and -3 record the uri, so later requests go straight to empty
                                // stats.
                                @Override
                                public void onError(String uri, int code) {
                                    // A page that could not be parsed is recorded so later
                                    // requests skip the fetch.
                                    if (code == -1 || code == -3) {
                                        // Remember the stream page so it isn't processed again
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, null);
                                }
                            };
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(statsCallback);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[] {item.uri});
                            return;
                        }
                        // Empty stats take the no-stats path in fillTrackInfo, leaving the stream
                        // block blank.
                        showTrackInfo(item, StreamStats.empty());
                        return;
                    }
                    // Kept for the rotation case, as in the live-stream branch.
                    pendingTrackInfoItem = item;

                    // Get the track's metadata
                    InfoCallback metadataCallback = new InfoCallback() {
                        // Fills the fields straight from the metadata, with empty strings when
                        // none came back, then swaps the progress dialog for the info dialog.
                        @Override
                        public void onTrackInfo(AudioFileMetaData metaData) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            trackInfoTitle = item.title;
                            trackInfoAlbum = metaData != null ? metaData.album : "";
                            trackInfoArtist = metaData != null ? metaData.artist : "";
                            trackInfoYear = metaData != null ? metaData.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            removeDialog(3);
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(metadataCallback);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // Asset paths are relative to the playlist folder. Example: folder
                            // "Radio264401/radio_playlist_3" and uri "a.mp3" open
                            // "Radio264401/radio_playlist_3/a.mp3"; an empty folder uses the uri
                            // alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        } catch (IOException e) {
                            // An asset that can't be opened still shows what the item itself
                            // knows, without file metadata.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Show what is known without the file's metadata
                                        removeDialog(3);
                                        fillTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                        return;
                    }
                    RemoteInfoTask remoteTask = new RemoteInfoTask(metadataCallback);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[] {item.uri});
                    return;
                }
                // With no queued item, for example when the fetch finished before a restore, the
                // progress dialog is just removed.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type from setAsSoundWithPermission, and the track comes
        // from pendingRequestTrack. A refused permission does nothing further.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, including the ones handled by super.
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads refresh on restart only for expandable playlists.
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the same keys that onCreate reads. The scroll offset is read from the live view
        // only while the info dialog is showing; otherwise no offset is written and onCreate falls
        // back to 0.
        super.onSaveInstanceState(outState);

        // If we are getting track info, remember what we're getting info for
        if (pendingTrackInfoItem != null) {
            // A pending item lets onPrepareDialog(3) restart the fetch after rotation.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // Save the current track info dialog state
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

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent unless a bind is already active or requested. It
     * then registers each of the three local receivers once and refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Resolve the preferred player mode
        playerType = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev641680.app1045015.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register our receivers
        if (audioServiceReceiver == null) {
            // LocalBroadcastManager delivers only in-process broadcasts. The null checks keep each
            // receiver from being registered twice between onStart and onStop.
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app1045015.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev641680.app1045015.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev641680.app1045015.Radio264401.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev641680.app1045015.Radio264401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev641680.app1045015.Radio264401.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev641680.app1045015.Radio264401.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev641680.app1045015.Radio264401.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Updates the controls right away if the service is already connected; otherwise
        // onServiceConnected does it.
        updateNowPlayingUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache task, unbinds the service, and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // If needed, save playlist to file.
        if (playlistExpandable && !Radio264401_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel the cache sync task if it is running
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect our audio service
        if (serviceBound || bindRequested) {
            // unbindService also runs when the bind was only requested, since bindService has
            // already registered the connection.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister our receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Release control widget references
        trackTitleView = null;
        // Dropping trackTitleView makes updateNowPlayingUi set the title again after the next
        // start.
        seekBar = null;

        // Don't show a refresh icon
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the background of the controls alone. The text color is applied
        // either way, and -1 there falls back to the toolbar theme.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Broadcast receiver for set ringtone service.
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
     * Broadcast receiver for the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Applies the playlist manager's answers to the screen and, where allowed, to the service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // syncPlayer stays true unless the service is missing or holds a list that isn't the
            // same as ours. A true value implies that a service exists, so the later setPlaylist
            // calls run only when there is one.
            boolean syncPlayer = true;

            // A loaded list replaces ours. The stored repeat and shuffle modes are read before the
            // swap, because their fallbacks read the old list. The new list then goes through
            // syncServicePlaylist, the adapter and a save, and reaches the service if syncPlayer
            // allows.
            if ("com.mivorio.dev641680.app1045015.Radio264401.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only sync the service's playlist if it isn't playing another one
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncPlayer = false;
                }

                // Replace current playlist, keeping repeat and shuffle modes
                Playlist.RepeatMode previousRepeat = getStoredRepeatMode();
                Playlist.OrderMode previousOrder = getShuffleMode();
                Playlist loaded = Radio264401_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = previousRepeat;
                    playlist.orderMode = previousOrder;
                    syncServicePlaylist(playlist);
                    updateListAdapter();
                    savePlaylist();
                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();

                    // If service playing our playlist and PAUSED, blink the time view
                    if (audioService != null && isOwnPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }
            // When the manager has no list to load, the list is expanded from the resource arrays
            // and the spinner starts.
            if ("com.mivorio.dev641680.app1045015.Radio264401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist exists. Expand the playlist.
                expandPlaylist();
                return;
            }
            // An expanded list is handled like a loaded one but is not saved here, since the
            // expand request already asked the manager to save it. The spinner stops whether or
            // not a list came back.
            if ("com.mivorio.dev641680.app1045015.Radio264401.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only sync the service's playlist if it isn't playing another one
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncPlayer = false;
                }

                // Update current playlist, keeping repeat and shuffle modes
                Playlist.RepeatMode previousRepeat = getStoredRepeatMode();
                Playlist.OrderMode previousOrder = getShuffleMode();
                Playlist expanded = Radio264401_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = previousRepeat;
                    playlist.orderMode = previousOrder;
                    syncServicePlaylist(playlist);
                    updateListAdapter();
                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Reset the UI
                stopRefreshAnimation();
                return;
            }
            // SAVED needs no action, and only ERROR is handled. The status name is parsed with
            // valueOf, and only ERROR_EXPANDING stops the spinner.
            if (!"com.mivorio.dev641680.app1045015.Radio264401.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev641680.app1045015.Radio264401.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The playlist could not be expanded or saved
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev641680.app1045015.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * Broadcast receiver for audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast receiver for audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Turns service broadcasts into control updates.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every service event is ignored unless the service holds our list.
            String action = intent.getAction();

            // Update controls to reflect player events, but only if our
            // playlist is playing.
            if (!isOwnPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev641680.app1045015.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.STATE");
                intent.getIntExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name. Preparing and Playing show the pause button
                // and stop the blinking; Stopped resets the time and shows play; Paused shows play
                // and starts the blinking. The adapter redraws after every state so the row
                // highlights follow.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlaybackButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlaybackButtons(false);
                        stopTimeBlink();
                        // On stop, the title is cleared unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlaybackButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlaybackButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev641680.app1045015.broadcast.POSITION_CHANGED".equals(action)) {
                // With a seek bar, both the bar and the text move; without one, only the elapsed
                // time is shown.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev641680.app1045015.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                    return;
                }
                // We're just showing the elapsed time
                int progress = intent.getIntExtra("com.mivorio.dev641680.app1045015.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(progress));
                return;
            }
            if ("com.mivorio.dev641680.app1045015.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Non-empty text that arrives while the
                // service is stopped is blanked, unless the title already reads no-track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // While stopped, clear the text unless it shows "no track"
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    // No text to show. Show "no track" instead
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // This reduces to the ERROR case, so TRACK_CHANGED takes no action here.
            if (!"com.mivorio.dev641680.app1045015.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev641680.app1045015.broadcast.ERROR".equals(action)) {
                // Show error in now playing
                String error = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Task which brings the cache state of the playlist's items up to date.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Runs off the main thread and reports whether any cache entry changed. With the audio
         * service, each track's saved flag is checked against its file, queued items are queued
         * again when auto-download is on, stale playing or streaming marks become STOPPED, and the
         * current track gets the service's state.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                boolean cacheAvailable = CachePrefs.isCacheEnabled();
                boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean ownPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, the comparison uses AudioItem.empty(),
                    // and ownPlaylist is false anyway, so no track gets the service's state.
                    AudioItem currentItem = ownPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked before each item, so the cancel in onStop ends the
                    // loop between tracks.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String uri = track.uri;
                        boolean isCurrent = track.isSameTrack(currentItem);
                        if (audioCacheService.hasCacheItem(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            // A saved item whose file is gone, or whose cache is disabled, loses
                            // its saved flag. Example: saved set to true with no file on disk
                            // gives setItemSaved false and changed true.
                            if (cacheItem.saved) {
                                if (!(cacheAvailable && isCachedFileAvailable(cacheItem.path))) {
                                    audioCacheService.setItemSaved(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED item that isn't saved becomes saved if its file
                                // exists, and otherwise drops back to NONE; both outcomes count as
                                // a change.
                                if (cacheAvailable && isCachedFileAvailable(cacheItem.path)) {
                                    audioCacheService.setItemSaved(uri, true);
                                } else {
                                    audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are queued again only when auto-download is on and the
                            // track is downloadable and not a live stream.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    audioCacheService.queueDownload(track.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!ownPlaylist || !isCurrent)) {
                                // A PLAYING or STREAMING mark on anything other than the service's
                                // current track of our list is stale, so it becomes STOPPED.
                                audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track takes STREAMING or PLAYING while the service plays and
                        // PAUSED while it is paused, and is left untouched otherwise.
                        if (ownPlaylist && isCurrent) {
                            CacheItem.CacheState playingState;
                            if (audioService.isPlaying()) {
                                playingState = audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!audioService.isPaused()) {
                                    continue;
                                }
                                playingState = CacheItem.CacheState.PAUSED;
                            }
                            audioCacheService.setItemState(uri, playingState);
                            changed = true;
                        }
                    }
                } else {
                    // Without the service, only the saved and downloaded checks run, and no
                    // playing states are touched.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String uri = track.uri;
                        if (audioCacheService.hasCacheItem(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            if (cacheItem.saved) {
                                if (cacheAvailable && isCachedFileAvailable(cacheItem.path)) {
                                    continue;
                                }
                                audioCacheService.setItemSaved(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheAvailable && isCachedFileAvailable(cacheItem.path)) {
                                    audioCacheService.setItemSaved(uri, true);
                                } else {
                                    audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // The adapter redraws only when something changed and the task wasn't cancelled.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
