/*
 * Copies four tags out of a retriever at construction, so the object stays usable after the
 * retriever is released.
 */
package com.mivorio.dev641680.app1045015;

import android.media.MediaMetadataRetriever;

/** The tags of an audio file; a tag the file does not have is "". */
public class AudioFileMetaData {
	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	/**
	 * The retriever must already have a data source; the constructor only reads from it and never
	 * releases it.
	 */
	AudioFileMetaData(MediaMetadataRetriever retriever) {
		title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
