package com.velvevia.lagu_ebiet_g_ade.lengkap_offline;

/**
 * Tags read from a cached song; a missing tag is "".
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;

    public TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
