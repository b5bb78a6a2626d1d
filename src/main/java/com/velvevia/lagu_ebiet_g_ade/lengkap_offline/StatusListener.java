package com.velvevia.lagu_ebiet_g_ade.lengkap_offline;

/**
 * Told by AudioCacheMap whenever the download state of a URI changes.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.DownloadState status);
}
