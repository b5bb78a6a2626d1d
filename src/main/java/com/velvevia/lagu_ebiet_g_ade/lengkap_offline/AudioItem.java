package com.velvevia.lagu_ebiet_g_ade.lengkap_offline;

/**
 * One song of a playlist; location is the URI it is downloaded from.
 */
public class AudioItem {
    public final String title;
    public final String location;
    public final String description;
    public final String trackType;

    public AudioItem(String title, String location, String description, String trackType) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.trackType = trackType;
    }
}
