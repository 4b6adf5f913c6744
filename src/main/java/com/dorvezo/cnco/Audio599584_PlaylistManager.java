/*
 * Loads a playlist from a file, expands the loaded playlist with tracks taken from string-array
 * resources, and saves it back, reporting each outcome through local broadcasts. Intents are
 * handled one at a time on the IntentService worker thread by onHandleIntent, while onStartCommand
 * catches the cancel action on the main thread and tells the current loader or expander to stop.
 * The last loaded or expanded playlist lives in a static field that other classes read through
 * getLoadedPlaylist. Each status change goes both to a field and to shared preferences, so the
 * static isLoading-style helpers work without a service instance.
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

public class Audio599584_PlaylistManager extends IntentService {

    /**
     * Holds the last value passed to setStatus and is read by the not-loaded and error broadcasts
     * and by onDestroy; volatile because the main thread reads it while the worker thread writes
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    /**
     * The loader and expander in use by the current operation, replaced by each new one; volatile
     * so a cancel on the main thread reaches the object the worker thread just created.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by the cancel action and never cleared here, so later LOAD or EXPAND intents handled by
     * the same service instance report cancellation.
     */
    private volatile boolean cancelled;

    public Audio599584_PlaylistManager() {
        super("Audio599584_PlaylistManager");
    }

    private static final String PREFIX = "com.dorvezo.cnco.Audio599584.PlaylistManager.";
    private static final String PREFS_NAME = "com.dorvezo.cnco.Audio599584.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.dorvezo.cnco.PlaylistManager.extra.";

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Sent only through LocalBroadcastManager, so only receivers in this process get them, each
     * with CATEGORY_DEFAULT added.
     */
    public static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR = PREFIX + "broadcast.ERROR";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Key under PREFS_NAME that stores the PlaylistStatus name.
     */
    private static final String STATUS = "STATUS";

    private static final String EXTRA_PLAYLIST_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives this service instance for as long as the process runs and is shared
     * with every caller of getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Builds an explicit intent for this service; without the max-age extra, onHandleIntent would
     * default to one day.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio599584_PlaylistManager.class);

        intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        // 0 turns the age check off
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before onHandleIntent runs, since every broadcast helper dereferences it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can reach a load or
        // expand still running on the worker; the cancel intent is still queued afterwards and
        // ignored in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            
            if (loader != null)
                loader.state = Playlist.PlaylistFile.FileState.CANCELING;
            if (expander != null)
                expander.cancel();
            
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * These helpers read the persisted status, so they reflect the last saved state even when no
     * service runs; EXPANDING counts as loading, saving and expanding, so all three return true
     * for it.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // A missing extra means a one-day limit; newLoadIntent always sets 0, which
                // disables the check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                
                // Null or empty names fail before any file access, giving ERROR_LOADING with no
                // filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                
                // Cancellation is checked before the result, so a cancelled load reports
                // CANCELLED_LOADING even if loadPlaylist set another status; an expander left from
                // an earlier EXPAND also counts.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;

                } else if (playlist == null) {
                    // Carries the status loadPlaylist left behind, such as NOT_FOUND, STALE or
                    // ERROR_LOADING, so receivers can tell why nothing loaded.
                    Intent intentPlaylistNotLoaded = new Intent();
                    intentPlaylistNotLoaded.setAction(PLAYLIST_NOT_LOADED);
                    intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                    intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    intentPlaylistNotLoaded.putExtra(EXTRA_PLAYLIST_FILENAME, filename);

                    broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
                    return;

                } else if (playlist != null) {
                    Intent intentPlaylistLoaded = new Intent();
                    intentPlaylistLoaded.setAction(PLAYLIST_LOADED);
                    intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                    // Published before the broadcast so receivers calling getLoadedPlaylist see
                    // the new playlist; status stays FRESH.
                    loadedPlaylist = playlist;

                    intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                    intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(intentPlaylistLoaded);
                    return;
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                final Playlist loaded = getLoadedPlaylist();

                // Expanding needs a previous successful load or setLoadedPlaylist call.
                if (loaded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                final String playlistId = loaded.id;
                // Resource IDs default to 0 when the extras are absent.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // A null filename passes this test, so with the flag set savePlaylist is still
                // called with null and reports ERROR_SAVING with an error broadcast.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loaded.id);
                    return;
                } else if (loaded != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander keeps the loaded playlist's id and name, copies its title,
                        // author, description and artwork, then adds tracks from the four resource
                        // arrays before build produces the new playlist.
                        expander = new Playlist.PlaylistExpander(loaded.id, loaded.name);
                        
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            
                            expander.title = loaded.title;
                            expander.author = loaded.author;
                            expander.description = loaded.description;
                            expander.artwork = loaded.artwork;
                            
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that arrives during addTracks or build shows up here; playlistId was
                // captured earlier so the error still names the playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;

                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // AudioService hears about the expanded playlist before the broadcast goes
                    // out.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent intentPlaylistExpanded = new Intent();
                        intentPlaylistExpanded.setAction(PLAYLIST_EXPANDED);
                        intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the loaded one for later SAVE and EXPAND
                        // intents.
                        loadedPlaylist = playlist;

                        intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(intentPlaylistExpanded);
                    }
                    
                    // Saving changes status from EXPANDED to SAVED or ERROR_SAVING and sends its
                    // own broadcast.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                    
                    return;
                    
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever static playlist is current; a null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Already handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not add to
                // the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                
                if (loader.isCancelled() || loader.isFailed()) {
                    playlist = null;
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    
                } else {
                    final long age = now - loader.timestamp;
                    
                    // A maxAge of 0 or less turns the age check off
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                        
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Only a fresh playlist reaches AudioService; stale, failed or cancelled
                        // loads do not.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
                
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces loader with a file wrapper around the playlist, so cancel and onDestroy act
            // on the save.
            loader = new Playlist.PlaylistFile(playlist);
            
            if (loader == null)
                return;
            
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                broadcastSaved(filename);
                return;
                
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on invalid input or an IOException; the success path returns before this.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so readStatus from another component sees the new value
        // once this returns.
        saveStatus(STATUS, status);
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS))
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intentError = new Intent();
        intentError.setAction(ERROR);
        intentError.addCategory(Intent.CATEGORY_DEFAULT);

        // Uses the status field, so callers set the failure status before calling this.
        intentError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intentError.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        if (playlistId != null)
            intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intentError);
    }

    private void broadcastSaved(String filename) {
        Intent intentPlaylistSaved = new Intent();
        intentPlaylistSaved.setAction(PLAYLIST_SAVED);
        intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);

        intentPlaylistSaved.putExtra(EXTRA_PLAYLIST_FILENAME, filename);

        broadcastManager.sendBroadcast(intentPlaylistSaved);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left running; otherwise a loader still loading
        // or saving is asked to cancel.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving()))
                loader.state = Playlist.PlaylistFile.FileState.CANCELING;
        }
        // An expander that is pending or running is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }
}
