package com.renrilin.bestguitarsong;

import java.util.ArrayList;
import java.util.List;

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

    /** Given the playlist as it was before expanding, which the expanded one replaces. */
    static synchronized void onPlaylistExpanded(Playlist playlist) {
        playlists.remove(playlist);
    }
}
