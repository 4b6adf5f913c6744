/*
 * Runnable that takes away the owner's dialog 3 and shows a long toast saying track info could not
 * be got.
 */
package com.dorvezo.cnco;

import android.widget.Toast;

final class Audio599579_TrackInfoErrorRunnable
    implements Runnable
{

    final Audio599579 owner;

    Audio599579_TrackInfoErrorRunnable(Audio599579 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
