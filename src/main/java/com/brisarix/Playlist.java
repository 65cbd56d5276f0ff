package com.brisarix;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * The list of tracks of a station, with its cursor (current track) and play modes.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    private static final Random RANDOM = new Random();

    /** Class name of the owning activity. */
    public String id;
    public String title;
    /** Asset folder of the playlist's asset items. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String description;
    public String author;
    public String category;
    public String image;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    /**
     * @return true if the station's track types name an entry that must be resolved at
     *         run time (a remote .pls/.m3u playlist); the type alone decides.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        for (String type : context.getResources().getStringArray(typesResId)) {
            if (parseType(type) == AudioItem.TrackType.PLAYLIST)
                return true;
        }
        return false;
    }

    /**
     * Hook called before the playlists are compared; nothing to prepare.
     */
    public static void prepare() {
    }

    private static AudioItem.TrackType parseType(String type) {
        return AudioItem.TrackType.valueOf(type.trim().toUpperCase(Locale.US));
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    /**
     * @return the uri of item i (the cache key), or null when i is invalid.
     */
    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public boolean isCurrentIndex(int i) {
        return isValidIndex(i) && i == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri))
                return i;
        }
        return -1;
    }

    /**
     * @return true if o is the same playlist (same id), whatever its tracks.
     */
    public boolean isSameAs(Playlist o) {
        return o != null && TextUtils.equals(id, o.id);
    }

    /**
     * @return true if o has the same id and the same tracks.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Playlist) || !isSameAs((Playlist) o))
            return false;
        Playlist other = (Playlist) o;
        if (items.size() != other.items.size())
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i)))
                return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = id != null ? id.hashCode() : 0;
        for (AudioItem item : items)
            hash = 31 * hash + (item.uri != null ? item.uri.hashCode() : 0);
        return hash;
    }

    /**
     * Moves the cursor to the next track: a random other track in SHUFFLE mode; else the
     * following one, wrapping to the first unless repeatMode is OFF (then no track is current).
     */
    public void advance(AdvanceReason reason) {
        int size = items.size();
        if (size == 0) {
            currentIndex = -1;
        } else if (shuffleMode == ShuffleMode.SHUFFLE) {
            currentIndex = randomIndex();
        } else if (currentIndex + 1 < size) {
            currentIndex++;
        } else {
            currentIndex = repeatMode == RepeatMode.OFF ? -1 : 0;
        }
    }

    /**
     * Moves the cursor to the previous track: a random other track in SHUFFLE mode; else the
     * one before, wrapping to the last unless repeatMode is OFF (then it stays on the first).
     */
    public void previous() {
        int size = items.size();
        if (size == 0) {
            currentIndex = -1;
        } else if (shuffleMode == ShuffleMode.SHUFFLE) {
            currentIndex = randomIndex();
        } else if (currentIndex > 0) {
            currentIndex--;
        } else if (currentIndex < 0 || repeatMode != RepeatMode.OFF) {
            currentIndex = size - 1;
        }
    }

    private int randomIndex() {
        int size = items.size();
        if (!isValidIndex(currentIndex))
            return RANDOM.nextInt(size);
        if (size == 1)
            return 0;
        int i = RANDOM.nextInt(size - 1);
        return i >= currentIndex ? i + 1 : i;
    }

    /**
     * Builds a playlist: from the station's arrays without I/O ({@link #fromResources}), or
     * from the arrays with the remote playlists resolved over HTTP ({@link #addTracks}).
     */
    public static class PlaylistBuilder {

        private static final int TIMEOUT_MILLIS = 10000;

        /** Base address of the station server (R.string.station_server). */
        private static String stationServer;

        /** Asset folder of the playlists built so far, by id: an expanded playlist keeps its base's folder. */
        private static final Map<String, String> folders = new HashMap<String, String>();

        public String path;
        public String id;
        public String title;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String author;
        public String category;
        public String image;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistBuilder(Context context) {
            stationServer = context.getString(R.string.station_server);
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
            synchronized (folders) {
                path = folders.get(id);
            }
        }

        /**
         * Adds one item per entry of the four string-arrays, as they are (no I/O).
         */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                AudioItem.TrackType type = parseType(types[i]);
                items.add(new AudioItem(resolve(files[i], type), titles[i], descriptions[i], type));
            }
            return this;
        }

        /**
         * Adds one item per entry of the arrays; a PLAYLIST entry is fetched (.pls or .m3u)
         * and replaced by the STREAM entries it names. A failed fetch makes {@link #build()}
         * return null; {@link #cancel()} stops the work after the current fetch.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            try {
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem.TrackType type = parseType(types[i]);
                    String uri = resolve(files[i], type);
                    if (type == AudioItem.TrackType.PLAYLIST)
                        addStreams(uri, titles[i], descriptions[i]);
                    else
                        items.add(new AudioItem(uri, titles[i], descriptions[i], type));
                }
            } finally {
                finished = true;
            }
            return this;
        }

        private void addStreams(String playlistUri, String title, String description) {
            try {
                URL url = new URL(playlistUri);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                try {
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        failed = true;
                        return;
                    }
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    // A .pls ("[playlist]", then "FileN=uri" lines) or a .m3u (uri lines, "#" comments)
                    boolean pls = false;
                    String line;
                    while ((line = reader.readLine()) != null && !cancelled) {
                        line = line.trim();
                        String uri = null;
                        if (line.equalsIgnoreCase("[playlist]"))
                            pls = true;
                        else if (pls && line.toLowerCase(Locale.US).startsWith("file") && line.indexOf('=') > 0)
                            uri = line.substring(line.indexOf('=') + 1).trim();
                        else if (!pls && line.length() > 0 && !line.startsWith("#"))
                            uri = line;
                        if (uri != null)
                            items.add(new AudioItem(new URL(url, uri).toString(), title, description,
                                    AudioItem.TrackType.STREAM));
                    }
                    reader.close();
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
        }

        /**
         * Resolves a relative non-asset file against the station server.
         */
        private static String resolve(String file, AudioItem.TrackType type) {
            if (type == AudioItem.TrackType.ASSET || file.contains("://") || stationServer == null)
                return file;
            return stationServer + file;
        }

        /**
         * @return the playlist, or null if the work was cancelled or a fetch failed.
         */
        public Playlist build() {
            if (cancelled || failed)
                return null;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.folder = path;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.image = image;
            playlist.items.addAll(items);
            if (id != null && path != null) {
                synchronized (folders) {
                    folders.put(id, path);
                }
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * @return true before {@link #addTracks} has started.
         */
        public boolean isPending() {
            return !started;
        }

        /**
         * @return true while {@link #addTracks} is running.
         */
        public boolean isRunning() {
            return started && !finished;
        }
    }

    /**
     * Saves a playlist with its time of saving to a JSON file among the app's files, and reads it back:
     * {@link #load} reads the file and its {@link #timestamp}, {@link #getPlaylist} restores the playlist.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** Time of saving, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file saved under filename and its timestamp.
         * @throws java.io.FileNotFoundException if there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            FileInputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0 && state != LoaderState.CANCELLED)
                    bytes.write(buffer, 0, n);
                if (state == LoaderState.CANCELLED)
                    return;
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } finally {
                in.close();
            }
        }

        /**
         * @return the playlist read by {@link #load}.
         */
        public Playlist getPlaylist(Context context) throws IOException {
            try {
                Playlist result = new Playlist();
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.folder = json.optString("folder", null);
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.description = json.optString("description", null);
                result.author = json.optString("author", null);
                result.category = json.optString("category", null);
                result.image = json.optString("image", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    result.items.add(item);
                }
                return result;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Saves the playlist given to the constructor, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject object = new JSONObject();
                timestamp = System.currentTimeMillis();
                object.put("timestamp", timestamp);
                object.put("id", playlist.id);
                object.put("title", playlist.title);
                object.put("folder", playlist.folder);
                object.put("repeatMode", playlist.repeatMode.name());
                object.put("shuffleMode", playlist.shuffleMode.name());
                object.put("description", playlist.description);
                object.put("author", playlist.author);
                object.put("category", playlist.category);
                object.put("image", playlist.image);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("type", item.type.name());
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                object.put("tracks", tracks);
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(object.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
