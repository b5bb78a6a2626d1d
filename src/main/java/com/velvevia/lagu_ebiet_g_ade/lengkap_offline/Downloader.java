/*
 * Runs one song download through AudioCacheApi.startDownload and turns the cache service's local
 * broadcasts into a single pair of listener calls. A receiver registered for each download watches
 * DOWNLOADED, ALREADY_IN_CACHE and STATUS_CHANGE and keeps only those about the item's location.
 * On the first ending broadcast it unregisters itself and calls onStatus, then onDownloaded. When
 * startDownload refuses, the same pair is called at once with code -3 and no file.
 */
package com.velvevia.lagu_ebiet_g_ade.lengkap_offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Downloads one song through the cache service and follows the service's broadcasts for its URI
 * until the download has ended.
 */
public class Downloader {

    public interface Listener {
        void onDownloaded(DownloadResult result);

        /**
         * result_code: 0 downloaded, -1 failed, -2 cancelled, -3 the service refused to start it.
         */
        void onStatus(String item_title, int result_code);
    }

    private final Context context;
    private final AudioCacheApi cache;

    public Downloader(Context context, AudioCacheApi cache) {
        this.context = context;
        this.cache = cache;
    }

    public void download(final AudioItem item, final Listener listener) {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        // Each download call gets its own receiver, so several downloads can run side by side,
        // each filtering on its own URI.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String path = null;
                int code;
                if ("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    // STATUS_CHANGE names the URI under FILE
                    if (!item.location.equals(intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FILE"))) {
                        return;
                    }
                    String status = intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.STATUS");
                    if (CacheItem.DownloadState.ERROR.name().equals(status)) {
                        code = -1;
                    } else if (CacheItem.DownloadState.CANCELLED.name().equals(status)) {
                        code = -2;
                    } else {
                        // Other states, such as DOWNLOADING, are not endings, so the receiver
                        // stays registered.
                        return;
                    }
                } else if (item.location.equals(intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FROM_URI"))) {
                    // DOWNLOADED or ALREADY_IN_CACHE
                    path = intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.TO_PATH");
                    // Success carries TO_PATH. The failure codes leave path null, so
                    // DownloadResult.file is null for them.
                    code = 0;
                } else {
                    return;
                }
                // Unregistering before the listener calls means a later broadcast for the same URI
                // cannot call the listener a second time.
                broadcastManager.unregisterReceiver(this);
                listener.onStatus(item.title, code);
                listener.onDownloaded(new DownloadResult(item.location, path));
            }
        };
        IntentFilter filter = new IntentFilter("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before startDownload, so a result broadcast caused by that
        // call is not missed.
        broadcastManager.registerReceiver(receiver, filter);
        if (!cache.startDownload(item.location)) {
            broadcastManager.unregisterReceiver(receiver);
            listener.onStatus(item.title, -3);
            listener.onDownloaded(new DownloadResult(item.location, null));
        }
    }
}
