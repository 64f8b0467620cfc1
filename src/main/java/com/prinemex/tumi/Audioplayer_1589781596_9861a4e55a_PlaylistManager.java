/*
 * Runs playlist loading, track expansion and saving as queued requests on a single worker thread,
 * and reports each outcome through local broadcasts. A load or expand result is kept in the static
 * currentPlaylist, so receivers read the playlist from there and get only its id and filename in
 * the broadcast. Each step goes through setStatus, which updates the volatile field and also
 * persists the value to shared preferences. The static helpers such as isExpanding read that
 * persisted value from any context. A cancel request is acted on from onStartCommand by flagging
 * the service and stopping the active loader or expander, so it does not wait in the queue behind
 * running work.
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

public class Audioplayer_1589781596_9861a4e55a_PlaylistManager extends IntentService {

    /**
     * Name of the preferences file holding the persisted status. readStatus and saveStatus must
     * both use this exact name, with no trailing dot, or they would read and write different
     * files.
     */
    private static final String PREFERENCE_PREFIX = "com.prinemex.tumi.Audioplayer_1589781596_9861a4e55a.PlaylistManager";

    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
     * which is why it is volatile.
     */
    private volatile boolean cancelled;

    /**
     * In-process copy of the last status set. broadcastError and the not-loaded broadcast send
     * this value as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader during a load and is replaced with a new saving loader in savePlaylist.
     * This is why onDestroy checks for SAVING before cancelling it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so a playlist stored by the worker thread is visible to any code in the process.
     * That code reads it after receiving the loaded or expanded broadcast.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns UNKNOWN when the key has never been written. A stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = c.getSharedPreferences(PREFERENCE_PREFIX, MODE_PRIVATE);

        if (sp != null) {
            if (sp.contains(STATUS_TAG)) {
                String s = sp.getString(STATUS_TAG, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(s);
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);

        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);

        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Sets max age to 0, which loadPlaylist treats as "accept any age", so a file loaded through
     * this intent is never reported STALE.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, c, Audioplayer_1589781596_9861a4e55a_PlaylistManager.class);

        result.putExtra(EXTRA_FILENAME,
                filename);

        result.putExtra(EXTRA_MAX_AGE_MILLISECS,
                0L);

        return result;
    }

    private static final String ACTION_LOAD =
            "com.prinemex.tumi.Audioplayer_1589781596_9861a4e55a.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND =
            "com.prinemex.tumi.Audioplayer_1589781596_9861a4e55a.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE =
            "com.prinemex.tumi.Audioplayer_1589781596_9861a4e55a.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL =
            "com.prinemex.tumi.Audioplayer_1589781596_9861a4e55a.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME =
            "com.prinemex.tumi.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.prinemex.tumi.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID =
            "com.prinemex.tumi.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            "com.prinemex.tumi.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.prinemex.tumi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.prinemex.tumi.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.prinemex.tumi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS =
            "com.prinemex.tumi.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID =
            "com.prinemex.tumi.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.prinemex.tumi.Audioplayer_1589781596_9861a4e55a.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.prinemex.tumi.Audioplayer_1589781596_9861a4e55a.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.prinemex.tumi.Audioplayer_1589781596_9861a4e55a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.prinemex.tumi.Audioplayer_1589781596_9861a4e55a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR =
            "com.prinemex.tumi.Audioplayer_1589781596_9861a4e55a.PlaylistManager.broadcast.ERROR";

    private static final String STATUS_TAG = "STATUS";

    /**
     * Adds a trailing dot to the prefix. The preferences file used by this class is named without
     * that dot.
     */
    public static String getPreferencePrefix() {
        return Audioplayer_1589781596_9861a4e55a_PlaylistManager.PREFERENCE_PREFIX + ".";
    }

    public Audioplayer_1589781596_9861a4e55a_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1589781596_9861a4e55a_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any onStartCommand or onHandleIntent, so the broadcast methods can
        // rely on this being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService handles one intent at a time on its worker thread, while this method runs
        // on the main thread. Checking for cancel here lets it reach a loader or expander that is
        // still running.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Cancel any loading and expanding

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Causes executing of onDestroy method

                stopSelf();
            }
        }

        // The intent, including a cancel, is still queued for onHandleIntent, which takes no
        // action for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // The loader is not cancelled while the playlist is being saved

        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null &&
                    (playlistLoader.isPending() ||
                            playlistLoader.isRunning())) {

                // Try and cancel the playlist loader.

                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        // Unlike the loader, the expander is cancelled even during SAVING.
        if (playlistExpander != null &&
                (playlistExpander.isPending() ||
                        playlistExpander.isRunning())) {

            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * @see IntentService#onHandleIntent(Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            // A load with no EXTRA_MAX_AGE_MILLISECS uses the one-day default. createLoadIntent
            // passes 0 instead, so any age is accepted.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Defaults to one day
                long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                86400000L);

                Playlist pl = null;

                // A null or empty filename skips the loader completely and ends in ERROR_LOADING
                // with an error broadcast.
                if (filename != null && !"".equals(filename)) {
                    pl = loadPlaylist(filename, maxAge);

                    // If loading was cancelled by another thread or
                    // caused by an error then pl is null.

                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {

                        // A cancellation seen on any of the three sources wins over the loaded
                        // result, even if pl is non-null.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    } else {
                        if (pl != null) {
                            Intent i = new Intent();

                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is kept in memory in this process
                            // instead of being sent with the intent

                            currentPlaylist = pl;

                            i.putExtra(EXTRA_FILENAME, filename);

                            i.putExtra(EXTRA_PLAYLIST_ID, pl.id);

                            broadcastManager.sendBroadcast(i);
                        } else {
                            Intent i = new Intent();

                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status left by loadPlaylist, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, tells receivers why no playlist was delivered.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(i);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever playlist the last load or expand stored. Without one
                // there is nothing to copy, so it fails with neither filename nor id in the
                // broadcast.
                Playlist apl = currentPlaylist;

                String playlistId = null;

                if (apl != null) {
                    playlistId = apl.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                    return;
                }

                Playlist pl = null;

                // A missing extra leaves the id at 0, which getStringArray cannot resolve, so it
                // throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename still passes the empty-string test. In that case savePlaylist
                // later reports ERROR_SAVING instead of saving.
                boolean saveAfterExpanding =
                        !"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before any arrays are read, so a cancel that arrived while this intent
                // was queued stops the expansion early.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, apl.id);
                    return;
                } else {
                    if (apl != null) {
                        Resources res = getResources();

                        if (res != null) {
                            playlistExpander =
                                    new Playlist.PlaylistExpander(apl.id,
                                            apl.name);

                            if (playlistExpander != null) {
                                String[] files =
                                        res.getStringArray(filesResId);

                                String[] titles =
                                        res.getStringArray(titlesResId);

                                String[] descriptions =
                                        res.getStringArray(descriptionsResId);

                                String[] trackTypes =
                                        res.getStringArray(trackTypesResId);

                                playlistExpander.title = apl.title;

                                playlistExpander.author = apl.author;

                                playlistExpander.description = apl.description;

                                playlistExpander.artwork = apl.artwork;

                                // The four arrays are passed as parallel lists of track fields.
                                // Metadata is copied from the current playlist first so that the
                                // built playlist carries it over.
                                pl = playlistExpander.addTracks(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // The expander's own cancel flag is checked before the result. A cancel that
                // arrived during addTracks or build therefore reports CANCELLED_EXPANDING even if
                // pl was built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);
                } else if (pl != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(pl);

                    Intent i = new Intent();

                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = pl;
                    i.putExtra(EXTRA_PLAYLIST_ID, pl.id);

                    broadcastManager.sendBroadcast(i);

                    // The save happens in the same worker call after the expanded broadcast, so
                    // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(pl, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // currentPlaylist may be null or the filename missing. savePlaylist then reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when loading succeeded and the file is fresh enough. Otherwise it
     * returns null and leaves the reason in status: ERROR_LOADING, STALE, NOT_FOUND, or unchanged
     * LOADING if the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The current time is taken before the load, so the time spent loading does not
                // count toward the playlist's age.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (playlistLoader.isCancelled() ||
                        playlistLoader.isFailed()) {
                    // Playlist load was cancelled or encountered
                    // an error.
                    if (playlistLoader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // For example, a timestamp two hours before now with the one-day default gives
                    // 7200000 ms, which is at most 86400000, so the result is FRESH. A timestamp
                    // after now gives a negative age and is STALE unless maxAge is 0 or less.
                    long playlistAge =
                            now - playlistLoader.timestamp;

                    if (maxAge <= 0L ||
                            (playlistAge >= 0L &&
                                    playlistAge <= maxAge)) {

                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // Caught before IOException because FileNotFoundException is its subclass, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Success returns early after the SAVED broadcast. A null playlist, a null or empty filename,
     * or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(pl);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);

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
     * The field is updated before the preferences are written, so a broadcast sent right
     * afterwards carries the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatus(STATUS_TAG, status);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFERENCE_PREFIX, MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();

            if (ed != null) {
                ed.putString(name, status.name());
                // commit writes synchronously, so a readStatus call made right after setStatus
                // returns already sees the new value.
                ed.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();

        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Always includes the current status. The filename and playlist id are added only when
     * non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();

        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(i);
    }
}
