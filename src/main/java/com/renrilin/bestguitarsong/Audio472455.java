package com.renrilin.bestguitarsong;

import android.content.Intent;

/**
 * Lists the tracks of the playlist that Audio472455_PlaylistManager keeps in
 * Audio472455.playlist and shows a track's info.
 */
public class Audio472455 extends AudioScreen {
    /** The track info of dialog 2, set by the info callbacks. */
    String shareTitle = "";
    String shareArtist = "";
    String shareAlbum = "";
    String shareGenre = "";
    String shareComment = "";
    String shareLink = "";
    boolean shareRequested;
    /** The path of the track whose tags could not be read. */
    String trackInfoStatus;

    static void handleLoadResult(Audio472455 screen, AudioItem item, LoadResult result) {
        screen.showLoadResult(result, new Audio472455_InfoCallback(screen, item),
                new Audio472455_FallbackRunnable(screen, item),
                new Audio472455_ErrorRunnable(screen));
    }

    static void clearTrackState(Audio472455 screen) {
        screen.shareTitle = "";
        screen.shareArtist = "";
        screen.shareAlbum = "";
        screen.shareGenre = "";
        screen.shareComment = "";
        screen.shareLink = "";
        screen.shareRequested = false;
    }

    static void prepareTrackDialog(Audio472455 screen) {
        screen.composeTrackDialog(screen.shareTitle, screen.shareArtist, screen.shareAlbum,
                screen.shareGenre, screen.shareComment, screen.shareLink);
    }

    /** Drops dialog 2, so that it is built again from the current text. */
    static void updateDisplay(Audio472455 screen) {
        screen.removeDialog(2);
    }

    @Override
    String playlistFile() {
        return "Audio472455.playlist";
    }

    @Override
    Class<?> managerClass() {
        return Audio472455_PlaylistManager.class;
    }

    @Override
    Intent loadIntent() {
        return Audio472455_PlaylistManager.createLoadIntent(this, playlistFile());
    }

    @Override
    String actionPrefix() {
        return Audio472455_PlaylistManager.getPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472455_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ItemLoader.Callback loadCallback(AudioItem item) {
        return new Audio472455_LoadCallback(this, item);
    }
}
