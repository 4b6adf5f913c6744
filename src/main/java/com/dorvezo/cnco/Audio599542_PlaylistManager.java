package com.dorvezo.cnco;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio599542_PlaylistManager extends IntentService {
	/**
	 * Broadcast type for reporting playlist load event.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast type for reporting playlist load failure.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast type for reporting playlist expand event.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast type for reporting playlist save event.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast type for reporting errors.
	 */
	private static final String BROADCAST_ERROR = getActionPrefix()
			+ "broadcast.ERROR";

	/**
	 * Extra keys used on intents and broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.dorvezo.cnco.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvezo.cnco.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS = "com.dorvezo.cnco.PlaylistManager.extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID = "com.dorvezo.cnco.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_PLAYLIST_FILES_RES_ID = "com.dorvezo.cnco.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TRACK_TITLES_RES_ID = "com.dorvezo.cnco.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_TRACK_DESCRIPTS_RES_ID = "com.dorvezo.cnco.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvezo.cnco.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPAND = "com.dorvezo.cnco.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of SharedPreferences to store status.
	 */
	private static final String PREFS_FILE = "com.dorvezo.cnco.Audio599542.PlaylistManager";

	/**
	 * Key of the stored status.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistFile loader;

	private volatile Playlist.PlaylistExpander expander;

	private volatile boolean cancelled;

	/**
	 * Last Playlist that was loaded or expanded.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Audio599542_PlaylistManager() {
		super("Audio599542_PlaylistManager");
	}

	/**
	 * Creates an intent to load a Playlist. A resulting
	 * BROADCAST_PLAYLIST_LOADED or BROADCAST_PLAYLIST_NOT_LOADED will be
	 * broadcast when load completes or fails. The expected max age of file in
	 * milliseconds may also be specified on the bundle.
	 * 
	 * @param context
	 *            to access the application assets.
	 * @param fileName
	 *            of the playlist to load.
	 * @return the intent of the action specifying the filename on the bundle.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent result = new Intent(getActionPrefix() + "action.LOAD",
				null, context, Audio599542_PlaylistManager.class);

		result.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist. The one-day default in
		// onHandleIntent applies only when this extra is missing, and this intent always sets it.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Attempt to load Playlist.
	 * 
	 * @param fileName
	 *            of the playlist to load.
	 * @param expectedMaxAgeMillisecs
	 *            -- the playlist is considered stale (and not loaded) if older
	 *            than this number of milliseconds.
	 */
	private Playlist loadPlaylist(final String fileName,
			final long expectedMaxAgeMillisecs) {
		// Attempt to load file if it is not stale.
		loader = new Playlist.PlaylistFile();
		Playlist result = null;

		if (null != loader) {
			try {
				// The time is read before load(), so the time spent loading does not count toward
				// the file's age.
				final long currTime = System.currentTimeMillis();

				loader.load(this, fileName);
				// On cancel or failure the result stays null. A failure is ERROR_LOADING; on cancel
				// the status stays LOADING, so the caller's cancel check decides what is reported.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					final long age = currTime - loader.timestamp;

					// Only a positive max age enables the check. A timestamp in the future
					// (negative age) also counts as stale. For example, with a max of 86,400,000
					// (one day), a file written 25 hours ago has an age of 90,000,000 and is
					// STALE.
					if (expectedMaxAgeMillisecs > 0
							&& (age < 0 || age > expectedMaxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (final FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * @param contextWrapper
	 *            context to access shared preferences.
	 * @return last status saved to shared preferences.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = contextWrapper
				.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

		// valueOf throws if the stored name no longer matches a PlaylistStatus constant, so
		// renaming a constant breaks reading an old stored value.
		if (null != settings && settings.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	public static String getActionPrefix() {
		return "com.dorvezo.cnco.Audio599542.PlaylistManager.";
	}

	/**
	 * The playlist is kept in a static field so it outlives this service instance, which
	 * IntentService destroys once its queue is empty. EXPAND and SAVE read it later.
	 */
	static void setLoadedPlaylist(final Playlist loadedPlaylist) {
		Audio599542_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Saves the current playlist to the specified playlist file.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (null == playlist || null == fileName || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);

			return;
		}

		// SAVING is set before the loader is replaced, so onDestroy does not mark a save in
		// progress as cancelled.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistFile(playlist);
		if (null == loader) {
			return;
		}

		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Static queries such as isExpanding read the stored copy rather than this field, so every
	 * status change must be written to preferences.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(final String prefName, final PlaylistStatus value) {
		final SharedPreferences settings = getSharedPreferences(PREFS_FILE,
				Context.MODE_PRIVATE);

		if (null != settings) {
			final SharedPreferences.Editor prefsEditor = settings.edit();

			if (null != prefsEditor) {
				prefsEditor.putString(prefName, value.name());
				// commit() writes synchronously, so a receiver that calls getStatus after the
				// following broadcast sees the new value.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(final String fileName, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the field, so callers must call setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != fileName) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return the last Playlist that was loaded or expanded.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * @param contextWrapper
	 *            context to access shared preferences.
	 * @return true if currently expanding.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param contextWrapper
	 *            context to access shared preferences.
	 * @return true if currently loading or expanding.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = getStatus(contextWrapper);

		return playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param contextWrapper
	 *            context to access shared preferences.
	 * @return true if currently saving or expanding.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus = getStatus(contextWrapper);

		return playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Set up broadcast manager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel all active loaders or expanders
		if (status != PlaylistStatus.SAVING && null != loader) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistFile.FileState.CANCELING;
			}
		}
		if (null != expander) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long expectedMaxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (null == fileName || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					final Playlist playlist = loadPlaylist(fileName,
							expectedMaxAgeMillisecs);

					// Checked after loading, so a cancel that arrives while the file is loading is
					// reported as CANCELLED_LOADING instead of as a result.
					if (cancelled
							|| (null != loader && loader.isCancelled() || (null != expander && expander
									.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						// Covers stale, not found and I/O errors. EXTRA_STATUS tells receivers
						// which one happened.
						if (null == playlist) {
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(i);
						} else if (playlist != null) {
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers can call getLoadedPlaylist
							// straight away.
							setLoadedPlaylist(playlist);
							i.putExtra(EXTRA_FILENAME, fileName);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding works on the last loaded or expanded playlist, so a LOAD must come
				// first.
				final Playlist starterList = getLoadedPlaylist();
				Playlist playlist = null;

				if (null == starterList) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String starterListPlaylistID = starterList.id;
					// Resource ids default to 0 when absent, so callers must supply all four
					// arrays.
					final int titlesResId = intent.getIntExtra(
							EXTRA_TRACK_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_TRACK_DESCRIPTS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					final int filesResId = intent.getIntExtra(
							EXTRA_PLAYLIST_FILES_RES_ID, 0);
					final String fileName = intent
							.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns off saving whatever the flag says.
					final boolean isSaveAfterExpand = "".equals(fileName) ? false
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND,
									false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, starterList.id);
						return;
					} else {
						if (null != starterList) {
							final Resources resources = getResources();

							if (null != resources) {
								this.expander = new Playlist.PlaylistExpander(
										starterList.id, starterList.name);
								if (null != this.expander) {
									final String[] trackFileNames = resources
											.getStringArray(filesResId);
									final String[] trackTitles = resources
											.getStringArray(titlesResId);
									final String[] trackDescriptions = resources
											.getStringArray(descriptionsResId);
									final String[] trackTypes = resources
											.getStringArray(trackTypesResId);

									// Metadata is copied from the starter list so the expanded
									// playlist keeps it.
									this.expander.description = starterList.description;
									this.expander.version = starterList.version;
									this.expander.source = starterList.source;
									this.expander.created = starterList.created;
									playlist = this.expander.addTracks(trackFileNames,
											trackTitles, trackDescriptions,
											trackTypes).build();
								}
							}
						}
					}

					// Cancellation is checked before success, so a cancelled expansion is never
					// reported as expanded.
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, starterListPlaylistID);
					} else if (null != playlist) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the stored playlist, so a later SAVE writes the expanded
							// version.
							setLoadedPlaylist(playlist);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}

						// The save runs after the EXPANDED broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (isSaveAfterExpand) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, starterListPlaylistID);
					}
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever was last loaded or expanded.
				final Playlist playlist = Audio599542_PlaylistManager
						.getLoadedPlaylist();
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, fileName);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (null != intent) {
			final String action = intent.getAction();

			// Cancel is handled here because onStartCommand runs at once on the main thread, while
			// onHandleIntent would queue it behind the work it must stop.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				// cancel all active loaders or expanders
				if (null != loader) {
					loader.state = Playlist.PlaylistFile.FileState.CANCELING;
				}
				if (null != expander) {
					expander.cancel();
				}

				// stop the service
				this.stopSelf();
			}
		}

		// The super call still queues the intent, and onHandleIntent ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
