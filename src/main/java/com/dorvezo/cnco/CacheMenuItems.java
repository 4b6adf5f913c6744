/*
 * Builds the cache part of a row's context menu from four facts about the row's track: whether it
 * is a remote file, already cached, queued or downloading, and whether it is the player's current
 * row. Each item carries the row index as its id and the action as its group.
 */
package com.dorvezo.cnco;

import android.view.ContextMenu;

/**
 * The download cache's entries of a row's context menu (groups 11 to 19), each added only when
 * the screen's handler can act on that row.
 */
final class CacheMenuItems {
    private CacheMenuItems() {
    }

    /**
     * Returns without adding anything when itemId is not a valid row. A null cache counts as
     * nothing cached or downloading, and a null player means no player entries.
     */
    static void add(ContextMenu menu, int itemId, Playlist playlist, AudioService player, AudioCacheService cache) {
        AudioItem item = playlist.getItem(itemId);
        if (item == null)
            return;
        // Live streams are never offered for download or network play from here, even when
        // downloadable.
        boolean remote = item.isDownloadable() && !item.mediaType.isLiveStream();
        boolean cached = cache != null && cache.isAvailable(item.url);
        CacheItem.CacheState state = cache == null ? CacheItem.CacheState.NONE : cache.getItem(item.url).state;
        boolean downloading = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
        // True only when the player holds a playlist with the same id and the row is this
        // playlist's cursor; the later player calls rely on this check to skip a null player.
        boolean current = player != null && playlist.isSamePlaylist(player.getPlaylist()) && playlist.isPlayable(itemId);
        // Example: an uncached remote file that is not queued gets groups 11, 12 and 15; once
        // queued it shows 13 and 15 instead.
        if (remote && !cached && !downloading) {
            menu.add(11, itemId, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, itemId, 0, R.string.audio_context_menu_download);
        }
        if (downloading)
            menu.add(13, itemId, 0, R.string.audio_context_menu_cancel_download);
        if (cached)
            menu.add(14, itemId, 0, R.string.audio_context_menu_play_from_storage);
        if (remote && !cached)
            menu.add(15, itemId, 0, R.string.audio_context_menu_play_from_network);
        if (current && player.isPlaying())
            menu.add(16, itemId, 0, R.string.audio_context_menu_pause);
        if (current && !player.isStopped()) {
            menu.add(17, itemId, 0, R.string.audio_context_menu_stop);
            menu.add(18, itemId, 0, R.string.audio_context_menu_start_over);
        }
        if (cached)
            menu.add(19, itemId, 0, R.string.audio_context_menu_remove_from_cache);
    }
}
