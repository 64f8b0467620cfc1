/*
 * Robolectric tests that drive the audio cache service against a local HTTP server on the loopback
 * address. They check its broadcasts, cache map entries, files and notifications. setUp starts a
 * server that answers with audio, a small HTML page or a 404. Each test waits through waitFor,
 * which polls the recorded broadcasts until enough of one action have arrived. The last test uses
 * the cache map directly, with a listener that records each deletion.
 */
package com.prinemex.tumi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String BROADCAST = "com.prinemex.tumi.AudioCache.broadcast.";
    private static final String EXTRA = "com.prinemex.tumi.extra.";
    /**
     * 20000 bytes, filled in setUp with (byte) i so that a byte-for-byte read-back also checks
     * their order; the server sends them in two halves.
     */
    private static final byte[] SONG = new byte[20000];

    @Rule
    public final Phone phone = new Phone();

    /**
     * Only broadcasts with these actions are kept; received filters them again by name.
     */
    private final List<Intent> broadcasts = phone.record(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
            BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "SAVED", BROADCAST + "LOADED",
            BROADCAST + "STATUS_CHANGE");
    /**
     * Holds back the second half of any /slow path until a test or tearDown counts it down, or for
     * at most 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which is then read back into base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            if (path.endsWith(".mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, SONG.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(SONG, 0, SONG.length / 2);
                    out.flush();
                    // The first 10000 bytes are flushed before the wait, so the client sees
                    // progress while the rest is held back.
                    if (path.startsWith("/slow")) {
                        release.await(10, TimeUnit.SECONDS);
                    }
                    out.write(SONG, SONG.length / 2, SONG.length / 2);
                } catch (Exception e) {
                    // The client went away.
                }
            } else if (path.equals("/page")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                // A 2-byte HTML body that the page test expects to end in an error naming its
                // content type.
                exchange.sendResponseHeaders(200, 2);
                exchange.getResponseBody().write("<p".getBytes(), 0, 2);
                exchange.close();
            } else {
                // A length of -1 means no body, so every other path is a bare 404.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        service = phone.cacheService();
    }

    @After
    public void tearDown() {
        // Releases any handler still waiting, so server.stop does not leave it blocked.
        release.countDown();
        server.stop(0);
    }

    private List<Intent> received(String name) {
        final List<Intent> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + name)) {
                result.add(intent);
            }
        }
        return result;
    }

    /**
     * Counts are cumulative over the whole test, so a second wait on the same action must ask for
     * a higher count.
     */
    private void waitFor(String name, int count) {
        phone.until(() -> received(name).size() >= count);
    }

    /**
     * A second call in one test would not wait, since it only asks for one DOWNLOADED in total.
     */
    private String download(String name) {
        final String url = base + name;
        assertTrue(service.queueDownload(url));
        waitFor("DOWNLOADED", 1);
        return url;
    }

    @Test
    public void downloadsIntoTheCacheAndSavesIt() throws Exception {
        service.selectFile("cache");
        final String url = base + "/song.mp3";
        final PendingIntent autoplay = PendingIntent.getBroadcast(phone.app, 0,
                new Intent("com.prinemex.tumi.test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.download(url, false, true, autoplay));
        waitFor("SAVED", 1);

        // The DOWNLOADED extras carry FROM_URI and TO_PATH, in line with FileDownloader copying
        // request extras into every reply.
        final Intent downloaded = received("DOWNLOADED").get(0);
        assertEquals(url, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        final String path = service.getFilePath(url);
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(path.startsWith(service.getDirectory()));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        // No .part file may remain after the rename.
        assertFalse(new File(service.getTempPath(url)).exists());
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(url).status);
        assertEquals("com.prinemex.tumi.test.PLAY", shadowOf(phone.app).getBroadcastIntents().get(0).getAction());
        assertTrue(new String(Files.readAllBytes(phone.app.getFileStreamPath("cache").toPath())).contains(url));

        // A second request for a cached URL answers ALREADY_IN_CACHE with the same path and leaves
        // no download notification.
        assertTrue(service.queueDownload(url));
        waitFor("ALREADY_IN_CACHE", 1);
        assertEquals(path, received("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));
        final NotificationManager notifications = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void refusesADownloadWhenOffline() {
        final ConnectivityManager manager = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the request is refused and no service start is recorded.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(service.queueDownload(base + "/song.mp3"));
        phone.until(() -> true);
        assertTrue(phone.started.isEmpty());
    }

    @Test
    public void aPageOrAnHttpErrorEndsInError() {
        assertTrue(service.queueDownload(base + "/page"));
        waitFor("ERROR", 1);
        // FILE carries the error text here: the page's error names text/html, and the 404's error
        // names its status.
        assertTrue(received("ERROR").get(0).getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(base + "/page").status);

        assertTrue(service.queueDownload(base + "/gone.ogg"));
        waitFor("ERROR", 2);
        assertTrue(received("ERROR").get(1).getStringExtra(EXTRA + "FILE").contains("404"));
        assertFalse(service.isCached(base + "/gone.ogg"));
    }

    @Test
    public void showsProgressAndCancelStopsADownload() {
        final String url = base + "/slow.mp3";
        service.queueDownload(url);
        final NotificationManager notifications = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's maximum equals the 20000-byte Content-Length only once the headers
        // and first half have arrived, while /slow still holds back the rest.
        phone.until(() -> {
            final Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return progress != null && progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == SONG.length;
        });
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, service.getCacheItem(url).status);
        service.cancelDownload(url);
        phone.until(() -> true);
        // Releasing the rest lets the blocked read return, after which FileDownloader sees the
        // cancel mark, deletes the .part file and replies CANCELLED.
        release.countDown();
        phone.until(() -> service.getCacheItem(url).status == CacheItem.CacheStatus.CANCELLED);
        assertFalse(service.isCached(url));
        assertFalse(new File(service.getTempPath(url)).exists());
    }

    @Test
    public void deletesACachedFile() {
        final String url = download("/song.mp3");
        final String path = service.getFilePath(url);
        assertTrue(service.deleteCachedFile(url));
        waitFor("DELETED", 1);
        assertEquals(path, received("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        // Deleting again fails because the URL is no longer cached.
        assertFalse(service.deleteCachedFile(url));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceStopsIsStillReported() {
        final String url = download("/song.mp3");
        assertTrue(service.deleteCachedFile(url));
        // onDestroy runs before the background delete reports, and DELETED must still arrive.
        service.onDestroy();
        waitFor("DELETED", 1);
    }

    @Test
    public void savesAndLoadsTheCacheMap() {
        // Selecting a file that does not exist yet produces the first ERROR.
        service.selectFile("saved");
        waitFor("ERROR", 1);
        service.setPriority("k", 7);
        service.setDownloaded("k", true);
        service.onStartCommand(new Intent("com.prinemex.tumi.AudioCache.action.SAVE_CACHE"), 0, 1);
        waitFor("SAVED", 1);

        // Changed after saving, so the load below must restore 7 from the file.
        service.setPriority("k", 1);
        service.onStartCommand(new Intent("com.prinemex.tumi.AudioCache.action.LOAD_CACHE"), 0, 2);
        waitFor("LOADED", 1);
        assertEquals(7, service.getCacheItem("k").priority);
        assertTrue(service.isCached("k"));

        // Loading a named file that is absent produces the second ERROR.
        service.onStartCommand(new Intent("com.prinemex.tumi.AudioCache.action.LOAD_CACHE")
                .putExtra(EXTRA + "FILENAME", "absent"), 0, 3);
        waitFor("ERROR", 2);
    }

    @Test
    public void selectsAndMergesCacheFiles() {
        service.setPriority("w", 2);
        // w, set before any file was selected, is still there after selecting a.
        service.selectFile("a");
        assertTrue(service.isFileAvailable("w"));
        service.setPriority("x", 3);
        // Switching away from a saves it (the first SAVED) and starts b without x.
        service.selectFile("b");
        waitFor("SAVED", 1);
        assertFalse(service.isFileAvailable("x"));
        service.setPriority("y", 4);

        service.selectFile("a");
        assertTrue(service.isFileAvailable("x"));
        assertFalse(service.isFileAvailable("y"));

        service.selectFile("b");
        // Merging a into b puts x beside y and reports LOADED with FILENAME a; the file a is then
        // removed.
        service.mergeAndDelete("a");
        waitFor("LOADED", 1);
        assertEquals("a", received("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isFileAvailable("x"));
        assertTrue(service.isFileAvailable("y"));
        phone.until(() -> !phone.app.getFileStreamPath("a").exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        service.selectFile("one");
        final String url = base + "/song.mp3";
        service.queueDownload(url);
        // Switching files while the download runs; the result must still land in one's map and
        // file, not in two.
        service.selectFile("two");
        waitFor("DOWNLOADED", 1);
        assertFalse(service.isCached(url));
        assertTrue(AudioCacheService.getCache("one").isDownloaded(url));
        assertTrue(new String(Files.readAllBytes(phone.app.getFileStreamPath("one").toPath())).contains(url));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theBinderGivesQueriesAndSettersThatBroadcastStatusChanges() {
        final AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        bound.setPriorityWithStatus("k", 5, CacheItem.CacheStatus.QUEUED);
        waitFor("STATUS_CHANGE", 1);
        final Intent change = received("STATUS_CHANGE").get(0);
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("k", change.getStringExtra(EXTRA + "FILE"));
        assertEquals(5, bound.getCacheItem("k").priority);
        assertTrue(bound.isFileAvailable("k"));
        assertFalse(bound.isCached("k"));
        // An unknown key reads as a default item with status READY and is not available.
        assertEquals(CacheItem.CacheStatus.READY, bound.getCacheItem("other").status);
        assertFalse(bound.isFileAvailable("other"));
    }

    @Test
    public void pastItsCapacityTheMapDropsTheLowestPriorityAndDeletesItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each dropped key with the result of deleting its file.
        final AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + " " + result));
        final File file = new File(phone.app.getFilesDir(), "low.mp3");
        assertTrue(file.createNewFile());
        map.setPriority("high", 9);
        map.setPriority("low", 1);
        map.setFilename("low", file.getPath());
        map.setDownloaded("low", true);
        // This third key goes past capacity. Although new has priority 0, the test expects low
        // (priority 1) to be dropped and its file deleted, leaving high and new.
        map.setPriority("new", 0);
        phone.until(() -> !deleted.isEmpty());
        assertEquals("low true", deleted.get(0));
        assertFalse(file.exists());
        assertTrue(map.hasItem("high") && map.hasItem("new") && !map.hasItem("low"));
    }
}
