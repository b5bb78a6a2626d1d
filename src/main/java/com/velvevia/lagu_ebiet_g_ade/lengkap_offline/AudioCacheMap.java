package com.velvevia.lagu_ebiet_g_ade.lengkap_offline;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * The cache items of one cache file, by URI, least recently used first. The services' worker
 * threads read and write a map that the main thread uses too, so every method is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String fromPath, String toPath, boolean deleted);
    }

    /**
     * Stands for "no map"; nothing is ever put in it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int maxItems;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxItems, DeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    /**
     * On Android java.io.tmpdir is the app's cache folder, which needs neither a permission nor a
     * Context.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * The name comes from the whole URI, so distinct URIs get distinct files; the extension is
     * kept for players that go by it.
     */
    public String createLocalPath(String fromUri) {
        String name = UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)).toString();
        String last = fromUri.substring(fromUri.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        if (dot >= 0 && last.length() - dot <= 5) {
            name += last.substring(dot);
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isInCache(String fromUri) {
        return getItem(fromUri).inCache;
    }

    public synchronized String getLocalPath(String fromUri) {
        return getItem(fromUri).localPath;
    }

    public synchronized CacheItem.DownloadState getState(String fromUri) {
        return getItem(fromUri).state;
    }

    public synchronized boolean isReadyForPlayback(String fromUri) {
        CacheItem item = getItem(fromUri);
        return item.inCache && item.localPath.length() > 0 && new File(item.localPath).exists();
    }

    /**
     * A percentage while downloading, else the state; a cached song says so.
     */
    public synchronized String getItemLabel(String fromUri) {
        CacheItem item = getItem(fromUri);
        if (item.state == CacheItem.DownloadState.DOWNLOADING && item.totalBytes > 0) {
            return (item.loadedBytes * 100 / item.totalBytes) + "%";
        }
        if (item.inCache) {
            return "cached";
        }
        return item.state == CacheItem.DownloadState.READY ? "" : item.state.name().toLowerCase();
    }

    public synchronized void setInCache(String fromUri, boolean inCache) {
        put(fromUri).inCache = inCache;
    }

    public synchronized void setLocalPath(String fromUri, String localPath) {
        put(fromUri).localPath = localPath;
    }

    public synchronized void setTotalBytes(String fromUri, long totalBytes) {
        put(fromUri).totalBytes = totalBytes;
    }

    public synchronized void setState(String fromUri, CacheItem.DownloadState state) {
        CacheItem item = put(fromUri);
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, state);
            }
        }
    }

    public synchronized void updateProgress(String fromUri, long loadedBytes, CacheItem.DownloadState state) {
        put(fromUri).loadedBytes = loadedBytes;
        setState(fromUri, state);
    }

    /**
     * Takes the other map's items that this one lacks or does not hold in cache.
     */
    public synchronized void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.entries()) {
            CacheItem own = items.get(entry.getKey());
            if (own == null || !own.inCache) {
                items.put(entry.getKey(), entry.getValue());
                trim();
            }
        }
    }

    /**
     * The plain file format: a properties file with the count and each item's fields under its
     * index, least recently used first.
     */
    public synchronized void write(OutputStream out) throws IOException {
        Properties properties = new Properties();
        int index = 0;
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            properties.setProperty(index + ".uri", entry.getKey());
            properties.setProperty(index + ".state", item.state.name());
            properties.setProperty(index + ".inCache", Boolean.toString(item.inCache));
            properties.setProperty(index + ".localPath", item.localPath);
            properties.setProperty(index + ".loadedBytes", Long.toString(item.loadedBytes));
            properties.setProperty(index + ".totalBytes", Long.toString(item.totalBytes));
            index++;
        }
        properties.setProperty("count", Integer.toString(index));
        properties.store(out, "audio cache");
    }

    public synchronized void read(InputStream in) throws IOException {
        Properties properties = new Properties();
        properties.load(in);
        try {
            int count = Integer.parseInt(properties.getProperty("count", "0"));
            for (int index = 0; index < count; index++) {
                CacheItem item = new CacheItem();
                item.state = CacheItem.DownloadState.valueOf(properties.getProperty(index + ".state"));
                item.inCache = Boolean.parseBoolean(properties.getProperty(index + ".inCache"));
                item.localPath = properties.getProperty(index + ".localPath", "");
                item.loadedBytes = Long.parseLong(properties.getProperty(index + ".loadedBytes", "0"));
                item.totalBytes = Long.parseLong(properties.getProperty(index + ".totalBytes", "0"));
                items.put(properties.getProperty(index + ".uri"), item);
                trim();
            }
        } catch (RuntimeException e) {
            throw new IOException("not an audio cache file", e);
        }
    }

    private synchronized List<Map.Entry<String, CacheItem>> entries() {
        return new ArrayList<>(items.entrySet());
    }

    private CacheItem put(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
            trim();
        }
        return item;
    }

    /**
     * Pushes out the least recently used items past the count; a pushed-out file goes with its
     * item, since nothing would know of it any more.
     */
    private void trim() {
        while (items.size() > maxItems) {
            Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
            items.remove(eldest.getKey());
            CacheItem item = eldest.getValue();
            if (item.inCache && item.localPath.length() > 0) {
                boolean deleted = new File(item.localPath).delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(eldest.getKey(), item.localPath, deleted);
                }
            }
        }
    }
}
