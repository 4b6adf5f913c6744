/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in
 * a volatile field and in a private shared-preferences file, so static helpers such as loadStatus
 * and isExpanding can read progress from any context. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which the expand and save actions then read as their input, so they
 * depend on an earlier load or setCurrentPlaylist. Cancel intents are intercepted in
 * onStartCommand on the main thread, which sets a flag and cancels the active file or expander;
 * the worker checks these after its work.
 */
package com.dorvezo.cnco;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.dorvezo.cnco.Playlist.PlaylistExpander;
import com.dorvezo.cnco.Playlist.PlaylistFile;
import com.dorvezo.cnco.Playlist.PlaylistFile.FileState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists off the UI
 * thread and reports the outcome through local broadcasts. The current
 * status is also kept in the shared preferences.
 */
public class Audio599579_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances; replaced by a successful load or expand and read as input by the
	 * expand and save actions.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the file the worker thread is using, so onStartCommand and onDestroy, which run on the
	 * main thread, can mark it as cancelling.
	 */
	private volatile PlaylistFile playlistFile;
	/**
	 * Holds the expander in use so the main thread can cancel it while the worker builds the
	 * playlist.
	 */
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel intent on the main thread and read by the worker in the load and expand
	 * branches.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status passed to setStatus; broadcastError and the not-loaded broadcast send its name
	 * as an extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	public Audio599579_PlaylistManager() {
		super("Audio599579_PlaylistManager");
	}

	/**
	 * The literal action and extra keys equal ACTION_LOAD, EXTRA_FILENAME and
	 * EXTRA_MAX_AGE_MILLISECS, so onHandleIntent matches them; a max age of 0 turns off the
	 * freshness check, since loadPlaylist only treats a file as stale when the limit is positive.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent anIntent = new Intent(ACTION_PREFIX + "action.LOAD", null,
				context, Audio599579_PlaylistManager.class);
		anIntent.putExtra("com.dorvezo.cnco.PlaylistManager.extra.FILENAME",
				filename);
		anIntent.putExtra(
				"com.dorvezo.cnco.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return anIntent;
	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the file is fresh
	 * enough, otherwise null with the status set. Example: limit 86,400,000 ms, timestamp
	 * 90,000,000 ms before now, age exceeds the limit, so STALE and null; a timestamp in the
	 * future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long freshnessMilliSeconds) {
		this.playlistFile = new PlaylistFile();
		if (this.playlistFile != null) {
			try {
				// Taken before the read, so age is measured from when the request started rather
				// than after the file is read.
				long now = System.currentTimeMillis();
				this.playlistFile.load(this, filename);
				if (!this.playlistFile.isCancelled()
						&& !this.playlistFile.isFailed()) {
					long age;
					Playlist thePlaylist;
					age = now - playlistFile.timestamp;
					if (freshnessMilliSeconds > 0
							&& (age < 0 || age > freshnessMilliSeconds)) {
						setStatus(PlaylistStatus.STALE);
						thePlaylist = null;
					} else {
						thePlaylist = this.playlistFile
								.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh playlists; stale ones never reach
						// it.
						AudioService.onPlaylistLoaded(thePlaylist);
					}
					return thePlaylist;
				} else if (this.playlistFile.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	private static final String PACKAGE = "com.dorvezo.cnco";

	private static final String ACTION_PREFIX = PACKAGE + ".Audio599579"
			+ ".PlaylistManager.";

	private static final String PREFS_NAME = PACKAGE + ".Audio599579"
			+ ".PlaylistManager";

	/**
	 * Extras use a prefix without the Audio599579 segment, unlike actions and the preferences
	 * name.
	 */
	private static final String EXTRA_PREFIX = PACKAGE + ".PlaylistManager.";

	// Broadcast actions sent to report results
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	// The intent actions handled by this service
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Extras used with intents or broadcasts
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";

	/**
	 * Key inside the PREFS_NAME preferences file, stored as the enum constant's name.
	 */
	private static final String STATUS_PREF = "STATUS";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Null or empty arguments and an IOException all end in ERROR_SAVING and an error broadcast
	 * carrying the filename, which may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.playlistFile = new PlaylistFile(playlist);
			if (this.playlistFile == null) {
				return;
			}
			try {
				this.playlistFile.save(this,
						filename);
				setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Writes the in-memory and the persisted status together, so other components see the same
	 * value through loadStatus.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		this.status = aStatus;
		this.saveStatus(STATUS_PREF, aStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent theIntent = new Intent();
		theIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		theIntent.addCategory(Intent.CATEGORY_DEFAULT);
		theIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(theIntent);
	}

	/**
	 * commit writes synchronously on the calling worker thread, so the status is persisted before
	 * the broadcast that follows it.
	 */
	private void saveStatus(String statusPref, PlaylistStatus aStatus) {
		SharedPreferences prefs = this.getSharedPreferences(
				PREFS_NAME,
				android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusPref, aStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Receivers can tell failures apart through the status extra, which holds whatever status was
	 * set just before this call.
	 */
	private void broadcastError(String filename, String templPlaylistId) {
		Intent theIntent = new Intent();
		theIntent.setAction(BROADCAST_ERROR);
		theIntent.addCategory(Intent.CATEGORY_DEFAULT);
		theIntent.putExtra(Audio599579_PlaylistManager.EXTRA_STATUS,
				status.name());
		if (filename != null) {
			theIntent.putExtra(Audio599579_PlaylistManager.EXTRA_FILENAME,
					filename);
		}
		if (templPlaylistId != null) {
			theIntent.putExtra(Audio599579_PlaylistManager.EXTRA_PLAYLIST_ID,
					templPlaylistId);
		}
		broadcastManager.sendBroadcast(theIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio599579_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; otherwise turns the stored name back into the
	 * constant with valueOf.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			String statusStr = prefs.getString(STATUS_PREF,
					PlaylistStatus.UNKNOWN.name());
			return PlaylistStatus.valueOf(statusStr);
		}
		return result;
	}

	/**
	 * Reads the persisted status, so callers need only a context and no reference to a running
	 * service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return Audio599579_PlaylistManager.loadStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so the manager is ready for every broadcast.
		this.broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marks an in-progress file operation as cancelling on destroy, but not while the status
		// is SAVING, so a save is left to finish.
		if (this.status != PlaylistStatus.SAVING && this.playlistFile != null
				&& (this.playlistFile.isLoading() || this.playlistFile.isSaving())) {
			this.playlistFile.state = FileState.CANCELING;
		}
		// Only a pending or running expander is cancelled.
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist aPlaylist;
				// defaults to one day
				final long freshnessMilliSeconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					aPlaylist = loadPlaylist(filename, freshnessMilliSeconds);
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} // end if/else filename is empty
				// Cancellation is checked after loadPlaylist returns, because a cancelled load
				// only shows up as a null result plus this flag or state.
				if (this.cancelled
						|| (this.playlistFile != null && this.playlistFile
								.isCancelled())
						|| (this.playlistExpander != null && this.playlistExpander
								.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The status extra here is STALE, NOT_FOUND or ERROR_LOADING, telling receivers
				// why no playlist came back.
				if (aPlaylist == null) // don't try to create intent on null
				// playlist
				{
					final Intent theIntent = new Intent();
					theIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					theIntent.addCategory(Intent.CATEGORY_DEFAULT);
					theIntent.putExtra(
							Audio599579_PlaylistManager.EXTRA_STATUS,
							status.name());
					theIntent.putExtra(
							Audio599579_PlaylistManager.EXTRA_FILENAME,
							filename);
					broadcastManager.sendBroadcast(theIntent);
					return;
				}// end if aPlaylist is null
				if (aPlaylist != null) // REDUNDANT!
				{
					final Intent theIntent = new Intent();
					theIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					theIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so a receiver calling getCurrentPlaylist gets
					// the new playlist.
					currentPlaylist = aPlaylist;
					theIntent.putExtra(EXTRA_FILENAME, filename);
					theIntent.putExtra(
							Audio599579_PlaylistManager.EXTRA_PLAYLIST_ID,
							aPlaylist.id);
					broadcastManager.sendBroadcast(theIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// The current playlist serves as a template whose metadata is copied onto the
				// expanded one.
				final Playlist templPlaylist = currentPlaylist;
				if (templPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				String playlistId = templPlaylist.id;

				// Absent resource ids default to 0 and are passed as they stand to getStringArray.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent
						.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs a non-empty filename and the flag; a null filename passes this
				// test, but savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent
						.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, templPlaylist.id);
					return;
				} else {
					if (templPlaylist != null) {
						final Resources res = this.getResources();
						if (res != null) {

							// The expander takes the template's id and title, then its author,
							// artwork, description and link, and appends tracks from the four
							// resource arrays before build returns the new playlist.
							this.playlistExpander = new PlaylistExpander(
									templPlaylist.id,
									templPlaylist.title);
							if (this.playlistExpander != null) {
								final String[] mediaFiles = res
										.getStringArray(filesResId);
								final String[] titles = res
										.getStringArray(titlesResId);
								final String[] descriptions = res
										.getStringArray(descriptionsResId);
								final String[] trackTypes = res
										.getStringArray(trackTypesResId);
								this.playlistExpander.author = templPlaylist.author;
								this.playlistExpander.artwork = templPlaylist.artwork;
								this.playlistExpander.description = templPlaylist.description;
								this.playlistExpander.link = templPlaylist.link;
								expandedPlaylist = this.playlistExpander
										.addTracks(mediaFiles, titles, descriptions,
												trackTypes).build();
							} // end if playlistexpander != null
						}// end if res != null
					}// end if templplaylist != null
				}// end if/else cancelled
				// A cancel that arrives while the tracks are being built is detected here, after
				// build returns.
				if ((this.playlistExpander != null && this.playlistExpander
						.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}
				// Order: status EXPANDED, AudioService notified, currentPlaylist replaced,
				// broadcast sent, then the optional save, which moves the status on to SAVED or
				// ERROR_SAVING.
				if (expandedPlaylist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent theIntent = new Intent();
						theIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						theIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						theIntent
								.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(theIntent);
					}
					if (saveAfterExpanding) {
						this.savePlaylist(expandedPlaylist, filename);
						return;
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			} else if ("com.dorvezo.cnco.Audio599579.PlaylistManager.action.SAVE"
					.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist theList = currentPlaylist;
				final String filename = intent
						.getStringExtra("com.dorvezo.cnco.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds at this moment, usually the result of the
				// latest load or expand.
				this.savePlaylist(theList, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread while the worker may be busy, so a cancel reaches the running job
	 * instead of waiting in the queue; super still queues the intent, which onHandleIntent then
	 * ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.playlistFile != null) {
				this.playlistFile.state = FileState.CANCELING;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
