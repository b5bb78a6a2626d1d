/*
 * Marks one URI as downloaded in a named cache file on an IntentService worker thread, then saves
 * that file. The item gets its local path, inCache and the DOWNLOADED state, and the map is
 * written back through AudioCacheSaver.writeCache. A local SAVED broadcast then carries KEY, PATH
 * and the autoplay extras. Any IOException or RuntimeException turns the broadcast into ERROR,
 * which still carries KEY.
 */
package com.velvevia.lagu_ebiet_g_ade.lengkap_offline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a download in a cache file that is not the current one: the registered map when there
 * is one, else the file's map, else a new map. AudioCacheService reports the result.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // started with startForegroundService as well
        AudioCacheSaver.startForegroundNow(this, 3);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped, and no broadcast is sent for it.
        if (!"com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.KEY");
        String path = intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.PATH");
        Intent resultIntent = new Intent("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCacheUpdater.broadcast.SAVED");
        try {
            AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
            // A fresh map is filled from the file. If the file is missing, the map stays empty. If
            // the file is not a cache file, read throws IOException and the result is ERROR.
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try (InputStream in = openFileInput(filename)) {
                    cache.read(in);
                } catch (FileNotFoundException e) {
                    // a new cache file
                }
            }
            cache.setLocalPath(key, path);
            cache.setInCache(key, true);
            // The state is set last, so a statusListener on a registered map hears DOWNLOADED only
            // after the path and inCache are in place.
            cache.setState(key, CacheItem.DownloadState.DOWNLOADED);
            // The file is written even when the registered map was used, so the file on disk
            // matches that map.
            AudioCacheSaver.writeCache(this, filename, cache);
            resultIntent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.PATH", path);
            resultIntent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.AUTOPLAY",
                intent.getBooleanExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.AUTOPLAY", false));
            resultIntent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.AUTOPLAY_INTENT",
                (PendingIntent) intent.getParcelableExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.AUTOPLAY_INTENT"));
        } catch (IOException | RuntimeException e) {
            resultIntent.setAction("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCacheUpdater.broadcast.ERROR");
        }
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
