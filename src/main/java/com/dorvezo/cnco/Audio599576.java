/*
 * Shows one playlist as a track list with player controls and drives playback by binding to
 * AudioService and sending it intents built from the service's own action strings. It also binds
 * AudioCacheService and runs CacheSyncTask to bring cache entries in line with the playlist.
 * Expandable playlists are loaded, expanded and saved through Audio599576_PlaylistManager, and the
 * results come back as local broadcasts. onStart binds both services and registers three
 * receivers, and onStop undoes them in matching pairs, so the service fields and receivers are
 * only live between those calls. Shuffle and repeat modes are kept in shared preferences and
 * copied onto both the local and the service playlist. Context menu actions set tracks as sounds
 * through a two-step permission flow, manage cached downloads, or open a track info dialog that
 * background metadata tasks fill in.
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
import android.text.format.DateUtils;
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

import com.dorvezo.cnco.Playlist.PlaylistExpander;
import com.dorvezo.cnco.Playlist.PlaylistSource;
import com.dorvezo.cnco.Playlist.RepeatMode;
import com.dorvezo.cnco.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio599576 extends AndromoActivity implements View.OnClickListener,
    AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

  /**
   * The sound action (1 ringtone, 2 notification, 3 alarm) waiting for a permission answer, or -1
   * when none is waiting. The same number is used as the runtime permission request code, so
   * onRequestPermissionsResult can tell the types apart.
   */
  private int pendingPermissionType = -1;
  // The track position the waiting action is for.
  private int pendingPermissionPosition = -1;

  /**
   * Its adapter is the AudioListAdapter created by refreshTrackList, and several methods cast
   * getAdapter() to that type.
   */
  protected RecyclerView trackList;
  /**
   * Used both to record the first fully visible row in saveListPosition and to scroll back to it
   * in restoreListPosition.
   */
  protected LinearLayoutManager listLayout;

  // Service stuff
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast object reused by showToast, so a new message replaces the text of the one showing
   * instead of queuing behind it.
   */
  private Toast toast = null;
  /**
   * The text last given to setTrackTitle. It is kept even when the view is missing, saved across
   * recreation, and compared with the no_track string to tell whether a real title is showing.
   */
  private String statusText;
  /**
   * Assigned in onCreate, which runs before onStart registers the receivers with it.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * The three receivers are non-null exactly while registered: onStart creates and registers them,
   * and onStop unregisters them and sets them back to null.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Passed to AppInfo.getAppName for the fallback share text; onCreate sets it from
   * AppInfo.getColorStyle while it is still -1.
   */
  int appIndex = -1;

  // Input parameters
  private int autoPlayTrack = -1;

  // Running state
  volatile String lastFailedUrl;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingConfig;
  /**
   * Set when a refresh animation was asked for before the refresh menu item existed;
   * onCreateOptionsMenu starts the animation once the item is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the refresh entry stays in the options menu; true for expandable playlists and saved
   * across recreation.
   */
  private boolean needRefreshAction;
  /**
   * True when the track arrays describe a playlist the playlist manager has to expand. Then
   * loading, saving and refresh go through Audio599576_PlaylistManager instead of building the
   * playlist from the resource arrays directly.
   */
  private boolean playlistExpandable;

  // Track info dialog data
  boolean showingTrackInfo;
  /**
   * Field texts for dialog 2. showTrackInfo or the track info listeners fill them, and
   * onPrepareDialog copies them into the dialog's views.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Scroll offset of the info dialog's scroll view. It is captured in onSaveInstanceState and
   * applied again after layout in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * The track whose info is being loaded behind dialog 3. It is saved as a parcel so a load in
   * progress can restart after recreation, and cleared when the load ends, fails or is cancelled.
   */
  AudioItem trackInfoItem;
  /**
   * The running metadata task, cancelled in onDestroy or when the progress dialog is cancelled.
   */
  MetadataFetchTask trackInfoTask;
  /**
   * The content view of dialog 2, inflated in onCreateDialog and read by onPrepareDialog and
   * onSaveInstanceState.
   */
  private View trackInfoView;

  // View stuff
  private int mainColor = -536870913;
  /**
   * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors derives it
   * from mainColor and the toolbar theme.
   */
  private int accentColor = -536870913;

  // Settings
  private boolean shareTrackEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  /**
   * The refresh entry found in onCreateOptionsMenu. It is null before the menu is built or when
   * the entry was removed, and then startRefreshAnimation defers the throbber through
   * startProgressWhenReady.
   */
  private MenuItem refreshMenuItem;

  // Set when we're waiting for
  // a service connection to be established
  private boolean serviceBinding = false;
  /**
   * serviceBinding marks a bindService call still waiting for onServiceConnected, and serviceBound
   * marks a live connection. onStart binds only when both are false, and onStop unbinds when
   * either is set, so a pending bind is also released.
   */
  private boolean serviceBound = false;
  /**
   * Taken from the binder in onServiceConnected; null before the first connection and after
   * onDestroy.
   */
  private AudioService audioService;
  /**
   * Null until cacheConnection connects. When it is null, the menu actions send intents to
   * AudioCacheService instead of calling it directly.
   */
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private AudioCacheManager cacheSession;
  /**
   * A new task is started on each cache connection, and onStop cancels it.
   */
  private CacheSyncTask cacheTask;
  /**
   * Looked up again by refreshPlaybackUi and set to null in onStop. A null value makes
   * progressUpdater stop reposting itself.
   */
  private SeekBar seekBar;
  private ImageButton pauseButton;
  private ImageButton playButton;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  /**
   * Phase of the blinking current-time text while playback is paused.
   */
  private boolean timeBlinkOn = false;

  // Other
  private final Handler handler = new Handler();
  /**
   * This screen's own playlist. It may be replaced by the service's object when both are the same
   * playlist, or by the manager's loaded copy when a load or expand completes.
   */
  private Playlist playlist;
  /**
   * One-shot request to start track 0 once the service and playlist are ready. onCreate sets it to
   * false.
   */
  private boolean playFirstOnConnect;
  /**
   * Shared by all instances; isParentReachable asks it whether the material theme is active.
   */
  private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();
  private int displayRotation = -1;
  /**
   * Background colour given to the music controls when a toolbar swatch arrives.
   */
  private int toolbarColor;

  /**
   * Each run flips the current-time view between visible and invisible. It is started while
   * paused, and stopTimeBlink stops it and leaves the view visible.
   */
  private RepeatingRunnable timeBlinker = new RepeatingRunnable(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
        timeBlinkOn = !timeBlinkOn;
      }
    }
  });

  /**
   * On connect it adopts the service, redraws the controls, resumes blinking if paused, brings the
   * playlists together and then handles any pending auto-play.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      refreshPlaybackUi();
      // The time blinks only when the service holds this playlist and is paused.
      if (audioService != null && isPlaylistPlaying()) {
        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
          if (timeBlinker != null) {
            timeBlinker.start();
          }
        }
      }

      // Check for playlist changes
      if (playlist != null && audioService != null) {
        // An empty service takes this playlist. If the service already holds the same playlist,
        // this screen switches to the service's object so both share one current index and state.
        // A different non-empty playlist in the service is left alone.
        Playlist existing = audioService.getPlaylist();
        if (existing == null || existing.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.isSamePlaylist(existing)) {
          // Use the service's version of the playlist
          playlist = existing;
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);
          AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(existing);
          }
        }

        // A pending AutoPlayTrack wins over playFirstOnConnect. Both are cleared after use so a
        // later reconnect does not start playback again.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          playFirstOnConnect = false;
        } else if (playFirstOnConnect) {
          playTrackAt(0);
          playFirstOnConnect = false;
        }
      }

      // The icons are refreshed after the service is known, since getShuffleMode and getRepeatMode
      // can fall back to the service's modes.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      ServiceBinder localBinder = (ServiceBinder)binder;
      cacheService = (AudioCacheService) localBinder.serviceRef.get();
      cacheBound = true;
      // Points the service at the shared cache file, merges this screen's own cache file into it,
      // and then starts CacheSyncTask to check the entries against the playlist.
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.mergeCache("Audio599576_cache.dat");
      // Each connection starts a new task, which reads the playlist and both services through its
      // activity field.
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Audio599576.this;
      cacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // cacheService keeps its last reference; only the flag and session are cleared.
      cacheBound = false;
      cacheSession = null;
    }
  };

  /**
   * Copies the service position into the seek bar and current-time text, then reposts itself one
   * second later while the service is playing. It stops when playback stops, the service is gone
   * or onStop has cleared the seek bar.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService == null) {
        return;
      }

      if (seekBar != null) {
        int position = audioService.getPosition();
        // A position of -1 means the service has no position yet; the bar receives -1 and the text
        // shows 0:00.
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Lowercasing "Audio" and appending the suffix always gives audio_event.
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() { return true; }

  /**
   * The parent screen can be reached only while the material theme is active.
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isThemeActive(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Class names of the possible parent screens, read from the activity_000_classes array.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void onUserLeaveHint() {

  }

  @Override
  protected void onToolbarSwatchReady(int color, int secondary) {
    // A colour of -1 means no swatch, and the controls keep their background. applyThemeColors
    // still runs with the secondary colour, and a secondary of -1 makes it fall back to the
    // toolbar theme.
    if (color != -1) {
      toolbarColor = color;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(secondary);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio599576_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }

    int id = v.getId();
    // The service gets this playlist before the play intent, so the track index refers to it. The
    // index is the playlist's current one, or 0 when there is no playlist.
    if (id == R.id.play) {
      if (audioService == null) {
        return;
      }
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      msgPlay(playlist != null ? playlist.getCurrentIndex() : 0);
      getEventName();
      getActivityTitleForAnalytics();
    } else if (id == R.id.pause) {
      if (audioService == null) {
        return;
      }
      msgPause();
    } else if (id == R.id.stop) {
      if (audioService == null) {
        return;
      }
      msgStop();
    } else if (id == R.id.prev) {
      // While the service holds this playlist, prev and next go to the service. Otherwise they
      // only move the local current index and redraw the list so the new selection shows.
      if (isPlaylistPlaying()) {
        msgPrev();
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlaylistPlaying()) {
        msgNext();
      } else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // Shuffle toggles between its two modes. Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and
      // back to OFF, and each step shows a toast naming the new mode.
      if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
        setShuffleMode(ShuffleMode.SHUFFLE,
                getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(ShuffleMode.SEQUENTIAL,
                getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      RepeatMode mode = getRepeatMode();
      switch (mode) {
        case OFF:
          setRepeatMode(RepeatMode.ONE_TRACK,
                  getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(RepeatMode.ALL_TRACKS,
                  getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(RepeatMode.OFF,
                  getString(R.string.repeat_is_off));
          break;
      }
    }
  }

  @Override
  public void onItemClick(int position) {
    // A negative position, such as -1 for no row, is ignored.
    if (position < 0) {
      return;
    }

    playTrackAt(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Entries carry the track position as their item id and the action as their group id, which
    // onContextItemSelected reads back. Groups 6 info, 1 ringtone, 2 notification, 3 alarm and 4
    // share are added here, and groups 11 to 19 are the cache actions.
    if (playlist == null || !playlist.isValidIndex(position)) {
      return;
    }

    AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // The ringtone entry appears only when hasCellularRadio reports a radio or no telephony
    // service at all.
    if (ringtoneEnabled && hasCellularRadio()) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }

    if (notificationEnabled) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }

    if (alarmEnabled) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }

    if (shareTrackEnabled) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
    CacheMenuItems.add(menu, position, playlist, audioService, cacheService);
  }

  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    // The item id is the track position, so -1 means the entry is not one of these and the
    // superclass handles it.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }

    int menuId = item.getGroupId();
    switch (menuId) {
      case 4: // Share
        if (shareTrackEnabled) {
          String title = null;
          Intent shareIntent = null;

          AudioItem audioItem = null;
          if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          } else {
            audioItem = playlist.getItem(position);
            if (audioItem != null) {
              title = buildListeningText(audioItem);
              // An empty listening text, meaning no title and no url, falls back to listening to
              // the app name.
              if (title.length() == 0) {
                title = getString(R.string.listening_to,
                        AppInfo.getAppName(this, appIndex));
              }

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, title);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }

          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      // Dialog 3 is the progress dialog; onPrepareDialog starts the metadata load for
      // trackInfoItem when it is shown.
      case 6: // Track info
        if (playlist != null) {
          AudioItem track = playlist.getItem(position);
          if (track != null) {
            trackInfoItem = track;
            showDialog(3);
          }
        }
        break;
      // Each sound action first needs the write-settings grant. Without it the settings screen is
      // offered and onActivityResult picks the flow up again; with it, handleStoragePermission
      // checks storage next.
      case 1: // Ringtone
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            handleStoragePermission(1, position);
          } else {
            showWriteSettingsDialog(1, position);
          }
        }
        break;
      case 2: // Notification sound
        if (notificationEnabled) {
          if (canWriteSettings()) {
            handleStoragePermission(2, position);
          } else {
            showWriteSettingsDialog(2, position);
          }
        }
        break;
      case 3: // Alarm sound
        if (alarmEnabled) {
          if (canWriteSettings()) {
            handleStoragePermission(3, position);
          } else {
            showWriteSettingsDialog(3, position);
          }
        }
        break;
      case 19: // Delete
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            Intent deleteIntent = null;
            // Without a bound cache service the action goes as a service intent, which starts
            // AudioCacheService if needed; otherwise the bound instance is called directly.
            // Download below follows the same pattern.
            if (cacheService == null) {
              deleteIntent = new Intent("com.dorvezo.cnco.AudioCache.action.DELETE", null,
                      getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.dorvezo.cnco.extra.FROM_URI", audioItem.url);
              startService(deleteIntent);
            } else {
              cacheService.deleteItem(audioItem.url);
            }
          }
        }
        break;
      case 12: { // Download
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          // Live streams and items not marked downloadable are skipped without any message.
          if (audioItem != null && audioItem.isDownloadable() &&
              !audioItem.mediaType.isLiveStream()) {
            Intent downloadIntent = null;
            if (cacheService == null) {
              downloadIntent = new Intent("com.dorvezo.cnco.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.dorvezo.cnco.extra.FROM_URI", audioItem.url);
              downloadIntent.putExtra("com.dorvezo.cnco.extra.AUTOPLAY", false);
              startService(downloadIntent);
            } else {
              cacheService.download(audioItem.url);
            }
          }
        }
        break;
      }
      case 11: // Download and play
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() &&
              !audioItem.mediaType.isLiveStream()) {
            // Builds a PLAY intent for this track, playlist and manager prefix, wraps it in a
            // PendingIntent and gives it to the cache service as the autoplay intent of the
            // download.
            boolean createdIntent = false;
            // PendingIntents that differ only in extras are matched to one another by the system,
            // so a fresh request code from RequestCodes.next keeps this one separate from earlier
            // ones for the same service.
            int requestCode = RequestCodes.next();
            Playlist thePlaylist = playlist;
            String itemTitle = audioItem.title;

            Intent intentToSend = new Intent("com.dorvezo.cnco.audio.action.PLAY", null,
                    this, AudioService.class);
            intentToSend.putExtra("com.dorvezo.cnco.extra.TRACK_INDEX", position);
            intentToSend.putExtra("com.dorvezo.cnco.extra.PLAYER_TYPE", 0);

            if (thePlaylist != null) {
              intentToSend.putExtra("com.dorvezo.cnco.extra.PLAYLIST_ID",
                      thePlaylist.id);
            }

            intentToSend.putExtra("com.dorvezo.cnco.extra.PLAYLIST_MANAGER_PREFIX",
                Audio599576_PlaylistManager.getActionPrefix());
            if (itemTitle != null && !itemTitle.isEmpty()) {
              intentToSend.putExtra("com.dorvezo.cnco.extra.TITLE", itemTitle);
            }
            // A second PendingIntent, with its own request code, carries a load request for the
            // saved playlist file inside the play intent.
            Intent playlistIntent =
                Audio599576_PlaylistManager.createLoadIntent(this, "Audio599576_playlist.json");
            PendingIntent playlistAction = PendingIntent.getService(this,
                RequestCodes.next(), playlistIntent, 0);
            intentToSend.putExtra("com.dorvezo.cnco.extra.PLAYLIST_LOAD_INTENT",
                playlistAction);
            PendingIntent autoPlay = PendingIntent.getService(this,
                    requestCode, intentToSend, 0);
            if (autoPlay != null) {
              if (cacheService != null) {
                cacheService.downloadItem(audioItem.url, false, true,
                        autoPlay);
                createdIntent = true;
              } else {
                Intent downloadIntent = new Intent("com.dorvezo.cnco.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.dorvezo.cnco.extra.FROM_URI", audioItem.url);
                downloadIntent.putExtra("com.dorvezo.cnco.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.dorvezo.cnco.extra.AUTOPLAY_INTENT", autoPlay);
                startService(downloadIntent);
                createdIntent = true;
              }
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
            }

            if (createdIntent) {
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
        }
        break;
      case 13: // Cancel download
        if (playlist != null) {
          AudioItem audioItem = null;
          // Cancelling needs the bound cache service; without it nothing happens.
          if (cacheService != null) {
            audioItem = playlist.getItem(position);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.url);
            }
          }
        }
        break;
      // Play and Stream share one path through playTrackAt.
      case 14: // Play
      case 15: // Stream
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case 16: // Pause
        if (audioService != null && playlist != null) {
          // Pause and stop act only when the service holds this same playlist and the position is
          // playable; otherwise the entry does nothing.
          boolean canPause = playlist.isSamePlaylist(audioService.getPlaylist());
          if (canPause) {
            canPause = playlist.isPlayable(position);
          }
          if (canPause) {
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());
            startService(pauseIntent);
          }
        }
        break;
      case 17: // Stop
        if (audioService != null && playlist != null) {
          boolean canStop = playlist.isSamePlaylist(audioService.getPlaylist());
          if (canStop) {
            canStop = playlist.isPlayable(position);
          }
          if (canStop) {
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
            startService(stopIntent);
          }
        }
        break;
      case 18: // Reset position
        if (audioService != null && playlist != null) {
          // When the service holds this playlist and the track is playable, the service seeks to
          // 0. Either way a bound cache service stores progress 0 for the track url, and the list
          // is redrawn whenever something was reset.
          boolean reset = playlist.isSamePlaylist(audioService.getPlaylist());
          if (reset) {
            reset = playlist.isPlayable(position);
          }
          if (reset) {
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress(playlist.getUrl(position), 0);
            }
          } else {
            if (cacheService != null) {
              cacheService.setProgress(playlist.getUrl(position), 0);
              reset = true;
            }
          }

          if (reset) {
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // Update share menu item: show or hide, the icon and show as action
    if (shareMenuEnabled) {
      android.view.MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null)  {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          int iconResource = R.drawable.ic_share_black_24dp;
          item.setIcon(iconResource);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // Refresh button
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Runs each time the menu opens, so the checked submenu entries follow changes made through
    // the toolbar buttons.
    android.view.MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);
    if (shuffleParent != null) {
      SubMenu submenu = shuffleParent.getSubMenu();
      if (submenu != null) {
        ShuffleMode shuffleMode = getShuffleMode();
        int itemId = shuffleMode == ShuffleMode.SEQUENTIAL ?
                R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        android.view.MenuItem menuItem = submenu.findItem(itemId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    android.view.MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
    if (repeatParent != null) {
      SubMenu submenu = repeatParent.getSubMenu();
      if (submenu != null) {
        RepeatMode repeatMode = getRepeatMode();
        // OFF is the default choice if the switch matches nothing.
        int itemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF:
            itemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
        }

        android.view.MenuItem menuItem = submenu.findItem(itemId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(android.view.MenuItem item) {
    boolean handled = false;
    int id = item.getItemId();
    // The shuffle entries leave handled false, so the superclass also sees them. The repeat
    // entries count as handled only when a playlist exists.
    if (id == R.id.shuffle_mode_off) {
      setShuffleMode(ShuffleMode.SEQUENTIAL, null);
    } else if (id == R.id.shuffle_mode_on) {
      setShuffleMode(ShuffleMode.SHUFFLE, null);
    } else if (id == R.id.repeat_mode_off) {
      if (playlist != null) {
        setRepeatMode(RepeatMode.OFF, null);
        handled = true;
      }
    } else if (id == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(RepeatMode.ONE_TRACK, null);
        handled = true;
      }
    } else if (id == R.id.repeat_mode_all) {
      if (playlist != null) {
        setRepeatMode(RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        msgStop();
      }
      handled = true;
    } else if (id == R.id.share) {
      // Share text comes from the service's title (unless it is the no_track placeholder) plus the
      // url when visible. Otherwise it comes from the playlist's current item, and finally from
      // the app name. For example, title Song and a visible url give listening_to applied to Song
      // followed by a space and the url.
      String title = "";

      if (audioService != null && audioService.hasTrack()) {
        String nowPlaying = audioService.getTitle();
        if (nowPlaying != null && nowPlaying.length() > 0
                && !nowPlaying.equals(getString(R.string.no_track))) {
          title = getString(R.string.listening_to, nowPlaying);
        }

        AudioItem audioItem = audioService.getCurrentItem();
        if (audioItem != null) {
          if (audioItem.isUrlVisible()) {
            if (title.length() > 0) {
              title = title + " ";
            }
            title = title + audioItem.url;
          }
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        AudioItem audioItem = playlist.getCurrentItem();
        title = buildListeningText(audioItem);
      }

      if (title.length() == 0) {
        title = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));
      }

      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, title);
      startActivity(shareIntent);
      handled = true;
    } else if (id == R.id.goto_current_track) {
      // This entry only shows the no_current_track message.
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
    } else if (id == R.id.refresh) {
      // The visible row is saved first so the rebuilt list can scroll back to it, then the manager
      // is asked to expand the playlist again.
      saveListPosition();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onDestroy() {
    // The metadata task is cancelled so it stops loading for a screen that is going away.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
    // The scroll row, player state and current index are written on every pause.
    saveListPosition();
    retainingConfig = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Stays set until the next onPause clears it.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request 50 is the write-settings screen opened by showWriteSettingsDialog. The grant is read
    // again from the system; if present, the pending sound action moves on to the storage check,
    // and otherwise it is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingPermissionPosition != -1) {
          handleStoragePermission(pendingPermissionType, pendingPermissionPosition);
        }
      } else {
        pendingPermissionType = -1;
        pendingPermissionPosition = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // On return to a stopped screen, an expandable playlist is expanded again if the manager last
    // expanded it, or reloaded from its saved copy if that copy is over a day old.
    if (playlistExpandable) {
      AdLoader.resume();
      PlaylistStatus status = Audio599576_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    // Saves what is needed to reopen the track info dialogs and restore the refresh state;
    // onCreate reads the same keys back.
    if (trackInfoItem != null) {
      state.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    state.putString("LastBad7Html", lastFailedUrl);
    state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the info dialog shows. Otherwise it
    // is not saved and onCreate restores it as 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        state.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    state.putString("TrackInfoTitle", trackInfoTitle);
    state.putString("TrackInfoAlbum", trackInfoAlbum);
    state.putString("TrackInfoArtist", trackInfoArtist);
    state.putString("TrackInfoYear", trackInfoYear);
    state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    state.putString("TrackInfoDescription", trackInfoDescription);
    state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    state.putBoolean("NeedRefreshAction", needRefreshAction);
    state.putBoolean("PlaylistIsExpandable", playlistExpandable);
    state.putString("StatusText", statusText);
  }

  @Override
  protected void onPrepareDialog(int which, Dialog dialog) {
    super.onPrepareDialog(which, dialog);

    // Dialog 2 is filled from the trackInfo fields. Each optional field shows its heading, divider
    // line and text only when non-empty, and otherwise all three are GONE. An empty title shows
    // track_has_no_title.
    if (which == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                  trackInfoTitle : getString(R.string.track_has_no_title);
          titleView.setText(title);
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistView != null) {
            artistView.setText(trackInfoArtist);
            artistView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistView != null) {
            artistView.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumView != null) {
            albumView.setText(trackInfoAlbum);
            albumView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumView != null) {
            albumView.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearView != null) {
            yearView.setText(trackInfoYear);
            yearView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearView != null) {
            yearView.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastView != null) {
            shoutcastView.setText(trackInfoShoutcast);
            shoutcastView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastView != null) {
            shoutcastView.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionView != null) {
            descriptionView.setText(trackInfoDescription);
            descriptionView.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the new text is laid out; scrolling at once
            // would be limited by the old content height.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionView != null) {
            descriptionView.setVisibility(View.GONE);
          }
        }
      }
    } else if (which == 3) {
      // Dialog 3 starts the matching metadata task. Live streams fetch HTML metadata unless their
      // url equals lastFailedUrl, which shows empty info at once; assets are read through an
      // AssetFileDescriptor, and other tracks by url.
      AudioItem item = trackInfoItem;
      if (item != null) {
        if (item.mediaType.isLiveStream()) {
          if (isNewBadUrl(item.url)) {
            trackInfoItem = item;
            TrackInfoLoadListener loader = new TrackInfoLoadListener(this, item);
            HtmlMetadataTask task = new HtmlMetadataTask(loader);
            trackInfoTask = task;
            task.execute(item.url);
          } else {
            showTrackInfo(item, AudioItemInfo.empty());
          }
        } else {
          trackInfoItem = item;
          TrackInfoDialogListener loader = new TrackInfoDialogListener(this, item);
          if (item.isAsset()) {
            AssetMetadataTask task = new AssetMetadataTask(loader);
            trackInfoTask = task;
            try {
              // Add folder to item path so it's correct
              String path = item.url;
              // Asset paths are stored relative to the playlist folder. An empty folder leaves the
              // path as it is; a playlist still loading after a restart gives the default folder.
              String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
              if (folder != null && !"".equals(folder)) {
                path = folder + "/" + path;
              }
              // openFd throws for a missing asset, and also for a compressed one; the fallback
              // runnable is then posted to handle the item on the main thread.
              AssetFileDescriptor afd = getAssets().openFd(path);
              task.execute(afd);
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              trackInfoItem = null;
              if (handler != null) {
                handler.post(new TrackInfoFallbackRunnable(this, item));
              }
            }
          } else {
            FileMetadataTask task = new FileMetadataTask(loader);
            trackInfoTask = task;
            task.execute(item.url);
          }
        }
      } else {
        // Without an item there is nothing to load, so the error runnable is posted to the
        // handler.
        if (handler != null) {
          handler.post(new TrackInfoErrorRunnable(this));
        }
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int which) {
    switch (which) {
      case 3:
        // Progress dialog shown while metadata loads. Cancelling it cancels the task and removes
        // the managed dialog, so the next showDialog(3) builds a fresh one.
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        return dialog;
      case 2:
        // Inflates into trackInfoView for onPrepareDialog. OK and cancel both clear
        // showingTrackInfo so the dialog is not brought back after recreation.
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int whichButton) {
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                  }
                }).create();
    }

    return super.onCreateDialog(which);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    // Request codes 1, 2 and 3 are the sound types sent by handleStoragePermission; a grant runs
    // setAsSound for the saved position.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending state is cleared for every request code, including codes passed to the
    // superclass.
    pendingPermissionType = -1;
    pendingPermissionPosition = -1;
  }

  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);
    // Binding only when neither connected nor waiting keeps a start during a pending bind from
    // binding twice.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      // The START action and player type 0 travel in the bind intent.
      Intent intent = new Intent("com.dorvezo.cnco.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.dorvezo.cnco.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent("com.dorvezo.cnco.AudioCache.action.START", null, this, AudioCacheService.class),
          cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Receivers are created and registered once per start; onStop unregisters them, so they only
    // see broadcasts while the screen is started.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dorvezo.cnco.broadcast.STATE_CHANGED");
      filter.addAction("com.dorvezo.cnco.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dorvezo.cnco.broadcast.POSITION_CHANGED");
      filter.addAction("com.dorvezo.cnco.broadcast.TRACK_CHANGED");
      filter.addAction("com.dorvezo.cnco.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dorvezo.cnco.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dorvezo.cnco.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dorvezo.cnco.Audio599576.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dorvezo.cnco.Audio599576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dorvezo.cnco.Audio599576.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dorvezo.cnco.Audio599576.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dorvezo.cnco.Audio599576.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Controls are drawn at once from what is known now and again when the service connects.
    refreshPlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();

    // An expandable playlist is saved on stop unless the manager is already saving or expanding.
    if (playlistExpandable) {
      if (!Audio599576_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    // Cancelling makes the task's loop stop at its next item and skip its redraw.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbinds a connection that has completed or is still pending.
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioReceiver != null) {
      broadcastManager
              .unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager
              .unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager
              .unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // With the seek bar gone, progressUpdater stops reposting and the next refresh looks it up
    // again. A null title view makes the next title update look the view up again.
    trackTitleView = null;
    seekBar = null;

    // Clears the throbber and any deferred request for it.
    stopRefreshAnimation();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio599576_activity_title);

    // Inflate the music controls
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(ViewStub.NO_ID);
      View playPause = stub.inflate();
      if (playPause == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // The buttons are cached in fields, which updatePlayPauseButtons also fills on demand.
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
    ImageButton b = (ImageButton) findViewById(R.id.prev);
    if (b != null) {
      b.setOnClickListener(this);
    }
    b = (ImageButton) findViewById(R.id.next);
    if (b != null) {
      b.setOnClickListener(this);
    }
    b = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (b != null) {
      b.setOnClickListener(this);
    }
    b = (ImageButton) findViewById(R.id.indicator_repeat);
    if (b != null) {
      b.setOnClickListener(this);
    }

    trackList = (RecyclerView) findViewById(R.id.recycler);
    // A fixed size lets the list skip measuring itself again when its contents change.
    trackList.setHasFixedSize(true);

    listLayout = new LinearLayoutManager(this);
    trackList.setLayoutManager(listLayout);

    // Get app index
    if (appIndex == -1) {
      appIndex = AppInfo.getColorStyle(this);
    }

    boolean needDialog = false;
    // Restores what onSaveInstanceState stored. needDialog becomes true if the info dialog was
    // showing or a load was in progress, and then any saved playlist is loaded whatever its age.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      needDialog = showingTrackInfo;
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        needDialog = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent startIntent = getIntent();
    if (startIntent != null && savedInstanceState == null) {
      // An AutoPlayTrack of -1, or a missing extra, means nothing is auto-played. A recreated
      // screen does not ask again.
      autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
      startIntent.getBooleanExtra("fromNotification", false);
    }
    playFirstOnConnect = false;

    // While the manager is already loading, this screen waits for its broadcast instead of
    // starting another load. On a fresh start it still works out expandability, and it restarts
    // the throbber if an expand is running.
    if (Audio599576_PlaylistManager.isLoading(this)) {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio599576_track_types, R.array.Audio599576_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio599576_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    } else {
      // An expandable playlist is loaded from its saved copy; any other playlist is built now from
      // the resource arrays and shown.
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio599576_track_types, R.array.Audio599576_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // A saved playlist older than a day is treated as stale.
        loadPlaylistIfStale(needDialog ? 0L : DateUtils.DAY_IN_MILLIS);
      } else {
        // The built playlist carries the saved modes and this class name as its id.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio599576/playlist_1";
        Playlist.PlaylistExpander resources = expander.withResources(this, R.array.Audio599576_track_files,
                R.array.Audio599576_track_titles,
                R.array.Audio599576_track_descriptions,
                R.array.Audio599576_track_types);
        resources.source = PlaylistSource.AUTOMATIC;
        resources.shuffleMode = getShuffleMode();
        resources.repeatMode = getRepeatMode();
        resources.playlistId = getClass().getName();
        playlist = resources.build();
        refreshTrackList();
      }
    }

    // Set this activity to react to volume presses
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Loads ads into the content ad layout; onDelayedAdLoad does the same again later.
    AdLoader.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay();
    if (defaultDisplay != null) {
      displayRotation = defaultDisplay.getRotation();
    }

    // -1 makes applyThemeColors take its colour from the toolbar theme.
    applyThemeColors(-1);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * True for a non-null url that differs from lastFailedUrl; with lastFailedUrl null, every
   * non-null url counts.
   */
  private boolean isNewBadUrl(String url) {
    return url != null && !url.equals(lastFailedUrl);
  }

  /**
   * True only with a bound cache service, a non-empty file name and a file present at the path the
   * service gives for it.
   */
  private boolean cachedFileExists(String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getFilePath(fileName)).exists();
  }

  /**
   * True when the service is bound and holds the same playlist as this screen, whatever the player
   * state.
   */
  private boolean isPlaylistPlaying() {
    return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Resets the controls to an idle state unless the service holds this playlist. Otherwise it sets
   * range, position, times and title from the service, starts progress polling while playing, and
   * installs the seek listener.
   */
  private void refreshPlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }

    if (audioService == null || !isPlaylistPlaying()) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTimeBlink();
      RecyclerView.Adapter adapter = trackList.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
      return;
    }

    seekBar.setEnabled(true);

    if (audioService.hasTrack()) {
      seekBar.setMax(audioService.getDuration());
      // The service title is taken only when the view is not looked up yet, no title is stored, or
      // the placeholder shows, so a now-playing text from a broadcast is not overwritten.
      if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
        setTrackTitle(audioService.getTitle());
      }

      int position = audioService.getPosition();
      String seekText = "0:00";
      if (position != -1) {
        seekBar.setProgress(position);
        seekText = TimeFormatter.format(position);
      } else {
        seekBar.setProgress(0);
      }
      setCurrentTimeText(seekText);

      int duration = audioService.getDuration();
      setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    } else {
      seekBar.setProgress(0);
    }

    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
        // Only user drags seek; setProgress calls from the code report fromUser false and only the
        // bar moves.
        if (fromUser && audioService != null) {
          if (isPlaylistPlaying()) {
            audioService.seekTo(progress);
          }
          setCurrentTimeText(TimeFormatter.format(progress));
        }
      }
    });

    updatePlayPauseButtons(audioService.isPlaying());
  }

  private void updatePlayPauseButtons(boolean enabled) {
    // Pause shows instead of play only when asked and the service holds this playlist; in every
    // case exactly one of the two found buttons is visible.
    final boolean playing = enabled && isPlaylistPlaying();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * The time views are looked up on first use and cached.
   */
  private void setCurrentTimeText(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTimeText(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  private void stopTimeBlink() {
    // Leaves the time visible whichever phase the blink stopped in.
    if (timeBlinker != null && currentTimeView != null) {
      timeBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Moves the current index, then, if the adapter has an item at that position, gives the service
   * this playlist and a PLAY intent for the index.
   */
  private void playTrackAt(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
    AudioItem item = adapter != null ?
            (AudioItem)adapter.getItem(position) : null;

    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoPlay(false);

        // The bound flag is read before startService. With no live connection the screen binds
        // again with the same intent and onServiceConnected redraws the controls; otherwise they
        // are redrawn now.
        boolean bound = serviceBound;
        Intent playIntent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        playIntent.putExtra("com.dorvezo.cnco.extra.TRACK_INDEX", position);
        startService(playIntent);
        // Clearing the view makes refreshPlaybackUi take the new title from the service.
        trackTitleView = null;

        if (!bound) {
          serviceBinding = true;
          bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          refreshPlaybackUi();
        }
      }
    }
  }

  /**
   * The service supplies its own action strings, and the intent targets the bound service's class.
   */
  private void msgPlay(int position) {
    if (audioService != null) {
      Intent playIntent = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());
      playIntent.putExtra("com.dorvezo.cnco.extra.TRACK_INDEX", position);
      playIntent.putExtra("com.dorvezo.cnco.extra.PLAYER_TYPE", 0);
      startService(playIntent);
    }
  }

  private void msgPause() {
    if (audioService == null) {
      return;
    }

    Intent pauseIntent = null;
    if (audioService != null) {
      pauseIntent = new Intent(audioService.getPauseAction(), null,
          this, audioService.getClass());
    }
    startService(pauseIntent);
  }

  private void msgStop() {
    if (audioService == null) {
      return;
    }

    Intent stopIntent = null;
    if (audioService != null) {
      stopIntent = new Intent(audioService.getStopAction(), null,
          this, audioService.getClass());
    }
    startService(stopIntent);
  }

  private void msgNext() {
    Intent nextIntent = null;
    if (audioService != null) {
      nextIntent = new Intent(audioService.getNextAction(), null, this,
              audioService.getClass());
    }
    startService(nextIntent);
  }

  private void msgPrev() {
    Intent intent = null;
    if (audioService != null) {
      intent = new Intent(audioService.getPrevAction(), null, this,
              audioService.getClass());
    }
    startService(intent);
  }
  
  /**
   * The text is stored in statusText even when the view cannot be found, so it can still be saved
   * and restored.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Hands the manager a playlist with this screen's name, source, modes and id, then asks it to
   * expand the track arrays and save the result to the JSON file. The result arrives as
   * PLAYLIST_EXPANDED.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.dorvezo.cnco.Audio599576.PlaylistManager.action.EXPAND", null,
            this.getApplicationContext(), Audio599576_PlaylistManager.class);

    // Preload the playlist manager with the playlist settings
    PlaylistExpander expander = new PlaylistExpander(this);
    expander.name = "Audio599576/playlist_1";
    expander.source = PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.playlistId = getClass().getName();
    Playlist preloaded = expander.build();
    // The manager reads the playlist from a static slot, so it has to be set before the intent is
    // sent.
    Audio599576_PlaylistManager.setLoadedPlaylist(preloaded);

    expandIntent.putExtra("com.dorvezo.cnco.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio599576_track_files);
    expandIntent.putExtra("com.dorvezo.cnco.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio599576_track_titles);
    expandIntent.putExtra("com.dorvezo.cnco.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio599576_track_descriptions);
    expandIntent.
            putExtra("com.dorvezo.cnco.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio599576_track_types);
    expandIntent.putExtra("com.dorvezo.cnco.PlaylistManager.extra.FILENAME",
                    "Audio599576_playlist.json");
    expandIntent.putExtra("com.dorvezo.cnco.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    // The throbber runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
    startRefreshAnimation();
  }

  /**
   * The manager loads the named file if it is younger than the given age. A value of 0 accepts any
   * saved copy, whatever its age.
   */
  private void loadPlaylistIfStale(long expirationMillisecs) {
    // The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the
    // receiver expand the playlist instead.
    Intent loadIntent = new Intent("com.dorvezo.cnco.Audio599576.PlaylistManager.action.LOAD", null,
            this, Audio599576_PlaylistManager.class);
    loadIntent.putExtra("com.dorvezo.cnco.PlaylistManager.extra.FILENAME",
        "Audio599576_playlist.json");
    loadIntent.putExtra("com.dorvezo.cnco.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillisecs);
    startService(loadIntent);
  }

  /**
   * Creates the adapter on the first call and otherwise swaps in the playlist, then scrolls to the
   * saved row and handles a pending auto-play.
   */
  private void refreshTrackList() {
    if (trackList == null) {
      return;
    }

    boolean playNow = false;
    if (trackList.getAdapter() == null) {
      // create adapter
      trackList.setAdapter(new AudioListAdapter(this, this, this,
              playlist, R.layout.audio_list_row_audio599576));
    } else {
      AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();

    // Auto-play starts only if the service is stopped, or paused on another playlist; a paused
    // copy of this playlist is left as it is. autoPlayTrack is cleared even when nothing plays.
    if (playlist != null && audioService != null) {
      boolean sameService = false;
      if (autoPlayTrack >= 0) {
        sameService = playlist.isSamePlaylist(audioService.getPlaylist());
        playNow = audioService.isStopped() ||
                (audioService.isPaused() && !sameService);
        if (playNow) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (playFirstOnConnect) {
        sameService = playlist.isSamePlaylist(audioService.getPlaylist());
        playNow = audioService.isStopped() ||
                (audioService.isPaused() && !sameService);
        if (playNow) {
          playTrackAt(0);
        }
      } else {
        // With nothing pending, playFirstOnConnect is left untouched.
        return;
      }
      playFirstOnConnect = false;
    }
  }

  /**
   * Scrolls to the row stored under listIndex in this activity's preferences, or to the top when
   * none is stored.
   */
  private void restoreListPosition() {
    SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
    if (sp != null) {
      int position = sp.getInt("listIndex", 0);
      if (listLayout != null) {
        listLayout.scrollToPosition(position);
      }
    }
  }

  private void saveListPosition() {
    if (listLayout != null) {
      int position = listLayout.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible, as with an empty list, and 0 is stored instead.
      if (position == -1) {
        position = 0;
      }

      SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
      if (sp != null) {
        SharedPreferences.Editor editor = sp.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are stored before the pause goes on.
          editor.commit();
        }
      }
    }
  }

  private void savePlaylist() {
    Intent saveIntent = new Intent("com.dorvezo.cnco.Audio599576.PlaylistManager.action.SAVE", null,
            this, Audio599576_PlaylistManager.class);
    saveIntent.putExtra("com.dorvezo.cnco.PlaylistManager.extra.FILENAME",
                    "Audio599576_playlist.json");

    // Hand the current playlist to the playlist manager for saving
    Audio599576_PlaylistManager.setLoadedPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Before the service gets a freshly loaded playlist, the current track and player state are
   * carried over.
   */
  private void syncWithServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkState();
        // An identical service playlist needs no index work. A service holding some other playlist
        // is left untouched, and its playlist is not replaced.
        if (!servicePlaylist.isIdentical(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Keep current index between playlist updates
          int currentIndex = servicePlaylist.getCurrentIndex();
          if (currentIndex == -1 ||
              !AudioItem.sameItem(servicePlaylist.getItem(currentIndex),
                  audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              currentIndex = newPlaylist.indexOf(currentItem);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUrl(currentItem.url);
              }
            } else {
              currentIndex = -1;
            }
          }
          // -1, or an index past the new list's end, leaves the new playlist's own index.
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }

        newPlaylist.playerState = audioService.getPlayerState();
      }

      // With no playlist in the service yet, the new one is handed over directly.
      audioService.setPlaylist(newPlaylist);
      audioService.retryCount = 0;
    }
  }

  private void setShuffleMode(ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      // The local playlist is shuffled whenever shuffle is chosen.
      if (mode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE) {
        // The service playlist is shuffled only if its order differs from the local one or there
        // is no local playlist. When both fields hold the same object the orders match, so it is
        // not shuffled twice.
        if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(mode);
    // The mode is persisted under PLAYLIST_MODE, which getShuffleMode reads first.
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private ShuffleMode getShuffleMode() {
    // The saved preference decides. loadSavedShuffleMode returns SEQUENTIAL when nothing is
    // stored, so the playlist and service fallbacks apply only when no preferences object comes
    // back.
    ShuffleMode result = loadSavedShuffleMode();
    if (result == null) {
      if (playlist != null) {
        result = playlist.shuffleMode;
      } else if (audioService != null) {
        result = audioService.getShuffleMode();
      } else {
        result = ShuffleMode.SEQUENTIAL;
      }
    }
    return result;
  }

  private void setRepeatMode(RepeatMode mode, String message) {
    // The mode goes to the service, the local playlist and the icon, and is persisted under
    // REPEAT_MODE.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIcon(mode);
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private RepeatMode getRepeatMode() {
    // Same order as getShuffleMode: saved value first, with OFF when nothing is stored.
    RepeatMode result = loadSavedRepeatMode();
    if (result == null) {
      if (playlist != null) {
        result = playlist.repeatMode;
      } else if (audioService != null) {
        result = audioService.getRepeatMode();
      } else {
        result = RepeatMode.OFF;
      }
    }
    return result;
  }

  private SharedPreferences getAudioPrefs() {
    // The file name does not include this class's name.
    return getSharedPreferences("com.dorvezo.cnco.AudioActivity", Context.MODE_PRIVATE);
  }

  private RepeatMode loadSavedRepeatMode() {
    RepeatMode result = null;
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      // valueOf throws IllegalArgumentException if the stored string is not a constant name.
      result = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
              RepeatMode.OFF.name()));
    }
    return result;
  }

  private ShuffleMode loadSavedShuffleMode() {
    ShuffleMode result = null;
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      result = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
              ShuffleMode.SEQUENTIAL.name()));
    }
    return result;
  }

  /**
   * Builds the text to share. For example, title "Song", album "Live" and artist "Band" give "Song
   * (Live, Band)". A shareable item has its path appended, and an item without a title uses its
   * path alone. With neither, the text is empty.
   */
  private String buildListeningText(AudioItem item) {
    String url = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Parts are joined by comma and space in album, artist, year order; for example, title
        // Song with only year 1999 gives Song (1999).
        if (hasAlbum || hasArtist || hasYear) {
          title = title + " (";
          if (hasAlbum) {
            title = title + album;
            if (hasArtist) {
              title = title + ", " + artist;
            }
            if (hasYear) {
              title = title + ", " + year;
            }
          } else if (hasArtist) {
            title = title + artist;
            if (hasYear) {
              title = title + ", " + year;
            }
          } else if (hasYear) {
            title = title + year;
          }
          title = title + ")";
        }

        if (title.length() > 0) {
          url = title;
        }

        if (item.isUrlVisible()) {
          if (url.length() > 0) {
            url = url + " ";
          }
          url = url + item.url;
        }
      } else {
        String path = item.url;
        if (path != null && path.length() > 0) {
          url = item.url;
        }
      }
    }
    // The whole text goes into the listening_to string; an empty result stays empty so callers can
    // put in their own text.
    return url.length() > 0 ? getString(R.string.listening_to, url) : "";
  }

  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {
    // Both buttons call the same listener, which tells them apart by its which argument; back or
    // outside touch calls cancelListener.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
  }

  /**
   * Stores the pending action, then either asks for WRITE_EXTERNAL_STORAGE (explaining first when
   * the system says to) or, if already granted, sets the sound at once and clears the pending
   * state. The answer comes back in onRequestPermissionsResult with the sound type as request
   * code.
   */
  private void handleStoragePermission(int permissionType, int position) {
    pendingPermissionType = permissionType;
    pendingPermissionPosition = position;

    // Storage permission
    int hasWritePermission = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                        // The type is read from the field when the button is pressed, and it
                        // becomes the request code.
                        ActivityCompat.requestPermissions(Audio599576.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingPermissionType);
                        break;
                        // DialogInterface.BUTTON_NEGATIVE or unknown
                      default: {
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                        break;
                      }
                    }
                  }
                },
                new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionPosition = -1;
                  }
                });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                permissionType);
      }
    } else {
      switch (permissionType) {
        case 1:
          setAsSound(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(position, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionType = -1;
      pendingPermissionPosition = -1;
    }
  }

  private boolean canWriteSettings() {
    boolean canWrite = true;
    // Before API 23 this is always true. From API 23 on, writing system settings needs the grant
    // that Settings.System.canWrite reports.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  private boolean hasCellularRadio() {
    TelephonyManager telephony = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
    // True when the telephony service is missing (null) or reports any phone type; only
    // PHONE_TYPE_NONE counts as no radio.
    return telephony == null ||
            telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * OK opens the system write-settings screen for this package with request code 50, and
   * onActivityResult carries on. The negative button or cancel drops the pending action.
   */
  private void showWriteSettingsDialog(int menuId, int position) {
    pendingPermissionType = menuId;
    pendingPermissionPosition = position;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.dorvezo.cnco"));
                    startActivityForResult(intent, 50);
                    break;
                    // DialogInterface.BUTTON_NEGATIVE or unknown
                  default: {
                    pendingPermissionType = -1;
                    pendingPermissionPosition = -1;
                    break;
                  }
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
              }
            });
  }

  private static boolean isStorageMounted() {
    // Sounds are only set while external storage reports MEDIA_MOUNTED.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private void showToast(String message) {
    // Null or empty messages are ignored.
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
   * With the refresh entry present, its action view becomes the progress layout. Otherwise the
   * request is remembered in startProgressWhenReady for onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    // If the refresh action button
    // has been set, indicate we're
    // working and start the throbber.
    boolean needMenu = true;
    if (refreshMenuItem != null) {
      needMenu = false;
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
    }
    startProgressWhenReady = needMenu;
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    startProgressWhenReady = false;
  }

  private void applyThemeColors(int color) {
    // -1 takes mainColor from the toolbar theme's accent, and any other value is used directly.
    // accentColor is the theme's icon colour for mainColor, or mainColor itself without a toolbar
    // theme.
    if (color == -1) {
      int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        mainColor = ThemeUtils.extractAccentColor(ThemeUtils.getThemeColors(this, toolbarTheme));
      }
    } else {
      mainColor = color;
    }

    accentColor = mainColor;
    int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      accentColor = ThemeUtils.extractIconColor(ThemeUtils.getThemeColors(this, toolbarTheme),
              mainColor);
    }

    // Transport buttons, title and times use mainColor, while shuffle and repeat use accentColor.
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
    }
    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(mainColor);
    }
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(mainColor);
    }
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(mainColor);
    }
  }

  private void updateShuffleIcon(ShuffleMode mode) {
    ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (b != null) {
      int iconResource = R.drawable.ic_shuffle_black_24dp;
      int colorFilter;
      // Sequential is tinted with accentColor and shuffle with mainColor; both use the same
      // drawable.
      switch (mode) {
        case SEQUENTIAL:
          b.setImageDrawable(getResources().getDrawable(iconResource));
          colorFilter = accentColor;
          break;
        case SHUFFLE:
          colorFilter = mainColor;
          break;
        // Unknown
        default: {
          b.setImageDrawable(getResources().getDrawable(iconResource));
          b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      b.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
    }
  }

  private void updateRepeatIcon(RepeatMode mode) {
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      int colorFilter;
      // OFF shows the plain icon in accentColor, ONE_TRACK the repeat-one icon and ALL_TRACKS the
      // plain icon, both active modes ending tinted with mainColor. An unknown mode resets to the
      // plain icon in accentColor.
      switch (mode) {
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          colorFilter = accentColor;
          break;
        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          colorFilter = mainColor;
          break;
        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          colorFilter = ThemeUtils.getAttrColor(this,
                  R.attr.colorPrimary);
          imageView.setColorFilter(colorFilter);
          colorFilter = mainColor;
          break;
        default: {
          // Unknown
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
    }
  }

  private void setAsSound(int position, int type) {
    // Checks run in order: mounted storage, a playlist, a valid item, not a live stream, then a
    // phone radio for ringtones only. Each failure shows its own message.
    if (!isStorageMounted()) {
      Toast.makeText(this,
              getString(R.string.unable_to_set_no_external_storage,
                      getSoundTypeName(type)),
              Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null) {
      AudioItem item = playlist.isValidIndex(position) ?
              playlist.getItem(position) : null;
      if (item != null) {
        if (item.mediaType.isLiveStream()) {
          Toast.makeText(this,
                  getString(R.string.unable_to_set_live_stream,
                          getSoundTypeName(type)),
                  Toast.LENGTH_LONG).show();
          return;
        }

        // Notification and alarm sounds are allowed without a phone radio; ringtones are not.
        if (hasCellularRadio() || type != RingtoneManager.TYPE_RINGTONE) {
          // SetRingtoneService receives the item, the playlist folder and the RingtoneManager
          // type, and reports back through the broadcasts SetRingtoneReceiver listens for.
          Intent soundIntent = new Intent(this, SetRingtoneService.class);
          soundIntent.putExtra("com.dorvezo.cnco.SetRingtoneService.AUDIO_ITEM", item);
          soundIntent.putExtra("com.dorvezo.cnco.SetRingtoneService.AUDIO_FOLDER",
                  playlist.folder);
          soundIntent.putExtra("com.dorvezo.cnco.SetRingtoneService.RINGTONE_TYPE", type);
          startService(soundIntent);
        } else {
          Toast.makeText(this,
                  R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * setAsSound is only called with the three RingtoneManager constants handled here; any other
   * value throws.
   */
  private String getSoundTypeName(int type) {
    int stringId;

    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        stringId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_ALARM:
        stringId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        stringId = R.string.notification_sound;
        break;
      default: {
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
      }
    }

    return getString(stringId);
  }

  /**
   * Walks the playlist in the background and updates cache entries. Pinned items with missing
   * files are marked incomplete, downloaded ones complete or reset to NONE, queued ones downloaded
   * when enabled, and play status moves to the current track. The result says whether the list
   * needs redrawing.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio599576 activity;

    @Override
    protected final void onCancelled() {

    }

    @Override
    protected final Object doInBackground(Object[] args) {
      boolean refreshTrackList = false;
      if (activity.playlist != null && activity.cacheService != null) {
        // With keep-cached off, dataOk is always false, so pinned items are marked incomplete and
        // downloaded unpinned items go back to NONE.
        boolean checkCacheFolder = CacheSettings.isKeepCached();
        boolean downloadUncached = CacheSettings.isDownloadQueued();
        if (activity.audioService != null) {
          boolean samePlaylist = activity.playlist.isSamePlaylist(
              activity.audioService.getPlaylist());
          // The playing item comes from the service only when it holds this playlist.
          AudioItem playingItem = samePlaylist ?
            activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int i = 0; i < count; ++i) {
            // Checked on each item so the cancel from onStop ends the walk early.
            if (isCancelled()) {
              break;
            }

            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String path = item.url;
              boolean playing = item.matches(playingItem);
              if (activity.cacheService.containsItem(path)) {
                CacheItem cacheItem = activity.cacheService.getItem(path);
                if (cacheItem.pinned) {
                  boolean dataOk = checkCacheFolder && activity.cachedFileExists(cacheItem.fileName);
                  if (!dataOk) {
                    activity.cacheService.setItemComplete(path, false);
                    refreshTrackList = true;
                  }
                } else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean dataOk = checkCacheFolder && activity.cachedFileExists(cacheItem.fileName);
                    if (dataOk) {
                      activity.cacheService.setItemComplete(path, true);
                    } else {
                      activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                    }
                    refreshTrackList = true;
                  }
                }

                CacheItem.CacheState state = cacheItem.state;
                // With queued downloads enabled, a QUEUED entry starts downloading if the item
                // allows it and is not a live stream.
                if (downloadUncached && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.mediaType.isLiveStream()) {
                    activity.cacheService.download(item.url);
                  }
                } else if (state == CacheItem.CacheState.PLAYING ||
                           state == CacheItem.CacheState.STREAMING) {
                  // A PLAYING or STREAMING mark left on any track other than the service's current
                  // one becomes STOPPED.
                  if (!samePlaylist || !playing) {
                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                    refreshTrackList = true;
                  }
                }
              }

              // The current track's status follows the service: STREAMING or PLAYING while
              // playing, PAUSED while paused; any other state leaves it.
              if (samePlaylist && playing) {
                CacheItem.CacheState playingState = CacheItem.CacheState.NONE;
                boolean setStatus = false;
                if (activity.audioService.isPlaying()) {
                  setStatus = true;
                  if (activity.audioService.isStreaming()) {
                    playingState = CacheItem.CacheState.STREAMING;
                  } else {
                    playingState = CacheItem.CacheState.PLAYING;
                  }
                } else if (activity.audioService.isPaused()) {
                  setStatus = true;
                  playingState = CacheItem.CacheState.PAUSED;
                }

                if (setStatus) {
                  activity.cacheService.setItemStatus(path, playingState);
                  refreshTrackList = true;
                }
              }
            }
          }
        } else {
          // Without the audio service only the file checks run.
          int count = activity.playlist.size();
          for (int i = 0; i < count; ++i) {
            if (isCancelled()) {
              break;
            }

            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String path = item.url;
              if (activity.cacheService.containsItem(path)) {
                CacheItem cacheItem = activity.cacheService.getItem(path);
                if (cacheItem.pinned) {
                  boolean dataOk = checkCacheFolder && activity.cachedFileExists(cacheItem.fileName);
                  if (!dataOk) {
                    activity.cacheService.setItemComplete(path, false);
                    refreshTrackList = true;
                  }
                } else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean dataOk = checkCacheFolder && activity.cachedFileExists(cacheItem.fileName);
                    if (dataOk) {
                      activity.cacheService.setItemComplete(path, true);
                    } else {
                      activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                    }
                    refreshTrackList = true;
                  }
                }
              }
            }
          }
        }
      } else {
        AudioCacheService cacheService = null;
        if (activity.playlist != null) {
          cacheService = activity.cacheService;
        }
      }
      // Returned boxed; onPostExecute unboxes it.
      return refreshTrackList;
    }

    @Override
    protected final void onPostExecute(Object result) {
      // Runs on the main thread and redraws the list only if something changed and the task was
      // not cancelled.
      boolean isCancelled = isCancelled();
      boolean refreshTrackList = ((Boolean)result).booleanValue();
      if (isCancelled || !refreshTrackList) {
        return;
      }

      if (activity.trackList != null) {
        RecyclerView.Adapter adapter = activity.trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

    }

  }

  /**
   * Ignores every broadcast unless the service holds this playlist, then updates the controls for
   * each action.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (!isPlaylistPlaying()) {
        return;
      }

      if ("com.dorvezo.cnco.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.dorvezo.cnco.extra.STATE");
        intent.getIntExtra("com.dorvezo.cnco.extra.PLAYER_TYPE", 0);
        // The STATE extra is a PlayerState constant name.
        AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
        switch (playerState) {
          // While preparing, the new title shows, the pause button appears and the time goes back
          // to zero.
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getTitle());
            }
            updatePlayPauseButtons(true);
            stopTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          }
          case Playing:
            // A full refresh also restarts progress polling.
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopTimeBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (timeBlinker != null) {
              timeBlinker.start();
            }
            break;
          case Stopped:
            // On stop, a real title is cleared, while the placeholder stays.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopTimeBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
        }
        // The list is redrawn after every state change so the rows show the new state.
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.dorvezo.cnco.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing position extra counts as 0.
          int position = intent.getIntExtra("com.dorvezo.cnco.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.dorvezo.cnco.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String musicText = intent
          .getStringExtra("com.dorvezo.cnco.extra.NOW_PLAYING_TEXT");
        // Non-empty text becomes empty while the service is stopped and a real title shows, which
        // clears the title. Empty or missing text becomes the no_track placeholder.
        if (musicText != null && musicText.length() != 0) {
          if (audioService != null &&
                  audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track))) {
            musicText = "";
          }
        } else {
          musicText = getString(R.string.no_track);
        }
        setTrackTitle(musicText);
      } else if ("com.dorvezo.cnco.broadcast.TRACK_CHANGED".equals(action)) {

      } else if ("com.dorvezo.cnco.broadcast.ERROR".equals(action)) {
        // This local statusText hides the field; setTrackTitle still stores the message in the
        // field.
        String statusText = intent.getStringExtra("com.dorvezo.cnco.extra.ERROR_MESSAGE");
        if (statusText != null) {
          setTrackTitle(statusText);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends android.content.BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.dorvezo.cnco.SetRingtoneService.RINGTONE_SET".equals(action)) {

      } else if ("com.dorvezo.cnco.SetRingtoneService.ERROR".equals(action)) {

      }
    }
  }

  /**
   * LOADED and EXPANDED adopt the manager's loaded playlist, apply the saved modes, sync with the
   * service and redraw. NOT_LOADED falls back to expanding, and an expand error stops the
   * throbber.
   */
  public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      boolean samePlaylist;
      if ("com.dorvezo.cnco.Audio599576.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // samePlaylist is worked out against the old playlist before it is replaced. An empty
        // service counts too, so the service then receives the new playlist.
        samePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSamePlaylist(playlist));
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio599576_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithServicePlaylist(playlist);

          refreshTrackList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // The loaded copy is handed back to the manager for saving.
          savePlaylist();

          // samePlaylist is only true with a non-null audioService.
          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }

          refreshPlaybackUi();

          if (audioService != null && isPlaylistPlaying()) {
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
              if (timeBlinker != null) {
                timeBlinker.start();
              }
            }
          }
        }
      } else if ("com.dorvezo.cnco.Audio599576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.dorvezo.cnco.Audio599576.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        samePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSamePlaylist(playlist));
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio599576_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithServicePlaylist(playlist);

          refreshTrackList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }

        // The throbber stops even when no expanded playlist was available.
        stopRefreshAnimation();
      } else if ("com.dorvezo.cnco.Audio599576.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      } else if ("com.dorvezo.cnco.Audio599576.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusText = intent.getStringExtra("com.dorvezo.cnco.PlaylistManager.extra.STATUS");
        if (statusText != null) {
          // The status is a PlaylistStatus constant name; only ERROR_EXPANDING is acted on.
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
          }
        }
      }
    }
  }

  /** Forgets the finished load and blanks the track info fields. */
  void clearTrackInfo() {
    trackInfoTask = null;
    trackInfoItem = null;
    trackInfoTitle = "";
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoShoutcast = "";
    trackInfoDescription = "";
  }

  /**
   * Nothing to do here: every caller shows dialog 2 next, and onPrepareDialog puts the fields into
   * its views.
   */
  void updateTrackInfoViews() {
  }

  /** A newly opened track info dialog starts at the top. */
  void prepareTrackInfoDialog() {
    trackInfoScrollY = 0;
  }

  /**
   * Clears the pending load, then on the handler closes the progress dialog and fills the fields
   * for dialog 2. The empty AudioItemInfo is told apart by identity and leaves only title and
   * description.
   */
  void showTrackInfo(final AudioItem item, final AudioItemInfo info) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          String description = "";
          // Listener counts and bitrate are formatted through string resources, one per line after
          // the online status line.
          if (info != null && info != AudioItemInfo.empty()) {
            String lineSep = System.getProperty("line.separator");

            trackInfoTitle = item.title;
            // Now-playing text follows the title after a blank line; title Song and text Live Set
            // give Song, two line separators, then Live Set.
            if (info.getNowPlayingText().length() > 0) {
              trackInfoTitle = trackInfoTitle + lineSep + lineSep +
                      info.getNowPlayingText();
            }
            // A nonzero onlineStatus selects the online status text.
            String statusText = getString(info.onlineStatus != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            description = statusText + lineSep +
                getString(R.string.metadata_current_listeners,
                        info.currentListeners, info.totalListeners) +
                lineSep + getString(R.string.metadata_peak_listeners,
                        info.peakListeners) + lineSep +
                getString(R.string.metadata_max_listeners,
                        info.maxListeners) + lineSep +
                    getString(R.string.metadata_bitrate,
                            info.bitrate);
          } else {
            trackInfoTitle = item.title;
          }

          trackInfoShoutcast = description;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          // The description always comes from the item, whatever metadata was found.
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;

          showDialog(2);
          isNewBadUrl(item.url);
        }
      });
    }
  }
}
