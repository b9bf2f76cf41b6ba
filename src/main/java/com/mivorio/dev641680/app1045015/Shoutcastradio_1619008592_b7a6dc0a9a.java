/*
 * Runs a radio station list screen: a RecyclerView of playlist rows plus play, pause and stop
 * controls, backed by AudioService for playback and AudioCacheService for downloads. The playlist
 * is either built at once from four resource arrays or, when expandable, requested from the
 * playlist manager service, whose local broadcasts install it, sync it into AudioService and
 * refresh the list. onStart binds AudioService and registers the receivers; onStop unbinds and
 * unregisters all of them except the playlist receiver, which lasts until onDestroy. Row context
 * items lead to track info dialogs, downloads, sharing, or setting a ringtone after the
 * write-settings and storage permission steps.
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
import android.graphics.Color;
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

/**
 * Serves as the click listener for the control buttons and as the PlaylistAdapter's track-click
 * and context-menu listener. Row taps arrive in onTrackClicked, and row menus are built in
 * onCreateTrackContextMenu and answered in onContextItemSelected, where the menu item id carries
 * the row index.
 */
public class Shoutcastradio_1619008592_b7a6dc0a9a extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean firstLaunch = true;
	private int toolbarSwatch;
	/**
	 * Last text put in the title slot by setTrackTitle. It is saved under "StatusText" and
	 * compared with the no_track string to decide whether a stopped player should blank the title.
	 */
	private String statusText;
	private AudioService audioService;
	/**
	 * audioReceiver and ringtoneReceiver are dropped in onStop, while playlistReceiver is dropped
	 * only in onDestroy, so their null checks in onStart register each one at most once per
	 * lifetime of its field.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop. Before it runs, its activity field must be set, because
	 * doInBackground reads every value through that field.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Content view of the track info dialog, created in onCreateDialog. onPrepareDialog reads it
	 * to fill the sections, and onSaveInstanceState reads it to capture the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Text shown by the track info dialog. It is filled by showTrackInfo or the info callbacks
	 * just before showDialog, read in onPrepareDialog, and saved and restored through the instance
	 * state bundle so that a recreated activity can show the same dialog again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. A non-null value means the progress dialog still waits for
	 * a result. It is saved as the "GettingTrackInfo" parcelable, and when it is restored,
	 * onCreate loads the playlist with a maximum age of 0.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task. The progress dialog's cancel handler and onDestroy cancel it, and every
	 * result path sets it back to null.
	 */
	InfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose info request reported an error. A later request for the
	 * same uri shows the dialog with empty stream stats instead of fetching again. It is volatile,
	 * so a write made on any thread is visible to the UI thread that reads it.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that the manager must expand. It is
	 * restored from state or recomputed on a fresh launch, and it decides whether onStop saves the
	 * playlist and whether onRestart refreshes the ad helper.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that is not from a notification. Once the playlist and the
	 * service are both present, it lets track 0 start if the service is stopped, or paused on
	 * another playlist, and it is then cleared so this happens once.
	 */
	private boolean shouldRefreshList;
	private boolean retainingInstance;
	/**
	 * Static, so every instance of this screen shares one checker for isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh spinner that was requested while the refresh menu item did not exist
	 * yet; onCreateOptionsMenu replays it once the item is found.
	 */
	private boolean refreshing;
	/**
	 * Whether the options menu keeps the refresh item. It is true for expandable playlists and is
	 * saved under "NeedRefreshAction".
	 */
	private boolean needsRefresh;
	/**
	 * True while the track info dialog should be on screen. Its OK and cancel handlers clear it,
	 * and a restored true value lets onPrepareDialog refill the dialog after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Playlist shown in the list. After a service connect or a sync it may be the very object
	 * AudioService holds, so changes to its index or modes then reach playback directly.
	 */
	private Playlist playlist;
	private CacheConnectionState cacheConnectionState;
	/**
	 * seekBar and trackTitleView are set to null in onStop, so they are looked up again after a
	 * restart. A null trackTitleView also makes updateNowPlayingUi rewrite the title.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * The three PERMISSION_REQUEST values serve both as pendingRequestType codes and as request
	 * codes for requestPermissions, so onRequestPermissionsResult can map the code straight back
	 * to a ringtone type.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it.
	 */
	private static final int REQUEST_SYSTEM_SETTINGS = 50;
	/**
	 * Starts as Color.WHITE; onCreate replaces it while it still holds that value, and it is
	 * passed to AppHelper.getAppName when share text falls back to the app name.
	 */
	int accentColor = Color.WHITE;
	/**
	 * Type and row index of a ringtone action waiting on a permission step; -1 means none. They
	 * are kept in fields so they outlast the rationale dialog, the permission prompt and the
	 * settings screen round trip.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private PlayerMode playerType = PlayerMode.STREAM;
	private Toast toast = null;
	/**
	 * Color applied by applyToolbarTint to the control icons and texts. It is replaced once a tint
	 * or the toolbar theme's primary color is known.
	 */
	private int toolbarTint = -536870913;
	private int themeTint = -536870913;
	/**
	 * serviceConnected is set once the binder arrives, and serviceBinding is set as soon as a bind
	 * is requested. onStart binds only when both are false, and onStop unbinds when either is
	 * true, so a bind that is still pending is released too.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBinding = false;
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = false;
	private boolean showShareOption = false;
	/**
	 * Flipped on each blink tick, so the time text alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int PROGRESS_DIALOG = 3;
	/**
	 * Created with the no-argument constructor on the thread that builds the activity, so the info
	 * callbacks post their dialog work back onto that thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. Whichever of
	 * onServiceConnected and refreshPlaylistView first has both a playlist and the service
	 * consumes it.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service comes from the binder's serviceRef. It can be null, which every later
			// use below checks, although serviceConnected is set either way.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceConnected = true;
			updateNowPlayingUi();
			// Coming back to a paused player on this playlist resumes the blinking time display.
			if (audioService != null && isPlayingOurPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service without a playlist takes this one, with auto play switched off, so
				// binding alone starts no track.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				// Playback may start only if the service is stopped, or is paused on a different
				// playlist. For example, a service paused on this same playlist gives mayPlay
				// false, so returning to the screen does not restart it.
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
				// An explicit auto-play track takes priority over the fresh-launch start at track
				// 0, and both paths clear shouldRefreshList so that refreshPlaylistView does not
				// start playback a second time.
				if (autoPlayTrack >= 0) {
					if (mayPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					shouldRefreshList = false;
				} else if (shouldRefreshList) {
					if (mayPlay)
						playTrack(0);
					shouldRefreshList = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceConnected = false;
		}
	};
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// On connect the cache service first gets its current file name and then loads and
			// merges this screen's own cache file.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFilename("audio_cache.dat");
			cacheService.loadAndMerge("Shoutcastradio_1619008592_b7a6dc0a9a_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Losing the cache service also drops the stored connection state.
			cacheConnectionState = null;
		}
	};
	/**
	 * Each tick toggles the time text's visibility. Starting from blinkVisible false, the first
	 * tick hides the text, the second shows it, and so on until stopBlinking forces it visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Shows the service's position and reposts itself every 1000 ms only while the service reports
	 * playing, so the loop ends by itself on pause or stop. A position of -1 shows "0:00". It
	 * posts on the seek bar when there is one and on the time view otherwise.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds "title (artist, album, year)" from whichever parts are non-empty, then appends the
	 * uri when it is shareable. For example, title "Morning", artist "A", no album and year "1999"
	 * give "Morning (A, 1999)".
	 */
	private String getNowPlayingText(AudioItem trackItem) {
		String text = "";
		if (trackItem != null) {
			String title = trackItem.title;
			String uri = trackItem.uri;
			if (title != null && title.length() > 0) {
				String artist = trackItem.artist;
				String album = trackItem.album;
				String year = trackItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
					}
					if (hasAlbum) {
						if (hasArtist) {
							title += ", ";
						}
						title += album;
					}
					if (hasYear) {
						if (hasArtist || hasAlbum) {
							title += ", ";
						}
						title += year;
					}
					title += ")";
				}
				if (trackItem.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += uri;
				}
				text = title;
			} else {
				// Without a title, the uri alone is used. With neither, the text stays empty.
				if (uri != null && uri.length() > 0) {
					text = uri;
				}
			}
		}
		// A non-empty text is wrapped in the listening_to template. An empty result returns "", so
		// the share paths can fall back to the app name.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Second step of setting a sound: storage write permission. Without it, the request code is
	 * the type, either after a rationale dialog or at once, and onRequestPermissionsResult
	 * finishes the job with pendingTrackIndex. With the permission granted, the ringtone service
	 * starts now and the pending values are cleared.
	 */
	private void setSoundWithPermission(int type, int index) {
		pendingRequestType = type;
		pendingTrackIndex = index;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The same listener handles both buttons. Only the positive button
								// asks for the permission, reading pendingRequestType at click
								// time, and anything else drops the pending action.
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(Shoutcastradio_1619008592_b7a6dc0a9a.this,
													new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
													pendingRequestType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestType = -1;
									pendingTrackIndex = -1;
									break;
								default:
									pendingRequestType = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						pendingRequestType);
			}
		} else {
			// Maps each request type to its RingtoneManager type. Any other value starts nothing,
			// but the pending values are still cleared below.
			switch (type) {
			case PERMISSION_REQUEST_RINGTONE:
				startRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_NOTIFICATION:
				startRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_ALARM:
				startRingtoneService(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Clears the task and the pending item first, so that a cancel or a state save no longer sees
	 * a fetch in progress, then posts the dialog work to the handler. Metadata is compared by
	 * reference with what StreamStats.empty() returns; either that value or null shows the item's
	 * title with no stream section.
	 */
	private void showTrackInfo(final AudioItem item, final StreamStats metadata) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG);
					String shoutcastInfo;
					if (metadata == null || metadata == StreamStats.empty()) {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					} else {
						String lineEnding = System.getProperty("line.separator");
						trackInfoTitle = item.title;
						// A current song title goes under the station title after a blank line,
						// giving "Station", an empty line, then "Song".
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle += lineEnding;
							trackInfoTitle += lineEnding;
							trackInfoTitle += metadata.getSongTitle();
						}
						// Five lines: online or offline by a non-zero status, current and unique
						// listeners, peak, maximum and bitrate, joined with the platform line
						// separator.
						shoutcastInfo = getString(
								metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineEnding
								+ getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners)
								+ lineEnding
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
								+ lineEnding
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
								+ lineEnding
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isDifferentBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The mode goes to both the activity's playlist and the service's playlist, which may be
	 * different objects. It is then committed by enum name, so getPlaylistMode can read it back
	 * with valueOf. The menu paths pass a null message, so only the shuffle indicator shows a
	 * toast.
	 */
	private void setPlaylistMode(Playlist.OrderMode mode, String message) {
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
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service takes the mode through setRepeatMode, the local playlist takes it through its
	 * field, and "REPEAT_MODE" stores the enum name for getStoredRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showPermissionDialog(String rationale, DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(rationale).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only when the service is playing and its playlist matches this one,
	 * so a player busy with another screen's list leaves play visible here.
	 */
	private void updatePlayButtons(boolean showPause) {
		boolean showThisTrackPause = showPause && isPlayingOurPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showThisTrackPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showThisTrackPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty, and a file exists at the
	 * path the service maps the name to.
	 */
	private boolean hasCachedFile(String filename) {
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getCachedPath(filename)).exists();
	}

	/**
	 * False for null and for the uri of the last failed stream request, so onPrepareDialog skips
	 * the network fetch in both cases.
	 */
	private boolean isDifferentBadHtml(String html) {
		return html != null && html.equals(lastBadHtml) == false;
	}

	/**
	 * First step of setting a sound on devices that need it: the system write-settings screen for
	 * this package. The type and index wait in the fields until onActivityResult, which re-checks
	 * the setting and moves on to setSoundWithPermission.
	 */
	private void requestWriteSettingsThenSet(int type, int index) {
		pendingRequestType = type;
		pendingTrackIndex = index;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev641680.app1045015"));
					startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestType = -1;
					pendingTrackIndex = -1;
					break;
				default:
					pendingRequestType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Hands a newly loaded playlist to the service without losing the place of the track being
	 * played. If the service holds a different object that is not the same playlist, it returns
	 * and leaves the service untouched. If the service holds no playlist, the new one is set
	 * directly.
	 */
	private void syncServicePlaylist(Playlist selectPlaylist) {
		if (audioService != null && selectPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				if (servicePlaylist != playlist) {
					if (!servicePlaylist.isSameAs(selectPlaylist)) {
						return;
					}
					// The service's index is kept only if it still points at the service's current
					// item. Otherwise the current item is searched in the new list by item, then
					// by uri. For example, index 4 holding a different track leads to indexOf,
					// which may give 6; a result of -1 fails isValidIndex and leaves the index
					// unchanged.
					int servicePosition = servicePlaylist.getCurrentIndex();
					if (servicePosition == -1
							|| !AudioItem.isSameTrack(servicePlaylist.getItem(servicePosition),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							servicePosition = selectPlaylist.indexOf(currentItem);
							if (servicePosition == -1) {
								servicePosition = selectPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							servicePosition = -1;
						}
					}
					if (selectPlaylist.isValidIndex(servicePosition)) {
						selectPlaylist.setCurrentIndex(servicePosition);
					}
				}
				// The playback state is copied even when the service already holds this very
				// object, so the list rows show the service's state.
				selectPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(selectPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queuing another. Null and empty messages are ignored.
	 */
	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	private void setCurrentTimeText(String s) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(s);
		}
	}

	/**
	 * Color.WHITE means no tint was supplied: the toolbar theme's primary color is used if the
	 * theme exists, and otherwise toolbarTint keeps its previous value. themeTint is the theme's
	 * secondary color for that tint. The tint then colors the play, pause and stop icons with
	 * SRC_IN and the title and time texts.
	 */
	private void applyToolbarTint(int tint) {
		if (tint == Color.WHITE) {
			int toolbarThemeRes = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				tint = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemedContext(this, toolbarThemeRes));
				toolbarTint = tint;
			}
		} else {
			toolbarTint = tint;
		}
		themeTint = toolbarTint;
		int tintThemeRes = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
		if (tintThemeRes != 0) {
			themeTint = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemedContext(this, tintThemeRes), toolbarTint);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(toolbarTint);
		}
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(toolbarTint);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The menu item id is the row index. The order of checks is mounted storage, a valid index,
	 * not a live stream, and telephony when a ringtone is requested; each failure shows its own
	 * toast. On success the item, the playlist folder and the type go to SetRingtoneService as
	 * extras.
	 */
	private void startRingtoneService(int menuItemId, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem selectedItem = null;
		if (playlist != null) {
			selectedItem = playlist.isValidIndex(menuItemId) ? playlist.getItem(menuItemId) : null;
			if (selectedItem != null) {
				if (selectedItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev641680.app1045015.SetRingtoneService.AUDIO_ITEM", selectedItem);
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

	@Override
	public void onTrackClicked(int index) {
		// Negative indexes from the adapter are ignored.
		if (index < 0)
			return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The current index is set before the adapter lookup, so it changes even if the row has no
	 * item. The service then gets the playlist, a play intent is sent with the index, and the same
	 * intent is bound if no connection exists yet. Setting trackTitleView to null makes
	 * updateNowPlayingUi rewrite the title.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if (audioItem == null)
			return;
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev641680.app1045015.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			trackTitleView = null;
			if (!serviceConnected) {
				serviceBinding = true;
				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * Stores the text before showing it, so the saved "StatusText" matches the screen even when
	 * the title view cannot be found.
	 */
	private void setTrackTitle(String s) {
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	/**
	 * Only the three RingtoneManager types used by this screen have names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return typeName;
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Publishes an empty playlist descriptor with folder, order mode and id as the manager's
	 * current playlist, then sends EXPAND with the ids of the four track resource arrays and asks
	 * for a save afterwards. The result comes back as PLAYLIST_EXPANDED, whose handler replaces
	 * the OFF repeat mode set here with the stored one.
	 */
	private void startPlaylistExpand() {
		Intent intent = new Intent("com.mivorio.dev641680.app1045015.Shoutcastradio_1619008592_b7a6dc0a9a.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Shoutcastradio_1619008592_b7a6dc0a9a_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Shoutcastradio_1619008592_b7a6dc0a9a/radio_playlist_11";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.orderMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Shoutcastradio_1619008592_b7a6dc0a9a_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1619008592_b7a6dc0a9a_track_files);
		intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1619008592_b7a6dc0a9a_track_titles);
		intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1619008592_b7a6dc0a9a_track_descriptions);
		intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1619008592_b7a6dc0a9a_track_types);
		intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", "Shoutcastradio_1619008592_b7a6dc0a9a_playlist.json");
		intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner starts now if the refresh item exists, or when the menu is built.
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll position. With both a playlist and the service present, it applies the same
	 * start rules as onServiceConnected. Without the service, autoPlayTrack and shouldRefreshList
	 * stay set for the later connect.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_shoutcastradio_1619008592_b7a6dc0a9a));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending start there is nothing more to do; shouldRefreshList is
				// already false here.
				if (!shouldRefreshList)
					return;
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}
			shouldRefreshList = false;
		}
	}

	/**
	 * One named preferences file holds the order and repeat mode settings.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev641680.app1045015.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A stored mode wins; otherwise the mode comes from the playlist, then from the service, then
	 * defaults to SEQUENTIAL. A stored name that is no OrderMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.OrderMode getPlaylistMode() {
		String modeName = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.OrderMode mode = modeName != null ? Playlist.OrderMode.valueOf(modeName) : null;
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
		String modeName = getAudioPreferences().getString("REPEAT_MODE", null);
		// With nothing stored, repeat is OFF.
		return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
	}

	private void restoreListPosition() {
		// getPreferences uses a file private to this activity, separate from getAudioPreferences.
		// With nothing saved, the list scrolls to row 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible and the layout manager
	 * returns -1, together with the playlist's playback state name and current index.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == -1) {
				firstIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstIndex);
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
	 * Forces the time text visible, so stopping mid-blink cannot leave it hidden. Nothing happens
	 * before the time view has been looked up.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * "Ours" means the service's playlist equals this one, whatever the playback state.
	 */
	private boolean isPlayingOurPlaylist() {
		if (audioService != null && playlist != null) {
			return playlist.isSameAs(audioService.getPlaylist());
		}
		return false;
	}

	private boolean canWriteSettings() {
		boolean canWrite;
		// Below API 23 the write-settings permission needs no runtime step, so it counts as
		// granted.
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Only a device reporting PHONE_TYPE_NONE counts as lacking telephony; a missing manager is
	 * treated as having it.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * With no refresh item yet, refreshing records the request for onCreateOptionsMenu; once the
	 * item is expanded, the flag is cleared.
	 */
	private void showRefreshProgress() {
		boolean startWhenReady;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		} else {
			startWhenReady = true;
		}
		refreshing = startWhenReady;
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshing = false;
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Acts only when the service plays this playlist. The title is rewritten only when
	 * trackTitleView is null, which happens after playTrack, after onStop, or at first use. The
	 * progress loop starts when the service is playing, and the buttons follow the service's
	 * state.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null && isPlayingOurPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Brings the cache service's records for each playlist row in line with the cache preferences
	 * and the current playback, on the background thread of AsyncTask. It returns whether anything
	 * changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Shoutcastradio_1619008592_b7a6dc0a9a activity;

		@Override
		protected Object doInBackground(Object... params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean keepDownloads = CachePrefs.isCacheEnabled();
				boolean doAutoDownload = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingOurPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, current is AudioItem.empty(), and
					// the playingOurPlaylist check below skips the state update for every row.
					AudioItem current = (playingOurPlaylist == true ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int size = activity.playlist.size();
					for (int i = 0; i < size && isCancelled() == false; ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						final String fromUri = item.uri;
						boolean itemIsCurrent = item.isSameTrack(current);
						if (activity.cacheService.hasCacheItem(fromUri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
							// A saved item loses its saved mark when keeping downloads is off or
							// its file is gone. A downloaded, unsaved item is marked saved if it
							// can be kept, or reset to NONE otherwise; either way that counts as a
							// change.
							if (cacheItem.saved) {
								if (!(keepDownloads && activity.hasCachedFile(cacheItem.path))) {
									activity.cacheService.setItemSaved(fromUri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (keepDownloads && activity.hasCachedFile(cacheItem.path)) {
									activity.cacheService.setItemSaved(fromUri, true);
								} else {
									activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// With auto download on, queued items are re-queued if they can be
							// downloaded and are not live streams. A PLAYING or STREAMING record
							// on any row other than the current track of this playlist becomes
							// STOPPED.
							if (doAutoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.queueDownload(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								if (playingOurPlaylist == false || itemIsCurrent == false) {
									activity.cacheService.setItemState(fromUri,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// Only the current track of this playlist gets a state from the service:
						// STREAMING or PLAYING while playing, depending on isStreaming, PAUSED
						// while paused, and no change otherwise.
						if (playingOurPlaylist == false || itemIsCurrent == false)
							continue;
						CacheItem.CacheState newState;
						AudioCacheService cacheService;
						if (activity.audioService.isPlaying()) {
							cacheService = activity.cacheService;
							if (activity.audioService.isStreaming()) {
								newState = CacheItem.CacheState.STREAMING;
							} else {
								newState = CacheItem.CacheState.PLAYING;
							}
						} else if (activity.audioService.isPaused()) {
							cacheService = activity.cacheService;
							newState = CacheItem.CacheState.PAUSED;
						} else {
							continue;
						}
						cacheService.setItemState(fromUri, newState);
						changed = true;
					}
				} else {
					// Without the audio service only the saved and downloaded checks run; playback
					// states are left as they are.
					int size = activity.playlist.size();
					for (int i = 0; i < size && isCancelled() == false; ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						final String fromUri = item.uri;
						if (activity.cacheService.hasCacheItem(fromUri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
							if (cacheItem.saved) {
								if (keepDownloads && activity.hasCachedFile(cacheItem.path)) {
									continue;
								}
								activity.cacheService.setItemSaved(fromUri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (keepDownloads && activity.hasCachedFile(cacheItem.path)) {
									activity.cacheService.setItemSaved(fromUri, true);
								} else {
									activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean changed = ((Boolean) result).booleanValue();
			// A cancelled task or a run that changed nothing leaves the list as it is.
			if (isCancelled() == false && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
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
			if ("com.mivorio.dev641680.app1045015.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev641680.app1045015.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts from a service that plays another playlist, or with no service at all,
			// are ignored, so another screen's playback never changes these controls.
			if (isPlayingOurPlaylist() == false)
				return;
			if ("com.mivorio.dev641680.app1045015.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.STATE");
				intent.getIntExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
				// Preparing shows the pause button and resets the progress at once, before the
				// track plays. Stopped blanks the title unless it already shows no_track. Playing
				// restarts the progress loop through updateNowPlayingUi. Paused shows play and
				// blinks the time.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updateNowPlayingUi();
					updatePlayButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				// Every state change redraws the rows, so each row's playing indicator follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev641680.app1045015.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when it is missing.
				if (seekBar != null) {
					int time = intent.getIntExtra("com.mivorio.dev641680.app1045015.extra.SEEK_POSITION", 0);
					seekBar.setProgress(time);
					setCurrentTimeText(TimeFormatter.format(time));
				} else {
					int time = intent.getIntExtra("com.mivorio.dev641680.app1045015.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(time));
				}
			} else if ("com.mivorio.dev641680.app1045015.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. Non-empty text that arrives while the
				// service is stopped and a real title is showing blanks the title, so a stopped
				// player shows no stale track name.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev641680.app1045015.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev641680.app1045015.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playingOurPlaylist;
			if ("com.mivorio.dev641680.app1045015.Shoutcastradio_1619008592_b7a6dc0a9a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service was on this screen's list is decided before the playlist
				// field is replaced, against the old list; a service with no playlist counts as
				// ours. The service then gets the new object after the sync.
				playingOurPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getStoredRepeatMode();
				Playlist.OrderMode orderMode = getPlaylistMode();
				Playlist loadedPlaylist = Shoutcastradio_1619008592_b7a6dc0a9a_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The stored repeat mode and the order mode are re-applied to every playlist
					// that arrives.
					playlist.repeatMode = repeatMode;
					playlist.orderMode = orderMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// A loaded playlist is saved again right away, and the controls and blinking
					// are brought up to date with the service.
					savePlaylist();
					if (playingOurPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();
					if (audioService != null && isPlayingOurPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev641680.app1045015.Shoutcastradio_1619008592_b7a6dc0a9a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager reports that it could not load the list, an expansion is
				// requested instead.
				startPlaylistExpand();
			} else if ("com.mivorio.dev641680.app1045015.Shoutcastradio_1619008592_b7a6dc0a9a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				playingOurPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getStoredRepeatMode();
				Playlist.OrderMode orderMode = getPlaylistMode();
				Playlist loadedPlaylist = Shoutcastradio_1619008592_b7a6dc0a9a_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.orderMode = orderMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (playingOurPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden even when no playlist came back.
				hideRefreshProgress();
			} else if (!"com.mivorio.dev641680.app1045015.Shoutcastradio_1619008592_b7a6dc0a9a.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				if ("com.mivorio.dev641680.app1045015.Shoutcastradio_1619008592_b7a6dc0a9a.PlaylistManager.broadcast.ERROR".equals(action)) {
					String result = intent.getStringExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.STATUS");
					if (result != null) {
						PlaylistStatus status = PlaylistStatus.valueOf(result);
						switch (status) {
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

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Shoutcastradio_1619008592_b7a6dc0a9a_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int request, int result, Intent data) {
		switch (request) {
		case REQUEST_SYSTEM_SETTINGS:
			boolean allowed = canWriteSettings();
			if (allowed) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(request, result, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		final int id = view.getId();
		// Play hands the service this playlist and asks for its current index, or 0 when there is
		// no playlist.
		if (id == R.id.play) {
			if (audioService == null)
				return;
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
			intent.putExtra("com.mivorio.dev641680.app1045015.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 3);
			startService(intent);
			getEventName();
			getActivityTitleForAnalytics();
		} else if (id == R.id.pause) {
			if (audioService == null)
				return;
			Intent intent = new Intent(audioService.getPauseAction(), null, this,
					audioService.getClass());
			startService(intent);
		} else if (id == R.id.stop) {
			if (audioService == null)
				return;
			Intent intent = new Intent(audioService.getStopAction(), null, this,
					audioService.getClass());
			startService(intent);
		} else if (id == R.id.prev) {
			// Previous and next go through the service only when it plays this playlist. Otherwise
			// only the local playlist's position moves and the rows redraw, without starting
			// playback.
			if (isPlayingOurPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingOurPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL, including a missing stored mode that falls back to
			// another source, switches to SEQUENTIAL.
			if (getPlaylistMode() == Playlist.OrderMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.OrderMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.OrderMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the
			// cycle starts from OFF, so the first tap asks for ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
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

	/**
	 * The group id of each entry names the action and the item id carries the row index, which
	 * onContextItemSelected decodes. Track info needs a real item, the ringtone entry also needs
	 * telephony, and the other entries depend on their can* flags.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu contextMenu, int itemIndex) {
		if (playlist == null || playlist.isValidIndex(itemIndex) == false)
			return;
		AudioItem item = playlist.getItem(itemIndex);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(6, itemIndex, Menu.NONE,
					R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (canSetRingtone) {
			if (hasTelephony())
				contextMenu.add(1, itemIndex, Menu.NONE,
						R.string.audio_context_menu_ringtone);
		}
		if (canSetNotification) {
			contextMenu.add(2, itemIndex, Menu.NONE,
					R.string.audio_context_menu_notification_sound);
		}
		if (canSetAlarm) {
			contextMenu.add(3, itemIndex, Menu.NONE,
					R.string.audio_context_menu_alarm_sound);
		}
		if (canShare) {
			contextMenu.add(4, itemIndex, Menu.NONE,
					R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		final int menuItemId = menuItem.getItemId();
		// Item id -1 means no row index, so the parent handles it.
		if (menuItemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		switch (groupId) {
		case 1:
			// Groups 1 to 3 set a sound. When writing system settings is not allowed yet, the
			// settings screen comes first; setSoundWithPermission then handles storage.
			if (canSetRingtone) {
				if (canWriteSettings()) {
					setSoundWithPermission(PERMISSION_REQUEST_RINGTONE, menuItemId);
				} else {
					requestWriteSettingsThenSet(PERMISSION_REQUEST_RINGTONE, menuItemId);
				}
			}
			break;
		case 2:
			if (canSetNotification) {
				if (canWriteSettings()) {
					setSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION, menuItemId);
				} else {
					requestWriteSettingsThenSet(PERMISSION_REQUEST_NOTIFICATION, menuItemId);
				}
			}
			break;
		case 3:
			if (canSetAlarm) {
				if (canWriteSettings()) {
					setSoundWithPermission(PERMISSION_REQUEST_ALARM, menuItemId);
				} else {
					requestWriteSettingsThenSet(PERMISSION_REQUEST_ALARM, menuItemId);
				}
			}
			break;
		case 4:
			// Share text comes from getNowPlayingText, or from the listening_to template with the
			// app name when the item yields nothing. A missing item or playlist shows an error
			// toast instead.
			if (canShare) {
				int error = 0;
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem item = playlist.getItem(menuItemId);
					if (item != null) {
						String nowPlaying = getNowPlayingText(item);
						if (nowPlaying.length() == 0) {
							String playerName = com.mivorio.dev641680.app1045015.AppHelper.getAppName(this, accentColor);
							nowPlaying = getString(R.string.listening_to, playerName);
						}
						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
					} else {
						error = R.string.error_could_not_get_selected_item;
					}
				} else {
					error = R.string.error_no_playlist;
				}
				if (error != 0) {
					Toast.makeText(this, error, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		case 6:
			// track info
			if (playlist != null) {
				// The item is only stored here. Showing the progress dialog triggers
				// onPrepareDialog, which starts the fetch.
				AudioItem item = playlist.getItem(menuItemId);
				if (item != null) {
					pendingItem = item;
					showDialog(PROGRESS_DIALOG);
				}
			}
			break;
		case 11:
			// download the track and play it once cached
			if (playlist != null) {
				AudioItem item = playlist.getItem(menuItemId);
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					// A new request code is taken for each PendingIntent, so PendingIntents for
					// different downloads stay separate and none replaces an earlier one with the
					// same code. The play intent carries the row, the playlist id, the manager
					// prefix, the title and a PendingIntent that loads the saved playlist file, so
					// playback can start once the download is done.
					int requestCode = NotificationIds.next();
					Playlist currentPlaylist = playlist;
					String title = item.title;
					Intent playIntent = new Intent("com.mivorio.dev641680.app1045015.audio.action.PLAY", null, this,
							AudioService.class);
					playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.TRACK_INDEX", menuItemId);
					playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYLIST_MANAGER_PREFIX",
							Shoutcastradio_1619008592_b7a6dc0a9a_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.TITLE", title);
					}
					Intent loadIntent = Shoutcastradio_1619008592_b7a6dc0a9a_PlaylistManager.createLoadIntent(this,
							"Shoutcastradio_1619008592_b7a6dc0a9a_playlist.json");
					playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
					PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (intent != null) {
						// With the cache service bound the download goes to it directly; otherwise
						// the service is started with a DOWNLOAD intent carrying the uri and the
						// auto-play PendingIntent.
						if (cacheService != null) {
							cacheService.downloadFile(item.uri, false, true, intent);
						} else {
							Intent serviceIntent = new Intent("com.mivorio.dev641680.app1045015.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", item.uri);
							serviceIntent.putExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY_INTENT", intent);
							startService(serviceIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			// download the track without playing it
			if (playlist != null) {
				AudioItem item = playlist.getItem(menuItemId);
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					// Plain download: a bound cache service queues it, and otherwise the service
					// is started with auto play off.
					if (cacheService == null) {
						Intent serviceIntent = new Intent("com.mivorio.dev641680.app1045015.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", item.uri);
						serviceIntent.putExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY", false);
						startService(serviceIntent);
					} else {
						cacheService.queueDownload(item.uri);
					}
				}
			}
			break;
		case 13:
			if (playlist != null && cacheService != null) {
				AudioItem item = playlist.getItem(menuItemId);
				if (item != null) {
					cacheService.cancelDownload(item.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrack(menuItemId);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service is playing.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(serviceIntent);
			}
			break;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent serviceIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(serviceIntent);
			}
			break;
		case 18:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				// For the row being played, playback is stopped before the cached size is reset to
				// 0. For any other row only the size is reset, and only with a bound cache
				// service. The list redraws when either path acted.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (cacheService != null) {
						cacheService.setItemSize(playlist.getItemUri(menuItemId), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setItemSize(playlist.getItemUri(menuItemId), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		case 19:
			if (playlist != null) {
				AudioItem item = playlist.getItem(menuItemId);
				if (item != null) {
					// Deleting works through the bound service or through a DELETE intent when
					// none is bound.
					if (cacheService == null) {
						Intent serviceIntent = new Intent("com.mivorio.dev641680.app1045015.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", item.uri);
						startService(serviceIntent);
					} else {
						cacheService.deleteCachedFile(item.uri);
					}
				}
			}
			break;
		default:
			// Unknown groups go to the parent; every handled group returns true, even when nothing
			// could be done.
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Shoutcastradio_1619008592_b7a6dc0a9a_activity_title);
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's id.
			musicControls.setInflatedId(View.NO_ID);
			View controlsView = musicControls.inflate();
			if (controlsView == null) {
				musicControls.setVisibility(View.GONE);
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
		if (accentColor == Color.WHITE) {
			accentColor = AppHelper.getAppNameResId(this);
		}
		boolean gettingTrackInfo = false;
		boolean showingTrackInfoSaved = false;
		// Restores the dialog, fetch and title state written by onSaveInstanceState under the same
		// keys; a restored title is shown at once.
		if (savedInstanceState != null) {
			showingTrackInfo = showingTrackInfoSaved = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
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
			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			fromNotification = intent.getBooleanExtra("fromNotification", false);
			// The auto-play extra is read only on a fresh launch that is not from a notification,
			// so recreation or a notification tap never starts a track by itself.
			if (savedInstanceState == null && !fromNotification) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
		}
		shouldRefreshList = savedInstanceState == null && fromNotification == false;
		// While the manager is already loading this list, the screen only waits for its broadcast.
		// On a fresh launch it recomputes whether the list expands and shows the spinner if an
		// expansion is running.
		boolean foundSavedPlaylist = Shoutcastradio_1619008592_b7a6dc0a9a_PlaylistManager.isLoading(this);
		if (!foundSavedPlaylist) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Shoutcastradio_1619008592_b7a6dc0a9a_track_types,
					R.array.Shoutcastradio_1619008592_b7a6dc0a9a_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				// The load accepts a saved list up to one day old, 24 * 60 * 60 * 1000 =
				// 86,400,000 ms, or a maximum age of 0 when a track info dialog or fetch is being
				// restored.
				long maxAge = showingTrackInfoSaved || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000;
				Intent loadIntent = new Intent("com.mivorio.dev641680.app1045015.Shoutcastradio_1619008592_b7a6dc0a9a.PlaylistManager.action.LOAD", null, this,
						Shoutcastradio_1619008592_b7a6dc0a9a_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", "Shoutcastradio_1619008592_b7a6dc0a9a_playlist.json");
				loadIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			} else {
				// A playlist that does not expand is built here from the four resource arrays with
				// the stored modes and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Shoutcastradio_1619008592_b7a6dc0a9a/radio_playlist_11";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
						R.array.Shoutcastradio_1619008592_b7a6dc0a9a_track_files,
						R.array.Shoutcastradio_1619008592_b7a6dc0a9a_track_titles,
						R.array.Shoutcastradio_1619008592_b7a6dc0a9a_track_descriptions,
						R.array.Shoutcastradio_1619008592_b7a6dc0a9a_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.orderMode = getPlaylistMode();
				trackBuilder.repeatMode = getStoredRepeatMode();
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Shoutcastradio_1619008592_b7a6dc0a9a_track_types,
						R.array.Shoutcastradio_1619008592_b7a6dc0a9a_track_files);
				needsRefresh = playlistExpandable;
			}
			if (Shoutcastradio_1619008592_b7a6dc0a9a_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		findViewById(R.id.contentAdLayout);
		AdHelper.load();
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// White asks applyToolbarTint for the theme color until onToolbarSwatchReady supplies one.
		applyToolbarTint(Color.WHITE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Managed dialogs are built once per id and then reused; removeDialog discards the cached
		// one, so the next showDialog builds it again and onPrepareDialog runs again.
		case PROGRESS_DIALOG:
			ProgressDialog progressDialog;
			progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the spinner stops the fetch only when a task is running, and then
					// also drops the pending item and the dialog.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(PROGRESS_DIALOG);
					}
				}
			});
			break;
		case TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
					this);
			dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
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
					}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareOption) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only when a refresh is possible, and a spinner requested earlier
		// is started on it now.
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshing) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(mi, menu, false);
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
		pendingItem = null;
		if (blinker != null) {
			blinker.stop();
		}
		audioService = null;
		// The playlist manager's receiver stays registered while the screen is stopped, so a
		// list loaded or expanded meanwhile is still taken.
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.refresh:
			// The scroll position is saved before expanding, so refreshPlaylistView can return to
			// it when the new list arrives.
			saveListState();
			startPlaylistExpand();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.stop:
			if (audioService == null)
				break;
			Intent intent = new Intent(audioService.getStopAction(), null, this,
					audioService.getClass());
			startService(intent);
			break;
		// The shuffle and repeat menu entries return false after applying the mode, except repeat
		// with a playlist, so the parent also handles them.
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.OrderMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.OrderMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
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
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.share:
			String nowPlaying = "";
			// Sharing prefers the service's now-playing text, without the no_track placeholder,
			// plus the current item's shareable uri; this needs the service to have a track.
			// Otherwise the playlist's current item is used, and with neither the share text falls
			// back to the app name.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlaying = getNowPlayingText(playlist.getCurrentItem());
			}
			if (nowPlaying.length() == 0) {
				String playerName = com.mivorio.dev641680.app1045015.AppHelper.getAppName(this, accentColor);
				nowPlaying = getString(R.string.listening_to, playerName);
			}
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
			startActivity(shareIntent);
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is stored on every pause, and the retain flag is reset until the next
		// onRetainCustomNonConfigurationInstance.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		// Each section's heading, line and text are hidden together when its value is null or
		// empty. Only the description branch restores the saved scroll offset, posted so it runs
		// after layout.
		if (dialogId == TRACK_INFO_DIALOG) {
			if (!showingTrackInfo || trackInfoView == null)
				return;
			TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (title != null) {
				title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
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
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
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
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (yearText != null) {
					yearText.setText(trackInfoYear);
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
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null)
					shoutcastText.setVisibility(View.GONE);
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
							R.id.scrollview);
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
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null)
					descriptionText.setVisibility(View.GONE);
			}
		} else if (dialogId == PROGRESS_DIALOG) {
			// Without a pending item, for example after a cancel or a finished fetch, the spinner
			// is removed through a post so that the removal happens after this prepare call
			// returns.
			if (pendingItem == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(PROGRESS_DIALOG);
						}
					});
				}
				return;
			}
			final AudioItem item = pendingItem;
			// Live streams fetch stream stats unless their uri matches the last failure. An error
			// records the uri and closes the spinner without showing info.
			if (item.type.isLiveStream()) {
				if (isDifferentBadHtml(item.uri) == false) {
					showTrackInfo(item, StreamStats.empty());
				} else {
					pendingItem = item;
					ShoutcastInfoTask.ResultCallback listener = new ShoutcastInfoTask.ResultCallback() {
						@Override
						public void onResult(StreamStats metadata) {
							showTrackInfo(item, metadata);
						}

						@Override
						public void onError(String uri, int code) {
							lastBadHtml = item.uri;
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(PROGRESS_DIALOG);
									}
								});
							}
						}
					};
					ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
					trackInfoTask = task;
					task.execute(new String[]{item.uri});
				}
			} else {
				pendingItem = item;
				InfoCallback listener = new InfoCallback() {
					@Override
					public void onTrackInfo(AudioFileMetaData info) {
						// The title and description are the item's own (the tags carry no
						// description). No tags at all is the no-info case.
						if (info == null) {
							onNoInfo();
							return;
						}
						// The tag data fills artist, album and year; null album and year become
						// empty, and a null artist is hidden by onPrepareDialog.
						showTrackInfo(item.title, info.artist, info.album, info.year, item.description);
					}

					private void showTrackInfo(final String title, final String artist, final String album,
											   final String year, final String description) {
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(PROGRESS_DIALOG);
									trackInfoTitle = title;
									trackInfoShoutcast = "";
									trackInfoArtist = artist;
									trackInfoAlbum = album != null ? album : "";
									trackInfoYear = year != null ? year : "";
									trackInfoDescription = description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}
					}

					private void onNoInfo() {
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(PROGRESS_DIALOG);
								}
							});
						}
					}
				};
				// Asset files are opened under the playlist folder when it is non-empty, for
				// example folder "f" and uri "a.mp3" give "f/a.mp3". If opening fails, the dialog
				// still shows with the item's own title and description.
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try {
						String name = item.uri;
						String folder = playlist != null ? playlist.folder : "Shoutcastradio_1619008592_b7a6dc0a9a/radio_playlist_11";
						if (folder != null && !"".equals(folder)) {
							name = folder + "/" + name;
						}
						AssetFileDescriptor descriptor = getAssets().openFd(name);
						task.execute(new AssetFileDescriptor[]{descriptor});
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(PROGRESS_DIALOG);
									trackInfoTitle = item.title;
									trackInfoShoutcast = "";
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}
					}
				} else {
					RemoteInfoTask task = new RemoteInfoTask(listener);
					trackInfoTask = task;
					task.execute(new String[]{item.uri});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// The request code is the pending type, and only the first result is checked because one
		// permission was asked. The pending values are cleared for every code, including ones
		// passed to the parent.
		switch (requestCode) {
		case PERMISSION_REQUEST_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_REQUEST_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_REQUEST_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
		// The pending item is written only while a fetch runs. The scroll offset is read live from
		// the dialog only while it shows; otherwise no key is written and onCreate uses 0.
		if (pendingItem != null) {
			outstate.putParcelable("GettingTrackInfo", pendingItem);
		}
		outstate.putString("LastBad7Html", lastBadHtml);
		outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outstate.putString("TrackInfoTitle", trackInfoTitle);
		outstate.putString("TrackInfoAlbum", trackInfoAlbum);
		outstate.putString("TrackInfoArtist", trackInfoArtist);
		outstate.putString("TrackInfoYear", trackInfoYear);
		outstate.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outstate.putString("TrackInfoDescription", trackInfoDescription);
		outstate.putBoolean("StartProgressWhenActionReady", refreshing);
		outstate.putBoolean("NeedRefreshAction", needsRefresh);
		outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outstate.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The player mode preference is read again on each start.
		playerType = PodcastPreferences.getPlayerMode(this);
		// Binding, not starting, the service with BIND_AUTO_CREATE creates it if needed; the START
		// action and player type 3 go along in the bind intent.
		if (serviceConnected == false && serviceBinding == false) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev641680.app1045015.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are created only while their field is null, which prevents double
		// registration.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app1045015.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev641680.app1045015.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev641680.app1045015.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev641680.app1045015.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev641680.app1045015.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app1045015.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev641680.app1045015.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app1045015.Shoutcastradio_1619008592_b7a6dc0a9a.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev641680.app1045015.Shoutcastradio_1619008592_b7a6dc0a9a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev641680.app1045015.Shoutcastradio_1619008592_b7a6dc0a9a.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev641680.app1045015.Shoutcastradio_1619008592_b7a6dc0a9a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev641680.app1045015.Shoutcastradio_1619008592_b7a6dc0a9a.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Right after the bind request the service is usually not connected yet, so this often
		// does nothing until onServiceConnected repeats it.
		updateNowPlayingUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved when the screen stops, unless the manager is already
		// saving.
		if (playlistExpandable) {
			if (!Shoutcastradio_1619008592_b7a6dc0a9a_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceConnected || serviceBinding) {
			unbindService(audioConnection);
			serviceConnected = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		// Dropping the cached views makes the next start look them up again and rewrite the title;
		// hiding the spinner also clears the refreshing flag.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int tint) {
		// A white swatch means none was found; only a real swatch colors the controls' background,
		// while the tint is applied either way.
		if (swatch != Color.WHITE) {
			toolbarSwatch = swatch;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatch);
			}
		}
		applyToolbarTint(tint);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The playlist is published as the manager's current one before the SAVE intent is sent,
	 * because the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev641680.app1045015.Shoutcastradio_1619008592_b7a6dc0a9a.PlaylistManager.action.SAVE", null, this,
				Shoutcastradio_1619008592_b7a6dc0a9a_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", "Shoutcastradio_1619008592_b7a6dc0a9a_playlist.json");
		Shoutcastradio_1619008592_b7a6dc0a9a_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
}
