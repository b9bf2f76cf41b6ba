package com.mivorio.dev641680.app1045015;

/** Receives the tags of an asset or remote file on the UI thread; null when they could not be read. */
public interface InfoCallback {
	void onTrackInfo(AudioFileMetaData info);
}
