/*
 * Holds a playlist's details and tracks, plus two helpers that produce one. PlaylistLoader reads
 * or writes a playlist as a single JSON object in a private app file, adding the save time on
 * save. PlaylistExpander builds a playlist from four parallel arrays of track fields. Both keep a
 * volatile state of type PlaylistLoader.State, so another thread can cancel: the expander through
 * cancel, the loader by assigning state. The work checks that state between chunks or between
 * tracks.
 */
package com.prinemex.tumi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. It is stored in an app file as one JSON object that also holds the
 * time it was saved.
 */
public class Playlist {

    public final String id;
    public final String name;
    public String title;
    public String author;
    public String description;
    /**
     * Address of the playlist's picture.
     */
    public String artwork;
    /**
     * Filled by the loader or the expander in file or array order; each entry holds url, title,
     * description and type.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Loads a playlist from an app file, or saves one to it. The state may be set to CANCELLED
     * from another thread; a cancelled load stops and keeps no playlist.
     */
    public static class PlaylistLoader {

        public enum State {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile so that a CANCELLED set from another thread is seen by the reading loop.
         */
        public volatile State state = State.PENDING;
        /**
         * When the loaded playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Given by the saving constructor, or set by load once the file has been parsed.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it can't be read as a playlist
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts reads nothing and keeps its CANCELLED state.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            // A missing file surfaces as FileNotFoundException from openFileInput and is rethrown
            // after the state becomes FAILED.
            try (InputStream in = context.openFileInput(filename)) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked between 8 KB chunks; the bytes are gathered whole and
                // decoded as UTF-8 only at the end.
                while ((count = in.read(buffer)) > 0 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                if (isCancelled()) {
                    return;
                }
                // id, tracks and timestamp are required and throw JSONException when absent; the
                // other fields read back as null when missing.
                final JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                final Playlist loaded = new Playlist(json.getString("id"), json.optString("name", null));
                loaded.title = json.optString("title", null);
                loaded.author = json.optString("author", null);
                loaded.description = json.optString("description", null);
                loaded.artwork = json.optString("artwork", null);
                final JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.optString("url", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                // This is the time written by save, not the time of this load.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                // A cancel that arrives during parsing keeps the CANCELLED state instead of being
                // overwritten by DONE.
                if (!isCancelled()) {
                    state = State.DONE;
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } catch (JSONException e) {
                state = State.FAILED;
                // Malformed JSON or a missing required key becomes an IOException that names the
                // file, with the JSON error as its cause.
                throw new IOException("Not a playlist: " + filename, e);
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist with the time of saving.
         */
        public void save(Context context, String filename) throws IOException {
            // A prior cancel is not checked here. Saving needs a playlist, so it works for a
            // loader built with a Playlist or one that has already loaded.
            state = State.RUNNING;
            // MODE_PRIVATE replaces any earlier contents of the file.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                final JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }
                // org.json drops a key whose value is null, so null fields are left out and load
                // reads them back as null through optString.
                final JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("title", playlist.title).put("author", playlist.author)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("tracks", tracks).put("timestamp", System.currentTimeMillis());
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = State.DONE;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a new playlist with the given id, name and details from four parallel arrays of
     * track data.
     */
    public static class PlaylistExpander {

        private final String id;
        private final String name;
        public String title;
        public String author;
        public String description;
        public String artwork;
        /**
         * Kept as passed to addTracks; entry i of each array makes track i.
         */
        private String[] files, titles, descriptions, trackTypes;
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Returns this so it can be chained before build; a second call replaces all four arrays.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * Null when cancelled, or when the arrays are missing or of different lengths.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.State.RUNNING;
            // For example, 3 files with 2 titles fail here: the state becomes FAILED and no
            // playlist is made. Empty arrays of equal length give a playlist with no tracks.
            if (files == null || titles == null || descriptions == null || trackTypes == null
                    || titles.length != files.length || descriptions.length != files.length
                    || trackTypes.length != files.length) {
                state = PlaylistLoader.State.FAILED;
                return null;
            }
            final Playlist playlist = new Playlist(id, name);
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            // Cancellation is checked before each track, and a cancel part way through discards
            // the partly filled playlist.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.State.DONE;
            return playlist;
        }

        /**
         * Can be called from another thread; a running build notices it at its next track.
         */
        public void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }
    }
}
