/*
 * Lists a playlist and shows track info for one row at a time. onCreate sets up an empty list,
 * registers for the playlist manager's local broadcasts and starts the manager loading the saved
 * file. A not-loaded broadcast makes the screen expand the playlist from its arrays, and any other
 * broadcast puts the manager's current playlist into the adapter. Choosing Track info from a row's
 * context menu stores the item and shows dialog 3, whose preparation starts a lookup chosen by the
 * item's kind. Every lookup path ends by removing dialog 3 and then either filling the shared info
 * fields and showing dialog 2, or showing a toast.
 */
package com.dorvezo.cnco;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Shows the playlist its manager loads, or expands from the screen's arrays when none is saved,
 * and the track info of a row: a live stream's status page, or a file's tags with the genre.
 */
public class Audio599874 extends AndromoActivity implements
        AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemContextMenuListener {

    /**
     * The saved playlist's file name, used both to load it and, after expanding, to save it.
     */
    private static final String PLAYLIST_FILENAME = "Audio599874_playlist.json";
    // dialog 2: track info, dialog 3: progress
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Group id of the Track info context item; items of other groups go to the default handling.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /** The last stream URL whose status page could not be read; it is not asked again. */
    volatile String lastBadHtml;
    /**
     * Fields shown by dialog 2: clearTrackInfo blanks them, the lookup paths fill them, and
     * updateTrackInfoViews copies them into the dialog's rows.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * True while dialog 2 is meant to be on screen: set when it is shown, cleared by its OK button
     * or by cancelling.
     */
    boolean infoDialogShown;

    private final Handler handler = new Handler();
    private Playlist playlist;
    /**
     * Item chosen from the context menu and read when dialog 3 is prepared; null when no playlist
     * is loaded.
     */
    private AudioItem pendingItem;
    /**
     * The lookup started last, kept so that it can be cancelled with dialog 3 or with the screen.
     */
    private MetadataFetchTask metadataTask;
    /**
     * Content view of dialog 2; null until that dialog is first built, and while it is null
     * updateTrackInfoViews does nothing.
     */
    private View infoView;
    /**
     * Scroll offset applied each time dialog 2 is prepared; prepareTrackInfoDialog sets it to 0.
     */
    private int infoScrollY;
    private LocalBroadcastManager broadcastManager;

    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When the manager reports the playlist not loaded, the list is built from resources;
            // loaded and expanded broadcasts both take the playlist the manager now holds.
            if (Audio599874_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                playlist = Audio599874_PlaylistManager.getCurrentPlaylist();
                ((AudioListAdapter) ((RecyclerView) findViewById(R.id.recycler)).getAdapter()).setPlaylist(playlist);
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio599874_activity_title);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with no playlist; the receiver hands it one when the manager reports
        // back.
        recyclerView.setAdapter(new AudioListAdapter(this, this, this, null, R.layout.audio_list_row_audio599874));

        IntentFilter filter = new IntentFilter(Audio599874_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio599874_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio599874_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered before the load service starts, so the manager's answer cannot arrive before
        // the receiver is in place.
        broadcastManager.registerReceiver(managerReceiver, filter);
        startService(Audio599874_PlaylistManager.loadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Stops listening, then cancels any running lookup.
        broadcastManager.unregisterReceiver(managerReceiver);
        if (metadataTask != null)
            metadataTask.cancel(true);
        super.onDestroy();
    }

    /** Has the manager build the list from the screen's arrays, and save it. */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio599874/playlist";
        expander.playlistId = getClass().getName();
        // The expander's playlist becomes current first; the service is then given the four arrays
        // and the file name to save under.
        Audio599874_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent intent = new Intent(Audio599874_PlaylistManager.ACTION_EXPAND, null, this, Audio599874_PlaylistManager.class);
        intent.putExtra(Audio599874_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio599874_track_files);
        intent.putExtra(Audio599874_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio599874_track_titles);
        intent.putExtra(Audio599874_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio599874_track_descriptions);
        intent.putExtra(Audio599874_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio599874_track_types);
        intent.putExtra(Audio599874_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(Audio599874_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    /** A row is only a track to ask about; its context menu does that. */
    @Override
    public void onItemClick(int position) {
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist == null ? null : playlist.getItem(position);
        menu.setHeaderTitle(item != null ? item.title : getString(R.string.audio_context_menu_title));
        // The menu item's id is the row position, which is how onContextItemSelected finds the
        // item again.
        menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (menuItem.getGroupId() != MENU_GROUP_TRACK_INFO)
            return super.onContextItemSelected(menuItem);
        // Without a playlist pendingItem is null, and fetchTrackInfo answers that with the error
        // toast.
        pendingItem = playlist == null ? null : playlist.getItem(menuItem.getItemId());
        // Showing dialog 3 is what starts the lookup, through onPrepareDialog.
        showDialog(DIALOG_GETTING_TRACK_INFO);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            // Inflated once for each built dialog and kept, so later fills and the scroll reset
            // reach the dialog's rows.
            infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // The year row of the shared layout shows the genre here.
            ((TextView) infoView.findViewById(R.id.year_heading)).setText(R.string.track_info_genre);
            DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    infoDialogShown = false;
                }
            };
            // OK and cancel both clear the shown flag; the built dialog stays for the next
            // showDialog until it is removed.
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, close)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            infoDialogShown = false;
                        }
                    })
                    .create();
        }
        if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog stops the lookup, blanks the fields and drops
                    // the dialog, so the next request builds a new one.
                    if (metadataTask != null)
                        metadataTask.cancel(true);
                    clearTrackInfo();
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Runs on every showDialog(2), so the rows always show the current fields and the
            // scroll offset set by the last path.
            updateTrackInfoViews();
            ((ScrollView) infoView.findViewById(R.id.scrollview)).scrollTo(0, infoScrollY);
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // onPrepareDialog runs on every showDialog, so each request for dialog 3 starts a new
            // lookup for pendingItem.
            fetchTrackInfo(pendingItem);
        }
    }

    /** Starts the lookup that fits the track; its helper shows the result in dialog 2. */
    private void fetchTrackInfo(AudioItem item) {
        // The error runnable is posted rather than run, so it acts after the current showDialog
        // call has returned.
        if (item == null) {
            handler.post(new TrackInfoErrorRunnable(this));
        } else if (item.mediaType.isLiveStream()) {
            // A stream is asked only when it has a URL and that URL has not failed before;
            // otherwise the dialog opens at once with AudioItemInfo.empty(), which shows no
            // figures.
            if (item.url != null && !item.url.equals(lastBadHtml)) {
                HtmlMetadataTask task = new HtmlMetadataTask(new TrackInfoLoadListener(this, item));
                metadataTask = task;
                task.execute(item.url);
            } else {
                showTrackInfo(item, AudioItemInfo.empty());
            }
        } else if (item.isAsset()) {
            try {
                AssetMetadataTask task = new AssetMetadataTask(new TrackInfoDialogListener(this, item));
                // The asset path joins the playlist folder and the item's URL, for example folder
                // audio and URL a.mp3 give audio/a.mp3. If it cannot be opened, the fallback shows
                // only the item's title and description.
                task.execute(getAssets().openFd(playlist.folder + "/" + item.url));
                metadataTask = task;
            } catch (IOException e) {
                handler.post(new TrackInfoFallbackRunnable(this, item));
            }
        } else {
            // Any other item is read by FileMetadataTask from its URL.
            FileMetadataTask task = new FileMetadataTask(new TrackInfoDialogListener(this, item));
            metadataTask = task;
            task.execute(item.url);
        }
    }

    /** Shows a stream's figures, or just the track when there are none. */
    void showTrackInfo(final AudioItem item, final AudioItemInfo info) {
        // Posted to the handler, so the dialog work runs on this screen's thread whichever thread
        // calls in.
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                clearTrackInfo();
                prepareTrackInfoDialog();
                infoTitle = item.title;
                // Compared by reference with AudioItemInfo.empty(); for that value only title and
                // description are shown.
                if (info != AudioItemInfo.empty()) {
                    // With now-playing text the title gains it after a blank line: title Radio and
                    // text Song give Radio, an empty line, then Song.
                    if (info.getNowPlayingText().length() > 0)
                        infoTitle = item.title + "\n\n" + info.getNowPlayingText();
                    // The comment row lists online or offline, chosen by whether onlineStatus is
                    // non-zero, then current and total listeners, peak, maximum and bitrate, one
                    // per line. Artist, album and genre stay blank from clearTrackInfo.
                    infoComment = getString(info.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + "\n" + getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners)
                            + "\n" + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + "\n" + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + "\n" + getString(R.string.metadata_bitrate, info.bitrate);
                }
                infoDescription = item.description;
                infoDialogShown = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /** Forgets the finished lookup and blanks the track info fields. */
    void clearTrackInfo() {
        // Only the reference is dropped; a running task is not cancelled here. Every result path
        // and the progress cancel call this first.
        metadataTask = null;
        pendingItem = null;
        infoTitle = "";
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        infoComment = "";
        infoDescription = "";
    }

    /** Puts the fields into the dialog's rows; the year row holds the genre. */
    void updateTrackInfoViews() {
        if (infoView != null)
            TrackInfoViews.fill(infoView, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }

    /** A newly opened track info dialog starts at the top. */
    void prepareTrackInfoDialog() {
        infoScrollY = 0;
    }

    /**
     * Forwards the metadata result to the activity and keeps the URL of a stream that failed.
     */
    static final class TrackInfoLoadListener implements MetadataFetchTask.LoadListener {
        final Audio599874 audio;
        final AudioItem item;

        TrackInfoLoadListener(Audio599874 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onLoaded(AudioItemInfo result) {
            audio.showTrackInfo(item, result);
        }

        @Override
        public final void onStatus(String url, int code) {
            // Other codes are dropped, and lastBadHtml keeps its previous value.
            if (code == HtmlMetadataTask.NOT_A_STATUS_PAGE || code == HtmlMetadataTask.UNREADABLE) {
                audio.lastBadHtml = url;
            }
        }
    }

    /**
     * Fills the info fields from the track lookup, then shows dialog 2 in place of dialog 3.
     */
    static final class TrackInfoDialogListener implements TrackInfoCallback {
        final Audio599874 audio;
        final AudioItem item;

        TrackInfoDialogListener(Audio599874 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed rather than dismissed, so it is built anew the next time it is
            // shown.
            audio.removeDialog(DIALOG_GETTING_TRACK_INFO);

            audio.clearTrackInfo();
            // The title always comes from the item, not from the tags.
            audio.infoTitle = item.title;
            // A null result still opens the dialog, with artist, album and genre set to empty strings
            // instead of null.
            if (trackInfo != null) {
                audio.infoArtist = trackInfo.artist;
                audio.infoAlbum = trackInfo.album;
                audio.infoGenre = trackInfo.genre;
            } else {
                audio.infoArtist = "";
                audio.infoAlbum = "";
                audio.infoGenre = "";
            }
            // The comment row is not filled from tags on this path.
            audio.infoComment = "";
            audio.infoDescription = item.description;
            audio.updateTrackInfoViews();
            audio.infoDialogShown = true;
            audio.prepareTrackInfoDialog();
            // The fields are all set before showDialog, so they are in place when the dialog is built.
            audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Shows the info dialog with only the item's title and description. The other fields are set to
     * empty strings.
     */
    static final class TrackInfoFallbackRunnable implements Runnable {
        final Audio599874 audio;
        final AudioItem item;
        TrackInfoFallbackRunnable(Audio599874 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            audio.removeDialog(DIALOG_GETTING_TRACK_INFO);

            audio.clearTrackInfo();
            // The scroll offset is reset before the fields are set; it is read only when the
            // dialog is prepared.
            audio.prepareTrackInfoDialog();
            audio.infoTitle = item.title;
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
            audio.infoComment = "";
            audio.infoDescription = item.description;
            audio.updateTrackInfoViews();
            audio.infoDialogShown = true;
            // Called last, after every field is set.
            audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Drops dialog 3 and shows a toast saying track info is unavailable.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio599874 audio;
        TrackInfoErrorRunnable(Audio599874 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // Removing rather than dismissing means the next request builds a fresh progress
            // dialog.
            audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
