/*
 * Shows the current playlist as a two-column grid and connects it to the cache and playlist
 * services. onCreate registers for the playlist manager's local broadcasts, binds the cache
 * service and starts the playlist load. A NOT_FOUND reply starts an expand from bundled resource
 * arrays, and a loaded or expanded reply refreshes the grid. Tapping a track queues its download.
 * A long press shows progress dialog 3, reads tags from the cached file on a worker thread, and
 * hands the result to helper callbacks that fill the info fields and show dialog 2.
 */
package com.prinemex.tumi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The screen: the playlist's tracks in a column grid. A tap downloads a track into the audio
 * cache, a long press shows what the cached file tells of it.
 */
public class Audioplayer_1589781596_9861a4e55a extends Activity {

    /**
     * Used both to load the playlist and as the save target when the bundled playlist is expanded.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";
    static final String CACHE_FILENAME = "audio_cache";
    /**
     * Every extra key sent to or read from the playlist manager is this prefix plus a name such as
     * STATUS or FILENAME.
     */
    private static final String EXTRA_PREFIX = "com.prinemex.tumi.PlaylistManager.extra.";

    String thumbnailError;
    /**
     * These are the texts dialog 2 is built from. The track-info helpers blank them with
     * clearTrackInfo and refill them before showDialog(2).
     */
    String infoTitle = "", infoArtist = "", infoAlbum = "", infoYear = "", infoComment = "", infoUrl = "";
    boolean infoReady;

