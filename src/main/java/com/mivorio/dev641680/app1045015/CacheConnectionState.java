package com.mivorio.dev641680.app1045015;

/**
 * Type of the station screens' field that their cache connection clears when the cache service
 * goes away. Nothing else reads or writes that field, so the type carries no members.
 */
final class CacheConnectionState {
}
