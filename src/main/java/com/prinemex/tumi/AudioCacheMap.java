package com.prinemex.tumi;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: what is known of each track URL, where its file is and how much it matters.
 * Its entries are guarded by the map's lock, since the savers, the loader and the updater use it
 * off the main thread. Past its capacity the entry with the lowest priority is dropped and its file deleted.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder in the app's own storage that holds the audio files, set once where the cache
     * service starts.
     */
    private static String directory = "";

    volatile CacheListener.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int capacity;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    static void setDirectory(File folder) {
        directory = folder.getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A file name inside the folder, made from the URL's last segment and a hash of the whole URL.
     */
    public String createFilename(String key) {
        final String segment = Uri.parse(key).getLastPathSegment();
        final String name = segment == null ? "audio" : segment.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(directory, Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    public synchronized String getFilePath(String key) {
        final CacheItem item = items.get(key);
        return item == null ? "" : item.path;
    }

    public String getTempPath(String key) {
        return FileDownloader.getTempPath(getFilePath(key));
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return item == null ? CacheItem.empty() : item;
    }

    public synchronized boolean isDownloaded(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized void setFilename(String key, String path) {
        item(key).path = path;
    }

    public synchronized void setDownloaded(String key, boolean value) {
        item(key).downloaded = value;
    }

    public synchronized void setPriority(String key, int priority) {
        item(key).priority = priority;
    }

    public void setPriorityWithStatus(String key, int priority, CacheItem.CacheStatus status) {
        setPriority(key, priority);
        setStatus(key, status);
    }

    /**
     * Tells the status listener when the status really changes.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        final CacheItem.CacheStatus old;
        synchronized (this) {
            final CacheItem item = item(key);
            old = item.status;
            item.status = status;
        }
        final CacheListener.StatusListener listener = statusListener;
        if (old != status && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Takes over the entries of the other map that this one lacks.
     */
    public void mergeWith(AudioCacheMap other) {
        final Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * One line an entry: key, path, downloaded and priority, tab-separated.
     */
    synchronized void write(Writer out) throws IOException {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.write(entry.getKey() + "\t" + item.path + "\t" + item.downloaded + "\t" + item.priority + "\n");
        }
    }

    /**
     * Reads what write() wrote. A downloaded entry comes back DOWNLOADED, any other READY.
     */
    static AudioCacheMap read(Reader in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        final BufferedReader reader = new BufferedReader(in);
        String line;
        while ((line = reader.readLine()) != null) {
            final String[] fields = line.split("\t", -1);
            if (fields.length != 4) {
                throw new IOException("Bad cache line: " + line);
            }
            final CacheItem item = new CacheItem();
            item.path = fields[1];
            item.downloaded = Boolean.parseBoolean(fields[2]);
            item.status = item.downloaded ? CacheItem.CacheStatus.DOWNLOADED : CacheItem.CacheStatus.READY;
            try {
                item.priority = Integer.parseInt(fields[3]);
            } catch (NumberFormatException e) {
                throw new IOException("Bad priority: " + line, e);
            }
            map.items.put(fields[0], item);
        }
        return map;
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    /**
     * Adds an entry and, past the capacity, drops the lowest-priority other one, deleting its
     * file. The oldest entry goes first among equals.
     */
    private void put(String key, CacheItem item) {
        items.put(key, item);
        if (items.size() <= capacity) {
            return;
        }
        String lowest = null;
        int lowestPriority = Integer.MAX_VALUE;
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && entry.getValue().priority < lowestPriority) {
                lowest = entry.getKey();
                lowestPriority = entry.getValue().priority;
            }
        }
        if (lowest == null) {
            return;
        }
        final CacheItem dropped = items.remove(lowest);
        final String droppedKey = lowest;
        if (dropped.downloaded && dropped.path.length() > 0) {
            new FileDeleteTask(result -> {
                final DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(droppedKey, dropped.path, result);
                }
            }).execute(dropped.path);
        }
    }
}
