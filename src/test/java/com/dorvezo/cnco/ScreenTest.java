/*
 * Checks, through Robolectric, the jobs every player screen offers: playing a tapped row, the
 * control buttons and seek bar, auto-play at launch, remembered shuffle and repeat, sharing, track
 * info, ringtone setting and stop. A subclass names the activity class and how many rows its list
 * shows. Each test starts from a screen launched and filled by setUp and talks to the bound
 * AudioService. Host resets shared state before and after every test so that no player state or
 * preference carries over.
 */
package com.dorvezo.cnco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * The jobs every player screen offers, run on the screen a subclass names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    /**
     * Drives the screen's lifecycle; tests that relaunch or recreate the screen replace it and
     * must then fetch screen again from it.
     */
    protected ActivityController<Activity> controller;
    protected Activity screen;

    /** The screen's class name. */
    protected abstract String screenName();

    /** How many rows its list shows. */
    protected abstract int rowCount();

    @Before
    public void setUp() throws Exception {
        // Reset comes before serve, so whatever an earlier test left behind is cleared before the
        // screen launches.
        Host.reset();
        Host.serve();
        // Every shadow media player reports 60000 ms duration with no preparation delay, which is
        // why the tests expect a total time of 1:00 and a seek bar max of 60000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        controller = Host.launch(screenName());
        screen = controller.get();
        // Every test relies on the list being complete, so setUp waits until the row count matches
        // rowCount() and fails if it never does.
        assertTrue(Host.waitFor(() -> Host.rows(screen).size() == rowCount()));
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    /**
     * Reads the service only after something has bound it; the cast assumes Host returns the
     * AudioService instance.
     */
    protected AudioService service() {
        return (AudioService) Host.bound(AudioService.class);
    }

    protected String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingARowPlaysIt() {
        // Row 1 is the remote track served at Host.BASE plus track.mp3.
        Host.row(screen, 1).performClick();
        assertTrue(Host.waitFor(() -> service().isPlaying()));

        assertEquals(Host.BASE + "track.mp3", service().getCurrentItem().url);
        assertEquals("Remote track", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        // The playing row is marked as selected, so the list reflects the current item.
        assertTrue(Host.row(screen, 1).isSelected());
    }

    @Test
    public void controlButtonsAndSeekBarDriveThePlayer() {
        Host.row(screen, 0).performClick();
        assertTrue(Host.waitFor(() -> service().isPlaying()));
        screen.findViewById(R.id.pause).performClick();
        assertTrue(Host.waitFor(() -> service().isPaused()));
        screen.findViewById(R.id.play).performClick();
        assertTrue(Host.waitFor(() -> service().isPlaying()));
        screen.findViewById(R.id.next).performClick();
        // Next from row 0 moves to the remote track; prev then has to return to Silence and keep
        // playing.
        assertTrue(Host.waitFor(() -> "Remote track".equals(service().getTitle())));
        screen.findViewById(R.id.prev).performClick();
        assertTrue(Host.waitFor(() -> "Silence".equals(service().getTitle()) && service().isPlaying()));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would, because Robolectric
        // does not pass a drag gesture to the listener.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        // The player may move on a little after the seek, so the position only has to land within
        // 1000 ms of 30000.
        assertTrue(Host.waitFor(() -> Math.abs(service().getPosition() - 30000) < 1000));
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void aTrackAskedForAtLaunchPlaysOnceAndNotAgainWhenTheScreenIsRecreated() {
        Bundle extras = new Bundle();
        extras.putInt("AutoPlayTrack", 0);
        // Launches a second screen carrying the AutoPlayTrack extra for row 0, which replaces the
        // screen from setUp.
        controller = Host.launch(screenName(), extras);
        screen = controller.get();
        assertTrue(Host.waitFor(() -> service().isPlaying() && "Silence".equals(service().getTitle())));
        screen.findViewById(R.id.next).performClick();
        assertTrue(Host.waitFor(() -> "Remote track".equals(service().getTitle()) && service().isPlaying()));

        // Recreation delivers the same launch intent again; if the screen auto-played it a second
        // time, the title would go back to Silence.
        controller.recreate();
        screen = controller.get();
        // The condition never holds, so this only waits out the 1000 timeout to give a repeated
        // auto-play time to happen.
        Host.waitFor(() -> false, 1000);
        assertEquals("Remote track", service().getTitle());
    }

    @Test
    public void shuffleAndRepeatAreRememberedWhenTheScreenOpensAgain() {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The menu choices follow the indicator taps; shuffle is turned off and then on again so
        // that the final saved state is on with repeat all.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        // Runs the full lifecycle through destroy, so the relaunch below can only see the modes if
        // they were stored.
        controller.pause().stop().destroy();

        Activity again = Host.launch(screenName()).get();
        Host.waitFor(() -> Host.rows(again).size() == rowCount());
        // Preparing the menu makes the screen set the checked items from the restored modes.
        again.onPrepareOptionsMenu(shadowOf(again).getOptionsMenu());
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void sharesFromTheMenuAndFromARow() {
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The shared text has to begin with the listening_to string formatted with an empty
        // argument.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith(screen.getString(R.string.listening_to, "")));

        // A row share includes that row's title and URL rather than the current track's.
        Host.chooseFromContextMenu(Host.row(screen, 1), screen.getString(R.string.audio_context_menu_share));
        shared = shadowOf(screen).getNextStartedActivity();
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Remote track"));
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(Host.BASE + "track.mp3"));
    }

    protected Dialog trackInfo(int row) {
        return Host.trackInfo(screen, row);
    }

    protected static String field(Dialog dialog, int id) {
        return Host.field(dialog, id);
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStatusPage() {
        // Row 2 is the live stream; its dialog shows the song name and the station status
        // (listeners and bitrate) instead of tags.
        Dialog dialog = trackInfo(2);
        assertTrue(field(dialog, R.id.title_text).contains("Song Name"));
        String station = field(dialog, R.id.shoutcast_text);
        assertTrue(station, station.contains("Listeners: 12 (11 unique)"));
        assertTrue(station.contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() {
        // Maps every file descriptor to the key asset, so the metadata added under that key is
        // what the retriever returns for the asset row.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nobody");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        Dialog dialog = trackInfo(0);
        assertEquals("Silence", field(dialog, R.id.title_text));
        assertEquals("Nobody", field(dialog, R.id.artist_text));
        assertEquals("2026", field(dialog, R.id.year_text));
        assertEquals("One second of silence", field(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTitleAndDescription() {
        ((AudioListAdapter) ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler))
                .getAdapter()).getItem(0).url = "missing.wav";
        Dialog dialog = trackInfo(0);
        assertEquals("Silence", field(dialog, R.id.title_text));
        assertNull(field(dialog, R.id.artist_text));
        assertEquals("One second of silence", field(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoWithNoTrackSaysSo() {
        // Nothing has played since setUp, so the screen has no track to describe and has to show a
        // toast instead of a dialog.
        screen.showDialog(3);
        assertTrue(Host.waitFor(() -> screen.getString(R.string.unable_to_get_track_info)
                .equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void setsRingtoneNotificationSoundAndAlarmThroughThePermissionDialogs() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Listens before the menu choice so a broadcast sent quickly is not missed.
        Host.listen("com.dorvezo.cnco.SetRingtoneService.RINGTONE_SET");
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] labels = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        // types and labels are paired by index, so their order must match.
        for (int i = 0; i < types.length; i++) {
            Host.chooseFromContextMenu(Host.row(screen, 0), screen.getString(labels[i]));
            // Setting a sound requires passing permission dialogs first; the loop repeats them for
            // each of the three sound types.
            Host.grantThroughDialogs(screen);
            assertNotNull(Host.await("com.dorvezo.cnco.SetRingtoneService.RINGTONE_SET"));
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]));
        }
    }

    @Test
    public void stopFromTheMenuStopsPlaying() {
        Host.row(screen, 1).performClick();
        assertTrue(Host.waitFor(() -> service().isPlaying()));
        shadowOf(screen).clickMenuItem(R.id.stop);
        assertTrue(Host.waitFor(() -> service().isStopped()));
        // Stop also clears the current item, not just the playback state.
        assertFalse(service().hasTrack());
    }
}
