package com.renrilin.bestguitarsong;

/**
 * A track's artist, album and genre tags; a tag the file does not hold is empty.
 */
final class TrackDetails {
    final String artist;
    final String album;
    final String genre;

    TrackDetails(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
