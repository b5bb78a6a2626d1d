package com.velvevia.lagu_ebiet_g_ade.lengkap_offline;

/**
 * How a download ended: file is the cached song's path, or null when there is none.
 */
public class DownloadResult {
    public final String uri;
    public final String file;

    public DownloadResult(String uri, String file) {
        this.uri = uri;
        this.file = file;
    }
}
