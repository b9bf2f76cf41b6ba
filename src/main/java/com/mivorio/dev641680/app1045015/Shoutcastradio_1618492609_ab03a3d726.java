/*
 * Runs a radio playlist screen: it builds or loads a list of tracks from resource arrays, shows it
 * in a RecyclerView, and hands playback to a bound AudioService through start-service intents that
 * carry a track index. Two service connections bind the audio player and the audio cache; when the
 * player connects, its playlist is either adopted (when isSameAs matches) or replaced by this
 * screen's one, and a pending auto-play request runs then. Local broadcasts from the player, the
 * playlist manager and the ringtone setter are registered in onStart and released in onStop,
 * together with the player binding, and they update the title, elapsed time, buttons and list
 * rows. Context-menu actions set a track as a ringtone, notification or alarm sound once the
 * write-settings and storage permissions are granted, share it, manage cache downloads, or open a
 * track-info dialog filled by a background task. Instance state carries the dialog text, its
 * scroll offset and the refresh flags across recreation.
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

public class Shoutcastradio_1618492609_ab03a3d726 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean ready = true;
	/**
	 * One checker shared by every instance of this screen; isParentReachable asks it with the
	 * "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Background colour taken from the toolbar swatch; -1 from the swatch leaves it and the
	 * controls background untouched.
	 */
	private int toolbarColor;
	/**
	 * Last text handed to setTrackTitle, kept even when no title view exists so it can be saved
	 * and restored, and compared to the no_track string when playback stops.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog; saved only while the dialog is showing and
	 * restored after layout in onPrepareDialog.
	 */
	int infoScrollY;
	/**
	 * The trackInfo strings are the contents of dialog 2: fillStreamInfo and the file-metadata
	 * callback write them, onPrepareDialog reads them, and each is saved under its own key so a
	 * recreated screen can show the dialog again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched; non-null while the progress dialog 3 is up, and saved
	 * as a parcelable so a recreated screen restarts the fetch.
	 */
	AudioItem infoItem;
	/**
	 * Running fetch for dialog 3; cancelled when the progress dialog is cancelled or the screen is
	 * destroyed.
	 */
	InfoTask infoTask;
	/**
	 * Uri of the last live stream whose stats fetch reported an error; while it matches, dialog 3
	 * skips the network fetch and shows empty stats at once.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track arrays describe a list the playlist manager must load or expand; it
	 * decides whether onStop saves the list and whether onRestart refreshes ads.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch not coming from a notification; the first place that sees both a
	 * playlist and a bound player starts track 0 and clears it.
	 */
	private boolean autoStart;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records a refresh animation asked for before the menu's refresh item existed, so
	 * onCreateOptionsMenu can start it then.
	 */
	private boolean startProgressPending;
	/**
	 * Decides whether the refresh menu item is kept; it is removed from the menu when false.
	 */
	private boolean needRefresh;
	/**
	 * True while the track-info dialog is meant to be visible; both its OK button and its cancel
	 * listener reset it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheConnectionState cacheConnectionState;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means not yet set; onCreate stores AppHelper.getAppNameResId here, and the share text
	 * passes it to AppHelper.getAppName.
	 */
	int themeColor = -1;
	/**
	 * Request code 1, 2 or 3 waiting for a permission answer, with pendingPosition as the list
	 * row; -1 in either means nothing is waiting. Codes map to sound types 1, 2 and 4 in
	 * setAsSound.
	 */
	private int pendingRequest = -1;
	private int pendingPosition = -1;
	/**
	 * Read from PodcastPreferences each time the screen starts.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	private Toast toast = null;
	/**
	 * Tint for the player buttons and text; applyToolbarTheme overwrites both colours, and if no
	 * theme colour can be found the starting value stays.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound follows the connection callbacks, while bindRequested marks a bindService call
	 * whose connection may not have arrived yet; onStop unbinds when either is set so a pending
	 * bind is released too.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareInActionBar = false;
	/**
	 * Phase of the blinking elapsed-time label: each BlinkTimer tick shows the label when true,
	 * hides it when false, then flips the flag.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created during construction of the activity, so posted runnables run on the thread that
	 * created it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index passed in the launching intent under AutoPlayTrack, or -1; used once, by
	 * whichever of onServiceConnected and updatePlaylistView first has both a playlist and a
	 * player, and then reset.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries a reference to the service; serviceRef.get() may hand back null,
			// which the checks below allow for.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Title, time and buttons are redrawn as soon as the player is reachable, since
			// broadcasts received before this were ignored.
			updateNowPlaying();
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the player already holds the same list, this screen switches to the
					// player's instance so both share one current index and state, and the adapter
					// is pointed at it.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				if (autoPlayTrack >= 0) {
					// && binds tighter than ||, so a track starts only when the player is stopped,
					// or is paused on another list; a player that is playing is never interrupted.
					// The request is cleared either way, and autoStart with it so track 0 does not
					// also start.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(servicePlaylist)) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoStart = false;
					return;
				}
				if (autoStart) {
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(servicePlaylist)) {
						playTrackAt(0);
					}
					autoStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			// The cache service is told its working file name first, then merges this screen's own
			// cache file into it.
			cacheBound = true;
			cacheService.setCurrentFilename("audio_cache.dat");
			cacheService.loadAndMerge("Shoutcastradio_1618492609_ab03a3d726_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheConnectionState = null;
		}
	};

	// Blinks the elapsed time while playback is paused
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
		@Override
		public final void run()
		{
			if (currentTimeView != null) {
				// 0 is View.VISIBLE and 4 is View.INVISIBLE; INVISIBLE keeps the label's space so
				// the controls do not shift while blinking.
				currentTimeView.setVisibility(blinkVisible ? 0 : 4);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the player's position once a second: it redraws the seek bar and time label, then
	 * posts itself again only while the player is playing, so pausing or stopping ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the player has none; the bar is set to -1 as well and
					// the label shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					// Returning here keeps the seek bar branch from also posting through the time
					// label, which would run two loops.
					return;
				}
				// Without a seek bar only the label is updated; setTimeText looks the label up
				// first, so currentTimeView is filled before it is posted to.
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				}
				else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share line for an item. A title gains a bracket of the non-empty artist, album
	 * and year, joined by ", ": title Song, artist A, no album, year 1999 gives "Song (A, 1999)".
	 * A shareable uri is appended after a space; with no title the uri alone is used. The result
	 * is wrapped in the listening_to string, or is "" when nothing was found.
	 */
	private String buildTrackLabel(AudioItem item)
	{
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
				if (hasArtist || hasAlbum || hasYear) {
					String extraInfo = title + " (";
					if (hasArtist) {
						extraInfo = extraInfo + artist;
						if (hasAlbum) {
							extraInfo = extraInfo + ", " + album;
						}
						if (hasYear) {
							extraInfo = extraInfo + ", " + year;
						}
					}
					else if (hasAlbum) {
						extraInfo = extraInfo + album;
						if (hasYear) {
							extraInfo = extraInfo + ", " + year;
						}
					}
					else if (hasYear) {
						extraInfo = extraInfo + year;
					}
					title = extraInfo + ")";
				}
				if (item.hasShareableUri()) {
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else {
					text = title;
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Stores the request and row so a later permission answer can still apply it. Without the
	 * storage permission it either explains first or asks directly, using the request code as the
	 * permission request code; with it, the sound is set at once and the pending values are
	 * cleared.
	 */
	private void applySoundWithPermission(int request, int position)
	{
		this.pendingRequest = request;
		this.pendingPosition = position;
		// A non-zero result means WRITE_EXTERNAL_STORAGE is not granted.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						// -2 is DialogInterface.BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE; only
						// the positive button goes on to the system permission prompt, every other
						// path forgets the pending request.
						switch (which) {
							case -2:
								pendingRequest = -1;
								pendingPosition = -1;
								return;
							case -1:
								ActivityCompat.requestPermissions(Shoutcastradio_1618492609_ab03a3d726.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequest);
								return;
							default:
								pendingRequest = -1;
								pendingPosition = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequest = -1;
						pendingPosition = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
			return;
		}
		// Request 3 maps to sound type 4, the alarm value accepted by getSoundTypeName; any other
		// code does nothing.
		switch (request) {
			case 1:
				setAsSound(position, 1);
				break;
			case 2:
				setAsSound(position, 2);
				break;
			case 3:
				setAsSound(position, 4);
				break;
			default:
				break;
		}
		this.pendingRequest = -1;
		this.pendingPosition = -1;
	}

	/**
	 * Called from fetch callbacks; the work is posted to the handler so the dialog calls run on
	 * the activity's thread. It drops the progress dialog, fills the dialog text, resets the
	 * scroll and shows dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final StreamStats stats)
	{
		infoTask = null;
		infoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run()
				{
					removeDialog(3);
					fillStreamInfo(item, stats);
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the order on this screen's list and on the player's list (they may be the same object)
	 * and stores the enum name under PLAYLIST_MODE, which getPlaylistOrder reads back with
	 * valueOf. A null or empty message shows no toast.
	 */
	private void setPlaylistOrder(Playlist.OrderMode orderMode, String message)
	{
		if (playlist != null) {
			playlist.orderMode = orderMode;
		}
		Playlist currentPlaylist;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}
		else {
			currentPlaylist = null;
		}
		if (currentPlaylist != null) {
			currentPlaylist.orderMode = orderMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", orderMode.name());
				// commit writes synchronously, so the new mode is on disk before any later read.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setPlaylistOrder for the repeat mode, stored under REPEAT_MODE and read back
	 * by getStoredRepeatMode; the player is told directly through setRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Prepares the dialog text for an item. Stats count as present only when non-null and not the
	 * same object as StreamStats.empty(); then a non-empty song title is added below the item
	 * title after a blank line, for example item Radio X and song Track give "Radio X", blank
	 * line, "Track".
	 */
	private void fillStreamInfo(AudioItem item, StreamStats stats)
	{
		String shout;
		if (stats != null && stats != StreamStats.empty()) {
			String property = System.getProperty("line.separator");
			trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + property + property + stats.getSongTitle() : item.title;
			// One line each for online or offline (status non-zero means online), current and
			// unique listeners, peak listeners, maximum listeners and bitrate, joined by the
			// platform line separator.
			shout = new StringBuilder()
					.append(getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(property)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))).append(property)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))).append(property)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate))).toString();
		}
		else {
			trackInfoTitle = item.title;
			shout = "";
		}
		trackInfoShoutcast = shout;
		// Artist, album and year are cleared here; for files the metadata callback fills them in
		// after this call.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, so callers tell them apart by the which value.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows exactly one of play and pause: pause only when playing was requested and the player
	 * holds this screen's list, play otherwise. Buttons are looked up lazily because onCreate may
	 * run before the controls exist.
	 */
	private void updatePlayPauseButtons(boolean playingRequested)
	{
		boolean playing = playingRequested && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isCachedFilePresent(String path)
	{
		// The cache path is resolved by the cache service and checked on disk; a null or empty
		// path, or no bound cache service, counts as absent.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedPath(path)).exists();
	}

	private boolean isNewBadHtml(String uri)
	{
		// True when the uri differs from the last stream that failed; a null uri gives false.
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Sends the user to the system write-settings screen for this package; the answer comes back
	 * through onActivityResult with request code 50, which reruns applySoundWithPermission with
	 * the stored request and row.
	 */
	private void applyWithSettingsPermission(int request, int position)
	{
		this.pendingRequest = request;
		this.pendingPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
					case -2:
						pendingRequest = -1;
						pendingPosition = -1;
						return;
					case -1:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev641680.app1045015"));
						startActivityForResult(intent, 50);
						return;
					default:
						pendingRequest = -1;
						pendingPosition = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequest = -1;
				pendingPosition = -1;
			}
		});
	}

	// Applies the loaded playlist to the service, keeping the current track where possible
	private void mergePlaylist(Playlist newPlaylist)
	{
		// Nothing happens until both the player and the new list exist. When the player holds a
		// list that differs from this screen's and is not the same list as the new one, the player
		// is left untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.ensureLoaded();
				if (!currentPlaylist.equals(playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Keeps the playing track selected in the new list. The stored index is kept
					// only if it still points at the player's current item; otherwise the item is
					// looked up, then its uri. Example: the player is on a track at index 4 and
					// the new list has it at index 2, so index 2 becomes current.
					int currentIndex = currentPlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							currentIndex = newPlaylist.indexOf(currentTrack);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes over the player's playback state before it is handed to the
				// player.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the visible one instead of queueing behind
	 * it; null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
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

	/**
	 * -1 means no colour was given: the primary colour of the toolbar_theme attribute becomes the
	 * accent, and if that theme is absent the previous accent stays. The secondary colour is
	 * derived from the accent but is not used on the views here.
	 */
	private void applyToolbarTheme(int color)
	{
		if (color == -1) {
			int themeResId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemedContext(this, themeResId));
				accentColor = color;
			}
		}
		else {
			accentColor = color;
		}
		secondaryColor = accentColor;
		int themeResId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			secondaryColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemedContext(this, themeResId), accentColor);
		}
		// SRC_IN keeps each icon's shape and paints it entirely in the accent colour.
		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleText = (TextView) findViewById(R.id.track_title);
		if (trackTitleText != null) {
			trackTitleText.setTextColor(accentColor);
		}
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(accentColor);
		}
		ImageView stopImageView = (ImageView) findViewById(R.id.stop);
		if (stopImageView != null) {
			stopImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
	 * and for ringtones a phone-capable device; each failure shows its own toast. Only then is
	 * SetRingtoneService started with the item, folder and sound type, and its answer arrives as a
	 * broadcast.
	 */
	private void setAsSound(int position, int soundType)
	{
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						// getSoundTypeName accepts only 1, 2 and 4 and throws
						// IllegalArgumentException for other types.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneCapable() && soundType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev641680.app1045015.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev641680.app1045015.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev641680.app1045015.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}

	private void setTimeText(String text)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void playTrackAt(int position)
	{
		if (playlist != null) {
			// The index is set before the list is handed to the player, so the player receives it
			// with the chosen track current.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		// Nothing is sent unless the adapter has an item at that row and the player is bound.
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev641680.app1045015.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes updateNowPlaying write the new title, since it
			// only sets the title when the view reference is null.
			titleView = null;
			// When the player is not bound yet, the same play intent is used to bind;
			// onServiceConnected then redraws the controls.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateNowPlaying();
		}
	}

	private void setTrackTitle(String text)
	{
		// The text is stored even when no title view exists, so it survives into saved state.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private String getSoundTypeName(int soundType)
	{
		int nameResId;
		// 1 is ringtone, 2 notification sound and 4 alarm sound; any other value throws.
		if (soundType != 4) {
			switch (soundType) {
				case 1:
					nameResId = R.string.ringtone;
					break;
				case 2:
					nameResId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
			}
		}
		else {
			nameResId = R.string.alarm_sound;
		}
		return getString(nameResId);
	}

	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	private void expandPlaylist()
	{
		// Asks the playlist manager to rebuild the list from the track resource arrays. A fresh
		// descriptor is set as the manager's current playlist first: stored order, repeat OFF and
		// this class name as id. The result arrives as PLAYLIST_EXPANDED or ERROR, and
		// SAVE_AFTER_EXPANDING has the manager save the file afterwards.
		Intent intent = new Intent("com.mivorio.dev641680.app1045015.Shoutcastradio_1618492609_ab03a3d726.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1618492609_ab03a3d726_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Shoutcastradio_1618492609_ab03a3d726/radio_playlist_5";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.orderMode = getPlaylistOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Shoutcastradio_1618492609_ab03a3d726_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1618492609_ab03a3d726_track_files);
		intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1618492609_ab03a3d726_track_titles);
		intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1618492609_ab03a3d726_track_descriptions);
		intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1618492609_ab03a3d726_track_types);
		intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", "Shoutcastradio_1618492609_ab03a3d726_playlist.json");
		intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its list, then scrolls to the
	 * saved row. When a player is bound it also runs any pending auto-play, under the same
	 * stopped-or-paused-elsewhere rule as onServiceConnected.
	 */
	private void updatePlaylistView()
	{
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1618492609_ab03a3d726));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// With no auto-play row and no autoStart there is nothing to start, and the early
				// return leaves autoStart as it is.
				if (!autoStart) {
					return;
				}
				boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
					playTrackAt(0);
				}
			}
			autoStart = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// Mode settings live in this named file, separate from getPreferences(0), the file private
		// to this activity class that holds the list position.
		return getSharedPreferences("com.mivorio.dev641680.app1045015.AudioActivity", 0);
	}

	private Playlist.OrderMode getPlaylistOrder()
	{
		// valueOf throws IllegalArgumentException if the stored name matches no OrderMode. With
		// nothing stored the order falls back to this list's, then the player's, then SEQUENTIAL.
		String mode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.OrderMode order = mode != null ? Playlist.OrderMode.valueOf(mode) : null;
		if (order == null) {
			if (playlist != null) {
				order = playlist.orderMode;
			}
			else if (audioService != null) {
				order = audioService.getOrderMode();
			}
			else {
				order = Playlist.OrderMode.SEQUENTIAL;
			}
		}
		return order;
	}

	private Playlist.RepeatMode getStoredRepeatMode()
	{
		String mode = getPrefs().getString("REPEAT_MODE", null);
		// A missing REPEAT_MODE entry means OFF.
		return mode != null ? Playlist.RepeatMode.valueOf(mode) : Playlist.RepeatMode.OFF;
	}

	private void restoreListPosition()
	{
		// The row saved by saveListState, or 0 when none was saved.
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListState()
	{
		if (layoutManager != null) {
			// The first fully visible row is saved; -1 (no row fully visible) is stored as 0. When
			// a playlist exists, its playback state name and current index are saved alongside.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void stopBlinking()
	{
		// The label is forced visible because the blink may have stopped while it was hidden.
		if (blinkRunner != null && currentTimeView != null) {
			blinkRunner.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True only when the player's list is the same list as this screen's; player broadcasts
		// and control updates are ignored otherwise.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// From API 23 writing system settings needs Settings.System.canWrite; on older versions it
		// is treated as granted.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private void resetProgress()
	{
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private boolean isPhoneCapable()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as phone-capable; only PHONE_TYPE_NONE rules a
		// device out.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		// The literal equals Environment.MEDIA_MOUNTED.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise records the request
	 * so onCreateOptionsMenu starts the animation once the item is found.
	 */
	private void startRefreshAnimation()
	{
		boolean pending;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		}
		else {
			pending = true;
		}
		startProgressPending = pending;
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressPending = false;
	}

	private void startBlinking()
	{
		if (blinkRunner != null) {
			blinkRunner.start();
		}
	}

	/**
	 * Only acts when the player holds this screen's list. The title is refreshed only while no
	 * title view is cached, the time shows 0:00 without a track or position, and the progress loop
	 * is started only while playing.
	 */
	private void updateNowPlaying()
	{
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist()
	{
		// The list is published as the manager's current playlist before the SAVE intent is sent,
		// so the manager writes this list to the named JSON file.
		Intent intent = new Intent("com.mivorio.dev641680.app1045015.Shoutcastradio_1618492609_ab03a3d726.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1618492609_ab03a3d726_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", "Shoutcastradio_1618492609_ab03a3d726_playlist.json");
		Shoutcastradio_1618492609_ab03a3d726_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onTrackClicked(int position)
	{
		// Negative rows are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// The menu item id carries the row and the group id the action: 6 info, 1 ringtone, 2
		// notification, 3 alarm, 4 share. onContextItemSelected reads both back. Nothing is added
		// for an invalid row.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only on devices with a phone radio, matching the check in
			// setAsSound.
			if (ringtoneEnabled && isPhoneCapable()) {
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

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Shoutcastradio_1618492609_ab03a3d726_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the code used by applyWithSettingsPermission. When writing is now allowed and a
		// request is still waiting, it is replayed, which may next ask for storage access;
		// otherwise the pending request is dropped. The result is passed to super for every code.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequest != -1 && pendingPosition != -1) {
					applySoundWithPermission(pendingRequest, pendingPosition);
				}
			}
			else {
				pendingRequest = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Play hands the list to the player and sends the current index (0 without a
					// playlist) with the player type.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev641680.app1045015.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					return;
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return;
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return;
				}
			}
			else {
				// When the player holds this list, previous and next are sent to the player;
				// otherwise only the list's cursor moves and the rows are redrawn, without
				// starting playback.
				if (viewId == R.id.prev) {
					if (isPlayingCurrentPlaylist()) {
						startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
						return;
					}
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				if (viewId == R.id.next) {
					if (isPlayingCurrentPlaylist()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
						return;
					}
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				if (viewId == R.id.indicator_shuffle) {
					// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
					if (getPlaylistOrder() == Playlist.OrderMode.SEQUENTIAL) {
						setPlaylistOrder(Playlist.OrderMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						return;
					}
					setPlaylistOrder(Playlist.OrderMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					return;
				}
				if (viewId == R.id.indicator_repeat) {
					// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it
					// starts from OFF.
					Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							return;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id is the row set when the menu was built; -1 means the item is not a track
		// entry and goes to super.
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		// The item is stored and dialog 3 is shown; onPrepareDialog for that dialog starts the
		// actual fetch.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					infoItem = item;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			case 1:
				// Each sound type first needs the write-settings permission; with it the storage
				// check follows at once, without it the settings prompt runs first and resumes
				// through onActivityResult.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						applySoundWithPermission(1, position);
						break;
					}
					applyWithSettingsPermission(1, position);
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						applySoundWithPermission(2, position);
						break;
					}
					applyWithSettingsPermission(2, position);
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						applySoundWithPermission(3, position);
						break;
					}
					applyWithSettingsPermission(3, position);
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							String shareText = buildTrackLabel(selectedItem);
							// An item with nothing to share falls back to a listening_to line
							// naming the app.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppHelper.getAppName(this, themeColor));
							}
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem itemToCache = playlist.getItem(position);
					if (itemToCache != null && itemToCache.isDownloadable() && !itemToCache.type.isLiveStream()) {
						// Download then play: the play intent is wrapped in a PendingIntent handed
						// to the cache, carrying the row, player type, playlist id, manager
						// prefix, title and a second PendingIntent that reloads the list. Each
						// PendingIntent takes its own request code from NotificationIds.next() so
						// the two are not merged.
						int requestCode = NotificationIds.next();
						String title = itemToCache.title;
						Intent playIntent = new Intent("com.mivorio.dev641680.app1045015.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1618492609_ab03a3d726_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.TITLE", title);
						}
						Intent reloadIntent = Shoutcastradio_1618492609_ab03a3d726_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1618492609_ab03a3d726_playlist.json");
						playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), reloadIntent, 0));
						PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pi != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with the same uri and autoplay intent starts it.
							if (cacheService != null) {
								cacheService.downloadFile(itemToCache.uri, false, true, pi);
							}
							else {
								Intent downloadIntent = new Intent("com.mivorio.dev641680.app1045015.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", itemToCache.uri);
								downloadIntent.putExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY_INTENT", pi);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem itemToQueue = playlist.getItem(position);
					// Live streams and items that cannot be downloaded are never queued.
					if (itemToQueue != null && itemToQueue.isDownloadable() && !itemToQueue.type.isLiveStream()) {
						if (cacheService == null) {
							Intent downloadIntent = new Intent("com.mivorio.dev641680.app1045015.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", itemToQueue.uri);
							downloadIntent.putExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY", false);
							startService(downloadIntent);
							break;
						}
						cacheService.queueDownload(itemToQueue.uri);
					}
				}
				break;
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem cancelItem = playlist.getItem(position);
					if (cancelItem != null) {
						cacheService.cancelDownload(cancelItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop apply only when the row is the player's current track in this
				// list.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean needNotify = false;
					// For the current track the player is stopped before its cached size is reset
					// to 0; for other rows only the size is reset, which needs a bound cache
					// service. Rows are redrawn only if something changed.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getItemUri(position), 0);
						}
						needNotify = true;
					}
					else if (cacheService != null) {
						cacheService.setItemSize(playlist.getItemUri(position), 0);
						needNotify = true;
					}
					if (needNotify) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem itemToDelete = playlist.getItem(position);
					if (itemToDelete != null) {
						// Without a bound cache service a DELETE intent carries the uri to it
						// instead.
						if (cacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev641680.app1045015.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", itemToDelete.uri);
							startService(deleteIntent);
							break;
						}
						cacheService.deleteCachedFile(itemToDelete.uri);
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Shoutcastradio_1618492609_ab03a3d726_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, which leaves the inflated root with the id from its own layout.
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
		if (themeColor == -1) {
			themeColor = AppHelper.getAppNameResId(this);
		}
		boolean restoringTrackInfo;
		// The dialog state is restored before the playlist load is set up, because
		// restoringTrackInfo decides the load's maximum age below. A fetch still in progress
		// (infoItem saved) counts as restoring too.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (infoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			fromNotification = intent.getBooleanExtra("fromNotification", false);
			// Auto-play and autoStart apply only to a fresh launch that did not come from a
			// notification.
			if (savedInstanceState == null && !fromNotification) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
		}
		else {
			fromNotification = false;
		}
		autoStart = savedInstanceState == null && !fromNotification;
		// When the manager is not already loading, an expandable list is requested through a LOAD
		// intent, answered by PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a fixed list is built from
		// the resource arrays right here.
		if (!Shoutcastradio_1618492609_ab03a3d726_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1618492609_ab03a3d726_track_types, R.array.Shoutcastradio_1618492609_ab03a3d726_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// 86400000 ms is 24 hours; while the track-info dialog is being restored the age
				// passed is 0.
				long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
				Intent loadIntent = new Intent("com.mivorio.dev641680.app1045015.Shoutcastradio_1618492609_ab03a3d726.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1618492609_ab03a3d726_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", "Shoutcastradio_1618492609_ab03a3d726_playlist.json");
				loadIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Shoutcastradio_1618492609_ab03a3d726/radio_playlist_5";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Shoutcastradio_1618492609_ab03a3d726_track_files, R.array.Shoutcastradio_1618492609_ab03a3d726_track_titles, R.array.Shoutcastradio_1618492609_ab03a3d726_track_descriptions, R.array.Shoutcastradio_1618492609_ab03a3d726_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.orderMode = getPlaylistOrder();
				resourceBuilder.repeatMode = getStoredRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				updatePlaylistView();
			}
		}
		else {
			// A load is already running: flags are recomputed only on a fresh start, and the
			// refresh animation resumes if the manager is expanding.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1618492609_ab03a3d726_track_types, R.array.Shoutcastradio_1618492609_ab03a3d726_track_files);
			}
			if (Shoutcastradio_1618492609_ab03a3d726_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume on this screen.
		setVolumeControlStream(3);
		findViewById(R.id.contentAdLayout);
		AdHelper.load();
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 has the colours taken from the toolbar theme until a swatch arrives.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		// Managed dialogs are built once and cached; onPrepareDialog runs before every show and
		// fills them. Dialog 2 shows track details, dialog 3 is the indeterminate progress shown
		// while they are fetched.
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling the progress stops the fetch and removes the dialog so the
						// next request builds a new one.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							infoItem = null;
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
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share is pinned to the action bar only when shareInActionBar is set; otherwise it is
		// removed from the menu.
		if (shareInActionBar) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when a refresh is possible, and a start request recorded
		// before the menu existed is replayed now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdHelper.load();
	}

	@Override
	public void onDestroy()
	{
		// The fetch is cancelled and the blink stopped so neither touches this screen after it is
		// gone.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		infoItem = null;
		blinkRunner.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean consumed;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track:
				// Always answers with the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			case R.id.refresh:
				// The list position is saved first so updatePlaylistView can restore it after the
				// expanded list arrives.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
					break;
				}
				consumed = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
					break;
				}
				consumed = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
					break;
				}
				consumed = false;
				break;
			case R.id.share:
				String description = "";
				// The player's now-playing text is used unless it is the no_track string, followed
				// by the item's shareable uri; without a player track the playlist's current item
				// is labelled instead; with neither, the app name is shared.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, title);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.hasShareableUri()) {
						if (description.length() > 0) {
							description = description + " ";
						}
						description = description + item.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					description = buildTrackLabel(playlist.getCurrentItem());
				}
				String shareText = description.length() == 0 ? getString(R.string.listening_to, AppHelper.getAppName(this, themeColor)) : description;
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(shareIntent);
				consumed = true;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistOrder(Playlist.OrderMode.SEQUENTIAL, null);
				// Shuffle items report not consumed, so the menu item also reaches
				// super.onOptionsItemSelected.
				consumed = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistOrder(Playlist.OrderMode.SHUFFLE, null);
				consumed = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				consumed = true;
				break;
			default:
				consumed = false;
				break;
		}
		return consumed || super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The list position and playback state are saved whenever the screen leaves the
		// foreground.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Each section (artist, album, year, stream status, description) shows its heading,
		// divider line and text only when its text is non-empty; an empty title shows
		// track_has_no_title.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog lays out its text;
							// it happens only when a description is shown.
							scrollView.post(new Runnable() {
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
						return;
					}
				}
				else {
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
		}
		else if (id == 3) {
			final AudioItem item = this.infoItem;
			if (item != null) {
				// Live streams get listener stats from ShoutcastInfoTask unless this uri failed
				// last time; on an error the uri is remembered and the dialog opens with empty
				// stats.
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						this.infoItem = item;
						ShoutcastInfoTask.ResultCallback listener = new ShoutcastInfoTask.ResultCallback() {
							@Override
							public void onResult(StreamStats result)
							{
								showTrackInfo(item, result);
							}

							@Override
							public void onError(String uri, int code)
							{
								lastBadHtml = item.uri;
								showTrackInfo(item, StreamStats.empty());
							}
						};
						ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
						infoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamStats.empty());
					return;
				}
				this.infoItem = item;
				// Files get metadata instead; a null result only closes the progress dialog.
				InfoCallback listener = new InfoCallback() {
					@Override
					public void onTrackInfo(AudioFileMetaData info)
					{
						if (info != null) {
							// Files have no stream stats: the dialog shows the item's title and
							// description with the file's artist, album and year.
							infoTask = null;
							infoItem = null;
							removeDialog(3);
							fillStreamInfo(item, StreamStats.empty());
							trackInfoArtist = info.artist;
							trackInfoAlbum = info.album;
							trackInfoYear = info.year;
							infoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
							return;
						}
						infoTask = null;
						infoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run()
								{
									removeDialog(3);
								}
							});
						}
					}
				};
				if (item.isAsset()) {
					AssetInfoTask localTask = new AssetInfoTask(listener);
					infoTask = localTask;
					try {
						String uri = item.uri;
						String folder = playlist.folder;
						// The asset path is the playlist folder joined to the item uri with a
						// slash, or the uri alone when the folder is null or empty.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						localTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException ex) {
						ex.printStackTrace();
						infoTask = null;
						this.infoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run()
								{
									showTrackInfo(item, StreamStats.empty());
								}
							});
						}
						return;
					}
				}
				// Items that are not assets are fetched by uri through RemoteInfoTask.
				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				infoTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			// No item to fetch, so the progress dialog is removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1, 2 and 3 come from applySoundWithPermission; a first result of 0 is
		// PERMISSION_GRANTED, and the stored row is then set as the matching sound type. The
		// pending request is cleared after every answer.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setAsSound(this.pendingPosition, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setAsSound(this.pendingPosition, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setAsSound(this.pendingPosition, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingRequest = -1;
		this.pendingPosition = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
		}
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

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The flag is set while a configuration change retains state and is reset in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Keys match those read in onCreate. The scroll offset is read from the live dialog only
		// while it is showing; otherwise no key is written and onCreate falls back to 0.
		if (infoItem != null) {
			outState.putParcelable("GettingTrackInfo", infoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The player mode is reread on each start.
		playerMode = PodcastPreferences.getPlayerMode(this);
		// bindRequested stops a second bind while the first connection is still on its way.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev641680.app1045015.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered with the local broadcast manager only if not already
		// registered; onStop unregisters them and clears the fields.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app1045015.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev641680.app1045015.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev641680.app1045015.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev641680.app1045015.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev641680.app1045015.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app1045015.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev641680.app1045015.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app1045015.Shoutcastradio_1618492609_ab03a3d726.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev641680.app1045015.Shoutcastradio_1618492609_ab03a3d726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev641680.app1045015.Shoutcastradio_1618492609_ab03a3d726.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev641680.app1045015.Shoutcastradio_1618492609_ab03a3d726.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev641680.app1045015.Shoutcastradio_1618492609_ab03a3d726.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Redraws the controls for a player that is already bound.
		updateNowPlaying();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// An expandable list is saved on every stop unless the manager is already saving.
		if (playlistExpandable && !Shoutcastradio_1618492609_ab03a3d726_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding also covers a bind still pending; both flags are reset so onStart binds again.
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
		// Dropping the cached views makes the next start look them up again and lets
		// updateNowPlaying rewrite the title.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		// -1 leaves the stored colour and the controls background unchanged; the foreground colour
		// goes to applyToolbarTheme, where -1 means use the theme colour.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev641680.app1045015.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev641680.app1045015.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// LOADED and EXPANDED adopt the manager's list and apply the stored repeat and order
			// modes over the file's ones. NOT_LOADED falls back to an expansion. ERROR with status
			// ERROR_EXPANDING stops the refresh animation.
			String action = intent.getAction();
			boolean updateService = true;
			if ("com.mivorio.dev641680.app1045015.Shoutcastradio_1618492609_ab03a3d726.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The player is updated only when it holds no list or the same list; a null player
				// also sets this false, which keeps the later setPlaylist call from running on
				// null.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getStoredRepeatMode();
				Playlist.OrderMode orderMode = getPlaylistOrder();
				Playlist loadedPlaylist = Shoutcastradio_1618492609_ab03a3d726_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.orderMode = orderMode;
					mergePlaylist(playlist);
					updatePlaylistView();
					// A loaded list is saved again at once; the expanded one is not, since the
					// expand request asked the manager to save it.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.mivorio.dev641680.app1045015.Shoutcastradio_1618492609_ab03a3d726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev641680.app1045015.Shoutcastradio_1618492609_ab03a3d726.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getStoredRepeatMode();
				Playlist.OrderMode orderMode = getPlaylistOrder();
				Playlist expandedPlaylist = Shoutcastradio_1618492609_ab03a3d726_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.orderMode = orderMode;
					mergePlaylist(playlist);
					updatePlaylistView();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
				return;
			}
			if (!"com.mivorio.dev641680.app1045015.Shoutcastradio_1618492609_ab03a3d726.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev641680.app1045015.Shoutcastradio_1618492609_ab03a3d726.PlaylistManager.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.STATUS");
				if (error != null) {
					// valueOf throws IllegalArgumentException if the status name matches no
					// PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(error);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts about another list are ignored, so this screen's controls show only its
			// own playback.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev641680.app1045015.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.STATE");
				intent.getIntExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or unknown. Preparing shows the
				// title and pause button with time reset; Stopped resets and clears the title
				// unless it reads no_track; Playing redraws; Paused blinks the time.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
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
				// Rows are redrawn after every state change so the playing marker follows the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev641680.app1045015.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0, shown as the start of the track.
					int position = intent.getIntExtra("com.mivorio.dev641680.app1045015.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
					return;
				}
				int position = intent.getIntExtra("com.mivorio.dev641680.app1045015.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(position));
				return;
			}
			if ("com.mivorio.dev641680.app1045015.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.NOW_PLAYING_TEXT");
				// An empty text is shown as no_track; while stopped, a non-empty text is blanked
				// unless the current title reads no_track.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			if (!"com.mivorio.dev641680.app1045015.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev641680.app1045015.broadcast.ERROR".equals(action)) {
				// Player errors are shown in place of the title.
				String errorMessage = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Screen whose playlist, cache service and player this task reads.
		 */
		Shoutcastradio_1618492609_ab03a3d726 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean result = false;
			// With a player, each cached item is reconciled: a saved item whose file is gone or
			// whose caching is off becomes unsaved; a downloaded one becomes saved if its file
			// exists, else NONE; a queued one is requeued when auto-download is on; a PLAYING or
			// STREAMING one that is not the current track becomes STOPPED.
			if (playlist != null && activity.cacheService != null) {
				boolean cachingOn = CachePrefs.isCacheEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean fromPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the player is on another list, an empty item stands in for the current
					// one, so no row matches sameTrack.
					AudioItem currentItem = fromPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					result = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							boolean sameTrack = item.isSameTrack(currentItem);
							if (activity.cacheService.hasCacheItem(path)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(path);
								if (cacheItem.saved) {
									if (!(cachingOn && activity.isCachedFilePresent(cacheItem.path))) {
										activity.cacheService.setItemSaved(path, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingOn && activity.isCachedFilePresent(cacheItem.path)) {
										activity.cacheService.setItemSaved(path, true);
									}
									else {
										activity.cacheService.setItemState(path, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.queueDownload(item.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!fromPlaylist || !sameTrack)) {
									activity.cacheService.setItemState(path, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							// The current track takes its state from the player: STREAMING or
							// PLAYING while playing, PAUSED when paused; a stopped player leaves
							// it as it is.
							if (fromPlaylist && sameTrack) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.cacheService;
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										service = activity.cacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.cacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemState(path, newState);
								result = true;
							}
						}
					}
				}
				else {
					// Without a player only the saved and downloaded reconciliation runs. Each
					// loop checks isCancelled before every item and stops early.
					int count = activity.playlist.size();
					result = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							if (activity.cacheService.hasCacheItem(path)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(path);
								if (cacheItem.saved) {
									if (cachingOn && activity.isCachedFilePresent(cacheItem.path)) {
										continue;
									}
									activity.cacheService.setItemSaved(path, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cachingOn && activity.isCachedFilePresent(cacheItem.path)) {
										activity.cacheService.setItemSaved(path, true);
									}
									else {
										activity.cacheService.setItemState(path, CacheItem.CacheState.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return result;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object object)
		{
			Boolean changed = (Boolean) object;
			// The result is true when any item changed; rows are redrawn only then, and not after
			// cancellation.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
