package com.torvevio.said.ouledhouate.app.zrikaphone;

/**
 * A live stream server's statistics, as its status page gives them. empty() is the one instance
 * that stands for none.
 */
final class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String name = "";

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getName() {
        return name;
    }
}
