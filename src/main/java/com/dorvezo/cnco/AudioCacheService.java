/*
 * Keeps the current audio cache map, keyed by source URI, and coordinates separate worker services
 * that download, load, save and update cache entries, passing their results on as in-process
 * broadcasts. Requests come in through onStartCommand or the AudioCacheManager methods. They end
 * in calls that start FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater, and
 * the four receivers registered in onCreate take those workers' replies to update currentCache,
 * the pending-download set and the foreground notification. A static registry maps cache file
 * names to maps, so a map can be reused when switching files and can be handed to the saver by
 * name. Only one load and one save run at a time per name, tracked in loadingFileName and
 * savingFileName, and the change and save timestamps decide whether a save is still owed. All this
 * state is changed without locks.
 */
package com.dorvezo.cnco;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager
{
	/**
	 * Capacity passed to every AudioCacheMap this service constructs; getDefaultCacheSize exposes
	 * it to other classes in the package.
	 */
	private static final int DEFAULT_CACHE_SIZE = 1024;

	/**
	 * An empty currentFileName means no cache file has been chosen yet, which setCurrentFile
	 * treats as the first switch. An empty loadingFileName or savingFileName means no load or save
	 * of that kind is in flight. A request for the same name as the one in flight is dropped by
	 * startLoading or startSaving, and worker replies for any other name are ignored.
	 */
	private String currentFileName = "", loadingFileName, savingFileName, pendingFileName = ""; // pendingFileName loads after save
	
	/**
	 * lastChangeTime is stamped on each status change and after each accepted load; lastSaveTime
	 * takes the saveStartTime of the save that came back SAVED; hasUnsavedChanges compares the
	 * two.
	 */
	private long lastChangeTime, lastSaveTime, saveStartTime;
	/**
	 * Raised once per showForegroundNotification call and lowered when a tracked download ends.
	 * Whenever it reaches zero or below it is clamped to 0, any unsaved changes are saved and
	 * foreground is stopped.
	 */
	private int activeTaskCount;
	/**
	 * Static, so the registry outlives a single service instance within the process; created
	 * lazily by registerCache.
	 */
	private static Map<String, AudioCacheMap> caches;
	
	/**
	 * Keys whose download was started or reported DOWNLOADING and has not yet ended. Each removal
	 * sets the field to null once the set is empty, so null also means no pending downloads.
	 */
	private Set<String> pendingDownloads;
	
	/**
	 * Optional second listener; cacheListener forwards every status change to it when it is
	 * non-null.
	 */
	private StatusListener statusListener;
	
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	
	/**
	 * Assigned in onCreate; all broadcasts and receiver registrations go through it, so they stay
	 * inside the app process.
	 */
	LocalBroadcastManager localBroadcastManager;
	
	static int getDefaultCacheSize()
	{
		return DEFAULT_CACHE_SIZE;
	}
	
	/**
	 * Every download reuses the same notification id, so concurrent downloads share one foreground
	 * notification and each call only re-posts it.
	 */
	private void showForegroundNotification(Notification notification)
	{
		activeTaskCount++;
		
		startForeground(R.id.audio_download_notification, notification);
	}
	
	/**
	 * Null or empty paths are ignored. A null cache removes the entry instead of storing it,
	 * because ConcurrentHashMap rejects null values. Registering a path again replaces the earlier
	 * map.
	 */
	public static void registerCache(String filepath, AudioCacheMap cache)
	{
		if(filepath != null && filepath.length() > 0)
		{
			if(caches == null)
			{
				caches = new ConcurrentHashMap<>();
			}
			if(caches != null)
			{
				if(cache != null)
				{
					caches.put(filepath, cache);
				}
				else
				{
					caches.remove(filepath);
				}
			}
		}
	}
	
	/**
	 * Returns null for a null or empty name, or if nothing has been registered yet.
	 */
	public static AudioCacheMap getRegisteredCache(String filepath)
	{
		if(filepath != null && filepath.length() > 0)
		{
			if(caches != null)
			{
				return caches.get(filepath);
			}
		}
		return null;
	}

	/**
	 * Flags live in the private preferences file "AudioCacheService" under "notfound_" plus the
	 * file name; mergeCache skips any file flagged here.
	 */
	private static boolean isMarkedNotFound(Context context, String filepath)
	{
		if(filepath != null && filepath.length() > 0)
		{
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(preferences != null)
			{
				return preferences.getBoolean("notfound_" + filepath, false);
			}
		}
		return false;
	}
	
	/**
	 * apply() writes the flag to disk asynchronously, but the in-memory preferences see it at
	 * once.
	 */
	private static void markNotFound(Context context, String filepath)
	{
		if(filepath != null && filepath.length() > 0)
		{
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null)
				{
					editor.putBoolean("notfound_" + filepath, true);
					editor.apply();
				}
			}
		}
	}
	
	/**
	 * Given to each map this service creates or adopts. A deletion done by a map is reported as
	 * DELETED, or as ERROR with the path in the message when it fails.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onDelete(String key, String path, boolean success)
		{
			if(success)
			{
				broadcastDeleted(key, path);
			}
			else
			{
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	
	/**
	 * Created at construction so the field is usable before onCreate. onDestroy sets it to null,
	 * which is why the public accessors check for null.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
	
	private StatusListener cacheListener = new StatusListener()
	{
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheState status)
		{
			// Every status change stamps this time, which makes hasUnsavedChanges true until a
			// save started after it replies SAVED.
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
			
			// The STATUS_CHANGE broadcast carries the state's enum name in STATUS and the item key
			// in FILE.
			Intent intent = new Intent();
			intent.setAction("com.dorvezo.cnco.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.dorvezo.cnco.extra.STATUS", status.name());
			intent.putExtra("com.dorvezo.cnco.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);
			
			if(statusListener != null)
			{
				statusListener.onStatusChanged(key, status);
			}
		}
	};
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new binder wrapping this service; onUnbind returns true, so Android
		// calls onRebind rather than onBind when clients bind again.
		return new AudioCacheServiceBinder<>(this);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26 on. The id "audio_cache" must match the one
		// used in getNotificationBuilder, and the channel is kept quiet: low importance, no
		// lights, vibration or badge, hidden on the lock screen.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		
		// A map that is missing or set to EMPTY_MAP is replaced. cacheListener is then attached so
		// that status changes stamp lastChangeTime and are broadcast.
		if(currentCache == null || currentCache == AudioCacheMap.EMPTY_MAP)
		{
			currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
		}
		currentCache.statusListener = cacheListener;
		
		// Each receiver is created and registered only while its field is null, so each one is
		// registered once per instance; onDestroy unregisters it and clears the field.
		if(downloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.dorvezo.cnco.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.dorvezo.cnco.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.dorvezo.cnco.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.dorvezo.cnco.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.dorvezo.cnco.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		
		if(saverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.dorvezo.cnco.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.dorvezo.cnco.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.dorvezo.cnco.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Marks no save in flight, so the first startSaving call for any name goes ahead.
				savingFileName = "";
			}
		}
		
		if(loaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.dorvezo.cnco.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.dorvezo.cnco.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.dorvezo.cnco.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.dorvezo.cnco.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				// Marks no load in flight, so the first startLoading call for any name goes ahead.
				loadingFileName = "";
			}
		}
		
		if(updaterReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.dorvezo.cnco.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.dorvezo.cnco.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.dorvezo.cnco.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}
	
	@Override
	public void onDestroy()
	{
		// The receivers are unregistered before saveIfChanged, so a save started during
		// destruction sends back no SAVED reply that this instance would handle.
		if(downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		
		if(loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		
		if(updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		// This must run before currentCache is set to null, because startSaving registers the map
		// and hands it to the saver by name.
		saveIfChanged();
		
		if(currentCache != null)
		{
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		// The static registry outlives this instance, so its maps are stripped of listeners that
		// would otherwise keep calling back into a destroyed service.
		if(caches != null)
		{
			for(AudioCacheMap cache : caches.values())
			{
				cache.statusListener = null;
				cache.deleteListener = null;
			}
		}
		currentCache = null;
		
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START and SET_ITEM only make sure the service is running. The command value is
		// START_NOT_STICKY, so the system does not restart the service after killing it.
		String action = intent.getAction();
		if(action.equals("com.dorvezo.cnco.AudioCache.action.START"))
		{
			// nothing to do
		}
		else if(action.equals("com.dorvezo.cnco.AudioCache.action.SAVE_CACHE"))
		{
			String key = intent.getStringExtra("com.dorvezo.cnco.extra.FILENAME");
			// When FILENAME is missing or empty, the current cache file is used; if there is none
			// either, startSaving ignores the empty key.
			if((key == null || key.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				key = currentFileName;
			}
			// Without ONLY_IF_CHANGED the save runs unconditionally; with it, the save runs only
			// when a status change is newer than the last acknowledged save.
			if(!intent.getBooleanExtra("com.dorvezo.cnco.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
			{
				saveFile(key);
			}
		}
		else if(action.equals("com.dorvezo.cnco.AudioCache.action.LOAD_CACHE"))
		{
			String key = intent.getStringExtra("com.dorvezo.cnco.extra.FILENAME");
			if((key == null || key.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				key = currentFileName;
			}
			// startLoading drops an empty key, so LOAD_CACHE with no name and no current file does
			// nothing.
			startLoading(key);
		}
		else if(action.equals("com.dorvezo.cnco.AudioCache.action.SET_ITEM"))
		{
			// nothing to do
		}
		else if(action.equals("com.dorvezo.cnco.AudioCache.action.DOWNLOAD"))
		{
			// The OVERWRITE extra is passed as now, which skips the already-in-cache check in
			// downloadItem.
			downloadItem(intent.getStringExtra("com.dorvezo.cnco.extra.FROM_URI"),
				intent.getBooleanExtra("com.dorvezo.cnco.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.dorvezo.cnco.extra.AUTOPLAY", false),
				(PendingIntent) intent.getParcelableExtra("com.dorvezo.cnco.extra.AUTOPLAY_INTENT"));
		}
		else if(action.equals("com.dorvezo.cnco.AudioCache.action.DELETE"))
		{
			deleteItem(intent.getStringExtra("com.dorvezo.cnco.extra.FROM_URI"));
		}
		
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}
	
	/**
	 * A cache already in the registry is reused and gets this service's listeners. With
	 * addToCaches, the current map's entries are merged into it first. An unknown name gets a
	 * fresh map, with those entries too, is registered, and is loaded from disk.
	 */
	private void switchCache(String newFileName, boolean addToCaches)
	{
		// A new map is registered before its load starts, so the LOADED reply's switchCache call
		// finds and reuses it instead of creating another.
		AudioCacheMap cache = getRegisteredCache(newFileName);
		if(cache == null)
		{
			AudioCacheMap previous = currentCache;
			currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
			currentCache.statusListener = cacheListener;
			if(addToCaches && previous != null)
			{
				currentCache.mergeFrom(previous);
			}
			registerCache(newFileName, currentCache);
			startLoading(newFileName);
		}
		else
		{
			cache.deleteListener = deleteListener;
			cache.statusListener = cacheListener;
			if(addToCaches && currentCache != null && cache != currentCache)
			{
				cache.mergeFrom(currentCache);
			}
			currentCache = cache;
		}
		// The name is updated in both branches, only after currentCache has been swapped.
		currentFileName = newFileName;
	}

	private boolean hasUnsavedChanges()
	{
		// Example: a change at 1000 followed by a save started at 1200 that returns SAVED gives
		// lastSaveTime 1200, so this is false. A change at 1300 made while that save ran leaves it
		// true. With both times still 0, it is false.
		return lastChangeTime > lastSaveTime;
	}
	
	final void startLoading(String newFileName)
	{
		// The name is stored before startService so a repeated request for the same file is
		// dropped while its load runs; an equal pendingFileName is cleared because that load is
		// now under way.
		if(newFileName != null && newFileName.length() > 0 && !newFileName.equals(loadingFileName))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.dorvezo.cnco.extra.FILENAME", newFileName);
			loadingFileName = newFileName;
			startService(intent);
			
			if(newFileName.equals(pendingFileName))
			{
				pendingFileName = "";
			}
		}
	}
	
	private void startSaving(String newFileName, AudioCacheMap oldCache)
	{
		// The map is registered under the file name before the saver starts, and only the name
		// travels in the intent. saveStartTime is recorded for the SAVED handler. ContextCompat
		// uses startForegroundService on API 26 and above.
		if(newFileName != null && newFileName.length() > 0 && oldCache != null && !newFileName.equals(savingFileName))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(newFileName, oldCache); // shared
			intent.putExtra("com.dorvezo.cnco.extra.FILENAME", newFileName);
			savingFileName = newFileName;
			saveStartTime = System.currentTimeMillis();
			
			ContextCompat.startForegroundService(this, intent);
		}
	}
	
	private void broadcastAlreadyInCache(String from, String to)
	{
		Intent intent = new Intent();
		intent.setAction("com.dorvezo.cnco.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorvezo.cnco.extra.FROM_URI", from);
		intent.putExtra("com.dorvezo.cnco.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Generic error with an empty FILE extra and no message.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.dorvezo.cnco.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorvezo.cnco.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Carries the item key in FILE and a readable reason in ERROR_MESSAGE.
	 */
	final void broadcastErrorMessage(String key, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.dorvezo.cnco.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorvezo.cnco.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.dorvezo.cnco.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sent after a loaded cache file has been adopted as current or merged into it.
	 */
	final void broadcastLoaded(String key)
	{
		Intent intent = new Intent();
		intent.setAction("com.dorvezo.cnco.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorvezo.cnco.extra.FILENAME", key);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	// DOWNLOAD broadcasts
	private void broadcastDownloading(String from, String to)
	{
		Intent intent = new Intent();
		intent.setAction("com.dorvezo.cnco.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorvezo.cnco.extra.FROM_URI", from);
		intent.putExtra("com.dorvezo.cnco.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDownloaded(String from, String to)
	{
		Intent intent = new Intent();
		intent.setAction("com.dorvezo.cnco.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorvezo.cnco.extra.FROM_URI", from);
		intent.putExtra("com.dorvezo.cnco.extra.TO_PATH", to);
		
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Used for both cancelled saves and cancelled loads; the extra holds the cache file name.
	 */
	final void broadcastCancelled(String key)
	{
		Intent intent = new Intent();
		intent.setAction("com.dorvezo.cnco.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorvezo.cnco.extra.FILENAME", key);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sent once a cached file has been removed from disk; TO_PATH is the path that was deleted.
	 */
	final void broadcastDeleted(String from, String to)
	{
		Intent intent = new Intent();
		intent.setAction("com.dorvezo.cnco.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorvezo.cnco.extra.FROM_URI", from);
		intent.putExtra("com.dorvezo.cnco.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void saveCurrent()
	{
		// Registering first lets a later switch back to this name reuse the in-memory map from the
		// registry instead of a fresh one.
		registerCache(currentFileName, currentCache);
		saveFile(currentFileName);
	}
	
	private void saveFile(String newFileName)
	{
		// Saves currentCache under whatever name is given, which may differ from currentFileName,
		// as SAVE_CACHE with FILENAME allows.
		startSaving(newFileName, currentCache); // sets savingFileName
	}
	
	private void saveIfChanged()
	{
		if(hasUnsavedChanges())
		{
			long saveTime = System.currentTimeMillis();
			startSaving(currentFileName, currentCache); // sets savingFileName
		}
	}
	
	private NotificationCompat.Builder getNotificationBuilder()
	{
		// Built once and reused; each PROGRESS update changes the text and progress on this same
		// builder, and setOnlyAlertOnce keeps re-posts from alerting again.
		if(notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
					;
		}
		return notificationBuilder;
	}
	
	final boolean isPendingDownload(String key)
	{
		// False for a null key or when no downloads are pending.
		return pendingDownloads != null && key != null && pendingDownloads.contains(key); // not thread-safe
	}
	
	private void addPendingDownload(String key)
	{
		if(pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>(); // not thread-safe
		}
		pendingDownloads.add(key);
	}
	
	// DOWNLOAD
	
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			String file = intent.getStringExtra("com.dorvezo.cnco.extra.AUDIO_CACHE_FILENAME");
			// isCurrent means the download was started for the cache file now in use. Events for
			// other cache files are still handled when their key is present in the current map.
			boolean isCurrent = file != null && file.equals(currentFileName);
			if("com.dorvezo.cnco.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String key = intent.getStringExtra("com.dorvezo.cnco.extra.FROM_URI");
				if
				(
					key != null && key.length() > 0 &&
					(isCurrent || currentCache.contains(key))
				)
				{
					String saveFilePath = intent.getStringExtra("com.dorvezo.cnco.extra.TO_PATH");
					// Adding a key that is already pending leaves the set unchanged.
					currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
					addPendingDownload(key);
					broadcastDownloading(key, saveFilePath);
				}
			}
			if("com.dorvezo.cnco.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String key = intent.getStringExtra("com.dorvezo.cnco.extra.FROM_URI");
				if(key != null && key.length() > 0)
				{
					if(isCurrent || currentCache.contains(key))
					{
						String saveFilePath = intent.getStringExtra("com.dorvezo.cnco.extra.TO_PATH");
						// The item is marked complete and DOWNLOADED in the current map, which
						// also stamps lastChangeTime through cacheListener.
						currentCache.setComplete(key, true);
						currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
						
						if(intent.getBooleanExtra("com.dorvezo.cnco.extra.AUTOPLAY", false))
						{
							// The autoplay intent came from downloadItem through the downloader;
							// if it has been cancelled, playback is skipped without error.
							PendingIntent pendingIntent = intent.getParcelableExtra("com.dorvezo.cnco.extra.AUTOPLAY_INTENT");
							if(pendingIntent != null)
							{
								try
								{
									pendingIntent.send();
								}
								catch(PendingIntent.CanceledException x)
								{

								}
							}
						}
						
						// Computed before the key is removed, because isPendingDownload would be
						// false afterwards.
						boolean removePendingDownload = isCurrent || isPendingDownload(key);
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						
						broadcastDownloaded(key, saveFilePath);
						if(removePendingDownload)
						{
							// stopForeground(true) also removes the shared progress notification
							// once the last tracked task ends.
							activeTaskCount--;
							if(activeTaskCount <= 0)
							{
								activeTaskCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// The download belongs to another cache file, so AudioCacheUpdater is started
					// with the original extras plus that file, key and path so the file's stored
					// cache records it. This runs even when the key was also updated in the
					// current map above.
					if(!isCurrent) // update file cache
					{
						String saveFilePath = intent.getStringExtra("com.dorvezo.cnco.extra.TO_PATH");
						if
						(
							file != null && !file.isEmpty() &&
							key != null && !key.isEmpty() &&
							saveFilePath != null && !saveFilePath.isEmpty()
						)
						{
							Intent updateIntent = new Intent("com.dorvezo.cnco.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if(intent != null)
							{
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.dorvezo.cnco.extra.AUDIO_CACHE_FILENAME", file);
							updateIntent.putExtra("com.dorvezo.cnco.extra.KEY", key);
							updateIntent.putExtra("com.dorvezo.cnco.extra.PATH", saveFilePath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			else if("com.dorvezo.cnco.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String key = intent.getStringExtra("com.dorvezo.cnco.extra.FROM_URI");
				if
				(
					key != null && key.length() > 0 && 
					(isCurrent || currentCache.contains(key))
				)
				{
					long downloaded = intent.getLongExtra("com.dorvezo.cnco.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.dorvezo.cnco.extra.TOTAL_BYTES", 0);
					String filepath = intent.getStringExtra("com.dorvezo.cnco.extra.TO_PATH");
					String content = "";
					if(filepath != null)
					{
						// Shows only the file name: the text after the last '/', or failing that
						// after the last '\\', or the whole string. Example: "/data/a/song.mp3"
						// gives "song.mp3".
						int fslash = filepath.lastIndexOf('/');
						if(fslash < 0)
						{
							fslash = filepath.lastIndexOf('\\');
						}
						content = fslash < 0 ? filepath : filepath.substring(fslash + 1);
					}
					// Missing progress extras default to 0; both counts are cast to int before
					// they are passed to setProgress.
					Notification notification =
						getNotificationBuilder()
						.setContentText(content)
						.setProgress((int)total, (int)downloaded, false)
						.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if("com.dorvezo.cnco.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.dorvezo.cnco.extra.FROM_URI");
				if(key != null && key.length() > 0 && (isCurrent || currentCache.contains(key)))
				{
					// Any key found in the current map is marked CANCELLED, but the task count
					// goes down only for the current file or a pending key, matching how it was
					// raised.
					currentCache.setStatus(key, CacheItem.CacheState.CANCELLED);
					if(isCurrent || isPendingDownload(key))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeTaskCount--;
						if(activeTaskCount <= 0)
						{
							activeTaskCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if("com.dorvezo.cnco.FileDownloader.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.dorvezo.cnco.extra.FROM_URI");
				if(key != null && key.length() > 0 && (isCurrent || currentCache.contains(key)))
				{
					// The downloader's own message is passed on when it has one; otherwise a
					// generic error with an empty FILE is sent.
					currentCache.setStatus(key, CacheItem.CacheState.ERROR);
					String errorMessage = intent.getStringExtra("com.dorvezo.cnco.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0)
					{
						broadcastErrorMessage(key, errorMessage);
					}
					else
					{
						broadcastError();
					}
					if(isCurrent || isPendingDownload(key))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeTaskCount--;
						if(activeTaskCount <= 0)
						{
							activeTaskCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// A reply is handled only when it names the save in flight, so a late reply from an
			// earlier save is ignored. Every outcome clears savingFileName and then starts any
			// queued load.
			if("com.dorvezo.cnco.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.dorvezo.cnco.extra.FILENAME");
				if(filename != null && filename.equals(savingFileName))
				{
					// The save counts from its start, so a status change made while it ran is
					// still unsaved.
					long saveTime = saveStartTime;
					AudioCacheService.this.lastSaveTime = saveTime;
					
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.dorvezo.cnco.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.dorvezo.cnco.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(savedIntent);
					
					savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoading(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if("com.dorvezo.cnco.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.dorvezo.cnco.extra.FILENAME");
				if(filename != null && filename.equals(savingFileName))
				{
					broadcastCancelled(filename);
					savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoading(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if("com.dorvezo.cnco.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.dorvezo.cnco.extra.FILENAME");
				if(filename != null && filename.equals(savingFileName))
				{
					broadcastError();
					savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoading(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}
	
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.dorvezo.cnco.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String newFileName = intent.getStringExtra("com.dorvezo.cnco.extra.FILENAME");
				if(newFileName != null && newFileName.length() > 0)
				{
					// MERGE_AND_DELETE is set only by loads started from mergeCache.
					boolean mergeAndDelete = intent.getBooleanExtra("com.dorvezo.cnco.extra.MERGE_AND_DELETE", false); 
					boolean shouldAdd = false;
					if(mergeAndDelete)
					{
						// merge the loaded cache, then delete its file
						if(newFileName.length() > 0 && !newFileName.equals(currentFileName))
						{
							// Example: current file "a" and merged file "b". The registered map
							// for "b" receives a's entries, becomes currentCache and is registered
							// under "a". Then b's file is deleted in the background, flagged not
							// found and dropped from the registry under "b".
							AudioCacheMap cache = getRegisteredCache(newFileName);
							if(cache != null)
							{
								if(cache != null)
								{
									cache.deleteListener = deleteListener;
									cache.statusListener = cacheListener;
									if(cache != currentCache && currentCache != null)
									{
										cache.mergeFrom(currentCache);
									}
									currentCache = cache;
									registerCache(currentFileName, currentCache);
								}
								
								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								File file = getFileStreamPath(newFileName);
								final String filepath = file.getAbsolutePath();
								if(file.exists())
								{
									FileDeletionTask task = new FileDeletionTask(new FileDeletionTask.DeletionCallback()
									{
										@Override
										public void onComplete(boolean deleted)
										{
										}
									});
									task.execute(filepath);
								}
								// The flag is set even if the file was already gone, so mergeCache
								// does not request this file again.
								markNotFound(AudioCacheService.this, newFileName);
								
								if(newFileName.length() > 0)
								{
									if(caches != null)
									{
										caches.remove(newFileName);
									}
								}
								
								shouldAdd = true;
							}
						}
					}
					else if(newFileName.equals(currentFileName) || newFileName.equals(loadingFileName))
					{
						// switch to saved cache, also when LOAD_CACHE named another file
						switchCache(newFileName, true);
						if(newFileName.equals(pendingFileName))
						{
							pendingFileName = "";
						}
						
						shouldAdd = true;
					}
					
					if(shouldAdd)
					{
						// Stamping the change time makes hasUnsavedChanges true, so the next
						// saveIfChanged writes out the loaded or merged result. Merge loads never
						// set loadingFileName, so it is left alone for them.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(newFileName);
						if(!mergeAndDelete)
						{
							loadingFileName = "";
						}
					}
				}
			}
			else if("com.dorvezo.cnco.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String newFileName = intent.getStringExtra("com.dorvezo.cnco.extra.FILENAME");
				// Only the load in flight can be cancelled; replies naming other files are
				// ignored.
				if(newFileName != null && newFileName.equals(loadingFileName))
				{
					broadcastCancelled(newFileName);
					loadingFileName = "";
				}
			}
			else if("com.dorvezo.cnco.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String newFileName = intent.getStringExtra("com.dorvezo.cnco.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.dorvezo.cnco.extra.MERGE_AND_DELETE", false);
				// A missing merge source is flagged without any broadcast; a missing file for the
				// load in flight is reported as a generic error.
				if(mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, newFileName);
				}
				else if(newFileName != null && newFileName.equals(loadingFileName)) // file does not exist
				{
					broadcastError();
					loadingFileName = "";
				}
			}
			else if("com.dorvezo.cnco.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String newFileName = intent.getStringExtra("com.dorvezo.cnco.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.dorvezo.cnco.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are not broadcast.
				if(!mergeAndDelete && newFileName != null && newFileName.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}
	
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.dorvezo.cnco.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				// Replies here concern downloads made for a cache file other than the current one.
				// If the key was also in the current map, the downloader receiver has already
				// removed it and counted the task down, so isPendingDownload is false here and the
				// task is not counted twice.
				String key = intent.getStringExtra("com.dorvezo.cnco.extra.KEY");
				if(key != null && key.length() > 0)
				{
					String saveFilePath = intent.getStringExtra("com.dorvezo.cnco.extra.PATH");
					if(intent.getBooleanExtra("com.dorvezo.cnco.extra.AUTOPLAY", false))
					{
						PendingIntent pendingIntent = intent.getParcelableExtra("com.dorvezo.cnco.extra.AUTOPLAY_INTENT");
						if(pendingIntent != null)
						{
							try
							{
								pendingIntent.send();
							}
							catch(PendingIntent.CanceledException x)
							{
								
							}
						}
					}
					
					boolean removePendingDownload = isPendingDownload(key);
					if(pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					
					if(removePendingDownload)
					{
						broadcastDownloaded(key, saveFilePath);
						activeTaskCount--;
						if(activeTaskCount <= 0)
						{
							activeTaskCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						AudioCacheService.this.broadcastDownloaded(key, saveFilePath);
					}
				}
			}
			else if("com.dorvezo.cnco.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.dorvezo.cnco.extra.KEY");
				if(key != null && key.length() > 0)
				{
					// Cancelled or failed updates only settle the task count for a still-pending
					// key; nothing is broadcast for them.
					if(isPendingDownload(key))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeTaskCount--;
						if(activeTaskCount <= 0)
						{
							activeTaskCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if("com.dorvezo.cnco.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.dorvezo.cnco.extra.KEY");
				if(key != null && key.length() > 0)
				{
					if(isPendingDownload(key))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeTaskCount--;
						if(activeTaskCount <= 0)
						{
							activeTaskCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	// AudioCacheManager 

	@Override
	public final boolean download(String key)
	{
		// Plain download: keeps an existing file, with no autoplay and no autoplay intent.
		return downloadItem(key, false, false, null);
	}
	
	@Override
	public final boolean downloadItem(String key, boolean now, boolean autoplay, PendingIntent autoplayIntent)
	{
		// A key already pending reports success without starting a second download.
		if(isPendingDownload(key))
		{
			return true;
		}

		// check if already loaded
		if(currentCache != null && key != null && key.length() > 0)
		{
			// Unless now is set, an item that is available with its file still on disk is marked
			// READY and reported as ALREADY_IN_CACHE instead of being downloaded.
			if(!now && currentCache.isAvailable(key))
			{
				String savePath = currentCache.getFilePath(key);
				if(new File(savePath).exists())
				{
					currentCache.setStatus(key, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(key, savePath);
					return true;
				}
			}
		
			if(CacheSettings.isAllowed())
			{
				// Foreground starts only for a download that is started. It raises activeTaskCount
				// by one, which the download's end takes away.
				showForegroundNotification(getNotificationBuilder().setContentText("").build());
				currentCache.setStatus(key, CacheItem.CacheState.QUEUED);
				// The cache directory is created and a temporary path is set on the item before
				// the intent is built, so TO_PATH is read from the map after setPath.
				File folder = new File(currentCache.getDirectory());
				folder.mkdirs(); // make sure path exists
				String tempPath = currentCache.createTempPath(key);
				currentCache.setPath(key, tempPath);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.dorvezo.cnco.extra.FROM_URI", key);
				intent.putExtra("com.dorvezo.cnco.extra.TO_PATH", currentCache.getFilePath(key));
				intent.putExtra("com.dorvezo.cnco.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.dorvezo.cnco.extra.AUTOPLAY", autoplay);
				intent.putExtra("com.dorvezo.cnco.extra.AUDIO_CACHE_FILENAME", currentFileName);
				long timestamp = System.currentTimeMillis();
				intent.putExtra("com.dorvezo.cnco.extra.TIMESTAMP", timestamp);

				if(autoplayIntent != null)
				{
					intent.putExtra("com.dorvezo.cnco.extra.AUTOPLAY_INTENT", autoplayIntent);
				}

				// The downloader is told not to overwrite, whatever now was; text/html responses
				// are listed as unacceptable for an audio download.
				intent.putExtra("com.dorvezo.cnco.extra.OVERWRITE", false);

				ArrayList<String> unacceptable = new ArrayList<>();
				unacceptable.add("text/html");
				intent.putStringArrayListExtra("com.dorvezo.cnco.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
				startService(intent);

				addPendingDownload(key);

				return true;
			}
		}
		// False when there is no current map, the key is null or empty, or CacheSettings does not
		// allow caching.
		return false;
	}
	
	@Override
	public final void cancelDownload(String key)
	{
		if(currentCache != null && key != null && key.length() > 0)
		{
			CacheItem.CacheState status = currentCache.getStatus(key);
			// Only queued or running downloads are cancelled; the result comes back as the
			// downloader's CANCELLED broadcast, which settles the status and the task count.
			if(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
			{
				Intent intent = new Intent("com.dorvezo.cnco.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.dorvezo.cnco.extra.FROM_URI", key);
				long timestamp = System.currentTimeMillis();
				intent.putExtra("com.dorvezo.cnco.extra.TIMESTAMP", timestamp);
				intent.putExtra("com.dorvezo.cnco.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}
	
	@Override
	public final boolean deleteItem(final String key)
	{
		if(currentCache != null && key != null && key.length() > 0)
		{
			// Returns true whenever caching is allowed and the item is available, even if the path
			// is empty or the deletion later fails; the outcome arrives as a DELETED or ERROR
			// broadcast.
			if(CacheSettings.isAllowed() && currentCache.isAvailable(key))
			{
				final String savePath = currentCache.getFilePath(key);
				if(savePath != null && savePath.length() > 0)
				{
					if(new File(savePath).exists())
					{
						FileDeletionTask task = new FileDeletionTask(new FileDeletionTask.DeletionCallback()
						{
							@Override
							public void onComplete(boolean deleted)
							{
								if(deleted)
								{
									currentCache.setComplete(key, false);
									currentCache.setStatus(key, CacheItem.CacheState.READY);
									
									broadcastDeleted(key, savePath);
								}
								else
								{
									String msg = getString(R.string.unable_to_delete_file, savePath);
									broadcastErrorMessage(key, msg);
								}
							}
						});
						task.execute(savePath);
					}
					else
					{
						// The file is already gone, so the item is reset to READY and not
						// complete, without any broadcast.
						currentCache.setComplete(key, false);
						currentCache.setStatus(key, CacheItem.CacheState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}
	
	public final String getCacheDirectory()
	{
		// Returns an empty string once onDestroy has cleared the map.
		if(currentCache != null)
		{
			return currentCache.getDirectory();
		}
		return "";
	}
	
	// loads another cache file, merges it into the current one and deletes the file
	public final void mergeCache(String fileName)
	{
		// The current file and files already flagged not found are skipped. loadingFileName is not
		// set, so a merge load neither blocks nor is blocked by a normal load, and its reply is
		// told apart by MERGE_AND_DELETE.
		if(fileName.length() > 0 && !isMarkedNotFound(this, fileName) && !fileName.equals(currentFileName))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.dorvezo.cnco.extra.FILENAME", fileName);
			intent.putExtra("com.dorvezo.cnco.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}
	
	public final void setCurrentFile(String newFileName)
	{
		if(newFileName.length() > 0)
		{
			if(currentCache != null)
			{
				String oldFileName = currentFileName;
				// Example: switching from "a" to "b" saves and registers a's map under "a", then
				// switches without merging, either reusing a registered map for "b" or creating an
				// empty one and loading "b" from disk. On the first switch, the entries gathered
				// so far are merged into the new file's map instead of being saved.
				if(newFileName.equals(oldFileName))
				{
					return;
				}

				if(oldFileName == null || oldFileName.length() <= 0) // first time
				{
					switchCache(newFileName, true);
					return;
				}
				saveCurrent();
			}
			switchCache(newFileName, false);
		}
	}

	/**
	 * These delegates act on the current map and do nothing once onDestroy has cleared it.
	 */
	public final void setItemStatus(String key, CacheItem.CacheState status)
	{
		if(currentCache != null)
		{
			currentCache.setStatus(key, status);
		}
	}
	
	public final void setProgressAndStatus(String key, int progress, CacheItem.CacheState status)
	{
		if(currentCache != null)
		{
			currentCache.setProgressAndStatus(key, progress, status);
		}
	}
	
	public final void setProgress(String key, int progress)
	{
		if(currentCache != null)
		{
			currentCache.setProgress(key, progress);
		}
	}
	
	public final void setItemComplete(String key, boolean complete)
	{
		if(currentCache != null)
		{
			currentCache.setComplete(key, complete);
		}
	}
	
	/**
	 * After onDestroy the lookups return fallbacks: CacheItem.empty(), false, or an empty string.
	 */
	public final CacheItem getItem(String key)
	{
		if(currentCache != null)
		{
			return currentCache.getItem(key);
		}
		return CacheItem.empty();
	}
	
	public final boolean containsItem(String key)
	{
		if(currentCache != null)
		{
			return currentCache.contains(key);
		}
		return false;
	}
	
	public final boolean isAvailable(String key)
	{
		if(currentCache != null)
		{
			return currentCache.isAvailable(key);
		}
		return false;
	}
	
	public final String getFilePath(String key)
	{
		if(currentCache != null)
		{
			return currentCache.getFilePath(key);
		}
		return "";
	}
	
	public final String getSavedFileName(String key)
	{
		if(currentCache != null)
		{
			return currentCache.getSavedFileName(key);
		}
		return "";
	}
	
}
