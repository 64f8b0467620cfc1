package com.prinemex.tumi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.prinemex.tumi.Playlist.PlaylistExpander;
import com.prinemex.tumi.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads playlists, expands them and saves them in the
 * background.
 * <p>
 * Results are reported with local broadcasts. The playlist itself is not put
 * into the broadcast intents but passed through a static field that the
 * service and the activities of the same process share.
 */
public class Audioplayer_1589781596_cd6b5e2bd6_PlaylistManager extends IntentService {

	private static final String NAME_PREF = "com.prinemex.tumi.Audioplayer_1589781596_cd6b5e2bd6.PlaylistManager.";

	private static final String ACTION_PREF = NAME_PREF + "action.";
	private static final String ACTION_LOAD = ACTION_PREF + "LOAD";
	private static final String ACTION_SAVE = ACTION_PREF + "SAVE";
	private static final String ACTION_EXPAND = ACTION_PREF + "EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREF + "CANCEL";

	private static final String EXTRA_PREF = "com.prinemex.tumi.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREF + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREF + "PLAYLIST_ID";
	// Milliseconds
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREF + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREF + "STATUS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREF + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREF + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREF + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREF + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREF + "TRACK_TYPES_RES_ID";

	private static final String BROADCAST_PREF = NAME_PREF + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREF + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREF + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREF + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREF + "PLAYLIST_SAVED";
	// Indicates error has happened
	private static final String BROADCAST_ERROR = BROADCAST_PREF + "ERROR";

