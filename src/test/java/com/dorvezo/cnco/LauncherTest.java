/*
 * Launches every launcher activity from the manifest, prints each toolbar title with its row
 * titles, and checks both. Screens 599542 and 599576 must show only the three resource rows; every
 * other screen must also show the two expanded list entries.
 */
package com.dorvezo.cnco;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * Starts every launcher activity of the manifest as the launcher would and prints what it shows:
 * its title and its list rows. `mvn -B test -Dtest=LauncherTest` is the app's start here.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Rows of a screen without an M3U entry: the resource arrays only.
     */
    private static final List<String> ARRAY_ROWS = Arrays.asList("Silence", "Remote track", "Live stream");
    /**
     * Rows after the M3U entry is expanded into its two listed tracks.
     */
    private static final List<String> EXPANDED_ROWS = Arrays.asList("Silence", "Remote track", "Live stream",
            "First listed", "Second listed");

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.serve();
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    @Test
    public void everyScreenOpensWithItsTitleAndTracks() {
        for (String name : Host.launchers()) {
            Activity screen = Host.launch(name).get();
            // The last six characters of the class name, for example "599542" from
            // com.dorvezo.cnco.Audio599542; the title must be "Audio " followed by them.
            String number = name.substring(name.length() - 6);
            List<String> expected = number.equals("599542") || number.equals("599576") ? ARRAY_ROWS : EXPANDED_ROWS;
            // Waits up to 10 s for the expected count; if it never comes, the assertion below
            // reports the mismatch under the screen's name.
            Host.waitFor(() -> Host.rows(screen).size() == expected.size());

            String title = String.valueOf(((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
            System.out.println(title + ": " + Host.rows(screen));
            assertEquals("Audio " + number, title);
            assertEquals(name, expected, Host.rows(screen));
        }
    }
}
