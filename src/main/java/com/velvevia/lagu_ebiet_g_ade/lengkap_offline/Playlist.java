package com.velvevia.lagu_ebiet_g_ade.lengkap_offline;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Playlist {
    public String id = "";
    public String source = "";
    public String title = "";
    public String trackTypes = "";
    public String description = "";
    public String mode = "";
    public final List<AudioItem> items = new ArrayList<>();

    /**
     * Reads and writes a playlist file in the app's files dir. The PlaylistManagers cancel it from
     * the main thread while their worker thread loads, so state is volatile.
     */
    public static class PlaylistStorage {

        public enum Operation {
            NONE, LOAD, SAVE, CANCEL
        }

        public volatile Operation state = Operation.NONE;
        /**
         * When the file was saved.
         */
        public long timestamp;
        private boolean failed;
        private Playlist playlist;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == Operation.LOAD;
        }

        public boolean isSaving() {
            return state == Operation.SAVE;
        }

        /**
         * A cancelled operation leaves the state at CANCEL, so it still counts as busy.
         */
        public boolean isBusy() {
            return state != Operation.NONE;
        }

        public boolean isFailed() {
            return failed;
        }

        /**
         * The plain file format: a properties file with the playlist's fields and each song's
         * under its index. A cancel stops between songs.
         */
        public void load(Context context, String filename) throws IOException {
            if (state == Operation.CANCEL) {
                return;
            }
            state = Operation.LOAD;
            Properties properties = new Properties();
            try (InputStream in = context.openFileInput(filename)) {
                properties.load(in);
                Playlist loaded = new Playlist();
                timestamp = Long.parseLong(properties.getProperty("timestamp"));
                loaded.id = properties.getProperty("id", "");
                loaded.source = properties.getProperty("source", "");
                loaded.title = properties.getProperty("title", "");
                loaded.trackTypes = properties.getProperty("trackTypes", "");
                loaded.description = properties.getProperty("description", "");
                loaded.mode = properties.getProperty("mode", "");
                int count = Integer.parseInt(properties.getProperty("count"));
                for (int index = 0; index < count; index++) {
                    if (state == Operation.CANCEL) {
                        return;
                    }
                    loaded.items.add(new AudioItem(properties.getProperty(index + ".title", ""),
                        properties.getProperty(index + ".location", ""),
                        properties.getProperty(index + ".description", ""),
                        properties.getProperty(index + ".trackType", "")));
                }
                playlist = loaded;
            } catch (IOException | RuntimeException e) {
                failed = true;
                throw e instanceof IOException ? (IOException) e : new IOException("not a playlist file", e);
            } finally {
                if (state == Operation.LOAD) {
                    state = Operation.NONE;
                }
            }
        }

        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = Operation.SAVE;
            timestamp = System.currentTimeMillis();
            Properties properties = new Properties();
            properties.setProperty("timestamp", Long.toString(timestamp));
            properties.setProperty("id", value(playlist.id));
            properties.setProperty("source", value(playlist.source));
            properties.setProperty("title", value(playlist.title));
            properties.setProperty("trackTypes", value(playlist.trackTypes));
            properties.setProperty("description", value(playlist.description));
            properties.setProperty("mode", value(playlist.mode));
            properties.setProperty("count", Integer.toString(playlist.items.size()));
            for (int index = 0; index < playlist.items.size(); index++) {
                AudioItem item = playlist.items.get(index);
                properties.setProperty(index + ".title", value(item.title));
                properties.setProperty(index + ".location", value(item.location));
                properties.setProperty(index + ".description", value(item.description));
                properties.setProperty(index + ".trackType", value(item.trackType));
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                properties.store(out, "playlist");
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                state = Operation.NONE;
            }
        }

        private static String value(String text) {
            return text != null ? text : "";
        }
    }

    /**
     * Makes a playlist of songs from parallel arrays, as in string-array resources.
     */
    public static class PlaylistExpander {
        private enum State {
            PENDING, RUNNING, DONE, CANCELLED
        }

        public String title = "";
        public String trackTypes = "";
        public String description = "";
        public String mode = "";

        private final String id;
        private final String source;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.PENDING;

        public PlaylistExpander(String id, String source) {
            this.id = id;
            this.source = source;
        }

        /**
         * One song per file; a shorter array leaves "" for the missing values. A cancel stops
         * between songs.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state != State.PENDING) {
                return this;
            }
            state = State.RUNNING;
            for (int index = 0; index < files.length; index++) {
                if (state == State.CANCELLED) {
                    return this;
                }
                items.add(new AudioItem(entry(titles, index), files[index], entry(descriptions, index), entry(trackTypes, index)));
            }
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.source = source;
            playlist.title = title;
            playlist.trackTypes = trackTypes;
            playlist.description = description;
            playlist.mode = mode;
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        private static String entry(String[] values, int index) {
            return values != null && index < values.length ? values[index] : "";
        }
    }
}
