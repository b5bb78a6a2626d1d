/*
 * Tests for two playlist manager services, A and B. Each has its own action prefix (P, Q) and
 * extras prefix (X, Y), and both report through broadcasts that setUp listens for under both
 * prefixes. log() turns the collected broadcasts into a printed list of "NAME" or "NAME:STATUS"
 * entries and empties them. Playlists are compared in a text form: the six header fields joined by
 * "|", then one ";"-led "title|location|description|trackType" group per item. expanded() builds
 * the text expected after an EXPAND of the sample playlist: the sample's header followed by the
 * three songs from the resource arrays.
 */
package com.velvevia.lagu_ebiet_g_ade.lengkap_offline;

import static com.velvevia.lagu_ebiet_g_ade.lengkap_offline.Audioplayer_1595205360_7c046e71e1_PlaylistManager.getCurrentPlaylist;
import static com.velvevia.lagu_ebiet_g_ade.lengkap_offline.Audioplayer_1595205360_7c046e71e1_PlaylistManager.newLoadIntent;
import static com.velvevia.lagu_ebiet_g_ade.lengkap_offline.Audioplayer_1595205360_7c046e71e1_PlaylistManager.readStatus;
import static com.velvevia.lagu_ebiet_g_ade.lengkap_offline.Audioplayer_1595205360_7c046e71e1_PlaylistManager.setCurrentPlaylist;
import static com.velvevia.lagu_ebiet_g_ade.lengkap_offline.PlaylistStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final Class<? extends Service> A = Audioplayer_1595205360_7c046e71e1_PlaylistManager.class,
        B = Audioplayer_1595205152_c5b2ef62a1_PlaylistManager.class;
    private static final String P = "com.velvevia.lagu_ebiet_g_ade.lengkap_offline.Audioplayer_1595205360_7c046e71e1.PlaylistManager.";
    private static final String X = "com.velvevia.lagu_ebiet_g_ade.lengkap_offline.PlaylistManager.extra.";
    private static final String Q = "com.sampleworks.lagu_ebiet_g_ade.lengkap_offline.Audioplayer_1595205152_c5b2ef62a1.PlaylistManager.";
    private static final String Y = "com.sampleworks.lagu_ebiet_g_ade.lengkap_offline.PlaylistManager.extra.";

    private AndroidHost host;
    private List<Intent> got;

    @Before
    public void setUp() {
        host = new AndroidHost();
        List<String> actions = new ArrayList<>();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            actions.add(P + "broadcast." + name);
            actions.add(Q + "broadcast." + name);
        }
        got = host.listen(actions.toArray(new String[0]));
    }

    private String log() {
        List<String> names = new ArrayList<>();
        for (Intent intent : got) {
            String status = intent.getStringExtra(X + "STATUS");
            // The greedy pattern strips everything up to the last dot, so a full action becomes
            // just its last part, such as PLAYLIST_SAVED. The STATUS extra is read only under the
            // X prefix.
            names.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? ":" + status : ""));
        }
        got.clear();
        return names.toString();
    }

    private Intent intent(Class<?> type, String prefix, String action) {
        // Explicit intent aimed at the given service class, with an action of the form prefix +
        // "action." + name.
        return new Intent(prefix + "action." + action, null, host.app, type);
    }

    private Intent expand(Class<?> type, String prefix, String extras, String filename) {
        // Passes the resource ids of the four song arrays and asks the service to save the result
        // under `filename` once expansion is done.
        return intent(type, prefix, "EXPAND").putExtra(extras + "FILES_RES_ID", R.array.song_files)
            .putExtra(extras + "TITLES_RES_ID", R.array.song_titles)
            .putExtra(extras + "DESCRIPTIONS_RES_ID", R.array.song_descriptions)
            .putExtra(extras + "TRACK_TYPES_RES_ID", R.array.song_track_types)
            .putExtra(extras + "SAVE_AFTER_EXPANDING", true).putExtra(extras + "FILENAME", filename);
    }

    private static Playlist sample() {
        Playlist playlist = new Playlist();
        playlist.id = "p1";
        playlist.source = "src";
        playlist.title = "T";
        playlist.trackTypes = "tt";
        playlist.description = "D";
        playlist.mode = "m";
        // The single "One" item does not appear in expanded(), so expansion keeps the header and
        // replaces the items.
        playlist.items.add(new AudioItem("One", "http://h/a?x=1", "first", "audio"));
        return playlist;
    }

    private static String text(Playlist p) {
        StringBuilder b = new StringBuilder(String.join("|", p.id, p.source, p.title, p.trackTypes, p.description, p.mode));
        for (AudioItem i : p.items) {
            b.append(';').append(String.join("|", i.title, i.location, i.description, i.trackType));
        }
        return b.toString();
    }

    private String expanded() {
        Resources r = host.app.getResources();
        String[] f = r.getStringArray(R.array.song_files), t = r.getStringArray(R.array.song_titles),
            d = r.getStringArray(R.array.song_descriptions), k = r.getStringArray(R.array.song_track_types);
        // The expected text assumes exactly three songs in the resources.
        assertEquals(3, f.length);
        StringBuilder b = new StringBuilder("p1|src|T|tt|D|m");
        for (int i = 0; i < f.length; i++) {
            b.append(';').append(String.join("|", t[i], f[i], d[i], k[i]));
        }
        return b.toString();
    }

    private File file(String name) {
        return new File(host.app.getFilesDir(), name);
    }

    @Test
    public void expandMakesSongsFromArraysThenSaves() {
        setCurrentPlaylist(sample());
        host.start(expand(A, P, X, "list"));
        // The first broadcast, PLAYLIST_EXPANDED, carries the playlist id "p1".
        assertEquals("p1", got.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", log());
        assertEquals(expanded(), text(getCurrentPlaylist()));
        // The expanded playlist must also be the one AudioService holds.
        assertEquals(expanded(), text(AudioService.playlist));
        assertEquals(SAVED, readStatus(host.app));
    }

    @Test
    public void loadGivesTheSavedSongs() {
        setCurrentPlaylist(sample());
        host.start(expand(A, P, X, "list"));
        // Clearing the current playlist makes the LOAD prove that the data comes from the saved
        // "list" file.
        setCurrentPlaylist(null);
        log();
        host.start(newLoadIntent(host.app, "list"));
        assertEquals("p1", got.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals("[PLAYLIST_LOADED]", log());
        assertEquals(expanded(), text(getCurrentPlaylist()));
        assertEquals(FRESH, readStatus(host.app));
    }

    @Test
    public void loadReportsStaleMissingAndEmptyFilename() throws IOException {
        new Playlist.PlaylistStorage(sample()).save(host.app, "f");
        Properties stored = new Properties();
        try (FileInputStream in = new FileInputStream(file("f"))) {
            stored.load(in);
        }
        // Backdates the saved timestamp by 60000 ms. With a maximum age of 1000 ms, 60000 > 1000,
        // so the load reports STALE and sets no playlist. With 600000 ms, 60000 < 600000, so the
        // load succeeds.
        stored.setProperty("timestamp", Long.toString(System.currentTimeMillis() - 60000));
        try (FileOutputStream out = new FileOutputStream(file("f"))) {
            stored.store(out, null);
        }
        host.start(newLoadIntent(host.app, "f").putExtra(X + "MAX_AGE_MILLISECS", 1000L));
        assertEquals(STALE, readStatus(host.app));
        assertNull(getCurrentPlaylist());
        host.start(newLoadIntent(host.app, "f").putExtra(X + "MAX_AGE_MILLISECS", 600000L));
        host.start(newLoadIntent(host.app, "missing"));
        // A missing file gives NOT_FOUND, while an empty filename gives an ERROR broadcast with
        // ERROR_LOADING.
        host.start(newLoadIntent(host.app, ""));
        assertEquals("[PLAYLIST_NOT_LOADED:STALE, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED:NOT_FOUND, ERROR:ERROR_LOADING]", log());
        // A plain load returns the sample unchanged, with its single item.
        assertEquals(text(sample()), text(getCurrentPlaylist()));
    }

    @Test
    public void saveWritesCurrentPlaylistAndFailsWithoutOne() throws IOException {
        setCurrentPlaylist(sample());
        host.start(intent(A, P, "SAVE").putExtra(X + "FILENAME", "s"));
        assertEquals(SAVED, readStatus(host.app));
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        storage.load(host.app, "s");
        assertEquals(text(sample()), text(storage.toPlaylist(host.app)));
        setCurrentPlaylist(null);
        // With no current playlist, SAVE broadcasts ERROR_SAVING and writes no file "t".
        host.start(intent(A, P, "SAVE").putExtra(X + "FILENAME", "t"));
        assertEquals("[PLAYLIST_SAVED, ERROR:ERROR_SAVING]", log());
        assertFalse(file("t").exists());
    }

    @Test
    public void cancelBeforeLoadOrExpandIsReported() throws IOException {
        new Playlist.PlaylistStorage(sample()).save(host.app, "f");
        Playlist current = new Playlist();
        setCurrentPlaylist(current);
        // Each CANCEL is delivered just before the LOAD or EXPAND it must stop, and the second
        // pair runs after restart(A). Neither operation may replace the current playlist or write
        // file "g".
        host.deliver(intent(A, P, "CANCEL"));
        host.start(newLoadIntent(host.app, "f"));
        host.restart(A);
        host.deliver(intent(A, P, "CANCEL"));
        host.start(expand(A, P, X, "g"));
        assertEquals("[ERROR:CANCELLED_LOADING, ERROR:CANCELLED_EXPANDING]", log());
        assertEquals(CANCELLED_EXPANDING, readStatus(host.app));
        assertSame(current, getCurrentPlaylist());
        assertFalse(file("g").exists());
    }

    @Test
    public void otherManagerExpandsSavesAndLoads() {
        // Manager B has its own static playlist and method names (createLoadIntent, getStatus),
        // yet its expansion must also reach AudioService.playlist.
        Audioplayer_1595205152_c5b2ef62a1_PlaylistManager.setCurrentPlaylist(sample());
        host.start(expand(B, Q, Y, "list"));
        assertEquals(expanded(), text(AudioService.playlist));
        Audioplayer_1595205152_c5b2ef62a1_PlaylistManager.setCurrentPlaylist(null);
        host.start(Audioplayer_1595205152_c5b2ef62a1_PlaylistManager.createLoadIntent(host.app, "list"));
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED]", log());
        assertEquals(expanded(), text(Audioplayer_1595205152_c5b2ef62a1_PlaylistManager.getCurrentPlaylist()));
        assertEquals(FRESH, Audioplayer_1595205152_c5b2ef62a1_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void expanderLeavesEmptyValuesForShorterArrays() {
        // Arrays in order: files {a, b}, titles {A}, no descriptions, types {x}. The item count
        // follows the two files. Item 1 is A|a||x; item 2 has no title, description or type, so it
        // is |b||. The header gets only the id "i" and source "s", leaving four empty fields.
        Playlist playlist = new Playlist.PlaylistExpander("i", "s")
            .expand(new String[]{"a", "b"}, new String[]{"A"}, new String[0], new String[]{"x"}).build();
        assertEquals("i|s||||;A|a||x;|b||", text(playlist));
    }

    @Test
    public void storageCancelledMidwayStaysBusyWithoutPlaylist() throws IOException {
        new Playlist.PlaylistStorage(sample()).save(host.app, "f");
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        // The wrapped input stream sets the storage to CANCEL when read(byte[]) reports the end of
        // the file. The cancel thus arrives after every byte has been read, and the storage must
        // still count as busy and build no playlist.
        storage.load(new ContextWrapper(host.app) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                return new FileInputStream(file(name)) {
                    @Override
                    public int read(byte[] b) throws IOException {
                        int read = super.read(b);
                        if (read < 0) {
                            storage.state = Playlist.PlaylistStorage.Operation.CANCEL;
                        }
                        return read;
                    }
                };
            }
        }, "f");
        assertTrue(storage.isBusy());
        assertNull(storage.toPlaylist(host.app));
    }
}
