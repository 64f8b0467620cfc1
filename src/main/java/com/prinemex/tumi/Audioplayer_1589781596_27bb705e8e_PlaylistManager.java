/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome as a local broadcast. Each request sets a status that is kept in a volatile
 * field and also written to private shared preferences, so the static readStatus, isBusy,
 * isExpanding and isSaving helpers can check progress from any context. A successful load or
 * expand stores its playlist in the static loadedPlaylist, which a later expand or save then
 * reads, so those requests only have something to work on after a load or expand has succeeded or
 * setLoadedPlaylist was called. A cancel intent is caught in onStartCommand as soon as it arrives,
 * so it can flag the running loader and expander while an earlier request is still being handled.
 */
package com.prinemex.tumi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling playlist management
 * asynchronously on a separate (background) thread.
 */
public class Audioplayer_1589781596_27bb705e8e_PlaylistManager extends IntentService {
    /**
     * Latest status, mirrored to preferences by setStatus; broadcastError and the not-loaded
     * broadcast read it to tell receivers why a request ended, and onDestroy reads it from the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * PREFS names the preferences file that holds the status under PREF_STATUS; the names
     * containing "broadcast." are sent out, those containing "action." are requests, and the
     * EXTRA_ keys use a shorter prefix without the hash part.
     */
    private static final String PREFS = "com.prinemex.tumi.Audioplayer_1589781596_27bb705e8e.PlaylistManager",
            PREF_STATUS = "STATUS", PLAYLIST_SAVED_ACTION = "com.prinemex.tumi.Audioplayer_1589781596_27bb705e8e.PlaylistManager.broadcast.PLAYLIST_SAVED", ERROR_ACTION = "com.prinemex.tumi.Audioplayer_1589781596_27bb705e8e.PlaylistManager.broadcast.ERROR", PLAYLIST_LOADED_ACTION = "com.prinemex.tumi.Audioplayer_1589781596_27bb705e8e.PlaylistManager.broadcast.PLAYLIST_LOADED", PLAYLIST_NOT_LOADED_ACTION = "com.prinemex.tumi.Audioplayer_1589781596_27bb705e8e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", PLAYLIST_EXPANDED_ACTION = "com.prinemex.tumi.Audioplayer_1589781596_27bb705e8e.PlaylistManager.broadcast.PLAYLIST_EXPANDED", LOAD_ACTION = "com.prinemex.tumi.Audioplayer_1589781596_27bb705e8e.PlaylistManager.action.LOAD", SAVE_ACTION = "com.prinemex.tumi.Audioplayer_1589781596_27bb705e8e.PlaylistManager.action.SAVE", EXPAND_ACTION = "com.prinemex.tumi.Audioplayer_1589781596_27bb705e8e.PlaylistManager.action.EXPAND", CANCEL_ACTION = "com.prinemex.tumi.Audioplayer_1589781596_27bb705e8e.PlaylistManager.action.CANCEL", EXTRA_STATUS = "com.prinemex.tumi.PlaylistManager.extra.STATUS", EXTRA_FILENAME = "com.prinemex.tumi.PlaylistManager.extra.FILENAME", EXTRA_PLAYLIST_ID = "com.prinemex.tumi.PlaylistManager.extra.PLAYLIST_ID", EXTRA_MAX_AGE_MILLISECS = "com.prinemex.tumi.PlaylistManager.extra.MAX_AGE_MILLISECS", EXTRA_FILES_RES_ID = "com.prinemex.tumi.PlaylistManager.extra.FILES_RES_ID", EXTRA_TITLES_RES_ID = "com.prinemex.tumi.PlaylistManager.extra.TITLES_RES_ID", EXTRA_DESCRIPTIONS_RES_ID = "com.prinemex.tumi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", EXTRA_TRACK_TYPES_RES_ID = "com.prinemex.tumi.PlaylistManager.extra.TRACK_TYPES_RES_ID", EXTRA_SAVE_AFTER_EXPANDING = "com.prinemex.tumi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Used when a load intent carries no max-age extra: 24 * 60 * 60 * 1000 = 86,400,000 ms, which
     * fits in an int before it is widened to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours
    /**
     * Static, so it outlives each service instance; expand and save read it, and getLoadedPlaylist
     * hands it to other code.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Both workers are replaced on the worker thread and read from the main thread by
     * onStartCommand and onDestroy to cancel them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Only ever set to true, by a cancel intent; onHandleIntent checks it after a load and before
     * an expand.
     */
    private volatile boolean cancelled = false;

    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Creates the service; the argument names its worker thread.
     */
    public Audioplayer_1589781596_27bb705e8e_PlaylistManager() {
        super("Audioplayer_1589781596_27bb705e8e_PlaylistManager");
    }

