/*
 * Four tag values fixed at construction; the player screen's info callback copies title, artist
 * and album, but not year.
 */
package com.dralalix.lagudjremixpalingviral;

/**
 * Tags read from a track's file.
 */
final class TrackInfo {

    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
