package com.velvevia.lagu_ebiet_g_ade.lengkap_offline;

/**
 * Told of each playlist the PlaylistManagers load or expand. No playback exists in this app, so it
 * only keeps the last playlist it was handed.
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
