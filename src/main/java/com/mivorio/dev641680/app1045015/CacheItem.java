package com.mivorio.dev641680.app1045015;

import java.io.Serializable;

/**
 * One record of the audio cache, kept per audio URI in an AudioCacheMap: the download or play
 * state, whether the downloaded file is kept, the local file path and its size.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    // The file at path holds the whole download.
    public boolean saved;
    public String path = "";
    public int size;
    // Time of the last change, in milliseconds.
    public long timestamp;

    static CacheItem emptyItem() {
        return new CacheItem();
    }
}
