/*
 * Opens the player screen under Robolectric against a local HTTP server and checks what it shows
 * and does. The server answers paths ending in .png with a 3 by 5 PNG and other paths with 1000
 * bytes typed as audio; paths starting with /missing get status 404. Setup makes the cache service
 * bindable. Most tests save a two-track playlist, open the screen, wait until the grid shows the
 * titles, then tap or long-press cells and wait on the cache, dialogs, toasts or images.
 */
package com.prinemex.tumi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Rule
    public final Phone phone = new Phone();

    private HttpServer server;
    private String base;
    private AudioCacheService service;
    private Audioplayer_1589781596_9861a4e55a screen;

    @Before
    public void setUp() throws Exception {
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The picture test recognises this image by its width of 3.
        ImageIO.write(new BufferedImage(3, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, read back into base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final byte[] body = path.endsWith(".png") ? png.toByteArray() : new byte[1000];
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "audio/mpeg");
            // Paths under /missing still get a body but status 404, which the missing-picture test
            // expects in the screen's error text.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Made bindable here so the screen built later in each test reaches this instance.
        service = phone.cacheService();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Saves a playlist of two tracks with the given picture and opens the screen on it. */
    private void openWithSavedPlaylist(String artwork) throws Exception {
        final Playlist playlist = new Playlist("saved", "saved");
        playlist.artwork = artwork;
        playlist.tracks.add(new AudioItem(base + "/one.mp3", "One", "", "audio/mpeg"));
        playlist.tracks.add(new AudioItem(base + "/two.mp3", "Two", "", "audio/mpeg"));
        new Playlist.PlaylistLoader(playlist).save(phone.app, Audioplayer_1589781596_9861a4e55a.PLAYLIST_FILENAME);
        open(Arrays.asList("One", "Two"));
    }

    private void open(List<String> titles) {
        screen = Robolectric.buildActivity(Audioplayer_1589781596_9861a4e55a.class).setup().get();
        // The wait ends only when the visible titles equal the list in order, so a load still in
        // progress keeps it running.
        phone.until(() -> titles().equals(titles));
    }

    private RecyclerView grid() {
        return screen.findViewById(R.id.tracks);
    }

    private View cell(int position) {
        return grid().findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> titles() {
        final List<String> titles = new ArrayList<>();
        // Only child views currently laid out are read, so the list holds the visible cells.
        for (int i = 0; i < grid().getChildCount(); i++) {
            titles.add(((TextView) grid().getChildAt(i).findViewById(R.id.track_title)).getText().toString());
        }
        return titles;
    }

    private String downloadFirstTrack() {
        // The wait lasts until the cache service reports the URL cached; the returned path is
        // where the metadata shadows get registered.
        cell(0).performClick();
        phone.until(() -> service.isCached(base + "/one.mp3"));
        return service.getFilePath(base + "/one.mp3");
    }

    private String infoDialogMessage() {
        // The wait passes over any ProgressDialog, so the message comes from the latest other
        // alert dialog.
        phone.until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void opensWithTheSavedPlaylistInTheColumnGrid() throws Exception {
        openWithSavedPlaylist(null);
        assertTrue(grid().getLayoutManager() instanceof ColumnGridLayoutManager);
        // Opening must also leave the cache service holding a cache under the screen's cache file
        // name.
        phone.until(() -> AudioCacheService.getCache(Audioplayer_1589781596_9861a4e55a.CACHE_FILENAME) != null);
    }

    @Test
    public void aFirstStartExpandsAndSavesTheBundledPlaylist() {
        // With no playlist file saved, the grid must show the bundled titles and the playlist file
        // must then be written.
        open(Arrays.asList(phone.app.getResources().getStringArray(R.array.playlist_titles)));
        phone.until(() -> phone.app.getFileStreamPath(Audioplayer_1589781596_9861a4e55a.PLAYLIST_FILENAME).exists());
    }

    @Test
    public void aTapDownloadsTheTrack() throws Exception {
        openWithSavedPlaylist(null);
        downloadFirstTrack();
        boolean downloader = false;
        // Phone keeps every started service intent, so the FileDownloader request is found by its
        // class and source URL extra.
        for (Intent intent : phone.started) {
            downloader |= FileDownloader.class.getName().equals(intent.getComponent().getClassName())
                    && (base + "/one.mp3").equals(intent.getStringExtra("com.prinemex.tumi.extra.FROM_URI"));
        }
        assertTrue(downloader);
    }

    @Test
    public void aLongPressShowsTheTagsOfTheCachedFile() throws Exception {
        openWithSavedPlaylist(null);
        final String path = downloadFirstTrack();
        // The shadow returns these tags for the cached path; the expected text has them, an empty
        // fourth field and the track URL.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Rivers");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        cell(0).performLongClick();
        assertTrue(shadowOf(screen).getDialogById(3).isShowing());
        assertEquals(screen.getString(R.string.track_info_format, "Ann", "Rivers", "1999", "", base + "/one.mp3"),
                infoDialogMessage());
        assertEquals("One", screen.infoTitle);
    }

    @Test
    public void aTrackNotInTheCacheShowsBlankTags() throws Exception {
        openWithSavedPlaylist(null);
        // The second track is never downloaded, so only its URL appears.
        cell(1).performLongClick();
        assertEquals(screen.getString(R.string.track_info_format, "", "", "", "", base + "/two.mp3"),
                infoDialogMessage());
        assertTrue(screen.infoReady);
    }

    @Test
    public void aFailingReadShowsTheToast() throws Exception {
        openWithSavedPlaylist(null);
        final String path = downloadFirstTrack();
        // With the retriever throwing for the cached path, only the toast may appear, neither
        // dialog 2 nor 3.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("bad"));
        cell(0).performLongClick();
        phone.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
    }

    @Test
    public void thePlaylistPictureLandsOnTheTrackCells() throws Exception {
        openWithSavedPlaylist(base + "/art.png");
        // Passes once the second cell's image holds a bitmap 3 pixels wide, as served.
        phone.until(() -> {
            final Drawable picture = ((ImageView) cell(1).findViewById(R.id.track_picture)).getDrawable();
            return picture instanceof BitmapDrawable && ((BitmapDrawable) picture).getBitmap().getWidth() == 3;
        });
    }

    @Test
    public void aMissingPictureKeepsTheMessage() throws Exception {
        openWithSavedPlaylist(base + "/missing.png");
        phone.until(() -> screen.thumbnailError != null);
        assertTrue(screen.thumbnailError.contains("404"));
    }
}
