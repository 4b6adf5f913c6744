/*
 * Runs playlist jobs one at a time on an IntentService worker thread: LOAD reads a playlist file
 * and checks its age, EXPAND rebuilds the current playlist with tracks from four string-array
 * resources and can then save it, and SAVE writes the current playlist to a file. The static
 * currentPlaylist is what LOAD and EXPAND publish and what EXPAND and SAVE read. Each job records
 * its PlaylistStatus through setStatus, which keeps the status field and the shared preferences in
 * step, so other components can call the static isLoading, isExpanding and isSaving checks.
 * Outcomes go out as local broadcasts. A CANCEL intent is caught in onStartCommand on the main
 * thread and signals the running job through volatile fields.
 */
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

/*
Background service that loads a playlist from a file, expands the current
playlist from string array resources and saves it to a file.
Results and errors are sent back as local broadcasts, and the current status
is kept in the shared preferences.
*/
public class Audio599874_PlaylistManager extends IntentService {

	/**
	 * Shared by all service instances and by static callers. This class replaces it only after a
	 * successful load or expansion, and EXPAND and SAVE use it as their input.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile. It
	 * is only ever set to true, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * The file job in progress, created anew for each load and save, so that onStartCommand and
	 * onDestroy can mark it CANCELING from the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Holds the last status written by setStatus. Broadcasts report its name when they are sent,
	 * so the status must be set before any broadcast that carries it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager localBroadcast;
	
	// Prefix of the intent actions and broadcasts
	private static final String APP_PREFIX = "com.dorvezo.cnco.Audio599874.PlaylistManager.";
	public static String getActionPrefix() {
		return APP_PREFIX;
	}

//**********************  region Playlist Manager Action Intents  ******************	
	public static final String ACTION_LOAD =
			(APP_PREFIX + "action.LOAD");
	
	public static final String ACTION_EXPAND =
			(APP_PREFIX + "action.EXPAND");
	
	public static final String ACTION_SAVE =
			(APP_PREFIX + "action.SAVE");

	public static final String ACTION_CANCEL =
			(APP_PREFIX + "action.CANCEL");
	
	public static final String EXTRA_FILENAME =
			"com.dorvezo.cnco.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.dorvezo.cnco.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_PLAYLIST_ID =
			"com.dorvezo.cnco.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String EXTRA_TITLES_RES_ID =
			"com.dorvezo.cnco.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.dorvezo.cnco.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_FILES_RES_ID =
			"com.dorvezo.cnco.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.dorvezo.cnco.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.dorvezo.cnco.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_STATUS = 
			"com.dorvezo.cnco.PlaylistManager.extra.STATUS";

//**********************  endregion Playlist Manager Action Intents  ******************	

//**********************  region Playlist Manager Broadcast Intents  ******************
	public static final String BROADCAST_PLAYLIST_LOADED =
			(APP_PREFIX + "broadcast.PLAYLIST_LOADED");
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			(APP_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
	
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			(APP_PREFIX + "broadcast.PLAYLIST_EXPANDED");
	
	public static final String BROADCAST_PLAYLIST_SAVED =
			(APP_PREFIX + "broadcast.PLAYLIST_SAVED");
	
	public static final String BROADCAST_ERROR =
			(APP_PREFIX + "broadcast.ERROR");
	
//**********************  endregion Playlist Manager Broadcast Intents  ******************

	public Audio599874_PlaylistManager() {
		// The name is given to the worker thread on which onHandleIntent runs.
		super("Audio599874_PlaylistManager");
	}
	
	/**
	 * Sets a maximum age of 0, which makes loadPlaylist accept the file whatever its timestamp.
	 */
	static Intent loadIntent(Context context, String filename) {
		
		Intent i = new Intent(ACTION_LOAD, null, context,
				Audio599874_PlaylistManager.class);
		i.putExtra(Audio599874_PlaylistManager.EXTRA_FILENAME, filename);
		i.putExtra(Audio599874_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return i;
	}
	
	/**
	 * Returns the playlist only when the read finished without a cancel or failure and the file is
	 * young enough. Otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		
		if (playlistFile != null) {
			PlaylistStatus exceptionStatus = null;
			
			try {
				// Taken before the read, so the time spent reading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(Audio599874_PlaylistManager.this, filename);
				// When the read is cancelled, neither branch runs, so the status is left unchanged
				// and null is returned. A read that reports an error is ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long age = (now - playlistFile.timestamp);
					
					// With the default maximum of 86,400,000 ms, a timestamp 90,000,000 ms before
					// now gives an age over the limit, so the result is STALE and null. A
					// timestamp in the future gives a negative age and is also STALE. A maximum of
					// 0 or less skips the test.
					if (maxAgeMillis <= 0L ||
							(age >= 0L && age <= maxAgeMillis))
					{
						playlist = playlistFile.getPlaylist(Audio599874_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService receives the playlist here, before onHandleIntent publishes
						// it as currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						exceptionStatus = PlaylistStatus.STALE;
					}
				} else if (playlistFile.isFailed()) {
					exceptionStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				exceptionStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				exceptionStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			// One status write serves every failure path. The success path has already written
			// FRESH.
			if (exceptionStatus != null) {
				setStatus(exceptionStatus);
			}
		}
				
		return playlist;
	}

	/**
	 * Also true during EXPANDING, so callers waiting for a load also wait out an expansion.
	 * Reading from preferences lets any ContextWrapper check without a service instance.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		
		PlaylistStatus currentStatus = readStatus(ctx);
		
		return (currentStatus == PlaylistStatus.LOADING ||
				currentStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper ctx) {

		PlaylistStatus currentStatus = readStatus(ctx);

		return (currentStatus == PlaylistStatus.EXPANDING);

	}
	
	/**
	 * Counts EXPANDING as well, because an expansion may end in a save.
	 */
	static boolean isSaving(ContextWrapper ctx) {
		
		PlaylistStatus currentStatus = readStatus(ctx);
		
		return (currentStatus == PlaylistStatus.SAVING ||
				currentStatus == PlaylistStatus.EXPANDING);		
	}
	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}
	/**
	 * Returns UNKNOWN when the key was never written. A stored value must be the name of a
	 * PlaylistStatus constant, because it is passed to valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sPrefs = ctx.getSharedPreferences("com.dorvezo.cnco.Audio599874.PlaylistManager", Context.MODE_PRIVATE);
		if (sPrefs != null && sPrefs.contains("STATUS")) {
			String statusString = sPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		
		return status;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * commit blocks until the value is stored. That is acceptable here because setStatus is only
	 * called from the worker thread.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		
		SharedPreferences sPrefs = this.getSharedPreferences("com.dorvezo.cnco.Audio599874.PlaylistManager", Context.MODE_PRIVATE);
		if (sPrefs != null) {
			SharedPreferences.Editor e = sPrefs.edit();
			if (e != null) {
				e.putString(key, status.name());
				e.commit();
			}
		}
	}
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcast = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		
		// Unless status is SAVING, a file job that is still loading or saving is marked CANCELING,
		// so a save in progress is left to finish. An expander that is pending or running is
		// cancelled.
		if (status != PlaylistStatus.SAVING &&
				playlistFile != null &&
				(playlistFile.isLoading() || playlistFile.isSaving())) {
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELING;
		}
		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {

			final String action = intent.getAction();
			
//******************************************************  Load
			if (ACTION_LOAD.equals(action)) {

				// Written first so isLoading is true for the whole job, including the early error
				// return.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				
				// Without the extra, a file older than 24 hours is treated as stale.
				final long maxAgeMillis =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
											DateUtils.DAY_IN_MILLIS);
				
				// A null or empty filename ends the job with ERROR_LOADING. For a null filename
				// the error broadcast carries no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
								
				// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING
				// when the read was cancelled.
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Check if had been cancelled (either during process or after playlistFile completed)
				if (cancelled ||
						(playlistFile != null && playlistFile.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					// A cancel takes precedence over a loaded playlist. A playlist read before the
					// cancel is neither published nor broadcast, although loadPlaylist has already
					// passed it to AudioService.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Assign static current playlist
						setCurrentPlaylist(playlist);
						// Associate the prevailing playlist filename
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
													playlist.id);
						localBroadcast.sendBroadcast(broadcastIntent);
					}
				} else {
					// playlist not loaded
					Intent broadcastIntent = new Intent();
					// Reached when loadPlaylist returned null without a cancel. The status extra
					// tells receivers whether the file was STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Send the PlaylistStatus too
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					
					// Also send the filename (exactly as given on input)
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					
					localBroadcast.sendBroadcast(broadcastIntent);
				}
			
//******************************************************  Expand
			} else if (ACTION_EXPAND.equals(action)) {

				Playlist playlist = null;

				// While EXPANDING, isLoading and isSaving both report true.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist currPlaylist = Audio599874_PlaylistManager.currentPlaylist;
				String playlistId = null;
				
				// Expansion only works on an existing current playlist. Without one, the job ends
				// with ERROR_EXPANDING.
				if (currPlaylist != null) {
					playlistId = currPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId =  intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns the save off. A null filename still reads the extra, and
				// savePlaylist then ends with ERROR_SAVING.
				boolean saveAfterExpanding =
						(!"".equals(filename)) ?
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) :
								false;
				
				// A cancelled expansion is reported and ends the job
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currPlaylist.id);
					return;
				} else if (currPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The id, name, created, category, description and attributes are copied
						// from the current playlist, so only the tracks come from the resources.
						expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.name);

						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] desc = res.getStringArray(descriptionsResId);
							String[] types = res.getStringArray(trackTypesResId);

							expander.created = currPlaylist.created;
							expander.category = currPlaylist.category;
							expander.description = currPlaylist.description;
							expander.attributes = currPlaylist.attributes;
							
							// The four arrays go to addTracks in the order files, titles,
							// descriptions, types.
							playlist = expander.addTracks(files, titles, desc, types).build();
						}						
					}
				}
				
				// Check if had been cancelled (either during process or after completed)
				if (expander != null && expander.isCancelled()) {
					// Checked after the build, so a playlist built before a cancel is dropped and
					// currentPlaylist stays unchanged.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService receives the expanded playlist before the static reference is
					// replaced below.
					AudioService.onPlaylistExpanded(playlist);
				
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The expanded playlist becomes currentPlaylist, so a later SAVE writes
						// the expanded version.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcast.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						// Runs after the EXPANDED broadcast, moving status on to SAVING and then
						// to SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

//******************************************************  Save
			} else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				// SAVE always writes the static currentPlaylist; the intent only supplies the
				// filename.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(currentPlaylist, filename);
			
//******************************************************  Cancel							
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING with an
	 * error broadcast. Success returns early after SAVED and the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onStartCommand can mark it CANCELING. onDestroy leaves it alone
			// while status is SAVING.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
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
	
	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio599874_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio599874_PlaylistManager.EXTRA_FILENAME, filename);
		
		localBroadcast.sendBroadcast(intent);
	}
	
	/**
	 * The filename and playlist id extras are added only when non-null. The status comes from the
	 * field at send time.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio599874_PlaylistManager.BROADCAST_ERROR);
		
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio599874_PlaylistManager.EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(Audio599874_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio599874_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		
		localBroadcast.sendBroadcast(intent);
	}
	
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		if (i != null) {
			String action = i.getAction();
			// Runs on the main thread while the worker may be busy. The flag, the CANCELING state
			// and expander.cancel() are what the running job checks. stopSelf then asks the
			// service to stop, which leads to onDestroy.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELING;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(i, flags, startId);
	}
	
}
