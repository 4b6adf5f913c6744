/*
 * Drives each screen's playlist manager service directly with LOAD, SAVE, EXPAND and CANCEL
 * intents. It checks the local broadcasts and status extras the managers answer with, the files
 * they write, and the playlist they hold. Each manager class is Audio<n>_PlaylistManager, with
 * actions and broadcasts under that screen's prefix. The current playlist is reached by reflection
 * because the accessor names differ between managers. Every test loops over several screens in one
 * JVM, so receivers build up within a test until Host.reset clears them.
 */
package com.dorvezo.cnco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Suffixes of the five screens; the last three have an M3U entry.
     */
    private static final String[] SCREENS = {"599542", "599576", "599579", "599584", "599874"};
    /**
     * Extras use one shared prefix for all managers, unlike actions and broadcasts.
     */
    private static final String EXTRA = "com.dorvezo.cnco.PlaylistManager.extra.";

    @After
    public void tearDown() {
        Host.reset();
    }

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.serve();
    }

    private static String prefix(String n) {
        // For example, "599584" gives "com.dorvezo.cnco.Audio599584.PlaylistManager.".
        return "com.dorvezo.cnco.Audio" + n + ".PlaylistManager.";
    }

    private static Intent command(String n, String action, String filename) throws Exception {
        // An explicit intent to the manager class; a null file name leaves the FILENAME extra out.
        Intent intent = new Intent(prefix(n) + "action." + action, null, Host.context(),
                Class.forName("com.dorvezo.cnco.Audio" + n + "_PlaylistManager"));
        if (filename != null)
            intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    private static Intent expand(String n, String filename) throws Exception {
        android.content.res.Resources res = Host.context().getResources();
        String pkg = "com.dorvezo.cnco";
        Intent intent = command(n, "EXPAND", filename);
        // Each of the four resource arrays goes in as a _RES_ID extra, looked up by name as
        // Audio<n>_track_<kind>.
        for (String[] kind : new String[][]{{"FILES", "files"}, {"TITLES", "titles"},
                {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}}) {
            intent.putExtra(EXTRA + kind[0] + "_RES_ID",
                    res.getIdentifier("Audio" + n + "_track_" + kind[1], "array", pkg));
        }
        // Saving after the expansion is requested only when a file name is given.
        return intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", filename != null);
    }

    /** The manager's current playlist, under the name each manager gives it. */
    private static Playlist current(String n, Playlist set, boolean write) throws Exception {
        Class<?> manager = Class.forName("com.dorvezo.cnco.Audio" + n + "_PlaylistManager");
        // Takes the first declared method named getLoadedPlaylist, getCurrentPlaylist or their
        // setters, makes it accessible and invokes it statically; when writing, set is passed in
        // and the setter's return value is what comes back.
        for (Method m : manager.getDeclaredMethods()) {
            boolean setter = m.getName().matches("set(Loaded|Current)Playlist");
            boolean getter = m.getName().matches("get(Loaded|Current)Playlist");
            if (write ? setter : getter) {
                m.setAccessible(true);
                return (Playlist) (write ? m.invoke(null, set) : m.invoke(null));
            }
        }
        throw new AssertionError("no playlist accessor in " + manager);
    }

    private static Playlist template(String n) {
        // A playlist with only the screen's id and name set, used as the starting point before
        // expanding or loading.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Host.context());
        expander.name = "Audio" + n + "/playlist";
        expander.playlistId = "com.dorvezo.cnco.Audio" + n;
        return expander.build();
    }

    private static Playlist fromArrays(String n) {
        android.content.res.Resources res = Host.context().getResources();
        String pkg = "com.dorvezo.cnco";
        // The tracks of the screen's resource arrays, used as the saved file's content and as the
        // expected size after loading.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("com.dorvezo.cnco.Audio" + n, "list");
        return expander.withResources(Host.context(),
                res.getIdentifier("Audio" + n + "_track_files", "array", pkg),
                res.getIdentifier("Audio" + n + "_track_titles", "array", pkg),
                res.getIdentifier("Audio" + n + "_track_descriptions", "array", pkg),
                res.getIdentifier("Audio" + n + "_track_types", "array", pkg)).build();
    }

    @Test
    public void loadOfASavedPlaylistReachesListenersAndTheRunningService() throws Exception {
        // One AudioService serves every screen; assertSame below shows the manager handed it the
        // very playlist object it loaded.
        AudioService service = Host.start(new Intent("com.dorvezo.cnco.audio.action.START", null, Host.context(), AudioService.class));
        for (String n : SCREENS) {
            new Playlist.PlaylistFile(fromArrays(n)).save(Host.context(), "Audio" + n + "_playlist.json");
            // The service gets the template first, so only a load that reaches it can make it hold
            // the manager's playlist.
            service.setPlaylist(template(n));
            Host.listen(prefix(n) + "broadcast.PLAYLIST_LOADED");
            Host.start(command(n, "LOAD", "Audio" + n + "_playlist.json"));

            Intent loaded = Host.await(prefix(n) + "broadcast.PLAYLIST_LOADED");
            assertNotNull(n, loaded);
            assertEquals("com.dorvezo.cnco.Audio" + n, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(fromArrays(n).size(), current(n, null, false).size());
            assertSame(n, current(n, null, false), service.getPlaylist());
        }
    }

    @Test
    public void loadWithNoFileReportsNotFound() throws Exception {
        for (String n : SCREENS) {
            Host.listen(prefix(n) + "broadcast.PLAYLIST_NOT_LOADED");
            // missing.json is never written, so every manager must report NOT_FOUND.
            Host.start(command(n, "LOAD", "missing.json"));

            Intent notLoaded = Host.await(prefix(n) + "broadcast.PLAYLIST_NOT_LOADED");
            assertNotNull(n, notLoaded);
            assertEquals(n, "NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void loadOfABadFileEndsInErrorNotLoading() throws Exception {
        for (String n : SCREENS) {
            // Mode 0 is MODE_PRIVATE, which overwrites; content that is not JSON must give
            // ERROR_LOADING rather than NOT_FOUND.
            try (java.io.FileOutputStream out = Host.context().openFileOutput("bad.json", 0)) {
                out.write("{not json".getBytes("UTF-8"));
            }
            Host.listen(prefix(n) + "broadcast.PLAYLIST_NOT_LOADED");
            Host.start(command(n, "LOAD", "bad.json"));

            Intent notLoaded = Host.await(prefix(n) + "broadcast.PLAYLIST_NOT_LOADED");
            assertNotNull(n, notLoaded);
            assertEquals(n, "ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void expandFetchesTheM3uEntryAndSaves() throws Exception {
        AudioService service = Host.start(new Intent("com.dorvezo.cnco.audio.action.START", null, Host.context(), AudioService.class));
        for (String n : SCREENS) {
            // Manager and service both start from the template, so every row after expanding comes
            // from the resource arrays and the list fetch.
            current(n, template(n), true);
            service.setPlaylist(template(n));
            Host.listen(prefix(n) + "broadcast.PLAYLIST_EXPANDED", prefix(n) + "broadcast.PLAYLIST_SAVED");
            Host.start(expand(n, "Audio" + n + "_playlist.json"));

            assertNotNull(n, Host.await(prefix(n) + "broadcast.PLAYLIST_EXPANDED"));
            assertNotNull(n, Host.await(prefix(n) + "broadcast.PLAYLIST_SAVED"));
            Playlist expanded = current(n, null, false);
            boolean hasList = !n.equals("599542") && !n.equals("599576");
            // Five rows for a screen with list.m3u, three for the two without.
            assertEquals(n, hasList ? 5 : 3, expanded.size());
            assertEquals("com.dorvezo.cnco.Audio" + n, expanded.id);
            assertSame(n, expanded, service.getPlaylist());
            if (hasList) {
                // Index 3 is the first listed entry; its relative track.mp3 must come back as BASE
                // plus track.mp3, and entry 4 (other.mp3) must be downloadable.
                assertEquals("First listed", expanded.getItem(3).title);
                assertEquals(Host.BASE + "track.mp3", expanded.getItem(3).url);
                assertTrue(expanded.getItem(4).isDownloadable());
            }
            Playlist.PlaylistFile file = new Playlist.PlaylistFile();
            // Reading the saved file back checks that it holds as many rows as the playlist in
            // memory.
            file.load(Host.context(), "Audio" + n + "_playlist.json");
            assertEquals(expanded.size(), file.getPlaylist(Host.context()).size());
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        for (String n : SCREENS) {
            current(n, fromArrays(n), true);
            Host.listen(prefix(n) + "broadcast.PLAYLIST_SAVED");
            // A file name per screen, so each iteration checks its own file.
            Host.start(command(n, "SAVE", "saved" + n + ".json"));

            assertNotNull(n, Host.await(prefix(n) + "broadcast.PLAYLIST_SAVED"));
            assertTrue(new File(Host.context().getFilesDir(), "saved" + n + ".json").isFile());
        }
    }

    @Test
    public void cancelStopsARunningExpand() throws Exception {
        // The server holds list.m3u for 1.5 s, and the 400 ms sleep puts CANCEL inside that wait;
        // only the three screens that fetch a list are used.
        Host.listDelay = 1500;
        for (String n : new String[]{"599579", "599584", "599874"}) {
            current(n, template(n), true);
            Host.listen(prefix(n) + "broadcast.ERROR", prefix(n) + "broadcast.PLAYLIST_EXPANDED");
            Host.start(expand(n, null));
            Thread.sleep(400);
            Host.start(command(n, "CANCEL", null));

            Intent error = Host.await(prefix(n) + "broadcast.ERROR");
            assertNotNull(n, error);
            assertEquals(n, "CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void aCancelBeforeTheExpandEndsItWithOneReport() throws Exception {
        for (String n : SCREENS) {
            current(n, template(n), true);
            Host.listen(prefix(n) + "broadcast.ERROR");
            // CANCEL comes before EXPAND here; after the first ERROR, 300 ms of polling and an
            // empty broadcasts list show that no second ERROR follows.
            Host.start(command(n, "CANCEL", null));
            Host.start(expand(n, null));

            Intent error = Host.await(prefix(n) + "broadcast.ERROR");
            assertEquals(n, "CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
            Host.waitFor(() -> false, 300);
            assertTrue(n, Host.broadcasts.isEmpty());
        }
    }

    @Test
    public void expandWithNoCurrentPlaylistIsAnError() throws Exception {
        for (String n : SCREENS) {
            // With no current playlist, EXPAND must report ERROR_EXPANDING and write no playlist
            // file for the screen.
            current(n, null, true);
            Host.listen(prefix(n) + "broadcast.ERROR");
            Host.start(expand(n, null));

            Intent error = Host.await(prefix(n) + "broadcast.ERROR");
            assertNotNull(n, error);
            assertEquals(n, "ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
            assertFalse(new File(Host.context().getFilesDir(), "Audio" + n + "_playlist.json").exists());
        }
    }
}
