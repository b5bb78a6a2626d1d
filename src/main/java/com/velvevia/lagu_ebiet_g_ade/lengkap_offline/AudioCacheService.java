/*
 * Keeps the app's active audio-cache map and coordinates the worker services around it. It loads
 * and saves cache files through AudioCacheLoader and AudioCacheSaver, starts and cancels downloads
 * through FileDownloader, and hands downloads meant for another cache file to AudioCacheUpdater.
 * Requests arrive as onStartCommand actions or as AudioCacheApi calls on the bound instance;
 * results come back as local broadcasts to four inner receivers registered in onCreate, which
 * update the map and re-broadcast AudioCache events. The filenames being loaded, saved or queued,
 * the pending URIs with the foreground download count, and the update and save clocks are shared
 * by all these paths, and a static filename-to-map registry lets a map outlive the switch away
 * from it.
 */
package com.velvevia.lagu_ebiet_g_ade.lengkap_offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works as both a started service and a bound one; the receivers are inner classes that read and
 * change this instance's fields directly, and LocalBroadcastManager delivers to them on the main
 * thread.
 */
public class AudioCacheService extends Service
    implements AudioCacheApi
{
    /**
     * Prepended to a cache filename to form the SharedPreferences key that markNotFound sets and
     * mergeCache reads; once the key is set, mergeCache no longer asks the loader for that file.
     */
    private static final String KEY_PREFIX_NOT_FOUND = "notfound_";

    /**
     * Static, so it is shared by every instance of the service and outlives onDestroy; it stays
     * null until the first putCacheMap, and getCacheMap treats that as "nothing registered".
     * startSave registers a map here before starting the saver, and the merge-and-delete path
     * removes entries directly.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * The active map: every AudioCacheApi method delegates to it and returns a neutral value when
     * it is null. selectCache and the merge-and-delete path replace it, and onDestroy sets it to
     * null.
     */
    private AudioCacheMap cacheMap;
    /**
     * Name of the cache file behind cacheMap; empty until setCurrentCache. It is the fallback
     * filename for the SAVE_CACHE and LOAD_CACHE actions, and download sends it as
     * AUDIO_CACHE_FILENAME so that FileDownloaderReceiver can tell later whether a result belongs
     * to the active cache.
     */
    private String currentFilename = "";
    /**
     * A load waiting for the running save to end: each saver outcome for the tracked file starts a
     * load for it when it is non-empty and then clears it, and loadCache clears it when it starts
     * that same file.
     */
    private String queuedFilename = "";
    /**
     * File whose load is in flight; loadCache refuses to start it again. It is cleared by a LOADED
     * for the current file, and by CANCELLED, FILE_NOT_FOUND or ERROR for this same file.
     */
    private String loadingFilename;
    /**
     * File whose save is in flight; startSave refuses to start it again, and
     * AudioCacheSaverReceiver acts only on results whose FILENAME equals it and then clears it.
     */
    private String savingFilename;
    /**
     * hasChanged compares these two millisecond clocks. lastUpdateTime moves on every status
     * change and after a load or merge; lastSaveTime moves only when the tracked save reports
     * SAVED, and then to saveStartTime, so a change made while that save ran still counts.
     */
    private long lastSaveTime;
    private long lastUpdateTime;
    /**
     * Example: an update at t=100, a save starting at t=200, another update at t=250, and SAVED
     * arriving at t=300. lastSaveTime becomes 200, so hasChanged sees 250 > 200 and a later
     * saveIfChanged writes again.
     */
    private long saveStartTime;
    /**
     * Downloads that showForeground counted. Each tracked completion, cancel or error decrements
     * it; once it reaches zero or below it is clamped to 0, a save is requested when needed, and
     * the foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * When non-null, receives every status change right after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private StatusListener externalStatusListener;

    /**
     * Given to every map this service creates or adopts. A deletion the map reports becomes a
     * DELETED broadcast; a failed one becomes an ERROR broadcast whose message names the target
     * path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromPath, String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromPath, toPath);
            } else {
                broadcastErrorMessage(fromPath, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Attached to the active map. Each state change stamps lastUpdateTime, which is what makes
     * hasChanged true, and is re-broadcast as STATUS_CHANGE with the state name and the URI.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.DownloadState status) {
            lastUpdateTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.STATUS", status.name());
            intent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FILE", fromUri);

            // Relies on onCreate having set localBroadcastManager; onCreate attaches this listener
            // only after that assignment.
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);

            // give others a headsup incase they want to show status
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * The first AudioCacheMap constructor argument wherever this app creates a map.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * A null or empty filename is ignored. A null cache removes the entry, so the same call both
     * registers and unregisters a map; the registry itself is created on first use.
     */
    public static void putCacheMap(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an unregistered name, or before any registration;
     * selectCache reads null as "this file still has to be loaded".
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                cache = cacheMaps.get(filename);
            }
        }
        return cache;
    }

    /**
     * Writes to this class's private preferences file; apply commits asynchronously. It is called
     * after a merge-and-delete has removed a file, and when the loader reports a file to merge as
     * missing. A null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            String key = KEY_PREFIX_NOT_FOUND + filename;
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edits = prefs.edit();
                if (edits != null) {
                    edits.putBoolean(key, true);
                    edits.apply();
                }
            }
        }
    }


    /**
     * The order matters: localBroadcastManager is set first because the status listener and all
     * four receiver registrations use it. The receivers are registered before any request can be
     * handled, so results for work started in onStartCommand always find a listener.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // local broadcast manager
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // notification manager & channel
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26. The id "audio_cache" must match the one
        // getNotificationBuilder uses, or the download notification has no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            this.notificationManager.createNotificationChannel(channel);
        }

        // initialize cache map
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // The first map has no filename. setCurrentCache later either merges it into a
            // registered map or replaces it through selectCache.
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // Maps adopted later get the listener again in selectCache and in the merge-and-delete
        // path; onDestroy detaches it.
        cacheMap.statusListener = statusListener;

        // update status receiver
        if (this.updaterReceiver == null) {
            // Results from AudioCacheUpdater for downloads that FileDownloaderReceiver forwarded
            // because they belong to another cache file.
            IntentFilter statusFilter = new IntentFilter("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCacheUpdater.broadcast.SAVED");
            statusFilter.addAction("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCacheUpdater.broadcast.CANCELLED");
            statusFilter.addAction("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCacheUpdater.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                // Registers the AudioCacheUpdaterReceiver to start receiving broadcasts
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, statusFilter);
            }
        }

        // download status receiver
        if (this.downloaderReceiver == null) {
            IntentFilter statusFilter = new IntentFilter("com.example.lagu_ebiet_g_ade.lengkap_offline.FileDownloader.broadcast.DOWNLOADED");
            statusFilter.addAction("com.example.lagu_ebiet_g_ade.lengkap_offline.FileDownloader.broadcast.DOWNLOADING");
            statusFilter.addAction("com.example.lagu_ebiet_g_ade.lengkap_offline.FileDownloader.broadcast.PROGRESS");
            statusFilter.addAction("com.example.lagu_ebiet_g_ade.lengkap_offline.FileDownloader.broadcast.CANCELLED");
            statusFilter.addAction("com.example.lagu_ebiet_g_ade.lengkap_offline.FileDownloader.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                // Registers the FileDownloaderReceiver to start receiving broadcasts
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, statusFilter);
            }
        }

        // load receiver
        if (this.loaderReceiver == null) {
            IntentFilter statusFilter = new IntentFilter("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCacheLoader.broadcast.LOADED");
            statusFilter.addAction("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            statusFilter.addAction("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCacheLoader.broadcast.CANCELLED");
            statusFilter.addAction("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCacheLoader.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                // Registers the AudioCacheLoaderReceiver to start receiving broadcasts
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, statusFilter);
                // Loading and saving names start as "" rather than null, so the equals checks in
                // loadCache, startSave and the receivers compare against a real string.
                this.loadingFilename = "";
            }
        }

        // saver receiver
        if (this.saverReceiver == null) {
            IntentFilter statusFilter = new IntentFilter("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCacheSaver.broadcast.SAVED");
            statusFilter.addAction("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCacheSaver.broadcast.CANCELLED");
            statusFilter.addAction("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCacheSaver.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                // Registers the AudioCacheSaverReceiver to start receiving broadcasts
                this.localBroadcastManager.registerReceiver(this.saverReceiver, statusFilter);
                this.savingFilename = "";
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first, so no result can change state during teardown. A pending
     * save is then started under currentFilename, and only after that are the listeners detached
     * and the field cleared. The map stays in the static registry, so the saver can still reach
     * it.
     */
    @Override
    public void onDestroy() {
        // stop download status receiver
        if (this.downloaderReceiver != null) {
            // Unregisters the receiver for download events to stop listening for download events.
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        // stop saver receiver
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing savingFilename just before saveIfChanged lets startSave run even when a
            // save of currentFilename is already in progress.
            this.savingFilename = "";
        }
        // stop load receiver
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        // stop update status receiver
        if (this.updaterReceiver != null) {
            // Unregisters the receivers for update events to stop listening for events.
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // request a save
        saveIfChanged();
        // detach listeners from the cache
        if (this.cacheMap != null) {
            // The map may stay reachable through cacheMaps, so its listeners are cleared to stop
            // callbacks into this destroyed instance.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    /**
     * Dispatches on the action name. START only brings the service up, and SET_ITEM is accepted
     * but handled elsewhere. With START_NOT_STICKY the system does not recreate the service after
     * killing it unless new start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.action.START")) {
            // nothing
        } else if (action.equals("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename; when both are empty,
            // startSave receives an empty name and does nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED true, the save is skipped unless a status change happened after
            // the start time of the last tracked save that completed.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // loadCache still ignores an empty name and a file that is already loading.
            loadCache(filename);
        } else if (action.equals("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.action.SET_ITEM")) {
            // nothing : handled in updater service
        } else if (action.equals("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped; with no network, or no active map, nothing is queued
            // and the caller hears nothing.
            this.download(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FROM_URI");
            this.deleteFromCache(fromUri);
        }
        // The DELETE result is not reported; deletion outcomes arrive later as DELETED or ERROR
        // broadcasts.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this same instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    // operate on group cache
    final void loadCache(String filename) {
        // we only have one cache loading/saving at a time
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            // notify
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            // Starts AudioCacheLoader for the file; its outcome comes back to
            // AudioCacheLoaderReceiver. The guard only blocks a repeat of the same file: loading A
            // and then B sets loadingFilename to B, so A's later CANCELLED or ERROR no longer
            // matches and is dropped.
            serviceIntent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FILENAME", filename);
            this.loadingFilename = filename;
            startService(serviceIntent);
            // This load fulfils the queued request, so it is not started a second time when a save
            // ends.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Saves the active map under the given name; startSave applies the guards and registers the
     * map.
     */
    private void saveCache(String filename) {
        // we only have one cache loading/saving at a time
        startSave(filename, cacheMap);
    }

    /**
     * Has cache been modified since last save ?
     */
    private boolean hasChanged() {
        // Strictly greater: an update in the same millisecond as the save start counts as already
        // saved.
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Start a cache saving operation.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        // we only have one save occuring at a time
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(this.savingFilename)) {
            // The guard blocks only a second save of the same file. A save of another file still
            // starts and replaces savingFilename, so the older save's SAVED no longer matches and
            // does not move lastSaveTime.
            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            // put in global map : the saver needs a cache map first
            putCacheMap(filename, cache);
            serviceIntent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FILENAME", filename);
            this.savingFilename = filename;
            // Taken before the saver starts, so any update while it runs stays newer than
            // lastSaveTime.
            this.saveStartTime = System.currentTimeMillis();
            // On API 26 and above this goes through startForegroundService, so the saver can start
            // while the app is in the background, provided it promotes itself to the foreground.
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    /**
     * Request a save operation if cache has changed.
     */
    private void saveIfChanged() {
        // Saves under currentFilename; while no cache has been named, startSave gets an empty name
        // and nothing is written.
        if (hasChanged()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Set the current (active) global audio cache.
     */
    private void selectCache(String filename, boolean merge) {
        // global cache
        AudioCacheMap localCache = getCacheMap(filename);
        // With no registered map, an empty map becomes active at once and is registered before the
        // load starts. When LOADED later arrives for this file, selectCache runs again with merge
        // true: if the registered map is then a different object, the active map is handed to its
        // merge before it is adopted.
        if (localCache == null) {
            this.cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            this.cacheMap.statusListener = statusListener;
            putCacheMap(filename, this.cacheMap);
            loadCache(filename);
        } else {
            localCache.deleteListener = deleteListener;
            localCache.statusListener = statusListener;
            // merge is true from LOADED and from setCurrentCache when no file was current; it is
            // false when switching away from a named cache, whose map has already been registered
            // and sent to save.
            if (merge) {
                if (this.cacheMap != null && localCache != this.cacheMap) {
                    localCache.merge(this.cacheMap);
                }
            }
            this.cacheMap = localCache;
        }
        currentFilename = filename;
    }

    // services
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built once and reused, so the foreground notification and the progress updates share one
     * builder; setContentText changes that shared state, which is why download resets the text to
     * "" before building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            // Low-key, ongoing and without a timestamp; setOnlyAlertOnce keeps the frequent
            // progress re-posts from alerting again.
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * The first call promotes the service; later calls reuse the same notification id, which
     * progress updates also post to, so one notification is updated in place. Example: two
     * downloads give activeDownloads 2 and one visible notification.
     */
    private void showForeground(Notification notification) {
        this.activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Set in onCreate. Every broadcast here is in-process through this manager, so only receivers
     * registered in this app receive them.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Like the other broadcast helpers below, it sends an AudioCache action with CATEGORY_DEFAULT
     * and the keys a listener needs to find its item.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when no download is needed because the cached file is already on disk; the state is set
     * to READY just before.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the message and the file, unlike broadcastError.
     */
    final void broadcastErrorMessage(String file, String error) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FILE", file);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic failure: FILE is empty and there is no ERROR_MESSAGE, so listeners cannot tell which
     * item failed. It is used for loader and saver failures and for downloader errors without
     * text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both after a normal load and after a merge-and-delete, so any list showing the cache
     * refreshes in either case.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Keyed by cache filename, not URI; it reports a cancelled load or save.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each receiver field is non-null while registered: onCreate registers only when the field is
     * null, and onDestroy unregisters and nulls it.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs whose results should release the foreground count. It is null whenever empty: each
     * removal site resets it to null, and isPending copes with null.
     */
    private Set<String> pendingUrls;

    /**
     * Null-safe for both the set and the URI.
     */
    final boolean isPending(String fromUri) {
        return this.pendingUrls != null && fromUri != null && this.pendingUrls.contains(fromUri);
    }

    /**
     * The set ignores duplicates, so a URI added by download and again on DOWNLOADING is held
     * once, while activeDownloads counts only the calls that went through download.
     */
    private void addPending(String fromUri) {
        if (this.pendingUrls == null) {
            this.pendingUrls = new ArraySet<String>();
        }
        this.pendingUrls.add(fromUri);
    }

    /**
     * Handle broadcasts from the updater service
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * The URI arrives under KEY, which FileDownloaderReceiver sets when forwarding. For all
         * three actions a pending URI is removed and the foreground count released; a non-pending
         * URI still gets a DOWNLOADED broadcast on SAVED, but nothing for CANCELLED or ERROR.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Gets the status from the Intent's extended data, and chooses the appropriate action
            String action = intent.getAction();
            if ("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.AUTOPLAY", false);
                    // The autoplay intent fires before DOWNLOADED is broadcast; a cancelled
                    // PendingIntent is ignored.
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // nothing
                            }
                        }
                    }
                    // Checked before the removal below; removing first would make every URI look
                    // untracked and the count would never drop.
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            // remove from pending urls
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // stop foreground
                        activeDownloads--;
                        // Clamping covers a URI that became pending only through DOWNLOADING,
                        // without download counting it: the count goes from 0 to -1, is reset to
                        // 0, and the save and stopForeground still happen.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // request save if cache has changed
                            saveIfChanged();
                            // Passing true also removes the notification.
                            stopForeground(true);
                        }
                    } else {
                        // not pending here, still report the download
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancel or error for a URI not pending here changes nothing and broadcasts
                    // nothing.
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            // remove from pending urls
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // stop foreground
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // request save if cache has changed
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            // remove from pending urls
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // stop foreground
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // request save if cache has changed
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Downloader results carry AUDIO_CACHE_FILENAME, the cache that was current when download
         * asked for them. A result changes the active map when that name still matches, or when
         * the active map already reports the URI ready for playback. The action tests are separate
         * ifs, but an intent has one action, so only one branch runs.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Gets the status from the Intent's extended data, and chooses the appropriate action
            String action = intent.getAction();

            boolean updateNotification = false;

            String audioCacheFilename = intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.AUDIO_CACHE_FILENAME");
            // Example: a download is started with cache "a" active, then the user switches to "b".
            // DOWNLOADED arrives naming "a", so isCurrent is false; "b"'s map changes only if it
            // reports the URI ready, and the result is forwarded to AudioCacheUpdater for "a".
            boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

            if ("com.example.lagu_ebiet_g_ade.lengkap_offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isReadyForPlayback(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.TO_PATH");
                        cacheMap.setState(fromUri, CacheItem.DownloadState.DOWNLOADING);
                        // Marks the URI pending even when this instance did not start it, without
                        // touching activeDownloads.
                        addPending(fromUri);

                        Intent notificationIntent = new Intent();
                        // Re-sent in the AudioCache namespace so listeners need to watch only this
                        // service.
                        notificationIntent.setAction("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.broadcast.DOWNLOADING");
                        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notificationIntent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FROM_URI", fromUri);
                        notificationIntent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.TO_PATH", toPath);

                        localBroadcastManager.sendBroadcast(notificationIntent);
                    }
                }
            }
            if ("com.example.lagu_ebiet_g_ade.lengkap_offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Uses the same acceptance test as DOWNLOADING; a result the active map does
                    // not accept still reaches the forwarding step below when it belongs to
                    // another cache.
                    if (isCurrent || cacheMap.isReadyForPlayback(fromUri)) {

                        String toPath = intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.TO_PATH");

                        cacheMap.setInCache(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.DownloadState.DOWNLOADED);
                        // autoplay if necessary
                        boolean autoPlay = intent.getBooleanExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // nothing
                                }
                            }
                        }
                        // stop foreground only if it is our job
                        if (isCurrent || isPending(fromUri)) {
                            updateNotification = true;
                        }
                        // The URI is removed whether or not the count is released, and only after
                        // isPending was read above.
                        if (pendingUrls != null) {
                            // remove from pending urls
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Sent after the map has been marked cached, so listeners that query the
                        // service on this broadcast see the new state.
                        broadcastDownloaded(fromUri, toPath);
                        if (updateNotification) {
                            // stop foreground
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // request save if cache has changed
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download for another cache file is passed on whether or not the active map
                    // took it above; the updater's SAVED then returns to
                    // AudioCacheUpdaterReceiver, which broadcasts DOWNLOADED and releases the
                    // count if the URI is still pending.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.TO_PATH");

                        // All three values must be non-empty; otherwise the download is recorded
                        // nowhere else.
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty()
                            ) {
                            // pass on to AudioCacheUpdater to record the download in its cache
                            Intent serviceIntent = new Intent("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // All downloader extras, AUTOPLAY and AUTOPLAY_INTENT among them,
                                // are copied first; the explicit puts below then set KEY and PATH,
                                // the names the updater's broadcasts use.
                                serviceIntent.putExtras(intent.getExtras());
                            }

                            serviceIntent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            serviceIntent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.PATH", toPath);

                            // Goes through startForegroundService on API 26 and above, as for the
                            // saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            if ("com.example.lagu_ebiet_g_ade.lengkap_offline.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isReadyForPlayback(fromUri)) {
                        // Both values default to 0 when missing and are narrowed to int for the
                        // progress bar.
                        long progress = intent.getLongExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.TOTAL_BYTES", 0);

                        // Shows only the file's name: "dir/song.mp3" gives "song.mp3". A backslash
                        // is tried only when no slash is found, and a path with neither is shown
                        // whole.
                        String file = "";
                        String path = intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.TO_PATH");
                        if (path != null) {
                            file = path;
                            int lastSep = file.lastIndexOf('/');
                            if (lastSep < 0) {
                                lastSep = file.lastIndexOf('\\');
                            }
                            if (lastSep >= 0) {
                                file = file.substring(lastSep + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                            .setContentText(file)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                        // Uses the foreground notification's id, so it updates that notification
                        // rather than adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.example.lagu_ebiet_g_ade.lengkap_offline.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isReadyForPlayback(fromUri)) {

                        // The state is set even for a download that is then ignored; ignore is
                        // simply the opposite of updateNotification.
                        cacheMap.setState(fromUri, CacheItem.DownloadState.CANCELLED);
                        boolean ignore = false;
                        if (isCurrent || isPending(fromUri)) {
                            updateNotification = true;
                        } else {
                            ignore = true;
                        }
                        // Only downloads this service tracks lose their pending entry and release
                        // the count.
                        if (!ignore) {
                            if (pendingUrls != null) {
                                // remove from pending urls
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            if (updateNotification) {
                                // stop foreground
                                activeDownloads--;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    // request save if cache has changed
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }
            if ("com.example.lagu_ebiet_g_ade.lengkap_offline.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The downloader's message, when present, is re-sent under ERROR_MESSAGE with
                    // the URI as FILE; without one, a generic error with an empty FILE is sent.
                    if (isCurrent || cacheMap.isReadyForPlayback(fromUri)) {

                        // The state and the error broadcast are set whether or not the download is
                        // tracked here; only the bookkeeping below depends on it.
                        cacheMap.setState(fromUri, CacheItem.DownloadState.ERROR);
                        String errorMessage = intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Same tracking rule as for CANCELLED: untracked URIs leave pendingUrls
                        // and activeDownloads unchanged.
                        boolean ignore = false;
                        if (isCurrent || isPending(fromUri)) {
                            updateNotification = true;
                        } else {
                            ignore = true;
                        }
                        if (!ignore) {
                            if (pendingUrls != null) {
                                // remove from pending urls
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            if (updateNotification) {
                                // stop foreground
                                activeDownloads--;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    // request save if cache has changed
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * LOADED has two meanings: a normal load of the current file, or, with MERGE_AND_DELETE, a
         * file that mergeCache asked to fold into the current cache. The failure actions are
         * likewise split on that flag.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Gets the status from the Intent's extended data, and chooses the appropriate action
            String action = intent.getAction();
            if ("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.MERGE_AND_DELETE", false);
                    // A merge never targets the current file. It needs the loaded map to be
                    // registered under the filename; if it is not, nothing happens and no
                    // broadcast is sent.
                    if (mergeAndDelete) {
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap localCache = getCacheMap(filename);
                            // Example: current "main", mergeCache("old"). The map for "old"
                            // receives main's entries, becomes active and is registered as "main";
                            // the "old" file is deleted, marked not-found, and dropped from the
                            // registry.
                            if (localCache != null) {
                                if (localCache != null) {
                                    localCache.deleteListener = deleteListener;
                                    localCache.statusListener = statusListener;
                                    if (localCache != cacheMap) {
                                        if (cacheMap != null) {
                                            localCache.merge(cacheMap);
                                        }
                                    }
                                    cacheMap = localCache;
                                    // If currentFilename is empty, putCacheMap ignores this and
                                    // the adopted map stays unregistered.
                                    putCacheMap(currentFilename, cacheMap);
                                }
                                // success : now delete file
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file != null && file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                            // result is not needed
                                        }
                                    }).execute(path);
                                }
                                // mark it as not loaded
                                markNotFound(AudioCacheService.this, filename);

                                // remove from in-memory map
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }

                                // report so list is updated
                                lastUpdateTime = System.currentTimeMillis();
                                // The merged map was stamped as changed just above, so the next
                                // saveIfChanged or ONLY_IF_CHANGED save writes it under
                                // currentFilename.
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A LOADED for a file that is no longer current is dropped.
                        if (filename.equals(currentFilename)) {
                            // With merge true, the registered map for this file is adopted, and
                            // the active map is handed to its merge when they differ.
                            selectCache(filename, true);

                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            // report
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            // Cleared only here for a successful load, after the broadcast has
                            // been sent.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FILENAME");
                // Only the load being tracked is reported; a stale cancel is dropped.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.MERGE_AND_DELETE", false);
                // A missing file is remembered only for merges, so mergeCache will not ask for it
                // again; for a normal load it becomes a generic error. markNotFound ignores a null
                // name.
                if (mergeAndDelete) {
                    // remember
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.MERGE_AND_DELETE", false);
                // A merge error is not remembered, so a later mergeCache for the same file tries
                // again.
                if (mergeAndDelete) {
                    // error means something else than just not found
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Results count only when FILENAME equals savingFilename, so a save that a newer one
         * replaced is ignored. Each of the three outcomes clears savingFilename and then starts
         * any queued load.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Gets the status from the Intent's extended data, and chooses the appropriate action
            String action = intent.getAction();
            // Only SAVED moves lastSaveTime; after a cancel or error, hasChanged stays as it was
            // and a later save retries.
            if ("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = saveStartTime;
                    Intent notificationIntent = new Intent();
                    notificationIntent.setAction("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCache.broadcast.SAVED");
                    notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notificationIntent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(notificationIntent);
                    savingFilename = "";
                    // The queued load starts only once the save has ended, whether it succeeded,
                    // was cancelled or failed; savingFilename is already clear by then.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.example.lagu_ebiet_g_ade.lengkap_offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /////////////
    // Methods from interface AudioCacheApi
    ////////////////////



    @Override
    public final String getAudioCacheDir() {
        // Like the other AudioCacheApi delegates, this returns a neutral value ("" here, false, or
        // CacheItem.empty()) when no map is active, as after onDestroy.
        String audioCacheDir = "";
        if (cacheMap != null) {
            audioCacheDir = cacheMap.getDirectory();
        }
        return audioCacheDir;
    }

    @Override
    public final void setInCache(String fromUri, boolean showStatus) {
        if (cacheMap != null) {
            cacheMap.setInCache(fromUri, showStatus);
        }
    }

    @Override
    public final boolean isReadyForPlayback(String fromUri) {
        boolean readyForPlayback = false;
        if (cacheMap != null) {
            readyForPlayback = cacheMap.isReadyForPlayback(fromUri);
        }
        return readyForPlayback;
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        // Never returns null from this side: without a map it gives CacheItem.empty().
        CacheItem item;
        if (cacheMap != null) {
            item = cacheMap.getItem(fromUri);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    @Override
    public final boolean isInCache(String fromUri) {
        boolean isInCache = false;
        if (cacheMap != null) {
            isInCache = cacheMap.isInCache(fromUri);
        }
        return isInCache;
    }

    /**
     * Get the local file path for URI
     * Note : the file may not exist !
     */
    @Override
    public final String getLocalPath(String fromUri) {
        String localPath = "";
        if (cacheMap != null) {
            localPath = cacheMap.getLocalPath(fromUri);
        }
        return localPath;
    }

    @Override
    public final String getItemLabel(String fromUri) {
        String label = "";
        if (cacheMap != null) {
            label = cacheMap.getItemLabel(fromUri);
        }
        return label;
    }

    /**
     * Queue a download of a URI into the cache, unless it is already cached or pending.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // A pending URI returns true at once, ignoring overwrite and the autoplay request.
        // Otherwise the method returns true when the file is already on disk or the download is
        // queued, and false when there is no map, the URI is empty, or there is no network.
        if (isPending(fromUri)) {
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A map entry alone is not enough: if it says cached but the file is gone, the code
            // falls through and downloads again.
            if (!overwrite && cacheMap.isInCache(fromUri)) {
                String toPath = cacheMap.getLocalPath(fromUri);
                if (new File(toPath).exists()) {
                    // nothing to do but to "downloaded" !
                    cacheMap.setState(fromUri, CacheItem.DownloadState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            // Without a network nothing changes, not even the state, and false is returned.
            if (NetworkUtils.isNetworkAvailable()) {
                cacheMap.setState(fromUri, CacheItem.DownloadState.QUEUED);
                // issue download
                new File(cacheMap.getDirectory()).mkdirs();
                // The directory is created first; the new path is stored in the map and TO_PATH is
                // read back from it.
                String localPath = cacheMap.createLocalPath(fromUri);
                // update map
                cacheMap.setLocalPath(fromUri, localPath);
                // request operation start
                Intent serviceIntent = new Intent(this, FileDownloader.class);
                serviceIntent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FROM_URI", fromUri);
                serviceIntent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.TO_PATH", cacheMap.getLocalPath(fromUri));
                serviceIntent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.ACCEPT_HEADER", "audio/*");
                serviceIntent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.AUTOPLAY", autoPlay);
                // Captured now; FileDownloaderReceiver compares it with currentFilename when
                // results arrive, to decide whether they belong to the active cache.
                serviceIntent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                serviceIntent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    serviceIntent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                serviceIntent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.OVERWRITE", false);
                ArrayList<String> banMimeList = new ArrayList<String>();
                banMimeList.add("text/html");
                serviceIntent.putStringArrayListExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.UNACCEPTABLE_MIME_TYPES", banMimeList);
                // The downloader is started with startService; this service goes to the foreground
                // itself right after, through showForeground.
                startService(serviceIntent);
                // show activity
                Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
                // Foreground starts only once a download is queued, and counts it as running.
                showForeground(notification);
                // add to pending
                addPending(fromUri);
                // One foreground count and one pending entry per queued download; both are
                // released by the tracked DOWNLOADED, CANCELLED or ERROR result.
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean deleteFromCache(String fromUri) {
        // Returns true once a delete has started, when the file was already gone, or when no path
        // is recorded, before any result arrives. It returns false when there is no map, or the
        // URI is empty or not cached. A local delete needs no network.
        boolean success = false;
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (cacheMap.isInCache(fromUri)) {
                    final String toPath = cacheMap.getLocalPath(fromUri);
                    // The result updates the map the song was deleted from, even after a switch
                    // or onDestroy.
                    final AudioCacheMap deletedFrom = cacheMap;
                    if (toPath != null && toPath.length() > 0) {
                        // With the file already gone, the map is updated at once and no DELETED
                        // broadcast is sent.
                        if (new File(toPath).exists()) {
                            // FileDeleteTask runs the delete off this call and reports back
                            // through the listener, which updates deletedFrom and broadcasts.
                            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onDeleteResult(boolean success) {
                                    if (success) {
                                        // change status in Map
                                        deletedFrom.setInCache(fromUri, false);
                                        deletedFrom.setState(fromUri, CacheItem.DownloadState.READY);
                                        broadcastDeleted(fromUri, toPath);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                    }
                                }
                            }).execute(toPath);
                        } else {
                            // nothing to do but to "deleted" !
                            cacheMap.setInCache(fromUri, false);
                            // Unlike the listener above, this updates whatever map is active now,
                            // which is the same map because it runs synchronously.
                            cacheMap.setState(fromUri, CacheItem.DownloadState.READY);
                        }
                    }
                    // assume it works
                    success = true;
                }
            }
        }
        return success;
    }

    @Override
    public final void updateProgress(String fromUri, int loadedBytes, CacheItem.DownloadState state) {
        // Without an active map, this and the two setters below drop the update.
        if (cacheMap != null) {
            cacheMap.updateProgress(fromUri, loadedBytes, state);
        }
    }

    @Override
    public final void setTotalBytes(String fromUri, int totalBytes) {
        if (cacheMap != null) {
            cacheMap.setTotalBytes(fromUri, totalBytes);
        }
    }

    @Override
    public final void setState(String fromUri, CacheItem.DownloadState state) {
        if (cacheMap != null) {
            cacheMap.setState(fromUri, state);
        }
    }

    @Override
    public final boolean startDownload(String fromUri) {
        // No overwrite and no autoplay; the result is that of download.
        return download(fromUri, false, false, null);
    }

    @Override
    public final void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING items get a cancel request; the outcome arrives later as a
        // FileDownloader CANCELLED broadcast, handled in FileDownloaderReceiver. The request
        // carries currentFilename, which may differ from the cache the download was started under.
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.DownloadState state = cacheMap.getState(fromUri);
                if (state == CacheItem.DownloadState.QUEUED || state == CacheItem.DownloadState.DOWNLOADING) {
                    Intent serviceIntent = new Intent("com.example.lagu_ebiet_g_ade.lengkap_offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    // add params
                    serviceIntent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FROM_URI", fromUri);
                    serviceIntent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.TIMESTAMP", System.currentTimeMillis());
                    serviceIntent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(serviceIntent);
                }
            }
        }
    }

    /**
     * Set the current file caching
     */
    @Override
    public final void setCurrentCache(String filename) {
        // Three cases. The same name changes nothing. With a named current cache, its map is
        // registered and a save started, then selectCache(filename, false) adopts or loads the new
        // one. With no name yet, selectCache(filename, true) adopts a registered map and merges
        // the unnamed one into it. With no map at all, the code goes straight to
        // selectCache(filename, false).
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                // save current map first
                if (currentFilename != null && currentFilename.length() > 0) {
                    // put in global map
                    putCacheMap(currentFilename, cacheMap);
                    // ask cache to be saved
                    saveCache(currentFilename);
                } else {
                   // The unnamed starting map has nothing to save, so the new map is selected with
                   // merge true and the method returns.
                   selectCache(filename, true);
                   return;
                }
            }
            // new map is active immediately
            selectCache(filename, false);
        }
    }

    @Override
    public final void mergeCache(String filename) {
        // Asks the loader for the file with MERGE_AND_DELETE; AudioCacheLoaderReceiver then merges
        // it into the active cache and deletes the file.
        if (filename.length() > 0) {
            boolean alreadyNotFound = false;
            if (filename != null && filename.length() > 0) {
                String key = KEY_PREFIX_NOT_FOUND + filename;
                SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
                if (prefs != null) {
                    alreadyNotFound = prefs.getBoolean(key, false);
                }
            }
            // Files marked not-found and the current file are skipped, so a merged or missing file
            // is not requested again.
            if (!alreadyNotFound && !filename.equals(currentFilename)) {
                // notify
                Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.FILENAME", filename);
                // indicates we'll want to merge results into current cache
                serviceIntent.putExtra("com.example.lagu_ebiet_g_ade.lengkap_offline.extra.MERGE_AND_DELETE", true);
                startService(serviceIntent);
            }
        }
    }

}
