/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. LOAD reads a PlaylistStorage file, checks its age and keeps the result in
 * the static currentPlaylist. EXPAND rebuilds currentPlaylist from four string-array resources
 * through a PlaylistExpander and can then save it. SAVE writes currentPlaylist to a file. Each
 * step stores a PlaylistStatus both in a volatile field and in private SharedPreferences, so other
 * components read it through getStatus and the is* helpers. CANCEL is acted on in onStartCommand
 * on the main thread, by setting flags that the running handler checks after load or expand
 * returns.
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

public class Audioplayer_1595205152_c5b2ef62a1_PlaylistManager extends IntentService {

    /**
     * Set in onCreate; every broadcast helper uses it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile; it
     * always matches the value last written to prefs by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives this service instance. A successful load or expand sets it, EXPAND
     * and SAVE read it, and setCurrentPlaylist can replace it from outside.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the storage of the current load or save, so a cancel in onStartCommand or onDestroy
     * can set its state to CANCEL.
     */
    private volatile Playlist.PlaylistStorage playlistFile;
    /**
     * Holds the last expander created, so a cancel can reach it; a LOAD also checks it for a
     * cancel.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, by a CANCEL intent; after that, every later load or expand in this
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Shared by request actions and broadcasts, and returned by getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.sampleworks.lagu_ebiet_g_ade.lengkap_offline.Audioplayer_1595205152_c5b2ef62a1.PlaylistManager.";
    // Extras use a shorter prefix than the actions and broadcasts.
    private static final String EXTRA_PREFIX = "com.sampleworks.lagu_ebiet_g_ade.lengkap_offline.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Broadcasts are sent through broadcastManager with CATEGORY_DEFAULT.
     */
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * A LOAD intent without this extra gets one day (86400000 ms); createLoadIntent sends 0, which
     * turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * The status is stored under PREFS_KEY_STATUS as the enum constant's name.
     */
    private static final String PREFS_NAME = "com.sampleworks.lagu_ebiet_g_ade.lengkap_offline.Audioplayer_1595205152_c5b2ef62a1.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1595205152_c5b2ef62a1_PlaylistManager() {
        super("Audioplayer_1595205152_c5b2ef62a1_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent with max age 0, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595205152_c5b2ef62a1_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on every failure path. When load reports cancelled, the status is not changed
     * here and the caller reports the cancel; a failed load is ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
        playlistFile = new Playlist.PlaylistStorage();
        Playlist playlist = null;
        if (playlistFile!=null) {
            try {
                // The time is taken before load, so the time spent loading does not count toward
                // the age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A load that ends busy, for example after a cancel set its state to CANCEL,
                // returns null with the status still LOADING.
                if (playlistFile.isBusy() || playlistFile.isFailed()) {
                    if (playlistFile.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Example: with maxAgeMs 86400000 and a file saved 90000000 ms before now, age is
                // greater than maxAgeMs, so the result is STALE. A future timestamp (age below 0)
                // is also STALE, and a maxAgeMs of 0 or less skips the check.
                long age = now - playlistFile.timestamp;
                if (0<maxAgeMs && (age<0 || maxAgeMs<age)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // This is the only success path: status becomes FRESH and AudioService is told
                // before the caller broadcasts.
                playlist = playlistFile.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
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
     * Reads the stored status, so it works from any context, even when no service instance is
     * running; it returns UNKNOWN if nothing was stored. valueOf throws IllegalArgumentException
     * if the stored text is not an enum name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs!=null && prefs.contains(PREFS_KEY_STATUS)) {
            String status = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Saves only when given a playlist and a non-empty filename. Any other input, or an
     * IOException, ends in ERROR_SAVING and an ERROR broadcast that carries the filename when it
     * is not null.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistStorage(playlist);
            if (playlistFile!=null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here skips the error path below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each change goes to the field and to prefs, so getStatus in other components sees it.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREFS_KEY_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus value) {
        SharedPreferences statusPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != statusPrefs) {
            SharedPreferences.Editor statusEditor = statusPrefs.edit();
            if (null != statusEditor) {
                statusEditor.putString(key, value.name());
                // commit writes synchronously on the calling thread, so the status is stored
                // before any broadcast that follows.
                statusEditor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current status, so setStatus must run before this call; a null
     * filename or id is left out of the intent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null!=filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null!=playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
    }


    /**
     * IntentService runs this on its worker thread, one intent at a time. Each branch sets a
     * starting status, does its work, then sets a final status and sends one or more broadcasts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            String filename;
            long maxAge;
            Playlist playlist;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age defaults to one day.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (null!=filename && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // A cancel is judged only after load returns, and it wins over a loaded
                    // playlist. It is detected by the cancelled flag, a storage still busy, or a
                    // cancelled expander left from an earlier expand.
                    if (cancelled || (null!=playlistFile && playlistFile.isBusy()) || (null!=expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null!=playlist) {
                        Intent intent_loaded;
                        if (null != playlist) {
                            intent_loaded = new Intent();
                            intent_loaded.setAction(ACTION_PLAYLIST_LOADED);
                            intent_loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on success, so a failed load keeps the
                            // previous playlist.
                            currentPlaylist = playlist;
                            intent_loaded.putExtra(EXTRA_FILENAME, filename);
                            intent_loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent_loaded);
                        }
                    } else {
                        Intent intent_not_loaded;
                        intent_not_loaded = new Intent();
                        intent_not_loaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        intent_not_loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        intent_not_loaded.putExtra(EXTRA_STATUS, status.name());
                        intent_not_loaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent_not_loaded);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The status reads EXPANDING even when there is no playlist, until the branch at
                // the end sets ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                int resource_id_files, resource_id_titles, resource_id_descriptions,
                        resource_id_track_types;
                boolean saveAfterExpanding;
                playlist = currentPlaylist;
                if (null!=playlist) {
                    final String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    resource_id_files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    resource_id_titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    resource_id_descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    resource_id_track_types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save needs the extra set and a filename that is not empty. A null filename
                    // passes this check, and savePlaylist then ends it in ERROR_SAVING.
                    saveAfterExpanding =
                            !"".equals(filename)
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (!cancelled) {
                        if (null!=playlist) {
                            Resources resources = getResources();
                            if (null != resources) {
                                // The expander takes the old playlist's id and source, copies its
                                // title, track types, description and mode, then builds a new
                                // playlist from the four arrays.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.source);
                                if (null != expander) {
                                    String[] files = resources.getStringArray(resource_id_files);
                                    String[] titles = resources.getStringArray(resource_id_titles);
                                    String[] descriptions = resources.getStringArray(resource_id_descriptions);
                                    String[] track_types = resources.getStringArray(resource_id_track_types);
                                    expander.title=playlist.title;
                                    expander.trackTypes=playlist.trackTypes;
                                    expander.description=playlist.description;
                                    expander.mode=playlist.mode;
                                    playlist = expander.expand(files, titles, descriptions, track_types).build();
                                } else playlist = null;
                            } else playlist = null;
                        } else playlist = null;
                    } else {
                        // A cancel that came before expanding is reported here, and the playlist
                        // is dropped.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                    }
                    // A cancel during the expand overrides any result and is reported as
                    // CANCELLED_EXPANDING.
                    if (null==expander || !expander.isCancelled()) {
                        if (null!=playlist) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            Intent expanded_intent;
                            expanded_intent = new Intent();
                            expanded_intent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expanded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist before the broadcast.
                            // A requested save follows the EXPANDED broadcast and moves the status
                            // to SAVING, then SAVED or ERROR_SAVING.
                            currentPlaylist = playlist;
                            expanded_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expanded_intent);
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else if (!cancelled) {
                            // a cancel before expanding was reported above
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, and treats a null playlist or filename as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                playlist = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches a load or expand
     * already running on the worker. The CANCEL intent is still passed to super, which queues it,
     * and onHandleIntent then does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null!=playlistFile) {
                    // A storage state of CANCEL is how a running load is asked to stop; the LOAD
                    // branch then treats a busy storage as cancelled.
                    playlistFile.state = Playlist.PlaylistStorage.Operation.CANCEL;
                }
                if (null!=expander) {
                    expander.cancel();
                }
                // stopSelf() takes no start id, so it asks the service to stop whatever intents
                // are still queued.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any intent is handled, so the manager exists before
        // any broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the storage is left alone so the save can finish; otherwise
        // a load or save still in progress is cancelled.
        if (status!=PlaylistStatus.SAVING) {
            if (null != playlistFile) {
                if (playlistFile.isLoading() || playlistFile.isSaving()) {
                    playlistFile.state = Playlist.PlaylistStorage.Operation.CANCEL;
                }
            }
        }
        if (null != expander) {
            // Only an expander that is pending or running is cancelled.
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

}
