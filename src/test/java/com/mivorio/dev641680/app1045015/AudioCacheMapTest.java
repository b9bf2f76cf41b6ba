/*
 * Exercises AudioCacheMap in two ways: eviction once the item count passes the capacity, and Java
 * serialization of the whole map. The first test fills a map of capacity 2, reads one item, then
 * adds a third, and checks that the unread item and its file are removed and that the removal
 * listener reports key, path and success. The second test records status callbacks while one item
 * is built up, then writes the map to an object stream and reads it back. It checks that item,
 * state, path and cache folder survive, while both listener fields come back null.
 */
package com.mivorio.dev641680.app1045015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void evictsLeastRecentlyUsedItemWithItsFile() throws Exception {
        // Each removal callback adds one "key path successful" string, so the assertion below
        // checks both that exactly one item was evicted and what was reported for it.
        final List<String> removed = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.RemovalListener() {
            @Override
            public void onFileRemoved(String key, String path, boolean successful) {
                removed.add(key + " " + path + " " + successful);
            }
        });
        File one = folder.newFile("one"), two = folder.newFile("two");
        map.setPath("one", one.getPath());
        map.setPath("two", two.getPath());
        // Reading "one" makes it the most recently used entry. When "three" pushes the count to 3
        // against a capacity of 2, "two" is the oldest and is evicted; without this read, "one"
        // would be the one evicted.
        map.getItem("one");
        // setState on a key the map does not hold yet adds a new item, and that addition triggers
        // the eviction.
        map.setState("three", CacheItem.CacheState.QUEUED);

        assertFalse(map.hasItem("two"));
        assertFalse(two.exists());
        assertEquals("[two " + two.getPath() + " true]", removed.toString());
        assertTrue(map.hasItem("one") && one.exists() && map.hasItem("three"));
    }

    @Test
    public void indexRoundTripKeepsItemsAndFolderButNotListeners() throws Exception {
        AudioCacheMap map = new AudioCacheMap(8, null);
        final List<String> changes = new ArrayList<>();
        map.statusListener = new CacheStatusNotifier.StatusListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.CacheState newState) {
                changes.add(key + " " + newState);
            }
        };
        map.setPath("uri", "/x/song.mp3");
        map.setDownloaded("uri", true);
        map.setState("uri", CacheItem.CacheState.DOWNLOADED);
        // There are three notifications for three calls: setPath and setDownloaded each report the
        // still-unset state NONE, and only setState reports DOWNLOADED.
        assertEquals("[uri NONE, uri NONE, uri DOWNLOADED]", changes.toString());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The round trip goes through standard object streams, so it uses the map's own
        // serialization and not a separate save format.
        new ObjectOutputStream(bytes).writeObject(map);
        AudioCacheMap loaded = (AudioCacheMap) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertTrue(loaded.isCached("uri"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getState("uri"));
        assertEquals("/x/song.mp3", loaded.getPath("uri"));
        assertEquals(map.getCacheDir(), loaded.getCacheDir());
        // Listeners are not carried through serialization, so a loaded map has none until new ones
        // are assigned.
        assertNull(loaded.statusListener);
        assertNull(loaded.removalListener);
    }
}
