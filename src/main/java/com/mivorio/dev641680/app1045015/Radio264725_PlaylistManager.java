/*
 * Runs playlist work in the background: loading a playlist file, expanding the current playlist
 * with tracks from string-array resources, and saving it back to a file, one intent at a time on
 * the IntentService worker thread. Each step records its status both in a volatile field and in
 * private SharedPreferences, so the static is…Expanding helpers can read it without a service
 * instance. Results go out as local broadcasts, and the loaded or expanded playlist is kept in a
 * static field that EXPAND and SAVE read. A LOAD, or setCurrentPlaylist, must come before EXPAND
 * or SAVE. CANCEL is handled at once in onStartCommand on the main thread.
 */
package com.mivorio.dev641680.app1045015;

import static com.mivorio.dev641680.app1045015.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev641680.app1045015.Playlist.PlaylistBuilder;
import com.mivorio.dev641680.app1045015.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio264725_PlaylistManager extends IntentService {

	/**
	 * IntentService needs a no-argument constructor so the system can create it, and it uses the
	 * string here to name its worker thread.
	 */
	public Radio264725_PlaylistManager() {
		super("Radio264725_PlaylistManager");
	}

	private LocalBroadcastManager			broadcastManager;

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, which is why it is
	 * volatile. It mirrors the value that setStatus writes to preferences.
	 */
	private volatile PlaylistStatus			status	= UNKNOWN;

	private volatile PlaylistBuilder		builder;
	private volatile PlaylistLoader			loader;

	/**
	 * Set to true only in onStartCommand and never cleared. After that, any later LOAD or EXPAND
	 * that this same service instance handles reports cancellation.
	 */
	private volatile boolean				cancelled;

	/**
	 * The max age of 0 turns off the staleness test in loadPlaylist, so a load from this intent
	 * never ends as STALE. An intent that omits this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio264725_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * These helpers read the status from preferences rather than from a field. They therefore show
	 * the last status saved by any service instance, even one that has already been destroyed.
	 */
	static boolean isExpanding(final ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return ((status == LOADING) || (status == EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return ((status == SAVING) || (status == EXPANDING));
	}

	/**
	 * Returns null on cancellation, loader failure, a stale file, a missing file or an I/O error.
	 * The time is taken before loading, so the time spent loading does not count toward the age.
	 */
	private Playlist												loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader == null) {
			return playlist;
		}

		try {
			final long now = System.currentTimeMillis();
			loader.load(this, filename);

			// Returns without changing the status, which stays LOADING. The caller then checks
			// loader.isCancelled() to decide between CANCELLED_LOADING and PLAYLIST_NOT_LOADED.
			if (loader.isCancelled() || loader.hasFailed()) {
				return playlist;
			}

			// Example: now 1,000,000 and timestamp 900,000 give an age of 100,000, which passes
			// the one-day default. A negative age, meaning timestamp is after now, also counts
			// as stale.
			final long age = now - loader.timestamp;
			if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
				setStatus(STALE);
				return playlist;
			}

			playlist = loader.read(this);

			// The status becomes FRESH and AudioService is told about the playlist before the
			// caller sends the PLAYLIST_LOADED broadcast.
			setStatus(FRESH);
			AudioService.onPlaylistLoaded(playlist);

		}
		catch (final FileNotFoundException e) {
			setStatus(NOT_FOUND);
		}
		catch (final IOException e) {
			e.printStackTrace();
			setStatus(ERROR_LOADING);
		}

		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is the object writing the file, so it is left to finish. In
		// every other status, a running or pending loader is marked cancelled, and a running or
		// pending builder is always cancelled.
		if (this.status != SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.phase = PlaylistLoader.LoadPhase.CANCELLED;
			}
		}
		if ((builder != null) && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(LOADING);

			final String filename = intent.getStringExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME");
			// defaults to one day
			final long maxAge = intent.getLongExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			// A null or empty filename fails at once with ERROR_LOADING. With a null name the
			// error broadcast carries no filename extra. Without the extra, maxAge is 86,400,000
			// ms, which is 24 × 60 × 60 × 1000.
			if ((filename == null) || "".equals(filename)) {
				setStatus(ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				final Playlist playlist = loadPlaylist(filename, maxAge);

				// Cancellation is checked before the result. It can come from the service flag,
				// the loader, or a builder left over from an earlier EXPAND on this instance.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((this.builder != null) && this.builder.isCancelled())) {
					setStatus(CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					if (playlist != null) {
						final Intent bcIntent = new Intent();
						bcIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before the broadcast goes out, so receivers
						// that call getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						bcIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", filename);
						bcIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(bcIntent);
					}
				}
				else {
					final Intent bcIntent = new Intent();
					bcIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The status name tells receivers why loading failed. It can be STALE,
					// NOT_FOUND or ERROR_LOADING, or LOADING when the loader itself failed.
					bcIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.STATUS", status.name());
					bcIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(bcIntent);
				}
			}

		}
		else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(EXPANDING);

			// Works on whatever LOAD or setCurrentPlaylist stored last. With nothing stored, the
			// status becomes ERROR_EXPANDING and the error broadcast has no extras beyond the
			// status.
			final Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;

			// Each id defaults to 0. Resources.getStringArray throws for an id that does not
			// exist, so a caller must supply all four.
			final int resIdFiles = intent.getIntExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILES_RES_ID", 0);
			final int resIdTitles = intent.getIntExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int resIdDescriptions = intent.getIntExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					0);
			final int resIdTrackTypes = intent.getIntExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME");
			// An empty filename turns saving off. A null filename passes this test because
			// "".equals(null) is false, so saving then runs and savePlaylist reports ERROR_SAVING.
			final boolean shouldSave = ((!"".equals(filename))
					&& intent.getBooleanExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

			Playlist expanded = null;

			if (cancelled) {
				setStatus(CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null) {
				final Resources res = getResources();
				if (res != null) {
					builder = new PlaylistBuilder(playlist.id, playlist.folder);
					if (builder != null) {
						final String[] files = res.getStringArray(resIdFiles);
						final String[] titles = res.getStringArray(resIdTitles);
						final String[] descriptions = res.getStringArray(resIdDescriptions);
						final String[] trackTypes = res.getStringArray(resIdTrackTypes);

						expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A builder that was cancelled wins over any result it produced.
			if ((builder != null) && builder.isCancelled()) {
				setStatus(CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (expanded != null) {
				// The order is: status EXPANDED, then AudioService, then the PLAYLIST_EXPANDED
				// broadcast, then the optional save. Receivers therefore see EXPANDED before a
				// SAVED or error broadcast.
				setStatus(EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (expanded != null) {
					final Intent bcIntent = new Intent();
					bcIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expanded;
					bcIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
					broadcastManager.sendBroadcast(bcIntent);
				}

				if (shouldSave) {
					savePlaylist(expanded, filename);
				}
			}
			else {
				setStatus(ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		}
		else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(SAVING);

			final String filename = intent.getStringExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME");
			// Saves whatever playlist is current. If there is none, or the filename is null or
			// empty, the result is an ERROR_SAVING broadcast.
			savePlaylist(currentPlaylist, filename);

		}
		else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.phase = PlaylistLoader.LoadPhase.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Replaces the loader with one that wraps the playlist. onDestroy leaves it alone while the
	 * status is SAVING. Success returns early, and every other path ends with ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		IOException err = null;

		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(SAVING);

			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {

				loader.save(this, filename);
				setStatus(SAVED);
				broadcastPlaylistSaved(filename);
				return;

			}
			catch (final IOException e) {
				err = e;
			}
		}

		if (err != null) {
			err.printStackTrace();
		}
		setStatus(ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so once this returns, readStatus in another component
		// sees the new value.
		saveStatus("STATUS", status);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev641680.app1045015.Radio264725.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent bcIntent = new Intent();
		bcIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(bcIntent);
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent bcIntent = new Intent();
		bcIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers must call setStatus before broadcasting.
		bcIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			bcIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			bcIntent.putExtra("com.mivorio.dev641680.app1045015.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(bcIntent);
	}

	public static String getActionPrefix() {
		// The trailing dot lets callers append names like "action.LOAD" to form the full action
		// string.
		return "com.mivorio.dev641680.app1045015" + ".Radio264725" + ".PlaylistManager.";
	}

	/**
	 * Static, so it outlives the service instance, which IntentService stops once its queue is
	 * empty. Other app code can also set it directly.
	 */
	private static Playlist	currentPlaylist;

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing has been saved. valueOf throws if the stored string is not a
	 * PlaylistStatus constant name.
	 */
	private static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus status = UNKNOWN;

		final SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev641680.app1045015.Radio264725.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));
			}
		}
		return status;
	}

}
