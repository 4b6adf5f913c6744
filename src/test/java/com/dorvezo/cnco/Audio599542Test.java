/*
 * Runs the shared ScreenTest checks against the Audio599542 screen, which lists three rows, and
 * overrides the no-track info test.
 */
package com.dorvezo.cnco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class Audio599542Test extends ScreenTest {
    @Override
    protected String screenName() {
        return "com.dorvezo.cnco.Audio599542";
    }

    @Override
    protected int rowCount() {
        return 3;
    }

    /** This screen answers with an untitled, empty info dialog. */
    @Override
    @Test
    public void trackInfoWithNoTrackSaysSo() {
        screen.showDialog(3);
        // This screen is expected to open an AlertDialog whose title falls back to
        // track_has_no_title, rather than show a toast.
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.track_has_no_title), field(dialog, R.id.title_text));
    }
}
