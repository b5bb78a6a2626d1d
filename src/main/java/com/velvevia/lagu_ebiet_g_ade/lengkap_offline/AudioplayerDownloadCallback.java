/*
 * Forwards download events for one AudioItem to the player activity. A finished download goes to
 * addDownloadedItems together with that item. A status code of -3 or -1 records the title it came
 * with in failedItemTitle.
 */
package com.velvevia.lagu_ebiet_g_ade.lengkap_offline;

final class AudioplayerDownloadCallback implements Downloader.Listener {
    final Audioplayer_1595205360_7c046e71e1 outer;

    final AudioItem item;

    AudioplayerDownloadCallback(Audioplayer_1595205360_7c046e71e1 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        outer.addDownloadedItems(item, result);

    }

    @Override
    public final void onStatus(String item_title, int result_code) {
        if (result_code == -3 || result_code == -1) {
            outer.failedItemTitle = item_title;
        }
    }
}
