/*
 * Robolectric tests that drive AudioCacheService through intents started via Host, and observe the
 * outcomes as local broadcasts awaited by Host and through the service's own queries. setUp resets
 * Host, starts the test server and registers listeners for every cache broadcast before the first
 * START, then keeps the started service for direct calls. The tests cover downloads, repeat
 * requests, autoplay, cancellation, errors, deletion, and saving, loading and merging cache files.
 */
package com.dorvezo.cnco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes for action and broadcast names; a suffix such as DOWNLOAD completes each one.
     */
    private static final String ACTION = "com.dorvezo.cnco.AudioCache.action.";
    private static final String BROADCAST = "com.dorvezo.cnco.AudioCache.broadcast.";
    private static final String FROM_URI = "com.dorvezo.cnco.extra.FROM_URI";
    /**
     * Served by Host; the first download test expects this file to be exactly 64 KiB.
     */
    private static final String TRACK = Host.BASE + "track.mp3";
    private AudioCacheService service;

    @After
    public void tearDown() {
        Host.reset();
    }

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.serve();
        // Listening starts before any action, so no broadcast is missed.
        Host.listen(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED",
                BROADCAST + "STATUS_CHANGE");
        service = start("START");
    }

    private static Intent action(String action) {
        // An explicit intent for the service, with no data Uri.
        return new Intent(ACTION + action, null, Host.context(), AudioCacheService.class);
    }

    private static AudioCacheService start(String action) {
        return Host.start(action(action));
    }

    /**
     * Starts a download, waits for DOWNLOADED and returns the cached path from TO_PATH; the test
     * fails if the broadcast never arrives.
     */
    private static String download(String url) {
        Host.start(action("DOWNLOAD").putExtra(FROM_URI, url));
        Intent done = Host.await(BROADCAST + "DOWNLOADED");
        assertNotNull(url, done);
        return done.getStringExtra("com.dorvezo.cnco.extra.TO_PATH");
    }

    private boolean noNotification() {
        NotificationManager manager = (NotificationManager) Host.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // True only when foreground mode has ended and no notification remains posted.
        return shadowOf(service).isForegroundStopped() && shadowOf(manager).getAllNotifications().isEmpty();
    }

    @Test
    public void downloadsARemoteTrackIntoTheCache() {
        String path = download(TRACK);

        // The file lands under the service's cache directory with all 64 × 1024 bytes.
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertEquals(64 * 1024, new File(path).length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(TRACK).state);
        assertTrue(service.isAvailable(TRACK));
        assertTrue(noNotification());
    }

    @Test
    public void aCachedTrackIsNotDownloadedAgain() {
        String path = download(TRACK);
        // A second request for a cached url must answer ALREADY_IN_CACHE with the same path rather
        // than download again.
        Host.start(action("DOWNLOAD").putExtra(FROM_URI, TRACK));

        Intent already = Host.await(BROADCAST + "ALREADY_IN_CACHE");
        assertNotNull(already);
        assertEquals(path, already.getStringExtra("com.dorvezo.cnco.extra.TO_PATH"));
        assertTrue("the notification went away", noNotification());
    }

    @Test
    public void autoplayIntentIsSentOnceTheFileIsThere() {
        Intent play = new Intent("com.dorvezo.cnco.audio.action.PLAY", null, Host.context(), AudioService.class);
        Host.start(action("DOWNLOAD").putExtra(FROM_URI, TRACK)
                .putExtra("com.dorvezo.cnco.extra.AUTOPLAY", true)
                .putExtra("com.dorvezo.cnco.extra.AUTOPLAY_INTENT",
                        PendingIntent.getService(Host.context(), 7, play, PendingIntent.FLAG_IMMUTABLE)));
        assertNotNull(Host.await(BROADCAST + "DOWNLOADED"));
        // waitFor with a condition that is never true simply idles for 1000 ms, giving a second
        // PLAY the chance to appear.
        Host.waitFor(() -> false, 1000);

        int sent = 0;
        // Counts PLAY intents among all started services; exactly one shows that autoplay fired
        // once.
        for (Intent intent : Host.started)
            sent += play.getAction().equals(intent.getAction()) ? 1 : 0;
        assertEquals(1, sent);
    }

    @Test
    public void cancelStopsARunningDownload() {
        String slow = Host.BASE + "slow.mp3";
        Host.start(action("DOWNLOAD").putExtra(FROM_URI, slow));
        // Cancels only after DOWNLOADING arrives, so the transfer is already in flight.
        assertNotNull(Host.await(BROADCAST + "DOWNLOADING"));
        service.cancelDownload(slow);

        assertTrue(Host.waitFor(() -> service.getItem(slow).state == CacheItem.CacheState.CANCELLED));
        assertFalse(service.isAvailable(slow));
        // No file whose name contains "slow" may remain in the cache directory, whether partial or
        // complete.
        assertEquals(0, new File(service.getCacheDirectory()).listFiles(f -> f.getName().contains("slow")).length);
        assertTrue(noNotification());
    }

    @Test
    public void aMissingFileOrAnHtmlPageIsAnError() {
        // A missing file and an HTML page must both end as ERROR and never become available.
        for (String url : new String[]{Host.BASE + "missing.mp3", Host.BASE + "page.html"}) {
            Host.start(action("DOWNLOAD").putExtra(FROM_URI, url));
            assertNotNull(url, Host.await(BROADCAST + "ERROR"));
            assertEquals(url, CacheItem.CacheState.ERROR, service.getItem(url).state);
            assertFalse(service.isAvailable(url));
        }
        assertTrue(noNotification());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String path = download(TRACK);
        Host.start(action("DELETE").putExtra(FROM_URI, TRACK));

        Intent deleted = Host.await(BROADCAST + "DELETED");
        assertNotNull(deleted);
        // DELETED must mean the file itself is gone, not just the entry.
        assertFalse(new File(path).exists());
        assertFalse(service.isAvailable(TRACK));
    }

    @Test
    public void savedCacheComesBackInANewService() {
        download(TRACK);
        Host.start(action("SAVE_CACHE").putExtra("com.dorvezo.cnco.extra.FILENAME", "test_cache.dat"));
        assertNotNull(Host.await(BROADCAST + "SAVED"));
        // The new service instance does not hold the entry until LOAD_CACHE reads it back from the
        // saved file.
        Host.stop(AudioCacheService.class);

        service = start("START");
        assertFalse(service.containsItem(TRACK));
        Host.start(action("LOAD_CACHE").putExtra("com.dorvezo.cnco.extra.FILENAME", "test_cache.dat"));
        assertNotNull(Host.await(BROADCAST + "LOADED"));
        assertTrue(service.isAvailable(TRACK));
    }

    @Test
    public void aChangeMadeWhileSavingIsSavedByTheNextSaveIfChanged() throws Exception {
        download(TRACK);
        Host.start(action("SAVE_CACHE").putExtra("com.dorvezo.cnco.extra.FILENAME", "test_cache.dat"));
        // The short sleep lets the save begin before setItemStatus changes the entry mid-save.
        Thread.sleep(5);
        service.setItemStatus(TRACK, CacheItem.CacheState.READY);
        assertNotNull(Host.await(BROADCAST + "SAVED"));

        // With ONLY_IF_CHANGED set, a SAVED broadcast shows that the mid-save change was noticed
        // and written.
        Host.start(action("SAVE_CACHE").putExtra("com.dorvezo.cnco.extra.FILENAME", "test_cache.dat")
                .putExtra("com.dorvezo.cnco.extra.ONLY_IF_CHANGED", true));
        assertNotNull(Host.await(BROADCAST + "SAVED"));
    }

    @Test
    public void theFirstCacheFileKeepsWhatWasDownloadedBeforeIt() {
        download(TRACK);
        // Switching to a cache file must keep entries that were downloaded before it was set.
        service.setCurrentFile("test_cache.dat");
        assertTrue(service.isAvailable(TRACK));
    }

    @Test
    public void mergeCacheTakesInAnotherFileAndDeletesIt() throws Exception {
        String other = Host.BASE + "other.mp3";
        // Builds a second cache file holding one complete entry for other.mp3 under a temporary
        // path.
        AudioCacheMap second = new AudioCacheMap(16, null);
        second.setPath(other, second.createTempPath(other));
        second.setComplete(other, true);
        second.save(Host.context(), "Audio599584_cache.dat");
        download(TRACK);

        service.mergeCache("Audio599584_cache.dat");
        assertNotNull(Host.await(BROADCAST + "LOADED"));
        assertTrue(service.isAvailable(other));
        assertTrue(service.isAvailable(TRACK));
        // The merged file is deleted afterwards, possibly later, hence the wait.
        assertTrue(Host.waitFor(() -> !Host.context().getFileStreamPath("Audio599584_cache.dat").exists()));
    }
}
