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

public class Shoutcastradio_1579071021_ec0e9f68af extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
	PlaylistAdapter.ContextMenuListener
{
	// resource id of the application name, resolved lazily in onCreate()
	int appNameResId = -1;

	/**
	 * Reads the names from the activity_000_classes string-array resource on each call; nothing is
	 * cached here.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// MivorioActivity implementation.
	@Override
	protected String getActivityTypeForAnalytics() {return "Radio";}

	/**
	 * The same title string that onCreate puts on the toolbar, so analytics and the visible title
	 * agree.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Shoutcastradio_1579071021_ec0e9f68af_activity_title);
	}

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" parent on each call.
	 */
	private static ParentChecker navigationHelper = new ParentChecker();
	/**
	 * Static and assigned only here, so isToolbarEnabled reports true for every instance.
	 */
	private static boolean defaultEnabled = true;
	@Override
	protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }//isParentReachable()

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isToolbarEnabled() {return defaultEnabled;}

	@Override
	protected boolean getHandleCustomWindowColor() {return false;}

	//for returning popup info
	String trackInfoDescription, trackInfoArtist, trackInfoTitle,
		trackInfoAlbum, trackInfoYear, trackInfoShoutcast;
	/**
	 * Vertical scroll offset of the info dialog's description; captured from the live ScrollView
	 * in onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog, and reset to 0
	 * whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Created when the activity is constructed; background callbacks post their dialog changes
	 * through it so removeDialog and showDialog run from this handler's queue.
	 */
	private final Handler handler = new Handler();
	/**
	 * True while the track info dialog is open; its OK button and cancel clear it. A restored true
	 * also makes onCreate ask the playlist manager for a load with maximum age 0.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched. It is set before showDialog(DIALOG_PROGRESS), because
	 * onPrepareDialog reads it to choose and start the task. It is saved as a parcelable so a
	 * recreated activity still knows the fetch was under way.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info task, or null. Cancelling the progress dialog or destroying the activity
	 * cancels it; showTrackInfoDialog and the metadata callback clear it once a result is in.
	 */
	InfoTask trackInfoTask;
	/**
	 * The first value holds the sound kind (1 ringtone, 2 notification, 3 alarm), which doubles as
	 * the permission request code; the second holds the list position. -1 in either means nothing
	 * is pending.
	 */
	private int pendingPermissionRequest = -1, pendingPermissionType = -1;
	/**
	 * Whether the resource tracks have to be expanded by the playlist manager. It decides between
	 * loading through the manager and building directly in onCreate, whether onStop saves the
	 * list, and whether onRestart refreshes ads.
	 */
	private boolean playlistExpandable;
	/**
	 * needRefreshAction keeps the refresh item in the options menu. startProgressWhenReady
	 * remembers a spinner request made before that menu existed. retainedInstance is set in
	 * onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean needRefreshAction, startProgressWhenReady, retainedInstance;
	/**
	 * List index taken from the launching intent's "AutoPlayTrack" extra on a fresh start; -1
	 * means none, and it is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set on a fresh start that did not come from a notification, so that track 0 starts once both
	 * the service and the playlist are present.
	 */
	private boolean autoStartPending;
	/**
	 * Ids for the managed dialogs; onCreateDialog and onPrepareDialog switch on them.
	 */
	private static final int DIALOG_TRACK_INFO = 2, DIALOG_PROGRESS = 3;
	private int toolbarSwatchColor;
	private String statusText;
	/**
	 * 0xdfffffff is white with alpha 0xdf. It is the text colour until applyToolbarTheme finds a
	 * theme or swatch colour.
	 */
	private int toolbarTextColor = 0xdfffffff;
	private int toolbarIconColor = 0xdfffffff;

	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int rotation = -1;
	private Playlist playlist;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Replaced in onStart with the mode stored in PodcastPreferences.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;
	/**
	 * serviceBound is set by onServiceConnected. serviceBindPending is set as soon as bindService
	 * is called, so a second onStart or playTrackAt does not bind again while a connection is
	 * still on its way.
	 */
	private boolean serviceBound = false, serviceBindPending = false;
	private boolean audioCacheBound;
	/**
	 * These flags gate the ringtone, notification, alarm and share entries of the track context
	 * menu, as well as the handlers for those entries in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false, notificationAllowed = false,
		alarmAllowed = false, shareAllowed = false;
	private boolean shareInMenu = false;
	/**
	 * Null until onCreateOptionsMenu runs, and again whenever the refresh item is removed;
	 * showRefreshSpinner and hideRefreshSpinner check for this.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private CacheConnectionState cacheConnectionState;

	private static boolean isMusic() {return false;}
	private static boolean isRadio() {return true;}
	private static boolean isPodcast() {return false;}
	private static boolean showsNowPlayingText() {return true;}
	
	private String buildNowPlayingText(AudioItem item)
	{
		// Builds "title (artist, album, year)" from the parts present, for example "Song (A,
		// 1999)" or "Song (Alb)". A null item gives an empty text.
		String nowPlayingText = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum) title += ", " + album;
						if (hasYear) title += ", " + year;
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) title += ", " + year;
					}
					else if (hasYear) title += year;
					title += ")";
				}
				// A shareable URI is appended after a space, for example "Song (A)" followed by a
				// space and the URI.
				if (item.hasShareableUri())
				{
					if (title.length() > 0) title += " ";
					title += item.uri;
				}
				nowPlayingText = title;
			}
			else
			{
				// With no title, only the URI is used, and it is used whether or not it is
				// shareable; a null or empty URI leaves the text empty.
				String url = item.uri;
				if (url != null && url.length() > 0) nowPlayingText = item.uri;
			}
		}
		// The parts are wrapped in the listening_to format string. An empty result stays empty, so
		// callers can substitute the app name instead.
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	private void setSoundWithPermission(int whichType, int position)
	{
		// Stored before the check because both the rationale dialog and onRequestPermissionsResult
		// read the pending kind and position back from these fields.
		pendingPermissionRequest = whichType;
		pendingPermissionType = position;
		if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE )
			!= PackageManager.PERMISSION_GRANTED )
		{
			// When the system asks for a rationale, the request is made only after the user
			// confirms the dialog, using the stored kind as the request code; Cancel or dismissal
			// drops the pending request.
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
									Shoutcastradio_1579071021_ec0e9f68af.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
						}
					});
				return;
			}
			// Requested directly with whichType as the request code; onRequestPermissionsResult
			// maps codes 1 to 3 back to the matching RingtoneManager type.
			ActivityCompat.requestPermissions( this,
				new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, whichType);
		}
		else
		{
			// The permission is already held, so the sound is set right away. Kinds other than 1
			// to 3 fall through without effect, and the pending fields are cleared either way.
			switch (whichType)
			{
			case 1:
				setSoundFromItem(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setSoundFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setSoundFromItem(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}

	private void showTrackInfoDialog(final AudioItem item, final StreamStats info)
	{
		// Cleared before the post, so a later cancel of the progress dialog finds no task to
		// cancel and onSaveInstanceState no longer saves the item.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) handler.post(new Runnable()
		{
			@Override public void run()
			{
				removeDialog(DIALOG_PROGRESS);
				String nl = System.getProperty("line.separator");
				String shoutcastInfo = "";
				// A null info or the object returned by StreamStats.empty() (compared by
				// reference) yields a title-only dialog with no stream section.
				if (info != null && info != StreamStats.empty())
				{
					// A non-empty song title is added under the item title after a blank line, for
					// example "Station", an empty line, then "Song".
					trackInfoTitle = (info.getSongTitle().length() > 0
						? item.title + nl + nl + info.getSongTitle()
						: item.title);
					shoutcastInfo =
						getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline) + nl;
					shoutcastInfo += getString(R.string.metadata_current_listeners,
						info.currentListeners, info.uniqueListeners) + nl;
					shoutcastInfo += getString(R.string.metadata_peak_listeners,
						info.peakListeners) + nl;
					shoutcastInfo += getString(R.string.metadata_max_listeners,
						info.maxListeners) + nl;
					shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
				}
				else
				{
					trackInfoTitle = item.title;
				}
				trackInfoShoutcast = shoutcastInfo;
				// Streams carry no tags, so artist, album and year are blanked, and
				// onPrepareDialog hides those rows.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isDifferentFromLastBad(item.uri);
			}
		});
	}

	/**
	 * URI of the last stream whose status page failed with error code -1 or -3. It is saved in the
	 * instance state, so a recreated activity still skips that URI and shows empty info without
	 * fetching it.
	 */
	volatile String lastBadHtml;

	/**
	 * True for a non-null URI other than the one last marked bad; a null URI gives false, so such
	 * an item goes straight to the empty-info dialog.
	 */
	private boolean isDifferentFromLastBad(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	private void setPlaylistMode(Playlist.OrderMode mode, String msg)
	{
		// Both the local list and the service's list are updated; they may be the same object
		// after onServiceConnected adopts the service's list.
		if (playlist != null) playlist.orderMode = mode;
		Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (currentPlaylist != null) currentPlaylist.orderMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Saved under the enum's name with a synchronous commit; getPlaylistMode reads it
				// back with valueOf.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		// The menu callers pass null, so only the shuffle indicator shows a toast.
		if (msg != null && msg.length() > 0) showToast(msg);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String msg)
	{
		// The service is updated through its setter, and the local list by its field, before the
		// mode is persisted under REPEAT_MODE.
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) showToast(msg);
	}

	private void showPermissionDialog(String msg,
		DialogInterface.OnClickListener okListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share okListener, which tells them apart by the which argument; the cancel
		// listener handles Back and touches outside the dialog.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause is shown only while playing and while the service's list is this activity's list;
		// otherwise play is shown, even if the service is playing a different list.
		boolean showPause = playing && isPlaybackActive();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean cachedFileExists(String filename)
	{
		// Needs the bound cache service to map the name to a path; a null or empty name, or no
		// service, gives false without touching the file system.
		return audioCacheService != null && filename != null && filename.length() > 0
			&& new File(audioCacheService.getCachedPath(filename)).exists();
	}

	private void requestWriteSettingsPermission(int whichType, int position)
	{
		// Stored so that onActivityResult, after the settings screen returns with request code 50,
		// can retry setSoundWithPermission with the same kind and position.
		pendingPermissionRequest = whichType;
		pendingPermissionType = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					// Opens the system screen where the user grants this package the right to
					// modify system settings.
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.mivorio.dev641680.app1045015"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		});
	}

	// Hands the newly loaded playlist to the audio service, keeping the current track selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing is handed over without a service or a new list.
		if (audioService == null || newPlaylist == null) return;
		Playlist currentList = audioService.getPlaylist();
		if (currentList != null)
		{
			// Makes sure Playlist data is loaded before the lists are compared.
			Playlist.ensureLoaded();
			// If the service already holds the activity's current list object, the index repair
			// below is skipped.
			if (!currentList.equals(playlist))
			{
				// A service list that isSameAs rejects is left in place: the method returns before
				// setPlaylist, so the service keeps playing its own list.
				if (!currentList.isSameAs(newPlaylist)) return;
				// When the service list's index does not point at the item the service is playing,
				// the item is looked up in the new list, first by equality and then by URI. For
				// example, if the service plays the item at position 4 while its list index is -1,
				// indexOf finds 4 in the new list.
				int index = currentList.getCurrentIndex();
				if (index == -1
					|| !AudioItem.isSameTrack(currentList.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem item = audioService.getCurrentItem();
					if (item != null)
					{
						index = newPlaylist.indexOf(item);
						if (index == -1) index = newPlaylist.indexOfUri(item.uri);
					}
					else index = -1;
				}
				// An index that is invalid for the new list (such as -1) leaves the new list's own
				// current index unchanged.
				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}
			// The new list takes over the service's playback state so that rows and buttons
			// reflect what is actually playing.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(newPlaylist);
		// Player type 3 is set on every hand-over, matching the PLAYER_TYPE extra that the play
		// intents in this file carry.
		audioService.playerType = 3;
	}

	private void applyToolbarTheme(int swatchTextColor)
	{
		// -1 means no swatch colour: the primary colour of the toolbar theme is used. If the theme
		// attribute resolves to 0, toolbarTextColor keeps its previous value.
		if (swatchTextColor == -1)
		{
			int styleResId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
			if ( styleResId != 0 )
			{
				swatchTextColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemedContext(this, styleResId));
				toolbarTextColor = swatchTextColor;
			}
		}
		else toolbarTextColor = swatchTextColor;
		// The icon colour starts as the text colour, and the theme's secondary colour may replace
		// it.
		toolbarIconColor = toolbarTextColor;
		int styleResId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
		if ( styleResId != 0 ) toolbarIconColor =
			ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemedContext(this, styleResId), toolbarTextColor);
		// The play, pause and stop icons are tinted, and the title and time texts coloured, with
		// the text colour.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter
			( toolbarTextColor, PorterDuff.Mode.SRC_IN );
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter
			( toolbarTextColor, PorterDuff.Mode.SRC_IN );
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(toolbarTextColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(toolbarTextColor);
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) imageView.setColorFilter
			( toolbarTextColor, PorterDuff.Mode.SRC_IN );
	}

	private void setSoundFromItem(int position, int whichType)
	{
		// The checks run in order: storage mounted, playlist present, valid item, not a live
		// stream, phone present for ringtones. Each failure shows a long toast instead of setting
		// the sound.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(position)
					? playlist.getItem(position) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(whichType)),
							Toast.LENGTH_LONG).show();
					}
					else
					{
						// A ringtone needs a device with a phone; notification and alarm sounds go
						// ahead on devices without one.
						if (isPhoneAvailable() || whichType != RingtoneManager.TYPE_RINGTONE)
						{
							// The item, the playlist's asset folder and the RingtoneManager type
							// go to SetRingtoneService, which does the work in the background.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev641680.app1045015.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev641680.app1045015.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
							intent.putExtra("com.mivorio.dev641680.app1045015.SetRingtoneService.RINGTONE_TYPE", whichType);
							startService(intent);
						}
						else
						{
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(whichType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * These views are looked up lazily on first use. onStop drops trackTitleView and seekBar so
	 * they are found again later, and playTrackAt drops trackTitleView so that updateNowPlayingUi
	 * writes the title again.
	 */
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton, stopButton;

	private void setTimeText(String text)
	{
		if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(text);
	}

	private void setTrackTitle(String text)
	{
		// Stored even if the view is missing, so onSaveInstanceState keeps the text and onCreate
		// can put it back.
		statusText = text;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(text);
	}

	private boolean isPhoneAvailable()
	{
		TelephonyManager manager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE makes this false.
		return (manager == null ? true : manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	private void playTrackAt(int index)
	{
		// The list's index moves even when no service is present, but the item itself is read from
		// the adapter; without both an item and a service nothing is played.
		if (playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			// Auto-play is switched off and the index is passed as TRACK_INDEX, so the service
			// starts exactly this track.
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			intent.putExtra("com.mivorio.dev641680.app1045015.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached view makes updateNowPlayingUi reset the title from the service's
			// now-playing text.
			trackTitleView = null;

			// If no binding is active, the service is bound with the play intent, and the UI
			// update waits for onServiceConnected; otherwise the UI is refreshed at once.
			if (!serviceBound)
			{
				serviceBindPending = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else updateNowPlayingUi();
		}
	}

	private View trackInfoView;
	private static String getEventName() {return "Radio".toLowerCase() + "_event";}
	private Toast toast = null;

	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queueing behind it; empty messages are ignored.
	 */
	private void showToast(final String msg)
	{
		if (msg == null || msg.length() == 0) return;
		if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null)
		{
			toast.setText(msg);
			toast.show();
		}
	}

	private void expandPlaylist()
	{
		// Asks the playlist manager to rebuild the list from the four resource arrays. The result
		// comes back as a PLAYLIST_EXPANDED broadcast to PlaylistManagerReceiver.
		Intent intent = new Intent("com.mivorio.dev641680.app1045015.Shoutcastradio_1579071021_ec0e9f68af.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Shoutcastradio_1579071021_ec0e9f68af_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Shoutcastradio_1579071021_ec0e9f68af/radio_playlist_10";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.orderMode = getPlaylistMode();
		// Repeat is set to OFF here, but the receiver reapplies the stored repeat mode when the
		// expanded list arrives.
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();

		// The manager reads the starting playlist from this static holder, so it is set before the
		// service is started.
		Shoutcastradio_1579071021_ec0e9f68af_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1579071021_ec0e9f68af_track_files);
		intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1579071021_ec0e9f68af_track_titles);
		intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1579071021_ec0e9f68af_track_descriptions);
		intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1579071021_ec0e9f68af_track_types);
		intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", "Shoutcastradio_1579071021_ec0e9f68af_playlist.json");
		// The manager also saves the list to the JSON file after expanding, which is why the
		// EXPANDED handler does not call savePlaylist.
		intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// The spinner stays until PLAYLIST_EXPANDED, or an ERROR broadcast with ERROR_EXPANDING,
		// hides it.
		showRefreshSpinner();
	}

   	private void refreshPlaylistView()
	{
		if (recyclerView == null) return;

		// The adapter is created on the first call and reused afterwards with the new list.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter
				( new PlaylistAdapter( this, this, this, playlist,
					R.layout.audio_list_row_shoutcastradio_1579071021_ec0e9f68af) );
		else
		{
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
			.getAdapter();
		if (adapter != null) adapter.setPlaylist(playlist);
		}

		// Scrolls back to the row saved by saveListPosition.
		restoreScrollPosition();
		if (playlist != null && audioService != null)
		{
			boolean isSameList = false;
			// An explicit autoPlayTrack takes priority over autoStartPending. Since && binds
			// tighter than ||, playback starts when the service is stopped, or paused on a
			// different list. A pause on this same list is left for the user to resume.
			if (autoPlayTrack >= 0)
			{
				isSameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !isSameList)
					playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (autoStartPending)
			{
				isSameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !isSameList)
					playTrackAt(0);
			}
			else return;
			// Cleared once either branch has run. If the list or the service was missing, the
			// flags stay set, and onServiceConnected performs the start instead.
			autoStartPending = false;
		}
	}

	private void restoreScrollPosition()
	{
		// getPreferences is private to this activity and separate from the file that getPrefs
		// opens.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private SharedPreferences getPrefs()
	{
		// One named preferences file holds the order and repeat modes that setPlaylistMode,
		// setRepeatMode and the getters below share.
		return getSharedPreferences("com.mivorio.dev641680.app1045015.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.OrderMode getPlaylistMode()
	{
		// A stored name wins. Without one, the mode falls back to the list's mode, then the
		// service's, then SEQUENTIAL. An unknown stored name makes valueOf throw
		// IllegalArgumentException.
		String mode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.OrderMode orderMode = mode != null ? Playlist.OrderMode.valueOf(mode) : null;
		if (orderMode == null) return
			playlist != null ? playlist.orderMode :
				audioService != null ? audioService.getOrderMode() :
					Playlist.OrderMode.SEQUENTIAL;
		return orderMode;
	}

	private Playlist.RepeatMode getStoredRepeatMode()
	{
		String mode = getPrefs().getString("REPEAT_MODE", null);
		// No stored value means repeat OFF; an unknown name makes valueOf throw.
		return mode != null ? Playlist.RepeatMode.valueOf(mode) : Playlist.RepeatMode.OFF;
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
		// The first fully visible row is saved. When no row is fully visible the layout manager
		// returns -1, which is stored as 0.
		int index =
			layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) index = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", index);
				if (playlist != null)
				{
					// The list's playback state and current index are written next to the scroll
					// position in the same commit.
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
		}
	}

	// Stops blinking the elapsed time and leaves it shown.
	private void stopBlinking()
	{
		// The text is made visible again because a blink tick may have left it INVISIBLE when the
		// timer stopped.
		if (blinkTimer != null && timeCurrentView != null)
		{
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isPlaybackActive()
	{
		// True only when the service's list is this activity's list according to isSameAs. The
		// receivers, the UI updates and the prev/next buttons all depend on this check.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before Android 6.0 (API 23) there is no runtime write-settings grant, so writing is
		// assumed to be allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else return true;
	}

	private void resetSeekBar()
	{
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setTimeText("0:00");
	}

	private void showRefreshSpinner()
	{
		// The refresh item's action view is expanded while loading. If the menu is not built yet,
		// the request is remembered in startProgressWhenReady, and onCreateOptionsMenu replays it.
		if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		startProgressWhenReady = refreshMenuItem == null;
	}

	private void hideRefreshSpinner()
	{
		if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	// Blinks the elapsed time while playback is paused.
	private void startBlinking()
	{
		if (blinkTimer != null) blinkTimer.start();
	}

	private void updateNowPlayingUi()
	{
		// Nothing is shown unless the service plays this activity's list.
		if (audioService == null || !isPlaybackActive()) return;
		if (audioService.hasTrack())
		{
			// The title is set only when no title view is cached, that is the first time or after
			// playTrackAt or onStop dropped it.
			if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
			int seekPosition = audioService.getPosition();
			// A position of -1 is shown as "0:00".
			setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
			// While playing, progressRunnable is scheduled after 1000 ms and then keeps
			// rescheduling itself.
			if (audioService.isPlaying() && timeCurrentView != null)
				timeCurrentView.postDelayed(progressRunnable, 1000);
		}
		else setTimeText("0:00");
		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev641680.app1045015.Shoutcastradio_1579071021_ec0e9f68af.PlaylistManager.action.SAVE",
			null, this, Shoutcastradio_1579071021_ec0e9f68af_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", "Shoutcastradio_1579071021_ec0e9f68af_playlist.json");
		// The manager takes the list from this static holder, so it is set before the service
		// starts.
		Shoutcastradio_1579071021_ec0e9f68af_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Reconciles the cache records of each list item with the files on disk and with the service's
	 * playback state, on a background thread. It returns a Boolean that tells onPostExecute
	 * whether to redraw the list. The activity field must be set before execute, because
	 * doInBackground dereferences it on its first line.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Shoutcastradio_1579071021_ec0e9f68af activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean result = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Both settings are read once per run and applied to every item.
				boolean cacheEnabled = CachePrefs.isCacheEnabled();
				boolean queueEnabled = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// When the service plays another list, the current item is the empty item, so
					// isSame is false for every row.
					boolean matches = activity.playlist.isSameAs(
						activity.audioService.getPlaylist());
					AudioItem currentItem = matches ? activity.audioService.getCurrentItem()
						: AudioItem.empty();
					int size = activity.playlist.size();
					// The loop checks for cancellation on each item, so onStop's cancel ends it
					// early.
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) continue;
						String cacheUri = audioItem.uri;
						boolean isSame = audioItem.isSameTrack(currentItem);
						if (activity.audioCacheService.hasCacheItem(cacheUri))
						{
							CacheItem item = activity.audioCacheService.getCacheItem(cacheUri);
							// A record marked saved is unmarked when caching is off or its file is
							// gone.
							if (item.saved) {
								if (!(cacheEnabled && activity.cachedFileExists(item.path))) {
									activity.audioCacheService.setItemSaved(cacheUri, false);
									result = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.cachedFileExists(item.path)) {
									activity.audioCacheService.setItemSaved(cacheUri, true);
								} else {
									activity.audioCacheService.setItemState(cacheUri, CacheItem.CacheState.NONE);
								}
								result = true;
							}
							// The state is taken from the record fetched above.
							CacheItem.CacheState state = item.state;
							// Queued items are handed to the download queue again when auto
							// download is on, but only if they are downloadable and not live
							// streams.
							if (queueEnabled && state == CacheItem.CacheState.QUEUED)
							{
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
								{
									activity.audioCacheService.queueDownload(audioItem.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING
								|| state == CacheItem.CacheState.STREAMING)
								&& (!matches || !isSame))
							{
								// Any record still marked playing or streaming, other than the
								// service's current item in this list, is set to STOPPED.
								activity.audioCacheService.setItemState(cacheUri,
									CacheItem.CacheState.STOPPED);
								result = true;
							}
						}
						// Only the service's current item in this list gets its state from the
						// service: STREAMING or PLAYING while playing, PAUSED when paused. A
						// stopped service leaves it unchanged.
						if (!matches || !isSame) continue;
						CacheItem.CacheState state;
						if (activity.audioService.isPlaying())
						{
							if (activity.audioService.isStreaming())
								state = CacheItem.CacheState.STREAMING;
							else state = CacheItem.CacheState.PLAYING;
						}
						else if (activity.audioService.isPaused())
							state = CacheItem.CacheState.PAUSED;
						else continue;
						activity.audioCacheService.setItemState( cacheUri, state);
						result = true;
					}
				}
				else
				{
					// Without a service, only the saved and downloaded flags are reconciled;
					// playback states are left alone.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) continue;
						String cacheUri = audioItem.uri;
						if (activity.audioCacheService.hasCacheItem(cacheUri))
						{
							CacheItem item = activity.audioCacheService.getCacheItem(cacheUri);
							if (item.saved) {
								if (cacheEnabled && activity.cachedFileExists(item.path)) continue;
								activity.audioCacheService.setItemSaved(cacheUri, false);
							} else {
								if (item.state != CacheItem.CacheState.DOWNLOADED) continue;
								if (cacheEnabled && activity.cachedFileExists(item.path)) {
									activity.audioCacheService.setItemSaved(cacheUri, true);
								} else {
									activity.audioCacheService.setItemState(cacheUri, CacheItem.CacheState.NONE);
								}
							}
							result = true;
						}
					}

				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// A cancelled task does not touch views. The Boolean cast relies on doInBackground
			// returning a Boolean.
			if (isCancelled()) return;
			if (((Boolean)result).booleanValue() && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {}

	}

	@Override
	public void onTrackClicked(int position)
	{
		// Negative positions are ignored.
		if (position < 0) return;
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null) return;
		int viewId = view.getId();
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				// The play button hands the list to the service first, then plays the list's
				// current index, or 0 when there is no list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
				intent.putExtra("com.mivorio.dev641680.app1045015.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null,
					this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.prev)
		{
			// If the service plays this list, it moves to the previous track itself. Otherwise
			// only the list's current index moves back, and the rows are redrawn.
			if (isPlaybackActive())
			{
					Intent intent = new Intent(audioService.getPrevAction(),
						null, this, audioService.getClass());
					startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else Toast.makeText(this, R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
		}
		else if (viewId == R.id.next)
		{
			// Same split as previous: the service advances when it plays this list, otherwise the
			// list advances with reason MANUAL and the rows are redrawn.
			if (isPlaybackActive())
			{
					Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
					startService(intent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else Toast.makeText(this, R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
		}
		else
		{
			if (viewId == R.id.indicator_shuffle)
			{
				// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
				// SEQUENTIAL.
				if (getPlaylistMode() == Playlist.OrderMode.SEQUENTIAL)
					setPlaylistMode(Playlist.OrderMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.OrderMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				return;
			}
			if (viewId == R.id.indicator_repeat)
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no list the
				// current mode counts as OFF.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
				{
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
				}
				return;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1579071021_ec0e9f68af_activity_title);
		// The controls stub is inflated with the radio layout. An inflated id of -1 (View.NO_ID)
		// lets the inflated view keep its own id from the layout.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null)
		{
			controls.setLayoutResource(R.layout.radio_controls);
			controls.setInflatedId(-1);
			View inflated = controls.inflate();
			if (inflated == null) controls.setVisibility( View.GONE );
		}
		// The button views are cached here and registered with this activity as their click
		// listener.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		// The layout must contain the recycler, because it is used without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) appNameResId = AppHelper.getAppNameResId(this);

		boolean showRefreshDialog = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A dialog that was showing, or a fetch that was under way, before recreation sets the
			// maximum age used by the playlist load below to 0.
			showRefreshDialog = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem =
				(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) showRefreshDialog = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			fromNotification = intent.getBooleanExtra("fromNotification", false);
			// AutoPlayTrack is honoured only on a fresh start that did not come from a
			// notification.
			if (savedInstanceState == null && !fromNotification)
			{
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
		}
		// Recreation and returns from a notification leave autoStartPending false, so they do not
		// restart playback.
		autoStartPending = savedInstanceState == null && !fromNotification;

		// When the manager is not already loading, an expandable list is requested from it, and a
		// plain one is built directly from the resources.
		if (!Shoutcastradio_1579071021_ec0e9f68af_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable
				(this, R.array.Shoutcastradio_1579071021_ec0e9f68af_track_types, R.array.Shoutcastradio_1579071021_ec0e9f68af_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The age limit is 24 hours (86,400,000 ms), or 0 when a dialog was showing or a
				// fetch was under way.
				long maxAgeMs = !showingTrackInfo && !showRefreshDialog ? 24L*60L*60L*1000L : 0;
				Intent playlistIntent =
					new Intent("com.mivorio.dev641680.app1045015.Shoutcastradio_1579071021_ec0e9f68af.PlaylistManager.action.LOAD",
						null, this, Shoutcastradio_1579071021_ec0e9f68af_PlaylistManager.class);
				playlistIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME",
					"Shoutcastradio_1579071021_ec0e9f68af_playlist.json");
				playlistIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
				startService(playlistIntent);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Shoutcastradio_1579071021_ec0e9f68af/radio_playlist_10";
				builder = builder.addTracks(this, R.array.Shoutcastradio_1579071021_ec0e9f68af_track_files, R.array.Shoutcastradio_1579071021_ec0e9f68af_track_titles, R.array.Shoutcastradio_1579071021_ec0e9f68af_track_descriptions, R.array.Shoutcastradio_1579071021_ec0e9f68af_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.orderMode = getPlaylistMode();
				builder.repeatMode = getStoredRepeatMode();
				builder.id = getClass().getName();
				// The direct build takes the stored order and repeat modes, and the view is filled
				// at once, which can also trigger auto-play.
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// While the manager is loading, the list arrives later by broadcast; only the
			// expandability and menu flag are worked out, and only on a fresh start.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable
					(this, R.array.Shoutcastradio_1579071021_ec0e9f68af_track_types, R.array.Shoutcastradio_1579071021_ec0e9f68af_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Shoutcastradio_1579071021_ec0e9f68af_PlaylistManager.isExpanding(this))
			{
				showRefreshSpinner();
			}
		}
		// Hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdHelper.load();
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) rotation = display.getRotation();

		// Theme colours are applied until onToolbarSwatchReady passes a swatch colour.
		applyToolbarTheme(-1);
	}    //onCreate()

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder exposes the service through a reference; a null result is handled by the
			// checks below.
			audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			isRadio();
			updateNowPlayingUi();
			// A paused service resumes the blinking time display.
			if (audioService != null && isPlaybackActive()
				&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				startBlinking();
			if ( playlist == null || audioService == null)
			{
				return;
			}

			Playlist audioPlaylist = audioService.getPlaylist();
			// A service with no list, or an empty one, takes this activity's list.
			if ( audioPlaylist == null || audioPlaylist.size() == 0 )
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(isMusic());
			}
			else if ( playlist.isSameAs(audioPlaylist))
			{
				// When both describe the same list, the activity adopts the service's instance so
				// both work on one object, and the adapter is switched to it.
				playlist = audioPlaylist;
				audioService.playerType = 3;
				audioService.setAutoPlay(isMusic());
				isMusic();
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) adapter.setPlaylist(audioPlaylist);
			}
			isMusic();

			// This is the other half of auto-play: whichever of service connection or playlist
			// load finds both present starts it, only when the service is stopped or paused on a
			// different list, and the flags are cleared so it runs once.
			boolean canAutoStart = audioService.isStopped()
				|| audioService.isPaused() && !playlist.isSameAs(audioPlaylist);
			// An explicit track takes priority over track 0, and both flags are cleared, whether
			// or not playback started.
			if (autoPlayTrack >= 0)
			{
				if (canAutoStart) playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
				autoStartPending = false;
			}
			else if (autoStartPending)
			{
				if (canAutoStart) playTrackAt(0);
				autoStartPending = false;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};


	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService =
				(AudioCacheService) ((ServiceBinder)service).serviceRef.get();
			audioCacheBound = true;
			// audio_cache.dat is named as the current file, then this activity's own cache file is
			// loaded and merged.
			audioCacheService.setCurrentFilename("audio_cache.dat");
			audioCacheService
				.loadAndMerge("Shoutcastradio_1579071021_ec0e9f68af_cache.dat");
			isMusic();
		} //onServiceConnected( ComponentName className, IBinder service )

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			audioCacheBound = false;
			// The connection state is dropped along with the binding.
			cacheConnectionState = null;
			isMusic();
		} //onServiceDisconnected

	};//audioCacheConnection



	private String getSoundTypeName(int type)
	{
		int resId;
		switch (type)
		{
		case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
		case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
		case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
		// Only the three RingtoneManager types are accepted; any other value throws.
		default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the list position (onCreateTrackContextMenu adds items with the
		// position as id), and the group id selects the action.
		int index = item.getItemId();
		if (index == -1) return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		AudioItem audioItem;
		Intent intent;
		switch (groupId)
		{
		case 1: //set ringtone
			// Write-settings access is checked first, and the storage permission after that; each
			// path stores the kind and position until the user answers.
			if (ringtoneAllowed)
			{
				if (canWriteSettings())
				{
					setSoundWithPermission(1, index);
				}
				else
				{
					requestWriteSettingsPermission(1, index);
				}
			}
			return true;
		case 2: //set notification
			if (notificationAllowed)
			{
				if (canWriteSettings())
				{
					setSoundWithPermission(2, index);
				}
				else
				{
					requestWriteSettingsPermission(2, index);
				}
			}
			return true;
		case 3: //set alarm
			if (alarmAllowed)
			{
				if (canWriteSettings())
				{
					setSoundWithPermission(3, index);
				}
				else
				{
					requestWriteSettingsPermission(3, index);
				}
			}
			return true;
		case 4: //share
			if (shareAllowed)
			{
				Intent sharingIntent = null;
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						// An item with neither title nor URI is shared as "listening to" followed
						// by the app name.
						String nowPlayingText = buildNowPlayingText(audioItem);
						if (nowPlayingText.length() == 0) nowPlayingText =
								getString(R.string.listening_to, AppHelper.getAppName(this, appNameResId));
						sharingIntent =
							new Intent(android.content.Intent.ACTION_SEND);
						sharingIntent.setType("text/plain");
						sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					}
					else Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
				else Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
				if (sharingIntent != null) startActivity(sharingIntent);
			}
			return true;
		case 6: //show track info
			if (playlist == null) return true;
			audioItem = playlist.getItem(index);
			if (audioItem == null) return true;
			// The item is stored before the progress dialog is shown, because onPrepareDialog
			// starts the fetch for it.
			pendingTrackInfoItem = audioItem;
			showDialog(DIALOG_PROGRESS);
			return true;
		case 11: //download
			if (playlist == null) return true;
			audioItem = playlist.getItem(index);
			if (audioItem == null) return true;
			if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) return true;

			// Each PendingIntent gets its own request code from NotificationIds.next(), so
			// PendingIntents built from equal intents that differ only in extras are not merged.
			int requestCode = NotificationIds.next();
			Playlist currentPlaylist = playlist;
			String title = audioItem.title;
			// This play intent, wrapped as a PendingIntent, lets the cache service start playback
			// of this track once the download is complete; it carries the playlist id, the manager
			// prefix and a PendingIntent that reloads the saved list.
			Intent playIntent = new Intent("com.mivorio.dev641680.app1045015.audio.action.PLAY", null,
				this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.TRACK_INDEX", index);
			playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 3);
			if (currentPlaylist != null) playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYLIST_ID", currentPlaylist.id);
			playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYLIST_MANAGER_PREFIX",
				Shoutcastradio_1579071021_ec0e9f68af_PlaylistManager.getActionPrefix());
			if (title != null && !title.isEmpty())
				playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.TITLE", title);
			Intent loadIntent = Shoutcastradio_1579071021_ec0e9f68af_PlaylistManager.createLoadIntent(this,
				"Shoutcastradio_1579071021_ec0e9f68af_playlist.json");
			playIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));

			PendingIntent contentIntent = PendingIntent.getService(this, requestCode,
				playIntent, 0);

			if (contentIntent == null)
			{
				Toast.makeText(this,
					R.string.error_unable_to_start_audio_service,
					Toast.LENGTH_LONG).show();
				return true;
			}
			// With the cache service bound the download starts directly; otherwise a DOWNLOAD
			// intent with AUTOPLAY set starts the service.
			if (audioCacheService != null)
				audioCacheService.downloadFile
					(audioItem.uri, false, true, contentIntent);
			else
			{
				Intent downloadIntent = new Intent("com.mivorio.dev641680.app1045015.AudioCache.action.DOWNLOAD", null,
					getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", audioItem.uri);
				downloadIntent.putExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY", true);
				downloadIntent.putExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY_INTENT", contentIntent);
				startService(downloadIntent);
			}
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		case 12: //queue
			if (playlist == null) return true;
			audioItem = playlist.getItem(index);
			if (audioItem == null) return true;
			if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) return true;
			// Without a bound cache service, queueing falls back to a DOWNLOAD intent with
			// AUTOPLAY false.
			if (audioCacheService == null)
			{
				intent = new Intent("com.mivorio.dev641680.app1045015.AudioCache.action.DOWNLOAD", null,
					getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", audioItem.uri);
				intent.putExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY", false);
			}
			else
			{
				audioCacheService.queueDownload(audioItem.uri);
				return true;
			}
			startService(intent);
			return true;
		case 13: //stop download
			// Cancelling needs the bound cache service; otherwise nothing happens.
			if (playlist == null || audioCacheService == null)
				return true;
			audioItem = playlist.getItem(index);
			if (audioItem == null) return true;
			audioCacheService.cancelDownload(audioItem.uri);
			return true;
		case 14: //play audio
		case 15: //play video
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		case 16: //pause
			if (audioService == null || playlist == null) return true;
			// Pause and stop act only when the service plays this list and isCurrentIndex allows the
			// position.
			if (!playlist.isSameAs(audioService.getPlaylist())
				|| !playlist.isCurrentIndex(index)) return true;
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			intent = new Intent(audioService.getPauseAction(), null,
				this, audioService.getClass());
			startService(intent);
			return true;
		case 17: //stop
			if (audioService == null || playlist == null) return true;
			if (!playlist.isSameAs(audioService.getPlaylist())
				|| !playlist.isCurrentIndex(index)) return true;
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			intent = new Intent(audioService.getStopAction(), null,
				this, audioService.getClass());
			startService(intent);
			return true;
		case 18: //clear download error
			boolean refresh = false;
			if (audioService == null || playlist == null) return true;
			// For the track now playing from this list, playback is stopped first, then its
			// recorded cache size is set to 0; for other rows, only the size is reset, and only
			// when the cache service is bound.
			if (playlist.isSameAs(audioService.getPlaylist())
				&& playlist.isCurrentIndex(index))
			{
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				audioService.stopPlayback();
				if (audioCacheService != null)
					audioCacheService.setItemSize(playlist.getItemUri(index), 0);
				refresh = true;
			}
			else if (audioCacheService != null)
			{
				audioCacheService.setItemSize(playlist.getItemUri(index), 0);
				refresh = true;
			}
			if (refresh)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			return true;
		case 19: //delete cache
			if (playlist == null) return true;
			audioItem = playlist.getItem(index);
			if (audioItem == null) return true;
			// Without a bound cache service, deletion is sent as a DELETE intent.
			if (audioCacheService == null)
			{
				intent = new Intent("com.mivorio.dev641680.app1045015.AudioCache.action.DELETE", null,
					getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", audioItem.uri);
			}
			else
			{
				audioCacheService.deleteCachedFile(audioItem.uri);
				return true;
			}
			startService(intent);
			return true;
		}
		// Any other group goes to the base class.
		return super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			// The inflated view is kept for onPrepareDialog and onSaveInstanceState.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dlg, int which)
					{
						// OK and cancel both mark the dialog as closed, so onSaveInstanceState
						// stops saving its scroll offset.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dlg)
					{
						showingTrackInfo = false;
					}
				}).create();
			break;
		case DIALOG_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dlg)
				{
					// Cancelling stops the running fetch and removes the dialog, so the next
					// showDialog builds a new one.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_PROGRESS);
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
	public void onDestroy()
	{
		// The running fetch is cancelled so it does not post a dialog to a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		blinkTimer.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
		Intent data)
	{
		// 50 is the request code used for the write-settings screen. If access is now granted, the
		// stored ringtone request is retried; otherwise it is dropped. The result is passed to the
		// base class in both cases.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1
					&& pendingPermissionType != -1)
				{
					setSoundWithPermission(pendingPermissionRequest,
						pendingPermissionType);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Invalid positions add no entries.
		if (playlist == null || !playlist.isValidIndex(position)) return;
		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// Each entry uses its action as group and the row position as id;
			// onContextItemSelected switches on these groups.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (ringtoneAllowed)
		{
			// The ringtone entry is offered only on devices with a phone.
			if (isPhoneAvailable())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}//onCreateTrackContextMenu()


	@Override
	public void onPause()
	{
		super.onPause();
		// The scroll position and playback state are saved each time the activity leaves the
		// foreground.
		saveListPosition();
		retainedInstance = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareInMenu)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else menu.removeItem(R.id.share);

		// The refresh item stays only when needRefreshAction is set; a spinner requested earlier
		// is started now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) showRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdHelper.load();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean handled = false;
		switch (id)
		{
		// This entry shows the no_current_track toast whether or not a track is playing.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
				Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before the list is rebuilt, and refreshPlaylistView
			// restores it afterwards.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share:
			String nowPlayingText = "";
			// Text from the service is used when it has a track, except the no_track placeholder.
			// A shareable URI is appended after a space. Without a service track, the list's
			// current item is used, and the app name is the final fallback.
			if (audioService != null && audioService.hasTrack())
			{
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
					&& !title.equals(getString(R.string.no_track)))
					nowPlayingText = getString(R.string.listening_to, title);
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasShareableUri())
				{
					if (nowPlayingText.length() > 0) nowPlayingText += " ";
					nowPlayingText += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
				nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
			if (nowPlayingText.length() == 0) nowPlayingText =
				getString(R.string.listening_to, AppHelper.getAppName(this, appNameResId));
			Intent sharingIntent =
				new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(sharingIntent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			// The shuffle entries leave handled false, so the base class also receives them.
			setPlaylistMode(Playlist.OrderMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.OrderMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPrepareDialog (int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			// Nothing is filled in unless the dialog is meant to be showing and its view exists.
			if (!showingTrackInfo || trackInfoView == null) break;
			TextView textView = (TextView) trackInfoView
				.findViewById(R.id.title_text);
			// A missing or empty title is replaced by the track_has_no_title text.
			if (textView != null) textView.setText
				(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
					: getString(R.string.track_has_no_title));
			final View artistHeading = trackInfoView
				.findViewById(R.id.artist_heading);
			final View artistLine = trackInfoView
				.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView
				.findViewById(R.id.artist_text);
			// Each section (artist, album, year, stream status, description) shows its heading,
			// divider and text only when the text is non-empty; otherwise all three are hidden.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null) artistHeading.setVisibility(View.GONE);
				if (artistLine != null) artistLine.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
			final View albumHeading = trackInfoView
				.findViewById(R.id.album_heading);
			final View albumLine = trackInfoView
				.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView
				.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null) albumHeading.setVisibility(View.GONE);
				if (albumLine != null) albumLine.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
			final View yearHeading = trackInfoView
				.findViewById(R.id.year_heading);
			final View yearLine = trackInfoView
				.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView
				.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null) yearHeading.setVisibility(View.GONE);
				if (yearLine != null) yearLine.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
			final View shoutcastHeading =
				trackInfoView.findViewById(R.id.shoutcast_heading);
			final View shoutcastLine =
				trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView
				.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
			final View descriptionHeading =
				trackInfoView.findViewById(R.id.description_heading);
			final View descriptionLine =
				trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView
				.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)
						trackInfoView.findViewById(R.id.scrollview);
					// The scroll is posted so it runs after the new text has been laid out.
					if (scrollView != null) scrollView.post(new Runnable()
					{ public void run() { scrollView.scrollTo(0, trackInfoScrollY); }} );
				}
			}
			else
			{
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
			break;
		case DIALOG_PROGRESS:
			final AudioItem item = pendingTrackInfoItem;
			// With no pending item, for example after the fetch finished or was cancelled, the
			// progress dialog is removed again through the handler.
			if (item == null)
			{
				if (handler != null) handler.post(new Runnable()
				{
					public void run()
					{
						removeDialog(DIALOG_PROGRESS);
					}
				});
				break;
			}
			// Live streams fetch their server status page unless the URI was marked bad; a marked
			// URI opens the dialog with empty info straight away.
			if (item.type.isLiveStream())
			{
				if (isDifferentFromLastBad(item.uri))
				{
					pendingTrackInfoItem = item;
					ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.ResultCallback()
					{
						@Override
						public void onResult(StreamStats info)
						{
							showTrackInfoDialog(item, info);
						}

						@Override
						public void onError(String uri, int code)
						{
							// A page that is no status page, or whose figures are bad, is not
							// fetched again; the dialog opens with empty info.
							if (code == -1 || code == -3) lastBadHtml = uri;
							showTrackInfoDialog(item, StreamStats.empty());
						}
					});
					trackInfoTask = shoutcastTask;
					shoutcastTask.execute(new String[]{item.uri});
				}
				else showTrackInfoDialog(item, StreamStats.empty());
				return;
			}
			// Other items have their file tags read: assets through AssetInfoTask, and anything
			// else through RemoteInfoTask on the URI.
			pendingTrackInfoItem = item;
			InfoCallback listener = new InfoCallback()
			{
				@Override
				public void onTrackInfo(AudioFileMetaData info)
				{
					// Tags that could not be read (null) leave only the item's title and description.
					final String title = info != null ? info.title : "";
					final String album = info != null ? info.album : "";
					final String artist = info != null ? info.artist : "";
					final String year = info != null ? info.year : "";
					trackInfoTask = null;
					pendingTrackInfoItem = null;
					if (handler != null) handler.post(new Runnable()
					{
						public void run()
						{
							removeDialog(DIALOG_PROGRESS);
							// An empty tag title falls back to the item's title, and stream status
							// is blanked for files.
							trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
							trackInfoAlbum = album;
							trackInfoArtist = artist;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					});
				}
			};
			if (item.isAsset())
			{
				AssetInfoTask assetTask = new AssetInfoTask(listener);
				trackInfoTask = assetTask;
				try
				{
					String path = item.uri;
					// Asset paths are prefixed with the playlist folder, for example folder "F"
					// and uri "a.mp3" give "F/a.mp3". This line uses playlist without a null
					// check.
					String folder = playlist.folder;
					if (folder != null && !"".equals(folder))
						path = folder + "/" + path;
					assetTask.execute
						(new AssetFileDescriptor[]{getAssets().openFd(path)});
				} catch (IOException ioex) {
					ioex.printStackTrace();
					trackInfoTask = null;
					pendingTrackInfoItem = null;
					if (handler != null) handler.post(new Runnable()
					{
						public void run()
						{
							showTrackInfoDialog(item, StreamStats.empty());
						}
					});
				}
			}
			else
			{
				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
			}
			break;
		default:
			break;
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
		switch (requestCode)
		{
		case 1:
			// Only the first grant result is checked, and the stored position picks the row.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setSoundFromItem(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setSoundFromItem(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setSoundFromItem(pendingPermissionType, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is dropped after every result, granted or not.
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing.
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// The spinner, menu and expandability flags are saved so onCreate can restore them without
		// asking the manager again.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Ads are refreshed on restart only for expandable playlists.
		if (!playlistExpandable) return;
		AdHelper.refresh();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set after onPause has run, so it stays true from here until the instance goes away.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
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
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerMode(this);
		// The pending flag stops a second bind while a connection is still on its way; the START
		// intent carries player type 3.
		if (!serviceBound && !serviceBindPending)
		{
			serviceBindPending = true;
			Intent intent = new Intent("com.mivorio.dev641680.app1045015.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The receivers are registered with LocalBroadcastManager, so they get only in-process
		// broadcasts; each is created once per start and dropped in onStop.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app1045015.broadcast.STATE_CHANGED");
	        filter.addAction("com.mivorio.dev641680.app1045015.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.mivorio.dev641680.app1045015.broadcast.POSITION_CHANGED");
	        filter.addAction("com.mivorio.dev641680.app1045015.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev641680.app1045015.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev641680.app1045015.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev641680.app1045015.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev641680.app1045015.Shoutcastradio_1579071021_ec0e9f68af.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev641680.app1045015.Shoutcastradio_1579071021_ec0e9f68af.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev641680.app1045015.Shoutcastradio_1579071021_ec0e9f68af.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev641680.app1045015.Shoutcastradio_1579071021_ec0e9f68af.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev641680.app1045015.Shoutcastradio_1579071021_ec0e9f68af.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
		}
		// Refreshes the controls at once if a service connection is already held.
		updateNowPlayingUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// An expandable list is saved unless a save is already running.
		if (playlistExpandable && !Shoutcastradio_1579071021_ec0e9f68af_PlaylistManager.isSaving(this))
			savePlaylist();
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding when bound or binding; the pending flag is reset so the next onStart binds again.
		if (serviceBound || serviceBindPending)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// These cached views are found again after the next start.
		trackTitleView = null;
		seekBar = null;
		// The spinner is collapsed and any pending request for it is cleared.
		hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
	{
		// A swatch colour of -1 leaves the control bar background unchanged; the text colour is
		// still forwarded.
		if (swatchColor != -1)
		{
			toolbarSwatchColor = swatchColor;
			LinearLayout controls =
				(LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) controls.setBackgroundColor(toolbarSwatchColor);
		}
		applyToolbarTheme(swatchTextColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class AudioServiceReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service plays this activity's list.
			if (!isPlaybackActive()) return;
			if ("com.mivorio.dev641680.app1045015.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.STATE");
				intent.getIntExtra("com.mivorio.dev641680.app1045015.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or unknown.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
				// Preparing shows the title and the pause button, stops blinking, and resets the
				// bar and time to zero.
				case Preparing:
					if (audioService != null) setTrackTitle
						(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) seekBar.setProgress(0);
					setTimeText("0:00");
					break;
				case Playing:
					isPodcast();
					isRadio();
					updateNowPlayingUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// A pause shows the play button and makes the time blink.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				// Stopped resets the bar, shows play and stops blinking; the title is blanked
				// unless it already reads no_track.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				default:
					break;
				}
				// The rows are redrawn after every state change so their playback indicators
				// update.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev641680.app1045015.broadcast.POSITION_CHANGED"
				.equals(action))
			{
				// The seek bar is optional; the time text updates either way.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra
						("com.mivorio.dev641680.app1045015.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					isRadio();
					int seekPosition = intent.getIntExtra
						("com.mivorio.dev641680.app1045015.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else
			{
				if ("com.mivorio.dev641680.app1045015.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action))
				{
					showsNowPlayingText();
					String nowPlayingText =
						intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.NOW_PLAYING_TEXT");
					// An empty now-playing text becomes no_track. While stopped, a non-empty text
					// is shown as blank if the title does not already read no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0)
					{
						nowPlayingText = getString(R.string.no_track);
					}
					else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
					setTrackTitle(nowPlayingText);
				}
				else if (!"com.mivorio.dev641680.app1045015.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev641680.app1045015.broadcast.ERROR".equals(action))
				{
					// Playback errors replace the title with the service's message; a null message
					// leaves the title unchanged.
					String errorMessage =
						intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isMusic();
		}
	}

	public class SetRingtoneReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev641680.app1045015.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev641680.app1045015.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev641680.app1045015.Shoutcastradio_1579071021_ec0e9f68af.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced: the new list goes to the service when it
				// has no list or is playing the old one.
				boolean needStartLoadedPlaylist =
					audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist));
				// Every load takes the stored repeat mode and the order mode from getPlaylistMode.
				Playlist.RepeatMode initialRepeatMode = getStoredRepeatMode();
				Playlist.OrderMode initialOrderMode = getPlaylistMode();
				Playlist loadedPlaylist = Shoutcastradio_1579071021_ec0e9f68af_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// The loaded list takes the stored modes, goes to the service, fills the view
					// (which can start auto-play) and is saved back.
					playlist = loadedPlaylist;
					playlist.repeatMode = initialRepeatMode;
					playlist.orderMode = initialOrderMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (needStartLoadedPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isPodcast();
					isRadio();
					updateNowPlayingUi();
					// A paused service restarts the blinking display.
					if (audioService != null && isPlaybackActive()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						startBlinking();
					isMusic();
				}
			}
			else if ("com.mivorio.dev641680.app1045015.Shoutcastradio_1579071021_ec0e9f68af.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
			{
				// No saved list could be loaded, so the list is rebuilt from the resources.
				expandPlaylist();
			}
			else if ("com.mivorio.dev641680.app1045015.Shoutcastradio_1579071021_ec0e9f68af.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
			{
				// Same handling as a load, but without saving, since the manager saves after
				// expanding; the spinner is hidden even when no list came back.
				boolean needStartExpandedPlaylist =
					audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode initialRepeatMode = getStoredRepeatMode();
				Playlist.OrderMode initialOrderMode = getPlaylistMode();
				Playlist expandedPlaylist = Shoutcastradio_1579071021_ec0e9f68af_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = initialRepeatMode;
					playlist.orderMode = initialOrderMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (needStartExpandedPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isMusic();
				}
				hideRefreshSpinner();
			}
			else if (!"com.mivorio.dev641680.app1045015.Shoutcastradio_1579071021_ec0e9f68af.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)
				&& "com.mivorio.dev641680.app1045015.Shoutcastradio_1579071021_ec0e9f68af.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra
					("com.mivorio.dev641680.app1045015.PlaylistManager.extra.STATUS");
				// Errors without a status are ignored; only ERROR_EXPANDING hides the spinner.
				if (status == null) return;

				switch (PlaylistStatus.valueOf(status))
				{
				case ERROR_EXPANDING:
					hideRefreshSpinner();
					break;
				default:
					break;
				}
			}
		} // onReceive()
	} // playlistManagerReceiver

	// Timer task to update the progress bar
	private Runnable progressRunnable = new Runnable()
	{
		// Reschedules itself every 1000 ms while the service is playing, on the seek bar if
		// present or else on the time view, and stops rescheduling once playback ends.
		public void run()
		{
			if ( audioService == null )
				return;
			if (seekBar != null)
			{
				int position = audioService.getPosition();
				if ( position != -1 )
				{
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					// A position of -1 is passed on as -1; ProgressBar clamps it to 0, and the
					// time shows "0:00".
					seekBar.setProgress(position);
					setTimeText("0:00");
				}
				if ( audioService.isPlaying()) seekBar.postDelayed
					( progressRunnable, 1000 );
			}
			else
			{
				isRadio();
				int position = audioService.getPosition();
				if ( position != -1 )
					setTimeText(TimeFormatter.format(position));
				else setTimeText("0:00");
				if ( audioService.isPlaying() )
					timeCurrentView.postDelayed(progressRunnable, 1000);
			}
		}
	};

	@Override
	protected void onUserLeaveHint()
	{
	}

	private BlinkTimer blinkTimer = new BlinkTimer(
		new Runnable()
		{
			// Each tick flips blinkVisible and shows or hides the time text; nothing changes until
			// the time view has been looked up.
			public void run()
			{
				if (timeCurrentView != null)
				{
					timeCurrentView.setVisibility(blinkVisible
						? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		} );

	/**
	 * Starts false, so the first tick hides the time text.
	 */
	private boolean blinkVisible = false;

	private final Handler unusedHandlerGuard = null;

}
