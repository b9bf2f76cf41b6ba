package com.mivorio.dev641680.app1045015;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current item of the playlist it is handed, with MediaPlayer: a live stream or a remote
 * file by its URL, an asset through its file descriptor. The station screens bind to it (action
 * START) and start it with the play, pause, stop, next and previous actions, so that playback goes
 * on after they unbind. It reports to them with five local broadcasts: STATE_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.mivorio.dev641680.app1045015.";
	public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	public static final String ACTION_PREV = PREFIX + "audio.action.PREV";
	public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	public static final String EXTRA_STATE = PREFIX + "extra.STATE";
	public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	/** The running service, for the playlist managers' hooks. */
	private static volatile AudioService instance;

	/** The kind of player the screen drives; set by the screens and the PLAYER_TYPE extra, sent back with STATE_CHANGED. */
	public int playerType;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile Playlist playlist;
	private volatile AudioItem currentItem;
	private volatile PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	/** A PLAY that waits for its playlist (by id) to be loaded, and the track it asked for. */
	private String pendingPlaylistId;
	private int pendingIndex;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null || intent.getAction() == null) {
			return START_NOT_STICKY;
		}
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// The track's playlist is not here (the screen may be gone): load it, then play.
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				if (load != null) {
					try {
						load.send();
					} catch (PendingIntent.CanceledException e) {
						e.printStackTrace();
					}
				}
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stopPlayback();
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				startTrack();
			}
		} else if (ACTION_PREV.equals(action)) {
			if (playlist != null && playlist.previous()) {
				startTrack();
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Called by the playlist managers, on their worker thread, after a list was loaded. A PLAY that
	 * waits for this list starts now; a list the service already plays is replaced by the loaded
	 * one, on the same track.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		final AudioService service = instance;
		if (service == null || loaded == null) {
			return;
		}
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				service.adopt(loaded);
			}
		});
	}

	/**
	 * Called by the playlist managers, on their worker thread, when the list of that id was expanded
	 * into a new one. An idle service lets go of the old list, so that the screen hands it the new.
	 */
	static void onPlaylistExpanded(final Playlist old) {
		final AudioService service = instance;
		if (service == null || old == null) {
			return;
		}
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				if (old.isSameAs(service.playlist) && service.state == PlaybackState.Stopped) {
					service.playlist = null;
				}
			}
		});
	}

	private void adopt(Playlist loaded) {
		if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
			pendingPlaylistId = null;
			playlist = loaded;
			play(pendingIndex);
		} else if (loaded.isSameAs(playlist) && loaded != playlist) {
			if (currentItem != null) {
				loaded.setCurrentIndex(loaded.indexOf(currentItem));
			}
			loaded.repeatMode = playlist.repeatMode;
			loaded.orderMode = playlist.orderMode;
			playlist = loaded;
		}
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** The track being played or paused, null when none. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	/** Idle: no track is preparing, playing or paused. */
	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** A track is preparing, playing or paused, so its title and position are valid. */
	public boolean hasTrack() {
		return state != PlaybackState.Stopped;
	}

	/** The current track comes over the network (a live stream or a remote file) and is playing. */
	public boolean isStreaming() {
		AudioItem item = currentItem;
		return state == PlaybackState.Playing && item != null && !item.isAsset();
	}

	/** The current track's title (its uri when it has none), or the no_track text when idle. */
	public String getNowPlayingText() {
		AudioItem item = currentItem;
		if (state == PlaybackState.Stopped || item == null) {
			return getString(R.string.no_track);
		}
		return titleOf(item);
	}

	private static String titleOf(AudioItem item) {
		return item.title != null && item.title.length() > 0 ? item.title : item.uri;
	}

	/** The playing position in seconds, -1 when unknown. */
	public int getPosition() {
		if (player == null || (state != PlaybackState.Playing && state != PlaybackState.Paused)) {
			return -1;
		}
		return player.getCurrentPosition() / 1000;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public Playlist.OrderMode getOrderMode() {
		Playlist list = playlist;
		return list != null && list.orderMode != null ? list.orderMode : Playlist.OrderMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		Playlist list = playlist;
		if (list != null) {
			list.repeatMode = mode;
		}
	}

	/** With true, an idle service starts the current track of its playlist (the first if none) at once. */
	public void setAutoPlay(boolean autoPlay) {
		Playlist list = playlist;
		if (autoPlay && state == PlaybackState.Stopped && list != null && list.size() > 0) {
			play(list.isValidIndex(list.getCurrentIndex()) ? list.getCurrentIndex() : 0);
		}
	}

	/** Stops and releases the player at once, so that nothing reads the current track any more. */
	public void stopPlayback() {
		pendingPlaylistId = null;
		if (state == PlaybackState.Stopped && player == null) {
			return;
		}
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
		sendNowPlayingText("");
	}

	/** Plays the track at index (the current one for -1); a paused track there resumes. */
	private void play(int index) {
		Playlist list = playlist;
		if (list == null) {
			return;
		}
		if (index < 0) {
			index = list.getCurrentIndex() < 0 ? 0 : list.getCurrentIndex();
		}
		if (!list.isValidIndex(index)) {
			return;
		}
		boolean sameTrack = index == list.getCurrentIndex() && AudioItem.isSameTrack(currentItem, list.getItem(index));
		if (sameTrack && state == PlaybackState.Paused) {
			player.start();
			setState(PlaybackState.Playing);
			sendPosition();
		} else if (!sameTrack || state == PlaybackState.Stopped) {
			list.setCurrentIndex(index);
			startTrack();
		}
	}

	private void startTrack() {
		releasePlayer();
		AudioItem item = playlist.getItem(playlist.getCurrentIndex());
		currentItem = item;
		setState(PlaybackState.Preparing);
		sendNowPlayingText(getNowPlayingText());
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String path = item.uri;
				if (playlist.folder != null && playlist.folder.length() > 0) {
					path = playlist.folder + "/" + path;
				}
				AssetFileDescriptor fd = getAssets().openFd(path);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					fd.close();
				}
			} else {
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail(item);
		}
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
			sendPosition();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlaybackState.Playing);
		sendPosition();
	}

	/** At a track's end the playlist's repeat and order modes choose the next one, or playback stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			startTrack();
		} else {
			stopPlayback();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(currentItem);
		return true;
	}

	private void fail(AudioItem item) {
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
		Intent error = new Intent(BROADCAST_ERROR);
		error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, titleOf(item)));
		LocalBroadcastManager.getInstance(this).sendBroadcast(error);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		Intent changed = new Intent(BROADCAST_STATE_CHANGED);
		changed.putExtra(EXTRA_STATE, newState.name());
		changed.putExtra(EXTRA_PLAYER_TYPE, playerType);
		LocalBroadcastManager.getInstance(this).sendBroadcast(changed);
	}

	private void sendNowPlayingText(String text) {
		Intent changed = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		changed.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		LocalBroadcastManager.getInstance(this).sendBroadcast(changed);
	}

	private void sendPosition() {
		Intent changed = new Intent(BROADCAST_POSITION_CHANGED);
		changed.putExtra(EXTRA_SEEK_POSITION, Math.max(0, getPosition()));
		LocalBroadcastManager.getInstance(this).sendBroadcast(changed);
	}
}
