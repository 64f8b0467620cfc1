package com.prinemex.tumi;

/**
 * Told by the playlist services of each playlist they load or expand; it keeps the last one.
 */
final class AudioService {

    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
