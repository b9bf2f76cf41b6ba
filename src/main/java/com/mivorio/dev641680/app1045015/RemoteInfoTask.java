/*
 * Reads a remote audio file's tags in doInBackground and passes the result, or null when reading
 * fails, to the callback in onPostExecute.
 */
package com.mivorio.dev641680.app1045015;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote audio file from its URL. */
public class RemoteInfoTask extends InfoTask<String, AudioFileMetaData> {
	private final InfoCallback callback;

	public RemoteInfoTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected AudioFileMetaData doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first URL is read; the empty map adds no request headers.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return new AudioFileMetaData(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				// Release runs whether or not reading succeeded.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(AudioFileMetaData info) {
		callback.onTrackInfo(info);
	}
}
