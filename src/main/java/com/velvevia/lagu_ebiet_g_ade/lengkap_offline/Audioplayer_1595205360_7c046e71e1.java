/*
 * Shows the songs of the current playlist in a two-column list and links them to the audio cache
 * service. onCreate starts and binds AudioCacheService and asks the PlaylistManager to load the
 * saved playlist. The broadcast answer either fills the list or, when nothing is saved, builds the
 * first playlist from resource arrays and has it expanded and saved. A tap reads the cached file's
 * tags on a worker thread behind a progress dialog. A long press starts a Downloader, whose
 * callback updates the downloaded list and the statistics text. Ids 2 and 3 tie showDialog,
 * onCreateDialog, onPrepareDialog and the options menu together.
 */
package com.velvevia.lagu_ebiet_g_ade.lengkap_offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The song list: the playlist from the PlaylistManager, shown in a grid. Tapping a song shows its
 * track info, long-pressing it downloads it into the offline cache.
 */
public class Audioplayer_1595205360_7c046e71e1 extends Activity {
    static final String CACHE_FILENAME = "audio_cache";
    static final String PLAYLIST_FILENAME = "playlist";

    /**
     * While this is null, updateStatisticUi leaves out the failed-item line.
     */
    String failedItemTitle;
    /**
     * The info fields start empty and fill the text of the track info dialog. An empty infoTitle
     * hides the now-showing line.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoLocation = "";
    /**
     * Decides whether onCreateOptionsMenu adds the track info entry.
     */
    boolean trackInfoReady;

