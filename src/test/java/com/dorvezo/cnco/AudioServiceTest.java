/*
 * Robolectric tests for AudioService playback and for SetRingtoneService. setUp gives every media
 * source a 1000 ms shadow length, listens for the player broadcasts and starts the service. The
 * tests then set a playlist built from the Audio599584 resource arrays and send commands as
 * intents carrying a TRACK_INDEX extra. State changes arrive as STATE_CHANGED broadcasts, and time
 * only moves forward when runFor idles the main looper.
 */
package com.dorvezo.cnco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String ACTION = "com.dorvezo.cnco.audio.action.";
    private static final String BROADCAST = "com.dorvezo.cnco.broadcast.";
    private static final String ID = "com.dorvezo.cnco.Audio599584";
    private AudioService service;

    @After
    public void tearDown() {
        Host.reset();
    }

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.serve();
        // MediaInfo(1000, 0) makes every source last 1000 ms with no preparation delay, so
        // runFor(1000) reaches completion.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Host.listen(BROADCAST + "STATE_CHANGED", BROADCAST + "NOW_PLAYING_TEXT_CHANGED",
                BROADCAST + "POSITION_CHANGED", BROADCAST + "ERROR");
        service = Host.start(new Intent(ACTION + "START", null, Host.context(), AudioService.class));
    }

    /** The arrays of Audio599584: asset, remote file, stream, remote list. */
    private static Playlist playlist() {
        // The id set here is what the notification's open intent later targets.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Host.context());
        expander.playlistId = ID;
        return expander.withResources(Host.context(), R.array.Audio599584_track_files,
                R.array.Audio599584_track_titles, R.array.Audio599584_track_descriptions,
                R.array.Audio599584_track_types).build();
    }

    private void command(String action, int index) {
        Host.start(new Intent(ACTION + action, null, Host.context(), AudioService.class)
                .putExtra("com.dorvezo.cnco.extra.TRACK_INDEX", index));
    }

    private static String state() {
        Intent intent = Host.await(BROADCAST + "STATE_CHANGED");
        // Returns null when no STATE_CHANGED arrived, which makes the comparing assert fail.
        return intent == null ? null : intent.getStringExtra("com.dorvezo.cnco.extra.STATE");
    }

    private static void runFor(int ms) {
        // Advances the paused main looper by ms, running any posted callbacks that fall due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsATrackAndShowsItInTheNotification() {
        // onBind must hand back a ServiceBinder whose reference is this same service.
        assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent())).serviceRef.get());
        service.setPlaylist(playlist());
        command("PLAY", 0);

        // States arrive in order: Preparing, then Playing.
        assertEquals("Preparing", state());
        assertEquals("Playing", state());
        assertEquals("Silence", Host.await(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .getStringExtra("com.dorvezo.cnco.extra.NOW_PLAYING_TEXT"));
        assertTrue(service.isPlaying());
        assertEquals(1000, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // The notification's content intent opens the playlist screen with fromNotification set.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ID, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pausesResumesAndStops() {
        service.setPlaylist(playlist());
        command("PLAY", 1);
        // Lets preparation finish before pausing.
        runFor(10);
        command("PAUSE", 1);
        assertTrue(service.isPaused());
        command("PLAY", 1);
        assertTrue(service.isPlaying());
        // Row 1 is the remote file served at BASE plus track.mp3.
        assertEquals(Host.BASE + "track.mp3", service.getCurrentItem().url);
        command("STOP", 1);
        assertTrue(service.isStopped());
        // After STOP there is no track, the position reads -1 and foreground mode has ended.
        assertEquals(-1, service.getPosition());
        assertFalse(service.hasTrack());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousFollowThePlayOrder() {
        Playlist list = playlist();
        service.setPlaylist(list);
        command("PLAY", 0);
        command("NEXT", 0);
        assertEquals(1, list.getCurrentIndex());
        command("PREVIOUS", 0);
        // Two PREVIOUS steps from index 1 wrap round to 3, the last of four tracks.
        command("PREVIOUS", 0);
        assertEquals(3, list.getCurrentIndex());

        // After shuffling, size() NEXT steps must visit every index once, so each round plays
        // every track.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            command("NEXT", 0);
            seen.add(list.getCurrentIndex());
        }
        assertEquals("every track once per round", list.size(), seen.size());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        Playlist list = playlist();
        service.setPlaylist(list);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Track 3 ends after its 1000 ms; with ONE_TRACK it restarts at the same index.
        command("PLAY", 3);
        runFor(1000);
        assertEquals(3, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of the last track wraps to index 0.
        runFor(1000);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, finishing the last track stops the service.
        command("PLAY", 3);
        runFor(1000);
        assertTrue(service.isStopped());
    }

    @Test
    public void seekMovesThePosition() {
        service.setPlaylist(playlist());
        command("PLAY", 1);
        runFor(10);
        // The seek is announced with SEEK_POSITION, and the position then reads exactly 600.
        service.seekTo(600);
        assertEquals(600, Host.await(BROADCAST + "POSITION_CHANGED")
                .getIntExtra("com.dorvezo.cnco.extra.SEEK_POSITION", 0));
        assertEquals(600, service.getPosition());
    }

    @Test
    public void aFailingSourceIsRetriedThenReported() {
        // Every open of track.mp3 throws, so playback retries three times, then broadcasts ERROR
        // carrying the message and stops.
        ShadowMediaPlayer.addException(DataSource.toDataSource(Host.BASE + "track.mp3"), new IOException("gone"));
        service.setPlaylist(playlist());
        command("PLAY", 1);
        runFor(100);

        Intent error = Host.await(BROADCAST + "ERROR");
        assertNotNull(error);
        assertTrue(error.getStringExtra("com.dorvezo.cnco.extra.ERROR_MESSAGE").contains("gone"));
        assertEquals(3, service.retryCount);
        assertTrue(service.isStopped());
    }

    @Test
    public void autoplayIntentLoadsThePlaylistThenPlays() throws Exception {
        // Writes the file that the manager's LOAD action reads.
        new Playlist.PlaylistFile(playlist()).save(Host.context(), "Audio599584_playlist.json");
        Intent load = new Intent("com.dorvezo.cnco.Audio599584.PlaylistManager.action.LOAD", null,
                Host.context(), Audio599584_PlaylistManager.class)
                .putExtra("com.dorvezo.cnco.PlaylistManager.extra.FILENAME", "Audio599584_playlist.json")
                .putExtra("com.dorvezo.cnco.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        Intent play = new Intent(ACTION + "PLAY", null, Host.context(), AudioService.class)
                .putExtra("com.dorvezo.cnco.extra.TRACK_INDEX", 2)
                .putExtra("com.dorvezo.cnco.extra.PLAYLIST_ID", ID)
                .putExtra("com.dorvezo.cnco.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(Host.context(), 1, load, PendingIntent.FLAG_IMMUTABLE));
        // The PendingIntents are nested: the PLAY intent carries the LOAD intent that must run
        // first.
        PendingIntent autoplay = PendingIntent.getService(Host.context(), 2, play, PendingIntent.FLAG_IMMUTABLE);

        autoplay.send();
        // The recorded started services are started by hand, in order: first the PLAY from send,
        // then the intent AudioService started from it.
        Host.start(shadowOf(Host.context()).getNextStartedService());
        Host.start(shadowOf(Host.context()).getNextStartedService());
        assertEquals("Preparing", state());
        assertEquals(ID, service.getPlaylist().id);
        // Index 2 is the live stream, so the service now reports that it is streaming.
        assertEquals("Live stream", service.getTitle());
        assertTrue(service.isStreaming());
    }

    private Intent ringtone(AudioItem item, int type) {
        // Builds the explicit intent with the three extras SetRingtoneService reads, using the
        // playlist's asset folder.
        return new Intent(Host.context(), SetRingtoneService.class)
                .putExtra("com.dorvezo.cnco.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.dorvezo.cnco.SetRingtoneService.AUDIO_FOLDER", Playlist.ASSET_FOLDER)
                .putExtra("com.dorvezo.cnco.SetRingtoneService.RINGTONE_TYPE", type);
    }

    @Test
    public void setsAnAssetAsRingtoneAndAlarm() {
        Host.listen("com.dorvezo.cnco.SetRingtoneService.RINGTONE_SET");
        AudioItem asset = playlist().getItem(0);
        // Runs once for ringtone and once for alarm; each run must send RINGTONE_SET and leave a
        // default Uri for that type.
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM}) {
            Host.start(ringtone(asset, type));
            assertNotNull(Host.await("com.dorvezo.cnco.SetRingtoneService.RINGTONE_SET"));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(Host.context(), type);
            assertNotNull(uri);
        }
    }

    @Test
    public void aTrackThatCannotBeCopiedIsAnError() {
        Host.listen("com.dorvezo.cnco.SetRingtoneService.ERROR");
        // An asset with no such file makes copy fail, so ERROR is sent and no notification default
        // is set.
        AudioItem missing = new AudioItem("nothing.wav", "None", "", AudioItem.MediaType.ASSET);
        Host.start(ringtone(missing, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(Host.await("com.dorvezo.cnco.SetRingtoneService.ERROR"));
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(Host.context(), RingtoneManager.TYPE_NOTIFICATION));
    }
}
