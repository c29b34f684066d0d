package com.dralalix.lagudjremixpalingviral;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks.
 */
final class Playlist implements Serializable {

    private static final long serialVersionUID = 1L;

    String id;
    String title;
    String url;
    String description;
    String artwork;
    String author;
    String artist;
    String homepage;
    String genre;
    String album;
    /**
     * Milliseconds since the epoch.
     */
    long created;
    long modified;
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id) {
        this.id = id;
    }

    /**
     * Reads a playlist from, or writes one to, an app-private file: a header holding the time the
     * file was written, then the playlist.
     */
    static final class PlaylistLoader {

        enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Another thread may set CANCELLED; the reads then stop.
         */
        volatile LoadState state = LoadState.PENDING;
        /**
         * When the file was written, in milliseconds since the epoch.
         */
        long timestamp;
        private final Playlist playlist;
        private ObjectInputStream in;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        boolean isPending() {
            return state == LoadState.PENDING;
        }

        boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        /**
         * Opens the file and reads its header into timestamp; the file stays open for
         * readPlaylist. A missing file throws FileNotFoundException.
         */
        void readHeader(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            try {
                in = new ObjectInputStream(context.openFileInput(filename));
                timestamp = in.readLong();
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        /**
         * Reads the playlist that follows the header and closes the file. Returns null when
         * cancelled.
         */
        Playlist readPlaylist(Context context) throws IOException {
            try {
                if (isCancelled()) {
                    return null;
                }
                Playlist read = (Playlist) in.readObject();
                if (state == LoadState.RUNNING) {
                    state = LoadState.DONE;
                }
                return read;
            } catch (ClassNotFoundException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            } finally {
                in.close();
            }
        }

        void writePlaylist(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try (ObjectOutputStream out = new ObjectOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                out.writeLong(System.currentTimeMillis());
                out.writeObject(playlist);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            state = LoadState.DONE;
        }
    }

    /**
     * Builds a new playlist from a playlist's id and metadata and tracks taken from arrays.
     */
    static final class PlaylistExpander {

        private final String id;
        String title;
        String description;
        String artwork;
        String author;
        String artist;
        String homepage;
        String genre;
        String album;
        long created;
        long modified;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        /**
         * Adds one track per entry; each track's cover is the artwork. A cancel stops the adding.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            if (state == PlaylistLoader.LoadState.PENDING) {
                state = PlaylistLoader.LoadState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem track = new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]);
                track.coverUri = artwork;
                tracks.add(track);
            }
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist(id);
            playlist.title = title;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.artist = artist;
            playlist.homepage = homepage;
            playlist.genre = genre;
            playlist.album = album;
            playlist.created = created;
            playlist.modified = modified;
            playlist.tracks.addAll(tracks);
            if (state == PlaylistLoader.LoadState.RUNNING) {
                state = PlaylistLoader.LoadState.DONE;
            }
            return playlist;
        }
    }
}
