package com.velvevia.lagu_ebiet_g_ade.lengkap_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files dir on its worker thread. The loaded map is registered
 * with AudioCacheService.putCacheMap before LOADED is sent, because AudioCacheService looks it up
 * by the filename.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FILENAME");
        String result;
        try (InputStream in = openFileInput(filename)) {
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            cache.read(in);
            AudioCacheService.putCacheMap(filename, cache);
            result = "com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            result = "com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCacheLoader.broadcast.ERROR";
        }
        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FILENAME", filename);
        // echoed, so AudioCacheService knows whether to merge the result
        resultIntent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