    /**
     * Builds an explicit intent aimed at this service that asks it to load the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audioplayer_1589781596_27bb705e8e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a maximum age of 0 turns the staleness check off
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, or the file is missing. Stale,
     * missing and failed loads set their own status. The cancelled path leaves the status as the
     * caller set it (LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before reading, so the age compares the file's stored
                // timestamp with the moment the load began.
                long sysTime = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // No status is set here; onHandleIntent sees the loader's cancelled state and
                // reports CANCELLED_LOADING.
                if (playlistLoader.isCancelled()) {//cancelled
                    return playlist;
                }

                if (playlistLoader.isFailed()) {//error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // Example: a file saved 25 hours earlier gives 90,000,000 ms, above the 86,400,000
                // ms default, so it is reported STALE.
                long ageMilliseconds = sysTime - playlistLoader.timestamp;

                // A negative age (stored timestamp later than now) also counts as stale; a max age
                // of 0 or less skips the check entirely.
                if (maxAgeMilliseconds > 0L && (ageMilliseconds < 0L || ageMilliseconds > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = playlistLoader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is told before onHandleIntent sends the loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws on a stored name that is not
     * in the enum, but setStatus only writes name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        if (settings != null && settings.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The common prefix of every request and broadcast action above; the EXTRA_ keys do not start
     * with it.
     */
    public static String getActionPrefix() {
        return "com.prinemex.tumi.Audioplayer_1589781596_27bb705e8e.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that a later expand or save acts on, without a load.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty name ends as ERROR_SAVING with an error broadcast,
        // and no file is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set again here because the expand path reaches this method with status EXPANDED.
        setStatus(PlaylistStatus.SAVING);

        // Replacing the field makes this saver the object a cancel intent flags; onDestroy leaves
        // it alone while status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the persisted value stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so readStatus in another context sees the new value
                // once setStatus returns; all callers run on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which stage failed; the filename and
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playListId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playListId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playListId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted value, so they report the last status written even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);

        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving too, since an expand with the save flag ends by calling
     * savePlaylist.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);

        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is in progress, so a save
        // is not interrupted by the service stopping.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        Intent broadcast;

        // Null intents are ignored.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();

        if (LOAD_ACTION.equals(action)) {
            // Set first so isBusy reports true for the whole read.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra falls back to 24 hours; createLoadIntent passes 0 to turn the check
            // off.
            long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                playlist = loadPlaylist(filename, maxAgeMilliseconds);

                // Cancellation wins over any result: a playlist read before the cancel is neither
                // stored nor announced as loaded.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()
                ) || (playlistExpander != null && playlistExpander.isCancelled()
                )) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_LOADED_ACTION);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so a receiver calling getLoadedPlaylist sees the
                    // new playlist.
                    loadedPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcast);
                } else {
                    broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            }
        } else if (EXPAND_ACTION.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            String playListId = null;
            // A local copy, so the rest of this branch works on one playlist even if
            // setLoadedPlaylist replaces the static field meanwhile.
            Playlist currentPlaylist = loadedPlaylist;
            playlist = null;

            if (currentPlaylist != null) {
                playListId = currentPlaylist.id;

                // All four ids must be supplied; getStringArray throws Resources.NotFoundException
                // for an id that does not exist, such as the 0 default.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test when the flag is set; savePlaylist then ends
                // with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived earlier stops the expand before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();

                    if (resources != null) {
                        // The new playlist keeps the current id and name, copies title, author,
                        // description and artwork, and takes its tracks from the four arrays.
                        playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                        if (playlistExpander != null) {

                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            playlistExpander.title = currentPlaylist.title;
                            playlistExpander.author = currentPlaylist.author;
                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.artwork = currentPlaylist.artwork;
                            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during the build is reported as CANCELLED_EXPANDING even if build
                // returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playListId);
                } else {
                    // Reached with no playlist when getResources returned null.
                    if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playListId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_EXPANDED_ACTION);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                        // The save runs after the expanded broadcast, so receivers see that first,
                        // then a saved or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else {
                // Nothing has been loaded, so the error broadcast carries neither filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (SAVE_ACTION.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // With no loaded playlist, savePlaylist turns this into ERROR_SAVING.
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (CANCEL_ACTION.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, not when its turn in the queue comes,
        // so a request already running can be cancelled.
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                // The loader is cancelled by setting its state directly; the expander has its own
                // cancel method.
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still passed to super and queued, where onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
