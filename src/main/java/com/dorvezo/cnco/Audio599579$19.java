package com.dorvezo.cnco;

import android.widget.Toast;

final class Audio599579$19
    implements Runnable
{

    final Audio599579 this$0;

    Audio599579$19(Audio599579 audio599579)
    {
        this$0 = audio599579;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Closes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
