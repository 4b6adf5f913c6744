/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one request at a time,
 * and reports the outcome through local broadcasts. Each phase is recorded as a PlaylistStatus,
 * both in a field and in private SharedPreferences, so that static helpers in other components can
 * read it. A load reads a file, rejects it if it is older than a maximum age, and publishes it as
 * the static loaded playlist. An expand builds a new playlist from that one plus string-array
 * resources, replaces it, and can then save it. A cancel request is acted on in onStartCommand on
 * the main thread, which flags the loader or expander that the worker is currently using.
 */
package com.dorvezo.cnco;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio599576_PlaylistManager extends IntentService
{

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
	 * mirrors the value that setStatus persists.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These are shared with the main thread: onStartCommand and onDestroy reach the active loader
	 * or expander through these fields to cancel it mid-job.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Static, so the loaded playlist outlives any one service instance and is visible to other
	 * classes through getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	private static final String ACTION_BASE =
		"com.dorvezo.cnco.Audio599576.PlaylistManager.";
	private static final String EXTRA_BASE =
		"com.dorvezo.cnco.PlaylistManager.extra.";


	public static String getActionPrefix ()
	{
		return ACTION_BASE;
	}


	/**
	 * Builds an explicit intent that starts this service with the LOAD action for the given file.
	 */
	static Intent createLoadIntent (Context context, String fileName)
	{
		Intent intent = new Intent (Audio599576_PlaylistManager.ACTION_LOAD,
			null, context, Audio599576_PlaylistManager.class);
		intent.putExtra (Audio599576_PlaylistManager.EXTRA_FILENAME, fileName);
		// a max age of 0 accepts a stored playlist of any age
		intent.putExtra (Audio599576_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * Reads the persisted status rather than a field, so it works from any component without a
	 * service instance; EXPANDING also counts as loading.
	 */
	static boolean isLoading (ContextWrapper context)
	{
		PlaylistStatus status = Audio599576_PlaylistManager.getStatus (context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	

	static boolean isExpanding (ContextWrapper context)
	{
		PlaylistStatus status = Audio599576_PlaylistManager.getStatus (context);
		return status == PlaylistStatus.EXPANDING;
	}
	

	static boolean isSavingOrExpanding (ContextWrapper context)
	{
		PlaylistStatus status = Audio599576_PlaylistManager.getStatus (context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	

	public Audio599576_PlaylistManager ()
	{
		// The name is given to the IntentService worker thread.
		super ("Audio599576_PlaylistManager");

	}  // Audio599576_PlaylistManager()


	@Override
	public void onCreate ()
	{
		super.onCreate();
		// Every broadcast goes through this manager, and all senders run from onHandleIntent,
		// which only runs after onCreate.
		this.broadcastManager = LocalBroadcastManager.getInstance (this);
	}

	
	@Override
	public void onDestroy ()
	{
		// a loader that is saving is left to finish
		if (this.status != PlaylistStatus.SAVING && this.loader != null)
        {
			// Only a loader that is still active is flagged; one that has already finished is left
			// in its state.
			if (this.loader.isLoading() || this.loader.isSaving())
				this.loader.state = Playlist.PlaylistFile.FileState.CANCELING;
        }
		
        if (this.playlistExpander != null)
        {
        	// The expander is only cancelled while it is pending or running.
        	if (this.playlistExpander.isPending() || this.playlistExpander.isRunning())
        		this.playlistExpander.cancel();
        }
        
		super.onDestroy();
	}
	
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
	    String action;
	    
		if (intent != null)
		{
			action = intent.getAction();
			// Cancel must be seen here: onHandleIntent handles intents one at a time, so a cancel
			// queued there would only arrive after the job it targets had ended.
			if (Audio599576_PlaylistManager.ACTION_CANCEL.equals (action))
			{
				this.cancelled = true;
		        if (this.loader != null)
		        {
	            	this.loader.state = Playlist.PlaylistFile.FileState.CANCELING;
		        }
		        if (this.playlistExpander != null)
		        {
		        	this.playlistExpander.cancel();
		        }
		        stopSelf();
			}
		}
		// The super call still queues every intent, including CANCEL, which onHandleIntent then
		// ignores.
		return super.onStartCommand (intent, flags, startId);
	}

	
	@Override
	protected void onHandleIntent (Intent intent)
	{
	    String action, fileName;
	    Playlist playlist, current;
	    long maxAgeMillis;
	    int filesResId, titlesResId, descriptionsResId, trackTypesResId;
	    Resources resources;
	    String[] filenames, titles, descriptions, trackTypes;
	    Intent loadedIntent, errorIntent;
	    boolean saveAfterExpand;
		String playlistId = null;  // for broadcast
		
		if (intent != null)
		{
			action = intent.getAction();
			
			if (Audio599576_PlaylistManager.ACTION_LOAD.equals (action))
			{
				this.setStatus (PlaylistStatus.LOADING);
				
				// load playlist
				fileName = intent.getStringExtra
					(Audio599576_PlaylistManager.EXTRA_FILENAME);
				// If the extra is missing, the 24-hour default applies; createLoadIntent passes 0,
				// which turns off the age check.
				maxAgeMillis = intent.getLongExtra (
					Audio599576_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
					Audio599576_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty file name ends the load with ERROR_LOADING and no playlist.
				if (!"".equals (fileName) && fileName != null)
				{
					playlist = this.loadPlaylist (fileName, maxAgeMillis);
				}
				else
				{
					this.setStatus (PlaylistStatus.ERROR_LOADING);
					this.broadcastError (fileName, null);
					return;
				}

				// bail if it was cancelled
				if (this.cancelled || (this.loader != null && this.loader.isCancelled())
					|| this.playlistExpander != null && this.playlistExpander.isCancelled())
				{
					// Cancellation overrides whatever status loadPlaylist set, FRESH included;
					// AudioService may already have been sent the playlist, but the static loaded
					// playlist is not replaced.
					this.setStatus (PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError (fileName, null);
					return;
				}
				
				// if no playlist at this point, broadcast that it was
				// unable to be loaded
				if (playlist == null)
				{
					// The status that loadPlaylist left tells receivers why: STALE, NOT_FOUND or
					// ERROR_LOADING. For example, a 30-hour-old file with the default maximum age
					// gives STALE.
					errorIntent = new Intent();
					errorIntent.setAction (
						Audio599576_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
					errorIntent.addCategory (Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra (EXTRA_STATUS, this.status.name());
					errorIntent.putExtra
						(Audio599576_PlaylistManager.EXTRA_FILENAME, fileName);
					this.broadcastManager.sendBroadcast (errorIntent);	
					
					return;
				}

				// configure static reference in this class so that other services
				// can access current playlist
				if (playlist != null)
				{
					// send broadcast that playlist has loaded
					loadedIntent = new Intent();
					loadedIntent.setAction (
						Audio599576_PlaylistManager.ACTION_PLAYLIST_LOADED);
					loadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
					// The static playlist is set before the broadcast is sent, so receivers that
					// call getLoadedPlaylist see the new one.
					Audio599576_PlaylistManager.setLoadedPlaylist (playlist);
					loadedIntent.putExtra
						(Audio599576_PlaylistManager.EXTRA_FILENAME, fileName);
					loadedIntent.putExtra
						(Audio599576_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcastManager.sendBroadcast (loadedIntent);
				}
			}
			else if (Audio599576_PlaylistManager.ACTION_EXPAND.equals (action))
			{
				// expand currently loaded playlist using specified resources
				
				this.setStatus (PlaylistStatus.EXPANDING);

				// The source playlist must have been loaded earlier, possibly by another instance
				// of the service, because it is read from the static field.
				current = Audio599576_PlaylistManager.getLoadedPlaylist();
				if (current == null){
					this.setStatus (PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError (null, null);
					return;
				}
				playlistId = current.id;
				
				// Each of the four ids is passed to getStringArray; a missing extra yields 0,
				// which names no resource, so that call throws Resources.NotFoundException.
				filesResId = intent.getIntExtra
					(Audio599576_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra
					(Audio599576_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra
					(Audio599576_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra
					(Audio599576_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				fileName = intent.getStringExtra
					(Audio599576_PlaylistManager.EXTRA_FILENAME);
				// A null file name passes this test when the flag is set; savePlaylist then
				// rejects it with ERROR_SAVING.
				saveAfterExpand = !"".equals (fileName) && intent.getBooleanExtra
					(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				playlist = null;

				// expand playlist
				if (this.cancelled)
				{
					// The cancel was seen before any work began, so nothing is built and the
					// current playlist stays loaded.
					this.setStatus (PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError (null, current.id);
					return;
				}
				else
				{
					resources = this.getResources();
					if (resources != null)
					{
						// Stored in the field before the build so that a cancel arriving mid-build
						// can reach it; the new playlist takes the id, name, source and
						// descriptive fields of the current one.
						this.playlistExpander =
							new Playlist.PlaylistExpander (current.id,
								current.name);
						this.playlistExpander.source = current.source;
						if (this.playlistExpander != null)
						{
							filenames = resources.getStringArray (filesResId);
							titles = resources.getStringArray (titlesResId);
							descriptions =
								resources.getStringArray (descriptionsResId);
							trackTypes =
								resources.getStringArray (trackTypesResId);
							this.playlistExpander.title =
								current.title;
							this.playlistExpander.link =
								current.link;
							this.playlistExpander.artwork =
								current.artwork;
							this.playlistExpander.description =
								current.description;
							// The four resource arrays go to addTracks, and build() yields the
							// expanded playlist that replaces the current one.
							playlist =
								this.playlistExpander.addTracks (filenames, titles,
									descriptions, trackTypes).build(); 
						}
					}
				}
				
				// bail if the expander was cancelled
				if (this.playlistExpander != null && this.playlistExpander.isCancelled())
				{
					this.setStatus (PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError (null, playlistId);
					return;
				}

				if (playlist != null)
				{
					// AudioService is told before the static playlist is replaced and the
					// broadcast goes out.
					this.setStatus (PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded (playlist);

					if (playlist != null)
					{
						// send broadcast
						loadedIntent = new Intent();
						loadedIntent.setAction (
							Audio599576_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
						loadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
						Audio599576_PlaylistManager.setLoadedPlaylist (playlist);
						loadedIntent.putExtra
							(Audio599576_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast (loadedIntent);
					}

					// Saving moves the status on from EXPANDED to SAVING and then SAVED or
					// ERROR_SAVING.
					if (saveAfterExpand)
						this.savePlaylist (playlist, fileName);
				}
				else
				{
					// The playlist can only be null here if getResources returned null.
					this.setStatus (PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError (null, playlistId);
				}					
			}
			else if (Audio599576_PlaylistManager.ACTION_SAVE.equals (action))
			{
				// This saves whatever the static field holds at that moment; a null playlist or
				// file name yields ERROR_SAVING.
				this.setStatus (PlaylistStatus.SAVING);
				// save current playlist to new file
				playlist = getLoadedPlaylist();
				fileName = intent.getStringExtra
					(Audio599576_PlaylistManager.EXTRA_FILENAME);
				this.savePlaylist (playlist, fileName);
			}
			else if (Audio599576_PlaylistManager.ACTION_CANCEL.equals (action))
			{
				// cancelling is handled in onStartCommand()
			}
		}  // if (intent != null)

	}
	
	
	/**
	 * Returns null when the load fails, is cancelled or finds the file stale, and the status tells
	 * these apart. The clock is read before the load, so the time spent reading the file is not
	 * counted in its age. For example, with a maximum age of 86,400,000 and a timestamp 90,000,000
	 * ms before now, the age is above the limit and the result is STALE. A timestamp in the future
	 * also counts as stale whenever the check is on.
	 */
	private Playlist loadPlaylist (String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		try
		{
			this.loader = new Playlist.PlaylistFile();
			if (this.loader != null)
			{
				long now = System.currentTimeMillis();
				this.loader.load (this, fileName);
				// A cancelled load leaves the status at LOADING, and onHandleIntent then sets
				// CANCELLED_LOADING.
				if (this.loader.isFailed())
					this.setStatus (PlaylistStatus.ERROR_LOADING);
				if (this.loader.isCancelled() || this.loader.isFailed())
					return playlist;
				
				long millis = now - this.loader.timestamp;
				boolean expired = maxAgeMillis > 0
					&& (millis < 0 || millis > maxAgeMillis);
				if (expired)
				{
					this.setStatus (PlaylistStatus.STALE);
               }
				else
				{
					playlist = this.loader.getPlaylist (this);
					this.setStatus (PlaylistStatus.FRESH);
					// AudioService is notified here, before onHandleIntent checks for
					// cancellation.
					AudioService.onPlaylistLoaded (playlist);
				}
			}
			
		} catch (FileNotFoundException e)
		{
			this.setStatus (PlaylistStatus.NOT_FOUND);
		} catch (IOException e)
		{
			e.printStackTrace(); 
			this.setStatus (PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	
	private void savePlaylist (Playlist playlist, String fileName)
	{
		if (playlist == null || fileName == null || "".equals (fileName))
		{
			this.setStatus (PlaylistStatus.ERROR_SAVING);
			this.broadcastError (fileName, null);
			return;			
		}

		this.setStatus (PlaylistStatus.SAVING);
		
		// Replacing the loader with one that wraps the playlist lets onDestroy find the status
		// SAVING and leave the save to finish.
		this.loader = new Playlist.PlaylistFile (playlist);
		if (this.loader == null)
		{
			return;
		}
		
		try
		{	
			this.loader.save (this, fileName);
			this.setStatus (PlaylistStatus.SAVED);
			this.broadcastPlaylistSaved (fileName);
			
		} catch (IOException e)
		{
			e.printStackTrace(); 
			this.setStatus (PlaylistStatus.ERROR_SAVING);
			this.broadcastError (fileName, null);
		}		
	}

	
	/**
	 * Returns UNKNOWN if no status has ever been stored. valueOf throws on a stored string that
	 * names no constant, but in the code shown every stored value comes from status.name().
	 */
	static PlaylistStatus getStatus (ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences
			(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains (PREF_STATUS))
				status = PlaylistStatus.valueOf (sharedPreferences.getString
					(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	
	/**
	 * The field feeds broadcasts and onDestroy in this instance; the preference serves the static
	 * readers in other components.
	 */
	private void setStatus (PlaylistStatus status)
	{
		// set both instance variable and shared preference
		this.status = status;
		storeStatus (PREF_STATUS, status);
	}


	private void storeStatus (String key, PlaylistStatus status)
	{
		SharedPreferences preferences = this.getSharedPreferences
			(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;

		if (preferences != null)
		{
			editor = preferences.edit();
			if (editor != null)
			{
				editor.putString (key, status.name());
				// commit writes synchronously, so a getStatus call right after this sees the new
				// value; all callers run on the worker thread.
				editor.commit();
			}
		}
	}

	
	static Playlist getLoadedPlaylist()
	{
		return Audio599576_PlaylistManager.loadedPlaylist;
	}

	
	static void setLoadedPlaylist (Playlist playlist)
	{
		Audio599576_PlaylistManager.loadedPlaylist = playlist;
	}

		
	private void broadcastPlaylistSaved (String filename)
	{
		Intent intent = new Intent();
		intent.setAction (ACTION_PLAYLIST_SAVED);
		intent.addCategory (Intent.CATEGORY_DEFAULT); 
		intent.putExtra (EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast (intent);
	}
	

	/**
	 * The status is always included so that receivers can tell the causes apart; the file name and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError (String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction (ACTION_ERROR);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra (EXTRA_STATUS, this.status.name());
		if (filename != null)
			intent.putExtra (EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast (intent);
	}

	//

	private static final String
		SHARED_PREFERENCES_NAME = "com.dorvezo.cnco.Audio599576.PlaylistManager";

	/**
	 * The key under which the status is stored, as its constant name.
	 */
	private static final String
		PREF_STATUS = "STATUS";



	/**
	 * The first four actions are requests to this service; the broadcast actions go out through
	 * LocalBroadcastManager, so only receivers in this process get them.
	 */
	public static final String

		ACTION_LOAD = ACTION_BASE + "action.LOAD",
		ACTION_EXPAND = ACTION_BASE + "action.EXPAND",
		ACTION_SAVE = ACTION_BASE + "action.SAVE",
		ACTION_CANCEL = ACTION_BASE + "action.CANCEL",
		
		ACTION_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED",
		ACTION_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED",
		ACTION_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED",
		ACTION_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED",
		ACTION_ERROR = ACTION_BASE + "broadcast.ERROR",

		EXTRA_FILENAME = EXTRA_BASE + "FILENAME",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS",
		EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID",
		EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID",
		EXTRA_STATUS = EXTRA_BASE + "STATUS";
	

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a load intent carries no maximum age.
	 */
	private static final long
		DEFAULT_MAX_AGE_MILLISECS = (long) (24 * 60 * 60 * 1000.);  // 24 hours

}
