/*
 * Drives the download-cache entries of a list row's context menu on one launcher screen, checking
 * the results through the bound AudioCacheService and AudioService. The remote files come from the
 * loopback server that Host serves. Each test resets Host, starts the server, launches the screen
 * and waits for its five rows. It then long-presses row 1, whose URL is TRACK, and picks entries
 * by their string resources. tearDown resets Host again, which drops cached files and service
 * instances, so no test sees another's downloads.
 */
package com.dorvezo.cnco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.List;

/**
 * The rows' download cache entries, run on Audio599584; the other screens show the same entries.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheActionsTest {
    /**
     * URL of row 1; the server answers it with 64 KiB at once, so a download finishes quickly.
     */
    private static final String TRACK = Host.BASE + "track.mp3";
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.serve();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        screen = Host.launch("com.dorvezo.cnco.Audio599584").get();
        // Five rows means the list is expanded: three rows from the resource arrays plus the two
        // entries of list.m3u.
        assertTrue(Host.waitFor(() -> Host.rows(screen).size() == 5));
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    /**
     * Both getters return the instance Host registered for bindService, so the test reads the same
     * object the screen is bound to.
     */
    private AudioCacheService cache() {
        return (AudioCacheService) Host.bound(AudioCacheService.class);
    }

    private AudioService player() {
        return (AudioService) Host.bound(AudioService.class);
    }

    /**
     * row is an adapter position and title a string resource id; Host fails the test if no entry
     * has that text.
     */
    private void choose(int row, int title) {
        Host.chooseFromContextMenu(Host.row(screen, row), screen.getString(title));
    }

    private List<String> menu(int row) {
        return Host.contextMenu(Host.row(screen, row));
    }

    /**
     * Waits up to 10 s for the cache to report TRACK available; every test that needs a cached
     * copy starts here.
     */
    private void download() {
        choose(1, R.string.audio_context_menu_download);
        assertTrue(Host.waitFor(() -> cache().isAvailable(TRACK)));
    }

    @Test
    public void downloadedRowOffersItsCachedCopy() {
        assertTrue(menu(1).contains(screen.getString(R.string.audio_context_menu_download)));
        download();

        List<String> entries = menu(1);
        assertTrue(entries.contains(screen.getString(R.string.audio_context_menu_play_from_storage)));
        assertTrue(entries.contains(screen.getString(R.string.audio_context_menu_remove_from_cache)));
        assertFalse(entries.contains(screen.getString(R.string.audio_context_menu_download)));
        assertTrue(new File(cache().getFilePath(TRACK)).isFile());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() {
        choose(1, R.string.audio_context_menu_download_and_play);
        assertTrue(Host.waitFor(() -> player().isPlaying()));
        assertEquals("Remote track", player().getTitle());
        assertFalse(player().isStreaming());
    }

    @Test
    public void cancelStopsARunningDownload() {
        // slow.mp3 sends 8 KiB and then pauses for 1.5 s, which keeps the download in DOWNLOADING
        // long enough to cancel; the adapter item of row 1 is pointed at it directly.
        String slow = Host.BASE + "slow.mp3";
        ((AudioListAdapter) ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler))
                .getAdapter()).getItem(1).url = slow;
        choose(1, R.string.audio_context_menu_download);
        // Cancel is chosen only once the item is seen as DOWNLOADING, so it acts on a running
        // download.
        assertTrue(Host.waitFor(() -> cache().getItem(slow).state == CacheItem.CacheState.DOWNLOADING));
        choose(1, R.string.audio_context_menu_cancel_download);

        assertTrue(Host.waitFor(() -> cache().getItem(slow).state == CacheItem.CacheState.CANCELLED));
        assertFalse(cache().isAvailable(slow));
    }

    @Test
    public void removeFromCacheDeletesTheFile() {
        download();
        File file = new File(cache().getFilePath(TRACK));
        choose(1, R.string.audio_context_menu_remove_from_cache);

        // Polled up to 10 s, since the deletion is not required to be done when the menu click
        // returns.
        assertTrue(Host.waitFor(() -> !file.exists()));
        assertFalse(cache().isAvailable(TRACK));
        assertTrue(menu(1).contains(screen.getString(R.string.audio_context_menu_download)));
    }

    @Test
    public void playFromStoragePlaysTheCachedFile() {
        download();
        choose(1, R.string.audio_context_menu_play_from_storage);
        assertTrue(Host.waitFor(() -> player().isPlaying()));
        // getCurrentItem still holds the remote URL; isStreaming being false is what shows the
        // cached copy is the one playing.
        assertEquals(TRACK, player().getCurrentItem().url);
        assertFalse(player().isStreaming());
    }

    @Test
    public void pauseStopAndStartOverActOnTheCurrentTrack() {
        // A plain click on row 1 starts it; row 0 is not the current track, so its menu offers no
        // Pause.
        Host.row(screen, 1).performClick();
        assertTrue(Host.waitFor(() -> player().isPlaying()));
        assertFalse(menu(0).contains(screen.getString(R.string.audio_context_menu_pause)));

        // The media info gives every track 60000 ms, so seeking to 30000 lands mid-track and Start
        // over must bring it back under 1000 ms.
        player().seekTo(30000);
        assertTrue(Host.waitFor(() -> player().getPosition() >= 30000));
        choose(1, R.string.audio_context_menu_start_over);
        assertTrue(Host.waitFor(() -> player().getPosition() < 1000));
        choose(1, R.string.audio_context_menu_pause);
        assertTrue(Host.waitFor(() -> player().isPaused()));
        choose(1, R.string.audio_context_menu_stop);
        assertTrue(Host.waitFor(() -> player().isStopped()));
    }

    @Test
    public void everyScreenWithCacheHandlersOffersTheEntries() {
        // Only two entries are checked, on three other launcher screens; each is given up to 10 s
        // to show at least three rows.
        for (String name : new String[]{"com.dorvezo.cnco.Audio599542", "com.dorvezo.cnco.Audio599576",
                "com.dorvezo.cnco.Audio599579"}) {
            Activity other = Host.launch(name).get();
            Host.waitFor(() -> Host.rows(other).size() >= 3);
            List<String> entries = Host.contextMenu(Host.row(other, 1));
            assertTrue(name, entries.contains(other.getString(R.string.audio_context_menu_download_and_play)));
            assertTrue(name, entries.contains(other.getString(R.string.audio_context_menu_play_from_network)));
        }
    }
}
