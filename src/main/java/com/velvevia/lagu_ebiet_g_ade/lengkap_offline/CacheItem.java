package com.velvevia.lagu_ebiet_g_ade.lengkap_offline;

/**
 * What the cache knows of one URI.
 */
public class CacheItem {

    public enum DownloadState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public DownloadState state = DownloadState.READY;
    public boolean inCache;
    public String localPath = "";
    public long loadedBytes;
    public long totalBytes;

    /**
     * A new item every call, so a caller that changes it changes no map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
