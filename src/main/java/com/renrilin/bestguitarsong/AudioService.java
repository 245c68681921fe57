package com.renrilin.bestguitarsong;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Keeps the playlists the playlist managers tell it of. The managers call it from their worker
 * threads, so every access holds the class lock.
 */
public final class AudioService {
    static final List<Playlist> playlists = new ArrayList<>();

    private AudioService() {
    }

    /** A playlist read from its file. */
    static synchronized void onPlaylistLoaded(Playlist playlist) {
        playlists.add(playlist);
    }

    /** Given the expanded playlist, which replaces the one with its id. */
    static synchronized void onPlaylistExpanded(Playlist playlist) {
        for (Iterator<Playlist> it = playlists.iterator(); it.hasNext(); ) {
            if (Objects.equals(it.next().id, playlist.id)) {
                it.remove();
            }
        }
        playlists.add(playlist);
    }
}
