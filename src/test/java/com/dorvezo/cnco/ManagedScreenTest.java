/*
 * Tests shared by screens whose list is filled in by their playlist manager: the saved expanded
 * file, refresh with its spinner, and a track info request that outlives recreating the screen. It
 * extends ScreenTest, whose screen, controller and screenName these tests use; a subclass picks
 * the screen.
 */
package com.dorvezo.cnco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

/**
 * The jobs of a screen whose list loads through its playlist manager (it has an M3U entry).
 */
public abstract class ManagedScreenTest extends ScreenTest {
    @Override
    protected int rowCount() {
        // Three resource rows plus the two from list.m3u.
        return 5;
    }

    private String managerBroadcast(String name) {
        // For example com.dorvezo.cnco.Audio599584.PlaylistManager.broadcast.PLAYLIST_EXPANDED for
        // screen Audio599584.
        return screenName() + ".PlaylistManager.broadcast." + name;
    }

    @Test
    public void opensThroughItsManagerAndSavesTheExpandedList() {
        // The simple class name plus "_playlist.json", for example Audio599584_playlist.json, in
        // the app's files directory.
        String file = screenName().substring(screenName().lastIndexOf('.') + 1) + "_playlist.json";
        assertTrue(new File(screen.getFilesDir(), file).isFile());
    }

    @Test
    public void refreshExpandsAgainWithTheSpinner() {
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        Host.listen(managerBroadcast("PLAYLIST_EXPANDED"));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The action view is the spinner. It must be set right after the click and gone once
        // PLAYLIST_EXPANDED has arrived and 200 ms of looper work have run.
        assertNotNull(refresh.getActionView());
        assertNotNull(Host.await(managerBroadcast("PLAYLIST_EXPANDED")));
        Host.waitFor(() -> false, 200);
        assertNull(refresh.getActionView());
        assertEquals(5, Host.rows(screen).size());
    }

    @Test
    public void trackInfoOfAnAssetStillLoadingWhenTheScreenIsRecreatedShowsOnTheNewScreen() {
        // AsyncTasks go to a paused executor, so the track info load is still queued when the
        // activity is recreated.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        Host.chooseFromContextMenu(Host.row(screen, 0), screen.getString(R.string.audio_context_menu_track_info));
        controller.recreate();
        screen = controller.get();
        // Android restores the managed progress dialog before the list is back; Robolectric does not.
        screen.showDialog(3);
        // runAll sits in the condition so queued tasks run on every pass; its count is never
        // negative, so only the dialog checks decide.
        assertTrue(Host.waitFor(() -> tasks.runAll() >= 0 && ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals("Silence", field(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

}
