/*
 * Tests for the player activity, run under Robolectric on a wide landscape tablet configuration.
 * Before each test, setUp empties a temporary "audio_cache" folder and reads the song URLs and
 * titles from resources. It then starts a local HTTP server that serves files from a "stubs"
 * folder and answers 404 for absent files or for the path held in `missing`. Each test builds the
 * activity through start(), works its rows through the view helpers, and checks the broadcasts,
 * row texts, statistics text and dialogs that result.
 */
package com.velvevia.lagu_ebiet_g_ade.lengkap_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw720dp-w1280dp-h720dp-land-mdpi")
public class AudioplayerTest {
    /**
     * Shared prefix of the playlist manager's broadcast actions; tests append a name such as
     * PLAYLIST_SAVED to get the full action.
     */
    private static final String BROADCAST = "com.velvevia.lagu_ebiet_g_ade.lengkap_offline.Audioplayer_1595205360_7c046e71e1.PlaylistManager.broadcast.";
    private AndroidHost host;
    private HttpServer server;
    /**
     * Request path the server must answer with 404 even when the stub file exists; a test sets it
     * to make one song download fail.
     */
    private String missing = "";
    private String[] files;
    private String[] titles;

    @Before
    public void setUp() throws Exception {
        // The cache folder is wiped so a song cached by an earlier test cannot show up as already
        // downloaded.
        File cache = new File(System.getProperty("java.io.tmpdir"), "audio_cache");
        if (cache.exists()) {
            try (Stream<java.nio.file.Path> paths = Files.walk(cache.toPath())) {
                // Paths are deleted in reverse order so files and subfolders go before the folder
                // that holds them, because a folder can only be deleted once it is empty.
                paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        host = new AndroidHost();
        files = host.app.getResources().getStringArray(R.array.song_files);
        titles = host.app.getResources().getStringArray(R.array.song_titles);
        // The server listens on the port of the first song URL, so a song fetched in a test is
        // answered here only if its URL uses that same port on 127.0.0.1.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Uri.parse(files[0]).getPort()), 0);
        server.createContext("/", exchange -> {
            // The request path is resolved under the relative "stubs" folder, so the tests depend
            // on the working directory that holds it.
            File file = new File("stubs", exchange.getRequestURI().getPath());
            if (!file.isFile() || exchange.getRequestURI().getPath().equals(missing)) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The exact file length is declared before the body is copied, so the client gets
                // a fixed-length response.
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Registers AudioCacheService with the host before the activity is built and set up, then runs
     * the services it started, so each download and playlist request is handled before the test
     * asserts. A second call in the same test keeps the app's stored files, which is why a second
     * start can load the saved playlist.
     */
    private Audioplayer_1595205360_7c046e71e1 start() {
        host.bindable(AudioCacheService.class);
        Audioplayer_1595205360_7c046e71e1 activity = Robolectric.buildActivity(Audioplayer_1595205360_7c046e71e1.class).setup().get();
        host.runStartedServices();
        return activity;
    }

    private static RecyclerView list(Audioplayer_1595205360_7c046e71e1 activity) {
        return (RecyclerView) activity.findViewById(R.id.song_list);
    }

    private static TextView row(Audioplayer_1595205360_7c046e71e1 activity, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so this
        // relies on the wide screen configuration having room for the asked-for row.
        return (TextView) list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String statistics(Audioplayer_1595205360_7c046e71e1 activity) {
        return ((TextView) activity.findViewById(R.id.statistics)).getText().toString();
    }

    private void download(Audioplayer_1595205360_7c046e71e1 activity, int position) {
        // performLongClick returns true only when a handler took the long press, so the assertion
        // also checks that rows have one.
        assertTrue(row(activity, position).performLongClick());
        host.runStartedServices();
    }

    private static List<String> actions(List<Intent> received) {
        return received.stream().map(Intent::getAction).collect(Collectors.toList());
    }

    @Test
    public void firstStartShowsAndSavesTheSongsAndTheNextStartLoadsThem() {
        // Listening starts before the activity is built so the broadcasts of the first start are
        // captured.
        List<Intent> received = host.listen(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_SAVED");
        Audioplayer_1595205360_7c046e71e1 activity = start();
        RecyclerView list = list(activity);
        GridLayoutManager grid = (GridLayoutManager) list.getLayoutManager();
        assertEquals(2, grid.getSpanCount());
        // as wide as the screen the list keeps 2 columns; twice as wide, columns of screen/2 need 4
        list.getLayoutParams().width = 2 * ScreenUtils.getScreenWidth(activity);
        list.requestLayout();
        // Lets the pending layout pass run with the doubled width before the list is detached and
        // added back.
        host.idle();
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        assertEquals(4, grid.getSpanCount());
        assertEquals(3, list.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], row(activity, i).getText().toString());
        }
        // The expected list is ordered: on the first start nothing is saved yet, so NOT_LOADED
        // comes first and SAVED follows once the songs have been stored.
        assertEquals(List.of(BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_SAVED"), actions(received));

        received.clear();
        activity = start();
        // The second start finds the file the first start saved, so only LOADED is broadcast.
        assertEquals(List.of(BROADCAST + "PLAYLIST_LOADED"), actions(received));
        assertEquals(titles[2], row(activity, 2).getText().toString());
    }

    @Test
    public void longPressDownloadsTheSongOrKeepsTheTitleOfOneThatFails() {
        Audioplayer_1595205360_7c046e71e1 activity = start();
        download(activity, 0);
        // A cached song's row switches from its bare title to the song_in_cache text built around
        // that title.
        assertEquals(activity.getString(R.string.song_in_cache, titles[0]), row(activity, 0).getText().toString());
        assertEquals(activity.getString(R.string.downloaded_count, 1), statistics(activity));

        // Song 1's path now gets a 404. Its row keeps the plain title, and the statistics still
        // count one download, followed by a failed_item line for song 1.
        missing = Uri.parse(files[1]).getPath();
        download(activity, 1);
        assertEquals(titles[1], row(activity, 1).getText().toString());
        assertEquals(activity.getString(R.string.downloaded_count, 1) + "\n"
            + activity.getString(R.string.failed_item, titles[1]), statistics(activity));
    }

    private AlertDialog tap(Audioplayer_1595205360_7c046e71e1 activity, int position, String artist, String album, String genre) {
        // The expected message fills track_info_text with the title, the artist, album and genre
        // given, an empty string, and the song's URL.
        String expected = activity.getString(R.string.track_info_text, titles[position], artist, album, genre, "", files[position]);
        row(activity, position).performClick();
        // Polls the host until the newest dialog is showing and its message equals the expected
        // text, so the check waits for the dialog to be filled in rather than reading it right
        // after the click.
        host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
            && expected.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static MenuItem trackInfoItem(Audioplayer_1595205360_7c046e71e1 activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Builds a fresh menu each call and looks up item id 2, which the test treats as the track
        // info entry.
        return menu.findItem(2);
    }

    @Test
    public void tapShowsTheTitleAndLocationOfASongOrTheTagsOfACachedOne() {
        Audioplayer_1595205360_7c046e71e1 activity = start();
        // No track info entry exists before any song has been tapped; after a tap it appears, and
        // selecting it shows the dismissed dialog again.
        assertNull(trackInfoItem(activity));
        AlertDialog dialog = tap(activity, 1, "", "", "");
        dialog.dismiss();
        assertTrue(activity.onOptionsItemSelected(trackInfoItem(activity)));
        assertTrue(dialog.isShowing());

        download(activity, 0);
        // The tags are registered under the cached file's local path, the path the test expects
        // the dialog to read metadata from.
        String path = host.service(AudioCacheService.class).getLocalPath(files[0]);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Some Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        // a new screen: Robolectric runs onPrepareDialog only when it creates the dialog
        tap(start(), 0, "Some Artist", "Some Album", "Folk");
    }
}
