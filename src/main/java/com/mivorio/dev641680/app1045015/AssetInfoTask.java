/*
 * Extracts title, artist, album and year from an asset's descriptor in the task's background step,
 * then passes the result to the callback given at construction. If the retriever rejects the
 * source, that result is null.
 */
package com.mivorio.dev641680.app1045015;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset from its file descriptor; the descriptor is closed afterwards. */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor, AudioFileMetaData> {
	private final InfoCallback callback;

	public AssetInfoTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected AudioFileMetaData doInBackground(AssetFileDescriptor... fds) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length limit reading to the asset's slice of the file that the
			// descriptor points into.
			retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
			return new AudioFileMetaData(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
				fds[0].close();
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
