/*
 * Drives an audio playlist screen: a RecyclerView of tracks and play, pause, previous, next,
 * shuffle, repeat and seek controls that send intents to a bound AudioService, with a bound
 * AudioCacheService for downloads. The playlist is built at once from resource arrays, or
 * requested from Audio599579_PlaylistManager, whose broadcasts hand over a shared current playlist
 * that is then pushed to the service. onStart binds both services and registers three local
 * receivers, and onStop saves, unbinds and unregisters them. Shuffle and repeat modes persist in
 * shared preferences. Setting a track as a system sound passes a write-settings check and a
 * storage permission before SetRingtoneService starts.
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
 * refreshPlaylistView passes the activity three times to AudioListAdapter, once for each of these
 * listener roles, so row clicks land in onItemClick and row context menus in
 * onCreateItemContextMenu.
 */
public class Audio599579 extends AndromoActivity
	implements
		View.OnClickListener,
		AudioListAdapter.OnItemClickListener,
		AudioListAdapter.OnItemContextMenuListener
{
	/**
	 * Request code for startActivityForResult on the system write-settings screen, matched in
	 * onActivityResult. The storage permission requests use the sound group numbers 1 to 3 as
	 * their codes instead, and those results arrive in onRequestPermissionsResult, so the two
	 * kinds of request do not collide.
	 */
	static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	private static boolean firstLaunch = true;

	// An activity reachability tester
	private static AndromoActivity.ThemeChecker parentReachability = new AndromoActivity.ThemeChecker();

	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Model
	/////////////////////////////////////////////////////////////////////////////////////////////////

	private Playlist playlist;
	/**
	 * Colour style id, where -1 means not yet resolved; onCreate then takes it from
	 * AppInfo.getColorStyle. The share actions use it to look up the app name for their fallback
	 * text.
	 */
	int themeId = -1;

	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Shared state
	/////////////////////////////////////////////////////////////////////////////////////////////////

	// Use with care (only in the UI thread and always guard with nullness tests)
	private AudioService audioService;
	private AudioCacheService cacheService;
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * All five flags start true. The ringtone, notification, alarm and share flags each gate both
	 * adding their context menu entry and acting on it in onContextItemSelected;
	 * shareActionEnabled decides whether the toolbar share item is kept.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Controls and associated state
	/////////////////////////////////////////////////////////////////////////////////////////////////

	private ImageButton playBtn, pauseBtn;
	private TextView trackTitleView, currentTimeView, totalTimeView;
	private SeekBar seekBar;
	/**
	 * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved in
	 * instance state, and refreshPlaybackUi and the receivers compare it with the no_track string
	 * to decide whether the title should be replaced.
	 */
	private String statusText;

	/////////////////////////////////////////////////////////////////////////////////////////////////
	// UI-related state and data
	/////////////////////////////////////////////////////////////////////////////////////////////////

	private final Handler mainHandler = new Handler();
	/**
	 * Reused by showToast, so a new message replaces the text of the toast already on screen
	 * instead of queueing another one.
	 */
	private Toast toast = null;

	/**
	 * Set when bindService is called, before the connection arrives; onStart checks it together
	 * with serviceBound so that a bind still in progress is not requested twice. onStop clears
	 * both flags.
	 */
	private boolean serviceBindRequested = false;
	private boolean serviceBound = false;
	/**
	 * autoPlayTrack holds the AutoPlayTrack extra of a fresh launch, -1 for none. The first of
	 * onServiceConnected or refreshPlaylistView to have both a playlist and a service consumes it
	 * and resets it to -1. autoPlayPending asks for track 0 and is set to false in onCreate.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	/**
	 * Text shown in track info dialog 2. showTrackInfo fills these fields and onPrepareDialog
	 * copies them into the views. They go into instance state, so a recreated activity can refill
	 * a dialog that is still on screen.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;

	private boolean retainingInstance;
	/**
	 * showingTrackInfo is true while dialog 2 is open and is cleared by its OK button and by
	 * cancel. gettingTrackInfo is the item whose info dialog 3 is fetching, and trackInfoTask is
	 * the running fetch, which onDestroy and the progress dialog's cancel stop.
	 */
	boolean showingTrackInfo;
	MetadataFetchTask trackInfoTask;
	AudioItem gettingTrackInfo;
	/**
	 * Compared with a live stream's link by isDifferentFromLast; a match makes onPrepareDialog
	 * skip the fetch and show the item with the empty info sentinel. It is persisted under the
	 * LastBad7Html key.
	 */
	volatile String lastBadHtml;
	/**
	 * A system sound request waiting for a permission. pendingPermissionRequest holds the context
	 * menu group (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex the playlist
	 * position; both are -1 when nothing is pending. They carry the request across the settings
	 * screen and the permission dialog.
	 */
	private int pendingTrackIndex = -1;
	private int pendingPermissionRequest = -1;

	// Last orientation reported
	private int lastRotation = -1;

	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Coloring and theming
	/////////////////////////////////////////////////////////////////////////////////////////////////

	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private int toolbarColor;
	/**
	 * True when Playlist.isExpandable reports that the resource track lists need expanding. It
	 * selects the manager load path in onCreate and onRestart and makes onStop save the playlist;
	 * otherwise the playlist is built straight from resources.
	 */
	private boolean playlistExpandable;

	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Services and receivers
	/////////////////////////////////////////////////////////////////////////////////////////////////

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheTask;
	private AudioCacheManager queuedRequest;

	/**
	 * needRefreshAction keeps the refresh menu item, and without it onCreateOptionsMenu removes
	 * the item. progressWhenReady records a spinner requested before the menu existed, which
	 * onCreateOptionsMenu starts once refreshMenuItem is found. Both flags are saved in instance
	 * state.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;

	private boolean cacheServiceBound;

	// Whether the current time text is visible during blinking
	private boolean indicatorVisible = false;

	/**
	 * Reconciles the activity and the service on connect. The service gets the activity's playlist
	 * when it has none or an empty one. When both hold the same playlist, the activity adopts the
	 * service's instance and pushes it into the adapter, so the row icons follow the service's
	 * state. A requested autoplay then runs, with autoPlayTrack taking precedence over
	 * autoPlayPending.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service)
		{
			final ServiceBinder binder = (ServiceBinder)service;
			// The service comes from the binder's serviceRef and can be null, which is why every
			// use below is guarded.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			// The controls are redrawn before the playlist sync below, so they show whatever the
			// service already holds.
			refreshPlaybackUi();

			// A service already paused on this playlist gets the same time blink that a Paused
			// state broadcast starts.
			if(audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
			{
				if(blinkTimer != null)
					blinkTimer.start();
			}

			// If we started a track while connecting then use the new playlist
			if(playlist != null && audioService != null)
			{
				final Playlist serviceList = audioService.getPlaylist();

				if(serviceList == null || serviceList.size() == 0)
				{
					// An empty or missing service list is replaced by the activity's, and the
					// retry count and autoplay flag are reset, as playTrackAt does before each
					// play.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					if(playlist.isSamePlaylist(serviceList))
					{
						// Both sides hold the same playlist, so the activity switches to the
						// service's object; the current index and player state are then shared
						// instead of kept in two copies.
						playlist = serviceList;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

						if(adapter != null)
							adapter.setPlaylist(serviceList);
					}
				}

				// autoPlayTrack is cleared after it plays, and autoPlayPending is cleared in both
				// branches, so each request plays at most once even if refreshPlaylistView runs
				// later.
				if(autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// The icons are refreshed because getShuffleMode and getRepeatMode fall back to the
			// service's modes when no saved preference is available.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			// Only the flag is cleared. audioService keeps its last reference, and
			// serviceBindRequested stays set until onStop.
			serviceBound = false;
		}
	};

	// A service connection used when trying to download or otherwise manipulate cached items
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service)
		{
			// On connect the cache service is pointed at audio_cache.dat and the activity's own
			// Audio599579_cache.dat is merged in; only then is a CacheSyncTask started, so the
			// sync runs after both calls. The task holds this activity and reads its fields from
			// its background thread.
			final ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeCache("Audio599579_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio599579.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			cacheServiceBound = false;
			// queuedRequest is dropped with the connection, while cacheService itself stays
			// assigned.
			queuedRequest = null;
		}
	};

	// Blinks the current time while playback is paused
	private RepeatingRunnable blinkTimer = new RepeatingRunnable(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				// Each tick shows the view if the flag is set, then flips the flag.
				// indicatorVisible starts false, so the first tick after a start hides the time,
				// the next tick shows it, and so on.
				if(indicatorVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				indicatorVisible = !indicatorVisible;
			}
		}
	});

	/**
	 * Reposts itself on the seek bar every 1000 ms while the service reports playing, so it stops
	 * on its own once playback ends. A position of -1 is written to the bar unchanged and shown as
	 * 0:00. A missing service or seek bar ends the loop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService == null)
				return;

			if(seekBar == null)
				return;

			int truncatedDuration = audioService.getPosition();
			if(truncatedDuration != -1)
			{
				seekBar.setProgress(truncatedDuration);
				setCurrentTimeText(formatTimeFor(truncatedDuration));
			}
			else
			{
				seekBar.setProgress(truncatedDuration);
				setCurrentTimeText("0:00");
			}

			if(audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000L);
		}
	};

	/**
	 * Lower-cases the literal, giving audio_event.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Action bar setup
	/////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With the share action on, the share item is pinned to the toolbar and given the share
		// icon; with it off, the item is removed from the menu.
		if(shareActionEnabled)
		{
			// The share action item should always show as action
			MenuItem shareItem = menu.findItem(R.id.share);

			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// refreshMenuItem is kept only while the refresh action is wanted, so startRefreshSpinner
		// and stopRefreshSpinner have a target. A spinner requested before this point starts now.
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressWhenReady)
				startRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		// Ticks the submenu entries that match the current modes each time the menu opens:
		// SEQUENTIAL checks shuffle_mode_off, and any other shuffle mode checks shuffle_mode_on.
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if(shuffleItem != null)
		{
			final SubMenu shuffleMenu = shuffleItem.getSubMenu();

			if(shuffleMenu != null)
			{
				final Playlist.ShuffleMode mode = getShuffleMode();
				final MenuItem sameAsPlaylistMenuItem = shuffleMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);

				if(sameAsPlaylistMenuItem != null)
					sameAsPlaylistMenuItem.setChecked(true);
			}
		}

		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if(repeatItem != null)
		{
			final SubMenu repeatMenu = repeatItem.getSubMenu();

			if(repeatMenu != null)
			{
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatMenuItemId = R.id.repeat_mode_off;

				// ONE_TRACK maps to repeat_mode_single and ALL_TRACKS to repeat_mode_all; OFF and
				// any other mode keep repeat_mode_off.
				switch(repeatMode)
				{
					case ONE_TRACK:
						repeatMenuItemId = R.id.repeat_mode_single;
					break;

					case ALL_TRACKS:
						repeatMenuItemId = R.id.repeat_mode_all;
					break;

					default: // Keep default
					break;
				}

				final MenuItem foundRepeatMenuItem = repeatMenu.findItem(repeatMenuItemId);

				if(foundRepeatMenuItem != null)
					foundRepeatMenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem)
	{
		boolean handled = false;

		final int id = menuItem.getItemId();
		switch(id)
		{
			case R.id.share:
			{
				// When the service holds a track, the share text is listening_to with its title,
				// unless the title is empty or equals no_track, plus the link when the item allows
				// it. Without a service track, the activity playlist's current item goes through
				// buildNowPlayingText. An empty result falls back to the app name.
				String text = "";

				if(audioService != null && audioService.hasTrack())
				{
					final String nowPlayingTitle = audioService.getTitle();

					if(nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, nowPlayingTitle);

					final AudioItem item = audioService.getCurrentItem();

					if(item != null && item.isUrlVisible())
					{
						if(text.length() > 0)
							text += " ";

						text += item.url;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
					text = buildNowPlayingText(playlist.getCurrentItem());

				if(text.length() == 0)
					text = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));

				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
			}
			handled = true;
			break;

			// Stop is sent as an intent through startService, the same way the control buttons
			// talk to the service.
			case R.id.stop:
				if(audioService != null)
				{
					final Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio599579.this, audioService.getClass());
					startService(serviceIntent);
				}
			handled = true;
			break;

			// The shuffle entries leave handled false, so after the mode is set the item also goes
			// to the base class.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

			// The repeat entries act only when a playlist exists; with none, the item falls
			// through to the base class.
			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			break;

			// Refresh saves the list position, then asks the manager to expand the playlist again.
			// The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
			break;

			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			break;

			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			break;

			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			break;
		}

		if(handled)
			return true;

		return super.onOptionsItemSelected(menuItem);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Dialogs
	/////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		// Dialog ids: 2 is the track info box, and 3 is the indeterminate progress shown while
		// info is fetched.
		switch(id)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView, so onPrepareDialog and
				// onSaveInstanceState can reach its fields and its scroll view.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(final DialogInterface dialog,
												final int id)
							{
								// Closing the dialog by button or by cancel clears
								// showingTrackInfo, so a saved state no longer asks to reopen it.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(final DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();
				return dialog;
			}

			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						// Cancelling the progress stops the fetch and removes dialog 3, so the
						// next showDialog(3) builds a fresh dialog and prepares it again.
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});

				return dialog;
			}
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
			case 2:
			{
				// Dialog 2 is filled only while showingTrackInfo is set. The artist, album, year,
				// shoutcast and description sections each show their heading, divider line and
				// text when the field is non-empty, and hide all three with GONE otherwise. The
				// title falls back to track_has_no_title.
				if(showingTrackInfo && trackInfoView != null)
				{
					TextView trackInfoTitleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);

					if(trackInfoTitleTextView != null)
						trackInfoTitleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
								: getString(R.string.track_has_no_title));

					View trackInfoArtistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView trackInfoArtistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if(trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if(trackInfoArtistHeadingView != null)
							trackInfoArtistHeadingView.setVisibility(View.VISIBLE);

						if(trackInfoArtistLine != null)
							trackInfoArtistLine.setVisibility(View.VISIBLE);

						if(trackInfoArtistTextView != null)
						{
							trackInfoArtistTextView.setText(trackInfoArtist);
							trackInfoArtistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(trackInfoArtistHeadingView != null)
							trackInfoArtistHeadingView.setVisibility(View.GONE);

						if(trackInfoArtistLine != null)
							trackInfoArtistLine.setVisibility(View.GONE);

						if(trackInfoArtistTextView != null)
							trackInfoArtistTextView.setVisibility(View.GONE);
					}

					View trackInfoAlbumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
					TextView trackInfoAlbumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if(trackInfoAlbumHeadingView != null)
							trackInfoAlbumHeadingView.setVisibility(View.VISIBLE);

						if(trackInfoAlbumLine != null)
							trackInfoAlbumLine.setVisibility(View.VISIBLE);

						if(trackInfoAlbumTextView != null)
						{
							trackInfoAlbumTextView.setText(trackInfoAlbum);
							trackInfoAlbumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(trackInfoAlbumHeadingView != null)
							trackInfoAlbumHeadingView.setVisibility(View.GONE);

						if(trackInfoAlbumLine != null)
							trackInfoAlbumLine.setVisibility(View.GONE);

						if(trackInfoAlbumTextView != null)
							trackInfoAlbumTextView.setVisibility(View.GONE);
					}

					View trackInfoYearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
					TextView trackInfoYearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

					if(trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if(trackInfoYearHeadingView != null)
							trackInfoYearHeadingView.setVisibility(View.VISIBLE);

						if(trackInfoYearLine != null)
							trackInfoYearLine.setVisibility(View.VISIBLE);

						if(trackInfoYearTextView != null)
						{
							trackInfoYearTextView.setText(trackInfoYear);
							trackInfoYearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(trackInfoYearHeadingView != null)
							trackInfoYearHeadingView.setVisibility(View.GONE);

						if(trackInfoYearLine != null)
							trackInfoYearLine.setVisibility(View.GONE);

						if(trackInfoYearTextView != null)
							trackInfoYearTextView.setVisibility(View.GONE);
					}

					View trackInfoShoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView trackInfoShoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if(trackInfoShoutcastHeadingView != null)
							trackInfoShoutcastHeadingView.setVisibility(View.VISIBLE);

						if(trackInfoShoutcastLine != null)
							trackInfoShoutcastLine.setVisibility(View.VISIBLE);

						if(trackInfoShoutcastTextView != null)
						{
							trackInfoShoutcastTextView.setText(trackInfoShoutcast);
							trackInfoShoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(trackInfoShoutcastHeadingView != null)
							trackInfoShoutcastHeadingView.setVisibility(View.GONE);

						if(trackInfoShoutcastLine != null)
							trackInfoShoutcastLine.setVisibility(View.GONE);

						if(trackInfoShoutcastTextView != null)
							trackInfoShoutcastTextView.setVisibility(View.GONE);
					}

					View trackInfoDescriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView trackInfoDescriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

					if(trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if(trackInfoDescriptionHeadingView != null)
							trackInfoDescriptionHeadingView.setVisibility(View.VISIBLE);

						if(trackInfoDescriptionLine != null)
							trackInfoDescriptionLine.setVisibility(View.VISIBLE);

						if(trackInfoDescriptionTextView != null)
						{
							trackInfoDescriptionTextView.setText(trackInfoDescription);
							trackInfoDescriptionTextView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if(scrollView != null)
							{
								// The scroll is posted so it runs after the new text has been laid
								// out. trackInfoScrollY is 0 for a fresh dialog and the saved
								// offset after recreation.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if(trackInfoDescriptionHeadingView != null)
							trackInfoDescriptionHeadingView.setVisibility(View.GONE);

						if(trackInfoDescriptionLine != null)
							trackInfoDescriptionLine.setVisibility(View.GONE);

						if(trackInfoDescriptionTextView != null)
							trackInfoDescriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;

			case 3:
			{
				// Preparing dialog 3 is what starts the fetch, so each showDialog(3) begins
				// loading info for gettingTrackInfo. Live streams use HtmlMetadataTask, asset
				// tracks an AssetMetadataTask on an opened descriptor, and other tracks a
				// FileMetadataTask on the link.
				final AudioItem item = gettingTrackInfo;

				if(item != null)
				{
					if(item.mediaType.isLiveStream())
					{
						// A live stream is fetched only when its link differs from
						// lastBadHtml. Otherwise the none sentinel shows the item without
						// fetching. A null link never fetches.
						if(isDifferentFromLast(item.url))
						{
							gettingTrackInfo = item;
							final HtmlMetadataTask fetchTask = new HtmlMetadataTask(new Audio599579_TrackInfoLoadListener(this, item));
							trackInfoTask = fetchTask;
							fetchTask.execute(item.url);
						}
						else
							showTrackInfo(item, AudioItemInfo.empty()); // Use sentinel to avoid fetching again
					}
					else
					{
						gettingTrackInfo = item;

						final TrackInfoCallback callback = new Audio599579_TrackInfoDialogListener(this, item);

						// Tracks marked as assets get an asset file descriptor and not a URL
						// Everything else gets a URL
						if(item.isAsset())
						{
							final AssetMetadataTask assetTask = new AssetMetadataTask(callback);
							trackInfoTask = assetTask;

							try
							{
								// Prefix track URL with custom folder if set
								String trackUrl = item.url;
								// Example: folder music and link a.mp3 open music/a.mp3, while a
								// null or empty folder opens the link unchanged. Without a
								// playlist, the Playlist.ASSET_FOLDER constant is used as the
								// folder.
								String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;

								if(folder != null && !"".equals(folder))
									trackUrl = folder + "/" + trackUrl;

								assetTask.execute(getAssets().openFd(trackUrl));
							}
							catch(final IOException e)
							{
								// When the asset cannot be opened, the fetch state is cleared and
								// the fallback runnable is posted to the main handler.
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfo = null;

								if(mainHandler != null)
								{
									mainHandler.post(new Audio599579_TrackInfoFallbackRunnable(this, item));
								}
							}
						}
						else
						{
							final FileMetadataTask fileTask = new FileMetadataTask(callback);
							trackInfoTask = fileTask;
							fileTask.execute(item.url);
						}
					}
				}
				else
				{
					// There is no item to fetch, for example when the dialog is prepared after its
					// item was cleared, so the error runnable is posted instead.
					if(mainHandler != null)
					{
						mainHandler.post(new Audio599579_TrackInfoErrorRunnable(this));
					}
				}
			}
			break;
		}
	}

	/** Forgets the finished fetch and blanks the track info fields. */
	void clearTrackInfo()
	{
		trackInfoTask = null;
		gettingTrackInfo = null;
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
	void updateTrackInfoViews()
	{
	}

	/** A newly opened track info dialog starts at the top. */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Finishes a fetch. The task fields are cleared at once, and the dialog work is posted to
	 * mainHandler, so it runs on that handler's thread whichever thread calls this. Dialog 3 is
	 * removed, the fields are set, and dialog 2 is shown.
	 */
	void showTrackInfo(final AudioItem item, final AudioItemInfo info)
	{
		trackInfoTask = null;
		gettingTrackInfo = null;

		if(mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					// The sentinel is recognised by identity with AudioItemInfo.empty(), the same
					// as a null info. Both show only the item title and no shoutcast block.
					if(info == null || info == AudioItemInfo.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						final String eol = System.getProperty("line.separator");
						// With now-playing text, the title becomes the item title, two line
						// separators and that text. The shoutcast block has five lines: online or
						// offline status (offline when onlineStatus is 0), current over total
						// listeners, peak, maximum and bitrate.
						trackInfoTitle = info.getNowPlayingText().length() > 0 ? item.title + eol + eol + info.getNowPlayingText() : item.title;
						String shoutcastStatus = getString(info.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
						String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners) + eol;
						String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners) + eol;
						String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners) + eol;
						String bitRate = getString(R.string.metadata_bitrate, info.bitrate);

						trackInfoShoutcast = shoutcastStatus + currentListeners + peakListeners + maxListeners + bitRate;
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// Artist, album and year are blanked here, the description comes from the item
					// itself, and the dialog starts scrolled to the top.
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLast(item.url);
				}
			});
		}
	}

	/**
	 * primaryColor -1 means take the accent from the theme's toolbar_theme attribute; if that
	 * attribute does not resolve, the previous primaryColor stays. secondaryColor starts as the
	 * primary and is replaced by the theme's icon colour when the attribute resolves. Play, pause,
	 * previous, next and both time texts use the primary colour. The shuffle and repeat indicators
	 * use the secondary, which updateShuffleIcon and updateRepeatIcon switch to the primary for
	 * active modes.
	 */
	private void setDynamicThemeColors(int primaryColor)
	{
		if(primaryColor == -1)
		{
			final int themeColorId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

			if(themeColorId != 0)
			{
				primaryColor = ThemeUtils.extractAccentColor(ThemeUtils.getThemeColors(this, themeColorId));
				this.primaryColor = primaryColor;
			}
		}
		else
			this.primaryColor = primaryColor;

		secondaryColor = this.primaryColor;
		final int themeColorId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

		if(themeColorId != 0)
			secondaryColor = ThemeUtils.extractIconColor(ThemeUtils.getThemeColors(this, themeColorId), this.primaryColor);

		// Set colors of all UI elements
		final ImageView playButton = (ImageView)findViewById(R.id.play);

		if(playButton != null)
			playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

		final ImageView pauseButton = (ImageView)findViewById(R.id.pause);

		if(pauseButton != null)
			pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

		final TextView trackTitle = (TextView)findViewById(R.id.track_title);

		if(trackTitle != null)
			trackTitle.setTextColor(this.primaryColor);

		final TextView currentTime = (TextView)findViewById(R.id.time_current);

		if(currentTime != null)
			currentTime.setTextColor(this.primaryColor);

		final ImageView previousIndicator = (ImageView)findViewById(R.id.prev);

		if(previousIndicator != null)
			previousIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

		final ImageView nextIndicator = (ImageView)findViewById(R.id.next);

		if(nextIndicator != null)
			nextIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

		final ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);

		if(shuffleIndicator != null)
			shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

		if(repeatIndicator != null)
			repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		final TextView totalTime = (TextView)findViewById(R.id.time_total);

		if(totalTime != null)
			totalTime.setTextColor(this.primaryColor);
	}

	/**
	 * True only for a non-null link that differs from lastBadHtml; while lastBadHtml is null,
	 * every non-null link counts as different.
	 */
	private boolean isDifferentFromLast(final String link)
	{
		return link != null && !link.equals(lastBadHtml);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio599579_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Allow this activity to be accessible from above activities
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The activity is reachable from parent screens only while the static checker reports the
		// material theme as active.
		return parentReachability.isThemeActive(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Reads the name written by setRepeatMode and defaults to OFF when the key is absent. It
	 * returns null only when getPrefs returns null, and getRepeatMode then falls back to the
	 * playlist or the service.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		final SharedPreferences prefs = getPrefs();

		if(prefs != null)
			return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		return null;
	}

	/**
	 * Same scheme under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		final SharedPreferences prefs = getPrefs();

		if(prefs != null)
			return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		return null;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
	{
		switch(requestCode)
		{
			case REQUEST_WRITE_SETTINGS_PERMISSION:
			{
				// The right is checked again on return instead of reading resultCode. If it was
				// granted, the pending group and index continue into the storage step; otherwise
				// both are cleared.
				if(canWriteSettings())
				{
					if(pendingPermissionRequest != -1 && pendingTrackIndex != -1)
					{
						setSoundAfterPermission(pendingPermissionRequest, pendingTrackIndex);
					}
				}
				else
				{
					// WRITE_SETTINGS permission denied
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view)
	{
		if(view == null)
			return;

		final int id = view.getId();

		// Play hands the activity's playlist to the service, resets retries and starts the current
		// index, or 0 without a playlist, as player type 0.
		if(id == R.id.play)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio599579.this, audioService.getClass());
				serviceIntent.putExtra("com.dorvezo.cnco.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.dorvezo.cnco.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if(id == R.id.pause)
		{
			if(audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio599579.this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio599579.this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if(id == R.id.prev)
		{
			// Previous and next go to the service only when it holds this playlist. Otherwise they
			// move the activity playlist's cursor and redraw the rows so the current-track icon
			// follows, or show a toast when there is no playlist.
			if(isPlayingCurrentPlaylist())
			{
				Intent serviceIntent = new Intent(audioService.getPrevAction(), null, Audio599579.this, audioService.getClass());
				startService(serviceIntent);
			}
			else
			{
				if(playlist != null)
				{
					playlist.previous();

					// Change the icon for the track
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.next)
		{
			if(isPlayingCurrentPlaylist())
			{
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, Audio599579.this, audioService.getClass());
				startService(serviceIntent);
			}
			else
			{
				if(playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					// Change the icon for the track
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.indicator_shuffle)
		{
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE. The repeat button cycles
			// OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each change shows a toast naming the new
			// mode.
			final Playlist.ShuffleMode mode = getShuffleMode();
			String toastText;

			if(mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
				toastText = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(newMode, toastText);
			}
			else
			{
				final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
				toastText = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(newMode, toastText);
			}
		}
		else if(id == R.id.indicator_repeat)
		{
			final Playlist.RepeatMode mode = getRepeatMode();
			String toastText;

			switch(mode)
			{
				case OFF:
				{
					final Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
					toastText = getString(R.string.repeating_current_song);
					setRepeatMode(newMode, toastText);
				}
				break;

				case ONE_TRACK:
				{
					final Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
					toastText = getString(R.string.repeating_all_songs);
					setRepeatMode(newMode, toastText);
				}
				break;

				case ALL_TRACKS:
				{
					final Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
					toastText = getString(R.string.repeat_is_off);
					setRepeatMode(newMode, toastText);
				}
				break;

				default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem)
	{
		// The menu item id is the playlist position the entry was built for, and the group id is
		// the action.
		final int playlistPosition = menuItem.getItemId();

		// Check for NO_ID (-1)
		if(playlistPosition == -1)
			return super.onContextItemSelected(menuItem);

		final int groupId = menuItem.getGroupId();

		// Groups 1 to 4 and 6 are added in onCreateItemContextMenu, and groups 11 to 19 by
		// CacheMenuItems from there.
		switch(groupId)
		{
			case 1:
				// Each sound group needs two rights. Write settings is requested through the
				// settings screen when missing; storage is then handled in
				// setSoundAfterPermission.
				if(ringtoneEnabled)
				{
					if(canWriteSettings())
					{
						// Update ringtone immediately
						setSoundAfterPermission(1, playlistPosition);
					}
					else
					{
						// Request permission to write system settings (and update ringtone)
						requestWriteSettingsThenSet(1, playlistPosition);
					}
				}
			break;

			case 2:
				if(notificationEnabled)
				{
					if(canWriteSettings())
					{
						setSoundAfterPermission(2, playlistPosition);
					}
					else
					{
						// Request permission to write system settings (and update notification sound)
						requestWriteSettingsThenSet(2, playlistPosition);
					}
				}
			break;

			case 3:
				if(alarmEnabled)
				{
					if(canWriteSettings())
					{
						setSoundAfterPermission(3, playlistPosition);
					}
					else
					{
						// Request permission to write system settings (and update alarm sound)
						requestWriteSettingsThenSet(3, playlistPosition);
					}
				}
			break;

			// Shares the row's item as text from buildNowPlayingText, falling back to the app
			// name, or shows a toast when the playlist or the item is missing.
			case 4:
				if(shareEnabled)
				{
					Intent intent = null;

					if(playlist != null)
					{
						final AudioItem item = playlist.getItem(playlistPosition);

						if(item != null)
						{
							String text = buildNowPlayingText(item);

							if(text.length() == 0)
								text = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if(intent != null)
						startActivity(intent);
				}
			break;

			// Track info is requested by recording the item and showing dialog 3, whose
			// preparation starts the fetch.
			case 6:
				if(playlist != null)
				{
					AudioItem item = playlist.getItem(playlistPosition);

					if(item != null)
					{
						gettingTrackInfo = item;
						showDialog(3);
					}
				}
			break;

			case 11:
				// Download the track and play it when the download completes
				if(playlist != null)
				{
					final AudioItem item = playlist.getItem(playlistPosition);

					if(item != null && item.isDownloadable() && !item.mediaType.isLiveStream())
					{
						// Download-then-play builds a PLAY intent for AudioService with the
						// position, playlist id, manager action prefix and title, plus a
						// PendingIntent for loading the saved playlist file. Each PendingIntent
						// gets its own RequestCodes.next() value, so that PendingIntents whose
						// intents differ only in extras do not collapse into one.
						final int requestCode = RequestCodes.next();
						final Playlist currentPlaylist = playlist;
						final String title = item.title;

						final Intent playIntent = new Intent("com.dorvezo.cnco.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dorvezo.cnco.extra.TRACK_INDEX", playlistPosition);
						playIntent.putExtra("com.dorvezo.cnco.extra.PLAYER_TYPE", 0);

						if(currentPlaylist != null)
							playIntent.putExtra("com.dorvezo.cnco.extra.PLAYLIST_ID", currentPlaylist.id);

						playIntent.putExtra("com.dorvezo.cnco.extra.PLAYLIST_MANAGER_PREFIX", Audio599579_PlaylistManager.getActionPrefix());

						if(title != null && !title.isEmpty())
							playIntent.putExtra("com.dorvezo.cnco.extra.TITLE", title);

						final Intent loadIntent = Audio599579_PlaylistManager.createLoadIntent(this, "Audio599579_playlist.json");
						playIntent.putExtra("com.dorvezo.cnco.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if(autoplayIntent != null)
						{
							// A bound cache service downloads directly. Otherwise the cache
							// service is started with a DOWNLOAD intent carrying the link, the
							// autoplay flag and the PendingIntent.
							if(cacheService != null)
								cacheService.downloadItem(item.url, false, true, autoplayIntent);
							else
							{
								final Intent downloadIntent = new Intent("com.dorvezo.cnco.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dorvezo.cnco.extra.FROM_URI", item.url);
								downloadIntent.putExtra("com.dorvezo.cnco.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dorvezo.cnco.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			break;

			case 12:
				// Download the track
				if(playlist != null)
				{
					final AudioItem item = playlist.getItem(playlistPosition);

					if(item != null && item.isDownloadable() && !item.mediaType.isLiveStream())
					{
						// A plain download uses the same two routes, with autoplay false and no
						// PendingIntent.
						if(cacheService == null)
						{
							final Intent downloadIntent = new Intent("com.dorvezo.cnco.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dorvezo.cnco.extra.FROM_URI", item.url);
							downloadIntent.putExtra("com.dorvezo.cnco.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
							cacheService.download(item.url);
					}
				}
			break;

			case 13:
				// Cancel the download
				if(playlist != null && cacheService != null)
				{
					final AudioItem item = playlist.getItem(playlistPosition);

					if(item != null)
						cacheService.cancelDownload(item.url);
				}
			break;

			case 14:
			case 15:
				playTrackAt(playlistPosition);
				getEventName();
				getActivityTitleForAnalytics();
			break;

			// Pause and stop act only when the service holds this playlist and the position is
			// playable; retries and autoplay are reset first.
			case 16:
				// Pause the track
				if(audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(playlistPosition))
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			break;

			case 17:
				// Stop the track
				if(audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(playlistPosition))
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			break;

			case 18:
				// Rewind the track
				if(audioService != null && playlist != null)
				{
					// Rewind seeks the service to 0 when it plays this playlist and also zeroes
					// the cached progress. For another playlist, only the cached progress is
					// reset. The rows are redrawn only when something changed.
					boolean changed = false;

					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(playlistPosition))
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if(cacheService != null)
							cacheService.setProgress(playlist.getUrl(playlistPosition), 0);

						changed = true;
					}
					else if(cacheService != null)
					{
						cacheService.setProgress(playlist.getUrl(playlistPosition), 0);
						changed = true;
					}

					if(changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			break;

			case 19:
				// Delete the cached file
				if(playlist != null)
				{
					final AudioItem item = playlist.getItem(playlistPosition);

					if(item != null)
					{
						// Deleting uses the same split as downloading: call the bound cache
						// service, or start it with a DELETE intent.
						if(cacheService == null)
						{
							final Intent deleteIntent = new Intent("com.dorvezo.cnco.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.dorvezo.cnco.extra.FROM_URI", item.url);
							startService(deleteIntent);
						}
						else
							cacheService.deleteItem(item.url);
					}
				}
			break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		// Any listed group counts as handled, even when its guard prevented the action.
		return true;
	}

	private boolean canWriteSettings()
	{
		// Below API level M there is no runtime write-settings check, so the right is assumed to
		// be held.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);

		return true;
	}

	private boolean hasPhoneRadio()
	{
		final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// A device without a TelephonyManager is treated as having a phone radio; only
		// PHONE_TYPE_NONE reports none.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void requestWriteSettingsThenSet(final int type, final int currentItemIndex)
	{
		// The request is stored before the dialog opens, so onActivityResult can continue it. OK
		// opens the write-settings screen for this package. Cancel, any other button, or
		// dismissing the dialog clears the pending pair.
		pendingPermissionRequest = type;
		pendingTrackIndex = currentItemIndex;

		final String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
					break;

					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						i.setData(Uri.parse("package:com.dorvezo.cnco"));
						startActivityForResult(i, REQUEST_WRITE_SETTINGS_PERMISSION);
					}
					break;

					default:
					{
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(final DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener)
	{
		// One listener serves both buttons, which it tells apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Views are inflated and wired, state is restored and the launch intent is read before the
		// playlist is loaded or built. The order matters because refreshPlaylistView, reached from
		// the static build, uses autoPlayTrack.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio599579_activity_title);

		// This inflates the music controls
		ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);

		if(controlStub != null)
		{
			controlStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated controls keep the id set in their own layout instead of
			// taking one from the stub.
			controlStub.setInflatedId(View.NO_ID);

			View controlView = controlStub.inflate();

			if(controlView == null)
				controlStub.setVisibility(View.GONE);
		}

		// The buttons are looked up after the stub has been inflated, and each one is wired only
		// if found.
		if(playBtn == null)
			playBtn = (ImageButton)findViewById(R.id.play);

		if(playBtn != null)
			playBtn.setOnClickListener(this);

		if(pauseBtn == null)
			pauseBtn = (ImageButton)findViewById(R.id.pause);

		if(pauseBtn != null)
			pauseBtn.setOnClickListener(this);

		ImageButton prevBtn = (ImageButton)findViewById(R.id.prev);
		if(prevBtn != null)
			prevBtn.setOnClickListener(this);

		ImageButton nextBtn = (ImageButton)findViewById(R.id.next);
		if(nextBtn != null)
			nextBtn.setOnClickListener(this);

		ImageButton shuffleBtn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleBtn != null)
			shuffleBtn.setOnClickListener(this);

		ImageButton repeatBtn = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatBtn != null)
			repeatBtn.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(themeId == -1)
			themeId = AppInfo.getColorStyle(this);

		boolean getTrackInfo;

		// Restore instance state
		if(savedInstanceState != null)
		{
			// getTrackInfo is true when the saved state had the info dialog open or a fetch
			// pending; it later sets the playlist load age to 0 instead of a day.
			getTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = getTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			if(gettingTrackInfo != null)
				getTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// A restored status text is put back into the title view.
			if(statusText != null)
				setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			getTrackInfo = false;

		final Intent activityIntent = getIntent();

		if(activityIntent != null && savedInstanceState == null)
		{
			// -1 means no track was requested. A recreated screen does not ask again.
			autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
			activityIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the playlist is not being loaded by the manager then we need to load it
		if(!Audio599579_PlaylistManager.isLoadingOrExpanding(this))
		{
			// The manager is idle, so this activity starts the load itself, or for a static list
			// builds it from the four resource arrays and renders it at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio599579_track_types, R.array.Audio599579_track_files);

			if(playlistExpandable)
			{
				// Mark the refresh action as being needed
				needRefreshAction = true;

				// Load the saved playlist; it expires after a day unless track info is being shown
				long expirationInMilliseconds = (!showingTrackInfo && !getTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(expirationInMilliseconds);
			}
			else
			{
				// Playlist is static so create from resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio599579/playlist_2";

				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio599579_track_files,
					R.array.Audio599579_track_titles,
					R.array.Audio599579_track_descriptions,
					R.array.Audio599579_track_types);

				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.playlistId = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// A load already under way is left alone. On a fresh start the expandable flags are
			// computed here; after recreation they come from the saved state.
			if(savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio599579_track_types, R.array.Audio599579_track_files);
			}

			// The playlist manager is expanding the playlist, so show the refresh spinner
			if(Audio599579_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}

		// Suggest this activity for media volume keys
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Check for initial rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if(display != null)
			lastRotation = display.getRotation();

		// Theme colours are applied with -1 until onToolbarSwatchReady supplies real ones.
		setDynamicThemeColors(-1);
	}

	// Called when an ad is available with a delay to avoid blocking UI while the activity
	// is still decoding
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// A running fetch is cancelled and its references are dropped before the activity goes
		// away.
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfo = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position)
	{
		// Entries are added only for a valid position. The group id selects the action and the
		// item id carries the position back to onContextItemSelected. The ringtone entry also
		// needs a phone radio.
		if(playlist != null && playlist.isValidIndex(position))
		{
			final AudioItem item = playlist.getItem(position);

			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if(ringtoneEnabled && hasPhoneRadio())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

			if(notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

			if(alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if(shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			CacheMenuItems.add(menu, position, playlist, audioService, cacheService);
		}
	}

	@Override
	public final void onItemClick(final int position)
	{
		// Negative positions are ignored.
		if(position < 0)
			return;

		// Always play regardless of whether it is currently playing
		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The scroll position and the current track are saved on every pause, so
		// restoreListPosition can return to them.
		saveListPosition();
		retainingInstance = false;
	}

	private void playTrackAt(final int position)
	{
		// The cursor moves before the service check, so even without a service the list's current
		// index follows the tap.
		if(playlist != null)
			playlist.setCurrentIndex(position);

		AudioItem item = null;
		// The item is looked up through the adapter. A missing item or service ends the call after
		// the cursor move.
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

		if(adapter != null)
			item = (AudioItem)adapter.getItem(position);

		if(item == null || audioService == null)
			return;

		// Copy the full playlist to the service so that tracks can be advanced
		audioService.setPlaylist(playlist);
		audioService.retryCount = 0;
		audioService.setAutoPlay(false);

		Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio599579.this, audioService.getClass());
		serviceIntent.putExtra("com.dorvezo.cnco.extra.TRACK_INDEX", position);
		startService(serviceIntent);

		// Set to null to force a refresh
		trackTitleView = null;

		// When the service is not bound yet, the same play intent is used to bind, and
		// onServiceConnected then redraws; otherwise the controls are redrawn now.
		if(!serviceBound)
		{
			serviceBindRequested = true;
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
			refreshPlaybackUi();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		// The request code is the sound group from setSoundAfterPermission. A grant calls
		// setAsSound with the sound type: groups 1 and 2 keep their number, and group 3 becomes
		// type 4, the alarm in getSoundTypeLabel. The pending pair is cleared whatever the
		// outcome.
		switch(requestCode)
		{
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, 1);
			break;

			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, 2);
			break;

			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, 4);
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on return. EXPANDED expands again, SAVED reloads
		// with a one-day limit, and any other status does nothing.
		if(playlistExpandable)
		{
			AdLoader.resume();

			// Expand the playlist again if the last one was expanded, or reload the saved one
			final PlaylistStatus loadStatus = Audio599579_PlaylistManager.loadStatus(this);

			if(loadStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(loadStatus == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining this instance; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The scroll offset is read from the live dialog only while it is open; otherwise no
		// offset is saved and onCreate restores 0.
		if(gettingTrackInfo != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if(showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// The fields are written even when null, and onCreate reads them back with getString.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// streamMode is re-read from PodcastPreferences on each start.
		streamMode = PodcastPreferences.getPlayerType(this);

		// Binding uses a START intent with player type 0, once per start cycle; onServiceConnected
		// then does the playlist handover.
		if(!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.dorvezo.cnco.audio.action.START", null, Audio599579.this, AudioService.class);
			serviceIntent.putExtra("com.dorvezo.cnco.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if(!cacheServiceBound)
		{
			bindService(new Intent("com.dorvezo.cnco.AudioCache.action.START", null, Audio599579.this, AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when absent, so repeated starts do not
		// register it twice; onStop unregisters the receivers and nulls them.
		if(audioServiceReceiver == null)
		{
			// Set the filter to only match audio service broadcasts
			IntentFilter filter = new IntentFilter("com.dorvezo.cnco.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvezo.cnco.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvezo.cnco.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvezo.cnco.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvezo.cnco.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if(audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if(setRingtoneReceiver == null)
		{
			// Set the filter to only match set ringtone actions
			IntentFilter filter = new IntentFilter("com.dorvezo.cnco.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvezo.cnco.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if(setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if(playlistManagerReceiver == null)
		{
			// Set the filter to only match playlist manager broadcasts
			IntentFilter filter = new IntentFilter("com.dorvezo.cnco.Audio599579.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvezo.cnco.Audio599579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvezo.cnco.Audio599579.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvezo.cnco.Audio599579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvezo.cnco.Audio599579.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if(playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// May need to apply settings on top of an existing service
		refreshPlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Save the playlist if it is expandable and the manager is not already saving or expanding it
		if(playlistExpandable && !Audio599579_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// The sync task is cancelled before unbinding, since it reads cacheService and
		// audioService from its own thread.
		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both flags are reset so the next onStart binds again, also for a pending bind.
		if(serviceBound || serviceBindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if(cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		// Unregister service receiver
		if(audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister ringtone receiver
		if(setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister playlist manager receiver
		if(playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped so the next start looks them up again, and the refresh
		// spinner is taken down.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(final int headerColor, final int primaryColor)
	{
		// A header colour of -1 leaves the controls' background unchanged. The primary colour is
		// passed on in either case, and there -1 again means use the theme.
		if(headerColor != -1)
		{
			toolbarColor = headerColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

			if(layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		setDynamicThemeColors(primaryColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, final String toastText)
	{
		// The mode goes to the service, the playlist, the icon and the preferences, in that order.
		// commit writes the preference synchronously, and a toast follows only for non-empty text.
		if(audioService != null)
			audioService.setRepeatMode(mode);

		if(playlist != null)
			playlist.repeatMode = mode;

		// Update the repeat icon to reflect the current state
		updateRepeatIcon(mode);

		// Save mode in preferences
		final SharedPreferences prefs = getPrefs();

		if(prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if(toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Restores the list scroll position.
	 */
	private void restoreListPosition()
	{
		// Uses the activity's own preferences from getPreferences, not the getPrefs file. A
		// missing listIndex scrolls to 0.
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if(prefs != null)
		{
			final int listIndex = prefs.getInt("listIndex", 0);

			if(layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListPosition()
	{
		if(layoutManager != null)
		{
			// The first fully visible row is saved; -1, meaning no row is fully visible, becomes
			// 0. When a playlist exists, the player state name and the current index go into the
			// same commit.
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();

			if(first == -1)
				first = 0;

			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if(prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();

				if(editor != null)
				{
					editor.putInt("listIndex", first);

					if(playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void refreshPlaylistView()
	{
		if(recyclerView == null)
			return;

		// The adapter is created once and later only given the new playlist. The saved scroll
		// position is then restored.
		if(recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio599579));
		else
		{
			final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

			if(adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		// Play the requested track if specified
		if(playlist != null && audioService != null)
		{
			// A requested track plays only when the service is stopped, or paused on a different
			// playlist, so playback already on this list is not interrupted. autoPlayTrack is
			// cleared either way, and autoPlayPending asks for track 0 under the same rule.
			if(autoPlayTrack >= 0)
			{
				boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());

				if(audioService.isStopped() || (audioService.isPaused() && !sameAsService))
					playTrackAt(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else if(autoPlayPending)
			{
				boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());

				if(audioService.isStopped() || (audioService.isPaused() && !sameAsService))
					playTrackAt(0);
			}

			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// One preferences file holds both REPEAT_MODE and PLAYLIST_MODE.
		return getSharedPreferences("com.dorvezo.cnco.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// A saved preference wins. The playlist, then the service, then OFF are used only when no
		// preferences are available.
		Playlist.RepeatMode mode = loadSavedRepeatMode();

		if(mode == null)
		{
			if(playlist != null)
				mode = playlist.repeatMode;
			else if(audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Reconciles cache entries with files on disk and with the service's playback, on a background
	 * thread. Pinned items are marked incomplete when caching is off or the file is gone. Unpinned
	 * DOWNLOADED items become complete or NONE, and queued items restart when downloads are
	 * queued. The task returns whether anything changed, and onPostExecute then redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Audio599579 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(final Object... params)
		{
			boolean changed = false;

			// Synchronize the audio cache with the playlist and current player state
			if(activity.playlist != null && activity.cacheService != null)
			{
				boolean cachingEnabled = CacheSettings.isKeepCached();
				boolean autoDownload = CacheSettings.isDownloadQueued();

				if(activity.audioService != null)
				{
					boolean sameAsService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, the comparison item is
					// AudioItem.empty(); the sameAsService test before the status update keeps
					// such items out of that update anyway.
					AudioItem serviceItem = sameAsService ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();

					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if(item != null)
						{
							String link = item.url;
							boolean isServiceItem = item.matches(serviceItem);

							if(activity.cacheService.containsItem(link))
							{
								CacheItem cacheItem = activity.cacheService.getItem(link);

								if(cacheItem.pinned)
								{
									if(!cachingEnabled || !activity.isFileCached(cacheItem.fileName))
									{
										activity.cacheService.setItemComplete(link, false);
										changed = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if(cachingEnabled && activity.isFileCached(cacheItem.fileName))
										activity.cacheService.setItemComplete(link, true);
									else
										activity.cacheService.setItemStatus(link, CacheItem.CacheState.NONE);

									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued downloads are restarted; playback states of other tracks are reset
								if(autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									// Only downloadable, non-live items are restarted, the same
									// rule the download menu entries use.
									if(item.isDownloadable() && !item.mediaType.isLiveStream())
										activity.cacheService.download(item.url);
								}
								else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// Reset the state because the audio service is not playing this
									// or even the current playlist
									if(!sameAsService || !isServiceItem)
									{
										activity.cacheService.setItemStatus(link, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// Update the cache state of the currently playing item
							if(sameAsService && isServiceItem)
							{
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
										activity.cacheService.setItemStatus(link, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setItemStatus(link, CacheItem.CacheState.PLAYING);

									changed = true;
								}
								else if(activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(link, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else // There was no connection to the audio service
				{
					// Without a service connection only the file checks run, and playback states
					// are left untouched.
					int count = activity.playlist.size();

					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if(item != null)
						{
							String link = item.url;

							if(activity.cacheService.containsItem(link))
							{
								CacheItem cacheItem = activity.cacheService.getItem(link);

								if(cacheItem.pinned)
								{
									if(!cachingEnabled || !activity.isFileCached(cacheItem.fileName))
									{
										activity.cacheService.setItemComplete(link, false);
										changed = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if(cachingEnabled && activity.isFileCached(cacheItem.fileName))
										activity.cacheService.setItemComplete(link, true);
									else
										activity.cacheService.setItemStatus(link, CacheItem.CacheState.NONE);

									changed = true;
								}
							}
						}
					}
				}
			}
			else if(activity.playlist != null)
			{
				final AudioCacheService service = activity.cacheService;
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(final Object result)
		{
			// The Boolean from doInBackground is unboxed here. The rows are redrawn only for an
			// uncancelled task that changed something.
			Boolean changed = (Boolean)result;

			if(!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private boolean isFileCached(final String fileName)
	{
		// False for a null or empty name or an unbound cache service; otherwise the path given by
		// the cache service is checked on disk.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	private void setTrackTitle(final String title)
	{
		// statusText is updated first, so the text is kept even when the title view cannot be
		// found. The view is looked up lazily, which lets playTrackAt force a new lookup by
		// clearing it.
		statusText = title;

		if(trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if(trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setCurrentTimeText(final String text)
	{
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if(currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(final String text)
	{
		if(totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if(totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void stopBlinking()
	{
		// Stops the blink and leaves the time visible, but only once the time view has been found.
		if(blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Shows the pause button while the current playlist is playing, otherwise the play button
	private void updatePlayControls(final boolean playing)
	{
		// Playing alone is not enough: the pause button shows only when the service also holds
		// this playlist.
		final boolean showPause = playing && isPlayingCurrentPlaylist();

		if(playBtn == null)
			playBtn = (ImageButton)findViewById(R.id.play);

		if(playBtn != null)
		{
			if(showPause)
				playBtn.setVisibility(View.GONE);
			else
				playBtn.setVisibility(View.VISIBLE);
		}

		if(pauseBtn == null)
			pauseBtn = (ImageButton)findViewById(R.id.pause);

		if(pauseBtn != null)
		{
			if(showPause)
				pauseBtn.setVisibility(View.VISIBLE);
			else
				pauseBtn.setVisibility(View.GONE);
		}
	}

	private void showToast(final String text)
	{
		if(text != null && text.length() > 0)
		{
			// The single toast is created on first use with empty text and reused afterwards.
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if(toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Example: title "Song", artist "Band", album "Live" give "Song (Band, Live)", followed by the
	 * link for remote items. Without a title, the link alone is used. The result is wrapped in
	 * listening_to, or empty when there is neither.
	 */
	private String buildNowPlayingText(final AudioItem item)
	{
		String nowPlayingText = "";

		if(item != null)
		{
			if(item.title != null && item.title.length() > 0)
			{
				// Format now playing text so it looks like this:
				// Title (Artist, Album, Year) link
				final String title = item.title;
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;

				// hasBC, hasDJ and hasAPM are true for a non-empty artist, album and year. The
				// parenthesis lists only the present ones, comma-separated; for example, with
				// album Live and no artist or year, title Song becomes Song (Live).
				boolean hasBC = artist != null && artist.length() > 0;
				boolean hasDJ = album != null && album.length() > 0;
				boolean hasAPM = year != null && year.length() > 0;
				nowPlayingText = title;

				if(hasBC || hasDJ || hasAPM)
				{
					nowPlayingText += " (";

					if(hasBC)
					{
						nowPlayingText += artist;

						if(hasDJ)
							nowPlayingText += ", " + album;

						if(hasAPM)
							nowPlayingText += ", " + year;
					}
					else if(hasDJ)
					{
						nowPlayingText += album;

						if(hasAPM)
							nowPlayingText += ", " + year;
					}
					else if(hasAPM)
						nowPlayingText += year;

					nowPlayingText += ")";
				}

				// For items whose link is visible, the link is appended after a space.
				if(item.isUrlVisible())
				{
					if(nowPlayingText.length() > 0)
						nowPlayingText += " ";

					nowPlayingText += item.url;
				}
			}
			else if(item.url != null && item.url.length() > 0)
				nowPlayingText = item.url;
		}

		// Non-empty text is wrapped in listening_to. The empty string otherwise lets callers
		// substitute the app name.
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	private void setSoundAfterPermission(final int type, final int currentItemIndex)
	{
		// Second step of a sound request. The pair is stored again so onRequestPermissionsResult
		// can find the index, and the permission request uses the group as its code.
		pendingPermissionRequest = type;
		pendingTrackIndex = currentItemIndex;

		if(ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale should be shown, a confirm dialog explains first and OK requests
			// the permission with the stored group; Cancel, other buttons or dismissing clear the
			// pair. Otherwise the request goes out at once.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				final String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								// File save permission denied
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
							break;

							case DialogInterface.BUTTON_POSITIVE:
							{
								final String[] permissionNames = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
								ActivityCompat.requestPermissions(Audio599579.this, permissionNames, pendingPermissionRequest);
							}
							break;

							default:
							{
								// File save permission denied
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						// File save permission denied
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				final String[] permissionNames = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
				ActivityCompat.requestPermissions(this, permissionNames, type);
			}
		}
		else
		{
			// Permission is already available, so continue with setting the requested sound
			switch(type)
			{
				// With storage already granted, the sound is set now, with group 3 becoming type
				// 4, and the pair is cleared.
				case 1:
					setAsSound(currentItemIndex, 1);
				break;

				case 2:
					setAsSound(currentItemIndex, 2);
				break;

				case 3:
					setAsSound(currentItemIndex, 4);
				break;

				default:
				break;
			}

			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Checks, in order, mounted external storage, a valid item, not a live stream, and a phone
	 * radio for ringtones; each failure shows a toast naming the sound type and returns. The item,
	 * the playlist folder and the type then go to SetRingtoneService.
	 */
	private void setAsSound(final int currentItemIndex, final int type)
	{
		if(!isExternalStorageMounted())
		{
			final String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type));

			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;

		if(playlist != null)
		{
			if(playlist.isValidIndex(currentItemIndex))
				item = playlist.getItem(currentItemIndex);

			if(item != null)
			{
				if(item.mediaType.isLiveStream())
				{
					final String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type));

					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}

				// Ringtone requires a phone
				if(!hasPhoneRadio() && type == 1)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.dorvezo.cnco.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.dorvezo.cnco.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.dorvezo.cnco.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	private String getSoundTypeLabel(final int type)
	{
		// Types 1, 2 and 4 are the only ones with labels. Anything else, group 3 included, throws
		// IllegalArgumentException, which is why callers map group 3 to 4 first.
		switch(type)
		{
			case 4:
				return getString(R.string.alarm_sound);

			case 2:
				return getString(R.string.notification_sound);

			case 1:
				return getString(R.string.ringtone);
		}

		throw new IllegalArgumentException("Invalid type: " + type);
	}

	private void expandPlaylist()
	{
		// Sets a named playlist, built without resources and carrying the current modes, as the
		// manager's current playlist. It then sends EXPAND with the four resource array ids and
		// the JSON file name and asks the manager to save afterwards. The result comes back as a
		// PLAYLIST_EXPANDED or ERROR broadcast, and the spinner runs until then.
		final Intent intent = new Intent("com.dorvezo.cnco.Audio599579.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio599579_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		// Static playlists must have a name
		expander.name = "Audio599579/playlist_2";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();

		Audio599579_PlaylistManager.setCurrentPlaylist(expander.build());

		// Use track files from the resources
		intent.putExtra("com.dorvezo.cnco.PlaylistManager.extra.FILES_RES_ID", R.array.Audio599579_track_files);

		// Use track titles from the resources
		intent.putExtra("com.dorvezo.cnco.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio599579_track_titles);

		// Use track descriptions from the resources
		intent.putExtra("com.dorvezo.cnco.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio599579_track_descriptions);

		intent.putExtra("com.dorvezo.cnco.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio599579_track_types);
		intent.putExtra("com.dorvezo.cnco.PlaylistManager.extra.FILENAME", "Audio599579_playlist.json");
		intent.putExtra("com.dorvezo.cnco.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshSpinner();
	}

	private void loadPlaylist(final long expirationTimeInMillisecs)
	{
		// Asks the manager to load the saved JSON file within the given maximum age; onCreate
		// passes 0 while track info is pending and a day otherwise. The outcome arrives as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
		final Intent intent = new Intent("com.dorvezo.cnco.Audio599579.PlaylistManager.action.LOAD", null, this, Audio599579_PlaylistManager.class);
		intent.putExtra("com.dorvezo.cnco.PlaylistManager.extra.FILENAME", "Audio599579_playlist.json");

		intent.putExtra("com.dorvezo.cnco.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTimeInMillisecs);
		startService(intent);
	}

	private void savePlaylist()
	{
		final Intent intent = new Intent("com.dorvezo.cnco.Audio599579.PlaylistManager.action.SAVE", null, this, Audio599579_PlaylistManager.class);
		intent.putExtra("com.dorvezo.cnco.PlaylistManager.extra.FILENAME", "Audio599579_playlist.json");

		// The activity's playlist is set as the manager's current playlist before SAVE is sent.
		Audio599579_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True when the service holds this playlist, whether or not it is playing.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void refreshPlaybackUi()
	{
		// Get the seek bar
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		// The seek bar is looked up again on each call. With the service on this playlist, the bar
		// takes the track's duration as its maximum and the current position, the time texts are
		// set, and the progress updater starts when playing. Otherwise the controls reset to idle
		// with no_track and 0:00.
		if(seekBar != null)
		{
			if(audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if(audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// If the text of the view is unknown (like from a configuration change) then set it to the
					// current title
					if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getTitle());

					// Setup the progress indicator for the correct time
					int position = audioService.getPosition();
					String currentTime;

					if(position != -1)
					{
						seekBar.setProgress(position);
						currentTime = formatTimeFor(position);
					}
					else
					{
						seekBar.setProgress(0);
						currentTime = "0:00";
					}

					setCurrentTimeText(currentTime);

					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? formatTimeFor(duration) : "0:00");

					// Check the current player state
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
					seekBar.setProgress(0);

				// Listen for changes
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
					{
						// Only user drags seek, and only when the service holds this playlist; the
						// time text follows the thumb in either case.
						if(fromUser && audioService != null)
						{
							if(isPlayingCurrentPlaylist())
								audioService.seekTo(progress);

							setCurrentTimeText(formatTimeFor(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(final SeekBar seekBar)
					{}

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar)
					{}
				});

				updatePlayControls(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayControls(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				// Update the play icons
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private static String formatTimeFor(int truncatedDuration)
	{
		return TimeFormatter.format(truncatedDuration);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same precedence as getRepeatMode: the saved preference, then the playlist, the service
		// and SEQUENTIAL.
		Playlist.ShuffleMode mode = loadSavedShuffleMode();

		if(mode == null)
		{
			if(playlist != null)
				mode = playlist.shuffleMode;
			else if(audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		final ImageButton shuffleIndicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if(shuffleIndicatorButton != null)
		{
			// SEQUENTIAL and unknown modes get the shuffle drawable tinted with the secondary
			// colour. SHUFFLE keeps the drawable and takes the primary colour to mark it as on.
			switch(mode)
			{
				case SEQUENTIAL:
					shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;

				case SHUFFLE:
					shuffleIndicatorButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

				default:
					shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		final ImageView repeatIndicatorView = (ImageView)findViewById(R.id.indicator_repeat);

		if(repeatIndicatorView != null)
		{
			// OFF shows the plain repeat drawable in the secondary colour. ONE_TRACK shows the
			// repeat-one drawable and ALL_TRACKS the plain drawable, both in the primary colour.
			switch(mode)
			{
				case OFF:
				{
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				}
				break;

				case ONE_TRACK:
				{
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				}
				break;

				case ALL_TRACKS:
				{
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				}
				break;

				default:
				{
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, final String text)
	{
		// The activity list is shuffled for SHUFFLE, while SEQUENTIAL only changes the mode. The
		// service list then gets the same mode, the icon is updated and the mode is saved under
		// PLAYLIST_MODE, with a toast only for non-empty text.
		if(playlist != null)
		{
			playlist.shuffleMode = mode;

			if(mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		final Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;

		if(serviceList != null)
		{
			serviceList.shuffleMode = mode;

			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Shuffle the service list unless it has the same order as the current list
				if(playlist == null || !serviceList.hasSameOrder(playlist))
					serviceList.shuffle();
			}
		}

		updateShuffleIcon(mode);

		// Save mode in preferences
		final SharedPreferences prefs = getPrefs();

		if(prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if(text != null && text.length() > 0)
			showToast(text);
	}

	private void startRefreshSpinner()
	{
		// Without a menu item yet, progressWhenReady stays true so onCreateOptionsMenu can start
		// the spinner later; with one, the progress layout replaces the item's view at once.
		boolean start = true;

		if(refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			start = false;
		}

		progressWhenReady = start;
	}

	private void stopRefreshSpinner()
	{
		if(refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);

		progressWhenReady = false;
	}

	private void applyPlaylist(Playlist newPlaylist)
	{
		// Hands a newly loaded playlist to the service while keeping the service on its track.
		// Nothing happens without a service or a playlist. A service list that is neither
		// identical to the activity's nor the same playlist as the new one is left alone.
		if(audioService == null || newPlaylist == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();

		if(servicePlaylist != null)
		{
			Playlist.checkState();

			if(!servicePlaylist.isIdentical(playlist))
			{
				if(!servicePlaylist.isSamePlaylist(newPlaylist))
					return;

				// Keep the track the service is on as the current track of the new playlist
				int newPosition = servicePlaylist.getCurrentIndex();

				// The service's index is kept when its item still matches the service's current
				// item; otherwise the item is searched for, then its link. Example: a service list
				// at index 3 that matches the current item makes index 3 current in the new list,
				// if that index is valid there.
				if(newPosition == -1 || !AudioItem.sameItem(servicePlaylist.getItem(newPosition), audioService.getCurrentItem()))
				{
					AudioItem item = audioService.getCurrentItem();

					if(item != null)
					{
						newPosition = newPlaylist.indexOf(item);

						if(newPosition == -1)
						{
							// Fall back to comparing the track link
							newPosition = newPlaylist.indexOfUrl(item.url);
						}
					}
					else
						newPosition = -1;
				}

				if(newPlaylist.isValidIndex(newPosition))
					newPlaylist.setCurrentIndex(newPosition);
			}

			// Preserve the service state if the playlist changes underneath it
			newPlaylist.playerState = audioService.getPlayerState();
		}

		// Assign the new playlist to the service
		audioService.setPlaylist(newPlaylist);
		audioService.retryCount = 0;
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if("com.dorvezo.cnco.Audio599579.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// appliesToService is computed against the old playlist before it is replaced. It
				// is false without a service, or when the service holds some other playlist.
				final AudioService serviceSnapshot = Audio599579.this.audioService;

				// The service keeps using the activity's playlist only if it has none or the same one
				boolean appliesToService = true;

				if(serviceSnapshot == null || (serviceSnapshot.getPlaylist() != null && !serviceSnapshot.getPlaylist().isSamePlaylist(playlist)))
					appliesToService = false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The loaded playlist is the manager's shared current one; a null leaves
				// everything unchanged.
				Playlist globalPlaylist = Audio599579_PlaylistManager.getCurrentPlaylist();

				if(globalPlaylist != null)
				{
					// Interject the user's repeat and shuffle preferences in the new playlist
					Audio599579.this.playlist = globalPlaylist;
					// The user's repeat and shuffle preferences override whatever the loaded list
					// carried.
					Audio599579.this.playlist.repeatMode = repeatMode;
					Audio599579.this.playlist.shuffleMode = shuffleMode;

					applyPlaylist(Audio599579.this.playlist);

					// Apply the full set of tracks to the playlist UI
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Save the playlist
					savePlaylist();

					// After applyPlaylist, a service that had no list or the same one is given the
					// activity's object directly.
					if(appliesToService)
					{
						Audio599579.this.audioService.setPlaylist(Audio599579.this.playlist);
						Audio599579.this.audioService.retryCount = 0;
					}

					// Update the playback UI for this new playlist
					refreshPlaybackUi();

					// A service paused on this list restarts the time blink for the new list.
					if(Audio599579.this.audioService != null && isPlayingCurrentPlaylist() && Audio599579.this.audioService.getPlayerState() == AudioService.PlayerState.Paused)
					{
						if(blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if("com.dorvezo.cnco.Audio599579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand the playlist instead
				expandPlaylist();
			}
			else if("com.dorvezo.cnco.Audio599579.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Expansion goes through the same steps as a load but skips saving and the
				// playback redraw, then stops the spinner whether or not a playlist arrived.
				final AudioService serviceSnapshot = Audio599579.this.audioService;

				// The service keeps using the activity's playlist only if it has none or the same one
				boolean appliesToService = true;

				if(serviceSnapshot == null || (serviceSnapshot.getPlaylist() != null && !serviceSnapshot.getPlaylist().isSamePlaylist(playlist)))
					appliesToService = false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist globalPlaylist = Audio599579_PlaylistManager.getCurrentPlaylist();

				if(globalPlaylist != null)
				{
					// Interject the user's repeat and shuffle preferences in the new playlist
					Audio599579.this.playlist = globalPlaylist;
					Audio599579.this.playlist.repeatMode = repeatMode;
					Audio599579.this.playlist.shuffleMode = shuffleMode;

					applyPlaylist(Audio599579.this.playlist);

					// Apply the full set of tracks to the playlist UI
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if(appliesToService)
					{
						Audio599579.this.audioService.setPlaylist(Audio599579.this.playlist);
						Audio599579.this.audioService.retryCount = 0;
					}
				}

				stopRefreshSpinner();
			}
			else if("com.dorvezo.cnco.Audio599579.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Do nothing here
			}
			else if("com.dorvezo.cnco.Audio599579.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING reacts, by stopping the spinner. The status string must
				// name a PlaylistStatus constant.
				final String statusStr = intent.getStringExtra("com.dorvezo.cnco.PlaylistManager.extra.STATUS");

				if(statusStr != null)
				{
					final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

					switch(status)
					{
						case ERROR_EXPANDING:
						{
							// Stop the refresh spinner
							stopRefreshSpinner();
						}
						break;

						// Ignore the other cases
						default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if(!"com.dorvezo.cnco.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.dorvezo.cnco.SetRingtoneService.ERROR".equals(action);
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String reason = intent.getAction();

			// Broadcasts are ignored unless the service holds this playlist, so playback of
			// another playlist does not touch these controls.
			if(!isPlayingCurrentPlaylist())
				return;

			if("com.dorvezo.cnco.broadcast.STATE_CHANGED".equals(reason))
			{
				// The state extra is parsed by name into AudioService.PlayerState.
				String playerState = intent.getStringExtra("com.dorvezo.cnco.extra.STATE");
				intent.getIntExtra("com.dorvezo.cnco.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(playerState);

				switch(state)
				{
					case Preparing:
					{
						// Preparing takes the service's title, shows pause, stops the blink and
						// resets the time to 0:00.
						if(audioService != null)
							setTrackTitle(audioService.getTitle());

						updatePlayControls(true);
						stopBlinking();

						if(seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
					}
					break;

					case Stopped:
					{
						// Stopped looks the seek bar up if needed, resets it, shows play and stops
						// the blink.
						if(seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);

						if(seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						updatePlayControls(false);
						stopBlinking();

						// If the track title was limited to some status message then reset it
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
					}
					break;

					case Playing:
					{
						// Just in case the playlist changed restore button states
						refreshPlaybackUi();

						updatePlayControls(true);
						stopBlinking();
					}
					break;

					case Paused:
					{
						// Paused shows play and blinks the time until playback resumes or stops.
						updatePlayControls(false);

						if(blinkTimer != null)
							blinkTimer.start();
					}
					break;

					default:
					break;
				}

				// The rows are redrawn after every state change so each track's icon follows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("com.dorvezo.cnco.broadcast.POSITION_CHANGED".equals(reason))
			{
				if(seekBar != null)
				{
					// POSITION_CHANGED moves the bar and the time text to the broadcast position,
					// default 0, when the bar exists.
					int truncatedDuration = intent.getIntExtra("com.dorvezo.cnco.extra.SEEK_POSITION", 0);
					seekBar.setProgress(truncatedDuration);

					setCurrentTimeText(formatTimeFor(truncatedDuration));
				}
			}
			else if("com.dorvezo.cnco.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(reason))
			{
				String text = intent.getStringExtra("com.dorvezo.cnco.extra.NOW_PLAYING_TEXT");

				// Empty text becomes no_track. While the service is stopped, other text is
				// replaced by an empty title unless the title already shows no_track.
				if(text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					// Remove the now playing text when stopped except for the no current track message
					if(audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
					{
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							text = "";
					}
				}

				setTrackTitle(text);
			}
			else if("com.dorvezo.cnco.broadcast.TRACK_CHANGED".equals(reason))
			{
				// Nothing to do
			}
			else if("com.dorvezo.cnco.broadcast.ERROR".equals(reason))
			{
				String message = intent.getStringExtra("com.dorvezo.cnco.extra.ERROR_MESSAGE");

				// A non-null error message is shown in the title line.
				if(message != null)
					setTrackTitle(message);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}
	}
}
