/*
 * Keeps one active AudioCacheMap of downloaded audio items, plus a static registry of maps keyed
 * by cache filename, and hands the slow work to other services: AudioCacheSaver, AudioCacheLoader,
 * FileDownloader, AudioCacheUpdater and FileDeleteTask. Each of those services reports back by
 * local broadcast. Four inner receivers match each report against the state fields savingFilename,
 * loadingFilename, pendingDownloads and activeDownloadCount, update the active map, and
 * re-broadcast the result under AudioCache.broadcast.* actions. Every counted download start
 * raises activeDownloadCount and puts the service in the foreground, and every end lowers it. When
 * the count reaches zero, the map is saved if it changed and the notification is removed. Changes
 * to the active map stamp lastStatusChangeTime, and only a confirmed save moves lastSaveTime past
 * that stamp.
 */
package com.mivorio.dev641680.app1045015;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Callers reach the active map through the public methods below, either by binding or by sending
 * start intents. The results of saves, loads and downloads always arrive later as broadcasts,
 * never as return values.
 */
public class AudioCacheService extends Service implements CacheStatusNotifier
{
	/**
	 * Handles the outcome of a save started by saveCache. A broadcast is used only when its
	 * filename equals savingFilename, so reports for any other file are ignored. Every outcome
	 * clears savingFilename so that saveCache will accept that file again, then starts a load that
	 * was waiting for the save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev641680.app1045015.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					// Only a successful save stamps lastSaveTime, which makes isSaveNeeded false
					// until the next status change. After CANCELLED or ERROR the map still counts
					// as changed and is saved again later.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFilename = "";

					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						// loadCache clears queuedFilename itself when it starts the load. The
						// assignment below also covers the case where loadCache returned early
						// because that file was already loading.
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}

			else if("com.mivorio.dev641680.app1045015.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastCancelled(filename);
					savingFilename = "";

					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}

			else if("com.mivorio.dev641680.app1045015.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					// broadcastError sends an empty FILE extra, so listeners cannot tell which
					// save failed.
					broadcastError();
					savingFilename = "";

					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results in two modes. With MERGE_AND_DELETE set (loads started by
	 * loadAndMerge), a side file is folded into the active map and then deleted. Without it, the
	 * result completes the switch to currentFilename that switchCache started.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev641680.app1045015.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					if (intent.getBooleanExtra("com.mivorio.dev641680.app1045015.extra.MERGE_AND_DELETE", false))
					{
						boolean activeChanged = false;

						if (filename != null && filename.length() > 0 && !filename.equals(currentFilename))
						{
							// The merge happens only if the loaded map is registered under
							// filename. Otherwise nothing changes and no LOADED broadcast is sent.
							AudioCacheMap activeCache = getCache(filename);
							if (activeCache != null)
							{
								// The adopted map must report removals and status changes to this
								// service, just as the map it replaces did.
								activeCache.removalListener = removalListener;
								activeCache.statusListener = statusListener;

								// If we didn't just load a brand new cache, merge the current
								// one with the active one.
								if (activeCache != cache && cache != null)
								{
									// The contents of the old active map are merged into the
									// loaded map, which then replaces it. The check skips the
									// merge when both are the same object.
									activeCache.merge(cache);
								}

								cache = activeCache;

								// since we re-instantiated 'cache', don't forget to replace it in the cache registry.
								AudioCacheService.registerCache(currentFilename, cache);

								// The loaded cache has been merged into the current one, so its
								// file can be deleted and the cache forgotten.

								File sourceFile = getFileStreamPath(filename);
								// The deletion runs asynchronously through FileDeleteTask, and its
								// result is ignored by the empty callback.
								String sourcePath = sourceFile.getAbsolutePath();
								if (sourceFile.exists())
								{
									FileDeleteTask task = new FileDeleteTask(
											new FileDeleteTask.DeleteCallback() {
												@Override
												public void onDeleted(boolean deleteSuccessful) {}
											}
									);
									task.execute(sourcePath);
								}

								// Records the side file as gone, so later loadAndMerge calls for
								// the same name skip starting a loader.
								markNotFound(AudioCacheService.this, filename);
								// The side file's registry entry is dropped, so getCache(filename)
								// no longer returns the map that is now active under
								// currentFilename.
								if (filename != null && filename.length() > 0 && cacheRegistry != null)
									cacheRegistry.remove(filename);
								activeChanged = true;
							}
						}

						if (activeChanged)
						{
							// Stamping the change time makes isSaveNeeded true, so the merged
							// contents are written at the next saveCacheIfChanged.
							lastStatusChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFilename))
					{
						// Worked case: setCurrentFilename("a") with an empty registry registers
						// the current map M under "a" and starts a load. When LOADED arrives,
						// switchCache finds the map registered under "a". If that is still M,
						// nothing is merged. If it is a different map, M is merged into it and it
						// becomes active.
						switchCache(filename, true);

						// The load that was waiting is now finished, so it must not be started
						// again.
						if (filename.equals(queuedFilename))
							queuedFilename = "";

						lastStatusChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						// loadingFilename is cleared last, so loadCache can start another load of
						// this file afterwards.
						loadingFilename = "";
					}
				}
			}

			else if("com.mivorio.dev641680.app1045015.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.FILENAME");
				// A cancellation is relayed only for the file currently loading. Merge loads never
				// set loadingFilename, so their cancellations are not relayed.
				if (filename != null && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}

			else if("com.mivorio.dev641680.app1045015.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.FILENAME");
				// For a merge load, the missing file is only remembered. There is no broadcast,
				// and loadingFilename is not touched because merge loads never set it.
				if (intent.getBooleanExtra("com.mivorio.dev641680.app1045015.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if (filename != null && filename.equals(loadingFilename))
					{
						broadcastError();
						loadingFilename = "";
					}
				}
			}

			else if("com.mivorio.dev641680.app1045015.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.FILENAME");
				// Errors of merge loads are dropped silently, and the side file stays as it is.
				if (!intent.getBooleanExtra("com.mivorio.dev641680.app1045015.extra.MERGE_AND_DELETE", false))
				{
					if (filename != null && filename.equals(loadingFilename))
					{
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Tracks FileDownloader progress for the active map. A broadcast counts when its
	 * AUDIO_CACHE_FILENAME matches the current file, or when the active map already holds the URI,
	 * which covers downloads started for an earlier cache file that share a URI with this map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Determine if broadcast was for a file download of the currently
			// active cache.

			boolean forCurrentCache = false;
			// downloadFile and cancelDownload set this extra to currentFilename as it was when
			// they ran, so after a cache switch it can name an inactive cache.
			String cacheFilename = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.AUDIO_CACHE_FILENAME");
			if (cacheFilename != null && cacheFilename.equals(currentFilename))
				forCurrentCache = true;

			if ("com.mivorio.dev641680.app1045015.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (forCurrentCache || cache.hasItem(fromUri))
					{
						String toPath = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.TO_PATH");
						cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
						// Marks the URI as pending even for downloads this service did not start.
						// ArraySet ignores a URI that is already in the set.
						addPendingDownload(fromUri);
						broadcastDownloading(fromUri, toPath);
					}
				}
			}

			if ("com.mivorio.dev641680.app1045015.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (forCurrentCache || cache.hasItem(fromUri))
					{
						String toPath = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.TO_PATH");

						cache.setDownloaded(fromUri, true);
						cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

						// The autoplay PendingIntent is fired once the file is on disk. If it has
						// been cancelled, the exception is swallowed and autoplay is skipped.
						if (intent.getBooleanExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY", false))
						{
							PendingIntent autoplayIntent = (PendingIntent)intent.getParcelableExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try {
									autoplayIntent.send();
								}
								catch(PendingIntent.CanceledException e) {
								}
							}
						}

						// Only downloads of the current cache or ones tracked as pending
						// may end the foreground notification.

						boolean shouldBeInForegroundNotifationList = false;
						// This must be decided before the removal below, because isPendingDownload
						// returns false once the URI is gone.
						if (forCurrentCache || isPendingDownload(fromUri))
							shouldBeInForegroundNotifationList = true;

						// The set is set back to null when it empties, and isPendingDownload and
						// addPendingDownload both accept a null set.
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(fromUri, toPath);

						if (shouldBeInForegroundNotifationList)
						{
							// Worked case: two downloads started raise the count to 2. The first
							// DOWNLOADED lowers it to 1 and the notification stays. The second
							// lowers it to 0, saves if needed and removes the notification. The
							// clamp stops the count from going negative.
							if (--activeDownloadCount <= 0)
							{
								activeDownloadCount = 0;
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}

					// If the broadcast was for a cache that is no longer the active one,
					// the download is written into that cache by AudioCacheUpdater.
					// The extras of 'intent' are passed along to it.

					if (!forCurrentCache)
					{
						// This hand-off runs for every download not started for the current file,
						// even when the active map holds the URI and the block above already
						// updated it.
						String toPath = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.TO_PATH");
						if (cacheFilename != null && !cacheFilename.isEmpty())
						{
							if (fromUri != null && !fromUri.isEmpty())
							{
								if (toPath != null && !toPath.isEmpty())
								{
									Intent updateIntent = new Intent(
											"com.mivorio.dev641680.app1045015.AudioCacheUpdater.action.SET_DOWNLOADED", null,
											getApplicationContext(), AudioCacheUpdater.class
									);

									if (intent != null)
										updateIntent.putExtras(intent.getExtras());

									updateIntent.putExtra("com.mivorio.dev641680.app1045015.extra.AUDIO_CACHE_FILENAME", cacheFilename);
									updateIntent.putExtra("com.mivorio.dev641680.app1045015.extra.KEY", fromUri);
									updateIntent.putExtra("com.mivorio.dev641680.app1045015.extra.PATH", toPath);
									// The inactive cache file is written by AudioCacheUpdater,
									// which starts as a foreground service. Its result comes back
									// through AudioCacheUpdaterReceiver.
									ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
								}
							}
						}
					}
				}
			}

			else if ("com.mivorio.dev641680.app1045015.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (forCurrentCache || cache.hasItem(fromUri))
					{
						long progressBytes = intent.getLongExtra("com.mivorio.dev641680.app1045015.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev641680.app1045015.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.TO_PATH");
						String basename = "";
						if (toPath != null)
						{
							basename = toPath;
							// basename is the text after the last separator, looking for a
							// backslash only when there is no forward slash. "/data/x/a.mp3" gives
							// "a.mp3", "C:\x\b.mp3" gives "b.mp3", and "c.mp3" stays as it is.
							int slashPos = toPath.lastIndexOf('/');
							if (slashPos < 0)
								slashPos = toPath.lastIndexOf('\\');
							if (slashPos >= 0)
								basename = toPath.substring(slashPos + 1);
						}

						// Both byte counts are cast to int, which truncates sizes beyond the int
						// range. A missing TOTAL_BYTES gives 0 as the maximum. The builder is
						// shared, so this progress stays on it for later notifications.
						Notification notification = getNotificationBuilder()
								.setContentText(basename)
								.setProgress((int)totalBytes, (int)progressBytes, false)
								.build();
						// This uses the same ID as startForeground, so the foreground notification
						// is updated in place rather than a second one being added.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			else if ("com.mivorio.dev641680.app1045015.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (forCurrentCache || cache.hasItem(fromUri))
					{
						// A cancelled item stays in the map with state CANCELLED, and the counter
						// is lowered only for downloads this service counted.
						cache.setState(fromUri, CacheItem.CacheState.CANCELLED);

						if (forCurrentCache || isPendingDownload(fromUri))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}

							if (--activeDownloadCount <= 0)
							{
								activeDownloadCount = 0;
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}

			else if ("com.mivorio.dev641680.app1045015.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (forCurrentCache || cache.hasItem(fromUri))
					{
						cache.setState(fromUri, CacheItem.CacheState.ERROR);

						// A non-empty message is sent in ERROR_MESSAGE, with the key in FILE.
						String errorMessage = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.ERROR_MESSAGE");
						// A non-empty ERROR_MESSAGE is forwarded with the URI in FILE. Without
						// one, a generic ERROR with an empty FILE is sent.
						if (errorMessage != null && errorMessage.length() > 0)
							broadcastErrorMessage(fromUri, errorMessage);
						else
							broadcastError();

						if (forCurrentCache || isPendingDownload(fromUri))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}

							if (--activeDownloadCount <= 0)
							{
								activeDownloadCount = 0;
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles the outcome of AudioCacheUpdater writes into inactive caches. The counter and the
	 * notification are touched only while the key is still in pendingDownloads. If the downloader
	 * receiver already handled the key, it removed it from the set, so the same download is never
	 * counted off twice.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev641680.app1045015.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				// An inactive cache was updated with a downloaded key.
				// Broadcast to outside world.
				String key = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String toPath = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.PATH");
					if (intent.getBooleanExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY", false))
					{
						PendingIntent autoplayIntent = (PendingIntent)intent.getParcelableExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try {
								autoplayIntent.send();
							}
							catch(PendingIntent.CanceledException e) {
							}
						}
					}

					if (isPendingDownload(key))
					{
						// the key is still tracked as a pending download, so do the same
						// tidying up that happens for the currently-active cache.

						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						// DOWNLOADED is broadcast in both branches. The branches differ only in
						// whether this download still held a slot in the foreground count.
						broadcastDownloaded(key, toPath);

						if (--activeDownloadCount <= 0)
						{
							activeDownloadCount = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key, toPath);
					}
				}
			}

			else if ("com.mivorio.dev641680.app1045015.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPendingDownload(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						if (--activeDownloadCount <= 0)
						{
							activeDownloadCount = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			else if ("com.mivorio.dev641680.app1045015.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPendingDownload(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						if (--activeDownloadCount <= 0)
						{
							activeDownloadCount = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Size given to every AudioCacheMap this class creates.
	 */
	static final int getDefaultCacheSize()
	{
		return 1024;
	}

