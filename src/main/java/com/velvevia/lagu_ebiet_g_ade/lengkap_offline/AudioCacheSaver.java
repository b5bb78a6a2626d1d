/*
 * Saves one cache map on an IntentService worker thread. Each intent names a file, and the map
 * AudioCacheService holds under that name is written into it as a properties file. A local
 * broadcast of SAVED or ERROR then carries the same FILENAME, so the service can match the answer
 * to its request. The service puts itself in the foreground as it is created.
 */
package com.velvevia.lagu_ebiet_g_ade.lengkap_offline;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's files
 * dir.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Services started with startForegroundService must call startForeground promptly; the
     * channel "audio_cache" is the one AudioCacheService creates.
     */
    static void startForegroundNow(Service service, int notificationId) {
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
            .setContentTitle(service.getString(R.string.app_name))
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setOngoing(true)
            .build());
    }

    static void writeCache(Context context, String filename, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file. Try-with-resources closes the
        // stream even when write throws, and the exception passes to the caller.
        try (OutputStream out = context.openFileOutput(filename, MODE_PRIVATE)) {
            cache.write(out);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Id 2 differs from AudioCacheUpdater's 3, so each service keeps its own notification.
        // onCreate runs before the first intent is handled, so startForeground comes as early as
        // it can.
        startForegroundNow(this, 2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FILENAME");
        String result = "com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCacheSaver.broadcast.SAVED";
        AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
        try {
            writeCache(this, filename, cache);
        } catch (IOException | RuntimeException e) {
            // also a map that was not registered
            result = "com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCacheSaver.broadcast.ERROR";
        }
        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