    /**
     * Null until the binding connects and again after a disconnect, so each use below checks it
     * first.
     */
    AudioCacheService cacheService;
    private RecyclerView trackList;
    private final List<AudioItem> tracks = new ArrayList<>();
    /**
     * Bitmaps per track. AudioItem does not override equals, so lookups here and in tracks.indexOf
     * match by identity.
     */
    private final Map<AudioItem, Bitmap> thumbnails = new HashMap<>();

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // The file can only be selected here, because the service object exists only once the
            // connection is made.
            cacheService.selectFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is matched by suffix. Only a NOT_FOUND status leads to expanding the
            // bundled list, and other failures leave the grid unchanged.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                if (PlaylistStatus.NOT_FOUND.name().equals(intent.getStringExtra(EXTRA_PREFIX + "STATUS"))) {
                    expandBundledPlaylist();
                }
            } else {
                // PLAYLIST_LOADED and PLAYLIST_EXPANDED both end here and take the manager's
                // current playlist, not anything in the intent.
                showPlaylist(Audioplayer_1589781596_9861a4e55a_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        trackList = findViewById(R.id.tracks);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackList.setAdapter(new TrackAdapter());

        // The actions are built from the manager's prefix. The receiver is registered before the
        // load starts below, so the reply cannot be missed.
        final String broadcast = Audioplayer_1589781596_9861a4e55a_PlaylistManager.getPreferencePrefix() + "broadcast.";
        final IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // Binding and loading run independently, so the grid can appear before cacheService is
        // set. Taps in that window do nothing.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        startService(Audioplayer_1589781596_9861a4e55a_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations made in onCreate, so neither the receiver nor the connection
        // outlives the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * First start: no playlist file yet, so a new playlist gets the bundled tracks and is saved.
     */
    private void expandBundledPlaylist() {
        // The new playlist, with a random id and the app name as title, is made current before the
        // expand request is started.
        Audioplayer_1589781596_9861a4e55a_PlaylistManager.setCurrentPlaylist(
                new Playlist(UUID.randomUUID().toString(), getString(R.string.app_name)));
        final Intent intent = new Intent(Audioplayer_1589781596_9861a4e55a_PlaylistManager.getPreferencePrefix() + "action.EXPAND",
                null, this, Audioplayer_1589781596_9861a4e55a_PlaylistManager.class);
        // The ids of the bundled arrays for files, titles, descriptions and track types are
        // passed, matching the four fields of AudioItem.
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        // Both collections are cleared even for a null playlist, so a null playlist empties the
        // grid.
        tracks.clear();
        thumbnails.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
            // Thumbnails are requested only when artwork is set. Every track asks for the same
            // artwork, each with its own listener that carries its item.
            if (playlist.artwork != null && !playlist.artwork.isEmpty()) {
                for (AudioItem item : playlist.tracks) {
                    ThumbnailLoader.load(playlist.artwork, new Audioplayer_1589781596_9861a4e55a_ThumbnailListener(this, item));
                }
            }
        }
        trackList.getAdapter().notifyDataSetChanged();
    }

    void showThumbnail(AudioItem item, Thumbnail thumbnail) {
        thumbnails.put(item, thumbnail.bitmap);
        // A thumbnail for a track that a newer playlist replaced is still stored, but since
        // indexOf returns -1 no row is refreshed.
        final int position = tracks.indexOf(item);
        if (position >= 0) {
            trackList.getAdapter().notifyItemChanged(position);
        }
    }

    /**
     * Dialog 3 shows while the tags of the cached file are read off the main thread.
     */
    void requestTrackInfo(final AudioItem item) {
        // The dialog is shown before branching, so both the success and error paths start with
        // removeDialog(3).
        showDialog(3);
        // With no bound service or no cached file there is nothing to read. The uncached helper
        // runs at once on this thread and shows only the title and URL.
        if (cacheService == null || !cacheService.isCached(item.url)) {
            new Audioplayer_1589781596_9861a4e55a_UncachedTrackInfo(this, item).run();
            return;
        }
        // The path is fetched on the main thread, so the worker never touches cacheService.
        final String path = cacheService.getFilePath(item.url);
        // Results are posted back to the main looper because the helpers change dialogs and views.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                // Null only when all three tags are missing. An artist with no album or year still
                // yields a TrackInfo.
                final TrackInfo info = artist == null && album == null && year == null
                        ? null : new TrackInfo(artist, album, year);
                main.post(() -> new Audioplayer_1589781596_9861a4e55a_TrackInfoListener(this, item).onTrackInfo(info));
            } catch (RuntimeException e) {
                // Failures such as a bad path passed to setDataSource end up here and show the
                // error toast.
                main.post(new Audioplayer_1589781596_9861a4e55a_TrackInfoError(this));
            } finally {
                // Release runs on every path, and its own exceptions are swallowed so they cannot
                // replace the result already posted.
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    void clearTrackInfo() {
        // A chained assignment blanks all six texts, and infoReady stays false until a helper
        // fills them again.
        infoTitle = infoArtist = infoAlbum = infoYear = infoComment = infoUrl = "";
        infoReady = false;
    }

    /**
     * Drops the built dialog 2, so that the next showDialog(2) shows the new info.
     */
    void updateTrackInfo() {
        removeDialog(2);
    }

    void refreshControls() {
        trackList.getAdapter().notifyDataSetChanged();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // Dialog ids are plain ints shared with the helper classes: 3 is the progress spinner and
        // 2 the info alert.
        if (id == 3) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        if (id == 2) {
            // The message is formatted once, when the dialog is created, so new values appear only
            // after updateTrackInfo removes it.
            return new AlertDialog.Builder(this).setTitle(infoTitle)
                    .setMessage(getString(R.string.track_info_format, infoArtist, infoAlbum, infoYear, infoComment, infoUrl))
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // Rows are rebound when recycled, so both branches below set the picture. Without the
            // placeholder a recycled row would keep another track's bitmap.
            final AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            final Bitmap bitmap = thumbnails.get(item);
            if (bitmap != null) {
                holder.picture.setImageBitmap(bitmap);
            } else {
                holder.picture.setImageResource(R.drawable.track_placeholder);
            }
            // Listeners are reset on every bind so they capture the item now in this row.
            holder.itemView.setOnClickListener(view -> {
                // Taps made before the service connects are dropped.
                if (cacheService != null) {
                    cacheService.queueDownload(item.url);
                }
            });
            holder.itemView.setOnLongClickListener(view -> {
                requestTrackInfo(item);
                // Returning true consumes the long press, so the click listener does not also
                // queue a download.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /**
     * Looks up the two child views once per row instead of on every bind.
     */
    private static final class TrackHolder extends RecyclerView.ViewHolder {

        final ImageView picture;
        final TextView title;

        TrackHolder(View view) {
            super(view);
            picture = view.findViewById(R.id.track_picture);
            title = view.findViewById(R.id.track_title);
        }
    }
}
