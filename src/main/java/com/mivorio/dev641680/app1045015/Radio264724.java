/*
 * Runs a playlist screen for radio tracks and live streams. It builds or loads the playlist, shows
 * it in a RecyclerView, and lets the user play, pause, stop and skip tracks, share them, fetch
 * track details, set a track as a phone sound, and manage cached downloads. Playback is handed to
 * AudioService, which is bound in onStart and unbound in onStop: the activity pushes its Playlist
 * to the service and repaints its controls from the service's local broadcasts through
 * AudioServiceReceiver. When the tracks need expanding, Radio264724_PlaylistManager loads, expands
 * and saves the list; the playlist passes through the manager's static current-playlist slot and
 * results return as broadcasts to PlaylistManagerReceiver. Track details use managed dialog 3, a
 * spinner whose onPrepareDialog starts a background lookup, and dialog 2, which shows the text
 * fields the lookup callbacks fill in.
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
 * The two PlaylistAdapter interfaces are met by onTrackClicked and onCreateTrackContextMenu, and
 * refreshList passes this activity into the adapter it creates. View.OnClickListener serves the
 * play, pause and stop buttons wired in onCreate.
 */
public class Radio264724 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * A single checker is shared by all instances of the activity; isParentReachable asks it about
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Holds the last swatch colour from onToolbarSwatchReady, painted behind the music controls.
     * It keeps its old value when the swatch arrives as -1.
     */
    private int toolbarColor;
    /**
     * Mirrors the text last given to setTrackTitle, even when no title view exists yet. It is
     * saved as StatusText and restored in onCreate, and the Stopped and now-playing handlers
     * compare it with the no_track string.
     */
    private String statusText;
    /**
     * Null until onServiceConnected stores the bound service, and set back to null in onDestroy.
     * onServiceDisconnected leaves it as it was, so its users test it for null rather than relying
     * on serviceConnected.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Filled only by audioCacheConnection. While it is null, the cache actions in
     * onContextItemSelected fall back to sending intents to AudioCacheService, and
     * isCachedFileAvailable reports false.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Taken in onCreate. The three receivers are registered and unregistered through it, so they
     * only hear broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A running cache reconciliation; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. It is saved in onSaveInstanceState, reapplied
     * by a posted scrollTo in onPrepareDialog, and reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in dialog 2. They are package-private because the static callback classes at the
     * end of the file write them directly. A null or empty value hides that section's heading,
     * divider and text in onPrepareDialog; the title instead falls back to the track_has_no_title
     * string. All are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details are being fetched. It is set before showDialog(3), read by
     * onPrepareDialog to start the lookup, parcelled as GettingTrackInfo, and cleared when a
     * result or error arrives. In onCreate a non-null restored value also sets the playlist load's
     * max age to 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task. The progress dialog's cancel handler and onDestroy cancel it with
     * interruption.
     */
    InfoTask trackInfoTask;
    /**
     * Stores the html that ShoutcastInfoCallback.onError receives with codes -3 and -1, and is
     * saved as LastBad7Html. differsFromLastBadHtml compares a track URI with it; when they are
     * equal, onPrepareDialog opens the info dialog with empty stats instead of starting a stream
     * lookup. Being volatile, a write from any thread is visible to the others.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource track lists need expanding by Radio264724_PlaylistManager. It is
     * computed in onCreate or restored from state, and it makes onStop save the playlist and
     * onRestart call AdHelper.refresh.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. The first of
     * onServiceConnected and refreshList to run with both a playlist and a bound service consumes
     * it.
     */
    private boolean initialAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options menu's refresh item. It is null before the menu exists and when
     * needRefreshAction removed the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshAction call made before the refresh item existed, so
     * onCreateOptionsMenu can replay it. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the playlist
     * turns out to be expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should be on screen. The dialog's OK and cancel handlers clear
     * it, onPrepareDialog fills the dialog only while it is set, and it is saved as
     * ShowingTrackInfo.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. onServiceConnected can replace it with the service's own
     * object, after which order, repeat and index changes made here are seen by the service as
     * well.
     */
    private Playlist playlist;
    private CacheConnectionState cacheConnectionState;
    /**
     * Views are looked up lazily and cached. onStop nulls trackTitleView and seekBar so that the
     * next use looks them up again. playTrackAt also nulls trackTitleView, which is what lets
     * updateControls write the new track's title.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Stays -1 until onCreate fills it from AppHelper.getAppNameResId. The share actions pass it
     * to AppHelper.getAppName for the fallback "listening to" text.
     */
    int listIndexOverride = -1;
    /**
     * A phone-sound request waiting on a permission step: pendingRequestCode is 1 for ringtone, 2
     * for notification or 3 for alarm, and pendingTrackIndex is the playlist row. -1 in either
     * means nothing is pending, and the paths that finish or abandon the request reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * A single Toast reused by showToast, which swaps its text and shows it again.
     */
    private Toast toast = null;
    /**
     * Tints for the control icons and texts, replaced by applyToolbarColors.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceConnected follows the connection callbacks. bindRequested marks a bindService call
     * not yet undone, which keeps onStart and playTrackAt from binding a second time while one is
     * pending or held.
     */
    private boolean serviceConnected = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the ringtone, notification-sound, alarm-sound and share entries of the row
     * context menu and the matching cases in onContextItemSelected. shareVisible gates the share
     * item of the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareVisible = false;
    /**
     * The visibility the blink runnable applies next to the elapsed-time view; it flips on each
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, which is the main thread. Lookup results and
     * errors are posted through it so the dialog calls run there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * The row to start on a fresh launch, taken from the AutoPlayTrack intent extra; -1 means
     * none. It outranks initialAutoPlay and is cleared once used.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Reconciles this screen with the service each time a bind completes, including the rebind
     * that follows an onStop and onStart.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio264724.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio264724.this.serviceConnected = true;
            Radio264724.showsElapsedTime();
            // Shows the title, time and play/pause state of a track that was already playing when
            // the screen came back.
            Radio264724.this.updateControls();
            // A paused track on this playlist flashes its elapsed time, just as the Paused
            // broadcast does.
            if (Radio264724.this.audioService != null && Radio264724.this.isCurrentPlaylistPlaying()
                    && Radio264724.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Radio264724.this.startBlinking();
            }
            // Three cases are handled. If the service holds a non-empty list matching ours, its
            // object replaces ours so both share one current index and state. If it holds a
            // non-empty list that does not match, that list is left alone. If it holds none or an
            // empty one, ours is pushed to it.
            if (Radio264724.this.playlist != null && Radio264724.this.audioService != null) {
                Playlist servicePlaylist = Radio264724.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio264724.this.playlist.isSameAs(servicePlaylist)) {
                        Radio264724.this.playlist = servicePlaylist;
                        Radio264724.this.audioService.playerType = 3;
                        Radio264724.this.audioService.setAutoPlay(Radio264724.isAudioCacheEnabled());
                        Radio264724.isAudioCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio264724.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio264724.this.audioService.setPlaylist(Radio264724.this.playlist);
                    Radio264724.this.audioService.playerType = 3;
                    Radio264724.this.audioService.setAutoPlay(Radio264724.isAudioCacheEnabled());
                }
                Radio264724.isAudioCacheEnabled();
                // mayStart is true when the service is stopped, or paused on a different list.
                // Paused on this same list gives false, so reopening the screen does not restart a
                // track the user paused.
                boolean matches = Radio264724.this.playlist.isSameAs(Radio264724.this.audioService.getPlaylist());
                boolean mayStart = Radio264724.this.audioService.isStopped()
                        || Radio264724.this.audioService.isPaused() && !matches;
                // An AutoPlayTrack request outranks the plain start at row 0. Both flags are
                // cleared even when playback was not started, so a later rebind does not try
                // again.
                if (Radio264724.this.autoPlayTrackIndex >= 0) {
                    if (mayStart) {
                        Radio264724.this.playTrackAt(Radio264724.this.autoPlayTrackIndex);
                    }
                    Radio264724.this.autoPlayTrackIndex = -1;
                    Radio264724.this.initialAutoPlay = false;
                    return;
                }
                if (Radio264724.this.initialAutoPlay) {
                    if (mayStart) {
                        Radio264724.this.playTrackAt(0);
                    }
                    Radio264724.this.initialAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its last value until onDestroy.
            Radio264724.this.serviceConnected = false;
        }
    };
    /**
     * On connection the cache service is pointed at audio_cache.dat and merges in
     * Radio264724_cache.dat; cacheBound follows the connection state.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio264724.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio264724.this.cacheBound = true;
            Radio264724.this.audioCacheService.setCurrentFilename("audio_cache.dat");
            Radio264724.this.audioCacheService.loadAndMerge("Radio264724_cache.dat");
            Radio264724.isAudioCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio264724.this.cacheBound = false;
            Radio264724.this.cacheConnectionState = null;
            Radio264724.isAudioCacheEnabled();
        }
    };
    /**
     * Flashes the elapsed-time text while paused: each tick applies blinkVisible and then flips
     * it. Starting from false, the first tick hides the text and the second shows it. stopBlinking
     * forces the text visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio264724.this.timeCurrentView != null) {
                int visibility;
                if (Radio264724.this.blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                Radio264724.this.timeCurrentView.setVisibility(visibility);
                Radio264724.this.blinkVisible = !Radio264724.this.blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and time text from the service, and reposts itself after 1000 ms for
     * as long as the service reports playing. It stops rescheduling once a pause or stop is
     * reported.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio264724.this.audioService != null) {
                if (Radio264724.this.seekBar != null) {
                    int position = Radio264724.this.audioService.getPosition();
                    // getPosition gives -1 when there is no position, and the text then reads 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        Radio264724.this.seekBar.setProgress(position);
                        Radio264724.this.setTimeText(Radio264724.formatTime(position));
                    } else {
                        Radio264724.this.seekBar.setProgress(position);
                        Radio264724.this.setTimeText("0:00");
                    }
                    if (Radio264724.this.audioService.isPlaying()) {
                        Radio264724.this.seekBar.postDelayed(Radio264724.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the text is updated, and the repost goes through the
                // time view.
                Radio264724.showsElapsedTime();
                int position = Radio264724.this.audioService.getPosition();
                if (position != -1) {
                    Radio264724.this.setTimeText(Radio264724.formatTime(position));
                } else {
                    Radio264724.this.setTimeText("0:00");
                }
                if (Radio264724.this.audioService.isPlaying()) {
                    Radio264724.this.timeCurrentView.postDelayed(Radio264724.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the "listening to" share text. Example: title "Song", artist "A", album "B" and year
     * "1999" give "Song (A, B, 1999)"; with only a year it is "Song (1999)". With no title the
     * label is the bare URI. With no label the result is empty.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With a title but no artist, album or year, the title is used unchanged.
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            text = text + year;
                        }
                    } else {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    title = text + ")";
                }
                // A shareable URI is appended after the label and one space, for example "Song
                // (1999) <uri>". The bare URI is used only when the title is null or empty.
                label = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }
        // The label is wrapped in the listening_to format string. An empty label gives "", so
        // callers can fall back to a text built from the app name.
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    /**
     * This is the storage step of setting a phone sound, reached once write-settings access is
     * allowed. It stores the request, then asks for storage write access if it is missing, first
     * through a rationale dialog when the system suggests one. With access already granted it goes
     * straight to queueRingtoneSet and clears the pending pair.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio264724.this.pendingRequestCode = -1;
                                Radio264724.this.pendingTrackIndex = -1;
                                return;
                            }
                            // Uses the stored request code, which still equals requestCode at this
                            // point; the answer arrives in onRequestPermissionsResult.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio264724.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Radio264724.this.pendingRequestCode);
                                return;
                            default: {
                                Radio264724.this.pendingRequestCode = -1;
                                Radio264724.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio264724.this.pendingRequestCode = -1;
                        Radio264724.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The pending pair is kept, because onRequestPermissionsResult reads pendingTrackIndex
            // when the answer comes back.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes map to SetRingtoneService types as 1 to 1 (ringtone), 2 to 2
        // (notification) and 3 to 4 (alarm), matching getRingtoneTypeLabel.
        switch (requestCode) {
            case 1:
                this.queueRingtoneSet(trackIndex, 1);
                break;
            case 2:
                this.queueRingtoneSet(trackIndex, 2);
                break;
            case 3:
                this.queueRingtoneSet(trackIndex, 4);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Delivers a stream lookup result. The task and pending item are cleared at once, while the
     * dialog switch is posted through the handler so it runs on the main thread whichever thread
     * the callback came from.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats info) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Drops progress dialog 3, and fills the fields before showDialog(2) so that
                    // onPrepareDialog renders the new text from the top.
                    Radio264724.this.removeDialog(3);
                    Radio264724.this.setTrackInfo(item, info);
                    Radio264724.this.trackInfoScrollY = 0;
                    Radio264724.this.showingTrackInfo = true;
                    Radio264724.this.showDialog(2);
                    Radio264724.this.differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * A static entry point that lets ShoutcastInfoCallback, a static nested class, reach the
     * private showTrackInfo.
     */
    static void deliverTrackInfo(Radio264724 activity, AudioItem item, StreamStats info) {
        activity.showTrackInfo(item, info);
    }

    /** The three steps showTrackInfo takes around the dialog, for the track info callbacks: the lookup task is over. */
    private void clearTrackInfo() {
        // Its only caller is TrackInfoCallback, which runs it after closing the spinner.
        this.trackInfoTask = null;
    }

    /** The new track info is shown from the top of the dialog. */
    private void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /** No item waits for the progress dialog any more. */
    private void updateTrackInfoControls() {
        this.pendingTrackInfoItem = null;
    }

    private void setShuffleMode(Playlist.OrderMode orderMode, String message) {
        if (this.playlist != null) {
            this.playlist.orderMode = orderMode;
        }
        Playlist activePlaylist;
        if (this.audioService != null) {
            activePlaylist = this.audioService.getPlaylist();
        } else {
            activePlaylist = null;
        }
        if (activePlaylist != null) {
            activePlaylist.orderMode = orderMode;
        }
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", orderMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * StreamStats.empty() is compared by reference as the "no data" marker. Artist, album and
     * year are always cleared, so those sections stay hidden in the dialog.
     */
    private void setTrackInfo(AudioItem item, StreamStats info) {
        String shoutcastText;
        // Example: item title "Station" with song title "Hit" makes the title "Station", two line
        // separators, then "Hit"; an empty song title leaves just "Station". A nonzero status
        // picks the online text, and the listener line takes current and unique counts in that
        // order.
        if (info != null && info != StreamStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons get the same listener, which tells them apart by its which argument. The
        // cancel listener covers a dismissal without either button.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause;
        // Only one of play and pause is visible at a time. Pause shows only when the service is
        // playing and its playlist matches this one, and play shows in every other case.
        if (isPlaying && this.isCurrentPlaylistPlaying()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean isSeekable() {
        return false;
    }

    private boolean isCachedFileAvailable(String filename) {
        // Needs the bound cache service to resolve the path, so it is false while
        // audioCacheService is null or the name is null or empty; otherwise the file must exist on
        // disk.
        return this.audioCacheService != null && filename != null && filename.length() > 0
                && new File(this.audioCacheService.getCachedPath(filename)).exists();
    }

    private boolean differsFromLastBadHtml(String uri) {
        // False for a null URI; otherwise true unless the URI equals lastBadHtml.
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Write-settings access is granted in system Settings rather than through requestPermissions,
     * so OK opens that settings page for this package with request code 50. onActivityResult then
     * picks the request up from the pending pair. The negative button and a cancel drop the
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio264724.this.pendingRequestCode = -1;
                        Radio264724.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.mivorio.dev641680.app1045015"));
                        Radio264724.this.startActivityForResult(permissionIntent, 50);
                        return;
                    }
                    default: {
                        Radio264724.this.pendingRequestCode = -1;
                        Radio264724.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio264724.this.pendingRequestCode = -1;
                Radio264724.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service without losing its place. If the
     * service's playlist is not ours but matches the new one, the service's current
     * index is carried over. A service playlist that matches neither leaves the service untouched.
     * With no service playlist, the new one is pushed as is.
     */
    private void syncPlaylistToAudioService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service still holds this activity's previous playlist object, no index
                // is carried over; only the playback state is copied.
                if (servicePlaylist != this.playlist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service's list stands at index 4, but the service's current
                    // item is a different track. The index is then looked up in the new list by
                    // item and then by URI. An index that fails isValidIndex, including -1, is not
                    // applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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
                // Copies the service's playback state so the new list shows what the service is
                // doing.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private static boolean showsElapsedTime() {
        return true;
    }

    private void applyToolbarColors(int color) {
        // -1 means "take the primary colour from the toolbar_theme attribute"; if that attribute
        // gives no theme, the previous primaryColor stays. The primary colour tints the play,
        // pause and stop icons with SRC_IN, which keeps each icon's shape and alpha but replaces
        // its colour, and it colours the title and time texts.
        if (color == -1) {
            int themeResId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemedContext(this, themeResId));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        int themeResId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.secondaryColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemedContext(this, themeResId), this.primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.primaryColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void queueRingtoneSet(int trackIndex, int type) {
        // Checks run in this order: external storage mounted, a playlist present, a valid row, not
        // a live stream, and telephony for the ringtone type 1. Each failure shows its own long
        // toast. On success SetRingtoneService receives the item, the playlist folder and the
        // type.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev641680.app1045015.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev641680.app1045015.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev641680.app1045015.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTimeText(String text) {
        // Looks the time view up if it is not cached, and does nothing when the layout has none.
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private void playTrackAt(int index) {
        // Sets the list's current index first, then needs both an adapter row at that index and a
        // bound service. The service gets this playlist and its play action with the index. If no
        // connection exists yet, the same intent is used to bind, and onServiceConnected refreshes
        // the controls later.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev641680.app1045015.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceConnected) {
                this.bindRequested = true;
                this.bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            this.updateControls();
        }
    }

    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private static boolean isAudioCacheEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private String getRingtoneTypeLabel(int type) {
        int resId;
        // Only 1, 2 and 4 are valid, and any other type throws IllegalArgumentException, so
        // callers map request codes 1 to 3 first (3 becomes 4).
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
        return this.getString(resId);
    }

    private static String getTrackEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void startPlaylistExpand() {
        // Hands the manager a fresh playlist description through its static slot: the folder,
        // automatic expansion, the stored order, repeat off, and the class name as id. It then
        // starts the EXPAND action with the four track resource arrays and the file to save to.
        // The result arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which hides
        // the refresh progress shown here.
        Intent intent = new Intent("com.mivorio.dev641680.app1045015.Radio264724.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio264724_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio264724/radio_playlist_8";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.orderMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio264724_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio264724_track_files);
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio264724_track_titles);
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio264724_track_descriptions);
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio264724_track_types);
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", "Radio264724_playlist.json");
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    private void refreshList() {
        // Creates the adapter on first use and otherwise swaps the playlist into it, then scrolls
        // to the saved row. With a playlist and a bound service it applies the same start-up
        // playback rule as onServiceConnected, so whichever of the two first runs with both
        // present performs the autoplay.
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_radio264724));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                    this.playTrackAt(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            } else {
                if (!this.initialAutoPlay) {
                    // With no start pending there is nothing to clear.
                    return;
                }
                boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                    this.playTrackAt(0);
                }
            }
            this.initialAutoPlay = false;
        }
    }

    private SharedPreferences getPrefs() {
        // The order and repeat modes live in this named preference file under PLAYLIST_MODE and
        // REPEAT_MODE, while the list position uses the activity's own getPreferences file.
        return getSharedPreferences("com.mivorio.dev641680.app1045015.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.OrderMode getPlaylistMode() {
        // The fallback order is: the stored name, then this playlist's order, then the service's,
        // then SEQUENTIAL. valueOf throws for a stored name that is not an OrderMode constant.
        String stored = this.getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.OrderMode mode = stored != null ? Playlist.OrderMode.valueOf(stored) : null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.orderMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getOrderMode();
            } else {
                mode = Playlist.OrderMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getStoredRepeatMode() {
        // Returns the stored name's constant, or OFF from getDefaultRepeatMode when nothing is
        // stored.
        String stored = this.getPrefs().getString("REPEAT_MODE", null);
        return stored != null ? Playlist.RepeatMode.valueOf(stored) : getDefaultRepeatMode();
    }

    private void restoreListPosition() {
        // Scrolls to the saved first row, or to row 0 when none was saved.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int rowIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(rowIndex);
            }
        }
    }

    private void saveListPosition() {
        // Saves the first fully visible row. findFirstCompletelyVisibleItemPosition gives -1 when
        // no row is fully visible, and that is stored as 0. With a playlist it also records the
        // playback state name and the current index, and commit writes synchronously.
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void stopBlinking() {
        // Acts only once the time view is cached; it then stops the timer and leaves the text
        // visible whatever the last tick did.
        if (this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // Compares playlists only: it is true whenever the service holds a matching playlist, in
        // any state including stopped or paused.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no write-settings grant to check, so it returns true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, found on
        // devices without a phone radio, gives false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshAction() {
        // Expands the refresh item's action view when the menu exists; otherwise it records the
        // request for onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    private void updateControls() {
        // Acts only when the service plays a list matching this one. The title is written only
        // while trackTitleView is unset, so a cached title view keeps its text. The time comes
        // from the position, and a progress update is scheduled 1000 ms ahead while playing.
        if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // Passes this playlist through the manager's shared static slot just before starting its
        // SAVE action for Radio264724_playlist.json; the manager answers with PLAYLIST_SAVED or
        // ERROR.
        Intent saveIntent = new Intent("com.mivorio.dev641680.app1045015.Radio264724.PlaylistManager.action.SAVE", null,
                this, Radio264724_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", "Radio264724_playlist.json");
        Radio264724_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    @Override
    public final void onTrackClicked(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        Radio264724.getTrackEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The group id names the action and the item id carries the row, and onContextItemSelected
        // reads both back. Track info (group 6) is added only for a row that has an item, and the
        // ringtone entry also needs telephony.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264724_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the checker shared by all instances.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings page. If access is now granted and a
        // request is pending, the storage step follows; if access is still refused, the pending
        // pair is cleared. All codes are passed on to the superclass as well.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestRingtonePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play pushes this playlist to the service and starts it at the current row, or at 0
        // without a playlist. Pause and stop send the service's own actions, and all three need a
        // bound service.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev641680.app1045015.extra.TRACK_INDEX",
                        this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                Radio264724.getTrackEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, the service moves to the previous track. Otherwise
            // only this list's current row moves and the rows are redrawn; nothing is played.
            if (this.isCurrentPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (this.isCurrentPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles on the value from getPlaylistMode, which prefers the stored mode over the
            // playlist field; each change is stored and announced by a toast.
            if (this.getPlaylistMode() == Playlist.OrderMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.OrderMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.OrderMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a
            // playlist the cycle starts from OFF.
            Playlist.RepeatMode repeat = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeat) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Context items carry the track position as their item id (see onCreateTrackContextMenu).
        // An id of -1 means no position and goes to the superclass.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 opens progress dialog 3 for the row's item, and the dialog's onPrepareDialog
        // starts the lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    this.pendingTrackInfoItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 need write-settings access first and storage access second; the group id
        // is the request code carried through both steps.
        switch (groupId) {
            case 1:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(1, position);
                        break;
                    }
                    this.requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                if (this.notificationSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(2, position);
                        break;
                    }
                    this.requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                if (this.alarmSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(3, position);
                        break;
                    }
                    this.requestWriteSettingsPermission(3, position);
                }
                break;
            // Share sends the track label as plain text through ACTION_SEND; an empty label falls
            // back to "listening to" with the app name.
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            String label = this.buildTrackLabel(item);
                            String messageText = label.length() == 0
                                    ? this.getString(R.string.listening_to,
                                    AppHelper.getAppName(this, this.listIndexOverride)) : label;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            // Downloads a track and then plays it. Both PendingIntents get fresh request codes
            // from NotificationIds.next(). The system treats PendingIntents that differ only in
            // extras as the same one, so without fresh codes one track could pick up another
            // track's extras.
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int notificationId = NotificationIds.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        // Besides the row, the play intent carries the player type, the playlist
                        // id, the manager's action prefix, the title when there is one, and a
                        // PendingIntent that runs the manager's load of Radio264724_playlist.json.
                        Intent playIntent = new Intent("com.mivorio.dev641680.app1045015.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio264724_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio264724_PlaylistManager.createLoadIntent(this, "Radio264724_playlist.json");
                        playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service starts the download directly. Without one, a
                            // DOWNLOAD intent to AudioCacheService carries the same URI, the
                            // autoplay flag and the PendingIntent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(item.uri, false, true, autoPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev641680.app1045015.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                this.startService(cacheIntent);
                            }
                            Radio264724.getTrackEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads without playing: a bound cache service queues it, and otherwise a
            // DOWNLOAD intent with AUTOPLAY false starts the service.
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev641680.app1045015.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY", false);
                            this.startService(intent);
                        } else {
                            this.audioCacheService.queueDownload(item.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the item still counts as
                // handled, but nothing happens.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Groups 14 and 15 both start playback at the row.
            case 14:
            case 15:
                this.playTrackAt(position);
                Radio264724.getTrackEventName();
                this.getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when this playlist is the one the service plays and the
                // row passes isCurrentIndex.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                // Stop follows the same rule as pause.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                // For the service's current row, playback stops directly and the cached size
                // resets to 0. For any other row only the size resets, which needs the bound cache
                // service. The list redraws when either happened.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the row's cached file, either directly or with a DELETE intent when the
                // cache service is not bound.
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null) {
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev641680.app1045015.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", item.uri);
                            this.startService(intent);
                        } else {
                            this.audioCacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio264724_activity_title);
        // Inflates the radio_controls layout into the music_controls stub. setInflatedId(-1),
        // which is View.NO_ID, keeps whatever id the inflated layout carries.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.listIndexOverride == -1) {
            this.listIndexOverride = AppHelper.getAppNameResId(this);
        }
        boolean pendingTrackInfo = false;
        // Restores what onSaveInstanceState wrote; the keys must match it exactly, including
        // LastBad7Html.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            pendingTrackInfo = this.pendingTrackInfoItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Neither a launch from a notification nor a recreated activity reads AutoPlayTrack or
        // autoplays.
        boolean openedFromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            openedFromNotification = intent.getBooleanExtra("fromNotification", false);
            if (savedInstanceState == null && !openedFromNotification) {
                this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            }
        }
        this.initialAutoPlay = savedInstanceState == null && !openedFromNotification;
        // If the manager is not already loading, an expandable list is loaded from
        // Radio264724_playlist.json with a max age of 86400000 ms (24 hours), or 0 while track
        // info is shown or pending; the loaded list arrives later through PlaylistManagerReceiver.
        // A list that needs no expanding is instead built straight from the resource arrays with
        // the stored modes and shown at once.
        if (!Radio264724_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio264724_track_types, R.array.Radio264724_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis = !this.showingTrackInfo && !pendingTrackInfo ? 86400000L : 0L;
                Intent playlistIntent = new Intent("com.mivorio.dev641680.app1045015.Radio264724.PlaylistManager.action.LOAD",
                        null, this, Radio264724_PlaylistManager.class);
                playlistIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME",
                        "Radio264724_playlist.json");
                playlistIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(playlistIntent);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio264724/radio_playlist_8";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio264724_track_files,
                        R.array.Radio264724_track_titles, R.array.Radio264724_track_descriptions,
                        R.array.Radio264724_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.orderMode = this.getPlaylistMode();
                resourceBuilder.repeatMode = this.getStoredRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
        } else {
            // A load is already running here: only a fresh start recomputes the flags, and an
            // expansion in progress shows the refresh progress.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio264724_track_types, R.array.Radio264724_track_files);
            }
            if (Radio264724_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        this.setVolumeControlStream(3);
        this.findViewById(R.id.contentAdLayout);
        AdHelper.load();
        // Records the current display rotation.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 selects the toolbar theme's primary colour.
        this.applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The info dialog. OK and cancel both clear showingTrackInfo so that a recreated
            // activity does not bring it back.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio264724.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio264724.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                // An indeterminate spinner. Cancelling it cancels a running lookup with
                // interruption and removes the dialog, so the next showDialog(3) builds it again.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Radio264724.this.trackInfoTask != null) {
                            Radio264724.this.trackInfoTask.cancel(true);
                            Radio264724.this.trackInfoTask = null;
                            Radio264724.this.pendingTrackInfoItem = null;
                            Radio264724.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With shareVisible the share item is pinned as an action with the share icon; otherwise
        // it is removed from the menu.
        if (this.shareVisible) {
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
        // The refresh item is kept only when the list is expandable, and a refresh requested
        // before the menu existed is started now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        this.findViewById(R.id.contentAdLayout);
        AdHelper.load();
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled and its item dropped, and the blink timer stops so
        // its runnable no longer changes the time view.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.blinkTimer.stop();
        this.audioService = null;
        // The playlist manager's receiver stays registered while the screen is stopped, so a
        // list loaded or expanded meanwhile is still taken.
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        // goto_current_track only shows a toast here.
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            this.setShuffleMode(Playlist.OrderMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            this.setShuffleMode(Playlist.OrderMode.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_off) {
            // The repeat items count as handled only when a playlist exists.
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.refresh) {
            // The list position is saved first, so refreshList can scroll back to it once the
            // expanded list arrives.
            this.saveListPosition();
            this.startPlaylistExpand();
            Radio264724.getTrackEventName();
            this.getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            handled = true;
        } else if (itemId == R.id.share) {
            // With a track in the service, the now-playing text is used unless it equals the
            // no_track string, and a shareable URI is appended. Example: the text "Hit" with a URI
            // gives the listening_to text for "Hit", a space, then the URI. Without a service
            // track the local current item goes through buildTrackLabel, and an empty result falls
            // back to the app name.
            String messageText = "";
            if (this.audioService != null && this.audioService.hasTrack()) {
                String title = this.audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                    messageText = this.getString(R.string.listening_to, title);
                }
                AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (messageText.length() > 0) {
                        messageText = messageText + " ";
                    }
                    messageText = messageText + currentItem.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                messageText = this.buildTrackLabel(this.playlist.getCurrentItem());
            }
            String shareText = messageText.length() == 0
                    ? this.getString(R.string.listening_to, AppHelper.getAppName(this, this.listIndexOverride)) : messageText;
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            this.startActivity(shareIntent);
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position, playback state and current row are saved each time the screen leaves
        // the foreground.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Dialog 2 is filled only while showingTrackInfo is set. Artist, album, year, stats
            // and description each show or hide their heading, divider and text together.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable, which runs after the
                        // dialog has laid out the new text.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio264724.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3 chooses a lookup by item type: a stream lookup for live streams, an asset
            // lookup for bundled files, and a remote lookup for everything else. Each task reports
            // back through a callback that closes the spinner and shows dialog 2.
            AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URI equals lastBadHtml skips the lookup, and the info dialog
                    // opens with empty stats.
                    if (this.differsFromLastBadHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        ShoutcastInfoCallback callback = new ShoutcastInfoCallback(this, item);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, StreamStats.empty());
                    return;
                }
                this.pendingTrackInfoItem = item;
                TrackInfoCallback callback = new TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    this.trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        String audioFolder = this.playlist != null ? this.playlist.folder : "Radio264724/radio_playlist_8";
                        // Example: folder "Radio264724/radio_playlist_8" and URI "a.mp3" open
                        // "Radio264724/radio_playlist_8/a.mp3"; a null or empty folder opens the
                        // URI alone.
                        String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the task and item are cleared and the
                        // error runnable shows the dialog with just the item's title and
                        // description.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new TrackInfoErrorRunnable(this, item));
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(callback);
                this.trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no item pending, for example after a restore that saved none, the spinner
            // closes and a toast reports the failure.
            if (this.handler != null) {
                this.handler.post(new NoTrackInfoRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from requestRingtonePermission and map to types 1, 2 and 4. An
        // empty result array, which the system returns when the prompt is interrupted, counts as a
        // denial. The pending pair is cleared for every code, including those handed to the
        // superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.queueRingtoneSet(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.queueRingtoneSet(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.queueRingtoneSet(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expandable list makes the restart call AdHelper.refresh.
        if (this.playlistExpandable) {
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog at save time, so a rotation brings the
        // reader back to the same place.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerMode(this);
        // Binding with the START action and BIND_AUTO_CREATE creates the service if it is not
        // running; the result arrives in audioServiceConnection.
        if (!this.serviceConnected && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev641680.app1045015.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered while its field is null and removed in onStop (the playlist
        // manager's in onDestroy).
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app1045015.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev641680.app1045015.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev641680.app1045015.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev641680.app1045015.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev641680.app1045015.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app1045015.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev641680.app1045015.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app1045015.Radio264724.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev641680.app1045015.Radio264724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev641680.app1045015.Radio264724.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev641680.app1045015.Radio264724.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev641680.app1045015.Radio264724.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Repaints the controls when a service is already connected.
        this.updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving.
        if (this.playlistExpandable && !Radio264724_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind is undone whether or not it has connected yet. bindRequested is reset with it so
        // onStart binds again.
        if (this.serviceConnected || this.bindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceConnected = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        // The cached views are dropped so they are looked up again after a restart, and the
        // refresh progress is collapsed; an expansion still running reports back through the
        // receiver that stays registered.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // A -1 swatch leaves the control background unchanged. The text colour goes to
        // applyToolbarColors, where -1 again means the theme's colour.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev641680.app1045015.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev641680.app1045015.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.mivorio.dev641680.app1045015.Radio264724.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService becomes false when there is no service, or when the service holds
                // a non-null list that does not match the playlist this screen had before the new
                // one arrived.
                if (Radio264724.this.audioService == null
                        || Radio264724.this.audioService.getPlaylist() != null
                        && !Radio264724.this.audioService.getPlaylist().isSameAs(Radio264724.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Radio264724.this.getStoredRepeatMode();
                Playlist.OrderMode orderMode = Radio264724.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio264724_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio264724.this.playlist = loadedPlaylist;
                    // Loaded playlists get the stored repeat mode and the order from
                    // getPlaylistMode, overriding the values they arrived with.
                    Radio264724.this.playlist.repeatMode = repeatMode;
                    Radio264724.this.playlist.orderMode = orderMode;
                    // After the sync, the list is redrawn and the manager is asked to save it.
                    Radio264724.this.syncPlaylistToAudioService(Radio264724.this.playlist);
                    Radio264724.this.refreshList();
                    Radio264724.this.savePlaylist();
                    if (updateService) {
                        Radio264724.this.audioService.setPlaylist(Radio264724.this.playlist);
                        Radio264724.this.audioService.playerType = 3;
                    }
                    Radio264724.isSeekable();
                    Radio264724.showsElapsedTime();
                    Radio264724.this.updateControls();
                    // A paused track on this list resumes flashing its time, as in
                    // onServiceConnected.
                    if (Radio264724.this.audioService != null && Radio264724.this.isCurrentPlaylistPlaying()
                            && Radio264724.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio264724.this.startBlinking();
                    }
                    Radio264724.isAudioCacheEnabled();
                }
                return;
            }
            // NOT_LOADED means no usable saved list, so the tracks are expanded from the resources
            // instead.
            if ("com.mivorio.dev641680.app1045015.Radio264724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio264724.this.startPlaylistExpand();
                return;
            }
            // Handled like PLAYLIST_LOADED except that nothing is saved here, since the expand
            // intent asked the manager to save after expanding. The refresh progress is hidden
            // whether or not a list came back.
            if ("com.mivorio.dev641680.app1045015.Radio264724.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio264724.this.audioService == null
                        || Radio264724.this.audioService.getPlaylist() != null
                        && !Radio264724.this.audioService.getPlaylist().isSameAs(Radio264724.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Radio264724.this.getStoredRepeatMode();
                Playlist.OrderMode orderMode = Radio264724.this.getPlaylistMode();
                Playlist expandedPlaylist = Radio264724_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio264724.this.playlist = expandedPlaylist;
                    Radio264724.this.playlist.repeatMode = repeatMode;
                    Radio264724.this.playlist.orderMode = orderMode;
                    Radio264724.this.syncPlaylistToAudioService(Radio264724.this.playlist);
                    Radio264724.this.refreshList();
                    if (updateService) {
                        Radio264724.this.audioService.setPlaylist(Radio264724.this.playlist);
                        Radio264724.this.audioService.playerType = 3;
                    }
                    Radio264724.isAudioCacheEnabled();
                }
                Radio264724.this.hideRefreshAction();
                return;
            }
            // PLAYLIST_SAVED needs no action. An ERROR with status ERROR_EXPANDING hides the
            // refresh progress, and valueOf throws for a status name that is not a PlaylistStatus
            // constant.
            if (!"com.mivorio.dev641680.app1045015.Radio264724.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev641680.app1045015.Radio264724.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Radio264724.this.hideRefreshAction();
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
            Radio264724.isAudioCacheEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service's playlist matches this one, so another
            // screen's playback does not change these controls.
            if (!Radio264724.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev641680.app1045015.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.STATE");
                intent.getIntExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button, stops the blinking, and
                    // puts the bar and time back to zero.
                    case Preparing:
                        if (Radio264724.this.audioService != null) {
                            Radio264724.this.setTrackTitle(Radio264724.this.audioService.getNowPlayingText());
                        }
                        Radio264724.this.updatePlayPauseButtons(true);
                        Radio264724.this.stopBlinking();
                        if (Radio264724.this.seekBar != null) {
                            Radio264724.this.seekBar.setProgress(0);
                        }
                        Radio264724.this.setTimeText("0:00");
                        break;
                    // Stopped resets progress and shows play. The title is blanked unless it
                    // already reads no_track.
                    case Stopped:
                        Radio264724.this.resetProgress();
                        Radio264724.this.updatePlayPauseButtons(false);
                        Radio264724.this.stopBlinking();
                        if (Radio264724.this.statusText != null
                                && !Radio264724.this.statusText.equals(Radio264724.this.getString(R.string.no_track))) {
                            Radio264724.this.setTrackTitle("");
                        }
                        break;
                    // Playing goes through updateControls, which also restarts the once-a-second
                    // progress updates.
                    case Playing:
                        Radio264724.isSeekable();
                        Radio264724.showsElapsedTime();
                        Radio264724.this.updateControls();
                        Radio264724.this.updatePlayPauseButtons(true);
                        Radio264724.this.stopBlinking();
                        break;
                    case Paused:
                        Radio264724.this.updatePlayPauseButtons(false);
                        Radio264724.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Each state change redraws the rows so their per-track state matches the service.
                RecyclerView.Adapter adapter = Radio264724.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A missing SEEK_POSITION extra counts as 0. Without a seek bar only the time text
            // changes.
            if ("com.mivorio.dev641680.app1045015.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio264724.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev641680.app1045015.extra.SEEK_POSITION", 0);
                    Radio264724.this.seekBar.setProgress(seekPosition);
                    Radio264724.this.setTimeText(Radio264724.formatTime(seekPosition));
                    return;
                }
                Radio264724.showsElapsedTime();
                int seekPosition = intent.getIntExtra("com.mivorio.dev641680.app1045015.extra.SEEK_POSITION", 0);
                Radio264724.this.setTimeText(Radio264724.formatTime(seekPosition));
                return;
            }
            // An empty or missing text becomes no_track. While the service is stopped and the
            // title is not already no_track, a new text is blanked, which keeps the cleared title
            // from the Stopped handler.
            if ("com.mivorio.dev641680.app1045015.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Radio264724.showsNowPlayingText();
                String text = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Radio264724.this.audioService != null
                            && Radio264724.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Radio264724.this.statusText != null
                            && !Radio264724.this.statusText.equals(Radio264724.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Radio264724.this.getString(R.string.no_track);
                }
                Radio264724.this.setTrackTitle(text);
                return;
            }
            // An ERROR message replaces the title; TRACK_CHANGED needs no action here.
            if (!"com.mivorio.dev641680.app1045015.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev641680.app1045015.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.ERROR_MESSAGE");
                if (error != null) {
                    Radio264724.this.setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist in the background. Saved entries
     * whose file is gone, or whose caching is off, become unsaved; downloaded entries become saved
     * or NONE. Queued entries are queued again when auto-download is on, and play states are
     * corrected from the service. doInBackground returns whether anything changed, and
     * onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads everything through it.
         */
        Radio264724 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                boolean keepCached = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isCurrent = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // A different list yields AudioItem.empty() as the current item, so no row is
                    // treated as the one playing.
                    AudioItem currentItem = isCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on each row, so onStop's cancel ends the walk early.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (!(keepCached && this.activity.isCachedFileAvailable(cacheItem.path))) {
                                        this.activity.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && this.activity.isCachedFileAvailable(cacheItem.path)) {
                                        this.activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued download is queued again only for a downloadable item
                                // that is not a live stream.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state comes from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused. In any other state the
                            // row is left as it is.
                            if (isCurrent && isCurrentItem) {
                                CacheItem.CacheState playState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setItemState(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the saved and downloaded states are reconciled, and
                    // play states are left untouched.
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (keepCached && this.activity.isCachedFileAvailable(cacheItem.path)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && this.activity.isCachedFileAvailable(cacheItem.path)) {
                                        this.activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list redraws only when the task was not cancelled, a record changed and the
            // RecyclerView exists.
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Links a stream lookup back to the activity. Both results and errors reach showTrackInfo,
     * which closes the spinner and opens dialog 2.
     */
    static final class ShoutcastInfoCallback implements ShoutcastInfoTask.ResultCallback {
        final Radio264724 radio;
        final AudioItem audioItem;

        ShoutcastInfoCallback(Radio264724 radio, AudioItem item) {
            this.radio = radio;
            this.audioItem = item;
        }

        @Override
        public final void onResult(StreamStats streamStats) {
            // The stats go to setTrackInfo, and a StreamStats.empty() result shows no figures.
            Radio264724.deliverTrackInfo(this.radio, this.audioItem, streamStats);
        }

        @Override
        public final void onError(String html, int jsonErrorCode) {
            // Only codes -3 and -1 keep the returned html; with any error the dialog opens without figures.
            if ((-3 == jsonErrorCode) || (-1 == jsonErrorCode))
                this.radio.lastBadHtml = html;
            Radio264724.deliverTrackInfo(this.radio, this.audioItem, StreamStats.empty());
        }
    }

    /**
     * Receives file metadata from the asset or remote lookup and opens dialog 2 directly, without
     * going through the handler.
     */
    static final class TrackInfoCallback implements InfoCallback {
        final Radio264724 radio;
        final AudioItem audioItem;

        TrackInfoCallback(Radio264724 radio, AudioItem item) {
            this.radio = radio;
            this.audioItem = item;
        }

        @Override
        public final void onTrackInfo(AudioFileMetaData info) {
            // Closes the spinner, fills every field, and sets showingTrackInfo before
            // showDialog(2), because onPrepareDialog reads them. Null metadata leaves artist,
            // album and year empty, which hides those sections.
            this.radio.removeDialog(3);
            this.radio.clearTrackInfo();
            this.radio.trackInfoTitle = this.audioItem.title;
            if (info != null) {
                this.radio.trackInfoArtist = info.artist;
                this.radio.trackInfoAlbum = info.album;
                this.radio.trackInfoYear = info.year;
            } else {
                this.radio.trackInfoArtist = "";
                this.radio.trackInfoAlbum = "";
                this.radio.trackInfoYear = "";
            }
            this.radio.trackInfoShoutcast = "";
            this.radio.trackInfoDescription = this.audioItem.description;
            this.radio.updateTrackInfoViews();
            this.radio.showingTrackInfo = true;
            this.radio.updateTrackInfoControls();
            this.radio.showDialog(2);
        }
    }

    /**
     * Posted after the asset cannot be opened. It shows the info dialog with the item's title and
     * description and no metadata, the same result as TrackInfoCallback with null info.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Radio264724 radio;
        final AudioItem audioItem;

        TrackInfoErrorRunnable(Radio264724 radio, AudioItem item) {
            this.radio = radio;
            this.audioItem = item;
        }

        @Override
        public final void run() {
            this.radio.removeDialog(3);
            this.radio.clearTrackInfo();
            this.radio.updateTrackInfoControls();
            this.radio.trackInfoTitle = this.audioItem.title;
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
            this.radio.trackInfoShoutcast = "";
            this.radio.trackInfoDescription = this.audioItem.description;
            this.radio.updateTrackInfoViews();
            this.radio.showingTrackInfo = true;
            this.radio.showDialog(2);
        }
    }

    /**
     * Posted when dialog 3 opens with no item pending; it closes the spinner and reports the
     * failure in a long toast.
     */
    static final class NoTrackInfoRunnable implements Runnable {
        final Radio264724 radio;

        NoTrackInfoRunnable(Radio264724 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            this.radio.removeDialog(3);
            Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
