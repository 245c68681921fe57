package com.renrilin.bestguitarsong;

import android.content.Intent;

/**
 * Lists the tracks of the playlist that Audio472457_PlaylistManager keeps in
 * Audio472457.playlist and shows a track's info.
 */
public class Audio472457 extends AudioScreen {
    /** The track info of dialog 2, set by the info callbacks. */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackPath = "";
    boolean trackInfoShown;
    /** The path of the track whose tags could not be read. */
    String loadErrorMessage;

    static void handleLoadResult(Audio472457 screen, AudioItem item, LoadResult result) {
        screen.showLoadResult(result, new InfoDialogCallback(screen, item),
                new LoadTrackInfoRunnable(screen, item),
                new ShowErrorRunnable(screen));
    }

    static void clearTrackState(Audio472457 screen) {
        screen.trackTitle = "";
        screen.trackArtist = "";
        screen.trackAlbum = "";
        screen.trackGenre = "";
        screen.trackComment = "";
        screen.trackPath = "";
        screen.trackInfoShown = false;
    }

    static void prepareTrackDialog(Audio472457 screen) {
        screen.composeTrackDialog(screen.trackTitle, screen.trackArtist, screen.trackAlbum,
                screen.trackGenre, screen.trackComment, screen.trackPath);
    }

    /** Drops dialog 2, so that it is built again from the current text. */
    static void updateDisplay(Audio472457 screen) {
        screen.removeDialog(2);
    }

    @Override
    String playlistFile() {
        return "Audio472457.playlist";
    }

    @Override
    Class<?> managerClass() {
        return Audio472457_PlaylistManager.class;
    }

    @Override
    Intent loadIntent() {
        return Audio472457_PlaylistManager.createLoadIntent(this, playlistFile());
    }

    @Override
    String actionPrefix() {
        return Audio472457_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472457_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472457_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    ItemLoader.Callback loadCallback(AudioItem item) {
        return new ItemLoadCallback(this, item);
    }
}
