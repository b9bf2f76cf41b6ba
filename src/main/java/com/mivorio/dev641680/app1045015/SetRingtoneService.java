/*
 * Handles each request on the IntentService worker thread. It copies the track into shared storage
 * through the media store, sets the copy as the default sound for the requested type, and answers
 * with one local broadcast. From API 29 the copy is written through a media store entry with a
 * relative path; older versions write the file directly and then register it.
 */
package com.mivorio.dev641680.app1045015;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (an asset or a remote file) into the shared media store and makes it the default
 * ringtone, notification sound or alarm (RINGTONE_TYPE, a RingtoneManager type). Answers with the
 * local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.mivorio.dev641680.app1045015.SetRingtoneService.";
	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type extra means TYPE_RINGTONE.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Stays RINGTONE_SET unless copying or setting the default throws; either way exactly one
		// broadcast goes out.
		String answer = BROADCAST_RINGTONE_SET;
		try {
			Uri uri = copyToMediaStore(item, folder, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			answer = BROADCAST_ERROR;
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(answer));
	}

	private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
		// The display name is the uri's last path segment, e.g. sounds/bell.mp3 gives bell.mp3; a
		// uri with no slash gives -1 + 1 = 0 and is used whole.
		String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
		String mimeType = URLConnection.guessContentTypeFromName(name);
		// NOTIFICATION and ALARM pick their own directories; every other type, ringtone included,
		// goes to the ringtones directory.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		// When the name's extension yields no content type, audio/mpeg is assumed.
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		InputStream in;
		// Assets are opened under the folder when one is given, otherwise from the asset root; any
		// other item is read from its URL.
		if (item.isAsset()) {
			in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		} else {
			in = new URL(item.uri).openStream();
		}
		try {
			Uri uri;
			OutputStream out;
			// From API 29 the entry is inserted first and written through the content resolver;
			// before that the file is written and its absolute path stored in DATA.
			if (Build.VERSION.SDK_INT >= 29) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// insert can return null; out then stays null and the check below turns that into
				// an IOException.
				out = uri != null ? getContentResolver().openOutputStream(uri) : null;
			} else {
				File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				file.getParentFile().mkdirs();
				out = new FileOutputStream(file);
				try {
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				} catch (RuntimeException e) {
					// Closes the file stream if the insert throws, because the finally that closes
					// it is not yet reached.
					out.close();
					throw e;
				}
			}
			try {
				if (uri == null || out == null) {
					throw new IOException("The media store did not take " + name);
				}
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				if (out != null) {
					out.close();
				}
			}
			return uri;
		} finally {
			// The source stream is closed on every path, including failures after it was opened.
			in.close();
		}
	}
}
