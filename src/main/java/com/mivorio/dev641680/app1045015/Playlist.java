package com.mivorio.dev641680.app1045015;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A station's list of tracks with a current index that next/previous move under the order and
 * repeat modes. Built from the four index-aligned arrays R.array.<Activity>_track_files, _titles,
 * _descriptions and _types, either at once by the activity or by its PlaylistManager, which also
 * saves it to and loads it from a JSON file in the app's files.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum OrderMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track; COMPLETED: the current track ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The owner's id: the class name of the station activity. */
    public String id;
    /** Asset folder "<Activity>/radio_playlist_<n>"; asset uris are relative to it. */
    public String folder;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public String category;
    public ExpandMode expandMode;
    public OrderMode orderMode;
    public RepeatMode repeatMode;
    /** The audio service's state, copied in by the activities when they take over its playlist; Stopped until then. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** Play order while orderMode is SHUFFLE; made on first use, dropped when shuffle is off. */
    private int[] shuffleOrder;

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        folder = builder.folder;
        title = builder.title;
        description = builder.description;
        author = builder.author;
        imageUrl = builder.imageUrl;
        link = builder.link;
        category = builder.category;
        expandMode = builder.expandMode;
        orderMode = builder.orderMode;
        repeatMode = builder.repeatMode;
        items = new ArrayList<AudioItem>(builder.tracks);
    }

    /**
     * True when the station's list is expanded (and saved) by its PlaylistManager rather than built
     * at once: that is when it holds a collection of remote files (two or more entries of type
     * remote with a file), which is built off the UI thread and kept for a day. Streams, assets and
     * a single remote file are built at once.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        int remoteFiles = 0;
        for (int i = 0; i < types.length  &&  i < files.length; i++) {
            if (AudioItem.Type.fromString(types[i]) == AudioItem.Type.REMOTE  &&  files[i].length() > 0) {
                remoteFiles++;
            }
        }
        return remoteFiles >= 2;
    }

    /**
     * Called by the activities before they compare their playlist with the audio service's. A
     * Playlist is complete once built, so there is nothing to prepare.
     */
    public static void ensureLoaded() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return items.get(index);
    }

    public boolean isValidIndex(int index) {
        return index >= 0  &&  index < items.size();
    }

    /** AudioItem.empty() when no track is current. */
    public AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : AudioItem.empty();
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1  &&  index == currentIndex;
    }

    public String getItemUri(int index) {
        return items.get(index).uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. A track that ends under ONE_TRACK is played again;
     * past the last track only ALL_TRACKS wraps round. Returns false when the index stays put at
     * the end.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED  &&  repeatMode == RepeatMode.ONE_TRACK  &&  isValidIndex(currentIndex)) {
            return true;
        }
        int[] order = playOrder();
        int position = positionOf(order, currentIndex) + 1;
        if (position >= order.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order[position];
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first track only ALL_TRACKS wraps round
     * to the last. With no current track it starts at the first.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int[] order = playOrder();
        int position = positionOf(order, currentIndex);
        if (position == -1) {
            position = 0;
        } else if (position == 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = order.length - 1;
        } else {
            position--;
        }
        currentIndex = order[position];
        return true;
    }

    private int[] playOrder() {
        if (orderMode != OrderMode.SHUFFLE) {
            shuffleOrder = null;
            int[] order = new int[items.size()];
            for (int i = 0; i < order.length; i++) {
                order[i] = i;
            }
            return order;
        }
        if (shuffleOrder == null  ||  shuffleOrder.length != items.size()) {
            // The current track goes first, so that advancing from it visits every other track once.
            List<Integer> rest = new ArrayList<Integer>();
            for (int i = 0; i < items.size(); i++) {
                if (i != currentIndex) {
                    rest.add(i);
                }
            }
            Collections.shuffle(rest, new Random());
            shuffleOrder = new int[items.size()];
            int position = 0;
            if (isValidIndex(currentIndex)) {
                shuffleOrder[position++] = currentIndex;
            }
            for (int index : rest) {
                shuffleOrder[position++] = index;
            }
        }
        return shuffleOrder;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /** Same owner id: the same station's list, whatever its tracks. Null-safe. */
    public boolean isSameAs(Playlist other) {
        return other != null  &&  (id == null ? other.id == null : id.equals(other.id));
    }

    /** Same id, folder and tracks in the same order. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) o;
        if (!isSameAs(other)  ||  !(folder == null ? other.folder == null : folder.equals(other.folder))
                ||  items.size() != other.items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return (id == null ? 0 : id.hashCode()) * 31 + items.size();
    }

    /**
     * Builds a Playlist: the activities fill it from the resource arrays, the managers from the
     * arrays they read on their worker thread. cancel() may be called from another thread.
     */
    public static class PlaylistBuilder {
        public String id;
        public String folder;
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String category;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public OrderMode orderMode = OrderMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile boolean running;
        private volatile boolean started;
        private volatile boolean cancelled;

        /** The activities' form; they pass the context again to addTracks. */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        /** Adds the tracks of the four index-aligned resource arrays. */
        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /** Adds one track per file; stops early once cancelled. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length  &&  !cancelled; i++) {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromString(types[i])));
                }
            } finally {
                running = false;
            }
            return this;
        }

        /** Null once cancelled. */
        public Playlist build() {
            started = true;
            return cancelled ? null : new Playlist(this);
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Made but not yet adding tracks or building. */
        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads and writes a Playlist as JSON in a file of the app's files dir. The managers run it on
     * their worker thread and cancel it from the main thread by setting phase to CANCELLED.
     */
    public static class PlaylistLoader {

        public enum LoadPhase { PENDING, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        public volatile LoadPhase phase = LoadPhase.PENDING;
        /** Time the file was saved, in milliseconds since the epoch; set by load. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. FileNotFoundException when there is none; IOException when it cannot be
         * read or parsed.
         */
        public void load(Context context, String filename) throws IOException {
            setPhase(LoadPhase.LOADING);
            InputStream in = null;
            try {
                in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1  &&  !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                setPhase(LoadPhase.LOADED);
            } catch (JSONException e) {
                setPhase(LoadPhase.FAILED);
                throw new IOException("bad playlist file " + filename, e);
            } catch (IOException e) {
                setPhase(LoadPhase.FAILED);
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        /** The playlist of the file that load read. */
        public Playlist read(Context context) throws IOException {
            if (json == null) {
                throw new IOException("no playlist loaded");
            }
            try {
                PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("folder", null));
                builder.title = json.optString("title", null);
                builder.description = json.optString("description", null);
                builder.author = json.optString("author", null);
                builder.imageUrl = json.optString("imageUrl", null);
                builder.link = json.optString("link", null);
                builder.category = json.optString("category", null);
                builder.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                builder.orderMode = OrderMode.valueOf(json.getString("orderMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.Type.fromString(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    builder.tracks.add(item);
                }
                Playlist result = builder.build();
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("bad playlist", e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            setPhase(LoadPhase.SAVING);
            FileOutputStream out = null;
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("folder", playlist.folder);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("imageUrl", playlist.imageUrl);
                json.put("link", playlist.link);
                json.put("category", playlist.category);
                json.put("expandMode", playlist.expandMode.name());
                json.put("orderMode", playlist.orderMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("type", item.type.toTypeString());
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                out.write(json.toString().getBytes("UTF-8"));
                setPhase(LoadPhase.SAVED);
            } catch (JSONException e) {
                setPhase(LoadPhase.FAILED);
                throw new IOException("cannot write playlist " + filename, e);
            } catch (IOException e) {
                setPhase(LoadPhase.FAILED);
                throw e;
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }

        /**
         * Keeps a cancel that the main thread has set. The managers write CANCELLED straight into
         * phase, without a lock, so one that lands between the check and the write is lost.
         */
        private void setPhase(LoadPhase next) {
            if (phase != LoadPhase.CANCELLED) {
                phase = next;
            }
        }

        public boolean isCancelled() {
            return phase == LoadPhase.CANCELLED;
        }

        public boolean hasFailed() {
            return phase == LoadPhase.FAILED;
        }

        public boolean isPending() {
            return phase == LoadPhase.PENDING;
        }

        public boolean isRunning() {
            return phase == LoadPhase.LOADING  ||  phase == LoadPhase.SAVING;
        }
    }
}
