/*
 * Tests of AudioCacheService's download path against a local HTTP server on a free port. The
 * server answers by filename suffix: "missing.mp3" gets a 404, "page.mp3" is sent as HTML,
 * "slow.mp3" declares twice the song length and holds the second half until the `rest` latch
 * opens, and any other name gets SONG as audio. A local broadcast receiver records every cache and
 * progress broadcast in `got`, and on each progress broadcast it also grabs the download
 * notification. The `hits` counter shows how many requests reached the server.
 */
package com.velvevia.lagu_ebiet_g_ade.lengkap_offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Nine ASCII characters repeated 500 times, so the song body is 4500 bytes.
     */
    private static final byte[] SONG = "ID3 song ".repeat(500).getBytes();

    /**
     * Incremented on the server's thread and read by the test, hence atomic.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Holds the second half of a slow response; it is opened by the cancel test or by tearDown, so
     * no handler waits the full timeout.
     */
    private final CountDownLatch rest = new CountDownLatch(1);
    private final List<Intent> got = new ArrayList<>();
    /**
     * Notification as it stood at the latest progress broadcast, used to read the final progress
     * value.
     */
    private Notification shown;
    private HttpServer server;
    private String base;
    private AndroidHost host;
    private AudioCacheService cache;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
            if (intent.getAction().endsWith("FileDownloader.broadcast.PROGRESS")) {
                shown = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(R.id.audio_download_notification);
            }
        }
    };

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; the real port is read back for `base`.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        // The nanoTime part makes each test's song URIs differ from those of any other test.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + System.nanoTime() + "-";
        host = new AndroidHost();
        // Takes the service instance through its binder so the test can call cache methods
        // directly; the cast is unchecked.
        cache = ((ServiceBinder<AudioCacheService>) host.service(AudioCacheService.class).onBind(new Intent())).getService();
        // "songs" is the file name the cache is saved under, which the first test opens with
        // openFileInput.
        cache.setCurrentCache("songs");
        host.runStartedServices();
        IntentFilter filter = new IntentFilter("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.broadcast.ERROR");
        filter.addAction("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.broadcast.SAVED");
        filter.addAction("com.example.lagu_ebiet_g_ade.lengkap_offline.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Teardown order: stop listening, destroy the service, open the latch so a blocked slow
        // handler can finish, then stop the server.
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        cache.onDestroy();
        rest.countDown();
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        hits.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("missing.mp3")) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            boolean slow = path.endsWith("slow.mp3");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith("page.mp3") ? "text/html; charset=UTF-8" : "audio/mpeg");
            // For a slow song the declared length is 9000 bytes but only 4500 are written at
            // first, so the client sees a transfer still running.
            exchange.sendResponseHeaders(200, slow ? 2 * SONG.length : SONG.length);
            OutputStream out = exchange.getResponseBody();
            out.write(SONG);
            // The flush pushes the first half out before the handler blocks on the latch.
            out.flush();
            if (slow) {
                try {
                    // Waits at most 5 seconds, then writes the second half either way.
                    rest.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                out.write(SONG);
            }
        }
        exchange.close();
    }

    private String request(String name) {
        String uri = base + name;
        // Starts the service with a DOWNLOAD intent carrying the full URI; the URI is returned for
        // the later cache lookups.
        host.start(new Intent("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
            .putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FROM_URI", uri));
        return uri;
    }

    private Intent got(String action) {
        // Returns the first recorded broadcast with this action, failing the test with the
        // action's name if there is none.
        return got.stream().filter(intent -> action.equals(intent.getAction())).findFirst()
            .orElseThrow(() -> new AssertionError("no " + action));
    }

    @Test
    public void downloadFetchesSongIntoCacheFolderAndSavesCache() throws IOException {
        String uri = request("song.mp3");
        host.runStartedServices();

        String path = cache.getLocalPath(uri);
        assertTrue(cache.isInCache(uri));
        assertEquals(CacheItem.DownloadState.DOWNLOADED, cache.getItem(uri).state);
        assertEquals(path, got("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.broadcast.DOWNLOADED")
            .getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.TO_PATH"));
        // The file must sit directly in the cache folder and hold exactly the 4500 song bytes.
        assertEquals(cache.getAudioCacheDir(), new File(path).getParent());
        assertArrayEquals(SONG, Files.readAllBytes(Paths.get(path)));
        // The last progress notification must report all 4500 bytes.
        assertEquals(SONG.length, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        ShadowService foreground = shadowOf(cache);
        assertEquals(R.id.audio_download_notification, foreground.getLastForegroundNotificationId());
        assertTrue(foreground.isForegroundStopped());
        got("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.broadcast.SAVED");
        // Reads back the saved "songs" file with a fresh map to prove the DOWNLOADED state was
        // written to storage.
        AudioCacheMap saved = new AudioCacheMap(9, null);
        try (InputStream in = host.app.openFileInput("songs")) {
            saved.read(in);
        }
        assertEquals(CacheItem.DownloadState.DOWNLOADED, saved.getState(uri));
    }

    @Test
    public void secondDownloadOfCachedSongFetchesNothingAndLeavesForeground() {
        String uri = request("again.mp3");
        host.runStartedServices();
        // The second request comes after the first download has finished. It must start no further
        // service and add no server hit, and it answers with ALREADY_IN_CACHE and the same local
        // path.
        request("again.mp3");

        assertNull(shadowOf(host.app).getNextStartedService());
        assertEquals(1, hits.get());
        assertEquals(cache.getLocalPath(uri), got("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.broadcast.ALREADY_IN_CACHE")
            .getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void missingSongAndHtmlPageEndInErrorWithNoFile() {
        // Each pair is a song name and the text its ERROR message must contain: the 404 status
        // line, or the HTML content type.
        for (String[] answer : new String[][] {{"missing.mp3", "404 Not Found"}, {"page.mp3", "text/html"}}) {
            // Cleared each round so got() finds this round's ERROR and not the previous one.
            got.clear();
            String uri = request(answer[0]);
            host.runStartedServices();

            assertEquals(CacheItem.DownloadState.ERROR, cache.getItem(uri).state);
            assertTrue(got("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.broadcast.ERROR")
                .getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.ERROR_MESSAGE").contains(answer[1]));
            assertFalse(new File(cache.getLocalPath(uri)).exists());
        }
    }

    @Test
    public void cancelDownloadStopsRunningDownload() {
        String uri = request("slow.mp3");
        // The download service is delivered by hand to keep a handle to it. The test then waits
        // until the item is DOWNLOADING, which the slow response keeps it in while the latch is
        // shut.
        Service downloader = host.deliver(shadowOf(host.app).getNextStartedService());
        host.idleUntil(() -> cache.getItem(uri).state == CacheItem.DownloadState.DOWNLOADING);
        cache.cancelDownload(uri);
        // Delivers the service start that cancelDownload queued, then opens the latch so the
        // server side can end before the downloader is finished.
        host.deliver(shadowOf(host.app).getNextStartedService());
        rest.countDown();
        host.finish(downloader);

        assertEquals(CacheItem.DownloadState.CANCELLED, cache.getItem(uri).state);
        // A cancelled download must leave no partial file behind.
        assertFalse(new File(cache.getLocalPath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
