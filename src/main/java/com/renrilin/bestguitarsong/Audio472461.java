package com.renrilin.bestguitarsong;

import android.content.Intent;

/**
 * Lists the tracks of the playlist that Audio472461_PlaylistManager keeps in
 * Audio472461.playlist and shows a track's info.
 */
public class Audio472461 extends AudioScreen {
    /** The track info of dialog 2, set by the info callbacks. */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackNotes = "";
    String trackDescription = "";
    boolean trackInfoLoaded;
    /** The path of the track whose tags could not be read. */
    String trackInfoError;

    static void handleLoadResult(Audio472461 screen, AudioItem item, LoadResult result) {
        screen.showLoadResult(result, new Audio472461_InfoCallback(screen, item),
                new Audio472461_FallbackRunnable(screen, item),
                new Audio472461_ErrorRunnable(screen));
    }

    static void clearTrackState(Audio472461 screen) {
        screen.trackTitle = "";
        screen.trackArtist = "";
        screen.trackAlbum = "";
        screen.trackGenre = "";
        screen.trackNotes = "";
        screen.trackDescription = "";
        screen.trackInfoLoaded = false;
    }

    static void prepareTrackDialog(Audio472461 screen) {
        screen.composeTrackDialog(screen.trackTitle, screen.trackArtist, screen.trackAlbum,
                screen.trackGenre, screen.trackNotes, screen.trackDescription);
    }

    /** Drops dialog 2, so that it is built again from the current text. */
    static void updateDisplay(Audio472461 screen) {
        screen.removeDialog(2);
    }

    @Override
    String playlistFile() {
        return "Audio472461.playlist";
    }

    @Override
    Class<?> managerClass() {
        return Audio472461_PlaylistManager.class;
    }

    @Override
    Intent loadIntent() {
        return Audio472461_PlaylistManager.loadIntent(this, playlistFile());
    }

    @Override
    String actionPrefix() {
        return Audio472461_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472461_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ItemLoader.Callback loadCallback(AudioItem item) {
        return new Audio472461_LoadCallback(this, item);
    }
}
