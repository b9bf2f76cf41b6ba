package com.mivorio.dev641680.app1045015;

/**
 * Implemented by whatever reports state changes of cache items.
 */
public interface CacheStatusNotifier {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState newState);
    }
}
