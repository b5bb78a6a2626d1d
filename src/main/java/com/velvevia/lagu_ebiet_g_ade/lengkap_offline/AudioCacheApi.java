package com.velvevia.lagu_ebiet_g_ade.lengkap_offline;

/**
 * What clients of AudioCacheService may ask through its binder. Every call answers from the cache
 * map that is current in the service.
 */
public interface AudioCacheApi {
    String getAudioCacheDir();

    void setInCache(String fromUri, boolean inCache);

    boolean isReadyForPlayback(String fromUri);

    CacheItem getItem(String fromUri);

    boolean isInCache(String fromUri);

    String getLocalPath(String fromUri);

    String getItemLabel(String fromUri);

    boolean deleteFromCache(String fromUri);

    void updateProgress(String fromUri, int loadedBytes, CacheItem.DownloadState state);

    void setTotalBytes(String fromUri, int totalBytes);

    void setState(String fromUri, CacheItem.DownloadState state);

    boolean startDownload(String fromUri);

    void cancelDownload(String fromUri);

    void setCurrentCache(String filename);

    void mergeCache(String filename);
}