    /**
     * The adapter's rows. The list is cleared and refilled on each loaded or expanded playlist
     * broadcast.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * AudioItem has no equals, so the contains check in addDownloadedItems counts the same object
     * only once.
     */
    private final List<AudioItem> downloadedItems = new ArrayList<>();
    private AudioCacheService cacheService;
    private TextView statistics;
    private ProgressDialog progressDialog;

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            view.setPadding(16, 16, 16, 16);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = items.get(position);
            // While no service is bound, a row shows its plain title.
            boolean cached = cacheService != null && cacheService.isInCache(item.location);
            ((TextView) holder.itemView).setText(cached ? getString(R.string.song_in_cache, item.title) : item.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTrackInfo(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    download(item);
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.setCurrentCache(CACHE_FILENAME);
            // Redraws the rows that were bound before the service connected, so they can show
            // their cache mark.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // While this is null, download does nothing and showTrackInfo skips reading tags.
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((Audioplayer_1595205360_7c046e71e1_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // No saved playlist yet: expand the songs from the resources and save them, so
                // the next start loads the file.
                Playlist first = new Playlist();
                first.id = "songs";
                first.title = getString(R.string.app_name);
                Audioplayer_1595205360_7c046e71e1_PlaylistManager.setCurrentPlaylist(first);
                Intent expand = new Intent(Audioplayer_1595205360_7c046e71e1_PlaylistManager.getPrefix() + "action.EXPAND", null,
                    context, Audioplayer_1595205360_7c046e71e1_PlaylistManager.class);
                expand.putExtra("com.velvevia.lagu_ebiet_g_ade.lengkap_offline.PlaylistManager.extra.FILES_RES_ID", R.array.song_files);
                expand.putExtra("com.velvevia.lagu_ebiet_g_ade.lengkap_offline.PlaylistManager.extra.TITLES_RES_ID", R.array.song_titles);
                expand.putExtra("com.velvevia.lagu_ebiet_g_ade.lengkap_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.song_descriptions);
                expand.putExtra("com.velvevia.lagu_ebiet_g_ade.lengkap_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.song_track_types);
                expand.putExtra("com.velvevia.lagu_ebiet_g_ade.lengkap_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
                expand.putExtra("com.velvevia.lagu_ebiet_g_ade.lengkap_offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                startService(expand);
            } else {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED
                items.clear();
                // The songs come from the playlist the PlaylistManager holds as current, not from
                // the intent.
                items.addAll(Audioplayer_1595205360_7c046e71e1_PlaylistManager.getCurrentPlaylist().items);
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        // statistics must be set before updateStatisticUi runs, because that method writes into
        // it.
        statistics = (TextView) findViewById(R.id.statistics);
        RecyclerView songList = (RecyclerView) findViewById(R.id.song_list);
        songList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        songList.setAdapter(adapter);
        updateStatisticUi();

        // The service is started as well as bound, so it keeps running after unbindService in
        // onDestroy until it is stopped.
        startService(new Intent("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter(Audioplayer_1595205360_7c046e71e1_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(Audioplayer_1595205360_7c046e71e1_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(Audioplayer_1595205360_7c046e71e1_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load request, so the answer to that request cannot
        // arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1595205360_7c046e71e1_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops playlist broadcasts from reaching this finished activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * Tags are read on a worker thread; the result reaches the UI thread through the
     * AudioplayerInfo* callbacks.
     */
    void showTrackInfo(final AudioItem item) {
        // 3: progress dialog
        showDialog(3);
        // The reference is copied once, so the worker uses one service reference even if
        // onServiceDisconnected clears the field meanwhile.
        final AudioCacheService cache = cacheService;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Without a bound service or a playable cached file there are no tags to read.
                // Only the item is then handed to AudioplayerInfoRunnable on the UI thread.
                if (cache == null || !cache.isReadyForPlayback(item.location)) {
                    runOnUiThread(new AudioplayerInfoRunnable(Audioplayer_1595205360_7c046e71e1.this, item));
                    return;
                }
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(cache.getLocalPath(item.location));
                    // Tags are read on this worker thread. Only the finished TrackInfo is posted
                    // to the UI thread, where AudioplayerInfoCallback receives it.
                    final TrackInfo info = new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AudioplayerInfoCallback(Audioplayer_1595205360_7c046e71e1.this, item).onTrackInfo(info);
                        }
                    });
                } catch (RuntimeException e) {
                    // A file the retriever cannot open ends up here, and the error runnable runs
                    // on the UI thread.
                    runOnUiThread(new AudioplayerInfoErrorRunnable(Audioplayer_1595205360_7c046e71e1.this));
                } finally {
                    try {
                        // The retriever is released after both success and failure.
                        retriever.release();
                    } catch (IOException e) {
                        // nothing left to free
                    }
                }
            }
        }).start();
    }

    /**
     * extractMetadata gives null for a missing tag, so TrackInfo gets an empty string in its
     * place.
     */
    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    void download(AudioItem item) {
        // Long presses made before the service is bound do nothing.
        if (cacheService != null) {
            // Each press gets a new Downloader, which reports back through
            // AudioplayerDownloadCallback.
            new Downloader(this, cacheService).download(item, new AudioplayerDownloadCallback(this, item));
        }
    }

    void addDownloadedItems(AudioItem item, DownloadResult result) {
        // A null file means no song was cached; for example, a refused start (code -3) gives a
        // null file. In that case only the statistics text is refreshed.
        if (result.file != null) {
            if (!downloadedItems.contains(item)) {
                downloadedItems.add(item);
            }
            // Redraws only this song's row, so it picks up its cache mark.
            adapter.notifyItemChanged(items.indexOf(item));
        }
        updateStatisticUi();
    }

    void updateStatisticUi() {
        // Example: two downloads, no failure and an empty infoTitle give only the downloaded-count
        // line. Each field that is set adds a line below it.
        StringBuilder text = new StringBuilder(getString(R.string.downloaded_count, downloadedItems.size()));
        if (failedItemTitle != null) {
            text.append('\n').append(getString(R.string.failed_item, failedItemTitle));
        }
        if (infoTitle.length() > 0) {
            text.append('\n').append(getString(R.string.now_showing, infoTitle));
        }
        statistics.setText(text);
    }

    void cancelProgressDialog() {
        // The field is null when the dialog was never created or was already cancelled, so
        // repeated calls do nothing.
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Ids 2 and 3 match the showDialog calls and the id of the menu item.
        if (id == 2) {
            // the message is set in onPrepareDialog, each time the dialog opens
            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info)
                .setMessage("")
                .setPositiveButton(android.R.string.ok, null)
                .create();
        } else if (id == 3) {
            // Kept in a field so that cancelProgressDialog can reach it.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.reading_track_info));
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            ((AlertDialog) dialog).setMessage(getString(R.string.track_info_text,
                infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (trackInfoReady) {
            // 2: track info dialog
            menu.add(Menu.NONE, 2, Menu.NONE, R.string.track_info);
        }
        // Returning true shows the menu even when the track info entry is left out.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 2) {
            // Opens the track info dialog. onPrepareDialog refreshes its text from the info fields
            // each time.
            showDialog(2);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
