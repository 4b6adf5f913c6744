package com.dorvezo.cnco;

/**
 * Listener for a track's playlist load; hands the result to showTrackInfo.
 */
final class Audio599579$16
    implements MetadataFetchTask.LoadListener
{

    final Audio599579 this$0;
    final AudioItem val$item;

    Audio599579$16(Audio599579 audio599579, AudioItem audioitem)
    {
        this$0 = audio599579;
        val$item = audioitem;
    }

    @Override
    public final void onLoaded(AudioItemInfo loadresult)
    {
        this$0.showTrackInfo(val$item, loadresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only status codes -3 and -1 record the string as lastBad7Html_safe.
        if(i == -3 || i == -1)
            this$0.lastBad7Html_safe = s;
    }
}
