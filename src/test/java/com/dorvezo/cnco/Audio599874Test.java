/*
 * Robolectric tests for the Audio599874 screen: each test starts the Host server, launches the
 * screen and waits for its five rows, with Host reset before and after. They cover the saved
 * playlist file and the track info dialog for a stream, a readable asset, an unreadable asset and
 * no track.
 */
package com.dorvezo.cnco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Audio599874Test {
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.serve();
        screen = Host.launch("com.dorvezo.cnco.Audio599874").get();
        // Five rows means the playlist manager has finished; every test below relies on those
        // rows.
        assertTrue(Host.waitFor(() -> Host.rows(screen).size() == 5));
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    @Test
    public void opensWithTheTracksItsManagerExpandedAndSaved() {
        assertTrue(new File(screen.getFilesDir(), "Audio599874_playlist.json").isFile());
        // A second launch must reach five rows again, this time from the file just checked.
        Activity again = Host.launch("com.dorvezo.cnco.Audio599874").get();
        assertTrue("loaded from the saved file", Host.waitFor(() -> Host.rows(again).size() == 5));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStatusPage() {
        // Row 2 is the live stream; its dialog title joins the stream name and the current song
        // with a blank line.
        Dialog dialog = Host.trackInfo(screen, 2);
        assertEquals("Live stream\n\nSong Name", Host.field(dialog, R.id.title_text));
        assertTrue(Host.field(dialog, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_peak_listeners, 30)));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsGenre() {
        // Maps every file-descriptor source to the key "asset", so the metadata added next is what
        // the retriever returns for the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
        Dialog dialog = Host.trackInfo(screen, 0);
        // The genre appears in the year row, with that row's heading changed to track_info_genre.
        assertEquals("Ambient", Host.field(dialog, R.id.year_text));
        assertEquals(screen.getString(R.string.track_info_genre), Host.field(dialog, R.id.year_heading));
        assertEquals("One second of silence", Host.field(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTitleAndDescription() {
        ((AudioListAdapter) ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler))
                .getAdapter()).getItem(0).url = "missing.wav";
        // Row 0's url now names a missing asset, so no tags are read: the title and description
        // still show and the year row stays empty.
        Dialog dialog = Host.trackInfo(screen, 0);
        assertEquals("Silence", Host.field(dialog, R.id.title_text));
        assertNull(Host.field(dialog, R.id.year_text));
        assertEquals("One second of silence", Host.field(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoWithNoTrackSaysSo() {
        // On this screen no track yields a toast rather than a dialog.
        screen.showDialog(3);
        assertTrue(Host.waitFor(() -> screen.getString(R.string.unable_to_get_track_info)
                .equals(ShadowToast.getTextOfLatestToast())));
    }
}
