package com.dorvezo.cnco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;

import org.junit.Test;

import java.io.File;

public class Audio599584Test extends ScreenTest {
    @Override
    protected String screenName() {
        return "com.dorvezo.cnco.Audio599584";
    }

    @Override
    protected int rowCount() {
        return 5;
    }

    @Test
    public void opensThroughItsManagerAndSavesTheExpandedList() {
        assertTrue(new File(screen.getFilesDir(), "Audio599584_playlist.json").isFile());
        assertEquals("SAVED", Audio599584_PlaylistManager.readStatus(screen).name());
    }

    @Test
    public void refreshExpandsAgainWithTheSpinner() {
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        Host.listen(Audio599584_PlaylistManager.PLAYLIST_EXPANDED);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        assertNotNull(Host.await(Audio599584_PlaylistManager.PLAYLIST_EXPANDED));
        Host.waitFor(() -> false, 200);
        assertNull(refresh.getActionView());
        assertEquals(5, Host.rows(screen).size());
    }

}