	/**
	 * Each call adds one slot that exactly one DOWNLOADED, CANCELLED or ERROR path must later
	 * remove. Otherwise the notification is never taken down.
	 */
	private void startForegroundNotification(Notification notification)
	{
		activeDownloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * The intent carries only the filename, so the map is registered under that name before the
	 * saver starts. A second request for a file already being saved is dropped until a saver
	 * broadcast clears savingFilename. A null map or an empty filename does nothing.
	 */
	private void saveCache(String filename, AudioCacheMap cache)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cache != null && !filename.equals(savingFilename))
			{
				Intent intent = new Intent(this, AudioCacheSaver.class);
				registerCache(filename, cache);

				intent.putExtra("com.mivorio.dev641680.app1045015.extra.FILENAME", filename);
				savingFilename = filename;
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Ignores a repeat request for the file already loading. The LOADED, CANCELLED, FILE_NOT_FOUND
	 * and ERROR branches clear loadingFilename, except LOADED for a file that is no longer
	 * current.
	 */
	final void loadCache(String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			if (!filename.equals(loadingFilename))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev641680.app1045015.extra.FILENAME", filename);
				loadingFilename = filename;
				startService(intent);

				// if a load of this cache was queued, it has now been started.
				if (filename.equals(queuedFilename))
					queuedFilename = "";
			}
		}
	}

	/**
	 * Sets the boolean preference "notfound_" + filename, which loadAndMerge reads before starting
	 * a merge load. Code in this class only ever writes true.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				// confirmed knowledge that filename does NOT exist on disk anymore.
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	// Makes the cache registered under filename the active one, creating and
	// loading it if it isn't registered yet.
	private void switchCache(String filename, boolean mergeCurrent)
	{
		// The map is looked up in the static registry, so a map saved or loaded earlier under this
		// name is reused.
		AudioCacheMap audioCache = getCache(filename);
		if (audioCache == null)
		{
			// For an unregistered file, the current map (when merging) or an empty one becomes
			// active at once and the load runs in the background. The LOADED broadcast completes
			// the switch later.
			if (!mergeCurrent || cache == null)
				cache = new AudioCacheMap(getDefaultCacheSize(), removalListener);
			cache.statusListener = statusListener;
			registerCache(filename, cache);
			loadCache(filename);
		}
		else
		{
			// A map from the registry may still carry the listeners of another service instance,
			// so they are replaced.
			audioCache.removalListener = removalListener;
			audioCache.statusListener = statusListener;

			// merge the current cache into the registered one.
			if (mergeCurrent && cache != null && audioCache != cache)
					audioCache.merge(cache);

			cache = audioCache;
		}

		// Both branches end with the new name current, so broadcasts that arrive later for it
		// count as forCurrentCache.
		currentFilename = filename;
	}

	/**
	 * Saves the active map under currentFilename only when a status change is newer than the last
	 * confirmed save. With an empty currentFilename, saveCache does nothing.
	 */
	private void saveCacheIfChanged()
	{
		if (isSaveNeeded())
		{
			System.currentTimeMillis();

			saveCache(currentFilename, cache);
		}
	}

	/**
	 * URIs whose download is running or queued. The set is null rather than empty when none are
	 * pending.
	 */
	private Set<String> pendingDownloads;

	final boolean isPendingDownload(String fromUri)
	{
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	private void addPendingDownload(String fromUri)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fromUri);
	}

	/**
	 * Number of counted downloads still open. The service stays in the foreground while this is
	 * above zero.
	 */
	private int activeDownloadCount;

	LocalBroadcastManager localBroadcastManager;

	// Filename of the active cache.
	private String currentFilename = "";

	/**
	 * Worked case: a status change at 5000 ms and a save at 4000 ms make isSaveNeeded true. A
	 * SAVED broadcast handled at 6000 ms makes it false again.
	 */
	private long lastStatusChangeTime;
	private long lastSaveTime;

	private boolean isSaveNeeded()
	{
		return (lastStatusChangeTime > lastSaveTime);
	}

	private AudioCacheSaverReceiver saverReceiver;

	// Filename of the cache currently being saved.
	private String savingFilename;

	// Filename of the cache currently being loaded.
	private String loadingFilename;

	private AudioCacheLoaderReceiver loaderReceiver;

	// Cache to load once the current save has finished.
	private String queuedFilename = "";

	private FileDownloaderReceiver downloaderReceiver;

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Reports each file the active map removes. Success is broadcast as DELETED, and failure as an
	 * ERROR carrying a localized message with the path.
	 */
	private AudioCacheMap.RemovalListener removalListener = new AudioCacheMap.RemovalListener() {
		@Override
		public void onFileRemoved(String key, String path, boolean successful)
		{
			if (successful)
				broadcastDeleted(key, path);
			else
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * Every state change of the active map stamps lastStatusChangeTime, which marks the map for
	 * saving, broadcasts STATUS_CHANGE and is then passed on to externalListener if one is set.
	 */
	private CacheStatusNotifier.StatusListener statusListener = new StatusListener()
	{
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState newState)
		{
			lastStatusChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key, newState);
			if (externalListener != null)
				externalListener.onStatusChanged(key, newState);
		}
	};
	private CacheStatusNotifier.StatusListener externalListener;

	/**
	 * Each bind returns a new ServiceBinder wrapping this service.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;	// request an onRebind at some point in the future.
	}

	/**
	 * Creates the notification channel, makes sure there is an active map, and registers the four
	 * receivers with LocalBroadcastManager. Each receiver is registered only while its field is
	 * null, so a second onCreate on the same instance does not register twice.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Channels exist only from API 26 on. The "audio_cache" ID must match the one used in
		// getNotificationBuilder.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Fall back to a fresh cache if there is none yet.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(getDefaultCacheSize(), removalListener);

		// The active map must report to statusListener, or its changes would never stamp
		// lastStatusChangeTime and would never be saved.
		cache.statusListener = statusListener;

		if (downloaderReceiver == null)
		{
			String[] broadcasts = {
					"com.mivorio.dev641680.app1045015.FileDownloader.broadcast.DOWNLOADED",
					"com.mivorio.dev641680.app1045015.FileDownloader.broadcast.DOWNLOADING",
					"com.mivorio.dev641680.app1045015.FileDownloader.broadcast.PROGRESS",
					"com.mivorio.dev641680.app1045015.FileDownloader.broadcast.CANCELLED",
					"com.mivorio.dev641680.app1045015.FileDownloader.broadcast.ERROR"
			};

			IntentFilter filter = new IntentFilter(broadcasts[0]);

			for (int i = 1; i < broadcasts.length; ++i)
				filter.addAction(broadcasts[i]);

			// The filter carries the DEFAULT category that the download broadcasts add.
			filter.addCategory("android.intent.category.DEFAULT");

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null)
		{
			String[] broadcasts = {
				"com.mivorio.dev641680.app1045015.AudioCacheSaver.broadcast.SAVED",
				"com.mivorio.dev641680.app1045015.AudioCacheSaver.broadcast.CANCELLED",
				"com.mivorio.dev641680.app1045015.AudioCacheSaver.broadcast.ERROR"
			};

			IntentFilter filter = new IntentFilter(broadcasts[0]);

			for (int i = 1; i < broadcasts.length; ++i)
				filter.addAction(broadcasts[i]);

			filter.addCategory("android.intent.category.DEFAULT");

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// The field starts out null, so it is reset to "" here. The receivers compare a
				// filename against it, and saveCache does not start a save when the name equals
				// it.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null)
		{
			String[] broadcasts = {
					"com.mivorio.dev641680.app1045015.AudioCacheLoader.broadcast.LOADED",
					"com.mivorio.dev641680.app1045015.AudioCacheLoader.broadcast.FILE_NOT_FOUND",
					"com.mivorio.dev641680.app1045015.AudioCacheLoader.broadcast.CANCELLED",
					"com.mivorio.dev641680.app1045015.AudioCacheLoader.broadcast.ERROR"
			};

			IntentFilter filter = new IntentFilter(broadcasts[0]);

			for (int i = 1; i < broadcasts.length; ++i)
				filter.addAction(broadcasts[i]);

			filter.addCategory("android.intent.category.DEFAULT");

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null)
		{
			String[] broadcasts = {
					"com.mivorio.dev641680.app1045015.AudioCacheUpdater.broadcast.SAVED",
					"com.mivorio.dev641680.app1045015.AudioCacheUpdater.broadcast.CANCELLED",
					"com.mivorio.dev641680.app1045015.AudioCacheUpdater.broadcast.ERROR"
			};

			IntentFilter filter = new IntentFilter(broadcasts[0]);

			for (int i = 1; i < broadcasts.length; ++i)
				filter.addAction(broadcasts[i]);

			filter.addCategory("android.intent.category.DEFAULT");

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Receivers are unregistered before the map is cleared, so no broadcast reaches a null cache.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// The final save runs before the cache reference is dropped, because saveCache needs the
		// map.
		saveCacheIfChanged();

		if (cache != null)
		{
			// The map can still live in the static registry, so its listeners are detached to stop
			// it from calling back into a destroyed service.
			cache.statusListener = null;
			cache.removalListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	/**
	 * Dispatches start intents by action. SAVE_CACHE and LOAD_CACHE fall back to currentFilename
	 * when FILENAME is missing or empty. START and SET_ITEM do nothing beyond starting the
	 * service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev641680.app1045015.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.mivorio.dev641680.app1045015.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;
			// With ONLY_IF_CHANGED set, the save happens only if isSaveNeeded is true. Without it,
			// the save always happens.
			if (!intent.getBooleanExtra("com.mivorio.dev641680.app1045015.extra.ONLY_IF_CHANGED", false) || isSaveNeeded())
				scheduleSave(filename);
		}
		else if (action.equals("com.mivorio.dev641680.app1045015.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;
			loadCache(filename);
		}
		else if (action.equals("com.mivorio.dev641680.app1045015.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.mivorio.dev641680.app1045015.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev641680.app1045015.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY", false);
			PendingIntent pendingIntent = (PendingIntent)intent.getParcelableExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY_INTENT");
			downloadFile(fromUri, overwrite, autoplay, pendingIntent);
		}
		else if (action.equals("com.mivorio.dev641680.app1045015.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}

		// START_NOT_STICKY: the system does not recreate the service after killing it unless new
		// start intents are pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returns true when the URI is already pending, already cached with its file present, or a
	 * download was started. Returns false when there is no map, the URI is empty, or storage is
	 * unavailable. Only the path that starts a download raises the foreground count.
	 */
	public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent)
	{
		if (isPendingDownload(fromUri))
			return true;

		if (cache == null || fromUri == null || fromUri.length() == 0)
			return false;

		if (!overwrite)
		{
			// A cached entry whose file has disappeared from disk falls through and is downloaded
			// again.
			if (cache.isCached(fromUri))
			{
				String toPath = cache.getPath(fromUri);
				File cachedFile = new File(toPath);
				if (cachedFile.exists())
				{
					cache.setState(fromUri, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(fromUri, toPath);
					return true;
				}
			}
		}

		if (!CachePrefs.isStorageAvailable())
			return false;

		// Only a download that starts adds one to activeDownloadCount, so the receivers take
		// every one off again. setContentText("") clears the old file name, but progress set
		// earlier stays on the shared builder.
		Notification notification = getNotificationBuilder()
							.setContentText("")
							.build();
		startForegroundNotification(notification);

		cache.setState(fromUri, CacheItem.CacheState.QUEUED);

		// The cache directory is created before the downloader writes into it, and mkdirs does
		// nothing if it already exists.
		File cacheDir = new File(cache.getCacheDir());
		cacheDir.mkdirs();

		// A fresh target path is stored in the map first, so the downloader and later
		// getCachedPath calls agree on where the file goes.
		String oldFile = cache.createPath(fromUri);
		cache.setPath(fromUri, oldFile);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev641680.app1045015.extra.TO_PATH", cache.getPath(fromUri));
		intent.putExtra("com.mivorio.dev641680.app1045015.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY", autoplay);
		intent.putExtra("com.mivorio.dev641680.app1045015.extra.AUDIO_CACHE_FILENAME", currentFilename);

		intent.putExtra("com.mivorio.dev641680.app1045015.extra.TIMESTAMP", System.currentTimeMillis());
		if (pendingIntent != null)
			intent.putExtra("com.mivorio.dev641680.app1045015.extra.AUTOPLAY_INTENT", pendingIntent);

		intent.putExtra("com.mivorio.dev641680.app1045015.extra.OVERWRITE", false);

		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.mivorio.dev641680.app1045015.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

		startService(intent);
		// The URI is marked pending after the service starts. A second call for the same URI then
		// returns true early instead of starting another download.
		addPendingDownload(fromUri);

		return true;
	}

	/**
	 * Downloads without overwrite or autoplay, so a URI already cached with its file present is
	 * just reported as ALREADY_IN_CACHE.
	 */
	public final boolean queueDownload(String fromUri)
	{
		return downloadFile(fromUri, false, false, null);
	}
	
	/**
	 * Sends a cancel request only for items in QUEUED or DOWNLOADING state. The result arrives
	 * later as a FileDownloader CANCELLED broadcast, handled above.
	 */
	public final void cancelDownload(String fromUri)
	{
		if (cache != null && fromUri != null && fromUri.length() > 0)
		{
			CacheItem.CacheState cacheState = cache.getState(fromUri);
			if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING)
			{
				Intent intent = new Intent(
						"com.mivorio.dev641680.app1045015.FileDownloader.action.CANCEL", null,
						getApplicationContext(),
						FileDownloader.class
				);
				
				intent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev641680.app1045015.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev641680.app1045015.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true whenever the item is cached, before the asynchronous delete finishes and even
	 * when the path is empty. If the file is already gone, the item is reset at once without a
	 * DELETED broadcast.
	 */
	public final boolean deleteCachedFile(final String filename)
	{
		if (cache != null && filename != null && filename.length() > 0)
		{
			if (CachePrefs.isStorageAvailable())
			{
				if (cache.isCached(filename))
				{
					final String path = cache.getPath(filename);
					if (path != null && path.length() > 0)
					{
						File file = new File(path);
						if (file.exists())
						{
							FileDeleteTask task = new FileDeleteTask(
									new FileDeleteTask.DeleteCallback() {
										@Override
										public void onDeleted(boolean deleteSuccessful)
										{
											if (deleteSuccessful)
											{
												// On success the item stays in the map, marked not
												// downloaded and READY.
												cache.setDownloaded(filename, false);
												cache.setState(filename, CacheItem.CacheState.READY);
												broadcastDeleted(filename, path);
											}
											else
												broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
										}
									}
							);
							task.execute(path);
						}
						else
						{
							cache.setDownloaded(filename, false);
							cache.setState(filename, CacheItem.CacheState.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Asks AudioCacheLoader to load another cache file for merging into the active map. The
	 * request is skipped when markNotFound flagged the file earlier or when it is the current
	 * file. loadingFilename is not set here, so the loader receiver handles the result only in its
	 * merge branches.
	 */
	public final void loadAndMerge(String file)
	{
		if (file.length() > 0)
		{
			// optimization hack:
			boolean previouslyNotFound = false;
			if (file.length() > 0)
			{
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null)
					previouslyNotFound = prefs.getBoolean("notfound_" + file, false);
			}
			if (!previouslyNotFound && !file.equals(currentFilename))
			{
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("com.mivorio.dev641680.app1045015.extra.FILENAME", file);
				loadIntent.putExtra("com.mivorio.dev641680.app1045015.extra.MERGE_AND_DELETE", true);
				startService(loadIntent);
			}
		}
	}
	
	/**
	 * The broadcast helpers below all send a local broadcast with the DEFAULT category, so
	 * receivers registered with such filters in this app can match them.
	 */
	final void broadcastDownloading(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev641680.app1045015.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev641680.app1045015.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev641680.app1045015.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev641680.app1045015.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev641680.app1045015.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev641680.app1045015.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Despite its parameter name, this is called with cache filenames from the saver and loader
	 * receivers, which it puts in FILENAME.
	 */
	final void broadcastCancelled(String fromUri)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev641680.app1045015.AudioCache.broadcast.CANCELLED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev641680.app1045015.extra.FILENAME", fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sends ERROR with an empty FILE and no ERROR_MESSAGE, unlike broadcastErrorMessage.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev641680.app1045015.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev641680.app1045015.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastErrorMessage(String file, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev641680.app1045015.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev641680.app1045015.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mivorio.dev641680.app1045015.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev641680.app1045015.AudioCache.broadcast.DELETED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev641680.app1045015.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev641680.app1045015.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev641680.app1045015.AudioCache.broadcast.LOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev641680.app1045015.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev641680.app1045015.AudioCache.broadcast.SAVED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev641680.app1045015.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The state is sent by its enum name in STATUS, with the item key in FILE.
	 */
	final void broadcastStatusChange(String filename, CacheItem.CacheState newState)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev641680.app1045015.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev641680.app1045015.extra.STATUS", newState.name());
		intent.putExtra("com.mivorio.dev641680.app1045015.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Builds one builder lazily and reuses it for every download notification. Changes such as
	 * setProgress or setContentText remain on it for the next build.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder =
				new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * The current file is saved from the active map, and any other name from the registry. An
	 * unregistered name yields null, so saveCache does nothing.
	 */
	private void scheduleSave(String filename)
	{
		saveCache(filename, (filename != null && filename.equals(currentFilename)) ? cache : getCache(filename));
	}

	/**
	 * Field initializers run in declaration order, so removalListener is already assigned when
	 * this map is built. onCreate reuses this map unless it is null or AudioCacheMap.EMPTY.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), removalListener);

	/**
	 * Static, so it is shared by all instances of this service. It is created lazily as a
	 * ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;
	/**
	 * An empty name is ignored. A null map removes the name from the registry instead of storing
	 * null.
	 */
	public static void registerCache(String filename, AudioCacheMap aCache)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cacheRegistry == null)
				cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
			if (cacheRegistry != null)
			{
				if (aCache != null)
					cacheRegistry.put(filename, aCache);
				else
					cacheRegistry.remove(filename);
			}
		}
	}

	/**
	 * Returns null for an empty name, an unknown name, or a registry that has not been created
	 * yet.
	 */
	public static AudioCacheMap getCache(String filename)
	{
		if (filename != null && filename.length() > 0 && cacheRegistry != null)
			return cacheRegistry.get(filename);
		return null;
	}

	/**
	 * Makes filename the active cache. Setting the first name, while currentFilename is empty,
	 * keeps the current map's items under the new name. Moving away from a named file registers
	 * and saves the old map, then switches to the new one without merging. Passing the current
	 * name again does nothing.
	 */
	public final void setCurrentFilename(String filename)
	{
		if (filename.length() > 0)
		{
			if (cache != null)
			{
				if (!filename.equals(currentFilename))
				{
					if (currentFilename == null || currentFilename.length() <= 0)
					{
						switchCache(filename, true);
					}
					else
					{
						registerCache(currentFilename, cache);
						saveCache(currentFilename, cache);
						switchCache(filename, false);
					}
				}
			}
			else
			{
				switchCache(filename, false);
			}
		}
	}

	/**
	 * Each accessor below works on the active map and falls back to an empty item, false, "" or no
	 * action when there is none.
	 */
	public final CacheItem getCacheItem(String key)
	{
		if (cache != null)
			return cache.getItem(key);
		else
			return CacheItem.emptyItem();
	}

	public final boolean hasCacheItem(String key)
	{
		if (cache != null)
			return cache.hasItem(key);
		else
			return false;
	}

	public final boolean isCached(String key)
	{
		if (cache != null)
			return cache.isCached(key);
		else
			return false;
	}

	public final String getCachedPath(String key)
	{
		if (cache != null)
			return cache.getPath(key);
		else
			return "";
	}

	public final String getCacheTimestamp(String key)
	{
		if (cache != null)
			return cache.getTimestamp(key);
		else
			return "";
	}

	public final void setItemSaved(String key, boolean saved)
	{
		if (cache != null)
			cache.setDownloaded(key, saved);
	}

	public final void setItemState(String key, CacheItem.CacheState state)
	{
		if (cache != null)
			cache.setState(key, state);
	}

	public final void setItemSizeAndState(String key, int size, CacheItem.CacheState state)
	{
		if (cache != null)
			cache.setSizeAndState(key, size, state);
	}

	public final void setItemSize(String key, int size)
	{
		if (cache != null)
			cache.setSize(key, size);
	}

	public final String getCacheDirectory()
	{
		if (cache != null)
			return cache.getCacheDir();
		else
			return "";
	}
}
