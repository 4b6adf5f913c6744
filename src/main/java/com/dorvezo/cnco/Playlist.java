/*
 * Holds a screen's tracks in list order, a separate play order of list positions, and a cursor
 * that is a list position. The navigation methods move the cursor through the play order according
 * to the shuffle and repeat modes. PlaylistExpander gathers tracks from resource arrays or
 * downloaded M3U and PLS lists, then build() adds them and calls shuffle() to set the order.
 * PlaylistFile saves and loads a Playlist as JSON in private app storage, rebuilding the order and
 * then restoring the cursor. The order list holds every list position exactly once, which add()
 * and shuffle() keep.
 */
package com.dorvezo.cnco;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A screen's list of tracks with its play order, cursor and modes. The id is the owning screen's
 * class name.
 */
public class Playlist {

    /** Asset sub-folder that holds the packaged tracks. */
    public static final String ASSET_FOLDER = "audio";

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC, USER }

    /** MANUAL moves on a user's request; COMPLETED when a track has played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * isSamePlaylist compares only this field; a null id never matches, not even another null id.
     */
    public String id;
    public String name;
    public String title;
    public String author;
    public String description;
    public String artwork;
    public String link;
    public long created;
    public int version;
    public String category;
    public Map<String, String> attributes = new HashMap<>();
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    /**
     * Saved and loaded with the playlist; a JSON file without it gets ASSET_FOLDER back.
     */
    public String folder = ASSET_FOLDER;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * PlaylistFile neither writes nor reads this, so a loaded playlist always starts as Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /** Play order: positions in items, shuffled in SHUFFLE mode. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * An index into items, not into order; -1 means no current track.
     */
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Out-of-range values are not clamped: 5 in a three-track list leaves no current track (-1).
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Steps back one place in play order and wraps from the first to the last. With no current
     * track indexOf gives -1, which also lands on the last: with order [2,0,1], a cursor of -1 or
     * of 2 both move to 1.
     */
    public void previous() {
        if (items.isEmpty())
            return;
        int position = order.indexOf(currentIndex);
        currentIndex = order.get(position <= 0 ? order.size() - 1 : position - 1);
    }

    /**
     * Moves the cursor to the next track in play order. A finished track repeats itself with
     * ONE_TRACK; at the end of the list, play wraps round unless a finished track has repeat OFF,
     * which ends it (-1).
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty())
            return;
        // With ONE_TRACK a finished track stays current, but only when there is one, so a playlist
        // without a cursor still starts playing.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0)
            return;
        // A cursor of -1 is not in order, so position becomes 0 and the first track in play order
        // is picked.
        int position = order.indexOf(currentIndex) + 1;
        // Example: order [2,0,1] with cursor 1 gives position 3, past the end, so play wraps to 2,
        // or ends at -1 when track 1 finished with repeat OFF; a MANUAL advance always wraps.
        if (position >= order.size())
            currentIndex = (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) ? -1 : order.get(0);
        else
            currentIndex = order.get(position);
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Reference identity only; two separate Playlist objects are never identical, even with the
     * same id and tracks.
     */
    public boolean isIdentical(Object other) {
        return this == other;
    }

    /**
     * Walks both play orders side by side, so the same tracks in a different shuffle give false.
     * The sizes must match first because the loop reads other's lists at this playlist's
     * positions.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size())
            return false;
        for (int i = 0; i < order.size(); i++) {
            if (!items.get(order.get(i)).matches(other.items.get(other.order.get(i))))
                return false;
        }
        return true;
    }

    /** Whether the row at index is the one the player acts on. */
    public boolean isPlayable(int index) {
        // Used by CacheMenuItems to decide which row gets the pause, stop and start-over entries.
        return isValidIndex(index) && index == currentIndex;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    /**
     * Returns the first position whose track matches by AudioItem.matches, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item))
                return i;
        }
        return -1;
    }

    /**
     * A null url never matches anything.
     */
    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (url != null && url.equals(items.get(i).url))
                return i;
        }
        return -1;
    }

    /** Sets the play order by the shuffle mode: random for SHUFFLE, list order otherwise. */
    public void shuffle() {
        // Rebuilds order from scratch with each list position once, so it must run after items
        // change. currentIndex is not touched and, being a list position, stays on the same track.
        order.clear();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        if (shuffleMode == ShuffleMode.SHUFFLE)
            Collections.shuffle(order);
    }

    /** Made before syncing with the service; a playlist needs no preparation. */
    public static void checkState() {
    }

    /** Whether the screen's list holds a remote playlist that the manager has to expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Only the types array is read; a single PLAYLIST entry is enough for true.
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (AudioItem.MediaType.fromWord(type) == AudioItem.MediaType.PLAYLIST)
                return true;
        }
        return false;
    }

    /**
     * Appending the position before the item makes the new order entry equal the item's index: the
     * third item gets 2. The order stays in list order until shuffle is called.
     */
    private void add(AudioItem item) {
        order.add(items.size());
        items.add(item);
    }

    /** Builds a playlist, its tracks from the screens' four string arrays. */
    public static class PlaylistExpander {
        public String name;
        public String playlistId;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title;
        public String author;
        public String description;
        public String artwork;
        public String link;
        public long created;
        public int version;
        public String category;
        public Map<String, String> attributes;

        /**
         * PENDING before addTracks, RUNNING during it, then DONE, FAILED or CANCELLED. addTracks
         * never overwrites CANCELLED, so a cancel always wins.
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * volatile because cancel can be called from another thread while addTracks polls
         * isCancelled on the worker.
         */
        private volatile State state = State.PENDING;
        private final List<AudioItem> tracks = new ArrayList<>();

        /**
         * The context is not kept: id and name stay null unless set through the public fields.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.playlistId = id;
            this.name = name;
        }

        /** Adds the tracks of the four arrays as they stand. */
        public PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types) {
            // The four arrays are parallel by index, and the other three need at least as many
            // entries as files. State is left as it was, so build still works after only this
            // call.
            Resources res = context.getResources();
            String[] fileNames = res.getStringArray(files);
            String[] titleTexts = res.getStringArray(titles);
            String[] descriptionTexts = res.getStringArray(descriptions);
            String[] typeWords = res.getStringArray(types);
            for (int i = 0; i < fileNames.length; i++) {
                tracks.add(new AudioItem(fileNames[i], titleTexts[i], descriptionTexts[i],
                        AudioItem.MediaType.fromWord(typeWords[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of the four arrays, each remote playlist entry (M3U or PLS) replaced by
         * the tracks it lists. Runs on a worker thread; a failed download fails the whole build.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The four arrays are parallel by index; for a PLAYLIST entry its title is not used
            // and its description goes to every track it lists.
            state = State.RUNNING;
            try {
                // The cancel check runs before each entry; tracks gathered so far stay in the
                // list, but build will return null.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.MediaType type = AudioItem.MediaType.fromWord(types[i]);
                    if (type == AudioItem.MediaType.PLAYLIST)
                        tracks.addAll(fetchPlaylist(files[i], descriptions[i]));
                    else
                        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
                // A cancel during the last download keeps CANCELLED rather than DONE.
                if (!isCancelled())
                    state = State.DONE;
            } catch (IOException e) {
                // A malformed address or a failed download ends the whole loop, so the entries
                // after it are never read.
                e.printStackTrace();
                if (!isCancelled())
                    state = State.FAILED;
            }
            return this;
        }

        /**
         * Reads an M3U or PLS text over HTTP line by line. M3U address lines become tracks at
         * once, titled by a preceding #EXTINF line; PLS FileN and TitleN lines are gathered and
         * paired by their number once the body is read. A cancel stops reading and returns what
         * was parsed so far.
         */
        private List<AudioItem> fetchPlaylist(String address, String description) throws IOException {
            URL url = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            List<AudioItem> result = new ArrayList<>();
            Map<String, String> plsTitles = new HashMap<>();
            List<String> plsFiles = new ArrayList<>();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                // The body is decoded as UTF-8 whatever charset the server declares.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String pendingTitle = null;
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // "#EXTINF:215,Artist - Song" sets the title "Artist - Song" for the next
                        // address line only; a line with no comma clears the pending title.
                        int comma = line.indexOf(',');
                        pendingTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.matches("(?i)file\\d+=.*")) {
                        // "File2=a.mp3" is kept as "2", a newline and "a.mp3"; no line from
                        // readLine holds a newline, so the split below cannot cut the address.
                        plsFiles.add(line.substring(4, line.indexOf('=')) + "\n" + line.substring(line.indexOf('=') + 1));
                    } else if (line.matches("(?i)title\\d+=.*")) {
                        // "Title2=Song" maps "2" to "Song"; numbers are compared as text, so "02"
                        // does not pair with "2".
                        plsTitles.put(line.substring(5, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
                    } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && !line.contains("=")) {
                        result.add(remoteTrack(url, line, pendingTitle, description));
                        pendingTitle = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            // PLS tracks come after any M3U-style ones, in the order their File lines appeared; a
            // FileN without a TitleN gets null and so a name taken from its address.
            for (String entry : plsFiles) {
                String[] parts = entry.split("\n", 2);
                result.add(remoteTrack(url, parts[1], plsTitles.get(parts[0]), description));
            }
            return result;
        }

        /**
         * Relative locations resolve against the playlist's URL, so "a.mp3" in a list at
         * list/x.m3u becomes list/a.mp3. A missing or empty title falls back to the last path
         * part, here "a.mp3". Every result is a FILE item.
         */
        private static AudioItem remoteTrack(URL base, String location, String title, String description) throws IOException {
            String address = new URL(base, location).toString();
            if (title == null || title.length() == 0)
                title = address.substring(address.lastIndexOf('/') + 1);
            return new AudioItem(address, title, description, AudioItem.MediaType.FILE);
        }

        /** The playlist, or null when expanding failed or was cancelled. */
        public Playlist build() {
            // PENDING and RUNNING still build, from whatever tracks have been gathered.
            if (state == State.FAILED || state == State.CANCELLED)
                return null;
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.name = name;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.link = link;
            // 0 counts as unset and is replaced by the build time.
            playlist.created = created != 0 ? created : System.currentTimeMillis();
            playlist.version = version;
            playlist.category = category;
            // The map is handed over, not copied, so later changes through either object show in
            // both.
            if (attributes != null)
                playlist.attributes = attributes;
            // add keeps the order in list order; shuffle then applies the shuffle mode.
            for (AudioItem track : tracks)
                playlist.add(track);
            playlist.shuffle();
            return playlist;
        }

        /**
         * Overrides any state, DONE included, so build afterwards returns null.
         */
        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /** A playlist saved as JSON in the app's private files. */
    public static class PlaylistFile {

        public enum FileState { IDLE, LOADING, SAVING, CANCELING, FAILED, DONE }

        /**
         * volatile and public so another thread can set CANCELING while load runs; load checks it
         * once, after reading the file.
         */
        public volatile FileState state = FileState.IDLE;
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the whole file, parses it and fills timestamp and the playlist. A cancel leaves
         * both unchanged and the state at CANCELING; any failure sets FAILED and throws an
         * IOException.
         */
        public void load(Context context, String file) throws IOException {
            state = FileState.LOADING;
            try {
                FileInputStream in = context.openFileInput(file);
                JSONObject json;
                try {
                    json = new JSONObject(readAll(in, "UTF-8"));
                } finally {
                    in.close();
                }
                if (isCancelled())
                    return;
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
                state = FileState.DONE;
            } catch (JSONException e) {
                state = FileState.FAILED;
                // JSON errors, including a missing timestamp, source, shuffleMode, repeatMode,
                // tracks or mediaType, are turned into IOException so callers handle a single
                // type.
                throw new IOException("Bad playlist file " + file, e);
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
        }

        /**
         * Stamps the current time into both the field and the file, then writes the playlist
         * passed to the constructor.
         */
        public void save(Context context, String file) throws IOException {
            state = FileState.SAVING;
            try {
                JSONObject json = new JSONObject();
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("playlist", toJson(playlist));
                // MODE_PRIVATE replaces any earlier file of that name.
                FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = FileState.DONE;
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException("Cannot write playlist " + file, e);
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
        }

        /**
         * The context is not used; the result is null until load succeeds, unless a playlist was
         * passed to the constructor.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELING;
        }

        public boolean isFailed() {
            return state == FileState.FAILED;
        }

        public boolean isLoading() {
            return state == FileState.LOADING;
        }

        public boolean isSaving() {
            return state == FileState.SAVING;
        }

        /** The stream's bytes as text in the charset; the caller closes the stream. */
        static String readAll(InputStream in, String charset) throws IOException {
            // Collects every byte before decoding, so a multi-byte character split across two
            // reads is still decoded whole.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                bytes.write(buffer, 0, n);
            return bytes.toString(charset);
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // JSONObject.put with a null value drops the key, so null fields are simply absent,
            // and fromJson's optString(..., null) reads them back as null.
            json.put("id", p.id).put("name", p.name).put("title", p.title).put("author", p.author)
                    .put("description", p.description).put("artwork", p.artwork).put("link", p.link)
                    .put("created", p.created).put("version", p.version).put("category", p.category)
                    .put("attributes", new JSONObject(p.attributes)).put("source", p.source.name())
                    .put("folder", p.folder).put("shuffleMode", p.shuffleMode.name())
                    .put("repeatMode", p.repeatMode.name()).put("currentIndex", p.currentIndex);
            // Only the cursor is saved, not the play order, which fromJson rebuilds.
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                        .put("url", item.url).put("artist", item.artist).put("album", item.album)
                        .put("year", item.year).put("mediaType", item.mediaType.name()));
            }
            return json.put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.title = json.optString("title", null);
            p.author = json.optString("author", null);
            p.description = json.optString("description", null);
            p.artwork = json.optString("artwork", null);
            p.link = json.optString("link", null);
            // A missing created or version reads as 0.
            p.created = json.optLong("created");
            p.version = json.optInt("version");
            p.category = json.optString("category", null);
            JSONObject attributes = json.optJSONObject("attributes");
            if (attributes != null) {
                for (Iterator<String> keys = attributes.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    p.attributes.put(key, attributes.getString(key));
                }
            }
            p.source = PlaylistSource.valueOf(json.getString("source"));
            p.folder = json.optString("folder", ASSET_FOLDER);
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(t.optString("url", null), t.optString("title", null),
                        t.optString("description", null), AudioItem.MediaType.valueOf(t.getString("mediaType")));
                item.artist = t.optString("artist", null);
                item.album = t.optString("album", null);
                item.year = t.optString("year", null);
                p.add(item);
            }
            // The order is rebuilt before the cursor is set, so a SHUFFLE playlist gets a fresh
            // random order; a saved cursor outside the loaded tracks becomes -1.
            p.shuffle();
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }
    }
}
