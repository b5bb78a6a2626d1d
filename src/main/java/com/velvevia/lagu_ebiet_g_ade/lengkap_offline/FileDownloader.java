package com.velvevia.lagu_ebiet_g_ade.lengkap_offline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time, and reports through local broadcasts that
 * AudioCacheService's FileDownloaderReceiver reads.
 */
public class FileDownloader extends IntentService {

    /**
     * The newest CANCEL TIMESTAMP per URI; downloads of that URI started before it stop.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL has to act here: onHandleIntent runs queued intents one after another, so a cancel
     * queued there would only run after the download it should stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.example.lagu_ebiet_g_ade.lengkap_offline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FROM_URI");
            if (fromUri != null) {
                cancelTimes.put(fromUri, intent.getLongExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && timestamp <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() != null) {
            // CANCEL was handled in onStartCommand
            return;
        }
        String fromUri = intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.TO_PATH");
        long timestamp = intent.getLongExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.TIMESTAMP", System.currentTimeMillis());
        File file = new File(toPath);
        if (isCancelled(fromUri, timestamp)) {
            send(intent, "CANCELLED");
            return;
        }
        if (file.exists() && !intent.getBooleanExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.OVERWRITE", false)) {
            // already fetched, and not to be overwritten
            sendDownloaded(intent);
            return;
        }
        send(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && refused != null && refused.contains(contentType.split(";")[0].trim().toLowerCase())) {
                sendError(intent, "Refused content type " + contentType);
                return;
            }
            long total = connection.getContentLengthLong();
            long loaded = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    loaded += count;
                    Intent progress = result(intent, "PROGRESS");
                    progress.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.PROGRESS_BYTES", loaded);
                    progress.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            if (cancelled) {
                file.delete();
                send(intent, "CANCELLED");
            } else {
                sendDownloaded(intent);
            }
        } catch (IOException | RuntimeException e) {
            // a partly written file is no song
            file.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent result(Intent request, String broadcast) {
        Intent intent = new Intent("com.example.lagu_ebiet_g_ade.lengkap_offline.FileDownloader.broadcast." + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FROM_URI", request.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FROM_URI"));
        intent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.TO_PATH", request.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.TO_PATH"));
        intent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void send(Intent request, String broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, broadcast));
    }

    private void sendDownloaded(Intent request) {
        Intent intent = result(request, "DOWNLOADED");
        intent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.AUTOPLAY", request.getBooleanExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.AUTOPLAY", false));
        intent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendError(Intent request, String message) {
        Intent intent = result(request, "ERROR");
        intent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
