package com.renrilin.bestguitarsong;

import android.content.Intent;

/**
 * Lists the tracks of the playlist that Audio472459_PlaylistManager keeps in
 * Audio472459.playlist and shows a track's info.
 */
public class Audio472459 extends AudioScreen {
    /** The track info of dialog 2, set by the info callbacks. */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackPath = "";
    boolean infoLoaded;
    /** The path of the track whose tags could not be read. */
    String pendingName;

    static void handleLoadResult(Audio472459 screen, AudioItem item, LoadResult result) {
        screen.showLoadResult(result, new AudioInfoCallback(screen, item),
                new AudioTrackInfoTask(screen, item),
                new AudioInfoErrorTask(screen));
    }

    static void clearTrackState(Audio472459 screen) {
        screen.trackTitle = "";
        screen.trackArtist = "";
        screen.trackAlbum = "";
        screen.trackGenre = "";
        screen.trackComment = "";
        screen.trackPath = "";
        screen.infoLoaded = false;
    }

    static void prepareTrackDialog(Audio472459 screen) {
        screen.composeTrackDialog(screen.trackTitle, screen.trackArtist, screen.trackAlbum,
                screen.trackGenre, screen.trackComment, screen.trackPath);
    }

    /** Drops dialog 2, so that it is built again from the current text. */
    static void updateDisplay(Audio472459 screen) {
        screen.removeDialog(2);
    }

    @Override
    String playlistFile() {
        return "Audio472459.playlist";
    }

    @Override
    Class<?> managerClass() {
        return Audio472459_PlaylistManager.class;
    }

    @Override
    Intent loadIntent() {
        return Audio472459_PlaylistManager.buildLoadIntent(this, playlistFile());
    }

    @Override
    String actionPrefix() {
        return Audio472459_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472459_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ItemLoader.Callback loadCallback(AudioItem item) {
        return new AudioLoadCallback(this, item);
    }
}
