/*
 * Connects a status-page lookup for one item to its Audio599579 owner: onLoaded passes the item
 * and the result to showTrackInfo, and onStatus records failing URLs.
 */
package com.dorvezo.cnco;

/**
 * Listener for a live stream's status-page lookup; hands the result to showTrackInfo.
 */
final class Audio599579_TrackInfoLoadListener
    implements MetadataFetchTask.LoadListener
{

    final Audio599579 owner;
    final AudioItem item;

    Audio599579_TrackInfoLoadListener(Audio599579 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(AudioItemInfo info)
    {
        // The item is kept from construction, because the lookup reports only the info.
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onStatus(String url, int code)
    {
        // Only the two failure codes record the URL as lastBadHtml.
        if(code == HtmlMetadataTask.NOT_A_STATUS_PAGE || code == HtmlMetadataTask.UNREADABLE)
            owner.lastBadHtml = url;
    }
}
