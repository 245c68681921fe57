package com.renrilin.bestguitarsong;

import android.content.Intent;

/**
 * Lists the tracks of the playlist that Audio472452_PlaylistManager keeps in
 * Audio472452.playlist and shows a track's info.
 */
public class Audio472452 extends AudioScreen {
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

    static void handleLoadResult(Audio472452 screen, AudioItem item, LoadResult result) {
        screen.showLoadResult(result, new Audio472452_InfoCallback(screen, item),
                new Audio472452_FallbackRunnable(screen, item),
                new Audio472452_ErrorRunnable(screen));
    }

    static void clearTrackState(Audio472452 screen) {
        screen.detailsName = "";
        screen.detailsPrimaryInfo = "";
        screen.detailsSecondaryInfo = "";
        screen.detailsExtraInfo = "";
        screen.detailsComment = "";
        screen.detailsLocation = "";
        screen.detailsRequested = false;
    }

    static void prepareTrackDialog(Audio472452 screen) {
        screen.composeTrackDialog(screen.detailsName, screen.detailsPrimaryInfo,
                screen.detailsSecondaryInfo, screen.detailsExtraInfo, screen.detailsComment,
                screen.detailsLocation);
    }

    /** Drops dialog 2, so that it is built again from the current text. */
    static void updateDisplay(Audio472452 screen) {
        screen.removeDialog(2);
    }

    @Override
    String playlistFile() {
        return "Audio472452.playlist";
    }

    @Override
    Class<?> managerClass() {
        return Audio472452_PlaylistManager.class;
    }

    @Override
    Intent loadIntent() {
        return Audio472452_PlaylistManager.createLoadIntent(this, playlistFile());
    }

    @Override
    String actionPrefix() {
        return Audio472452_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472452_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ItemLoader.Callback loadCallback(AudioItem item) {
        return new Audio472452_LoadCallback(this, item);
    }
}
