/*
 * Tests the audio cache service, its bound API and the cache map under Robolectric, with
 * AndroidHost standing in for the system: it starts command intents and then runs the services
 * those start. The write and read helpers move a cache map to and from a private app file, so
 * tests can prepare a file before the service loads it and inspect what the service saved. After
 * each setCurrentCache or mergeCache, a test calls runStartedServices, because the loading and
 * saving happen in services that only run there.
 */
package com.velvevia.lagu_ebiet_g_ade.lengkap_offline;

import static com.velvevia.lagu_ebiet_g_ade.lengkap_offline.CacheItem.DownloadState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * JUnit builds a new test object for each test, so each test gets a fresh host whose
     * constructor clears the static cache maps and the broadcast manager.
     */
    private final AndroidHost host = new AndroidHost();

    @SuppressWarnings("unchecked")
    private AudioCacheApi api() {
        AudioCacheService service = host.service(AudioCacheService.class);
        // host.service returns the instance it already holds, so this binds to the same service
        // every time until restart replaces it.
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(host.app, AudioCacheService.class))).getService();
    }

    private Intent command(String action) {
        return new Intent(action, null, host.app, AudioCacheService.class);
    }

    private void write(String name, String uri, String path) throws Exception {
        // A null second argument means no delete callback; the first argument is the entry limit
        // that mapPastItsCountDeletesThePushedOutFile tests with 2.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setLocalPath(uri, path);
        map.setInCache(uri, true);
        // Mode 0 is Context.MODE_PRIVATE.
        try (OutputStream out = host.app.openFileOutput(name, 0)) {
            map.write(out);
        }
    }

    /**
     * A service whose current cache file holds one cached song.
     */
    private AudioCacheApi current(String name, String uri, String path) throws Exception {
        // The file must exist before setCurrentCache so that the load run by runStartedServices
        // finds the song.
        write(name, uri, path);
        AudioCacheApi api = api();
        api.setCurrentCache(name);
        host.runStartedServices();
        return api;
    }

    private AudioCacheMap read(String name) throws Exception {
        AudioCacheMap map = new AudioCacheMap(8, null);
        try (InputStream in = host.app.openFileInput(name)) {
            map.read(in);
        }
        return map;
    }

    private File song(String name) throws Exception {
        // The empty file goes in the map's own directory, which is the same directory the binder
        // reports as getAudioCacheDir.
        File file = new File(new AudioCacheMap(1, null).getDirectory(), name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    @Test
    public void savedCacheComesBackInANewInstance() {
        AudioCacheApi api = api();
        api.setCurrentCache("a");
        host.runStartedServices();
        api.setInCache("u1", true);
        api.setState("u1", DOWNLOADED);
        Intent save = command("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.action.SAVE_CACHE")
            .putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.ONLY_IF_CHANGED", true);
        // With ONLY_IF_CHANGED, the first save writes the file; the second, after
        // runStartedServices has run the saver, starts nothing because nothing changed, so the
        // started-service queue stays empty.
        host.start(save);
        host.runStartedServices();
        host.start(save);
        assertNull(shadowOf(host.app).peekNextStartedService());

        // onDestroy followed by restart stands in for a process restart: the old instance is
        // dropped and the static cache maps are cleared, so u1 can only come back from file "a".
        host.service(AudioCacheService.class).onDestroy();
        host.restart(AudioCacheService.class);
        List<Intent> loaded = host.listen("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.broadcast.LOADED");
        host.start(command("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.action.LOAD_CACHE")
            .putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FILENAME", "a"));
        api = api();
        api.setCurrentCache("a");
        host.runStartedServices();
        // Exactly one LOADED broadcast for one LOAD_CACHE.
        assertEquals(1, loaded.size());
        assertTrue(api.isInCache("u1"));
        assertEquals(DOWNLOADED, api.getItem("u1").state);
    }

    @Test
    public void changeDuringASaveIsSavedAgain() throws Exception {
        AudioCacheApi api = api();
        api.setCurrentCache("a");
        host.runStartedServices();
        api.setState("u1", QUEUED);
        Intent save = command("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.action.SAVE_CACHE")
            .putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.ONLY_IF_CHANGED", true);
        host.start(save);
        // the change comes after the saver wrote the file and before its SAVED arrives
        host.service(AudioCacheSaver.class).onHandleIntent(shadowOf(host.app).getNextStartedService());
        // the service's clocks count milliseconds: the change must fall in a later one
        Thread.sleep(2);
        api.setState("u1", DOWNLOADING);
        // idle delivers the saver's completion after the change, so the second ONLY_IF_CHANGED
        // save must still see a change and write DOWNLOADING.
        host.idle();
        host.start(save);
        host.runStartedServices();
        assertEquals(DOWNLOADING, read("a").getState("u1"));
    }

    @Test
    public void switchingSavesTheOldFileAndMergingDeletesTheOther() throws Exception {
        write("b", "u2", "/x/2.mp3");
        write("c", "u3", "/x/3.mp3");
        AudioCacheApi api = api();
        api.setCurrentCache("a");
        host.runStartedServices();
        api.setState("u1", QUEUED);
        api.setCurrentCache("b");
        host.runStartedServices();
        // Switching to "b" saved "a" with u1 QUEUED; in the current map, now "b", u1 is unknown
        // and reads as READY.
        assertEquals(QUEUED, read("a").getState("u1"));
        assertEquals(READY, api.getItem("u1").state);
        assertTrue(api.isInCache("u2"));

        api.mergeCache("c");
        host.runStartedServices();
        assertTrue(api.isInCache("u2"));
        assertTrue(api.isInCache("u3"));
        // The merged file is deleted off the main thread, so the test waits for it instead of
        // asserting at once.
        host.idleUntil(() -> !host.app.getFileStreamPath("c").exists());

        api.mergeCache("gone");
        host.runStartedServices();
        // The second merge of a missing file leaves nothing in the started-service queue.
        api.mergeCache("gone");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    /**
     * A machine with no network: deleting a cached file needs none.
     */
    @Implements(NetworkUtils.class)
    public static class Offline {
        @Implementation
        protected static boolean isNetworkAvailable() {
            return false;
        }
    }

    @Test
    @Config(shadows = Offline.class, instrumentedPackages = "com.velvevia.lagu_ebiet_g_ade.lengkap_offline.NetworkUtils")
    public void deleteRemovesTheCachedSong() throws Exception {
        File song = song("delete-test.mp3");
        AudioCacheApi api = current("d", "u", song.getPath());
        List<Intent> deleted = host.listen("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.broadcast.DELETED");
        host.start(command("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.action.DELETE")
            .putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FROM_URI", "u"));
        // The delete finishes on another thread, so the DELETED broadcast, which carries the
        // removed path, is awaited.
        host.idleUntil(() -> !deleted.isEmpty());
        assertEquals(song.getPath(), deleted.get(0).getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.TO_PATH"));
        assertFalse(song.exists());
        assertFalse(api.isInCache("u"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        write("other", "u0", "/x/0.mp3");
        AudioCacheApi api = api();
        List<Intent> downloaded = host.listen("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.broadcast.DOWNLOADED");
        // Imitates the downloader finishing for a cache file that is not the current one: the
        // result goes into file "other", next to its existing u0, and never into the current map.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
            new Intent("com.example.lagu_ebiet_g_ade.lengkap_offline.FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FROM_URI", "u")
                .putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.TO_PATH", "/x/u.mp3")
                .putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.AUDIO_CACHE_FILENAME", "other"));
        host.runStartedServices();
        assertEquals(1, downloaded.size());
        assertEquals("u", downloaded.get(0).getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FROM_URI"));
        AudioCacheMap other = read("other");
        assertEquals(DOWNLOADED, other.getState("u"));
        assertTrue(other.isInCache("u"));
        assertEquals("/x/u.mp3", other.getLocalPath("u"));
        assertTrue(other.isInCache("u0"));
        assertFalse(api.isInCache("u"));
    }

    @Test
    public void binderAnswersFromTheCurrentMap() throws Exception {
        File song = song("query-test.mp3");
        AudioCacheApi api = current("q", "u", song.getPath());
        List<Intent> changes = host.listen("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.broadcast.STATUS_CHANGE");
        assertEquals(new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath(), api.getAudioCacheDir());
        assertTrue(api.isInCache("u"));
        assertEquals(song.getPath(), api.getLocalPath("u"));
        assertTrue(api.isReadyForPlayback("u"));
        assertNotEquals("", api.getItemLabel("u"));
        song.delete();
        assertFalse(api.isReadyForPlayback("u"));

        assertFalse(api.isInCache("v"));
        assertEquals("", api.getLocalPath("v"));
        assertEquals("", api.getItemLabel("v"));
        assertEquals(READY, api.getItem("v").state);
        // With 200 total bytes, moving from 50 to 100 loaded changes the label; loadedBytes ends
        // at 100 of 200.
        api.setTotalBytes("v", 200);
        api.updateProgress("v", 50, DOWNLOADING);
        String label = api.getItemLabel("v");
        api.updateProgress("v", 100, DOWNLOADING);
        api.setState("v", DOWNLOADING);
        assertNotEquals(label, api.getItemLabel("v"));
        assertEquals(100, api.getItem("v").loadedBytes);
        assertEquals(200, api.getItem("v").totalBytes);
        host.idle();
        // These calls yield one STATUS_CHANGE, carrying DOWNLOADING, and it arrives only once the
        // main looper is idled.
        assertEquals(1, changes.size());
        assertEquals("DOWNLOADING", changes.get(0).getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.STATUS"));
    }

    @Test
    public void mapPastItsCountDeletesThePushedOutFile() throws Exception {
        File song = song("count-test.mp3");
        List<String> deletes = new ArrayList<>();
        // Limit 2 traced: u1 cached, then u2; reading u1 makes u2 the oldest, so adding u3 pushes
        // out u2, which has no file, so there is no callback and u2 reads as READY again. Adding
        // u4 then pushes out u1, whose file is deleted and reported with true.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, ok) -> deletes.add(uri + " " + path + " " + ok));
        map.setLocalPath("u1", song.getPath());
        map.setInCache("u1", true);
        map.setState("u2", QUEUED);
        map.isInCache("u1");
        map.setState("u3", QUEUED);
        assertTrue(deletes.isEmpty());
        assertEquals(READY, map.getState("u2"));
        map.setState("u4", QUEUED);
        assertEquals(List.of("u1 " + song.getPath() + " true"), deletes);
        assertFalse(song.exists());
        assertEquals(QUEUED, map.getState("u3"));
    }

    @Test
    public void mergeTakesWhatThisMapDoesNotHoldInCache() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setLocalPath("kept", "/x/own.mp3");
        map.setInCache("kept", true);
        map.setState("replaced", ERROR);
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setLocalPath("kept", "/x/other.mp3");
        other.setInCache("replaced", true);
        other.setState("new", QUEUED);
        // "kept" is in this map's cache, so its own path stays; "replaced" was only ERROR here and
        // in cache in the other map, so the other map's entry, READY, replaces it; "new" is copied
        // with QUEUED.
        map.merge(other);
        assertEquals("/x/own.mp3", map.getLocalPath("kept"));
        assertTrue(map.isInCache("replaced"));
        assertEquals(READY, map.getState("replaced"));
        assertEquals(QUEUED, map.getState("new"));
    }
}
