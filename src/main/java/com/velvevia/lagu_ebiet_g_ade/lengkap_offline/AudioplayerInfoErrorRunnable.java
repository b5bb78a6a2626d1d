/*
 * Closes the progress dialog (id 3) and shows a long toast saying the track info could not be
 * fetched; it leaves every info field unchanged.
 */
package com.velvevia.lagu_ebiet_g_ade.lengkap_offline;

import android.widget.Toast;

final class AudioplayerInfoErrorRunnable implements Runnable {
    final Audioplayer_1595205360_7c046e71e1 outer;

    AudioplayerInfoErrorRunnable(Audioplayer_1595205360_7c046e71e1 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // 3: progress dialog
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
