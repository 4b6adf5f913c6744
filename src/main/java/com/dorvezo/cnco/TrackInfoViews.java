/*
 * A static helper that takes an inflated dialog view and sets its title plus five rows; row shows
 * or hides each row's heading, divider and text together.
 */
package com.dorvezo.cnco;

import android.view.View;
import android.widget.TextView;

/**
 * Fills the rows of the track info dialog (layout audio_track_info), each row hidden while empty.
 */
final class TrackInfoViews {
    private TrackInfoViews() {
    }

    /**
     * A null or empty title shows the track_has_no_title string instead, so the title view is
     * never blank.
     */
    static void fill(View view, String title, String artist, String album, String year, String shoutcast,
            String description) {
        ((TextView) view.findViewById(R.id.title_text)).setText(title == null || title.length() == 0
                ? view.getContext().getString(R.string.track_has_no_title) : title);
        row(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, artist);
        row(view, R.id.album_heading, R.id.album_line, R.id.album_text, album);
        row(view, R.id.year_heading, R.id.year_line, R.id.year_text, year);
        row(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, shoutcast);
        row(view, R.id.description_heading, R.id.description_line, R.id.description_text, description);
    }

    private static void row(View view, int heading, int line, int textId, String text) {
        // The heading, divider line and text share one visibility, so an empty value hides the
        // whole row rather than leaving a lone heading.
        int visibility = text == null || text.length() == 0 ? View.GONE : View.VISIBLE;
        view.findViewById(heading).setVisibility(visibility);
        view.findViewById(line).setVisibility(visibility);
        TextView textView = (TextView) view.findViewById(textId);
        // The text is set even when hidden, so a null clears any earlier value left in a reused
        // view.
        textView.setText(text);
        textView.setVisibility(visibility);
    }
}
