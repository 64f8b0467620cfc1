/*
 * Drives the playlist manager services through started intents and checks the local broadcasts
 * they send back. Action and broadcast names come from a prefix the class under test reports, and
 * extras share one fixed key prefix. The Phone rule delivers the intents and runs the looper until
 * enough broadcasts are recorded. The tests cover expanding the bundled resource arrays into the
 * current playlist, saving and loading files, two other manager copies with their own prefixes and
 * static playlists, and the statuses for missing, stale, unreadable, unnamed, mismatched and
 * cancelled work.
 */
package com.prinemex.tumi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every action and broadcast name below starts with this prefix, so the tests follow whatever
     * prefix the manager class reports.
     */
    private static final String PREFIX = Audioplayer_1589781596_9861a4e55a_PlaylistManager.getPreferencePrefix();
    private static final String EXTRA = "com.prinemex.tumi.PlaylistManager.extra.";

    @Rule
    public final Phone phone = new Phone();

    /**
     * Registered while the test instance is built, after the rule's constructor has reset the
     * broadcast manager, so each test records only its own broadcasts, in arrival order.
     */
    private final List<Intent> broadcasts = phone.record(PREFIX + "broadcast.PLAYLIST_LOADED",
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED",
            PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");

    private Intent action(String name) {
        return new Intent(PREFIX + "action." + name, null, phone.app, Audioplayer_1589781596_9861a4e55a_PlaylistManager.class);
    }

    /**
     * An EXPAND request naming the four resource arrays, the target file and a save-afterwards
     * flag; later tests override single extras on it to build failing cases.
     */
    private Intent expandIntent(String filename) {
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Sends the intents and waits for that many broadcasts; returns the last one. */
    private Intent send(int replies, Intent... intents) {
        // Counting from the size before sending lets several sends in one test wait only for their
        // own replies: with 2 broadcasts recorded and replies 1, it waits for a third and returns
        // it.
        final int before = broadcasts.size();
        for (Intent intent : intents) {
            phone.app.startService(intent);
        }
        phone.until(() -> broadcasts.size() >= before + replies);
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static void assertBroadcast(String name, PlaylistStatus status, Intent intent) {
        assertEquals(PREFIX + "broadcast." + name, intent.getAction());
        // A null status checks the action alone.
        if (status != null) {
            assertEquals(status.name(), intent.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void expandsSavesAndLoadsTheBundledPlaylist() {
        final Playlist start = new Playlist("p1", "mine");
        start.artwork = "http://pictures/p1.png";
        // Expansion works on the current playlist, so one is set first; its name and picture must
        // survive the save and reload.
        Audioplayer_1589781596_9861a4e55a_PlaylistManager.setCurrentPlaylist(start);

        // Two replies are awaited, the expansion and then the save the flag asks for.
        send(2, expandIntent("list.json"));
        assertBroadcast("PLAYLIST_EXPANDED", null, broadcasts.get(0));
        assertBroadcast("PLAYLIST_SAVED", null, broadcasts.get(1));
        assertEquals(3, AudioService.playlist.tracks.size());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1589781596_9861a4e55a_PlaylistManager.readStatus(phone.app));

        // With the current playlist cleared, the assertions below can only pass on what the load
        // reads from the file.
        Audioplayer_1589781596_9861a4e55a_PlaylistManager.setCurrentPlaylist(null);
        final Intent loaded = send(1, Audioplayer_1589781596_9861a4e55a_PlaylistManager.createLoadIntent(phone.app, "list.json"));
        assertBroadcast("PLAYLIST_LOADED", null, loaded);
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        final Playlist playlist = Audioplayer_1589781596_9861a4e55a_PlaylistManager.getCurrentPlaylist();
        assertEquals("mine", playlist.name);
        assertEquals("http://pictures/p1.png", playlist.artwork);
        final String[] files = phone.app.getResources().getStringArray(R.array.playlist_files);
        final String[] titles = phone.app.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(files.length, playlist.tracks.size());
        assertEquals(files[1], playlist.tracks.get(1).url);
        assertEquals(titles[1], playlist.tracks.get(1).title);
        // After a load the stored status reads FRESH, no longer the SAVED left by the save.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1589781596_9861a4e55a_PlaylistManager.readStatus(phone.app));
        assertEquals(playlist.id, AudioService.playlist.id);

        assertBroadcast("PLAYLIST_SAVED", null, send(1, action("SAVE").putExtra(EXTRA + "FILENAME", "copy.json")));
        assertTrue(phone.app.getFileStreamPath("copy.json").exists());
    }

    @Test
    public void theOtherCopiesExpandSaveAndLoadAlike() {
        // Each copy keeps its playlist in its own static field behind differently named accessors,
        // and reports its prefix under a different method name.
        Audioplayer_1589781596_cd6b5e2bd6_PlaylistManager.setLastPlaylist(new Playlist("cd", "cd"));
        Audioplayer_1589781596_27bb705e8e_PlaylistManager.setLoadedPlaylist(new Playlist("27", "27"));
        final String[] prefixes = {Audioplayer_1589781596_cd6b5e2bd6_PlaylistManager.getNamePrefix(),
                Audioplayer_1589781596_27bb705e8e_PlaylistManager.getActionPrefix()};
        final Class<?>[] services = {Audioplayer_1589781596_cd6b5e2bd6_PlaylistManager.class,
                Audioplayer_1589781596_27bb705e8e_PlaylistManager.class};
        for (int i = 0; i < 2; i++) {
            // A new recorder per copy lets the waits count from zero: one SAVED reply after the
            // expand, then one LOADED reply.
            final List<Intent> replies = phone.record(prefixes[i] + "broadcast.PLAYLIST_LOADED",
                    prefixes[i] + "broadcast.PLAYLIST_SAVED");
            // The extras come from the shared expand request, so this copy gets the same arrays
            // and save flag under its own action and class.
            phone.app.startService(new Intent(prefixes[i] + "action.EXPAND", null, phone.app, services[i])
                    .putExtras(expandIntent("copy" + i)));
            phone.until(() -> replies.size() == 1);
            assertEquals(3, AudioService.playlist.tracks.size());
            phone.app.startService(new Intent(prefixes[i] + "action.LOAD", null, phone.app, services[i])
                    .putExtra(EXTRA + "FILENAME", "copy" + i));
            phone.until(() -> replies.size() == 2);
            assertEquals(prefixes[i] + "broadcast.PLAYLIST_LOADED", replies.get(1).getAction());
        }
        assertEquals(3, Audioplayer_1589781596_cd6b5e2bd6_PlaylistManager.getLastPlaylist().tracks.size());
        assertEquals("27", Audioplayer_1589781596_27bb705e8e_PlaylistManager.getLoadedPlaylist().name);
    }

    @Test
    public void loadReportsMissingStaleAndUnreadableFilesAndEmptyNames() throws Exception {
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND,
                send(1, Audioplayer_1589781596_9861a4e55a_PlaylistManager.createLoadIntent(phone.app, "none.json")));

        new Playlist.PlaylistLoader(new Playlist("old", "old")).save(phone.app, "old.json");
        // Sleeping 20 ms makes the file older than the 10 ms maximum age sent with the load, which
        // must then report STALE.
        Thread.sleep(20);
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, send(1, action("LOAD")
                .putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));

        // A file that exists but holds no playlist must be reported as ERROR_LOADING.
        try (FileOutputStream out = phone.app.openFileOutput("bad.json", 0)) {
            out.write("not a playlist".getBytes());
        }
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING,
                send(1, Audioplayer_1589781596_9861a4e55a_PlaylistManager.createLoadIntent(phone.app, "bad.json")));

        // An empty name gives the general ERROR broadcast, not PLAYLIST_NOT_LOADED, though the
        // status is still ERROR_LOADING.
        assertBroadcast("ERROR", PlaylistStatus.ERROR_LOADING,
                send(1, Audioplayer_1589781596_9861a4e55a_PlaylistManager.createLoadIntent(phone.app, "")));
    }

    @Test
    public void expandAndSaveNeedACurrentPlaylist() {
        Audioplayer_1589781596_9861a4e55a_PlaylistManager.setCurrentPlaylist(null);
        assertBroadcast("ERROR", PlaylistStatus.ERROR_EXPANDING, send(1, expandIntent("x.json")));
        assertBroadcast("ERROR", PlaylistStatus.ERROR_SAVING,
                send(1, action("SAVE").putExtra(EXTRA + "FILENAME", "x.json")));
        assertTrue(!phone.app.getFileStreamPath("x.json").exists());
    }

    @Test
    public void expandFailsWhenTheArraysDoNotMatch() {
        Audioplayer_1589781596_9861a4e55a_PlaylistManager.setCurrentPlaylist(new Playlist("p", "p"));
        // Passing the files array as titles and a platform array as files gives arrays that do not
        // belong together, which must end in ERROR_EXPANDING.
        assertBroadcast("ERROR", PlaylistStatus.ERROR_EXPANDING,
                send(1, expandIntent("").putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_files)
                        .putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)));
    }

    @Test
    public void cancelStopsTheLoad() throws Exception {
        new Playlist.PlaylistLoader(new Playlist("c", "c")).save(phone.app, "c.json");
        Audioplayer_1589781596_9861a4e55a_PlaylistManager.setCurrentPlaylist(null);
        // CANCEL is started before LOAD, and both are handed to the service in one pass of the
        // wait; the load must then end cancelled, with no current playlist and nothing in
        // progress.
        final Intent reply = send(1, action("CANCEL"),
                Audioplayer_1589781596_9861a4e55a_PlaylistManager.createLoadIntent(phone.app, "c.json"));
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_LOADING, reply);
        assertNull(Audioplayer_1589781596_9861a4e55a_PlaylistManager.getCurrentPlaylist());
        assertTrue(!Audioplayer_1589781596_9861a4e55a_PlaylistManager.isLoadingOrExpanding(phone.app));
    }
}
