/*
 * Runs an Android screen that lists a playlist of audio tracks, plays them through a bound
 * AudioService and keeps their download state in step with a bound AudioCacheService. onCreate
 * either builds the playlist straight from resource arrays or asks Audio599542_PlaylistManager to
 * load or expand it. PlaylistManagerReceiver then installs the result, and playerConnection
 * reconciles it with whatever playlist the service already holds. AudioServiceReceiver turns
 * player broadcasts into button, seek bar, time and title updates, and only does so while the
 * service holds this screen's playlist. The binds and the three local receivers are set up in
 * onStart and released in onStop. Shuffle and repeat modes are stored in a named preferences file,
 * and row context menus start ringtone, share, track info and cache actions.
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons and as the adapter's row click and row
 * context menu listener. All three callbacks resolve a row position against the shared playlist
 * field.
 */
public class Audio599542 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener,
	AudioListAdapter.OnItemContextMenuListener {

	/**
	 * Stays -1 until onCreate fills it from AppInfo.getColorStyle. It is then passed to
	 * AppInfo.getAppName to build the fallback share text.
	 */
	private int stationId = -1;
	/**
	 * Set only by onToolbarSwatchReady when it receives a real swatch colour, and painted onto the
	 * music controls bar.
	 */
	private int toolbarColor;

	/**
	 * The three RC_ values serve both as the stored pendingRequestCode and as the runtime
	 * permission request code. onRequestPermissionsResult can therefore map a grant straight back
	 * to a RingtoneManager type. Any other code falls through to super there.
	 */
	private static final int RC_SET_AS_RINGTONE = 1;
	private static final int RC_SET_AS_NOTIFICATION = 2;
	private static final int RC_SET_AS_ALARM = 3;

	/**
	 * A value of -1 in either field means no set-as request is waiting. Both are filled when a
	 * permission flow starts and cleared on denial, cancel, or once the result has been handled.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Holds the text last passed to setTrackTitle. Several branches compare it with the no_track
	 * string to decide whether a real title is showing. It is also saved and restored across
	 * recreation.
	 */
	private String statusText;

	/**
	 * A single Toast is reused by showToast, so a quick run of shuffle or repeat taps replaces the
	 * message rather than queuing several.
	 */
	private Toast toast = null;

	private LocalBroadcastManager broadcastManager;

	/**
	 * True when Playlist.isExpandable reports that the track resources need the playlist manager.
	 * It decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When this is true and autoPlayTrack is negative, the first of onServiceConnected or
	 * refreshList to run with a service starts track 0. onCreate resets it to false.
	 */
	private boolean pendingAutoPlay;

	/**
	 * Both colours are placeholders until applyThemeColors runs. activeColor tints the transport
	 * controls and inactiveColor tints the shuffle and repeat indicators when they are off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * These strings are what dialog 2 shows. They are written just before showDialog(2), read in
	 * onPrepareDialog, and carried through onSaveInstanceState. The shoutcast field holds the
	 * multi-line stream status text built in showTrackInfoDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The description scroll offset inside dialog 2. It is captured in onSaveInstanceState only
	 * while the dialog is showing, reapplied after layout in onPrepareDialog, and zeroed by
	 * trackScrollReset for each newly opened track.
	 */
	int trackInfoScrollY;

	private boolean cacheBound;
	/**
	 * When the cache service connects, the binder's service reference is unwrapped, the cache
	 * files are selected and merged, and then a CacheRefreshTask checks every playlist entry
	 * against the cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// The current file is chosen and the per-screen cache merged before the refresh task
			// starts, so the task reads entries that already include the merged data.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio599542_cache.dat");
			// Kept in a field so onStop can cancel it. The task reads its fields through the
			// activity reference it is given here.
			cacheRefreshTask = new CacheRefreshTask();
			cacheRefreshTask.activity = Audio599542.this;
			cacheRefreshTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;

			pendingCacheMonitor = null;
		}
	};

	/**
	 * Stays null until cacheConnection connects. The download, delete and download-and-play menu
	 * actions fall back to sending an intent to AudioCacheService when it is null.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Builds "title (album, artist, year)", leaving out empty parts, adds the URI for URL tracks,
	 * and wraps the result in listening_to. For example, title "Song", artist "Band", no album and
	 * year "1999" give "Song (Band, 1999)". Without a title, only the URI is used. A null track,
	 * or one with neither, gives "", so the caller falls back to the app name.
	 */
	private String getNowPlayingText(AudioItem track) {
		String result = "";

		if (track != null) {
			if (track.title != null && track.title.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String year = track.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				result = track.title;
				if (hasAlbum || hasArtist || hasYear) {
					result += " (";
					if (hasAlbum) {
						result += album;
						if (hasArtist) {
							result += ", " + artist;
						}
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasArtist) {
						result += artist;
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasYear) {
						result += year;
					}
					result += ")";
				}
				// For URL tracks the address is appended after a space. Title "Song" with artist
				// "Band" becomes "Song (Band) " followed by the url.
				if (track.isUrlVisible()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += track.url;
				}
			} else if (track.url != null && track.url.length() > 0) {
				result = track.url;
			}
		}

		// The assembled text is substituted into the listening_to format string. An empty result
		// stays empty so callers can substitute the app name.
		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}

	/**
	 * The screen's current playlist. It is null until onCreate builds it or the manager's
	 * broadcast delivers it, and onServiceConnected may replace it with the service's own instance
	 * of the same playlist.
	 */
	private Playlist playlist;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Set true by onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean configRetained;

	/**
	 * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop.
	 * bindRequested becomes true as soon as bindService is called, so onStart does not bind a
	 * second time while a connection is still on its way.
	 */
	private boolean serviceBound = false;

	private boolean bindRequested = false;

	/**
	 * These flags control which context menu groups onCreateItemContextMenu adds and whether
	 * onCreateOptionsMenu keeps the share action. onContextItemSelected checks them again before
	 * acting.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * The inflated layout of dialog 2, created once in onCreateDialog. onPrepareDialog fills it,
	 * and onSaveInstanceState reads its scroll view.
	 */
	private View trackInfoView;

	/**
	 * The track whose details dialog 3 is fetching. It is saved as a parcelable so a recreated
	 * screen can restart the fetch, and it is cleared once a result or failure replaces dialog 3
	 * with dialog 2.
	 */
	AudioItem pendingTrackItem;
	MetadataFetchTask pendingMetadataTask;

	/**
	 * URL of the last live stream whose status page was reported as not a status page or
	 * unreadable. A request for that same URL skips the network fetch. It is declared volatile
	 * because the metadata listener writes it.
	 */
	volatile String lastBadHtml;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private AudioCacheManager pendingCacheMonitor;

	private static boolean firstRun = true;

	/**
	 * refreshPending records that the refresh spinner was asked for before the options menu
	 * existed. onCreateOptionsMenu shows the spinner once refreshMenuItem is found.
	 * needRefreshAction decides whether the refresh item is kept at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshPending, needRefreshAction;
	/**
	 * True while dialog 2 is meant to be visible. The dialog's OK and cancel handlers clear it,
	 * and onCreate uses the restored value to choose the playlist load age.
	 */
	boolean showingTrackInfo;

	private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

	@Override
	protected boolean isParentReachable() {
		return Audio599542.parentChecker.isThemeActive(this, "material");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareAction != null) {
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			// The refresh item is stored so showRefreshAction and hideRefreshAction can swap its
			// action view later. Setting it to null in the else branch makes those methods fall
			// back to the refreshPending flag.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshList can restore it
				// through restoreScrollPosition once the expanded playlist arrives.
				saveScrollPosition();
				expandPlaylist();
				sendAnalyticsEvent();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.share:
				String nowPlaying = "";

				// Share text prefers the service's title when it has a track, skipping the
				// no_track placeholder, and appends the item URL when it is visible. Without a
				// service track it uses the playlist's current item. If both give nothing, it
				// falls back to "listening to" plus the app name.
				if (audioService != null && audioService.hasTrack()) {
					String statusText = audioService.getTitle();
					if (statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, statusText);
					}
					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if (nowPlayingItem != null && nowPlayingItem.isUrlVisible()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += nowPlayingItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem track = playlist.getCurrentItem();
					nowPlaying = getNowPlayingText(track);
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(sendIntent);
				result = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					// Stop is sent as an intent to the running service class rather than as a
					// direct call, and it is only sent when a service has been bound.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			default:
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (modeMenuItem != null) {
			SubMenu modeSubMenu = modeMenuItem.getSubMenu();
			if (modeSubMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int modeMenuId = mode == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on;

				MenuItem modeItem = modeSubMenu.findItem(modeMenuId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		modeMenuItem = menu.findItem(R.id.repeat_mode);
		if (modeMenuItem != null) {
			SubMenu modeSubMenu = modeMenuItem.getSubMenu();
			if (modeSubMenu != null) {
				// Default menu item is for off
				int modeMenuId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case ONE_TRACK:
						modeMenuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeMenuId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem modeItem = modeSubMenu.findItem(modeMenuId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist no older than maxAgeMilliseconds.
	 * PlaylistManagerReceiver handles the outcome: PLAYLIST_LOADED installs the playlist and
	 * PLAYLIST_NOT_LOADED triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.dorvezo.cnco.Audio599542.PlaylistManager.action.LOAD", null, Audio599542.this, Audio599542_PlaylistManager.class);
		String fileName = "Audio599542_playlist.json";
		intent.putExtra("com.dorvezo.cnco.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.dorvezo.cnco.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

		startService(intent);
	}

	/**
	 * Builds an empty playlist shell carrying the name, id and current modes, then asks the
	 * manager to expand it from the four track resource arrays and save afterwards. The refresh
	 * spinner stays on until PLAYLIST_EXPANDED, or an ERROR broadcast carrying ERROR_EXPANDING,
	 * hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dorvezo.cnco.Audio599542.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio599542_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio599542/playlist_0";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;

		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();

		expander.playlistId = this.getClass().getName();

		Playlist playlistToExpand = expander.build();
		// The shell goes into the manager's static slot before the EXPAND intent is sent. The
		// receiver later reads that same slot with getLoadedPlaylist.
		Audio599542_PlaylistManager.setLoadedPlaylist(playlistToExpand);

		intent.putExtra("com.dorvezo.cnco.PlaylistManager.extra.FILES_RES_ID", R.array.Audio599542_track_files);
		intent.putExtra("com.dorvezo.cnco.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio599542_track_titles);
		intent.putExtra("com.dorvezo.cnco.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio599542_track_descriptions);
		intent.putExtra("com.dorvezo.cnco.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio599542_track_types);
		String fileName = "Audio599542_playlist.json";

		intent.putExtra("com.dorvezo.cnco.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.dorvezo.cnco.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Set in onServiceConnected and cleared in onDestroy. Many UI paths check it for null because
	 * the bind is asynchronous.
	 */
	private AudioService audioService;

	/**
	 * On connection this stores the service, refreshes the controls and reconciles playlists. If
	 * the service has none, it is given this one. If it holds the same playlist, the screen adopts
	 * the service's instance so both share current index and order. A different playlist is left
	 * playing. Any pending autoplay request is served last.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// Check to see if we are playing the same stream as in the Service
			// and the state
			if (audioService != null && isCurrentPlaylistPlaying()) {

				// A paused service restarts the blinking time display, as the Paused branch of
				// AudioServiceReceiver does.
				AudioService.PlayerState state = audioService.getPlayerState();

				switch (state) {
					case Paused:
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					default:
						break;
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Take over the service's instance of the same playlist
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A track index from the launch intent takes precedence over pendingAutoPlay. Both
				// are cleared afterwards so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					// Default to start from beginning
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private void playTrackAt(int index) {
		// The local current index is moved even when no service is bound yet. Playback is only
		// started when the adapter has an item at that index and a service exists.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null) {
			track = (AudioItem) adapter.getItem(index);
		}
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dorvezo.cnco.extra.TRACK_INDEX", index);

			startService(intent);

			// Dropping the cached view makes the next updateSeekBar see titleView as null and
			// reload the title from the service.
			titleView = null;

			if (!serviceBound) {
				bindRequested = true;
				// Binding with the same play intent covers the case where the service exists but
				// this screen has not yet connected to it.
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	@Override
	public void onClick(View view) {

		// Controls are matched by view id, and each action needs a bound service or a playlist;
		// without them a tap does nothing or shows a toast.
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The service's playlist is replaced with this one before play. The index is the
				// playlist's current index, or 0 when there is no playlist.
				intent.putExtra("com.dorvezo.cnco.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dorvezo.cnco.extra.PLAYER_TYPE", 0);
				startService(intent);
				sendAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service holds this playlist it performs the skip itself. Otherwise only the
			// local selection moves and the rows are redrawn, and nothing starts playing.
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The toggle has two states: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
			// SEQUENTIAL. Each change shows a toast.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				String toastMessage = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastMessage);
			} else {
				String toastMessage = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastMessage);
			}
		} else if (view.getId() == R.id.indicator_repeat) {
			int resId;

			Playlist.RepeatMode mode = getRepeatMode();

			// Taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
			// new mode each time.
			switch (mode) {
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					resId = R.string.repeating_current_song;
					setRepeatMode(mode, getString(resId));
					break;
				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					resId = R.string.repeating_all_songs;
					setRepeatMode(mode, getString(resId));
					break;
				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					resId = R.string.repeat_is_off;
					setRepeatMode(mode, getString(resId));
					break;
				default:
					break;
			}
		}

	}

	/**
	 * Turns local broadcasts from the audio service into control updates. Every action is ignored
	 * unless the service currently holds this screen's playlist. TRACK_CHANGED is registered for
	 * but matches none of the branches.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.dorvezo.cnco.broadcast.STATE_CHANGED".equals(action)) {

				String state = intent.getStringExtra("com.dorvezo.cnco.extra.STATE");

				int type = intent.getIntExtra("com.dorvezo.cnco.extra.PLAYER_TYPE", 0);

				// The state extra must be the exact name of a PlayerState constant. A missing or
				// unknown name makes valueOf throw.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);

				// If the state changed and we're the active stream, update the
				// controls
				switch (playerState) {
					// Paused starts the blinking time display. Playing, Preparing and Stopped call
					// startTitleBlink, which stops the blinker and leaves the time visible.
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						startTitleBlink();
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTitle());
						}
						updatePlayPauseButtons(true);
						startTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// onStop clears seekBar, so a Stopped broadcast arriving after that looks
						// the view up again before resetting it.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						startTitleBlink();
						// A real title is blanked on stop, while the no_track placeholder is left
						// as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change because the list shows per-track
				// playing state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dorvezo.cnco.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position shares units with the seek bar maximum set from getDuration,
					// and TimeFormatter formats the same value for the time label.
					int seekPosition = intent.getIntExtra("com.dorvezo.cnco.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.dorvezo.cnco.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.dorvezo.cnco.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder. Text arriving while the service is
				// stopped and a real title is shown is replaced by an empty title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {

						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if (!"com.dorvezo.cnco.broadcast.TRACK_CHANGED".equals(action)
				&& "com.dorvezo.cnco.broadcast.ERROR".equals(action)) {
				// Errors are shown in the title slot. An ERROR broadcast without a message leaves
				// the title unchanged.
				String error = intent.getStringExtra("com.dorvezo.cnco.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}

	}

	private static String sendAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.dorvezo.cnco.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dorvezo.cnco.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Reacts to playlist manager broadcasts. LOADED and EXPANDED both install the manager's
	 * playlist with the screen's current modes, sync the service and rebuild the list. LOADED also
	 * saves and refreshes the seek bar, and EXPANDED hides the spinner. NOT_LOADED falls back to
	 * expansion, and SAVED is ignored.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dorvezo.cnco.Audio599542.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the playlist to the service only if it has none or already has this one
				boolean setService = true;
				// This is evaluated against the old playlist, before it is replaced below. A bound
				// service with no playlist, or one holding this same playlist, gets the new one. A
				// null service or one playing another playlist is left alone.
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					setService = false;
				}

				// The modes are read before the swap, so the new instance takes the stored or
				// current modes rather than whatever the loaded file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio599542_PlaylistManager.getLoadedPlaylist();

				if (newPlaylist != null) {
					// Reset track list, repeat and shuffle to current state
					Audio599542.this.playlist = newPlaylist;

					Audio599542.this.playlist.repeatMode = repeatMode;
					Audio599542.this.playlist.shuffleMode = shuffleMode;

					// Update current track to new instance
					updateServicePlaylist(Audio599542.this.playlist);
					Audio599542.this.refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Update saved playlist
					savePlaylist();

					// Update service playlist
					if (setService) {
						audioService.setPlaylist(Audio599542.this.playlist);
						audioService.retryCount = 0;
					}
					updateSeekBar();

					// Check to see if we are playing the same stream as in the
					// Service
					if (audioService != null && isCurrentPlaylistPlaying()) {
						AudioService.PlayerState serviceState = audioService.getPlayerState();
						switch (serviceState) {
							case Paused:
								if (titleBlinker != null) {
									titleBlinker.start();
								}
								break;
							default:
								break;
						}
					}
				}
			} else if ("com.dorvezo.cnco.Audio599542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.dorvezo.cnco.Audio599542.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Hand the playlist to the service only if it has none or already has this one
				boolean setService = true;
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					setService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio599542_PlaylistManager.getLoadedPlaylist();

				if (newPlaylist != null) {
					// Reset track list, repeat and shuffle to current state
					Audio599542.this.playlist = newPlaylist;

					Audio599542.this.playlist.repeatMode = repeatMode;
					Audio599542.this.playlist.shuffleMode = shuffleMode;

					// Update current track to new instance
					updateServicePlaylist(Audio599542.this.playlist);
					Audio599542.this.refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Update service playlist
					if (setService) {
						audioService.setPlaylist(Audio599542.this.playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshAction();
			} else if (!"com.dorvezo.cnco.Audio599542.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.dorvezo.cnco.Audio599542.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has
				// an effect: it hides the refresh spinner.
				String stateString = intent.getStringExtra("com.dorvezo.cnco.PlaylistManager.extra.STATUS");

				if (stateString != null) {
					PlaylistStatus state = PlaylistStatus.valueOf(stateString);

					switch (state) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private void restoreScrollPosition() {
		// getPreferences is this activity's private preference file, the same one
		// saveScrollPosition writes.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollPosition() {

		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int primaryColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(primaryColor);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private boolean isPhone() {
		// Only PHONE_TYPE_NONE counts as not a phone, and a missing TelephonyManager is treated as
		// a phone. This result hides the ringtone menu entry and blocks setting a ringtone.
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings() {
		// Below API 23 there is no runtime check for writing system settings, so true is returned.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private void showToast(String text) {
		// Null or empty text is ignored. Otherwise the single Toast is created on first use and
		// its text replaced for each message.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 is the system write-settings screen opened by requestWriteSettingsPermission.
		// If access is now granted and a request is waiting, the flow continues to the storage
		// permission step. If access is still missing, the waiting request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		// The request is remembered before the dialog opens, because the settings screen returns
		// through onActivityResult where only these fields identify the track and sound type.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens this app's own entry on the system write-settings
						// screen.
						intent.setData(Uri.parse("package:com.dorvezo.cnco"));
						startActivityForResult(intent, 50);
						break;
					case Dialog.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * trackIndex is the track position from the context menu; requestCode picks the sound type.
	 * Both are kept in the pending fields so the permission callback can finish the job. When
	 * permission is already held, the sound is set at once and the pending fields are cleared.
	 */
	private void requestStoragePermissionAndSet(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// The three paths are: show a rationale dialog first, request the permission directly, or
		// set the sound at once when it is already granted.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// pendingRequestCode was set at the top of this method, so the
								// dialog requests the permission with the same RC_ code as the
								// original call.
								ActivityCompat.requestPermissions(Audio599542.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);

								break;
							case Dialog.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, listener, cancelListener);
			} else {
				// Request the permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
				// Result of the request is handled in the callback below
			}
		} else {
			// permission has been granted
			switch (requestCode) {
				case RC_SET_AS_RINGTONE:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case RC_SET_AS_NOTIFICATION:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case RC_SET_AS_ALARM:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case RC_SET_AS_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case RC_SET_AS_NOTIFICATION:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case RC_SET_AS_ALARM:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				// Handle other permission requests
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions come from the adapter when no row applies and are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		sendAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int code) {

		if (playlist != null && playlist.isValidIndex(code)) {
			AudioItem track = playlist.getItem(code);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				// group 6: track info
				menu.add(6, code, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only on devices that isPhone accepts.
			if (ringtoneMenuEnabled && isPhone()) {
				menu.add(1, code, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, code, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, code, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, code, Menu.NONE, R.string.audio_context_menu_share);
			}
			CacheMenuItems.add(menu, code, playlist, audioService, audioCacheService);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		boolean performAction = true;
		int itemId = item.getItemId();
		int groupId = item.getGroupId();

		if (itemId != -1) {

			switch (groupId) {
				case 1: // ringtone
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(RC_SET_AS_RINGTONE, itemId);
						} else {
							requestWriteSettingsPermission(RC_SET_AS_RINGTONE, itemId);
						}
					}
					break;
				case 2: // notification sound
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(RC_SET_AS_NOTIFICATION, itemId);
						} else {
							requestWriteSettingsPermission(RC_SET_AS_NOTIFICATION, itemId);
						}
					}
					break;
				case 3: // alarm sound
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(RC_SET_AS_ALARM, itemId);
						} else {
							requestWriteSettingsPermission(RC_SET_AS_ALARM, itemId);
						}
					}
					break;
				case 4: // share
					if (shareMenuEnabled) {
						Intent sendIntent = null;
						if (this.playlist != null) {
							AudioItem track = this.playlist.getItem(itemId);
							if (track != null) {
								String nowPlaying = getNowPlayingText(track);

								if (nowPlaying.length() == 0) {

									nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
								}
								sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				// Storing the track and showing dialog 3 starts the fetch: onPrepareDialog for id
				// 3 launches the metadata task for pendingTrackItem.
				case 6: // track info
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemId);
						if (track != null) {
							pendingTrackItem = track;
							showDialog(3);
						}
					}
					break;
				case 12: // download to cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						// Only downloadable, non-live items can be cached. With the cache service
						// bound the download is requested directly; otherwise a DOWNLOAD intent
						// starts the service.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.mediaType.isLiveStream()) {
							if (audioCacheService == null) {
								intent = new Intent("com.dorvezo.cnco.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dorvezo.cnco.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.dorvezo.cnco.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								audioCacheService.download(audioItem.url);
							}
						}
					}
					break;
				case 11: // download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.mediaType.isLiveStream()) {
							// Each PendingIntent gets a fresh request code. Android treats
							// PendingIntents that differ only in extras as the same one, and with
							// flags 0 it would hand back an earlier one with its old extras.
							int receiverRequestCode = RequestCodes.next();

							Playlist aPlaylist = playlist;

							String title = audioItem.title;
							Intent serviceIntent = new Intent("com.dorvezo.cnco.audio.action.PLAY", null, this, AudioService.class);
							serviceIntent.putExtra("com.dorvezo.cnco.extra.TRACK_INDEX", itemId);
							serviceIntent.putExtra("com.dorvezo.cnco.extra.PLAYER_TYPE", 0);
							if (aPlaylist != null) {
								serviceIntent.putExtra("com.dorvezo.cnco.extra.PLAYLIST_ID", aPlaylist.id);
							}

							String prefix = Audio599542_PlaylistManager.getActionPrefix();
							serviceIntent.putExtra("com.dorvezo.cnco.extra.PLAYLIST_MANAGER_PREFIX", prefix);

							if (title != null && !title.isEmpty()) {
								serviceIntent.putExtra("com.dorvezo.cnco.extra.TITLE", title);
							}

							// A load intent for the saved playlist file travels inside the play
							// intent so the service can ask the manager to reload this playlist.
							Intent eventIntent = Audio599542_PlaylistManager.createLoadIntent(this, "Audio599542_playlist.json");

							PendingIntent loadIntent = PendingIntent.getService(this, RequestCodes.next(),
								eventIntent, 0);
							serviceIntent.putExtra("com.dorvezo.cnco.extra.PLAYLIST_LOAD_INTENT", loadIntent);

							PendingIntent playEvent = PendingIntent.getService(this, receiverRequestCode, serviceIntent, 0);

							if (playEvent != null) {
								// The play intent goes to the cache along with the download,
								// through downloadItem when bound or as AUTOPLAY_INTENT in a
								// DOWNLOAD intent when not.
								if (audioCacheService != null) {
									audioCacheService.downloadItem(audioItem.url, false, true, playEvent);
								} else {
									intent = new Intent("com.dorvezo.cnco.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dorvezo.cnco.extra.FROM_URI", audioItem.url);
									intent.putExtra("com.dorvezo.cnco.extra.AUTOPLAY", true);
									intent.putExtra("com.dorvezo.cnco.extra.AUTOPLAY_INTENT", playEvent);

									startService(intent);
								}
								sendAnalyticsEvent();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 13: // cancel download
					if (playlist != null) {
						// Cancelling needs a bound cache service; without one the item is ignored.
						AudioCacheService service = audioCacheService;

						if (service != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								service.cancelDownload(audioItem.url);
							}
						}
					}
					break;
				case 19: // remove from cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							if (audioCacheService == null) {
								intent = new Intent("com.dorvezo.cnco.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dorvezo.cnco.extra.FROM_URI", audioItem.url);
								startService(intent);
							} else {
								audioCacheService.deleteItem(audioItem.url);
							}
						}
					}
					break;
				case 16: // pause
					// Pause and stop apply only when the service holds this playlist and the
					// chosen position is playable; the service is then told through its own
					// actions.
					if (audioService != null && playlist != null) {
						boolean playerPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean playlistSelection = playerPlaylist && playlist.isPlayable(itemId);
						if (playlistSelection) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17: // stop
					if (audioService != null && playlist != null) {
						boolean playerPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean playlistSelection = playerPlaylist && playlist.isPlayable(itemId);
						if (playlistSelection) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 18: // restart
					// If the service is on this playlist the player seeks to 0 and the cached
					// progress is reset. Otherwise only the stored progress in the cache is reset,
					// so the next play starts from the beginning.
					if (audioService != null && playlist != null) {
						boolean playerPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean restart = playerPlaylist && playlist.isPlayable(itemId);
						if (restart) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								String filePath = playlist.getUrl(itemId);
								audioCacheService.setProgress(filePath, 0);
							}
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else if (audioCacheService != null) {
							String filePath = playlist.getUrl(itemId);
							audioCacheService.setProgress(filePath, 0);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 14: // play from storage
				case 15: // play from network
					// Both play entries go through playTrackAt. The choice between cached file and
					// network is not made here.
					playTrackAt(itemId);
					sendAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;

				default:
					performAction = false;
					break;
			}
		} else {
			performAction = false;
		}

		return performAction || super.onContextItemSelected(item);
	}

	private void updateSeekBar() {
		// The seek bar is looked up again on every call because onStop clears it. Without a
		// service holding this playlist, all controls are reset to the idle no_track state.
		// Otherwise duration, position and times are copied from the service, and a once-a-second
		// progress loop starts while it plays.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		boolean seekBarAdded = seekBar != null;
		if (seekBarAdded) {

			if (audioService == null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {

					seekBar.setMax(audioService.getDuration());
					// The title is reloaded when the view was dropped or still shows the
					// placeholder, so a title set by a broadcast is not overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTitle());
					}
					int position = audioService.getPosition();

					String positionString;
					// A position or duration of -1 means unknown and is shown as 0:00. For
					// example, a position of 65000 is formatted by TimeFormatter instead.
					if (position != -1) {
						seekBar.setProgress(position);
						positionString = TimeFormatter.format(position);
					} else {
						positionString = "0:00";
						seekBar.setProgress(0);
					}

					setCurrentTimeText(positionString);

					String durationString;

					int duration = audioService.getDuration();
					if (duration != -1) {
						durationString = TimeFormatter.format(duration);
					} else {

						durationString = "0:00";
					}

					setTotalTimeText(durationString);

					if (audioService.isPlaying()) {
						// Once onStop clears seekBar, a pending run of progressUpdater finds it
						// null and does not repost, which ends the loop.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// fromUser separates drags from this class's own setProgress calls, so
						// programmatic updates never make the player seek. While another playlist
						// plays, a drag only changes the label.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible. "Playing" counts only when the service holds
		// this playlist, so another screen's playback shows the play button here.
		boolean streamPlaying;

		streamPlaying = playing && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (streamPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (streamPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isCurrentPlaylistPlaying() {
		// True whenever the bound service holds a playlist that isSamePlaylist matches, whether it
		// is playing, paused or stopped.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Created during construction on the main thread, so posted runnables run on the UI thread
	 * where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();

	/**
	 * Advances the seek bar and time label each second while the service reports playing. When
	 * playing stops, the next run does not repost.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					String positionString;
					if (position != -1) {
						seekBar.setProgress(position);
						positionString = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(position);
						positionString = "0:00";
					}
					setCurrentTimeText(positionString);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
		final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingMetadataTask != null) {
							pendingMetadataTask.cancel(true);
							pendingMetadataTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					// An empty title falls back to the track_has_no_title string, while the other
					// sections are hidden when empty.
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					titleTextView.setText(title);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout, once the description's
							// height is known and the saved offset can be reached.
							scrollView.post(new Runnable() {

								@Override
								public void run() {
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
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			if (pendingTrackItem != null) {
				if (pendingTrackItem.mediaType.isLiveStream()) {
					AudioItem track = pendingTrackItem;
					// A URL that matches lastBadHtml skips the fetch, and the dialog opens without
					// stream details.
					if (isDifferentFromLastBadHtml(track.url)) {
						pendingTrackItem = track;
						MetadataFetchTask.LoadListener metadataListener = new MetadataFetchTask.LoadListener() {

							@Override
							public void onLoaded(AudioItemInfo info) {
								showTrackInfoDialog(track, info);
							}

							@Override
							public void onStatus(String url, int code) {
								// The failing URL is recorded so the next request skips the
								// fetch; onLoaded then shows the dialog without stream info.
								if (code == HtmlMetadataTask.NOT_A_STATUS_PAGE || code == HtmlMetadataTask.UNREADABLE) {
									lastBadHtml = url;
								}
							}

						};
						HtmlMetadataTask fetchTask = new HtmlMetadataTask(metadataListener);
						pendingMetadataTask = fetchTask;
						fetchTask.execute(track.url);
					} else {

						showTrackInfoDialog(track, AudioItemInfo.empty());
					}

				} else {
					AudioItem track = pendingTrackItem;
					pendingTrackItem = track;
					final AudioItem fileTrack = track;
					TrackInfoCallback fileMetadataListener = new TrackInfoCallback() {

						@Override
						public void onTrackInfo(TrackInfo info) {
							removeDialog(3);
							pendingMetadataTask = null;
							pendingTrackItem = null;
							trackInfoTitle = fileTrack.title;
							trackInfoShoutcast = "";
							trackInfoArtist = info != null ? info.artist : "";
							trackInfoAlbum = info != null ? info.album : "";
							trackInfoYear = info != null ? info.year : "";
							trackInfoDescription = fileTrack.description;
							trackScrollReset();
							showingTrackInfo = true;
							showDialog(2);
						}
					};

					if (track.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(fileMetadataListener);
						pendingMetadataTask = assetTask;

						try {
							String fileName = track.url;
							// The asset path is the playlist folder joined to the track URL, or
							// Playlist.ASSET_FOLDER when there is no playlist. For example, folder
							// "audio" and url "a.mp3" open "audio/a.mp3". A null or empty folder
							// leaves the url unchanged.
							String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
							if (folder != null && !folder.equals("")) {
								fileName = folder + "/" + fileName;
							}
							assetTask.execute(getAssets().openFd(fileName));
						} catch (IOException e) {
							e.printStackTrace();
							pendingMetadataTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								final AudioItem fTrack = track;
								handler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(3);
										trackInfoTitle = fTrack.title;
										trackInfoShoutcast = "";
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoDescription = fTrack.description;
										trackScrollReset();
										showingTrackInfo = true;
										showDialog(2);
										isDifferentFromLastBadHtml(fTrack.url);
									}
								});

							}

						}
					} else {
						FileMetadataTask fileTask = new FileMetadataTask(fileMetadataListener);
						pendingMetadataTask = fileTask;
						fileTask.execute(track.url);
					}
				}

			} else {
				// Dialog 3 shown without a pending track, for instance after a cancel, is replaced
				// by a placeholder details dialog, and the bad-URL memory is cleared.
				if (handler != null) {

					handler.post(new Runnable() {

						@Override
						public void run() {

							removeDialog(3);
							trackInfoTitle = getString(R.string.track_has_no_title);
							trackInfoShoutcast = "";
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = "";
							trackScrollReset();
							showingTrackInfo = true;
							lastBadHtml = null;
							showDialog(2);
						}
					});

				}
			}
		}
	}

	private boolean isDifferentFromLastBadHtml(String url) {
		// Returns false for a null URL and for the URL most recently recorded as bad.
		return url != null && !url.equals(lastBadHtml);
	}

	private void startTitleBlink() {
		// Stops the blinker and makes the time label visible. Nothing happens until
		// currentTimeView has been looked up by setCurrentTimeText.
		if (titleBlinker != null) {
			if (currentTimeView != null) {
				titleBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setTrackTitle(String nowPlaying) {
		// The text is always kept in statusText, even when the view cannot be found yet, so later
		// comparisons and saved state still see it.
		statusText = nowPlaying;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(statusText);
		}
	}

	private TextView currentTimeView;

	private void setCurrentTimeText(String currentTimeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}

	private TextView totalTimeView;

	private void setTotalTimeText(String totalTimeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}
	}

	private TextView titleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	/**
	 * Each run flips the current time label between visible and invisible. The Paused branches
	 * start it and startTitleBlink stops it.
	 */
	private RepeatingRunnable titleBlinker = new RepeatingRunnable(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView == null) {
				return;
			}
			if (blinkVisible) {
				currentTimeView.setVisibility(View.VISIBLE);
			} else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}
			blinkVisible = !blinkVisible;
		}
	});
	private boolean blinkVisible = false;

	private String getRingtoneTypeName(int ringtoneType) {
		// Only the three RingtoneManager types used by the set-as actions are accepted; any other
		// value throws.
		int resId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);

		}

		return getString(resId);
	}

	private void setAsRingtoneOrSound(final int position, final int type) {
		// The request is checked in order: external storage mounted, playlist present, valid
		// index, not a live stream, and a phone when the type is ringtone. Only then does
		// SetRingtoneService get the item, folder and type. Each failed check shows its own toast.
		if (Audio599542.isExternalStorageMounted()) {
			Playlist aPlaylist = playlist;

			if (aPlaylist != null) {
				AudioItem audioItem = null;
				if (aPlaylist.isValidIndex(position)) {
					audioItem = aPlaylist.getItem(position);
				}
				boolean trackExists = audioItem != null;
				if (trackExists) {

					if (audioItem.mediaType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {

						Intent intent = new Intent(Audio599542.this, SetRingtoneService.class);
						intent.putExtra("com.dorvezo.cnco.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.dorvezo.cnco.SetRingtoneService.AUDIO_FOLDER", aPlaylist.folder);
						intent.putExtra("com.dorvezo.cnco.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}

				} else {

					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		boolean mounted = false;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mounted = true;
		}
		return mounted;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.dorvezo.cnco.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dorvezo.cnco.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

		}
		if (!cacheBound) {
			bindService(new Intent("com.dorvezo.cnco.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {

			IntentFilter intentFilter = new IntentFilter("com.dorvezo.cnco.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dorvezo.cnco.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dorvezo.cnco.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dorvezo.cnco.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dorvezo.cnco.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dorvezo.cnco.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dorvezo.cnco.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dorvezo.cnco.Audio599542.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dorvezo.cnco.Audio599542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dorvezo.cnco.Audio599542.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dorvezo.cnco.Audio599542.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dorvezo.cnco.Audio599542.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}

		}

		updateSeekBar();
	}

	private Audio599542.CacheRefreshTask cacheRefreshTask;

	/**
	 * Hands newPlaylist to the service, but only when the service has no playlist or the same
	 * logical one. If the service holds another instance of the same playlist, its current track
	 * is carried over. The service index is kept when it still points at the service's current
	 * item; otherwise the item is looked up in newPlaylist by item and then by URL. For example, a
	 * current track that moved from index 2 to 5 ends up at 5.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						// Service has a different playlist
						return;
					}
					// Service has the same playlist, but a different
					// code object: carry the current track over
					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.sameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem track = audioService.getCurrentItem();
						if (track != null) {
							index = newPlaylist.indexOf(track);
							if (index == -1) {
								// Fallback to url
								index = newPlaylist.indexOfUrl(track.url);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new instance takes the service's player state, so the list shows the same
				// playing or paused state.
				newPlaylist.playerState = audioService.getPlayerState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void savePlaylist() {
		// The playlist goes into the manager's static slot before SAVE is sent, as expandPlaylist
		// does for its shell.
		Intent intent = new Intent("com.dorvezo.cnco.Audio599542.PlaylistManager.action.SAVE", null, Audio599542.this, Audio599542_PlaylistManager.class);
		String fileName = "Audio599542_playlist.json";
		intent.putExtra("com.dorvezo.cnco.PlaylistManager.extra.FILENAME", fileName);
		Audio599542_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Reconciles each playlist track with its cache entry in the background and reports whether
	 * any entry changed. Pinned and downloaded entries are checked against their files, and queued
	 * items are downloaded when auto-download is on. When a service is bound, stale playing marks
	 * are reset and the current track's state is recorded. onPostExecute redraws the rows when
	 * something changed.
	 */
	final class CacheRefreshTask extends AsyncTask {

		Audio599542 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean refreshList = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isKeepCached();
				boolean autoDownload = CacheSettings.isDownloadQueued();
				if (activity.audioService != null) {
					boolean serviceActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack;
					if (serviceActive) {
						currentTrack = activity.audioService.getCurrentItem();
					} else {
						// When the service plays another playlist, this placeholder is used, and
						// the later current-track checks are also guarded by serviceActive.
						currentTrack = AudioItem.empty();
					}

					int trackCount = activity.playlist.size();

					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}

						boolean modified = false;
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String fileName = audioItem.url;
							boolean isCurrentTrack = audioItem.matches(currentTrack);

							if (activity.audioCacheService.containsItem(fileName)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fileName);

								// With caching turned off, fileExists stays false, so a pinned
								// entry is marked incomplete even if its file is present.
								if (cacheItem.pinned) {
									boolean fileExists = false;
									if (cacheEnabled && activity.audioCacheService != null) {
										if (cacheItem.fileName != null) {
											if (cacheItem.fileName.length() > 0) {
												File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
												fileExists = file.exists();
											}
										}
									}

									if (!fileExists) {
										activity.audioCacheService.setItemComplete(fileName, false);
										modified = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (cacheEnabled && activity.audioCacheService != null) {
										if (cacheItem.fileName != null) {
											if (cacheItem.fileName.length() > 0) {
												File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
												fileExists = file.exists();
											}
										}
									}
									if (fileExists) {
										activity.audioCacheService.setItemComplete(fileName, true);
									} else {
										activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued entries start downloading only when auto-download is on
								// and the track is a downloadable, non-live item.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									boolean isNetworkItem = audioItem.isDownloadable();
									if (isNetworkItem) {
										boolean isLiveStream = audioItem.mediaType.isLiveStream();
										if (!isLiveStream) {

											activity.audioCacheService.download(audioItem.url);
										}
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark left on any track other than the
									// service's current one is changed to STOPPED.
									boolean isPlaying = true;
									if (serviceActive) {
										if (!isCurrentTrack) {

											isPlaying = false;
										}
									} else {

										isPlaying = false;
									}

									if (!isPlaying) {
										activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);

										modified = true;
									}
								}
							}
							// The service's current track is marked STREAMING or PLAYING while it
							// plays, or PAUSED when paused. A stopped current track keeps its
							// entry.
							if (serviceActive && isCurrentTrack) {
								boolean isPlaying = activity.audioService.isPlaying();

								if (isPlaying) {
									boolean isLiveStream = activity.audioService.isStreaming();

									if (isLiveStream) {
										activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
									}

									modified = true;
								} else {
									boolean isPaused = activity.audioService.isPaused();

									if (isPaused) {
										activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);

										modified = true;
									}
								}
							}

							if (modified) {
								refreshList = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run; no playing state is changed.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}

						boolean modified = false;
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String fileName = audioItem.url;

							if (activity.audioCacheService.containsItem(fileName)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fileName);

								if (cacheItem.pinned) {
									boolean fileExists = false;
									if (cacheEnabled && activity.audioCacheService != null) {
										if (cacheItem.fileName != null) {
											if (cacheItem.fileName.length() > 0) {
												File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
												fileExists = file.exists();
											}
										}
									}

									if (!fileExists) {
										activity.audioCacheService.setItemComplete(fileName, false);
										modified = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (cacheEnabled && activity.audioCacheService != null) {
										if (cacheItem.fileName != null) {
											if (cacheItem.fileName.length() > 0) {
												File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
												fileExists = file.exists();
											}
										}
									}
									if (fileExists) {
										activity.audioCacheService.setItemComplete(fileName, true);
									} else {
										activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
							}

							if (modified) {
								refreshList = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}

			return refreshList;
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean refreshList = (Boolean) result;

			if (!isCancelled()) {

				if (refreshList && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();

					}
				}
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio599542_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		// bindRequested is reset along with serviceBound so that onStart binds again. A bind still
		// waiting for its connection is released too.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {

			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {

			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {

			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing seekBar also ends the progressUpdater loop, and titleView is looked up again on
		// the next title change.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		configRetained = false;
	}

	@Override
	public void onDestroy() {
		if (pendingMetadataTask != null) {
			pendingMetadataTask.cancel(true);
			pendingMetadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.resume();
			PlaylistStatus status = Audio599542_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// One day, passed to the manager as the maximum age.
				long maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;

				loadPlaylist(maxAgeMilliseconds);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio599542_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio599542_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {

			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated controls layout keep the id it declares itself.
			controlsStub.setInflatedId(ViewStub.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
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

		ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorButton != null) {
			shuffleIndicatorButton.setOnClickListener(this);
		}

		ImageButton repeatIndicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorButton != null) {
			repeatIndicatorButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size tells the RecyclerView that row changes do not alter its own size, which
		// avoids a relayout on each notify.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = AppInfo.getColorStyle(this);
		}

		// Set when track info was showing or being fetched before the restart
		boolean restoringTrackInfo = false;

		if (savedInstanceState != null) {
			// A restored details dialog or an in-progress fetch marks restoringTrackInfo, which
			// changes the maximum age passed to loadPlaylist below.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				restoringTrackInfo = true;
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
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

		Intent startIntent = getIntent();
		// The launch autoplay index is read only on a fresh start, so recreation after rotation
		// does not replay the track.
		if (startIntent != null && savedInstanceState == null) {
			// -1 means no track was requested. A recreated screen does not ask again.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);

			startIntent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		boolean isLoadingOrExpanding = Audio599542_PlaylistManager.isLoadingOrExpanding(this);
		// When the manager is idle, an expandable playlist is loaded, using 0 as the maximum age
		// when track info is being restored and one day otherwise. Other playlists are built
		// straight from the four resource arrays.
		if (!isLoadingOrExpanding) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio599542_track_types, R.array.Audio599542_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || restoringTrackInfo) {
					maxAgeMilliseconds = 0;
				}
				loadPlaylist(maxAgeMilliseconds);
			} else {

				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio599542/playlist_0";
				expander = expander.withResources(this, R.array.Audio599542_track_files, R.array.Audio599542_track_titles, R.array.Audio599542_track_descriptions, R.array.Audio599542_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;

				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();

				expander.playlistId = this.getClass().getName();

				playlist = expander.build();

				refreshList();

			}
		} else {

			// While the manager is busy, its broadcast will deliver the playlist. Only the
			// expandable flags are set, and on a fresh start, and the spinner is requested if an
			// expansion is running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio599542_track_types, R.array.Audio599542_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio599542_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadInto(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	private void applyThemeColors(int primaryColor) {
		// A primaryColor of -1 asks for the accent of the toolbar theme. If no theme is set, the
		// current activeColor is kept. inactiveColor starts equal to activeColor and is replaced
		// by the theme's icon colour when a theme exists.
		if (primaryColor == -1) {
			int preferenceTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (preferenceTheme != 0) {
				primaryColor = ThemeUtils.extractAccentColor(ThemeUtils.getThemeColors(this, preferenceTheme));
				activeColor = primaryColor;
			}
		} else {
			activeColor = primaryColor;
		}
		inactiveColor = activeColor;

		int preferenceTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (preferenceTheme != 0) {
			inactiveColor = ThemeUtils.extractIconColor(ThemeUtils.getThemeColors(this, preferenceTheme), activeColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}

		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// The shuffle and repeat indicators start in the inactive colour; updateShuffleIndicator
		// and updateRepeatIndicator repaint them for the current mode.
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	private void refreshList() {
		// Creates the adapter on first call and otherwise swaps in the current playlist, then
		// restores the scroll position. Autoplay is served here only when the service is already
		// bound; otherwise onServiceConnected serves it. Play starts when the service is stopped,
		// or paused on another playlist. A paused service on this same playlist is left alone.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio599542);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean demandsCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean streamPlaying = audioService.isStopped() || (audioService.isPaused() && !demandsCurrentPlaylist);

				if (streamPlaying) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				boolean demandsCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean streamPlaying = audioService.isStopped() || (audioService.isPaused() && !demandsCurrentPlaylist);

				if (streamPlaying) {
					playTrackAt(0);
				}
			} else {
				// With no autoplay request the method returns early, and pendingAutoPlay is
				// already false.
				return;
			}
			pendingAutoPlay = false;
		}

	}

	private int displayRotation = -1;

	/**
	 * The track index from the launch intent, or -1 when none was requested or it has already been
	 * served.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Clears the pending fetch, then swaps the progress dialog for the info dialog on the main
	 * thread. Stream details are filled in only when info is present and is not
	 * AudioItemInfo.empty().
	 */
	private void showTrackInfoDialog(final AudioItem track, final AudioItemInfo info) {
		pendingMetadataTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			final AudioItem fTrack = track;

			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String separator = System.getProperty("line.separator");
					// With stream details, the title gets two line separators and the now-playing
					// text appended. The status text lists online state, current and total
					// listeners, peak, maximum and bitrate, one per line. An onlineStatus of 0
					// counts as offline.
					if (info != null && info != AudioItemInfo.empty()) {

						String title = info.getNowPlayingText();
						if (title.length() > 0) {
							title = fTrack.title + separator + separator + title;
						} else {
							title = fTrack.title;
						}
						trackInfoTitle = title;

						String shoutcast = "";

						boolean streamOnline = info.onlineStatus != 0;

						shoutcast = getString(streamOnline ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast += separator;

						shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners);
						shoutcast += separator;

						shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcast += separator;

						shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcast += separator;

						shoutcast += getString(R.string.metadata_bitrate, info.bitrate);

						trackInfoShoutcast = shoutcast;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = fTrack.description;
					} else {
						trackInfoTitle = fTrack.title;
						trackInfoShoutcast = "";
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = fTrack.description;
					}

					trackScrollReset();

					showingTrackInfo = true;

					showDialog(2);
					isDifferentFromLastBadHtml(fTrack.url);
				}
			});

		}

	}

	private void trackScrollReset() {
		trackInfoScrollY = 0;
	}

	private void showRefreshAction() {
		// If the menu item does not exist yet, only refreshPending is set, and onCreateOptionsMenu
		// shows the spinner once the item is created.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshPending = false;
	}

	private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {

		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		// Sync the service playlist's shuffle mode with this activity
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;

			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean samePlaylist = playlist != null ? servicePlaylist.hasSameOrder(playlist) : true;
				if (!samePlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(newMode);

		// Persist shuffle mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null) {
			if (toastMessage.length() > 0) {
				showToast(toastMessage);
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {

		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		updateRepeatIndicator(newMode);
		// Persist repeat mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null) {
			if (toastMessage.length() > 0) {
				showToast(toastMessage);
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// SHUFFLE uses the active colour. SEQUENTIAL and any other mode reset the icon and use the
		// inactive colour.
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color = inactiveColor;
			switch (mode) {
				case SEQUENTIAL:
					color = inactiveColor;
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {

		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color = inactiveColor;
			switch (mode) {
				case OFF:
					color = inactiveColor;
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private SharedPreferences getPrefs() {
		// This named file holds the shuffle and repeat modes. It is separate from the activity's
		// getPreferences file used for the scroll position.
		return getSharedPreferences("com.dorvezo.cnco.AudioActivity", Context.MODE_PRIVATE);
	}


	private Playlist.ShuffleMode getShuffleMode() {
		// The stored preference wins. Because the saved-mode getter defaults to SEQUENTIAL when no
		// value is stored, the playlist, service and final defaults apply only when no preferences
		// object is returned.
		Playlist.ShuffleMode result = getSavedShuffleMode();

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = getSavedRepeatMode();

		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}


	private Playlist.ShuffleMode getSavedShuffleMode() {
		// The stored name must match a ShuffleMode constant exactly, otherwise valueOf throws. A
		// missing key reads as SEQUENTIAL.
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			String savedModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(savedModeName);
		}

		return mode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		// The stored name must match a RepeatMode constant exactly, otherwise valueOf throws. A
		// missing key reads as OFF.
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {

			String savedModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(savedModeName);
		}

		return mode;
	}

}
