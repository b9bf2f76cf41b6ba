/*
 * Shows a radio playlist in a RecyclerView and drives playback by binding to AudioService and
 * sending it play, pause, stop, previous and next intents. It learns the playback state back
 * through local broadcasts that AudioServiceReceiver handles. The playlist is either built
 * straight from resource arrays or loaded and expanded by the playlist manager service, whose
 * broadcasts PlaylistManagerReceiver turns into a new playlist for both the list and the service.
 * A track's context menu can open a track info dialog that is filled by async tasks, set the track
 * as a sound after a write-settings step and a storage-permission step, share it, or pass download
 * commands to the cache service. Shuffle and repeat modes are stored in shared preferences and
 * applied to both the screen's playlist and the service's. onStart binds and registers receivers,
 * onStop unbinds and unregisters most of them, and instance state carries the dialog and title
 * across recreation.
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
 * The activity serves as its own click listener, track click listener and context-menu listener,
 * so updateRecyclerView passes it three times to the PlaylistAdapter it creates.
 */
public class Shoutcastradio_1618492776_c0344baf2b extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Dialog ids go through showDialog, onCreateDialog and onPrepareDialog. The progress dialog id
     * starts a fetch, and the track info id displays its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * This request code is passed to startActivityForResult for the system write-settings screen
     * and matched again in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Starts as COLOR_NOT_SET. onCreate replaces it with the AppHelper result, which the share
     * fallback later passes back to AppHelper.getAppName.
     */
    int themeColor = COLOR_NOT_SET;
    /**
     * Together with pendingRingtoneType, this records one sound-setting action that waits on a
     * permission. It holds command code 1, 2 or 3, and -1 means nothing is pending. Every
     * permission path resets both fields to -1 once it ends.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the list position of the track that waits for permission, which setAsRingtone later
     * receives as its trackIndex. -1 means none.
     */
    private int pendingRingtoneType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created on first use and then reused by showToast, so a rapid run of shuffle or repeat
     * messages replaces the text shown rather than stacking separate toasts.
     */
    private Toast toast = null;

    /**
     * This starting value is overwritten by applyThemeColors whenever the toolbar theme attribute
     * resolves or a swatch colour arrives.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBinding is true from the bindService call until onStop. serviceConnected is true
     * between onServiceConnected and disconnect or onStop. onStart binds only when both are false.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * A null receiver field means that receiver is not registered. onStart creates and registers a
     * receiver only when its field is null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * These views are looked up lazily and cached. onStop clears trackTitleView and seekBar. A
     * null trackTitleView also tells updateNowPlaying to set the title again.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The sound-setting entries of the context menu are added only when these flags are true, and
     * onContextItemSelected checks them again.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * autoPlayTrack holds a track index taken from the launch intent, and -1 means no request.
     * updateRecyclerView or onServiceConnected consumes it, whichever runs first with both a
     * playlist and a bound service.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Flipped on every blink tick to alternate the elapsed-time label between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so runnables posted from task callbacks run on the thread that
     * created the activity. That is where dialogs are removed and shown.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * The last text given to setTrackTitle. It is saved in instance state and restored into the
     * title view by onCreate.
     */
    private String statusText;
    private AudioService audioService;
    private Playlist playlist;
    /**
     * needRefreshAction keeps the refresh item in the options menu. startProgressWhenReady records
     * a progress request made before that menu item existed.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private int swatchColor;
    /**
     * True when Playlist.isExpandable reports that the resource track arrays need expanding. In
     * that case the playlist comes from the manager service and is saved to a file in onStop.
     */
    private boolean playlistExpandable;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheConnectionState cacheConnectionState;
    /**
     * Set while the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retaining;
    private CacheSyncTask cacheSyncTask;
    private static boolean initialized = true;

    /**
     * trackInfo fields hold the content of the track info dialog. They are written by
     * fillTrackInfo or the tag callback, read by onPrepareDialog and saved in instance state.
     * trackInfoItem is non-null only while a fetch is pending.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    InfoTask infoTask;
    /**
     * The URI of the last live stream whose stats fetch ended with error code -1 or -3.
     * differsFromLastBadHtml compares against it so that stream's stats are not fetched again.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    private MenuItem refreshItem;

    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Delegates to the shared ParentChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1618492776_c0344baf2b_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The view id picks the action. Play, pause and stop are sent to the service as intents on its
     * own class. Previous and next go through the service only when it already holds this
     * playlist. Otherwise they just move the local index and redraw the list.
     */
    @Override
    public void onClick(View view)
    {
        Intent intent;
        if(view == null)
            return;
        int resId = view.getId();
        if(resId == R.id.play) {
            // Before the play intent is sent, the service is given this screen's playlist and
            // player type 3. The intent carries the current index, or 0 when there is no playlist.
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev641680.app1045015.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else
        if(resId == R.id.pause) {
            if(audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else
        if(resId == R.id.stop) {
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else
        if(resId == R.id.prev) {
            // isPlaylistPlaying is true only when the service holds this playlist, so the previous
            // action plays another track only in that case. Otherwise the highlighted row moves
            // and nothing starts playing.
            if(isPlaylistPlaying())
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            else
            if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if(resId == R.id.next) {
            if(isPlaylistPlaying())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else
            if(playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if(resId == R.id.indicator_shuffle) {
            // The current mode comes from getOrderMode, which prefers the stored preference, so
            // the toggle flips the stored mode even when the playlist differs.
            if(getOrderMode() == Playlist.OrderMode.SEQUENTIAL)
                setShuffleMode(Playlist.OrderMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.OrderMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else
        if(resId == R.id.indicator_repeat)
        {
            // Each tap moves repeat one step: OFF, then ONE_TRACK, then ALL_TRACKS, then OFF
            // again. With no playlist the cycle starts from OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(repeatMode) {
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
    public void onTrackClicked(int position)
    {
        // A negative position, which the adapter may report for a row no longer bound, is ignored.
        if(position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private static String getEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Each entry's item id is the track position and its group id is a COMMAND_ constant.
     * onContextItemSelected decodes them that way. An invalid position or missing playlist leaves
     * the menu empty.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if(playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem audioitem = playlist.getItem(position);
        if(audioitem != null) {
            menu.setHeaderTitle(audioitem.title);
            // Track info is offered only when the item exists. Without an item the header falls
            // back to the generic title.
            menu.add(COMMAND_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio. hasPhoneService treats a missing
        // TelephonyManager as having one.
        if(ringtoneAllowed && hasPhoneService())
            menu.add(COMMAND_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        if(notificationAllowed)
            menu.add(COMMAND_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        if(alarmAllowed)
            menu.add(COMMAND_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        if(shareAllowed)
            menu.add(COMMAND_SHARE, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private SharedPreferences getPrefs() {
        // Mode 0 is MODE_PRIVATE. This named preferences file holds the PLAYLIST_MODE and
        // REPEAT_MODE choices.
        return getSharedPreferences("com.mivorio.dev641680.app1045015.AudioActivity", 0);
    }

    /**
     * Precedence is the stored preference, then the screen playlist's mode, then the service's,
     * then SEQUENTIAL. A stored name that is not an OrderMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.OrderMode getOrderMode()
    {
        String modeName = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.OrderMode mode = modeName != null ? Playlist.OrderMode.valueOf(modeName) : null;
        if(mode == null) {
            if(playlist != null)
                mode = playlist.orderMode;
            else
            if(audioService != null)
                mode = audioService.getOrderMode();
            else
                mode = Playlist.OrderMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode getStoredRepeatMode()
    {
        String modeName = getPrefs().getString("REPEAT_MODE", null);
        // With nothing stored, repeat defaults to OFF.
        return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
    }

    /**
     * Reads from the activity's own preferences, which saveListState writes, and scrolls to the
     * saved first visible row. The default is the top.
     */
    private void restoreListIndex()
    {
        SharedPreferences sharedpreferences = getPreferences(0);
        if(sharedpreferences == null)
            return;
        int listIndex = sharedpreferences.getInt("listIndex", 0);
        if(layoutManager != null)
            layoutManager.scrollToPosition(listIndex);
    }

    /**
     * Creates the adapter on first use and only swaps its playlist afterwards. It then runs any
     * pending auto-play once both a playlist and a service exist. If either is missing, the
     * request stays pending for onServiceConnected.
     */
    private void updateRecyclerView() {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1618492776_c0344baf2b));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // The && binds tighter, so the condition reads "stopped, or paused on another
                // playlist". If the service is paused on this same playlist, the requested track
                // is not restarted. The request is consumed either way.
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                if(!autoPlayPending)
                    return;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Stores the first fully visible row, along with the playback state name and current index
     * when there is a playlist. commit writes synchronously before onPause returns.
     */
    private void saveListState() {
        int firstVisible;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        if(layoutManager == null)
            return;
        firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, for example when the list is empty. It is stored as 0.
        if(firstVisible == -1)
            firstVisible = 0;
        prefs = getPreferences(0);
        if(prefs == null)
            return;
        editor = prefs.edit();
        if(editor == null)
            return;
        editor.putInt("listIndex", firstVisible);
        if(playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    private boolean isPlaylistPlaying()
    {
        // Compares playlist identity through isSameAs, not audio activity. The result is true
        // while the service holds this playlist, even when it is stopped or paused.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // From API 23, changing system sounds needs the user to grant write-settings access. Older
        // versions allow it without asking.
        if(Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasPhoneService()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone.
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        // Setting a sound needs shared storage mounted for read and write.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // True when the cache service has a file for this path on disk.
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * Runs on return from the system write-settings screen. If access was granted and an action is
     * pending, it continues to the storage-permission step. If access was refused, the pending
     * action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == REQUEST_WRITE_SETTINGS) {
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingRingtoneType != -1)
                    handleStoragePermission(pendingRequestCode, pendingRingtoneType);
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The item id is the track position and the group id is the command, as set in
     * onCreateTrackContextMenu. An id of -1 is not one of ours and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int position;
        position = menuitem.getItemId();
        if(position == -1)
            return super.onContextItemSelected(menuitem);
        int cmd = menuitem.getGroupId();
        // The progress dialog is shown first. onPrepareDialog then starts the fetch for
        // trackInfoItem. The command counts as handled even when no item is found.
        if(cmd == COMMAND_TRACK_INFO) {
            if(playlist != null) {
                AudioItem audioitem = playlist.getItem(position);
                if(audioitem != null) {
                    trackInfoItem = audioitem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch(cmd) {
            // Command codes 1, 2 and 3 become request codes. handleStoragePermission and
            // onRequestPermissionsResult later map them to sound types 1, 2 and 4. The track
            // position travels alongside in pendingRingtoneType.
            case COMMAND_RINGTONE:
                if(ringtoneAllowed) {
                    if(canWriteSettings()) {
                        handleStoragePermission(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                }
                break;

            case COMMAND_NOTIFICATION:
                if(notificationAllowed) {
                    if(canWriteSettings()) {
                        handleStoragePermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                }
                break;

            case COMMAND_ALARM:
                if(alarmAllowed) {
                    if(canWriteSettings()) {
                        handleStoragePermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                }
                break;

            // The share text comes from buildListeningText. An empty result falls back to
            // "listening to" with the app name. Errors show a toast and no chooser starts.
            case COMMAND_SHARE:
                if(shareAllowed) {
                    Intent intent = null;
                    if(playlist != null) {
                        AudioItem audio = playlist.getItem(position);
                        if(audio != null) {
                            String text = buildListeningText(audio);
                            if(text.length() == 0) {
                                String appName = AppHelper.getAppName(this, themeColor);
                                text = getString(R.string.listening_to, new Object[] {
                                        appName
                                });
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null)
                        startActivity(intent);
                }
                break;

            // Only downloadable, non-live items qualify. The cache service receives a
            // PendingIntent that starts playback of this position once the download ends. Every
            // PendingIntent takes a fresh request code from NotificationIds, because intents that
            // differ only in extras would otherwise match and overwrite each other.
            case COMMAND_DOWNLOAD_AND_PLAY:
            {
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = NotificationIds.next();
                        Playlist cachePlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev641680.app1045015.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 3);
                        if(cachePlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYLIST_ID", cachePlaylist.id);
                        }
                        // The play intent also carries the playlist id, the manager's action
                        // prefix and a PendingIntent that reloads the playlist file, so the
                        // service can rebuild the list if this screen is gone.
                        playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1618492776_c0344baf2b_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.TITLE", title);
                        }
                        Intent loadIntent = Shoutcastradio_1618492776_c0344baf2b_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1618492776_c0344baf2b_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(playPendingIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with auto-play and the play PendingIntent starts the service.
                            if(cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev641680.app1045015.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY_INTENT", playPendingIntent);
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

            case COMMAND_DOWNLOAD:
            {
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service, the download goes through an intent with
                        // auto-play off. With one, it is added to its queue.
                        if(cacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev641680.app1045015.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }

            case COMMAND_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service. There is no intent fallback here.
                if(playlist != null && cacheService != null) {
                    AudioItem audio = playlist.getItem(position);
                    if(audio != null)
                        cacheService.cancelDownload(audio.uri);
                }
                break;

            case COMMAND_PLAY:
            case COMMAND_PLAY2:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track. A menu on any other row does nothing.
            case COMMAND_PAUSE:
                if(audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case COMMAND_STOP:
                if(audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case COMMAND_REMOVE_FROM_CACHE:
            {
                if(audioService != null && playlist != null) {
                    boolean changed = false;
                    // If the row is the track now playing, playback stops before its cache size is
                    // cleared. Otherwise only the size is cleared, and that needs the cache
                    // service. The list redraws only when something changed.
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if(cacheService != null)
                            cacheService.setItemSize(playlist.getItemUri(position), 0);
                        changed = true;
                    } else
                    if(cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if(changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case COMMAND_DELETE_CACHE_ITEM:
                if(playlist != null) {
                    AudioItem audio = playlist.getItem(position);
                    if(audio != null) {
                        // Deletion uses the bound service if there is one, and otherwise a DELETE
                        // intent naming the item URI.
                        if(cacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev641680.app1045015.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", audio.uri);
                            startService(cacheIntent);
                        } else {
                            cacheService.deleteCachedFile(audio.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuitem);
        }
        return true;
    }

    /**
     * Builds "title (artist, album, year)" and skips the missing parts. For example, title "Song",
     * artist "A", no album and year "1999" give "Song (A, 1999)". A shareable URI is added after a
     * space. Without a title only the URI is used. An empty result stays "" so callers can fall
     * back.
     */
    private String buildListeningText(AudioItem item) {
        String sub = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    sub = title + " (";
                    if(hasArtist) {
                        sub = sub + artist;
                        if(hasAlbum) {
                            sub = sub + ", " + album;
                        }
                        if(hasYear)
                            sub = sub + ", " + year;
                    } else {
                        if(hasAlbum) {
                            sub = sub + album;
                            if(hasYear)
                                sub = sub + ", "+ year;
                        } else
                        if(hasYear)
                            sub = sub + year;
                    }
                    sub = sub + ")";
                } else {
                    sub = title;
                }
                if(item.hasShareableUri()) {
                    if(sub.length() > 0)
                        sub = sub + " ";
                    sub = sub + item.uri;
                }
            } else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0)
                    sub = item.uri;
            }
        }
        return sub.length() > 0 ? getString(R.string.listening_to, new Object[] {
                sub
        }) : "";
    }

    /**
     * Sets up controls and the list, restores dialog and title state, and starts obtaining the
     * playlist. Service binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1618492776_c0344baf2b_activity_title);
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if(viewStub != null) {
            // With the inflated id set to NO_ID, the inflated root keeps the id from its own
            // layout. If inflation yields nothing, the stub is hidden.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View v = viewStub.inflate();
            if(v == null)
                viewStub.setVisibility(View.GONE);
        }

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        if(stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);
        // The layout must contain the recycler view, since it is used here without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(themeColor == COLOR_NOT_SET)
            themeColor = AppHelper.getAppNameResId(this);
        boolean showingOrGettingTrackInfo;
        // The keys read here must match those written in onSaveInstanceState. A pending fetch item
        // also counts as showing info, which later selects a zero max age for the playlist load.
        if(savedState != null) {
            showingOrGettingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingOrGettingTrackInfo;
            lastBadHtml = savedState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null)
                showingOrGettingTrackInfo = true;
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            showingOrGettingTrackInfo = false;
        }
        Intent intent = getIntent();
        if(intent != null) {
            // Auto-play is taken only on a fresh launch that did not come from a notification, so
            // recreation or tapping the player notification does not restart a track.
            if(savedState == null && !intent.getBooleanExtra("fromNotification", false))
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // If the manager is not already loading, an expandable playlist is requested from it. The
        // reply comes through the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Otherwise the
        // playlist is built at once from resource arrays.
        if(!Shoutcastradio_1618492776_c0344baf2b_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1618492776_c0344baf2b_track_types,
                    R.array.Shoutcastradio_1618492776_c0344baf2b_track_files);
            if(playlistExpandable) {
                long maxAgeMilliseconds;
                needRefreshAction = true;
                Intent loadIntent;
                // A saved file up to a day old is accepted normally. While the track info dialog
                // is being restored, the max age passed is 0 instead.
                if(!showingTrackInfo && !showingOrGettingTrackInfo)
                    maxAgeMilliseconds = DAY_IN_MILLISECONDS;
                else
                    maxAgeMilliseconds = 0L;
                loadIntent = new Intent("com.mivorio.dev641680.app1045015.Shoutcastradio_1618492776_c0344baf2b.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1618492776_c0344baf2b_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", "Shoutcastradio_1618492776_c0344baf2b_playlist.json");
                loadIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
                startService(loadIntent);
            } else {
                // The resource-built playlist takes the stored shuffle and repeat modes. It takes
                // the class name as its id, and isSameAs comparisons with the service's playlist
                // depend on that id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Shoutcastradio_1618492776_c0344baf2b/radio_playlist_6";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(
                        this,
                        R.array.Shoutcastradio_1618492776_c0344baf2b_track_files,
                        R.array.Shoutcastradio_1618492776_c0344baf2b_track_titles,
                        R.array.Shoutcastradio_1618492776_c0344baf2b_track_descriptions,
                        R.array.Shoutcastradio_1618492776_c0344baf2b_track_types
                );
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.orderMode = getOrderMode();
                resourceBuilder.repeatMode = getStoredRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                updateRecyclerView();
            }
        } else {
            // A load is already running, so the playlist will arrive by broadcast. Only a fresh
            // start recomputes expandability, and progress is shown if the manager is expanding.
            if(savedState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1618492776_c0344baf2b_track_types,
                        R.array.Shoutcastradio_1618492776_c0344baf2b_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Shoutcastradio_1618492776_c0344baf2b_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdHelper.load();
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();
        // -1 tells applyThemeColors to take the primary colour from the toolbar theme attribute.
        applyThemeColors(-1);
    }

    /**
     * Both dialogs are managed. The info dialog inflates a fresh view each time it is created. OK
     * or cancel clears showingTrackInfo so it is not restored after rotation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                        (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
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
                // Cancelling the progress dialog stops the running task and removes the dialog, so
                // the next showDialog builds and prepares a fresh one. If no task is set,
                // cancelling does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if(infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * For the info dialog, the stored fields are copied into the view. Each section's heading,
     * divider and text are shown only when that text is non-empty. For the progress dialog, the
     * fetch for trackInfoItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO:
                View artistHeading;
                View artistLine;
                TextView artistView;
                View albumHeading;
                View albumLine;
                TextView albumView;
                View yearHeading;
                View yearLine;
                TextView yearView;
                View shoutcastHeading;
                View shoutcastLine;
                TextView shoutcastView;
                View descriptionHeading;
                View descriptionLine;
                TextView descriptionView;
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if(!showingTrackInfo || trackInfoView == null)
                    break;
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if(titleView != null) {
                    String title;
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        title = trackInfoTitle;
                    else
                        title = getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }

                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(artistView != null)
                        artistView.setVisibility(View.GONE);
                }
                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if(albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if(albumView != null)
                        albumView.setVisibility(View.GONE);
                }
                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if(yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if(yearView != null)
                        yearView.setVisibility(View.GONE);
                }
                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }
                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                            scrollView.post(new Runnable() {

                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if(descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem audioItem = trackInfoItem;
                if(audioItem != null) {
                    // Live streams get server stats unless this URI last failed as a bad page. In
                    // that case the dialog opens at once with empty stats. Other items get their
                    // tags read from an asset or a remote file.
                    if(audioItem.type.isLiveStream()) {
                        if(differsFromLastBadHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            ShoutcastInfoTask.ResultCallback statsListener = new ShoutcastInfoTask.ResultCallback() {
                                @Override
                                public void onResult(StreamStats stats) {
                                    prepareTrackInfo(audioItem, stats);
                                }

                                @Override
                                public void onError(String uri, int code) {
                                    // A page that is no status page is remembered, so it is not
                                    // fetched again; the dialog opens without stats.
                                    if(code == -1 || code == -3)
                                        lastBadHtml = uri;
                                    prepareTrackInfo(audioItem, StreamStats.empty());
                                }
                            };
                            ShoutcastInfoTask statsTask = new ShoutcastInfoTask(statsListener);
                            // The task is kept in infoTask so cancelling the progress dialog or
                            // onDestroy can stop it.
                            infoTask = statsTask;
                            statsTask.execute(new String[] {audioItem.uri});
                        } else
                        {
                            prepareTrackInfo(audioItem, StreamStats.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        InfoCallback tagListener = new InfoCallback() {
                            @Override
                            public void onTrackInfo(AudioFileMetaData info) {
                                // No tags (null) leave the item's title and empty fields.
                                final String title = info != null ? info.title : "";
                                final String artist = info != null ? info.artist : "";
                                final String album = info != null ? info.album : "";
                                final String year = info != null ? info.year : "";
                                // Clearing trackInfoItem right away means onSaveInstanceState no
                                // longer records a pending fetch once the result is in.
                                infoTask = null;
                                trackInfoItem = null;
                                if(handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            // An empty tag title falls back to the item's own
                                            // title. The stream-stats section is blanked for file
                                            // tracks.
                                            trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                            }
                        };
                        if(audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(tagListener);
                            infoTask = task;
                            try {
                                String uri = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : "Shoutcastradio_1618492776_c0344baf2b/radio_playlist_6";
                                // The asset path is the folder, a slash and the item URI. For
                                // example, folder "f" and URI "a.mp3" give "f/a.mp3". A null or
                                // empty folder leaves the URI alone.
                                String assetName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                task.execute(new AssetFileDescriptor[] {
                                        getAssets().openFd(assetName)
                                });
                            }
                            catch(IOException exc) {
                                // If the asset cannot be opened, the fetch is abandoned. The
                                // dialog is removed and an error toast shows through the handler.
                                exc.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if(handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Shoutcastradio_1618492776_c0344baf2b.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                        }
                                    });
                            }
                        } else {
                            RemoteInfoTask rti = new RemoteInfoTask(tagListener);
                            infoTask = rti;
                            rti.execute(new String[] {audioItem.uri});
                        }
                    }
                } else
                if(handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Shoutcastradio_1618492776_c0344baf2b.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                break;
        }
    }

    /**
     * Clears the pending fetch state at once, then on the handler swaps the progress dialog for
     * the info dialog, filled from the item and the stats.
     */
    private void prepareTrackInfo(final AudioItem item, final StreamStats stats) {
        infoTask = null;
        trackInfoItem = null;
        if(handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(item.uri);
                }
            });
    }

    private void fillTrackInfo(AudioItem item, StreamStats stats) {
        String shoutcastInfo;
        // The empty check compares by reference with the object StreamStats.empty() returns. With
        // real stats, the title gets the current song on a line after a blank line, and the stats
        // section lists the online status, listener counts and bitrate.
        if(stats != null && stats != StreamStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if(stats.getSongTitle().length() > 0)
                trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
            else
                trackInfoTitle = item.title;
            // A non-zero status reads as online and zero as offline. Each value goes on its own
            // line using the platform line separator.
            shoutcastInfo = new StringBuilder()
                    .append(getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Stream items have no tags, so artist, album and year are cleared and those sections
        // hide.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A colour of -1 means no swatch. Otherwise the controls panel gets the swatch background. The
     * secondary colour is then passed to applyThemeColors as the new primary tint.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int secondaryColor) {
        if(color != -1) {
            swatchColor = color;
            final LinearLayout panel = (LinearLayout)findViewById(R.id.music_controls);
            if(panel != null)
                panel.setBackgroundColor(swatchColor);
        }
        applyThemeColors(secondaryColor);
    }

    private boolean differsFromLastBadHtml(String fileUri) {
        // A null URI gives false, so it is treated like the last bad page and no stats fetch
        // starts.
        return fileUri != null &&
                !fileUri.equals(lastBadHtml);
    }

    /**
     * The share item is forced into the toolbar with its icon, or removed. The refresh item is
     * kept only when needRefreshAction is set, and any progress requested earlier starts once it
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // showRefreshProgress ran before the menu existed and only set startProgressWhenReady.
            // The progress starts now that refreshItem is known.
            if(startProgressWhenReady)
                showRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdHelper.load();
    }

    @Override
    public void onDestroy()
    {
        // A running info task is cancelled and the blink timer stopped before the activity goes.
        // The service reference is dropped because unbinding already happened in onStop.
        if(infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        blinkController.stop();
        audioService = null;
        // The playlist manager's receiver stays registered while the screen is stopped, so a
        // list loaded or expanded meanwhile is still taken.
        if(playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Refresh saves the list position, then has the manager expand the resource tracks again. The
     * shuffle items return false, so the superclass also gets them. Repeat items count as handled
     * only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch(item.getItemId()) {
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
            {
                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                // Always answers with the "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.OrderMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.OrderMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String text = "";
                // Share text prefers the service's now-playing text, unless that text is the "no
                // track" placeholder, plus a shareable URI. Without a service track it uses the
                // screen's current item. If still empty, it falls back to the app name.
                if(audioService != null && audioService.hasTrack()) {
                    String titleText = audioService.getNowPlayingText();
                    if(titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, new Object[] {
                            titleText
                        });
                    AudioItem item2 = audioService.getCurrentItem();
                    if(item2 != null && item2.hasShareableUri()) {
                        if(text.length() > 0)
                            text = text + " ";
                        text = text + item2.uri;
                    }
                } else
                if(playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }
                if(text.length() == 0) {
                    String appName = AppHelper.getAppName(this, themeColor);
                    text = getString(R.string.listening_to, new Object[] {
                        appName
                    });
                }
                Intent share = new Intent("android.intent.action.SEND");
                share.setType("text/plain");
                share.putExtra("android.intent.extra.TEXT", text);
                startActivity(share);
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if(handled)
            return true;
        else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saved on every pause, so restoreListIndex in the next updateRecyclerView returns to the
        // same row.
        saveListState();
        retaining = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 map to sound types 1, 2 and 4, as in handleStoragePermission. A
     * first grant result of 0 means granted. The pending action is cleared after any result,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0)
                    setAsRingtone(pendingRingtoneType, 1);
                break;

            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0)
                    setAsRingtone(pendingRingtoneType, 2);
                break;

            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0)
                    setAsRingtone(pendingRingtoneType, 4);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Ads refresh on return only for the expandable playlist.
        if(playlistExpandable)
            AdHelper.refresh();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * With -1, the primary colour is read from the toolbar theme attribute. If that attribute is
     * missing, primaryColor keeps its previous value. The secondary colour is derived from the
     * primary through the same theme. Only the primary tints the controls and the time and title
     * text.
     */
    private void applyThemeColors(int color) {
        if(color == -1) {
            int toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                color = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int theme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if(theme != 0)
            secondaryColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemedContext(this, theme), primaryColor);
        ImageView v = (ImageView)findViewById(R.id.play);
        if(v != null)
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView)findViewById(R.id.pause);
        if(v != null)
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null)
            textView.setTextColor(primaryColor);
        TextView textView2 = (TextView)findViewById(R.id.time_current);
        if(textView2 != null)
            textView2.setTextColor(primaryColor);
        v = (ImageView)findViewById(R.id.stop);
        if(v != null)
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match those read in onCreate. The dialog scroll offset is read only while the
     * info dialog is showing. Otherwise the last stored trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if(sv != null) {
                trackInfoScrollY = sv.getScrollY();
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

    /**
     * The checks run in order: storage mounted, a playlist, a valid index, not a live stream, and
     * a phone radio for type 1. Each failure shows a toast naming the sound type. If all pass,
     * SetRingtoneService receives the item, folder and type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if(isExternalStorageMounted()) {
            if(playlist != null) {
                AudioItem audioItem = null;
                if(playlist.isValidIndex(trackIndex))
                    audioItem = playlist.getItem(trackIndex);
                if(audioItem != null) {
                    if(audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                            getRingtoneTypeName(ringtoneType)
                        }), Toast.LENGTH_LONG).show();
                    } else
                    if(!hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneServiceIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneServiceIntent.putExtra("com.mivorio.dev641680.app1045015.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneServiceIntent.putExtra("com.mivorio.dev641680.app1045015.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneServiceIntent.putExtra("com.mivorio.dev641680.app1045015.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneServiceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getRingtoneTypeName(ringtoneType)
            }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only types 1, 2 and 4 have names, and any other value throws. The callers pass only these
     * three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch(ringtoneType) {
            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }

    /**
     * Binds to the service with BIND_AUTO_CREATE, which creates it if needed, unless a bind is
     * already made or pending. The audio and ringtone receivers are registered anew each start.
     * The playlist receiver is registered only when none exists, because it is kept across onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerMode(this);
        if(!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev641680.app1045015.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter filter;
        if(audioReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev641680.app1045015.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev641680.app1045015.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev641680.app1045015.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev641680.app1045015.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev641680.app1045015.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
        if(ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev641680.app1045015.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev641680.app1045015.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if(playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev641680.app1045015.Shoutcastradio_1618492776_c0344baf2b.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev641680.app1045015.Shoutcastradio_1618492776_c0344baf2b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev641680.app1045015.Shoutcastradio_1618492776_c0344baf2b.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev641680.app1045015.Shoutcastradio_1618492776_c0344baf2b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev641680.app1045015.Shoutcastradio_1618492776_c0344baf2b.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // If the service is already connected, the title, time and buttons catch up with it. On a
        // first bind this returns early, and onServiceConnected updates them.
        updateNowPlaying();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // An expandable playlist is written to its file unless the manager is already saving it.
        if(playlistExpandable &&
           !Shoutcastradio_1618492776_c0344baf2b_PlaylistManager.isSaving(this))
            savePlaylistFile();
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The service is unbound whenever a bind was made, connected or not. Both flags are reset
        // so the next onStart binds again.
        if(serviceConnected || serviceBinding) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        if(audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Dropping these views makes updateNowPlaying set the title again, and makes
        // progressRunnable use the time view path until the seek bar is looked up anew.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    private void setTimeText(String s) {
        if(timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if(timeCurrentView != null)
            timeCurrentView.setText(s);
    }

    /**
     * Hands the manager an empty playlist carrying this screen's folder, order mode, repeat OFF
     * and id. The EXPAND intent then names the resource arrays to fill it from. The manager saves
     * after expanding and answers with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev641680.app1045015.Shoutcastradio_1618492776_c0344baf2b.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1618492776_c0344baf2b_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Shoutcastradio_1618492776_c0344baf2b/radio_playlist_6";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.orderMode = getOrderMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Shoutcastradio_1618492776_c0344baf2b_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1618492776_c0344baf2b_track_files);
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1618492776_c0344baf2b_track_titles);
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1618492776_c0344baf2b_track_descriptions);
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1618492776_c0344baf2b_track_types);
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", "Shoutcastradio_1618492776_c0344baf2b_playlist.json");
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * If the refresh item is not created yet, the request is remembered and onCreateOptionsMenu
     * starts the progress once the item exists.
     */
    private void showRefreshProgress()
    {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if(refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    // Shows the elapsed time steadily again after it was blinking.
    private void stopBlinking() {
        // The view must already be known, since the blink may have left it invisible and this puts
        // it back.
        if(blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if(blinkController != null)
            blinkController.start();
    }

    private void resetProgress() {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        // The seek bar is looked up if needed, then both the bar and the time text return to zero.
        setTimeText("0:00");
    }

    // Brings the service's playlist in line with a newly loaded one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if(serviceList != null) {
                Playlist.ensureLoaded();
                if(serviceList != playlist) {
                    if(!serviceList.isSameAs(newPlaylist))
                        return;
                    int trackIndex = serviceList.getCurrentIndex();
                    // The service's index is kept only if the item there is still the track
                    // playing. Otherwise the item is searched for, first as an item and then by
                    // URI. Not finding it leaves the new list's index unchanged.
                    if(trackIndex == -1 || !AudioItem.isSameTrack(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if(serviceItem != null) {
                            trackIndex = newPlaylist.indexOf(serviceItem);
                            if(trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // The new list takes over the service's playback state, then replaces the
                // service's playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Moves the local index, then plays only if the adapter has an item there and a service is
     * bound. The cached title view is cleared so updateNowPlaying writes the new title. Without a
     * connection, a bind with the same intent is started.
     */
    private void playTrack(int trackIndex)
    {
        if(playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if(audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev641680.app1045015.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if(!serviceConnected) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText records the text so onSaveInstanceState can restore it after recreation.
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void showToast(String message) {
        // Null or empty messages are ignored. Otherwise the single reused toast changes its text
        // and shows again.
        if(message != null &&
           message.length() > 0) {
            if(toast == null)
                toast = Toast.makeText(this, "",Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean fromStateChange)
    {
        boolean playlistPlaying;
        // Pause shows and play hides only when the caller reports playing and the service holds
        // this playlist. Any other case shows play.
        playlistPlaying = fromStateChange && isPlaylistPlaying();
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        if(playlistPlaying)
            playButton.setVisibility(View.GONE);
        else
            playButton.setVisibility(View.VISIBLE);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        if(playlistPlaying)
            pauseButton.setVisibility(View.VISIBLE);
        else
            pauseButton.setVisibility(View.GONE);
    }

    /**
     * The order mode goes to the screen's playlist and the service's playlist, then into
     * preferences so getOrderMode returns it next time. A null message stays silent, as on the
     * options-menu path.
     */
    private void setShuffleMode(Playlist.OrderMode orderMode, String statusMessage) {
        SharedPreferences prefs;
        if(playlist != null)
            playlist.orderMode = orderMode;
        Playlist audioPlaylist = null;
        if(audioService != null)
            audioPlaylist = audioService.getPlaylist();
        if(audioPlaylist != null)
            audioPlaylist.orderMode = orderMode;
        prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", orderMode.name());
                editor.commit();
            }
        }
        if(statusMessage != null && statusMessage.length() > 0)
            showToast(statusMessage);
    }

    /**
     * Sets the mode through the service and on the screen's playlist, and stores it for
     * getStoredRepeatMode. A null message is silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        SharedPreferences prefs;
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;
        prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(statusMessage != null && statusMessage.length() > 0)
            showToast(statusMessage);
    }

    /**
     * Records the pending action first. If storage permission is missing, it shows a rationale
     * dialog or asks the system directly, and onRequestPermissionsResult completes the action. If
     * permission is already granted, the sound is set now and the pending action cleared.
     */
    private void handleStoragePermission(int requestCode, int ringtoneType) {
        int permissionCheck;
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if(permissionCheck != 0){
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Button value -1 is the positive button, which asks the system
                                // using the pending request code. -2, the negative button, or any
                                // other value abandons the action.
                                switch (which) {
                                    case -2:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        return;
                                    case -1:
                                        ActivityCompat.requestPermissions(Shoutcastradio_1618492776_c0344baf2b.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch(requestCode) {
            case 1:
                setAsRingtone(ringtoneType, 1);
                break;
            case 2:
                setAsRingtone(ringtoneType, 2);
                break;
            case 3:
                setAsRingtone(ringtoneType, 4);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Opens the system screen where the user allows this package to change system settings. The
     * answer comes back to onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;
                            case -1:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev641680.app1045015"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the which value. Back or
        // tapping outside goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Does nothing unless the service holds this playlist. The title is set only when no title
     * view is cached. If the service is playing, progressRunnable is scheduled one second later,
     * and it then reposts itself.
     */
    private void updateNowPlaying()
    {
        if(audioService == null || !isPlaylistPlaying())
            return;
        int currentPosition;
        if(audioService.hasTrack()) {
            if(trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());
            currentPosition = audioService.getPosition();
            // A position of -1 means the service has none to report, which shows as "0:00".
            if(currentPosition != -1)
                setTimeText(TimeFormatter.format(currentPosition));
            else
                setTimeText("0:00");
            if(audioService.isPlaying() && timeCurrentView != null)
                timeCurrentView.postDelayed(progressRunnable, 1000L);
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private void savePlaylistFile() {
        // The manager reads the playlist from its static slot, so the slot is filled just before
        // the SAVE intent.
        Intent intent = new Intent("com.mivorio.dev641680.app1045015.Shoutcastradio_1618492776_c0344baf2b.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1618492776_c0344baf2b_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", "Shoutcastradio_1618492776_c0344baf2b_playlist.json");
        Shoutcastradio_1618492776_c0344baf2b_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * On connect, it takes the service object from the binder and refreshes the display, blinking
     * if paused. If the service's playlist is the same list, the screen adopts that object so both
     * share one list. If the service has none, it is given this screen's list. Then any pending
     * auto-play runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder iservice) {
            audioService = (AudioService)((ServiceBinder)iservice).serviceRef.get();
            serviceConnected = true;
            updateNowPlaying();
            if(audioService != null &&
                    isPlaylistPlaying() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if(playlist != null &&
                    audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if(serviceList != null && serviceList.size() != 0) {
                    if(playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // As in updateRecyclerView, a requested track starts only if the service is
                // stopped, or paused on another playlist. The request is consumed either way.
                if(autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Here the pending flag plays track 0 whatever the service is doing.
                if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentname) {
            // Only the flag changes, and audioService keeps its last reference.
            serviceConnected = false;
        }
    };


    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentname, IBinder service) {
            // Once connected, the cache service switches to its shared cache file and merges this
            // screen's own cache file into it.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.loadAndMerge("Shoutcastradio_1618492776_c0344baf2b_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentname) {
            // Only the bound flag and the connection state are reset. cacheService keeps its
            // reference.
            cacheBound = false;
            cacheConnectionState = null;
        }
    };

    // Toggles the elapsed-time label on each tick while playback is paused.
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(timeCurrentView != null) {
                if(blinkOn)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Each tick shows the service position on the seek bar, or only in the time text when there is
     * no bar. It reposts itself every second while the service plays, so the chain stops on its
     * own after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                } else {
                    int position = audioService.getPosition();
                    if(position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");
                    if(audioService.isPlaying())
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Group ids for the track context menu. onCreateTrackContextMenu adds only some of them, and
     * onContextItemSelected handles them all.
     */
    static final int COMMAND_RINGTONE = 1;
    static final int COMMAND_NOTIFICATION = 2;
    static final int COMMAND_ALARM = 3;
    static final int COMMAND_SHARE = 4;
    static final int COMMAND_TRACK_INFO = 6;
    static final int COMMAND_DOWNLOAD_AND_PLAY = 11;
    static final int COMMAND_DOWNLOAD = 12;
    static final int COMMAND_CANCEL_DOWNLOAD = 13;
    static final int COMMAND_PLAY = 14;
    static final int COMMAND_PLAY2 = 15;
    static final int COMMAND_PAUSE = 16;
    static final int COMMAND_STOP = 17;
    static final int COMMAND_REMOVE_FROM_CACHE = 18;
    static final int COMMAND_DELETE_CACHE_ITEM = 19;
    /**
     * The max age allowed for the saved playlist file when onCreate asks the manager to load it.
     */
    private static final long DAY_IN_MILLISECONDS = 0x5265c00L;
    /**
     * Marks themeColor as not yet set, so onCreate fills it.
     */
    private static final int COLOR_NOT_SET = -1;

    /**
     * Takes results from the playlist manager. A loaded or expanded playlist replaces the screen's
     * list with the stored modes applied and is synced into the service. A missing file triggers
     * expansion from resources. An expansion error ends the refresh progress, and a save notice is
     * ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev641680.app1045015.Shoutcastradio_1618492776_c0344baf2b.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Decided before the playlist is replaced: the service gets the new list only if
                // it is bound and holds no playlist or the same one as this screen.
                if(audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist))
                    updateService = false;
                Playlist.RepeatMode newRepeatMode = getStoredRepeatMode();
                Playlist.OrderMode newOrderMode = getOrderMode();
                // The manager holds the loaded playlist statically. Repeat mode comes from
                // getStoredRepeatMode and order mode from getOrderMode, so saved modes in the file
                // are not used.
                Playlist newPlaylist = Shoutcastradio_1618492776_c0344baf2b_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.orderMode = newOrderMode;
                    syncServicePlaylist(playlist);
                    updateRecyclerView();
                    // A freshly loaded list is saved back through the manager. The expanded branch
                    // below skips this because expansion already asked the manager to save.
                    savePlaylistFile();
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // If the service is paused on this list, the time label starts blinking again.
                    if(audioService != null &&
                            isPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else
            if("com.mivorio.dev641680.app1045015.Shoutcastradio_1618492776_c0344baf2b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable file was loaded, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else
            if("com.mivorio.dev641680.app1045015.Shoutcastradio_1618492776_c0344baf2b.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if(audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist))
                    updateService = false;
                Playlist.RepeatMode newRepeatMode = getStoredRepeatMode();
                Playlist.OrderMode newOrderMode = getOrderMode();
                Playlist newPlaylist = Shoutcastradio_1618492776_c0344baf2b_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.orderMode = newOrderMode;
                    syncServicePlaylist(playlist);
                    updateRecyclerView();
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress ends even when the manager supplied no playlist.
                hideRefreshProgress();
            } else {
                if(!"com.mivorio.dev641680.app1045015.Shoutcastradio_1618492776_c0344baf2b.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                        "com.mivorio.dev641680.app1045015.Shoutcastradio_1618492776_c0344baf2b.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusText = intent.getStringExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.STATUS");
                    if(statusText != null) {
                        // The status extra must name a PlaylistStatus constant, or valueOf throws.
                        // Only ERROR_EXPANDING has an effect.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                        switch(status) {
                            case ERROR_EXPANDING:
                                hideRefreshProgress();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }


    /**
     * Updates the controls from service broadcasts. Every broadcast is ignored while the service
     * holds another playlist, so another screen's playback never changes this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlaylistPlaying())
                return;
            if("com.mivorio.dev641680.app1045015.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.STATE");
                intent.getIntExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name throws here.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {
                    // Preparing shows the new title, switches to the pause button and resets the
                    // time. Stopped resets progress and clears a real title. Playing refreshes
                    // from the service. Paused blinks the time label.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The "no track" placeholder stays visible. Any other title is blanked
                        // once playback stops.
                        if(statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // The list redraws after every state change so the rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            if("com.mivorio.dev641680.app1045015.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // With no position extra the time shows 0.
                    int position = intent.getIntExtra("com.mivorio.dev641680.app1045015.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev641680.app1045015.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else
            if("com.mivorio.dev641680.app1045015.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" placeholder. Real text is blanked while the
                // service is stopped and a real title is already shown, matching the Stopped
                // handling above.
                if(titleText == null ||
                        titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else {
                    if(audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                              statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        titleText = "";
                }
                setTrackTitle(titleText);
            } else
            if(!"com.mivorio.dev641680.app1045015.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.mivorio.dev641680.app1045015.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. TRACK_CHANGED broadcasts change nothing
                // here.
                String errorMessage = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev641680.app1045015.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev641680.app1045015.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * Runs off the main thread and reconciles each playlist item's cache record with the files on
     * disk and the service's playback. It returns whether any record changed, and onPostExecute
     * then redraws the list. The loops check isCancelled each pass, so onStop's cancel ends the
     * task early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Must be assigned before execute, because doInBackground reads its fields without a null
         * check.
         */
        Shoutcastradio_1618492776_c0344baf2b activity;

        @Override
        protected Boolean doInBackground(Void parms[])
        {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if(currentPlaylist != null &&
                    activity.cacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if(activity.audioService != null) {
                    boolean serviceHasPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem;
                    // When the service holds another playlist, comparing with an empty item leaves
                    // no item current.
                    if(serviceHasPlaylist)
                        serviceItem = activity.audioService.getCurrentItem();
                    else
                        serviceItem = AudioItem.empty();
                    int size = activity.playlist.size();
                    for(int i = 0; i < size &&
                            !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String fromUri = item.uri;
                            boolean isCurrent = item.isSameTrack(serviceItem);
                            if(activity.cacheService.hasCacheItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // A saved record whose file is gone, or any saved record while
                                // caching is off, becomes unsaved. A downloaded but unsaved record
                                // becomes saved if its file exists and caching is on. Otherwise it
                                // falls back to NONE.
                                if(cacheItem.saved) {
                                    if(!(cacheEnabled && activity.cachedFileExists(cacheItem.path))) {
                                        activity.cacheService.setItemSaved(fromUri, false);
                                        updated = true;
                                    }
                                } else
                                if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheEnabled && activity.cachedFileExists(cacheItem.path)) {
                                        activity.cacheService.setItemSaved(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items are
                                // queued again. A record left PLAYING or STREAMING for a track
                                // that is not current becomes STOPPED.
                                if(autoDownload &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() &&
                                            !item.type.isLiveStream())
                                        activity.cacheService.queueDownload(item.uri);
                                } else
                                if((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!serviceHasPlaylist || !isCurrent)) {
                                    activity.cacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track's record follows the service: streaming, playing
                            // or paused. A service that is neither playing nor paused leaves the
                            // record as it is.
                            if(serviceHasPlaylist &&
                                    isCurrent) {
                                CacheItem.CacheState newState;
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                } else {
                                    if(!activity.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(fromUri, newState);
                                updated = true;
                            }
                        }
                    }

                } else {
                    // With no service bound, only the saved and downloaded records are reconciled,
                    // by the same rules as above.
                    int size = activity.playlist.size();
                    for(int i = 0; i < size &&
                            !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String fromUri = item.uri;
                            if(activity.cacheService.hasCacheItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if(cacheItem.saved) {
                                    if(cacheEnabled && activity.cachedFileExists(cacheItem.path))
                                        continue;
                                    activity.cacheService.setItemSaved(fromUri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if(cacheEnabled && activity.cachedFileExists(cacheItem.path)) {
                                        activity.cacheService.setItemSaved(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }

                }
            } else
            if(activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return Boolean.valueOf(updated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // The list redraws only when the task was not cancelled, something changed and the
            // list still exists.
            if(!isCancelled() &&
                    updated.booleanValue() &&
                        activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
