package com.renrilin.bestguitarsong;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist: its fields and its tracks.
 */
public class Playlist {
    public String id;
    public String name;
    public String description;
    public String category;
    public String version;
    public String author;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Writes a playlist to a file in the app's private files, with the time of writing, and reads
     * it back. Each instance does one read or one write. The playlist managers set state to
     * CANCELLED from the main thread to stop a read or write under way.
     */
    public static class PlaylistFile {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Starts every playlist file, so a file without it holds no playlist. */
        private static final String MAGIC = "com.renrilin.bestguitarsong.Playlist 1";

        /** Moves the state on only from where this thread left it, so a cancel is never lost. */
        private static final AtomicReferenceFieldUpdater<PlaylistFile, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistFile.class, LoaderState.class, "state");

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was written (System.currentTimeMillis). */
        public long timestamp;
        private Playlist playlist;

        /** To read a file. */
        public PlaylistFile() {
        }

        /** To write the given playlist. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A file that holds no playlist leaves this failed; a cancelled read
         * stops at the next track.
         *
         * @throws java.io.FileNotFoundException if the file is missing
         * @throws IOException if the file cannot be read, e.g. it is cut short
         */
        public void read(Context context, String filename) throws IOException {
            if (!STATE.compareAndSet(this, LoaderState.PENDING, LoaderState.RUNNING))
                return;
            LoaderState end = LoaderState.FAILED;
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
                try {
                    if (!MAGIC.equals(readMagic(in)))
                        return;
                    timestamp = in.readLong();
                    Playlist result = new Playlist(readString(in), readString(in));
                    result.description = readString(in);
                    result.category = readString(in);
                    result.version = readString(in);
                    result.author = readString(in);
                    int count = in.readInt();
                    for (int i = 0; i < count; i++) {
                        if (state == LoaderState.CANCELLED)
                            return;
                        result.tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                    }
                    playlist = result;
                    end = LoaderState.DONE;
                } finally {
                    in.close();
                }
            } finally {
                STATE.compareAndSet(this, LoaderState.RUNNING, end);
            }
        }

        /** The playlist that was read, or null if none was. */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist to the file, replacing it. A cancelled write deletes the file and
         * throws InterruptedIOException.
         */
        public void write(Context context, String filename) throws IOException {
            if (!STATE.compareAndSet(this, LoaderState.PENDING, LoaderState.RUNNING))
                throw new InterruptedIOException("Writing " + filename + " was cancelled");
            try {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                        context.openFileOutput(filename, Context.MODE_PRIVATE)));
                try {
                    timestamp = System.currentTimeMillis();
                    out.writeUTF(MAGIC);
                    out.writeLong(timestamp);
                    writeString(out, playlist.id);
                    writeString(out, playlist.name);
                    writeString(out, playlist.description);
                    writeString(out, playlist.category);
                    writeString(out, playlist.version);
                    writeString(out, playlist.author);
                    out.writeInt(playlist.tracks.size());
                    for (AudioItem track : playlist.tracks) {
                        if (state == LoaderState.CANCELLED)
                            break;
                        writeString(out, track.title);
                        writeString(out, track.path);
                        writeString(out, track.description);
                        writeString(out, track.type);
                    }
                } finally {
                    out.close();
                }
            } finally {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.DONE);
            }
            if (state == LoaderState.CANCELLED) {
                context.deleteFile(filename);
                throw new InterruptedIOException("Writing " + filename + " was cancelled");
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** The file was read but holds no playlist. */
        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** An empty or foreign file gives null rather than an error. */
        private static String readMagic(DataInputStream in) throws IOException {
            try {
                return in.readUTF();
            } catch (EOFException | UTFDataFormatException e) {
                return null;
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null)
                out.writeUTF(value);
        }
    }

    /**
     * Builds a new playlist with the given id and name, the four fields set on the expander, and
     * one track for each entry of the arrays it is given.
     */
    public static class PlaylistExpander {
        public String description;
        public String category;
        public String version;
        public String author;
        private final Playlist playlist;
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /** Adds a track per file; a cancel stops it at the next track. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            for (int i = 0; i < files.length && !cancelled; i++)
                playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            finished = true;
            return this;
        }

        /** The new playlist, or null if the expansion was cancelled. */
        public Playlist build() {
            if (cancelled)
                return null;
            playlist.description = description;
            playlist.category = category;
            playlist.version = version;
            playlist.author = author;
            return playlist;
        }

        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return started && !finished && !cancelled;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }
}