	private static final String PREFERENCES_FILENAME = "com.prinemex.tumi.Audioplayer_1589781596_cd6b5e2bd6.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Holds the playlist outside the broadcast intents. Load and expand results are stored here
	 * before their broadcasts are sent, and expand and save read from here.
	 */
	private static Playlist lastPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy() reads it on the main thread.
	 * setStatus() also persists it so that other components can read it with readStatus().
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates an intent that makes the service load a playlist from a file.
	 * The loaded data is accepted whatever its age.
	 * @param context Context making the call.
	 * @param playlist_filename Name of the file to load the playlist from.
	 * @return Intent to be sent to the service.
	 */
	static Intent createLoadIntent(Context context, String playlist_filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589781596_cd6b5e2bd6_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlist_filename);
		// 0 means the data is never too old to be used
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Saves a playlist in a file and broadcasts the result.
	 * @param playlist Playlist to save.
	 * @param filename Name of file to save the playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A missing playlist or a null or empty file name ends as ERROR_SAVING. The broadcast
		// carries the file name only when it is not null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Making a new loader to omit any previously loaded data so there's
		// less chance to accidentally save something that mustn't be.
		loader = new PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Loads a playlist from a file without expanding it.
	 * <p>
	 * Sets the status to tell whether the playlist was loaded, the file was
	 * missing, its data was too old or could not be read.
	 * @param filename Name of the file to load the playlist from.
	 * @param max_age_millisecs Maximum age of the loaded data. If it is 0 or
	 * less, data of any age is accepted.
	 * @return The loaded playlist or null.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs)
	{
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			// The time is taken before loading, so time spent reading the file does not add to the
			// file's age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled load returns without setting a status, so it stays LOADING. The caller's
			// cancel check then reports CANCELLED_LOADING.
			if (loader.isCancelled() || loader.isFailed()) {
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			long file_age = now - loader.timestamp;
			// A limit of 0 or less accepts any age. With a limit, a timestamp in the future
			// (negative age) also counts as stale. For example, with a limit of 86,400,000 ms, a
			// file that is 90,000,000 ms old is STALE.
			if (max_age_millisecs > 0 && (file_age < 0 || file_age > max_age_millisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException f) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	public Audioplayer_1589781596_cd6b5e2bd6_PlaylistManager()
	{
		super("Audioplayer_1589781596_cd6b5e2bd6_PlaylistManager");
	}

	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	// Set when a cancel action arrives
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Returns UNKNOWN when no status has been stored yet. Enum.valueOf throws
	 * IllegalArgumentException for a stored name that matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getNamePrefix()
	{
		return NAME_PREF;
	}

	/**
	 * Sets the playlist that the expand and save actions work on.
	 * <p>
	 * It's static so that it is shared by the service and the activities of
	 * the same process.
	 * @param playlist the playlist to set.
	 */
	static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}

	/**
	 * Returns the last loaded or expanded Playlist, or the one given to
	 * setLastPlaylist().
	 *
	 * @return the last Playlist
	 */
	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}

	/**
	 * Expanding counts as loading too.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running save is not cancelled, so the file is written to the end. Loads and expands
		// are stopped.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default (86,400,000 ms) applies only when the extra is absent.
			// createLoadIntent() always puts 0.
			final long max_age_millisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					1000 * 60 * 60 * 24 // 1 day
					);
			if (filename != null && !"".equals(filename)) {
				final Playlist playlist = loadPlaylist(
						filename, max_age_millisecs);
				// Cancellation is checked before the result, so a cancelled load reports
				// CANCELLED_LOADING instead of not-loaded.
				if (cancelled || ((loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
					return;
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Reached with a null playlist. The status is NOT_FOUND, STALE or ERROR_LOADING, and
			// it is sent by name.
			broadcastPlaylistNotLoaded(filename);
			return;
		}
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist expanded_playlist = null;
			// Expanding needs a playlist set earlier by a load, an expand or setLastPlaylist().
			Playlist loaded_playlist = getLastPlaylist();
			if (loaded_playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is kept so that every error broadcast below can name the playlist.
			String playlist_id = loaded_playlist.id;
			// All four resource ids must be given. Resources.getStringArray() throws
			// Resources.NotFoundException for an id of 0.
			int files_res_id				= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titles_res_id				= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptions_res_id	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int track_types_res_id	= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String save_filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean save = false;
			// An empty file name means the expanded playlist is not saved.
			if (!"".equals(save_filename)) {
				// When the file name extra is missing (null), the flag is still read. A set flag
				// then ends as ERROR_SAVING in savePlaylist().
				save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loaded_playlist.id);
				return;
			}
			else {
				Resources resources = getResources();
				if (resources != null) {
					expander = new PlaylistExpander(
							loaded_playlist.id,
							loaded_playlist.name
							);
					if (expander != null) {
						String[] files = 			resources.getStringArray(files_res_id);
						String[] titles = 		resources.getStringArray(titles_res_id);
						String[] descriptions = resources.getStringArray(descriptions_res_id);
						String[] track_types =	resources.getStringArray(track_types_res_id);
						expander.title = loaded_playlist.title;
						expander.author = loaded_playlist.author;
						expander.description = loaded_playlist.description;
						expander.artwork = loaded_playlist.artwork;
						// Add the tracks and expand in a single call chain
						expanded_playlist = expander.
								addTracks(files, titles, descriptions, track_types).
								build();
					}
				}
			}
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist_id);
				return;
			}
			if (expanded_playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlist_id);
				return;
			}
			// The status is set before broadcasting so that receivers calling readStatus() see
			// EXPANDED.
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(expanded_playlist);
			broadcastPlaylistExpanded(expanded_playlist);
			// Saving runs after the expanded broadcast, so receivers get EXPANDED first, then
			// SAVED or an error.
			if (save) {
				savePlaylist(expanded_playlist, save_filename);
			}
			return;
		}
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// The last loaded or expanded playlist is saved
			Playlist playlist = getLastPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
			return;
		}
		if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
			return;
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so that receivers calling getLastPlaylist() get this playlist.
			setLastPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent by its name.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setLastPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts the current status as an error, with the file name and the
	 * playlist id when they are given.
	 * @param filename Filename of the playlist the error is concerning, or null.
	 * @param playlist_id Id of the playlist the error is concerning, or null.
	 */
	private void broadcastError(String filename, String playlist_id)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent by its name.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts read the status field, so the status must be set before broadcastError() and
	 * broadcastPlaylistNotLoaded().
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	/**
	 * Commits immediately.
	 * @param key Key name in preferences file.
	 * @param status Playlist status value to save.
	 */
	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(
				PREFERENCES_FILENAME,
				MODE_PRIVATE
				);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() blocks this worker thread until the value is written, so a readStatus()
				// right after sees it.
				editor.commit();
			}
		}
	}

	/**
	 * Handles the cancel action at once instead of queueing it behind the
	 * running work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents and runs them one at a time. Checking here, on the main
		// thread, reaches the running work at once.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The flag is checked by the queued work.
			cancelled = true;
			// Stops the running work.
			if (loader != null) {
				loader.state = PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
