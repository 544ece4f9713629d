package com.torvevio.said.ouledhouate.app.zrikaphone;

// A track's artist, album and year as its metadata gives them.
final class TrackInfo {
    String artist;
    String album;
    String year;
}
