/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each result as a local broadcast. Each step records a PlaylistStatus in a volatile
 * field and also in private SharedPreferences, so other components can poll it through readStatus,
 * isLoading, isSaving and isExpanding. The static current playlist links the actions: a successful
 * load or expand replaces it, expand reads its source from it, and save writes it to a file. A
 * cancel request is handled at once on the calling thread in onStartCommand, which raises flags
 * that the worker checks after loading or expanding.
 */
package com.velvevia.lagu_ebiet_g_ade.lengkap_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1595205360_7c046e71e1_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.velvevia.lagu_ebiet_g_ade.lengkap_offline.Audioplayer_1595205360_7c046e71e1.PlaylistManager";
    /**
     * Extra keys use this shorter prefix, so unlike the action and broadcast names they do not
     * begin with the string getPrefix returns.
     */
    private static final String EXTRA_PREFIX = "com.velvevia.lagu_ebiet_g_ade.lengkap_offline.PlaylistManager";

    private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

    private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + ".action.SAVE";

    private static final String ERROR_BROADCAST = PREFIX + ".broadcast.ERROR";
    private static final String PLAYLIST_LOADED_BROADCAST = PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST = PREFIX + ".broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Read by the load action: newLoadIntent sets it to 0, meaning no age limit, and an intent
     * without it gets a 24-hour limit.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    // key of the status in the shared preferences
    private static final String STATUS_KEY = "STATUS";

    /**
     * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile.
     */
    private volatile boolean cancelled; // if true cancel loading operation
    /**
     * Mirrors the last value passed to setStatus; error and not-loaded broadcasts copy its name,
     * so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load and save; onStartCommand and onDestroy may set its state to CANCEL
     * from the main thread while the worker is still using it.
     */
    private volatile Playlist.PlaylistStorage playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it outlives a single service instance and is shared with any code that calls
     * getCurrentPlaylist or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Reads the status that saveStatus stores in the same preferences file, named PREFIX; if the
     * key is absent the result is UNKNOWN. The stored value is an enum name and is turned back
     * into a status with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS_KEY)) {
                String statusString = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    /**
     * Create an Intent to load a playlist from a file.
     *
     * @param context  Context
     * @param filename playlist filename
     * @return Intent
     */
    static Intent newLoadIntent(Context context, String filename) {
        // The explicit component routes the intent to this service, where onHandleIntent matches
        // it against ACTION_LOAD.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595205360_7c046e71e1_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero age turns off the staleness check in loadPlaylist and overrides the 24-hour
        // default used when the extra is missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getPrefix() {
        // The trailing dot lets callers rebuild action and broadcast names, e.g. getPrefix() +
        // "broadcast.ERROR" equals ERROR_BROADCAST.
        return PREFIX + ".";
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audioplayer_1595205360_7c046e71e1_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1595205360_7c046e71e1_PlaylistManager");
    }

    /**
     * Load the playlist from the given file.
     *
     * @param filename        playlist filename
     * @param maxAgeMillisecs maximum age of the playlist in milliseconds to be still accepted (0 = unlimited)
     * @return the loaded playlist, null if failed
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        long start;
        Playlist playlist = null;
        playlistStorage = new Playlist.PlaylistStorage();
        if (playlistStorage != null) {
            try {
                start = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                // If the storage is still busy, no status is set here and null is returned, so
                // the caller reports the cancel. A failed storage is ERROR_LOADING.
                if (!playlistStorage.isBusy() && !playlistStorage.isFailed()) {
                    // Age is measured from the moment before loading began: start 1,000,000 and
                    // timestamp 900,000 give an age of 100,000, which is STALE with a max age of
                    // 50,000 and accepted with 0.
                    long age = start - playlistStorage.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        // a timestamp in the future counts as stale too
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStorage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist is passed to AudioService here; making it the
                        // current playlist is left to onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStorage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist to filename and ends with SAVED plus a saved broadcast, or with
     * ERROR_SAVING plus an error broadcast. A null playlist or a null or empty filename fails
     * before SAVING is set, and the error broadcast then leaves out a null filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistStorage = new Playlist.PlaylistStorage(playlist);
        if (playlistStorage == null) {
            return;
        }
        try {
            playlistStorage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report true during an
     * expand.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent reaches onHandleIntent, which every broadcast path depends on.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a running storage operation unless the status is saving
        if (status != PlaylistStatus.SAVING && playlistStorage != null && (playlistStorage.isLoading() || playlistStorage.isSaving())) {
            playlistStorage.state = Playlist.PlaylistStorage.Operation.CANCEL;
        }

        // A pending or running expander is cancelled as well, with no exception for saving.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // The cancel is handled here because onStartCommand runs at once on the main thread,
            // while onHandleIntent would only see it after the running request finishes; the
            // intent is still queued and reaches the empty cancel branch there.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistStorage.Operation.CANCEL;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The super call queues every intent for onHandleIntent, a cancel included.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading is true even for
                // a request that then fails.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * (60 * (60 * 1000)));    // 24 hrs
                if (filename != null && !"".equals(filename)) {
                    // loadPlaylist may already have set FRESH and notified AudioService, but the
                    // cancel test below comes first, so a cancelled load never becomes the current
                    // playlist or sends the loaded broadcast.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Report a cancellation that happened while loading
                    if (cancelled ||
                            playlistStorage != null && playlistStorage.isBusy() ||
                            playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set the current playlist
                            setCurrentPlaylist(playlist);

                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            // Receivers get the filename and id; the playlist object itself is
                            // reachable through getCurrentPlaylist, set just above.
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This carries the status loadPlaylist left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // A null or empty filename skips loading entirely.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already set as current; without one it ends in
                // ERROR_EXPANDING with an error broadcast that has no filename and no id.
                final Playlist sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    boolean savePlaylist = false;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false, and
                    // savePlaylist later rejects it with ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        savePlaylist = true;
                    }
                    Playlist playlist;
                    // A cancel raised before this request began is reported here, and no expander
                    // is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, sourcePlaylist.id);
                        playlist = null;
                    } else if (sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.source);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Title, track types, description and mode are copied from the
                                // source, so the expanded playlist keeps them while its tracks
                                // come from the four resource arrays.
                                playlistExpander.title = sourcePlaylist.title;
                                playlistExpander.trackTypes = sourcePlaylist.trackTypes;
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.mode = sourcePlaylist.mode;
                                // Do the expanding operation
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // The expander's own cancel flag wins over a built playlist, so a playlist
                    // finished during a cancel is dropped and the current playlist is left
                    // unchanged.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService and the broadcast are given the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set the current playlist
                            setCurrentPlaylist(playlist);

                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving runs after the expanded broadcast, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        // a cancel before expanding was reported above
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here and again inside savePlaylist; with no current playlist or no filename,
                // ERROR_SAVING replaces it at once.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // See onStartCommand
            }
        }
    }

    /**
     * Save the status into the shared preferences.
     *
     * @param key    key for the status value
     * @param status the status to save
     */
    private void saveStatus(String key, PlaylistStatus status) {
        // Uses the same preferences name as readStatus, so both work on one file.
        SharedPreferences settings = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the value is stored before
                // any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Set and save the current status.
     *
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The saved status is read back by readStatus()
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Sent only after a successful save, and carries the filename.
     */
    private void sendSavedBroadcast(String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always carries the current status name; the filename and the playlist id are added only when
     * they are non-null, so an expand error sends only the id.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
