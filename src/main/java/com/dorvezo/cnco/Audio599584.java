/*
 * Shows a list of audio tracks and drives a separate playback service for them, mirroring the
 * player in a control bar with play/pause, previous/next, shuffle and repeat buttons, a seek bar
 * and elapsed and total times. The playlist is either built directly from resource arrays or, when
 * expandable, requested from a playlist manager service that loads, expands and saves a JSON file
 * and answers through local broadcasts handled by PlaylistManagerReceiver. onStart binds the audio
 * and cache services and registers three receivers, and onStop saves, cancels the cache task,
 * unbinds and unregisters, so that wiring exists only between those two calls. Shuffle and repeat
 * modes live in shared preferences and are pushed both to this screen's playlist and to the
 * service's playlist. A per-track context menu offers track info dialogs, setting the track as
 * ringtone, notification or alarm sound after permission steps, sharing, and cache download,
 * delete and playback commands.
 */
package com.dorvezo.cnco;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * This activity plays audio.
 */
public class Audio599584 extends AndromoActivity
        implements
        View.OnClickListener,
        AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemContextMenuListener {

    /**
     * Shared by every instance of this screen; its only use here is isParentReachable, which asks
     * it whether the theme named "material" is active.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * -1 means not read yet; onCreate fills it once from AppInfo, and the value is later passed to
     * AppInfo.getAppName when a share message falls back to the app's name.
     */
    int colorStyle = -1;

    /**
     * Ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog. Dialog 2
     * shows the collected track details; dialog 3 is the spinner, and preparing it is what starts
     * the metadata fetch, so showing 3 both informs the user and starts the work.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Joins the lines of the track info text in showTrackInfo; read once from the system property
     * when the class loads.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Passed as EXTRA_FILENAME with every load, expand and save request, so the three manager
     * actions all work on the same file.
     */
    private static final String PLAYLIST_FILENAME = "Audio599584_playlist.json";
    private static final String EXTRA_FILENAME = "com.dorvezo.cnco.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_TRACK_INDEX = "com.dorvezo.cnco.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.dorvezo.cnco.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.dorvezo.cnco.extra.FROM_URI";
    /**
     * Used only when the cache service is not bound: the request then goes through startService
     * with the track URL in EXTRA_FROM_URI, whereas a bound service is called directly.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "com.dorvezo.cnco.AudioCache.action.DOWNLOAD";

    /**
     * Player broadcasts that onStart registers for AudioServiceReceiver through the local
     * broadcast manager; they reach this screen only between onStart and onStop.
     */
    private static final String ACTION_STATE_CHANGED = "com.dorvezo.cnco.broadcast.STATE_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.dorvezo.cnco.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED = "com.dorvezo.cnco.broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "com.dorvezo.cnco.broadcast.TRACK_CHANGED";
    private static final String ACTION_ERROR = "com.dorvezo.cnco.broadcast.ERROR";

    private static final String ACTION_RINGTONE_SET = "com.dorvezo.cnco.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.dorvezo.cnco.SetRingtoneService.ERROR";

    /**
     * Replies from the playlist manager service, matched by PlaylistManagerReceiver, which onStart
     * registers for all five.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.dorvezo.cnco.Audio599584.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.dorvezo.cnco.Audio599584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.dorvezo.cnco.Audio599584.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.dorvezo.cnco.Audio599584.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = "com.dorvezo.cnco.Audio599584.PlaylistManager.broadcast.ERROR";

    /**
     * Codes 1 to 3 each stand for one sound type and serve twice: as the runtime permission
     * request code and as the value kept in pendingPermRequestCode, so onRequestPermissionsResult
     * and onActivityResult know which setRingtone type to apply. 50 marks the return from the
     * system write-settings screen and is kept apart from them so onActivityResult cannot mistake
     * it for a sound type.
     */
    private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_STORAGE_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * showingTrackInfo is true from showTrackInfo until dialog 2 is closed by OK or cancel; it is
     * saved in the instance state and gates onPrepareDialog. metadataTask is the fetch in flight
     * and pendingItem the track it is for; both are cleared when the fetch ends or is cancelled,
     * and pendingItem is saved as a parcelable so a recreated screen can start the fetch over.
     */
    boolean showingTrackInfo;
    MetadataFetchTask metadataTask;
    AudioItem pendingItem;
    /**
     * Compared by isNewBadHtml: a live stream whose URL equals this value skips the HTML fetch in
     * onPrepareDialog and is shown with empty info. It is carried through the saved instance
     * state.
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * retainingConfig is set in onRetainCustomNonConfigurationInstance and reset in onPause.
     * refreshNeeded decides whether onCreateOptionsMenu keeps the refresh item; playlistExpandable
     * says the playlist goes through the manager service rather than straight from resource
     * arrays. Both of the latter are saved in the instance state.
     */
    private boolean retainingConfig;
    private boolean refreshNeeded;
    private boolean playlistExpandable;

    /**
     * autoPlayTrack is the track index from the launching intent, -1 for none, and autoPlayPending
     * asks for track 0. Playing needs both the playlist and the bound service, so whichever of
     * refreshList and onServiceConnected finds both present consumes these values.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * serviceBinding turns true as soon as bindService is called and serviceBound once the
     * connection arrives. onStop unbinds when either is set, because a binding exists from the
     * bindService call even before onServiceConnected runs, and onStart checks both so it does not
     * bind twice.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Bound in onStart and unbound in onStop; each connection starts a CacheUpdateTask, which
     * onStop cancels.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheUpdateTask cacheTask;

    /**
     * Looked up lazily because they live in the inflated control bar; updatePlayPauseButtons keeps
     * exactly one of the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView titleText;
    /**
     * The text last given to setTrackTitle, kept even when the view is missing. Several branches
     * compare it with the no_track string to decide whether a title may be overwritten or blanked,
     * and onCreate restores it from the instance state.
     */
    private String statusText;
    /**
     * Defaults until applyColorTheme derives the accent and toolbar icon colors from the theme or
     * the toolbar swatch; the accent tints transport controls and time texts, the icon color tints
     * the shuffle and repeat indicators.
     */
    private int toolbarIconColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    /**
     * Which visibility progressHider applies on its next tick.
     */
    private boolean timeVisible = false;

    // Blinks the elapsed time while playback is paused.
    private RepeatingRunnable progressHider = new RepeatingRunnable(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the visibility recorded in timeVisible and then flips it, so the
            // elapsed time alternates between shown and hidden. It is started when playback of
            // this list is paused and stopped by showCurrentTime, which also forces the text
            // visible. The null check covers ticks before setCurrentTime has looked up the view.
            if (currentTimeText != null) {
                if (timeVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Inflated once in onCreateDialog for dialog 2 and reused: onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    // Pending permission request support
    private int pendingPermRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The screen's own playlist. onServiceConnected can replace it with the service's instance
     * when both are the same playlist, after which changes through either reference affect one
     * object.
     */
    private Playlist playlist;

    /**
     * refreshMenuItem is null until the options menu exists, and stays null when refresh is not
     * offered. progressWhenReady records a request to spin while there is no menu item, so
     * onCreateOptionsMenu can start the animation later; it survives recreation through the
     * instance state.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the resource array of class names afresh on each call.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Starts the storage-permission step for setting a sound. trackIndex is the track index from
     * the context menu, and it becomes setRingtone's trackIndex.
     * Both values are kept in fields because the dialog callback and onRequestPermissionsResult
     * read them later. -1 marks that nothing is pending, since 0 is a valid track.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        this.pendingPermRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Three outcomes: when storage permission is missing and the system asks for a rationale,
        // an explanation dialog goes first and its OK button makes the request; when it is missing
        // without rationale, the request goes out at once; in both cases
        // onRequestPermissionsResult finishes the job using the stored values. When permission is
        // already granted the sound is set here and the pending values cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog hands this same listener to both buttons, so
                                // which tells OK from Cancel. Only OK keeps the pending values,
                                // because onRequestPermissionsResult will read pendingTrackIndex;
                                // any other button drops them.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio599584.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingPermRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Back or a tap outside closes the dialog without pressing a button,
                            // so the pending request is dropped here as well.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already all good, we can now set the ringtone.
            switch (requestCode) {
                case REQUEST_WRITE_STORAGE_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_STORAGE_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_STORAGE_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after the immediate call so a later permission or settings callback cannot
            // apply the same sound again.
            pendingPermRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
     * along; onCreate passes one day or 0, onRestart one day. The reply comes back as a local
     * broadcast to PlaylistManagerReceiver, whose NOT_LOADED branch falls back to expandPlaylist.
     */
    private void refreshPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent(
                "com.dorvezo.cnco.Audio599584.PlaylistManager.action.LOAD",
                null,
                this,
                Audio599584_PlaylistManager.class);
        intent.putExtra(
                EXTRA_FILENAME,
                PLAYLIST_FILENAME);
        intent.putExtra(
                "com.dorvezo.cnco.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields from the given item and metadata, removes the
     * progress dialog, then shows the track info dialog.
     */
    void showTrackInfo(final AudioItem item, final AudioItemInfo info) {
        // The fetch is over, so the task and item are forgotten at once; a state save from here on
        // no longer stores pendingItem, so recreation will not start the fetch again. The dialog
        // work is posted to handler, which was created with the activity on the main thread, so it
        // runs there whichever thread calls this method.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Close the dialog that warned user we were getting
                    // metadata.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Show the track info dialog.
                    String shoutcast = "";
                    // Only real, non-empty info produces a header and listener statistics. With a
                    // now-playing text the title becomes the item title, two line separators and
                    // that text, for example "Radio One", a blank line, then "Song A"; without one
                    // the plain title is used. The statistics are five lines joined by
                    // LINE_SEPARATOR: status, current and total listeners, peak, maximum and
                    // bitrate.
                    if (info != null && info != AudioItemInfo.empty()) {
                        String nowPlayingHeader = info.getNowPlayingText();
                        if (nowPlayingHeader.length() > 0) {
                            trackInfoTitle = item.title
                                    + LINE_SEPARATOR
                                    + LINE_SEPARATOR
                                    + nowPlayingHeader;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero onlineStatus picks the online string, zero the offline one.
                        shoutcast = getString(info.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + LINE_SEPARATOR
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.totalListeners)
                                + LINE_SEPARATOR
                                + getString(
                                R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + LINE_SEPARATOR
                                + getString(
                                R.string.metadata_max_listeners,
                                info.maxListeners)
                                + LINE_SEPARATOR
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // This path has no tag data, so artist, album and year are blanked and
                    // onPrepareDialog hides those rows; the scroll offset is reset so the dialog
                    // opens at the top.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog, since onPrepareDialog fills the views only while this
                    // flag is true.
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /** Forgets the finished fetch and blanks the track info fields. */
    void clearTrackInfo() {
        // Leaves showingTrackInfo and trackInfoScrollY as they are.
        metadataTask = null;
        pendingItem = null;
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * Nothing to do here: every caller shows dialog 2 next, and onPrepareDialog puts the fields
     * into its views.
     */
    void updateTrackInfoViews() {
    }

    /** A newly opened track info dialog starts at the top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Text for dialog 2, kept in fields so it survives recreation through the instance state.
     * onPrepareDialog reads them: a null or empty artist, album, year, shoutcast or description
     * hides that row, and an empty title shows the no-title string.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoDescription;
    String trackInfoYear;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoShoutcast;

    /**
     * Applies the mode in three places: the screen's playlist, the service's playlist and the
     * saved preference. Switching to SHUFFLE reshuffles the screen's playlist first; the service's
     * copy is shuffled only when its order then differs. When both references are the same object,
     * which onServiceConnected can cause, the first shuffle already changed it, hasSameOrder holds
     * and no second shuffle happens. A null or empty message, as from the options menu, shows no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    if (!servicePlaylist.hasSameOrder(this.playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // commit writes synchronously; the stored enum name is what loadShuffleMode later feeds to
        // valueOf, and getShuffleMode prefers it over the playlists' own modes.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Returns the saved mode, SEQUENTIAL when none is stored, and null only when getPrefs gives
     * null. valueOf throws IllegalArgumentException if the stored name is not a constant of the
     * enum, for instance after a constant is renamed.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistModeName = prefs.getString(PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(playlistModeName);
        }
        return result;
    }

    /**
     * The preference wins whenever it can be read, so the playlist and service modes are fallbacks
     * only for a null preferences object. PlaylistManagerReceiver relies on this to overwrite a
     * freshly loaded playlist's modes with the user's saved choice.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = loadShuffleMode();
        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                playlistMode = this.audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Same scheme as loadShuffleMode: the saved name, OFF when none is stored, null only without
     * preferences, and IllegalArgumentException for a name that is not a constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        String repeatModeName;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatModeName = prefs.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return result;
    }

    /**
     * Preference first, then the playlist, the service and finally OFF, in the same order as
     * getShuffleMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Tints the shuffle button with SRC_IN, which paints the drawable's shape in one color.
     * SEQUENTIAL resets the icon and uses the toolbar icon color; SHUFFLE keeps the drawable and
     * uses the accent color, so the mode shows by color alone. The default branch gives any other
     * constant the sequential look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = toolbarIconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = toolbarIconColor;
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The repeat icon changes shape as well as color: ONE_TRACK uses the repeat-one icon, the
     * other modes the plain repeat icon. OFF takes the toolbar icon color, ONE_TRACK and
     * ALL_TRACKS the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = toolbarIconColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    // A view holds one color filter, so this primary-color filter is replaced by
                    // the accent tint applied after the switch.
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = toolbarIconColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first, then on the screen's playlist, then updates the
     * indicator and saves the name for loadRepeatMode. Either target may be missing; the
     * preference is still written, so getRepeatMode returns the choice later even then. A null or
     * empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both buttons, so it must check which; the cancel listener covers
     * back and outside taps, which press no button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener confirmClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmClickListener)
                .setNegativeButton(android.R.string.cancel, confirmClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause shows only when the caller passes true and this screen's playlist is the one loaded in
     * the service; otherwise play shows. For example, true while the service holds another
     * screen's playlist still shows play. Callers pass the service's isPlaying result or a state
     * they already know.
     */
    private void updatePlayPauseButtons(boolean controlClicked) {
        final boolean showPlaying = controlClicked && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL gives false.
     * onPrepareDialog takes false as the signal to skip the HTML fetch and show empty info.
     */
    private boolean isNewBadHtml(String htmlUrl) {
        return (htmlUrl != null && !htmlUrl.equals(lastBadHtml));
    }

    /**
     * Used when the app may not write system settings, which setting a sound needs. The values are
     * stored first, the user confirms, and the system settings screen opens for this app's
     * package; on return onActivityResult checks the grant and continues with
     * requestRingtonePermission using the stored code and track. Declining or cancelling drops the
     * pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingPermRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dorvezo.cnco"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One Toast reused for every message from showToast, so quick repeated taps on shuffle or
     * repeat change the text of the same toast instead of creating a new one each time.
     */
    private Toast toast = null;

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * color is the text color from onToolbarSwatchReady, or white from onCreate. White means use
     * the theme: when the toolbar theme resolves, its extracted accent becomes accentColor, and
     * when it does not, accentColor keeps its earlier value. Any other color becomes the accent
     * directly. The toolbar icon color starts as the accent and is replaced by the theme's icon
     * color when the theme resolves; play, pause, previous, next, title and times take the accent,
     * the shuffle and repeat indicators the icon color.
     */
    private void applyColorTheme(int color) {

        if (color == Color.WHITE) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.extractAccentColor(ThemeUtils.getThemeColors(this, themeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        toolbarIconColor = accentColor;
        final int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarIconColor = ThemeUtils.extractIconColor(ThemeUtils.getThemeColors(this, themeId), accentColor);
        }

        ImageView iconView;
        iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Each check that fails shows a toast and stops: external storage must be mounted, a playlist
     * loaded, the index valid with an item, the item not a live stream, and for the ringtone type
     * only the device must have telephony. When all pass, the item, the playlist folder and the
     * type go to SetRingtoneService. getTypeName throws for a type other than the three
     * RingtoneManager ones, which are all this class passes.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem currentItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    currentItem = playlist.getItem(trackIndex);
                }
                if (currentItem != null) {
                    if (!currentItem.mediaType.isLiveStream()) {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dorvezo.cnco.SetRingtoneService.AUDIO_ITEM", currentItem);
                            intent.putExtra("com.dorvezo.cnco.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dorvezo.cnco.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Settings.System.canWrite exists from API 23; below that there is no such runtime grant and
     * the answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, such as on a
     * tablet without a radio, gives false. False hides the ringtone entry in the context menu and
     * makes setRingtone refuse the ringtone type.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Static because it only reads Environment state.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isThemeActive(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * showTrackInfo and onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * statusText is updated even when the view cannot be found, so the instance state and the
     * no_track comparisons still see the intended title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A playlist from
     * an expander carrying this screen's name, the current modes and this class name as id is put
     * in the manager's static slot, the same slot the receiver later reads with getLoadedPlaylist.
     * The request names the four resource arrays and asks for a save afterwards. The reply,
     * PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING status, stops the refresh animation
     * started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.dorvezo.cnco.Audio599584.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio599584_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio599584/playlist_3";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = this.getClass().getName();
        Audio599584_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.dorvezo.cnco.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio599584_track_files);
        intent.putExtra("com.dorvezo.cnco.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio599584_track_titles);
        intent.putExtra("com.dorvezo.cnco.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio599584_track_descriptions);
        intent.putExtra("com.dorvezo.cnco.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio599584_track_types);
        intent.putExtra(EXTRA_FILENAME,
                PLAYLIST_FILENAME);
        intent.putExtra("com.dorvezo.cnco.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the refresh progress while the playlist expands.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, then
     * restores the saved scroll position. With both a playlist and the service, a pending
     * auto-play runs only when the service is stopped, or paused on a different playlist, so it
     * does not interrupt this list's own paused track. autoPlayTrack is consumed whether or not it
     * played; when either side is missing nothing is consumed and onServiceConnected gets its
     * turn.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this,
                    this,
                    this,
                    this.playlist,
                    R.layout.audio_list_row_audio599584));
        } else {
            AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }

        // Restore the saved scroll position.
        restoreListPosition();

        // Example: launched with AutoPlayTrack 2 while the service is paused on this same
        // playlist; playTrack is skipped, autoPlayTrack becomes -1 and the paused track stays
        // where it was.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * The index means the same in the playlist and the adapter, which both hold this playlist. The
     * service gets the playlist, a zero retry count and auto-play off before the play request,
     * which carries the index. titleText is cleared so the next setTrackTitle looks the view up
     * again. audioService keeps its last value after onStop unbinds, so between the rebind in
     * onStart and onServiceConnected a tap can find it set while serviceBound is false; binding
     * with the play intent covers that and leaves the UI refresh to onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(intent);
            titleText = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat mode names. It is separate from
     * getPreferences, which this activity uses for the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.dorvezo.cnco.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The saved index defaults to 0, so a first visit starts at the top.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for instance
     * with an empty list or a row taller than the screen, and that is stored as 0. The player
     * state name and current index go into the same commit, which is synchronous, so the values
     * are written before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == -1) {
                listPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Means "the service holds the same playlist", not "audio is playing": it is also true while
     * paused or stopped on this list. Broadcast handling, seeking and the previous and next
     * buttons depend on this distinction.
     */
    private boolean isPlayingPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place. If the service holds a
     * different playlist it is left alone; if its playlist is identical to the field, only the
     * player state is copied. Otherwise the current index is the service's own when the item there
     * matches the service's current item, else the new playlist is searched for that item and then
     * for its URL, -1 when nothing matches. Example: the service plays item X at index 3 and the
     * reload moved X to index 5, so the new playlist is set to 5. A service without a playlist
     * simply receives the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Two layouts. Without the service, or when the service holds another playlist, the seek bar
     * is disabled, times read 0:00, the title says no track and the rows redraw. Otherwise the
     * bar's maximum is the track duration, position and duration fill the times with 0:00 for -1,
     * and the title is replaced only when unset or no_track, so a now-playing text from a
     * broadcast stays. The seek bar is looked up on each call because onStop clears it.
     */
    private void updatePlayerUi() {

        // Update the UI to reflect the current player state.

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                showCurrentTime();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (titleText == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getTitle();
                        setTrackTitle(title);
                    }

                    int position = audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);

                    position = audioService.getDuration();
                    timeText = (position != -1) ? TimeFormatter.format(position) : "0:00";
                    setTotalTime(timeText);

                    // Starts the one-second progressRunnable loop, which reschedules itself while
                    // playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromUser) {
                                // Only drags by the user seek, and only while the service holds
                                // this playlist; setProgress calls from broadcasts and the
                                // progress loop pass fromUser false and seek nothing. The time
                                // text follows the thumb even when the service holds another
                                // playlist.
                                if (fromUser && audioService != null) {
                                    if (isPlayingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }
                        });

                // isPlaying decides play versus pause; updatePlayPauseButtons also checks the
                // playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Each is created and registered in onStart when null and unregistered and nulled in onStop,
     * so a receiver is live only while the screen is started.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio599584_activity_title);
    }

    /**
     * Gives "audio_event" on each call.
     */
    private static String getAnalyticsEventName() {
        final String acronym = "Audio";
        return acronym.toLowerCase() + "_event";
    }

    //
    // Receivers
    //

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * The reply's action picks the branch. LOADED and EXPANDED both take the manager's static
         * playlist, overwrite its modes with the saved preferences, sync it with the service and
         * redraw; NOT_LOADED starts an expansion; an ERROR stops the spinner when expansion
         * failed.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Decided against the old playlist before it is replaced: the service may take the
                // new one when it has no playlist or holds the same playlist, and not when there
                // is no service.
                boolean playPlaylist = true;
                if (audioService == null) {
                    playPlaylist = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null
                            && !servicePlaylist.isSamePlaylist(playlist)) {
                        playPlaylist = false;
                    }
                }
                // Read before the field changes, so that when preferences are unavailable the
                // fallback uses the previous playlist's modes.
                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();
                // This local shadows the field, hence the qualified Audio599584.this.playlist
                // below. A null result leaves everything as it was.
                Playlist playlist = Audio599584_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio599584.this.playlist = playlist;
                    Audio599584.this.playlist.repeatMode = loadedRepeatMode;
                    Audio599584.this.playlist.shuffleMode = loadedShuffleMode;
                    syncServicePlaylist(Audio599584.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (playPlaylist) {
                        audioService.setPlaylist(Audio599584.this.playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();

                    // Blink the elapsed time if playback is paused.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        // Paused playback of this list makes the elapsed time blink.
                        if (progressHider != null) {
                            progressHider.start();
                        }
                    }
                }
            } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // Expand the playlist and save it.
                expandPlaylist();
            } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                // Same as LOADED except that no save is requested here, since the expand request
                // already asked for one, and updatePlayerUi is not called. The spinner stops
                // whether or not a playlist came back.
                boolean playPlaylist = true;
                if (audioService == null) {
                    playPlaylist = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null
                            && !servicePlaylist.isSamePlaylist(playlist)) {
                        playPlaylist = false;
                    }
                }
                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();
                Playlist playlist = Audio599584_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio599584.this.playlist = playlist;
                    Audio599584.this.playlist.repeatMode = loadedRepeatMode;
                    Audio599584.this.playlist.shuffleMode = loadedShuffleMode;
                    syncServicePlaylist(Audio599584.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playPlaylist) {
                        audioService.setPlaylist(Audio599584.this.playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (ACTION_PLAYLIST_SAVED.equals(action)) {

            } else if (ACTION_PLAYLIST_ERROR.equals(action)) {
                // The status name goes through valueOf, which throws for a name that is not a
                // constant; a missing extra is ignored. Only ERROR_EXPANDING stops the spinner,
                // which expandPlaylist started.
                String playlistStatusString = intent
                        .getStringExtra("com.dorvezo.cnco.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(playlistStatusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's two outcome broadcasts while the screen is started; onStart
     * registers it for both actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_RINGTONE_SET.equals(action)) {

            } else if (ACTION_RINGTONE_ERROR.equals(action)) {

            }
        }
    }

    /**
     * Every broadcast is dropped unless the service holds this screen's playlist, so playback
     * started from another screen cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if (ACTION_STATE_CHANGED.equals(action)) {
                String playerStateName = intent
                        .getStringExtra("com.dorvezo.cnco.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                AudioService.PlayerState playerState = AudioService.PlayerState
                        .valueOf(playerStateName);

                // Preparing resets the time and shows pause; Playing refreshes the whole player;
                // Paused shows play and starts the blinking time; Stopped zeroes the bar and time
                // and blanks the title unless it already says no track. valueOf throws for a
                // missing or unknown state name. The rows redraw after every state.
                switch (playerState) {
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getTitle();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        // Show the elapsed time so we can see it's changing.
                        showCurrentTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        // Show the elapsed time so we can see it's changing.
                        showCurrentTime();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressHider != null) {
                            progressHider.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTime();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (ACTION_POSITION_CHANGED.equals(action)) {
                // A missing position extra reads as 0. Until updatePlayerUi has found the seek bar
                // nothing is updated, the time text included.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.dorvezo.cnco.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dorvezo.cnco.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no track. A real text arriving while the service
                // is stopped and a title is showing becomes an empty title, so a late text cannot
                // bring a title back after stop. Example: Stopped set statusText to "", which is
                // not no_track, so a following "Song A" stays hidden.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (ACTION_ERROR.equals(action)) {
                // A missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.dorvezo.cnco.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //
    // Refresh animation
    //

    private void startRefreshAnimation() {
        // With the menu item present, its view is swapped for the refresh progress layout. Before
        // the menu exists the request is recorded in progressWhenReady and replayed by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a menu created later does not start
     * spinning.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder holds the service in serviceRef. serviceBinding stays true until onStop
            // resets both flags.
            audioService = (AudioService) ((ServiceBinder) service)
                    .serviceRef.get();
            serviceBound = true;
            updatePlayerUi();

            // Blink the elapsed time if playback is paused.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (progressHider != null) {
                    progressHider.start();
                }
            }

            // Only with a loaded playlist. A service without tracks receives this playlist with
            // auto-play off. A service already holding the same playlist wins: the screen adopts
            // the service's instance, with its index and state, and the adapter switches to it. A
            // service on another playlist keeps it. Pending auto-play then runs without the
            // stopped-or-paused test that refreshList applies.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                        if (isSamePlaylist) {
                            playlist = servicePlaylist;
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Run in every case, also when no playlist is loaded yet.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service process goes away, not on unbind; audioService keeps its
            // value and only the flag changes.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cache service is reached through the binder the same way as the audio service.
            // The CacheUpdateTask then runs with a reference to this activity and reads its
            // playlist and services from a background thread.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service)
                    .serviceRef.get();
            cacheServiceBound = true;
            // The current cache file is set before mergeCache runs on this screen's own file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio599584_cache.dat");
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = Audio599584.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // metadataRef is dropped together with the flag.
            cacheServiceBound = false;
            metadataRef = null;
        }
    };

    private AudioCacheManager metadataRef;

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Sets up the screen in order: control bar and button listeners, list, saved state, auto-play
     * request, playlist source, volume stream, ad, rotation and colors. The playlist either comes
     * straight from resource arrays or is requested from the manager service, whose reply arrives
     * later through the receiver registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for registering and unregistering the three receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title.
        setToolbarTitle(R.string.Audio599584_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated root keeps the id from its own layout instead
            // of receiving a new one.
            musicControls.setInflatedId(-1);
            View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Improve performance by enabling this when changes do not
        // affect the size of the RecyclerView.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (colorStyle == -1) {
            colorStyle = AppInfo.getColorStyle(this);
        }

        boolean trackInfoPending;
        // trackInfoPending is true when the info dialog was open or a fetch was under way at save
        // time; it turns the playlist load below into one with maximum age 0. Restored fields feed
        // onPrepareDialog when the managed dialogs come back, and a restored title is shown at
        // once.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // So we'll know what to do when the service connects.
        Intent intent = getIntent();
        // Only a fresh start reads the launch request; a recreated screen keeps autoPlayTrack at
        // -1.
        if (intent != null && savedInstanceState == null) {
            // The track to play once both playlist and service are ready. -1 means none. A
            // recreated screen does not ask again.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // When the manager is not busy, the track types decide: an expandable playlist is loaded
        // through the manager with one day (24 × 60 × 60 × 1000 = 86,400,000 ms) as maximum age,
        // or 0 when the info dialog is involved, and keeps the refresh item. Otherwise the
        // playlist is built here from the four resource arrays and shown at once. When the manager
        // is already loading, as after a recreation, no new request goes out; a fresh start only
        // works out expandability, and an expansion in progress restarts the spinner.
        if (!Audio599584_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio599584_track_types,
                    R.array.Audio599584_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMillis = 24 * 60 * 60 * 1000; // One day
                if (showingTrackInfo || trackInfoPending) {
                    maxAgeMillis = 0;
                }
                refreshPlaylist(maxAgeMillis);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio599584/playlist_3";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(
                        this,
                        R.array.Audio599584_track_files,
                        R.array.Audio599584_track_titles,
                        R.array.Audio599584_track_descriptions,
                        R.array.Audio599584_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = this.getClass().getName();
                this.playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio599584_track_types,
                        R.array.Audio599584_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio599584_PlaylistManager.isExpanding(this)) {

                startRefreshAnimation();
            }
        }

        // Make the volume rocker always change music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadInto(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // White means take the accent from the toolbar theme; onToolbarSwatchReady may replace the
        // colors later.
        applyColorTheme(Color.WHITE);
    }

    /**
     * Updates the cache state of each playlist track from the cache
     * preferences and the player state.
     */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Runs off the UI thread and matches the cache service's entries to this playlist track by
         * track until cancelled. Entries whose file is missing, or all of them when keepCached is
         * off, lose their complete mark or drop back to NONE, and downloaded files that exist are
         * marked complete. Queued downloadable tracks are downloaded when the setting allows, and
         * PLAYING or STREAMING marks move to STOPPED on any track but the current one. The Boolean
         * result tells onPostExecute whether to redraw; it is true when any entry was written, and
         * every DOWNLOADED entry is written.
         */
        Audio599584 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            // Without a playlist or a bound cache service there is nothing to match, and false
            // means no redraw.
            if (activity.playlist == null) {
                return false;
            }
            if (activity.audioCacheService == null) {
                return false;
            }

            // Both settings are read once per run, so a change during the pass applies from the
            // next run.
            boolean keepCached = CacheSettings.isKeepCached();
            boolean downloadQueued = CacheSettings.isDownloadQueued();

            int k, n;
            if (activity.audioService != null) {
                boolean isSamePlaylist = activity.playlist
                        .isSamePlaylist(activity.audioService.getPlaylist());

                // We need to know if an item is the current item. If
                // the item is on a different playlist from the current
                // playlist, we can disregard it.

                AudioItem currentItem;
                // With another playlist in the service the current item is replaced by
                // AudioItem.empty(), and isSamePlaylist false also keeps the PLAYING, STREAMING
                // and PAUSED marks below from being set.
                if (isSamePlaylist) {
                    currentItem = activity.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }
                changed = false;
                for (k = 0, n = activity.playlist.size();
                     k < n && !isCancelled(); k++) {
                    AudioItem item = activity.playlist.getItem(k);
                    if (item != null) {
                        String key = item.url;
                        boolean isCurrentItem = item.matches(currentItem);
                        if (activity.audioCacheService.containsItem(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);
                            if (cacheItem.pinned) {
                                // A file counts as cached only when keepCached is on, the entry
                                // has a non-empty file name and that file exists at the cache
                                // service's path. For example, with keepCached off a pinned entry
                                // loses its complete mark even though its file is still on disk.
                                boolean fileCached = keepCached
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(
                                        cacheItem.fileName)).exists();
                                if (!fileCached) {
                                    activity.audioCacheService.setItemComplete(key, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state
                                    == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileCached = keepCached
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(
                                        cacheItem.fileName)).exists();
                                if (fileCached) {
                                    activity.audioCacheService.setItemComplete(key, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(
                                            key, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()
                                        && !item.mediaType.isLiveStream()) {
                                    activity.audioCacheService.download(item.url);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                // Any track other than the current one of this playlist is not
                                // being played here, so such marks are reset to STOPPED.
                                if (!isSamePlaylist || !isCurrentItem) {
                                    activity.audioCacheService.setItemStatus(
                                            key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track's mark follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused, unchanged otherwise.
                        if (isSamePlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                CacheItem.CacheState playState =
                                        activity.audioService.isStreaming()
                                                ? CacheItem.CacheState.STREAMING
                                                : CacheItem.CacheState.PLAYING;
                                activity.audioCacheService.setItemStatus(key, playState);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(
                                        key, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without the audio service only the file checks run; queued downloads and play
                // marks wait for a run with the service bound.
                changed = false;
                for (k = 0, n = activity.playlist.size();
                     k < n && !isCancelled(); k++) {
                    AudioItem item = activity.playlist.getItem(k);
                    if (item != null) {
                        String key = item.url;
                        if (activity.audioCacheService.containsItem(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);
                            if (cacheItem.pinned) {
                                boolean fileCached = keepCached
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(
                                        cacheItem.fileName)).exists();
                                if (!fileCached) {
                                    activity.audioCacheService.setItemComplete(key, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state
                                    == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileCached = keepCached
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(
                                        cacheItem.fileName)).exists();
                                if (fileCached) {
                                    activity.audioCacheService.setItemComplete(key, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(
                                            key, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            if (isCancelled()) {
                return;
            }
            // doInBackground returns a Boolean on every path, and a cancelled task has already
            // returned above.
            boolean changed = (Boolean) result;
            if (changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    // ==================== Activity lifecycle methods

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called each time a managed dialog is shown, including the automatic re-show after
        // recreation. For dialog 2 each row is filled from the fields; for dialog 3 the metadata
        // fetch starts, so showing the spinner is what triggers loading.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Artist, album, year, shoutcast and description rows follow one pattern:
                    // heading, divider line and text are all shown when the field is non-empty and
                    // all hidden otherwise.
                    View line;
                    View heading;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the dialog has laid out the text; only a present description
                            // restores it.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                    R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // pendingItem is null when the fetch was cancelled or finished before a restored
                // dialog 3 is shown again; the error runnable is posted for that case.
                final AudioItem item = pendingItem;
                if (item != null) {
                    boolean isLiveStream = item.mediaType.isLiveStream();
                    // Live streams get station information fetched from their URL as HTML unless
                    // isNewBadHtml rejects the URL, in which case the dialog shows only the title
                    // and description.
                    if (isLiveStream) {
                        // A web page does not show information as in an MP3 file.
                        // Instead we display information about the service.
                        if (isNewBadHtml(item.url)) {
                            pendingItem = item;
                            HtmlMetadataTask htmlTask = new HtmlMetadataTask(new Audio599584_TrackInfoLoadListener(this, item));
                            metadataTask = htmlTask;
                            htmlTask.execute(item.url);
                        } else {
                            showTrackInfo(item, AudioItemInfo.empty());
                        }
                    } else {
                        // Try to show metadata info.
                        pendingItem = item;
                        TrackInfoCallback listener = new Audio599584_TrackInfoDialogListener(this, item);
                        // Bundled assets are opened as file descriptors; any other item is handed
                        // to the file task by URL.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            metadataTask = assetTask;
                            try {
                                String assetName = item.url;
                                // Assets sit under the playlist folder when one is set. For
                                // example, folder "music" and url "a.mp3" open "music/a.mp3"; a
                                // null or empty folder uses the url alone. A playlist still
                                // loading after a restart gives the default folder.
                                String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                // A missing asset clears the fetch state before the fallback
                                // runnable for the item is posted.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio599584_TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(listener);
                            metadataTask = fileTask;
                            fileTask.execute(item.url);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio599584_TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds each managed dialog once; later shows reuse it until removeDialog. Dialog 2
        // inflates trackInfoView, and OK or cancel clears showingTrackInfo so a save after closing
        // does not reopen it. Dialog 3 is an indeterminate spinner.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task and removes the dialog, so the next request builds a
                // new one and runs onPrepareDialog again. With no task running, the dialog just
                // closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the action bar or removed; the refresh item is kept only
        // when refreshNeeded, and a spinner requested earlier starts now that the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // An empty grantResults, as when the request is interrupted, counts as a refusal. The
        // stored track index is used because the callback carries only the request code. Pending
        // values are cleared afterwards for every code, including those passed to super.
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is good, we can now set the ringtone.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_STORAGE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is good, we can now set the ringtone.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_STORAGE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is good, we can now set the ringtone.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The grant is checked with canWriteSettings rather than resultCode. With the grant, the
        // storage step runs with the stored code and track, both of which must still be set;
        // without it they are dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingPermRequestCode, pendingTrackIndex);
                }
            } else {
                pendingPermRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Stops a metadata fetch still running and forgets the item and the service; the bindings
        // were already released in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause so refreshList can scroll back to it.
        super.onPause();

        // Save the current scroll position.
        saveListPosition();

        retainingConfig = false;
    }

    /**
     * Marks that a configuration change is being retained; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Coming back after onStop, an expandable playlist is refreshed according to the manager's
     * saved status: EXPANDED starts a new expansion, SAVED reloads with a one-day maximum age,
     * other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus playlistStatus = Audio599584_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000; // One day
                refreshPlaylist(maxAgeMillis);
            }
        }
    }

    /**
     * Releases what onStart acquired: saves an expandable playlist unless the manager is already
     * saving, cancels the cache task, unbinds both services, unregisters the three receivers and
     * clears the cached views so they are looked up again on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio599584_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleText = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Puts the playlist in the manager's static slot and asks the manager to write it to the
     * playlist file. Called from onStop and after a load.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.dorvezo.cnco.Audio599584.PlaylistManager.action.SAVE",
                null,
                this,
                Audio599584_PlaylistManager.class);
        intent.putExtra(
                EXTRA_FILENAME,
                PLAYLIST_FILENAME);
        Audio599584_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // pendingItem is stored only when set, so a restore reads null otherwise. The scroll
        // offset is read from the live dialog only while it is showing; otherwise it is not
        // written and onCreate restores 0.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the audio service with the START action and player type 0, marking serviceBinding
     * first so a second onStart before connection does not bind again; binds the cache service
     * when not bound; registers each receiver not yet registered. updatePlayerUi then shows what
     * the last known service allows until onServiceConnected refreshes it.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.dorvezo.cnco.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.dorvezo.cnco.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_STATE_CHANGED);
            intentFilter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(ACTION_POSITION_CHANGED);
            intentFilter.addAction(ACTION_TRACK_CHANGED);
            intentFilter.addAction(ACTION_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_RINGTONE_SET);
            intentFilter.addAction(ACTION_RINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            intentFilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(ACTION_PLAYLIST_SAVED);
            intentFilter.addAction(ACTION_PLAYLIST_EXPANDED);
            intentFilter.addAction(ACTION_PLAYLIST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlayerUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * A non-white swatch colors the control bar and is stored; the text color goes to
     * applyColorTheme in any case, where white means use the theme accent.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != Color.WHITE) {
            this.swatchColor = swatchColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(this.swatchColor);
            }
        }
        applyColorTheme(textColor);
    }

    private int swatchColor;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // The default label falls through to SEQUENTIAL, so an unexpected mode checks the
                // off item.
                switch (getShuffleMode()) {
                    default:
                    case SEQUENTIAL:
                        shuffleItem = subMenu.findItem(R.id.shuffle_mode_off);
                        break;
                    case SHUFFLE:
                        shuffleItem = subMenu.findItem(R.id.shuffle_mode_on);
                        break;
                }
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // Preset to the off item, so a mode outside the three cases still checks one
                // entry.
                repeatItem = subMenu.findItem(R.id.repeat_mode_off);
                switch (getRepeatMode()) {
                    case OFF:
                        repeatItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        repeatItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                }
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // dealtWith false sends the item on to super. Shuffle items stay false even after changing
        // the mode. Repeat items count as handled only when a playlist exists; without one the
        // mode is not changed.
        boolean dealtWith = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                dealtWith = true;
                Toast.makeText(Audio599584.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:

                // The message comes from the first source that works: the service's current track,
                // the playlist's current item, or the app name. The service branch uses its track
                // even when it belongs to another screen's playlist. Example: service title "Song
                // A" with a visible URL gives listening_to formatted with "Song A", then a space
                // and the URL.
                String shareMessage = "";

                // See if we can make a message based on the current track title.

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTitle();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlVisible()) {
                        if (shareMessage.length() > 0) {
                            shareMessage = shareMessage + " ";
                        }
                        shareMessage = shareMessage + currentItem.url;
                    }
                } else if (playlist != null) {
                    // -1 means no current track; buildNowPlayingText may still return "", which
                    // leads to the app-name fallback.
                    if (playlist.getCurrentIndex() != -1) {
                        // Make a message based on the current playlist track.
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareMessage = buildNowPlayingText(currentItem);
                    }
                }

                // Make a message based on the name of the app if all else fails.

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to,
                            AppInfo.getAppName(this, colorStyle));
                }

                Intent sentIntent = new Intent(android.content.Intent.ACTION_SEND);
                sentIntent.setType("text/plain");
                sentIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                startActivity(sentIntent);

                dealtWith = true;
                break;
            case R.id.refresh:
                // The list position is saved first because the expanded playlist is shown through
                // refreshList, which scrolls back to the saved position.
                dealtWith = true;
                // Before expanding the playlist makes sure we save list position.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                dealtWith = true;
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.shuffle_mode_off:
                dealtWith = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                dealtWith = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                dealtWith = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    dealtWith = true;
                }
                break;
            case R.id.repeat_mode_single:
                dealtWith = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    dealtWith = true;
                }
                break;
            case R.id.repeat_mode_all:
                dealtWith = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    dealtWith = true;
                }
                break;
        }
        if (!dealtWith) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Stops the blinking and forces the time visible; before currentTimeText is found it does
     * nothing.
     */
    private void showCurrentTime() {
        if (progressHider != null && currentTimeText != null) {
            progressHider.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    // ==================== Track options ====================

    @Override
    public void onItemClick(int itemId) {
        // Negative ids carry no track; others are used as playlist indexes.
        if (itemId < 0) {
            return;
        }
        playTrack(itemId);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        // Each entry carries the track index as its item id and the action as its group id, which
        // onContextItemSelected reads back. An invalid index gets no entries. The ringtone entry
        // also needs telephony; cache entries are added by CacheMenuItems.
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, itemId, 0, R.string.audio_context_menu_share);
            }
            CacheMenuItems.add(menu, itemId, playlist, audioService, audioCacheService);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * For example, title "Song" with artist "A" and album "B" gives "Song (A, B)", followed by a
     * space and the URL when visible. Without a title only the URL is used. The result goes through
     * the listening_to string; a null item, or one with neither, gives "".
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String currentTitle = "";
        if (currentItem != null) {
            String title = currentItem.title;
            if (title != null && title.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // More examples: artist "A" and year "1999" without album give "Song (A, 1999)";
                // year alone gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                currentTitle = title;
                if (currentItem.isUrlVisible()) {
                    if (currentTitle.length() > 0) {
                        currentTitle += " " + currentItem.url;
                    } else {
                        currentTitle += currentItem.url;
                    }
                }
            } else {
                String url = currentItem.url;
                if (url != null && url.length() > 0) {
                    currentTitle = currentItem.url;
                }
            }
        }
        return currentTitle.length() > 0 ? getString(R.string.listening_to, currentTitle) : "";
    }

    //
    // Audio item context menu
    //

    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Group ids read by onContextItemSelected; together with the item id, which holds the track
     * index, they say which action to apply to which track.
     */
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_NOW = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_START_OVER = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Each gates both adding its entry in onCreateItemContextMenu and acting on it in
     * onContextItemSelected.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Items without an id are not ours.
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int type = menuItem.getGroupId();
        Intent shareIntent = null;
        switch (type) {
            // pendingItem is set before showing dialog 3 because preparing that dialog reads it to
            // start the fetch.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        pendingItem = item;
                        // Show progress while the track info is fetched.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // The write-settings grant comes first when missing, and onActivityResult then
            // continues with the storage permission; the next two groups follow the same path.
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(
                                REQUEST_WRITE_STORAGE_RINGTONE,
                                itemId);
                    } else {
                        requestWriteSettingsPermission(
                                REQUEST_WRITE_STORAGE_RINGTONE,
                                itemId);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(
                                REQUEST_WRITE_STORAGE_NOTIFICATION_SOUND,
                                itemId);
                    } else {
                        requestWriteSettingsPermission(
                                REQUEST_WRITE_STORAGE_NOTIFICATION_SOUND,
                                itemId);
                    }
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(
                                REQUEST_WRITE_STORAGE_ALARM_SOUND,
                                itemId);
                    } else {
                        requestWriteSettingsPermission(
                                REQUEST_WRITE_STORAGE_ALARM_SOUND,
                                itemId);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemId);
                        if (currentItem != null) {
                            String title = buildNowPlayingText(currentItem);
                            // Example: an item with neither title nor URL gives "" and falls back
                            // to the app name.
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, colorStyle));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Downloads the track and has it played afterwards. The play request is wrapped in a
            // PendingIntent with the playlist id, the manager prefix, the title when present and a
            // second PendingIntent that reloads the playlist file. Each PendingIntent takes its
            // own code from RequestCodes.next(), since intents differing only in extras and
            // sharing a code would be treated as the same PendingIntent. The bound cache service
            // gets it directly; otherwise it travels in a DOWNLOAD request with AUTOPLAY true.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable()
                            && !item.mediaType.isLiveStream()) {
                        int currentRequestCode = RequestCodes.next();
                        Playlist playlistRef = playlist;
                        String title = item.title;
                        Intent audioIntent = new Intent(
                                "com.dorvezo.cnco.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        audioIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                        audioIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (playlistRef != null) {
                            audioIntent.putExtra("com.dorvezo.cnco.extra.PLAYLIST_ID",
                                    playlistRef.id);
                        }
                        audioIntent.putExtra(
                                "com.dorvezo.cnco.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio599584_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("com.dorvezo.cnco.extra.TITLE", title);
                        }
                        Intent playlistIntent = Audio599584_PlaylistManager
                                .newLoadIntent(this, PLAYLIST_FILENAME);
                        audioIntent.putExtra(
                                "com.dorvezo.cnco.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        playlistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                currentRequestCode,
                                audioIntent,
                                0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(
                                        item.url,
                                        false,
                                        true,
                                        pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        ACTION_CACHE_DOWNLOAD,
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra(EXTRA_FROM_URI, item.url);
                                cacheIntent.putExtra("com.dorvezo.cnco.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dorvezo.cnco.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without playback: a direct call when bound, otherwise a DOWNLOAD
            // request with AUTOPLAY false. Live streams and non-downloadable tracks are skipped
            // without a message.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable()
                            && !item.mediaType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.url);
                        } else {
                            Intent cacheIntent = new Intent(
                                    ACTION_CACHE_DOWNLOAD,
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(EXTRA_FROM_URI, item.url);
                            cacheIntent.putExtra("com.dorvezo.cnco.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; otherwise nothing happens.
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.url);
                    }
                }
                break;
            // Both groups start the track through playTrack.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_NOW:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service holds this playlist and the selected track
            // is playable; they reset the retry count and auto-play first. The request goes to the
            // service as a whole and carries no track index.
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isSamePlaylist && playlist.isPlayable(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isSamePlaylist && playlist.isPlayable(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // On this playlist's playable track the service seeks to 0 and the cached progress for
            // its URL is reset; for any other track only the cached progress is reset, which needs
            // the bound cache service. The rows redraw only when something was reset.
            case MENU_GROUP_START_OVER:
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean didStartOver = false;
                    if (isSamePlaylist && playlist.isPlayable(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        // Resetting the service position does not change the cache item.
                        if (audioCacheService != null) {
                            String currentUrl = playlist.getUrl(itemId);
                            audioCacheService.setProgress(currentUrl, 0);
                        }
                        didStartOver = true;
                    } else {
                        if (audioCacheService != null) {
                            String currentUrl = playlist.getUrl(itemId);
                            audioCacheService.setProgress(currentUrl, 0);
                            didStartOver = true;
                        }
                    }
                    if (didStartOver) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy of the track through the bound service, or through a DELETE
            // request with the URL.
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item.url);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.dorvezo.cnco.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(EXTRA_FROM_URI, item
                                    .url);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    //
    // Constants
    //

    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Launch extras read in onCreate on a fresh start; AutoPlayTrack holds a track index, -1 when
     * absent.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    //
    // The user taps a button.
    //

    @Override
    public void onClick(View view) {
        // Transport buttons. Play hands the playlist to the service and starts its current index,
        // or 0 without a playlist. Previous and next go to the service only when it holds this
        // playlist; otherwise they move the playlist's own cursor and redraw, so a later play
        // starts from there.
        if (view == null) {
            return;
        }
        int id = view.getId();
        Intent intent = null;
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX,
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                intent = new Intent(
                        audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
            // back to OFF, each change with a toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /*
     * Updates the seek bar and the elapsed time, then repeats every second
     * while a track is playing.
     */

    private Runnable progressRunnable = new Runnable() {
        // Runs 1000 ms after updatePlayerUi schedules it and reschedules itself only while the
        // service is playing; it ends when playback stops, the service reference is null or onStop
        // has cleared the seek bar.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

}
