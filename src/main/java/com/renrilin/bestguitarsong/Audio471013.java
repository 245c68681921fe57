package com.renrilin.bestguitarsong;

import android.content.Intent;

/**
 * Lists the tracks of the playlist that Audio471013_PlaylistManager keeps in
 * Audio471013.playlist and shows a track's info.
 */
public class Audio471013 extends AudioScreen {
    /** The track info of dialog 2, set by the info callbacks. */
    String detailsName = "";
    String detailsPrimaryInfo = "";
    String detailsSecondaryInfo = "";
    String detailsExtraInfo = "";
    String detailsComment = "";
    String detailsLocation = "";
    boolean detailsRequested;
    /** The path of the track whose tags could not be read. */
    String failedUri;

    static void handleLoadResult(Audio471013 screen, AudioItem item, LoadResult result) {
        screen.showLoadResult(result, new Audio471013_InfoCallback(screen, item),
                new Audio471013_FallbackRunnable(screen, item),
                new Audio471013_ErrorRunnable(screen));
    }

    static void clearTrackState(Audio471013 screen) {
        screen.detailsName = "";
        screen.detailsPrimaryInfo = "";
        screen.detailsSecondaryInfo = "";
        screen.detailsExtraInfo = "";
        screen.detailsComment = "";
        screen.detailsLocation = "";
        screen.detailsRequested = false;
    }

    static void prepareTrackDialog(Audio471013 screen) {
        screen.composeTrackDialog(screen.detailsName, screen.detailsPrimaryInfo,
                screen.detailsSecondaryInfo, screen.detailsExtraInfo, screen.detailsComment,
                screen.detailsLocation);
    }

    /** Drops dialog 2, so that it is built again from the current text. */
    static void updateDisplay(Audio471013 screen) {
        screen.removeDialog(2);
    }

    @Override
    String playlistFile() {
        return "Audio471013.playlist";
    }

    @Override
    Class<?> managerClass() {
        return Audio471013_PlaylistManager.class;
    }

    @Override
    Intent loadIntent() {
        return Audio471013_PlaylistManager.createLoadIntent(this, playlistFile());
    }

    @Override
    String actionPrefix() {
        return Audio471013_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio471013_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ItemLoader.Callback loadCallback(AudioItem item) {
        return new Audio471013_LoadCallback(this, item);
    }
}
