/*
 * Keeps a per-file map of cached audio entries keyed by source URI, and drives separate download,
 * save, load and update services through intents, reacting to their local broadcasts. A download
 * request marks the entry QUEUED, starts FileDownloader, raises a foreground notification and
 * records the key as pending. FileDownloaderReceiver then moves the entry through DOWNLOADING,
 * DOWNLOADED, CANCELLED or ERROR and re-broadcasts each step under AudioCache actions; when the
 * last tracked download ends, the map is saved if changed and the notification is removed. Maps
 * are held in a static registry by cache file name, and selectFile swaps the current map, saving
 * the old one and loading the new one. saveFilename and loadFilename stop a second save or load of
 * the same name from starting, and lastChangeTime against lastSaveTime decides whether there are
 * unsaved changes.
 */
package com.prinemex.tumi;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The four receivers are inner classes, so they read and write this service's fields directly;
 * they are registered in onCreate and unregistered in onDestroy before the map field is cleared.
 */
public class AudioCacheService extends Service
        implements CacheListener
{
    /**
     * Every map this service creates gets this capacity: the field initializer, the onCreate
     * fallback and switchCurrentFile all call it.
     */
    static int getDefaultCapacity()
    {
        return 1024;
    }
    /**
     * Static, so it outlives any one service instance; putCache creates it on first use.
     * ConcurrentHashMap rejects null keys and values, which is why putCache removes the entry
     * instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Name of the cache file whose map is in cache; empty until selectFile picks one. It is the
     * default for SAVE_CACHE and LOAD_CACHE, and it tags each downloader intent so the receiver
     * can tell whether a result belongs to the file that is current when it arrives.
     */
    private String currentFilename = "";
    /**
     * Name of the save in flight, empty when none. startSaver refuses a second save of the same
     * name, and the saver receiver ignores results for any other name.
     */
    private String saveFilename;
    /**
     * A load held back until the running save finishes; each saver result starts it and clears it,
     * and startLoader clears it when it starts that same name itself.
     */
    private String pendingLoadFilename = "";
    /**
     * Name of the load in flight, empty when none; startLoader skips a request for this name, and
     * loader results for other names are ignored except LOADED for the current file.
     */
    private String loadFilename;
    /**
     * Keys whose downloads this service is tracking. The set is set back to null whenever it
     * empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once for every download() call that queues a download. Lowered when a tracked
     * download finishes, is cancelled or fails, and never allowed below zero. When it reaches zero
     * the cache is saved if changed and the foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * Built once and reused, so progress updates rebuild the same notification rather than a new
     * one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Used for progress updates, which reuse the foreground notification id so they replace that
     * notification.
     */
    private NotificationManager notificationManager;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private CacheListener.StatusListener listener;
    /**
     * Wall-clock milliseconds: lastChangeTime is stamped by each status change and by load and
     * merge results, lastSaveTime by each matching SAVED result; hasUnsavedChanges compares the
     * two.
     */
    private long lastChangeTime, lastSaveTime;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * The counter is raised here, and the receivers lower it on each tracked final result. The id
     * matches the one used for progress updates, so a later notify replaces this notification.
     */
    private void showForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Attached to every map created here and re-attached to maps taken from the registry, so
     * deletion results reported by the map become DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener fileDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(final String key, final String path, final boolean result)
        {
            if(result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created with the instance so cache is not null before onCreate runs; onCreate replaces it
     * only when it is null or the EMPTY map.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), fileDeleteListener);

    /**
     * Each status change stamps lastChangeTime, which is what hasUnsavedChanges reads. It then
     * broadcasts STATUS_CHANGE with the status as its enum name, and finally tells the optional
     * listener.
     */
    private CacheListener.StatusListener cacheListener = new CacheListener.StatusListener() {
        @Override
        public void onStatusChanged(final String key, final CacheItem.CacheStatus status)
        {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.prinemex.tumi.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.prinemex.tumi.extra.STATUS", status.name());
            intent.putExtra("com.prinemex.tumi.extra.FILE", key);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if(AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public IBinder onBind(final Intent intent)
    {
        // Each bind hands out a new binder wrapping this service, so clients call the public
        // methods directly.
        return new ServiceBinder<>(AudioCacheService.this);
    }

    @Override
    public void onCreate()
    {
        // The broadcast manager is set first because the status listener attached below and every
        // receiver registration use it.
        super.onCreate();

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        ConnectivityUtil.init(this);
        // The directory is set before any map builds file paths from it.
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio"));

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notifications are built on the "audio_cache" channel, and from Android O a channel must
        // exist before notifications can be posted to it. It is created with low importance,
        // hidden on the lock screen, with no badge, lights or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCapacity(), fileDeleteListener);
        }
        // The listener is attached only now, once localBroadcastManager is set, because the
        // listener broadcasts through it.
        cache.statusListener = cacheListener;

        // Each receiver is registered only when its field is null, so a receiver is not registered
        // twice.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.prinemex.tumi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.prinemex.tumi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.prinemex.tumi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.prinemex.tumi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.prinemex.tumi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.prinemex.tumi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.prinemex.tumi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.prinemex.tumi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared here so the first startSaver is not taken for a repeat of an earlier
                // name.
                saveFilename = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.prinemex.tumi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.prinemex.tumi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.prinemex.tumi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.prinemex.tumi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Cleared for the same reason, so the first startLoader goes ahead.
                loadFilename = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.prinemex.tumi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.prinemex.tumi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.prinemex.tumi.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first so no late broadcast reaches code that reads cache after it
        // has been cleared below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while cache still refers to the map, so startSaver registers it under the current
        // name before the field is cleared.
        saveCacheIfChanged();
        if (cache != null) {
            // The map may stay in the static registry, so its listeners are detached to keep it
            // from calling back into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(final Intent intent)
    {
        // Returning true asks Android to call onRebind instead of onBind when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Dispatches on the action string; each branch reads its own extras.
        final String action = intent.getAction();
        if(action.equals("com.prinemex.tumi.AudioCache.action.START")) {
            // Starting the service is all this action does.
        } else if(action.equals("com.prinemex.tumi.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing name falls back to the current file; if that is empty too,
            // startSaver ignores the request.
            String filename = intent.getStringExtra("com.prinemex.tumi.extra.FILENAME");
            if(filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED, the save is skipped unless a change is newer than the last
            // completed save.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.prinemex.tumi.extra.ONLY_IF_CHANGED", false);
            if(onlyIfChanged) {
                if (hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else {
                saveCache(filename);
            }
        } else if(action.equals("com.prinemex.tumi.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.prinemex.tumi.extra.FILENAME");
            if(filename == null || filename.length() == 0) {
                if (this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
            }
            // startLoader ignores an empty name and a load already in flight for the same name.
            startLoader(filename);
        } else if(action.equals("com.prinemex.tumi.AudioCache.action.SET_ITEM")) {
            // This action is accepted but not handled.
        } else if(action.equals("com.prinemex.tumi.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.prinemex.tumi.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.prinemex.tumi.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.prinemex.tumi.extra.AUTOPLAY", false);
            PendingIntent pi = intent.getParcelableExtra("com.prinemex.tumi.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped here; callers learn the outcome from the
            // ALREADY_IN_CACHE, STATUS_CHANGE and downloader broadcasts.
            download(key, overwrite, autoplay, pi);
        } else if (action.equals("com.prinemex.tumi.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.prinemex.tumi.extra.FROM_URI");
            deleteCachedFile(key);
        }
        // START_NOT_STICKY: after a kill the system does not recreate the service just to deliver
        // a null intent.
        return START_NOT_STICKY;
    }

    /**
     * These setters and the getters below do nothing, or return an empty value, once onDestroy has
     * cleared cache.
     */
    public final void setPriority(String key, int priority) {
        if(this.cache != null) {
            cache.setPriority(key, priority);
        }
    }

    public final void setPriorityWithStatus(String key, int priority, CacheItem.CacheStatus status) {
        if(this.cache != null) {
            cache.setPriorityWithStatus(key, priority, status);
        }
    }

    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if(this.cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setDownloaded(String key, boolean value) {
        if(this.cache != null) {
            cache.setDownloaded(key, value);
        }
    }

    /**
     * Returns true when the key is already pending, already downloaded with its file present, or
     * newly queued. Returns false for a null or empty key, after onDestroy, or when there is no
     * connectivity, and in those cases no status is changed. A pending key returns true without
     * starting FileDownloader again or raising activeDownloads.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent)
    {
        if(isPending(key)) {
            return true;
        }

        if (this.cache != null && key != null && key.length() > 0) {
            // The downloaded flag alone is not trusted: the file is checked on disk, and a missing
            // file falls through to a fresh download.
            if (!overwrite && this.cache.isDownloaded(key)) {
                final String filePath = this.cache.getFilePath(key);
                final File file = new File(filePath);
                if (file.exists()) {
                    this.cache.setStatus(key, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(key, filePath);
                    return true;
                }
            }
            if (ConnectivityUtil.isAvailable()) {
                // QUEUED is set before the downloader starts, so cancelDownload can act on the key
                // at once.
                this.cache.setStatus(key, CacheItem.CacheStatus.QUEUED);
                final File directory = new File(this.cache.getDirectory());
                // The return value of mkdirs is ignored; it is false when the directory already
                // exists.
                directory.mkdirs();
                // The map builds and stores the file name, and TO_PATH then reads the full path
                // back from the map, so the downloader writes where the map will later look.
                final String filePath = this.cache.createFilename(key);
                this.cache.setFilename(key, filePath);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.prinemex.tumi.extra.FROM_URI", key);
                intent.putExtra("com.prinemex.tumi.extra.TO_PATH", this.cache.getFilePath(key));
                intent.putExtra("com.prinemex.tumi.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.prinemex.tumi.extra.AUTOPLAY", autoplay);
                // The receiver compares this tag with the current name when the result arrives; a
                // result for a file no longer current is sent to AudioCacheUpdater.
                intent.putExtra("com.prinemex.tumi.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.prinemex.tumi.extra.TIMESTAMP", System.currentTimeMillis());
                if(pendingIntent != null) {
                    intent.putExtra("com.prinemex.tumi.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // The downloader always receives false; the overwrite argument only decides
                // whether the cached-file shortcut above is skipped.
                intent.putExtra("com.prinemex.tumi.extra.OVERWRITE", false);
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // A response of type text/html is listed as unacceptable to the downloader.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.prinemex.tumi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The notification starts with empty text; PROGRESS broadcasts fill in the file
                // name and progress bar.
                showForegroundNotification(
                        getNotificationBuilder().setContentText("").build()
                );
                startService(intent);
                // Recorded after startService, and the download() guard at the top uses this set
                // to reject a second request for the same key.
                addPending(key);
                return true;
            }
        }
        return false;
    }

    private void addPending(String key) {
        if(pendingDownloads == null) {
            // ArraySet keeps one copy of each key, so adding a key twice has no further effect.
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Package-private; false for a null key or when nothing is tracked.
     */
    final boolean isPending(String key) {
        if(pendingDownloads != null && key != null) {
            return pendingDownloads.contains(key);
        }
        return false;
    }

    /**
     * Same as download with no overwrite, no autoplay and no intent.
     */
    public final boolean queueDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING entry is cancelled; for any other status nothing is sent. The
     * outcome arrives later as a CANCELLED broadcast, which lowers activeDownloads.
     */
    public final void cancelDownload(String key)
    {
        if(cache != null && key != null && key.length() > 0) {
            final CacheItem.CacheStatus status = cache.getStatus(key);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                final Intent intent = new Intent("com.prinemex.tumi.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.prinemex.tumi.extra.FROM_URI", key);
                intent.putExtra("com.prinemex.tumi.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.prinemex.tumi.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for a downloaded entry, false when the key is empty, there is no map, there is
     * no connectivity or the entry is not downloaded. An empty stored path still returns true with
     * nothing changed. A missing file is reset at once; an existing file is removed by
     * FileDeleteTask, whose callback resets the entry and broadcasts.
     */
    public final boolean deleteCachedFile(final String key)
    {
        if (this.cache != null && key != null && key.length() > 0) {
            if (ConnectivityUtil.isAvailable()) {
                if (this.cache.isDownloaded(key)) {
                    final String path = this.cache.getFilePath(key);
                    if(path != null && path.length() > 0) {
                        final File file = new File(path);
                        if (file.exists()) {
                            // The map is kept, as onDestroy clears the field before a late result.
                            final AudioCacheMap cache = this.cache;
                            final FileDeleteTask task = new FileDeleteTask(
                                    result -> {
                                        if(result) {
                                            cache.setDownloaded(key, false);
                                            cache.setStatus(key, CacheItem.CacheStatus.READY);
                                            broadcastDeleted(key, path);
                                        } else {
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    });
                            task.execute(path);
                        } else {
                            // The file is already gone, so only the entry's flags are reset, and
                            // DELETED is not broadcast.
                            this.cache.setDownloaded(key, false);
                            this.cache.setStatus(key, CacheItem.CacheStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the map has an entry for the key, whether or not its file is downloaded; isCached
     * checks the downloaded flag instead.
     */
    public final boolean isFileAvailable(final String key) {
        if(this.cache != null) {
            return cache.hasItem(key);
        }
        return false;
    }

    public final boolean isCached(final String key) {
        if(this.cache != null) {
            return cache.isDownloaded(key);
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() rather than null once the map is gone.
     */
    public final CacheItem getCacheItem(final String key) {
        if(this.cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final String getDirectory() {
        if(this.cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    public final String getFilePath(final String key) {
        if(this.cache != null) {
            return cache.getFilePath(key);
        }
        return "";
    }

    public final String getTempPath(final String key) {
        if(this.cache != null) {
            return cache.getTempPath(key);
        }
        return "";
    }

    /**
     * A null map unregisters the name; an empty or null name is ignored.
     */
    public static void putCache(final String filename, final AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if(caches != null) {
                if(cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Null when the name is empty or no map is registered under it.
     */
    public static AudioCacheMap getCache(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                return caches.get(filename);
            }
        }
        return null;
    }

    /**
     * Example: with "a" current, selecting "b" registers and saves a's map, then switches to b
     * without merging. With no current file, entries gathered so far are merged into b's map.
     * Selecting the current file does nothing. After onDestroy it switches without merging.
     */
    public final void selectFile(final String file) {
        if(file.length() > 0) {
            if(this.cache != null) {
                if (file.equals(this.currentFilename)) {
                    return;
                }
                if (this.currentFilename != null && this.currentFilename.length() > 0) {
                    putCache(this.currentFilename, this.cache);
                    saveCache(this.currentFilename);
                } else {
                    switchCurrentFile(file, true);
                    return;
                }
            }
            switchCurrentFile(file, false);
        }
    }

    /**
     * Skipped when the file was marked as not found or is the current file. The loader gets
     * MERGE_AND_DELETE, and AudioCacheLoaderReceiver merges the result into the current map when
     * LOADED arrives. This bypasses startLoader, so loadFilename is left alone.
     */
    public final void mergeAndDelete(final String file) {
        if(file.length() > 0) {
            boolean notFound = false;
            final SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_"+ file, false);
            }
            if (!notFound) {
                if (!file.equals(this.currentFilename)) {
                    final Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.prinemex.tumi.extra.FILENAME", file);
                    intent.putExtra("com.prinemex.tumi.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Stores the flag "notfound_" plus the name; apply writes it to disk in the background.
     */
    private static void markNotFound(final Context context, final String file) {
        if (file != null && file.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * With no map registered for the file, a new empty map becomes current, is registered under
     * the name and is loaded from storage. When merge is set, the previous map is merged into it.
     * With a registered map, the listeners are moved onto it and, when merge is set, it is merged
     * with the current map before it takes over.
     */
    private void switchCurrentFile(final String file, final boolean merge) {
        // The registry decides the path: a new map that must be loaded, or a map already in
        // memory.
        final AudioCacheMap cache = getCache(file);
        if(cache == null) {
            final AudioCacheMap previous = this.cache;
            this.cache = new AudioCacheMap(getDefaultCapacity(), fileDeleteListener);
            this.cache.statusListener = cacheListener;
            if (merge && previous != null) {
                this.cache.mergeWith(previous);
            }
            putCache(file, this.cache);
            // When LOADED arrives for this file while it is still current, the receiver calls this
            // method again with merge set, so it merges only if a different map has been
            // registered under the name by then.
            startLoader(file);
        } else {
            cache.deleteListener = fileDeleteListener;
            cache.statusListener = cacheListener;
            if (merge) {
                if (this.cache != null) {
                    if (cache != this.cache) {
                        cache.mergeWith(this.cache);
                    }
                }
            }
            this.cache = cache;
        }
        // Set last, after the map is in place, so the name never refers to the previous map.
        this.currentFilename = file;
    }

    private void saveCache(final String filename)
    {
        // Always starts a save, changed or not, subject to startSaver's name checks.
        startSaver(filename, this.cache);
    }

    private void saveCacheIfChanged() {
        if(hasUnsavedChanges()) {
            // Saves under the current name; an empty name makes startSaver do nothing.
            startSaver(currentFilename, cache);
        }
    }

    /**
     * One save per name at a time: a repeat request for the name in flight is dropped. A different
     * name starts another save and replaces saveFilename, so results for the earlier name no
     * longer match and the receiver ignores them.
     */
    private void startSaver(final String filename, final AudioCacheMap cache) {
        if(filename != null && filename.length() > 0) {
            if(cache != null) {
                if (!filename.equals(saveFilename)) {
                    final Intent intent = new Intent(this, AudioCacheSaver.class);
                    // The saver picks the map up from the shared registry by file name.
                    putCache(filename, cache);
                    intent.putExtra("com.prinemex.tumi.extra.FILENAME", filename);
                    this.saveFilename = filename;
                    android.support.v4.content.ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    final void startLoader(final String filename)
    {
        if (filename != null && filename.length() > 0) {
            // A load of the name already in flight is not started twice.
            if (!filename.equals(this.loadFilename)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.prinemex.tumi.extra.FILENAME", filename);
                this.loadFilename = filename;
                startService(intent);
                // A held-back load for this name is dropped, since it is starting now.
                if (filename.equals(pendingLoadFilename)) {
                    pendingLoadFilename = "";
                }
            }
        }
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.prinemex.tumi.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinemex.tumi.extra.FROM_URI", key);
        intent.putExtra("com.prinemex.tumi.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent with an empty FILE extra and no message, for failures that carry no detail.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.prinemex.tumi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinemex.tumi.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.prinemex.tumi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinemex.tumi.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.prinemex.tumi.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.prinemex.tumi.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinemex.tumi.extra.FROM_URI", key);
        intent.putExtra("com.prinemex.tumi.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.prinemex.tumi.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinemex.tumi.extra.FROM_URI", key);
        intent.putExtra("com.prinemex.tumi.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a change stamped 1000 and a save stamped 900 gives true; once SAVED arrives at 1200
     * it gives false until the next change.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            // Uses the channel id created in onCreate; ongoing and alert-once, so progress updates
            // neither make sound nor can be swiped away.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    final void broadcastLoaded(final String key) {
        final Intent intent = new Intent();
        intent.setAction("com.prinemex.tumi.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinemex.tumi.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String key) {
        final Intent intent = new Intent();
        intent.setAction("com.prinemex.tumi.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinemex.tumi.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each downloader action is handled only for a non-empty key that is tagged with the current
     * file name or already has an entry in the current map. The current-file test is made once per
     * broadcast from the tag in the intent.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.prinemex.tumi.extra.AUDIO_CACHE_FILENAME");

            final boolean forCurrentFile = (filename != null && filename.equals(currentFilename));

            if ("com.prinemex.tumi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.prinemex.tumi.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrentFile || cache.hasItem(key)) {
                        final String path = intent.getStringExtra("com.prinemex.tumi.extra.TO_PATH");
                        cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                        // A key reported as downloading is tracked even if this service did not
                        // queue it, though activeDownloads is not raised; the clamp at zero in the
                        // final-result branches keeps the counter from going negative.
                        addPending(key);
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.prinemex.tumi.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.prinemex.tumi.extra.FROM_URI", key);
                        broadcast.putExtra("com.prinemex.tumi.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }

            if ("com.prinemex.tumi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.prinemex.tumi.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrentFile || cache.hasItem(key)) {
                        final String path = intent.getStringExtra("com.prinemex.tumi.extra.TO_PATH");
                        // The downloaded flag is set before the status, so anything reacting to
                        // the DOWNLOADED status already sees the entry as downloaded.
                        cache.setDownloaded(key, true);
                        cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.prinemex.tumi.extra.AUTOPLAY", false);
                        if (autoplay) {
                            final PendingIntent pi = intent.getParcelableExtra("com.prinemex.tumi.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    // A cancelled PendingIntent is ignored; the download still
                                    // counts as complete.
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the key is removed below, since isPending would then be
                        // false.
                        final boolean currentFile = forCurrentFile || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Only tracked downloads lower the counter. When it reaches zero, the map
                        // is saved if changed and stopForeground(true) removes the notification.
                        if (currentFile) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result tagged for another file is also forwarded to AudioCacheUpdater with
                    // all original extras copied, so autoplay data survives. Example: a download
                    // queued under "a" finishing after "b" was selected updates b's map if it has
                    // the key and asks the updater to mark it in "a".
                    if (!forCurrentFile) {
                        final String path = intent.getStringExtra("com.prinemex.tumi.extra.TO_PATH");
                        if(filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            final Intent i = new Intent("com.prinemex.tumi.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.prinemex.tumi.extra.AUDIO_CACHE_FILENAME", filename);
                            i.putExtra("com.prinemex.tumi.extra.KEY", key);
                            i.putExtra("com.prinemex.tumi.extra.PATH", path);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }

            if("com.prinemex.tumi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.prinemex.tumi.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrentFile || cache.hasItem(key)) {
                        final long progress = intent.getLongExtra("com.prinemex.tumi.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.prinemex.tumi.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra("com.prinemex.tumi.extra.TO_PATH");
                        String caption = "";
                        if (path != null) {
                            // Example: a path ending in "dir/track.mp3" gives the caption
                            // "track.mp3"; a path with no separator is shown whole.
                            int separator = path.lastIndexOf('/');
                            if (separator < 0) {
                                separator = path.lastIndexOf('\\');
                            }
                            caption = (separator >= 0 ? path.substring(separator + 1) : path);
                        }
                        // Byte counts are narrowed to int for setProgress.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(caption)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Same id as the foreground notification, so this replaces it in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.prinemex.tumi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.prinemex.tumi.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrentFile || cache.hasItem(key)) {
                        // Unlike DOWNLOADED, the pending entry is cleared only when the key is
                        // tracked or belongs to the current file.
                        cache.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                        final boolean currentFile = forCurrentFile || isPending(key);
                        if (currentFile) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.prinemex.tumi.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.prinemex.tumi.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrentFile || cache.hasItem(key)) {
                        // Status is set before any broadcast, so STATUS_CHANGE comes before the
                        // ERROR re-broadcast.
                        cache.setStatus(key, CacheItem.CacheStatus.ERROR);
                        final String error = intent.getStringExtra("com.prinemex.tumi.extra.ERROR_MESSAGE");
                        if(error != null && error.length() > 0) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.prinemex.tumi.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The downloader's message travels in the FILE extra of this
                            // re-broadcast; with no message, broadcastError sends an empty FILE
                            // extra.
                            broadcast.putExtra("com.prinemex.tumi.extra.FILE", error);
                            localBroadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
                        final boolean currentFile = forCurrentFile || isPending(key);
                        if (currentFile) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Only results for the name in saveFilename are used. Each of the three clears the guard and
     * then starts any held-back load, so a load queued behind a save runs whether the save
     * succeeds, is cancelled or fails.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            if ("com.prinemex.tumi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.prinemex.tumi.extra.FILENAME");
                if (filename != null && filename.equals(saveFilename)) {
                    // Stamped on arrival, so hasUnsavedChanges stays false until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.prinemex.tumi.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.prinemex.tumi.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                    saveFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }

            if ("com.prinemex.tumi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.prinemex.tumi.extra.FILENAME");
                if (filename != null && filename.equals(saveFilename)) {
                    broadcastCancelled(filename);
                    saveFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }

            if ("com.prinemex.tumi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.prinemex.tumi.extra.FILENAME");
                if (filename != null && filename.equals(saveFilename)) {
                    broadcastError();
                    saveFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED either completes a merge-and-delete or installs the map for the current file; the
     * other results only clear the guard and report. Merge loads never set loadFilename, so only
     * non-merge results are matched against it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.prinemex.tumi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.prinemex.tumi.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    final boolean merge = intent.getBooleanExtra("com.prinemex.tumi.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean hasChanges = false;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            // With no map registered under the merged name, nothing changes and
                            // LOADED is not broadcast.
                            final AudioCacheMap cache = getCache(filename);
                            if(cache != null) {
                                cache.deleteListener = fileDeleteListener;
                                cache.statusListener = cacheListener;
                                if (cache != AudioCacheService.this.cache) {
                                    if(AudioCacheService.this.cache != null) {
                                        // The current map's entries are merged into the loaded
                                        // map, which then becomes the current map and is
                                        // registered under the current name.
                                        cache.mergeWith(AudioCacheService.this.cache);
                                    }
                                }
                                AudioCacheService.this.cache = cache;
                                putCache(currentFilename, AudioCacheService.this.cache);
                                // The merged file is no longer needed.
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    final FileDeleteTask task = new FileDeleteTask(
                                            result -> {
                                            });
                                    task.execute(path);
                                }
                                // Marked so later mergeAndDelete calls for this name are skipped,
                                // and its registry entry is dropped.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }
                                hasChanges = true;
                            }
                        }
                        if (hasChanges) {
                            // Stamping a change makes the next saveCacheIfChanged write the merged
                            // map under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // merge is true so entries recorded while loading are kept in the loaded
                        // map.
                        switchCurrentFile(filename, true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared after the switch, so a new load of the same name can start
                        // again.
                        loadFilename = "";
                    } else if (filename.equals(loadFilename)) {
                        // A load that finished for a file no longer current only releases the
                        // guard; its map stays registered.
                        loadFilename = "";
                    }
                }
            }

            if ("com.prinemex.tumi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.prinemex.tumi.extra.FILENAME");
                if (filename != null && filename.equals(loadFilename)) {
                    broadcastCancelled(filename);
                    loadFilename = "";
                }
            }
            if ("com.prinemex.tumi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.prinemex.tumi.extra.FILENAME");
                final boolean merge = intent.getBooleanExtra("com.prinemex.tumi.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    // Merge sources that are missing are remembered, so mergeAndDelete does not
                    // try them again.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadFilename)) {
                        broadcastError();
                        loadFilename = "";
                    }
                }
            }
            if ("com.prinemex.tumi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.prinemex.tumi.extra.FILENAME");
                final boolean merge = intent.getBooleanExtra("com.prinemex.tumi.extra.MERGE_AND_DELETE", false);
                // Failures of merge loads are dropped silently; only the tracked load reports an
                // error.
                if (!merge) {
                    if (filename != null && filename.equals(loadFilename)) {
                        broadcastError();
                        loadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads forwarded because their file was no longer
     * current. Tracked keys are released here and lower activeDownloads, exactly as the downloader
     * receiver does for current-file results.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.prinemex.tumi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.prinemex.tumi.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.prinemex.tumi.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.prinemex.tumi.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent pi = intent.getParcelableExtra("com.prinemex.tumi.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // SAVED broadcasts DOWNLOADED either way; only tracked keys also lower the
                    // counter and may end the foreground notification.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            // Cancelled and failed updates send no broadcast; they only release a tracked key and
            // lower the counter.
            if ("com.prinemex.tumi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.prinemex.tumi.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.prinemex.tumi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.prinemex.tumi.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
